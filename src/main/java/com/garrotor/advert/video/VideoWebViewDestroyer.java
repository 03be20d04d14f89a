/*
 * Tears down a VideoWebView at most once: if isDestroyed() is true it does nothing, otherwise it
 * drops focus, stops loading, detaches from a ViewGroup parent and calls destroy().
 */
package com.garrotor.advert.video;

import android.view.ViewGroup;
import android.view.ViewParent;

import com.garrotor.advert.mraid.AdLog;

/**
 * Class used to destroy a video web view.
 */
public class VideoWebViewDestroyer implements VideoWebViewAction {

    @Override
    public void applyTo(VideoWebView webView) {

        AdLog.info("Destroying video web view " + webView.hashCode());

        // Make sure we only destroy once
        if (webView.isDestroyed()) {
            AdLog.info("Video webView already destroyed");
            return;
        }

        webView.clearFocus();
        webView.stopLoading();

        // Parents that are not ViewGroups are left attached.
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }

        webView.destroy();
    }
}
