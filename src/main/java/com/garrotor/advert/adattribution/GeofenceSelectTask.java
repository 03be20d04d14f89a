/*
 * Picks the geofences to register off the main thread, ranking them by priority and then by
 * distance from a fuzzed device location. A wake lock reference keyed by requestId is added in
 * onPreExecute and released only after onPostExecute has handed the result to the callback, so the
 * device stays awake across the background work.
 */
package com.garrotor.advert.adattribution;

import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.mraid.AdUtils;
import com.garrotor.advert.mraid.WakeLockManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A task to fuzz the location and select geofences in the proximity.
 * <br></br>
 * This implementation holds a wake lock reference until it has finished.
 */
class GeofenceSelectTask extends AsyncTask<Void, Void, List<Geofence>> {

    public interface SelectionCallback {
        void onGeofencesSelected(List<Geofence> geofences);
    }

    private final List<Geofence> geofences;
    private final Location location;
    private final int limit;
    private final SelectionCallback callback;
    private final int requestId;

    GeofenceSelectTask(List<Geofence> geofences, Location location, int limit,
                       SelectionCallback callback, int requestId) {
        this.geofences = geofences;
        // The location is fuzzed here, and GeofenceSorter fuzzes what it receives once more.
        this.location = AdUtils.getFuzzedLocation(location);
        this.limit = limit;
        this.callback = callback;
        this.requestId = requestId;
    }

    protected List<Geofence> selectGeofences(Void... ignored) {
        List<Geofence> results;
        // A null input yields an empty list, so the callback never receives null.
        if (geofences == null) {
            results = new ArrayList<Geofence>();
        } else {
            List<Geofence> geos = new ArrayList<Geofence>();
            List<Geofence> beacons = new ArrayList<Geofence>();

            //separate Geofences from Beacon Regions
            for (int i = 0; i < geofences.size(); i++) {
                // Beacon regions and plain geofences are ranked separately, so neither kind crowds
                // out the other.
                if (geofences.get(i) instanceof BeaconRegion) {
                    beacons.add(geofences.get(i));
                } else {
                    geos.add(geofences.get(i));
                }
            }
            GeofenceSorter sortedGeos = new GeofenceSorter(geos, location);
            GeofenceSorter sortedBeacons = new GeofenceSorter(beacons, location);
            results = new ArrayList<Geofence>();
            // getGeofences sorts the group and caches the order, so the following
            // getNearestGeofences call only slices it.
            if (!sortedGeos.getGeofences().isEmpty()) {
                // limit applies to each group separately, so up to twice limit entries can result:
                // with limit 20, 30 geofences and 5 beacons give 20 + 5 = 25.
                results.addAll(sortedGeos.getNearestGeofences(limit));
            }
            if (!sortedBeacons.getGeofences().isEmpty()) {
                results.addAll(sortedBeacons.getNearestGeofences(limit));
            }
        }
        return results;
    }

    protected void deliverResult(List<Geofence> geofences) {
        callback.onGeofencesSelected(geofences);
        // Released only after the callback returns.
        WakeLockManager.getInstance().releaseWakeLock(requestId);
    }

    @Override
    protected List<Geofence> doInBackground(Void[] params) {
        return selectGeofences(params);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        WakeLockManager.getInstance().addReference(requestId);
    }

    @Override
    protected void onPostExecute(List<Geofence> geofences) {
        deliverResult(geofences);
    }
}
