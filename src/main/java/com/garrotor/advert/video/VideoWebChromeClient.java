package com.garrotor.advert.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garrotor.advert.mraid.AdLog;
import com.garrotor.advert.mraid.BaseWebView;
import com.garrotor.advert.mraid.JsExceptionReportTask;
import com.garrotor.advert.mraid.UrlInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * ChromeClient for videos ads. Delegates fullscreen video handling to a
 * {@link VideoFullscreenHandler} and notifies registered fullscreen listeners.
 *
 * <p>This handler is also responsible for parsing errors reported through the javascript
 * console and reporting them. Only messages with level ERROR are reported, as long as
 * they don't contain the substring "mraid is not defined".</p>
 */
public class VideoWebChromeClient extends WebChromeClient {

    // Private reference to the web view
    private VideoWebView webView;

    private boolean fullscreen = false;
    private final VideoFullscreenHandler handler;
    private final List<VideoCallback> fullscreenListeners = new ArrayList<VideoCallback>();

    protected View loadingView;

    protected MediaPlayer.OnCompletionListener completionListener;

    /**
     * Creates a new instance for the given web view.
     * @param webView reference to the web view for which this chrome client
     *                will output messages.
     */
    public VideoWebChromeClient(VideoWebView webView) {
        this.webView = webView;
        this.handler = VideoComponentFactory.createPlaybackHelper(this);
    }

    /**
     * To support JavaScript's window.open method
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        final WebView newWebView = new WebView(view.getContext().getApplicationContext());
        newWebView.setWebViewClient(new NewWindowClient(view));
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Listener that is registered to web views to listen for console
     * messages that are sent from JavaScript. Explicitly ignore any error
     * tags related to "mraid is not defined".
     *
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            final String tagMsg = consoleMessage.message();
            if(! tagMsg.toLowerCase().contains("mraid is not defined") ) {
                String err = null;

                if (consoleMessage.message().matches(".*[eE]rror.*")) {
                    err = "e=" + Uri.encode(tagMsg.replaceAll(".*(\\b[a-zA-Z]*[eE]rror).*", "$1").trim()) + "&o=" +
                            Uri.encode(tagMsg.substring(tagMsg.indexOf(':') + 1).trim());
                } else {
                    err = "e=" + Uri.encode(consoleMessage.message().trim()) + "&o=";
                }

                String report = err + Uri.encode(" Line Number " + consoleMessage.lineNumber() + " of " +
                        consoleMessage.sourceId());

                JsExceptionReportTask task = new JsExceptionReportTask(report);
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (RejectedExecutionException e) {
                    AdLog.warn("Cannot Execute task: " + e.getMessage());
                }
            }
        }

        String message = consoleMessage.message() + "" + "  --> level: " +
                consoleMessage.messageLevel().name() + " -- From line " +
                consoleMessage.lineNumber() + " of " + consoleMessage.sourceId();

        switch (consoleMessage.messageLevel()) {
            case ERROR:
                AdLog.warn("ChromeClient", message);
                break;
            case LOG:
            case DEBUG:
            case TIP:
            case WARNING:
                AdLog.debug("ChromeClient", message);
                break;
            default:
                AdLog.warn("ChromeClient", message);
        }

        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    /**
     * Cancels the given result if the context is not an activity context.
     * @param context Context that should be an activity.
     * @param result result to cancel
     * @return <code>true</code> if the dialog was canceled
     */
    private boolean cancelDialogOutsideActivity(Context context, JsResult result) {
        boolean canceled = false;
        if (!(context instanceof Activity)) {
            result.cancel();
            canceled = true;
        }

        return canceled;
    }

    /**
     * Tell the client to display a javascript alert dialog.  If the client
     * returns true, WebView will assume that the client will handle the
     * dialog.
     * @param view The WebView that initiated the callback.
     * @param url The url of the page requesting the dialog.
     * @param message Message to be displayed in the window.
     * @param result A JsResult to confirm that the user hit enter.
     * @return boolean Whether the client will handle the alert dialog.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        boolean handled = cancelDialogOutsideActivity(view.getContext(), result);
        if (handled) {
            AdLog.debug("Cannot create alert dialog with message: \"" + message + "\"");
        } else {
            handled = super.onJsAlert(view, url, message, result);
        }

        return handled;
    }

    /**
     * Tell the client to display a confirm dialog to the user. If the client
     * returns true, WebView will assume that the client will handle the
     * confirm dialog and call the appropriate JsResult method. If the
     * client returns false, a default value of false will be returned to
     * javascript. The default behavior is to return false.
     * @param view The WebView that initiated the callback.
     * @param url The url of the page requesting the dialog.
     * @param message Message to be displayed in the window.
     * @param result A JsResult used to send the user's response to
     * javascript.
     * @return boolean Whether the client will handle the confirm dialog.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        boolean handled = cancelDialogOutsideActivity(view.getContext(), result);
        if (handled) {
            AdLog.debug("Cannot create confirm dialog with message: \"" + message + "\"");
        } else {
            handled = super.onJsConfirm(view, url, message, result);
        }

        return handled;
    }

    /**
     * Tell the client to display a prompt dialog to the user. If the
     * client returns true, WebView will assume that the client will
     * handle the prompt dialog and call the appropriate JsPromptResult
     * method. If the client returns false, a default value of false
     * will be returned to the javascript. The default behavior is to
     * return false.
     * @param view The WebView that initiated the callback.
     * @param url The url of the page requesting the dialog.
     * @param message Message to be displayed in the window.
     * @param defaultValue The default value displayed in the prompt dialog.
     * @param result A JsPromptResult used to send the user's response to
     * javascript.
     * @return boolean Whether the client will handle the prompt dialog.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        boolean handled = cancelDialogOutsideActivity(view.getContext(), result);
        if (handled) {
            AdLog.debug("Cannot create prompt dialog with message: \"" + message + "\"");
        } else {
            handled = super.onJsPrompt(view, url, message, defaultValue, result);
        }

        return handled;
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    protected VideoWebView getWebView() {
        return webView;
    }

    @Override
    public View getVideoLoadingProgressView() {
        ProgressBar pb = new ProgressBar(webView.getContext());
        pb.setIndeterminate(true);
        pb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        loadingView = pb;

        return pb;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);

        handler.showCustomView(view, callback);
        setFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        handler.hideCustomView();

        setFullscreen(false);
    }

    private void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        notifyFullscreenListeners();
    }

    /**
     * Releases any reference on this object.
     */
    public void release() {
        webView = null;
        completionListener = null;
    }

    public VideoWebView getActiveWebView() {
        return webView;
    }

    /**
     * Adds a listener for video fullscreen events. If the listener was previously
     * registered does nothing.
     * @param c listener to register
     * @return false if the listener was already registered
     */
    public boolean addFullscreenListener(VideoCallback c) {
        if(!fullscreenListeners.contains(c)) {
            fullscreenListeners.add(c);
            AdLog.info("Video fullscreen listener registered");
            return true;
        }
        return false;
    }

    /**
     * Removes a video fullscreen listener if was previously registered. It is safe
     * to invoke this method with listeners that were not previously registered.
     * @param c listener to remove
     */
    public void removeFullscreenListener(VideoCallback c) {
        if(fullscreenListeners.remove(c)) {
            AdLog.info("Video fullscreen listener unregistered");
        }
    }

    private void notifyFullscreenListeners() {
        AdLog.info("Video fullscreen - notifying " + fullscreenListeners.size() + " listeners.");
        if(fullscreenListeners.size() != 0) {
            for(VideoCallback c : fullscreenListeners) {
                if(fullscreen) {
                    c.onVideoStarted();
                } else {
                    c.onVideoFinished();
                }
            }
        }
    }

    protected boolean addFullscreenVideoView(VideoActivity holder) {
        return handler.addFullscreenVideoView(holder);
    }

    protected void removeFullscreenView() {
        handler.removeFullscreenVideoView();
    }

    protected void pauseFullscreenVideo() {
        handler.pauseFullscreenVideo();
    }

    private static class NewWindowClient extends WebViewClient {
        private WebView webView;

        public NewWindowClient(WebView webView) {
            this.webView = webView;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AdLog.info("intercept opening new window for " + url);
            handleNewWindowUrl(view, url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String url = request != null && request.getUrl() != null ?
                    request.getUrl().toString() : null;
            handleNewWindowUrl(view, url);
            return true;
        }

        private void handleNewWindowUrl(WebView view, String url) {
            boolean interceptedUrl = false;
            if(webView instanceof BaseWebView) {
                WebViewClient wc = ((BaseWebView) webView).getWebViewClient();
                if(wc instanceof UrlInterceptor) {
                    interceptedUrl = ((UrlInterceptor) wc).shouldOverrideUrl(webView, url);
                }
            }

            if(!interceptedUrl) {
                webView.loadUrl(url);
            }

            webView = null;
            view.destroy();
        }
    }
}
