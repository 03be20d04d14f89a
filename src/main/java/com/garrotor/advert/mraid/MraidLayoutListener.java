/*
 * On each global layout pass, schedules a throttled action that asks the ad view's MRAID
 * controller to recompute its default position. The action reads the view through a WeakReference,
 * so a collected view or a view without a controller makes the action do nothing.
 */
package com.garrotor.advert.mraid;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

public class MraidLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final ThrottledViewAction debouncer;

    public MraidLayoutListener(AdView adView) {
        final WeakReference<AdView> viewRef = new WeakReference<AdView>(adView);
        this.debouncer = new ThrottledViewAction(adView) {
            @Override
            protected void performAction() {
                final AdView adView = viewRef.get();
                if (adView != null) {
                    MraidController bridge = adView.getMraidBridge();
                    if (bridge != null) {
                        // Runs when ThrottledViewAction fires, not on every layout pass.
                        bridge.updateDefaultPosition();
                    }
                }
            }
        };
    }

    @Override
    public void onGlobalLayout() {
        debouncer.schedule();
    }
}
