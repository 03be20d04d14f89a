package com.garrotor.advert.adattribution;

import java.util.List;

/**
 * Callback basic interface used as a contract to deliver back the regions loaded by geofence
 * related tasks.
 */

interface RegionsCallback {
    /**
     * Called from onPostExecute. regions is an empty list when the database read fails.
     */
    void onRegionsLoaded(List<Geofence> regions);
}
