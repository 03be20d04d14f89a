/*
 * AsyncTask that takes TaskParams, reports Integer progress and returns a String, and holds a
 * listener for subclasses.
 */
package com.lantator.net.legacytasks.base;

import android.os.AsyncTask;

public abstract class UIBackgroundTask extends AsyncTask<TaskParams, Integer, String> {
    protected UIInteractionListener uiInteractionListener;

    /**
     * Assigns the listener first, because AsyncTask.execute calls onPreExecute straight away and
     * subclass hooks may use it.
     */
    public void execute(UIInteractionListener uiInteractionListener,
                        TaskParams... taskParams) {
        this.uiInteractionListener = uiInteractionListener;
        this.execute(taskParams);
    }
}
