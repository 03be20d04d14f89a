/*
 * Pauses a VideoWebView through pauseIfAllowed(), swallowing any exception so callers never see a
 * failure.
 */
package com.garrotor.advert.video;

import com.garrotor.advert.mraid.AdLog;

public class VideoWebViewPauser implements VideoWebViewAction {

    @Override
    public void applyTo(VideoWebView webView) {

        AdLog.info("Pausing video web view " + webView.hashCode());

        try {
            webView.pauseIfAllowed();
        } catch (Exception ignored) {
        }
    }
}
