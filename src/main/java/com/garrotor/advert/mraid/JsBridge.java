/*
 * Object exposed to page JavaScript. Each of its four @JavascriptInterface methods forwards its
 * arguments unchanged to the matching "2" method of the Listener given at construction. With a
 * null listener, every call is a silent no-op.
 */
package com.garrotor.advert.mraid;

import android.webkit.JavascriptInterface;

public class JsBridge {
    private final Listener listener;

    public interface Listener {
        void onAnimationTick2(int width, int height);
        void onResized2();
        void onAnimationEnd2();
        void onImageSizeKnown2(String size);
    }

    public JsBridge(Listener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onImageSizeKnown(String size) {
        // The size arrives as a raw string from the page and is passed on without parsing or
        // validation.
        if (listener != null) listener.onImageSizeKnown2(size);
    }

    @JavascriptInterface
    public void onAnimationTick(int width, int height) {
        if (listener != null) listener.onAnimationTick2(width, height);
    }

    @JavascriptInterface
    public void onResized() {
        if (listener != null) listener.onResized2();
    }

    @JavascriptInterface
    public void onAnimationEnd() {
        if (listener != null) listener.onAnimationEnd2();
    }
}
