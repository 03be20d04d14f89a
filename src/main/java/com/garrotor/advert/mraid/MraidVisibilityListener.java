/*
 * On each global layout pass, schedules a throttled action that reports the ad view's visibility
 * to its MRAID controller. The view is read through a WeakReference, and the action does nothing
 * once the view is gone or has no controller.
 */
package com.garrotor.advert.mraid;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

public class MraidVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final ThrottledViewAction debouncer;

    public MraidVisibilityListener(AdView adView) {
        final WeakReference<AdView> viewRef = new WeakReference<AdView>(adView);
        this.debouncer = new ThrottledViewAction(adView) {
            @Override
            protected void performAction() {
                final AdView adView = viewRef.get();
                if (adView != null) {
                    MraidController bridge = adView.getMraidBridge();
                    if (bridge != null) {
                        // Visibility is sampled when the throttled action runs, after any burst of
                        // layout passes has been collapsed.
                        bridge.onVisibilityChanged(adView.getVisibility());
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
