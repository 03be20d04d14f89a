/*
 * Runnable that detaches its view from the parent when run, so the removal can be posted to a
 * Handler and performed later.
 */
package com.garrotor.advert.mraid;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Simply removes a View from its parent
 */
public class ViewRemover implements Runnable {
    private final View view;

    public ViewRemover(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        final ViewParent parent = view.getParent();
        // Does nothing if the view has no parent or the parent is not a ViewGroup, so running it
        // again after removal has no effect.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

}
