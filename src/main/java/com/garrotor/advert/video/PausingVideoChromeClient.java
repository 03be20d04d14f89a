package com.garrotor.advert.video;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Fullscreen handler that releases the HTML video timer before
 * transitioning to fullscreen.
 */
public class PausingVideoChromeClient extends LegacyVideoChromeClient {

    public PausingVideoChromeClient(VideoWebChromeClient chromeClient) {
        super(chromeClient);
    }

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        HtmlVideoReflector.getInstance().releaseTimer();
        super.showCustomView(view, callback);
    }

}
