/*
 * Gives a VideoWebView focus, then calls resumeIfPaused(); exceptions are not caught here.
 */
package com.garrotor.advert.video;

import com.garrotor.advert.mraid.AdLog;

public class VideoWebViewResumer implements VideoWebViewAction {

    @Override
    public void applyTo(VideoWebView webView) {

        AdLog.info("Resuming video web view " + webView.hashCode());

        webView.requestFocus();
        webView.resumeIfPaused();
    }
}
