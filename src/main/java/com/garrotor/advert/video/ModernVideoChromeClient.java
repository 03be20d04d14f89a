/*
 * Moves a WebView's custom fullscreen video view into a separate activity and tears it down again,
 * for platform level 19 and above. showCustomView stores the view and callback and starts the
 * activity, and addFullscreenVideoView then attaches the stored view there. Unlike the older
 * handler, hideCustomView does not detach the view. removeFullscreenVideoView detaches only the
 * stored view first, then hides through the chrome client, which calls back into hideCustomView.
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
 * API levels 19+.
 */
public class ModernVideoChromeClient implements VideoFullscreenHandler {

    /**
     * Supplies the web view. Its onHideCustomView is the single route for hiding, and it notifies
     * fullscreen listeners.
     */
    private final VideoWebChromeClient chromeClient;

    /**
     * Set in showCustomView with the callback, and cleared with it in hideCustomView.
     */
    private View fullscreenView;
    /**
     * A non-null value means a fullscreen session is active, so a new show closes it instead.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    public ModernVideoChromeClient(VideoWebChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        AdLog.info("VideoWebChromeClient - API 19+ - onShowCustomView");

        // Non-FrameLayout views are ignored, because pausing casts the stored view to FrameLayout.
        if (view instanceof FrameLayout) {

            // A repeated show hides the active session instead of starting a second activity.
            if(customViewCallback != null) {
                chromeClient.onHideCustomView();
            } else {
                fullscreenView = view;
                customViewCallback = callback;

                VideoWebView webView = chromeClient.getWebView();
                Intent startIntent = AdActivity.createIntent(webView.getContext(),
                        AdClassNames.browserActivityName, new VideoActivity.VideoHolder(chromeClient), false);

                webView.getActivityContext().startActivity(startIntent);
            }
        }
    }

    @Override
    public void hideCustomView() {
        AdLog.info("VideoWebChromeClient - API 19+ - onHideCustomView");


        // Callbacks whose class name contains ".chromium." are not told the view was hidden. The
        // state is reset in both cases.
        if(customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
            customViewCallback.onCustomViewHidden();
        }

        fullscreenView = null;
        customViewCallback = null;
    }

    @Override
    public boolean addFullscreenVideoView(VideoActivity holder)  {
        AdLog.info("VideoWebChromeClient - API 19+ - addFullscreenVideoView");
        boolean added = false;

        // Fails with false when nothing is stored or the view already has a parent, for example on
        // a second call.
        if (fullscreenView != null && fullscreenView.getParent()==null) {
            VideoWebView webView = chromeClient.getWebView();
            // Lets the web view return this activity's window service while fullscreen.
            webView.setFullscreenActivityContext(holder.getActivity());

            holder.showContent(fullscreenView);
            added = true;
        }

        return added;
    }

    @Override
    public void removeFullscreenVideoView() {
        AdLog.info("VideoWebChromeClient - API 19+ - removeFullscreenVideoView");

        // Only the stored view is removed from its parent, since hideCustomView here leaves views
        // in place.
        if(fullscreenView != null) {
            ViewParent parent = fullscreenView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(fullscreenView);
            }
        }

        // Must come after the detach, because it ends in hideCustomView, which nulls
        // fullscreenView.
        chromeClient.onHideCustomView();
    }

    @Override
    public void pauseFullscreenVideo() {
        AdLog.info("VideoWebChromeClient - API 19+ - pauseFullscreenVideoView");
        if (fullscreenView != null) {
            // A null focused child makes field.get throw. That is caught and logged like a missing
            // class, field or method.
            View focused = ((FrameLayout) fullscreenView).getFocusedChild();
            try {
                // The video view classes are not public, so pause is reached through reflection
                Class<?> videoView =
                        Class.forName("com.android.org.chromium.content.browser.ContentVideoView$VideoSurfaceView");
                Field field = videoView.getDeclaredField("this$0");
                field.setAccessible(true);
                // Unlike the older handler, pause is looked up on the field's own type rather than
                // on its superclass.
                field.getType().getMethod("pause").invoke(field.get(focused));
            } catch (Exception e) {
                AdLog.debug("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
            }
        }
    }
}
