/*
 * Passes requests to start or stop visibility tracking on to the AdView's visibility looper,
 * through the bridge's weak AdView reference. It does nothing once that view has been collected.
 */
package com.garrotor.advert.mraid;

import com.garrotor.advert.AdView;

class VisibilityControl implements VrvSdkBridge.VisibilityListener {
    final VrvSdkBridge bridge;

    VisibilityControl(VrvSdkBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void start() {
        if (bridge.adViewRef != null && bridge.adViewRef.get() != null) {
            bridge.adViewRef.get().startVisibilityLooper();
        }
    }

    @Override
    public void stop() {
        if (bridge.adViewRef != null && bridge.adViewRef.get() != null) {
            bridge.adViewRef.get().stopVisibilityLooper();
        }
    }
}
