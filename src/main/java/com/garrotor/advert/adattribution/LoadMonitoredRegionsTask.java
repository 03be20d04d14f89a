/*
 * Reads the monitored geofence regions from GeofenceDatabase on a background thread and passes
 * them to a RegionsCallback on the main thread. A failed database read is logged and turned into
 * an empty list, so the callback sees an empty result rather than an exception. A cancelled task
 * only logs and never calls the listener.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.DebugLog;
import com.garrotor.advert.mraid.AdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Task that loads the monitored regions from the database.
 */

class LoadMonitoredRegionsTask extends AsyncTask<String, Void, List<Geofence>> {

    private final Context context;
    private final RegionsCallback listener;

    LoadMonitoredRegionsTask(Context context, RegionsCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected List<Geofence> doInBackground(String... params) {
        List<Geofence> regions;
        try {
            regions = GeofenceDatabase.getInstance(context).getMonitoredRegions();
        } catch (Throwable e) {
            DebugLog.e("Database Exception: " + e.getMessage());
            regions = new ArrayList<Geofence>();
        }
        return regions;
    }

    @Override
    protected void onPostExecute(List<Geofence> regions) {
        deliverRegions(regions);
    }

    protected void deliverRegions(List<Geofence> regions) {
        super.onPostExecute(regions);
        if (isCancelled()) {
            AdLog.info("LoadMonitoredRegionsFromDbTask canceled");
        } else {
            // Only reached when not cancelled; the listener must be non-null here because it is
            // called without a check.
            listener.onRegionsLoaded(regions);
        }
    }
}
