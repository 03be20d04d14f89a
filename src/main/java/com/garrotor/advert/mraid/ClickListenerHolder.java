/*
 * Holds one replaceable ad-click listener, set at construction or later through setListener and
 * read back with getListener.
 */
package com.garrotor.advert.mraid;

import com.garrotor.advert.AdClickedListener;

public class ClickListenerHolder implements ClickListenerSetter {

    private AdClickedListener listener;

    public ClickListenerHolder(AdClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setListener(AdClickedListener listener) {
        this.listener = listener;
    }

    public AdClickedListener getListener() {
        return listener;
    }
}
