/*
 * Moves a WebView's custom fullscreen video view into a separate activity and tears it down again,
 * for older platform levels. showCustomView stores the view and its callback, then starts an
 * activity whose intent carries a VideoActivity.VideoHolder wrapping the chrome client.
 * addFullscreenVideoView later places the stored view into that activity. Hiding runs through the
 * chrome client's onHideCustomView, which calls back into hideCustomView, so the stored view and
 * callback are cleared in one place.
 */
package com.garrotor.advert.video;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.mraid.AdClassNames;
import com.garrotor.advert.mraid.AdLog;

import java.lang.reflect.Field;

/**
 * Fullscreen handler for video playback that works on
 * API levels 11 to 18.
 */
public class LegacyVideoChromeClient implements VideoFullscreenHandler {

    /**
     * Supplies the web view, and is the route for hiding: a repeated show and
     * removeFullscreenVideoView both call its onHideCustomView, which also notifies fullscreen
     * listeners.
     */
    private final VideoWebChromeClient chromeClient;

    /**
     * Set with customViewCallback in showCustomView and cleared with it in hideCustomView.
     */
    private View fullscreenView;
    /**
     * A non-null value marks a fullscreen session in progress and blocks a new one.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    public LegacyVideoChromeClient(VideoWebChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        AdLog.info("VideoWebChromeClient - API 11-18 - onShowCustomView");

        // Only FrameLayout views are handled, because hiding and pausing cast the stored view to
        // FrameLayout; any other view is ignored.
        if (view instanceof FrameLayout) {

            // A second show while one is active closes the current one instead of launching
            // another activity.
            if(customViewCallback != null) {
                chromeClient.onHideCustomView();
            } else {
                fullscreenView = view;
                customViewCallback = callback;

                VideoWebView webView = chromeClient.getWebView();
                Intent startIntent = AdActivity.createIntent(webView.getContext(),
                        AdClassNames.browserActivityName, new VideoActivity.VideoHolder(chromeClient), false);

                // The launch goes through the web view's activity context, not the wrapped
                // application context it was built with.
                webView.getActivityContext().startActivity(startIntent);
            }
        }
    }

    @Override
    public void hideCustomView() {
        AdLog.info("VideoWebChromeClient - API 11-18 - onHideCustomView");

        // Detaches the view by removing every child of its parent, not only this view. It then
        // clears listener info on the child that had focus.
        if(fullscreenView != null) {
            // Get the focused view before the view is removed
            View focused = ((FrameLayout) fullscreenView).getFocusedChild();

            ViewParent parent = fullscreenView.getParent();
            if(parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeAllViews();
            }

            if(focused != null){
                WebViewVideoFixes.clearListenerInfo(focused);
            }
        }


        // The callback is skipped when its class name contains ".chromium.", but both fields are
        // cleared either way.
        if(customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
            customViewCallback.onCustomViewHidden();
        }
        fullscreenView = null;
        customViewCallback = null;
    }

    @Override
    public boolean addFullscreenVideoView(VideoActivity holder)  {
        AdLog.info("VideoWebChromeClient - API 11-18 - addFullscreenVideoView");
        boolean added = false;

        // Requires a view stored by showCustomView that is not attached yet. A second call after
        // it has been added returns false.
        if (fullscreenView != null && fullscreenView.getParent() == null) {
            VideoWebView webView = chromeClient.getWebView();
            // Records the fullscreen activity so the web view can hand out its window service
            // while fullscreen.
            webView.setFullscreenActivityContext(holder.getActivity());

            holder.showContent(fullscreenView);
            added = true;
        }

        return added;
    }

    @Override
    public void removeFullscreenVideoView() {
        AdLog.info("VideoWebChromeClient - API 11-18 - removeFullscreenVideoView");

        chromeClient.onHideCustomView();
    }

    @Override
    public void pauseFullscreenVideo() {
        AdLog.info("VideoWebChromeClient - API 11-18 - pauseFullscreenVideoView");
        if (fullscreenView != null) {
            // focused may be null. field.get then throws, and the catch logs it, the same as when
            // the class, field or method is absent.
            View focused = ((FrameLayout) fullscreenView).getFocusedChild();
            try {
                // The video view classes are not public, so pause is reached through reflection
                Class<?> videoView =
                        Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
                Field field = videoView.getDeclaredField("this$0");
                field.setAccessible(true);
                // Reads the this$0 field of the focused view and invokes the no-argument public
                // pause found on the superclass of that field's type.
                field.getType().getSuperclass().getMethod("pause").invoke(field.get(focused));
            } catch (Exception e) {
                AdLog.debug("Failed to pause fullscreen video. Not instance of HTML5VideoView!?", e);
            }
        }
    }
}
