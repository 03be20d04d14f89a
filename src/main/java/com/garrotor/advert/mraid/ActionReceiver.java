/*
 * A base broadcast receiver whose subclasses read an action string that callers set through
 * setAction.
 */
package com.garrotor.advert.mraid;

import android.content.BroadcastReceiver;

public abstract class ActionReceiver extends BroadcastReceiver {

    protected String action;

    public void setAction(String action) {
        this.action = action;
    }
}
