/*
 * A single operation applied to a VideoWebView, implemented by pausers, resumers, destroyers and
 * cleaners.
 */
package com.garrotor.advert.video;

public interface VideoWebViewAction {

    void applyTo(VideoWebView webView);
}
