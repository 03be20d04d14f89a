/*
 * Wraps another BridgeCallbacks and forwards each call to it only while a shared per-second budget
 * lasts. This keeps script that floods the bridge from driving the delegate without limit. Every
 * forwarding method except sendScrollDataEvent and onScrollDataEvent first asks allowCall.
 * allowCall counts calls in a fixed one-second window held in callCount and windowStart, and calls
 * over the limit are dropped without any reply to the caller. The budget is shared by all
 * throttled methods, so a burst of one kind of call also blocks the others until the window rolls
 * over.
 */
package com.garrotor.advert.mraid;

import android.webkit.JavascriptInterface;

import com.garrotor.advert.BridgeCallbacks;

// Implementation of BridgeCallbacks which ignores calls if they
// are invoked too often.

class ThrottledBridge implements BridgeCallbacks {

    // JavaScript callbacks can be called quickly and repeatedly. Within a 1 second window,
    // only the first 24 throttled calls are passed on; the rest are ignored.

    private final BridgeCallbacks delegate;

    /**
     * Counts throttled calls seen in the current window, rejected ones included; it is reset to
     * zero whenever a new window opens.
     */
    private int callCount = 0;
    /**
     * Holds the start time in milliseconds of the current window; because it starts at 0, the very
     * first call always opens a fresh window.
     */
    private long windowStart = 0;

    /**
     * All allowed calls go to this delegate, which must not be null.
     */
    ThrottledBridge(BridgeCallbacks delegate) {
        this.delegate = delegate;
    }

    @Override
    @JavascriptInterface
    public void canOpen(String id, String callback) {
        if (allowCall()) {
            delegate.canOpen(id, callback);
        }
    }

    @Override
    @JavascriptInterface
    public void share(String subject, String bodyText, String destination, String data, String webViewId) {
        if (allowCall()) {
            delegate.share(subject, bodyText, destination, data, webViewId);
        }
    }

    @Override
    @JavascriptInterface
    public void scheduleLocalNotification(String logText, String assets, String callbacks) {
        if (allowCall()) {
            delegate.scheduleLocalNotification(logText, assets, callbacks);
        }
    }

    @Override
    @JavascriptInterface
    public void setWindowTransparent(String linkId) {
        if (allowCall()) {
            delegate.setWindowTransparent(linkId);
        }
    }

    @Override
    @JavascriptInterface
    public void subscribeScrollDataListener(String linkId)  {
        if (allowCall()) {
            delegate.subscribeScrollDataListener(linkId);
        }
    }

    @Override
    @JavascriptInterface
    public void unsubscribeScrollDataListener(String linkId)  {
        if (allowCall()) {
            delegate.unsubscribeScrollDataListener(linkId);
        }
    }

    @Override
    @JavascriptInterface
    public void sendScrollDataEvent(String cnvJson) {
        // Not throttled, so do not call allowCall().
        delegate.sendScrollDataEvent(cnvJson);
    }

    @Override
    @JavascriptInterface
    public void subscribeVisibilityChangeListener(String webViewId){
        if (allowCall()) {
            delegate.subscribeVisibilityChangeListener(webViewId);
        }
    }

    @Override
    @JavascriptInterface
    public void unsubscribeVisibilityChangeListener(String webViewId){
        if (allowCall()) {
            delegate.unsubscribeVisibilityChangeListener(webViewId);
        }
    }


    @Override
    @JavascriptInterface
    public void getStyling(String webViewId) {
        if (allowCall()) {
            delegate.getStyling(webViewId);
        }
    }

    @Override
    @JavascriptInterface
    public void requestNewBounds(String jsonBounds, String callback, String unused) {
        if (allowCall()) {
            delegate.requestNewBounds(jsonBounds, callback, unused);
        }
    }

    @Override
    @JavascriptInterface
    public void getMediaPlaybackRequiresUserAction(String callback){

        if (allowCall()) {
            delegate.getMediaPlaybackRequiresUserAction(callback);
        }

    }

    @Override
    @JavascriptInterface
    public void setTouchIgnoreZones(String jsonObject, String callback){
        if (allowCall()) {
            delegate.setTouchIgnoreZones(jsonObject, callback);
        }
    }

    @Override
    @JavascriptInterface
    public void getDeviceAttributes(String callback){
        if (allowCall()) {
            delegate.getDeviceAttributes(callback);
        }
    }

    @Override
    @JavascriptInterface
    public void subscribeDeviceAttributesListener(String callback){
        if (allowCall()) {
            delegate.subscribeDeviceAttributesListener(callback);
        }
    }

    @Override
    @JavascriptInterface
    public void unsubscribeDeviceAttributesListener(String callback){
        if (allowCall()) {
            delegate.unsubscribeDeviceAttributesListener(callback);
        }
    }

    @Override
    @JavascriptInterface
    public void userLocation(String callback){
        if (allowCall()) {
            delegate.userLocation(callback);
        }
    }

    @Override
    public void handleDownload(String url, String callbackId, String webViewId, String closableUpdate, String unused) {
        if (allowCall()) {
            delegate.handleDownload(url, callbackId, webViewId, closableUpdate, unused);
        }
    }

    @Override
    public void runShareIntent(String subject, String bodyText, String destination, String data, String webViewId) {
        if (allowCall()) {
            delegate.runShareIntent(subject, bodyText, destination, data, webViewId);
        }
    }

    /**
     * Is forwarded unconditionally like sendScrollDataEvent, so scroll data never spends or is
     * limited by the call budget.
     */
    @Override
    public void onScrollDataEvent(String cnvJson) {

        delegate.onScrollDataEvent(cnvJson);
    }

    /**
     * If 1000 ms or more have passed since windowStart, the window restarts at now with a zero
     * count. The call is then counted and allowed while the count is below 25, so calls 1 to 24
     * pass and the 25th onward in the same window are logged and refused. Example: 30 calls within
     * 200 ms let 24 through, and a call 1000 ms after the first opens a new window.
     */
    private boolean allowCall() {
        boolean allowCall = false;

        long nowTime = System.currentTimeMillis();
        // Windows are fixed, not sliding, and restart from the first call after expiry. As a
        // result, up to 48 calls can pass within a moment that straddles a window boundary.
        if (nowTime - windowStart >= 1000) {
            // This is a new 1 second window...
            windowStart = nowTime;
            callCount = 0;
        }

        callCount++;

        if (callCount < 25) {
            allowCall = true;
        } else {
            AdLog.info("VRVSDK ignoring call (too many calls per second!)");
        }

        return allowCall;
    }

}
