/*
 * Inserts a batch of geofence events into GeofenceDatabase on a background thread; the string
 * arguments given to execute are ignored.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.DebugLog;

import java.util.List;

/**
 * A simple async task that executes the insert of events into the DB.
 */
class SaveGeofencesTask extends AsyncTask<String, Void, Void> {

    private final Context context;
    private final List<GeofenceEvent> items;

    SaveGeofencesTask(Context context, List<GeofenceEvent> items) {
        this.context = context;
        this.items = items;
    }

    protected Void saveItems(String... strings) {
        try {
            // Any failure, including opening the database, is only logged, so the events are lost
            // and the caller is not told.
            GeofenceDatabase database = GeofenceDatabase.getInstance(context);
            database.insertEvents(items);
        } catch (Throwable e) {
            DebugLog.error("Database Exception: " + e.getMessage());
        }
        return null;
    }

    @Override
    protected Void doInBackground(String[] params) {
        return saveItems(params);
    }
}
