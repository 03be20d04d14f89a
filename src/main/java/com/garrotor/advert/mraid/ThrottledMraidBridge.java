/*
 * Sits between JavaScript and another MraidApi and forwards each call to it. Methods that act on
 * the ad first pass through a per-second call counter and are dropped when over the limit.
 * Getters, the listener notifications and close are never counted. Every method except close also
 * triggers a one-time ready event, which is posted to the main looper. The counter, window start
 * and ready flag are plain fields that every method shares.
 */
package com.garrotor.advert.mraid;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.MraidApi;

/**
 * Wrapper for {@link MraidApi} that throttles calls coming from JavaScript and fires a
 * one-time ready event on the first call.
 * <p>
 * Calls that change the ad are ignored once 25 or more of them have been made within one second.
 */
class ThrottledMraidBridge implements MraidApi {

    interface ReadyListener {
        void onReady();
    }

    /**
     * Number of counted calls in the current one-second window, including rejected ones.
     */
    private int callCount = 0;
    /**
     * Starts at 0, so the first counted call always opens a new window.
     */
    private long windowStartMillis = 0;
    private final MraidApi bridge;
    /**
     * Starts true and is set false by the first call, so the ready event can fire at most once per
     * instance.
     */
    private boolean pendingReady = true;
    /**
     * Must be set before the first call from JavaScript; if it is still null at that point, the
     * one ready event is used up and never delivered.
     */
    private ReadyListener readyListener;

    ThrottledMraidBridge(MraidApi bridge) {
        this.bridge = bridge;
    }

    void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    /**
     * A fixed window, not a sliding one: the count resets only when at least 1000 ms have passed
     * since the window started.
     */
    private boolean allowCall() {
        long now = System.currentTimeMillis();
        if (now - windowStartMillis >= 1000) {
            windowStartMillis = now;
            callCount = 0;
        }
        // Example: within one window, calls 1 to 24 are allowed, and the 25th and every later call
        // are rejected until a call arrives 1000 ms or more after the window start.
        callCount++;
        final boolean allowCall = callCount < 25;
        if (!allowCall) {
            AdLog.info("MRAID ignoring call (too many calls per second!)");
        }
        return allowCall;
    }

    private void fireReadyOnce() {
        if (pendingReady) {
            // Cleared before posting so that calls arriving before the post runs do not post
            // again.
            pendingReady = false;
            if (readyListener != null) {
                // we post this to the UI thread
                final ReadyListener listener = readyListener;
                // onReady runs later on the main thread, not inside the JavaScript call.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReady();
                    }
                });
            }
        }
    }

    @Override
    @JavascriptInterface
    public String getState() {
        fireReadyOnce();
        return bridge.getState();
    }

    @Override
    @JavascriptInterface
    public String getVersion() {
        fireReadyOnce();
        return bridge.getVersion();
    }

    @Override
    @JavascriptInterface
    public String getPlacementType() {
        fireReadyOnce();
        return bridge.getPlacementType();
    }

    @Override
    @JavascriptInterface
    public void useCustomClose(boolean shouldUseCustomClose) {
        // A rejected call is dropped with only a log line and does not trigger the ready event.
        if (allowCall()) {
            fireReadyOnce();
            bridge.useCustomClose(shouldUseCustomClose);
        }
    }

    @Override
    @JavascriptInterface
    public void expand() {
        if (allowCall()) {
            fireReadyOnce();
            bridge.expand();
        }
    }

    @Override
    @JavascriptInterface
    public void expand(final String url) {
        if (allowCall()) {
            fireReadyOnce();
            bridge.expand(url);
        }
    }

    @Override
    @JavascriptInterface
    public void resize() {
        if (allowCall()) {
            fireReadyOnce();
            bridge.resize();
        }
    }

    @Override
    @JavascriptInterface
    public void setResizeProperties(String data) {
        if (allowCall()) {
            fireReadyOnce();
            bridge.setResizeProperties(data);
        }
    }

    @Override
    @JavascriptInterface
    public String getResizeProperties() {
        fireReadyOnce();
        return bridge.getResizeProperties();
    }

    @Override
    @JavascriptInterface
    public void close() {
        // close skips both the throttle and the ready event, so it is forwarded even during a
        // burst.
        bridge.close();
    }

    @Override
    @JavascriptInterface
    public boolean isViewable() {
        fireReadyOnce();
        return bridge.isViewable();
    }

    @Override
    @JavascriptInterface
    public void open(String url) {
        if (allowCall()) {
            fireReadyOnce();
            bridge.open(url);
        }
    }

    @Override
    @JavascriptInterface
    public void setExpandProperties(String data) {
        if (allowCall()) {
            fireReadyOnce();
            bridge.setExpandProperties(data);
        }
    }

    @Override
    @JavascriptInterface
    public String getExpandProperties() {
        fireReadyOnce();
        return bridge.getExpandProperties();
    }

    @Override
    @JavascriptInterface
    public void setOrientationProperties(String data) {
        if (allowCall()) {
            fireReadyOnce();
            bridge.setOrientationProperties(data);
        }
    }

    @Override
    @JavascriptInterface
    public String getOrientationProperties() {
        fireReadyOnce();
        return bridge.getOrientationProperties();
    }

    @Override
    @JavascriptInterface
    public String getMaxSize() {
        fireReadyOnce();
        return bridge.getMaxSize();
    }

    @Override
    @JavascriptInterface
    public String getScreenSize() {
        fireReadyOnce();
        return bridge.getScreenSize();
    }

    @Override
    @JavascriptInterface
    public String getCurrentPosition() {
        fireReadyOnce();
        return bridge.getCurrentPosition();
    }

    @Override
    @JavascriptInterface
    public String getDefaultPosition() {
        fireReadyOnce();
        return bridge.getDefaultPosition();
    }

    @Override
    @JavascriptInterface
    public boolean supports(String feature) {
        fireReadyOnce();
        return bridge.supports(feature);
    }

    @Override
    @JavascriptInterface
    public void storePicture(final String url) {
        if (allowCall()) {
            fireReadyOnce();
            bridge.storePicture(url);
        }
    }

    @Override
    @JavascriptInterface
    public void createCalendarEvent(String event) {
        if (allowCall()) {
            fireReadyOnce();
            bridge.createCalendarEvent(event);
        }
    }

    @Override
    @JavascriptInterface
    public void playVideo(final String url) {
        if (allowCall()) {
            fireReadyOnce();
            bridge.playVideo(url);
        }
    }

    @Override
    @JavascriptInterface
    public void onAddEventListener() {
        // The only effect is to trigger the ready event; nothing is forwarded.
        fireReadyOnce();
    }

    @Override
    @JavascriptInterface
    public void onRemoveEventListener() {
        fireReadyOnce();
    }

}
