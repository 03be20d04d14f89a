/*
 * Loads every geofence region from GeofenceDatabase on a background thread and passes the list to
 * a RegionsCallback on the main thread. A WakeLockManager reference keyed by requestId is taken in
 * onPreExecute, before the read starts, and released after the listener has been called. Read
 * failures of any kind are logged and become an empty list.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.DebugLog;
import com.garrotor.advert.mraid.AdLog;
import com.garrotor.advert.mraid.WakeLockManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Task that loads all the regions from the database.
 */

class LoadRegionsTask extends AsyncTask<String, Void, List<Geofence>> {

    private final Context context;
    private final RegionsCallback listener;
    private final int requestId;

    /**
     * requestId keys the wake lock reference taken before the read and released after delivery.
     */
    LoadRegionsTask(Context context, RegionsCallback listener, int requestId) {
        this.context = context;
        this.listener = listener;
        this.requestId = requestId;
    }

    @Override
    protected List<Geofence> doInBackground(String... params) {
        List<Geofence> regions;
        try {
            // Unlike the monitored-regions task, this reads all regions, not only those marked as
            // monitored.
            regions = GeofenceDatabase.getInstance(context).getAllRegions();
        } catch (Throwable e) {
            DebugLog.e("Database Exception: " + e.getMessage());
            regions = new ArrayList<Geofence>();
        }
        return regions;
    }

    @Override
    protected void onPreExecute() {
        // onPreExecute runs before doInBackground, so the reference is held for the whole database
        // read.
        super.onPreExecute();
        // take a wake lock reference
        WakeLockManager.getInstance().addReference(requestId);
    }

    @Override
    protected void onPostExecute(List<Geofence> regions) {
        deliverRegions(regions);
    }

    protected void deliverRegions(List<Geofence> regions) {
        super.onPostExecute(regions);
        if (isCancelled()) {
            AdLog.info("LoadRegionsFromDbTask canceled");
        } else {
            // The listener is called before the release, so the wake lock reference also covers
            // the work done inside the callback.
            listener.onRegionsLoaded(regions);
            // release the wake lock reference
            WakeLockManager.getInstance().releaseWakeLock(requestId);
        }
    }
}
