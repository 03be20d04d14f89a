/*
 * Merges repeated schedule calls into a single performAction run 300 ms later on the view's
 * handler. The posted flag drops calls while a run is pending. Nothing is scheduled when the view
 * has been collected or has no handler.
 */
package com.garrotor.advert.mraid;

import android.os.Handler;
import android.view.View;

import java.lang.ref.WeakReference;

abstract class ThrottledViewAction {

    private final WeakReference<View> viewRef;
    private boolean posted = false;

    public ThrottledViewAction(View view) {
        viewRef = new WeakReference<>(view);
    }

    public void schedule() {
        if (!posted) {
            View v = viewRef.get();
            Handler h = v != null ? v.getHandler() : null;
            if (h != null) {
                posted = true;

                h.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                performAction();
                                posted = false;
                            }
                        },
                        300);
            }
        }
    }

    protected abstract void performAction();
}
