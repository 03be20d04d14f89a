package com.garrotor.advert.video;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * A simple abstraction of a fullscreen handler for video ads.
 *
 */
public interface VideoFullscreenHandler {

    void showCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void hideCustomView();

    boolean addFullscreenVideoView(VideoActivity activity);

    void removeFullscreenVideoView();

    void pauseFullscreenVideo();

}
