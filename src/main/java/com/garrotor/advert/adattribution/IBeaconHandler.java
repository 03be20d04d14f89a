package com.garrotor.advert.adattribution;

import android.content.Context;
import android.text.TextUtils;

import com.elnotec.sdk.IBeaconScanListener;
import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.system.ble.IBeacon;
import com.garrotor.advert.VerveHandler;
import com.garrotor.advert.mraid.AdLog;
import com.garrotor.advert.permissions.PermissionChecker;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class IBeaconHandler implements IBeaconScanListener {

    private Context context;

    //The deque that holds the iBeacon names
    private ArrayDeque<String> watchedNames;

    //The structure that remembers the names that were seen recently and when
    private final HashMap<String, Long> lastSeen;

    //The task that expires lastSeen entries
    private ExpiryTask expiryTask;
    //A flag to remember if a start event was notified
    private boolean scanning;


    IBeaconHandler(Context context) {
        watchedNames = new ArrayDeque<String>();
        lastSeen = new HashMap<String, Long>();
        this.context = context;
        expiryTask = new ExpiryTask();
    }

    /**
     * Scanning needs both location permission and Bluetooth LE support.
     */
    static boolean isScanAllowed(Context context) {
        boolean hasPermission = PermissionChecker.hasLocationPermission(context);
        boolean isSupported = BluetoothLeSupport.isBluetoothLeSupported(context);
        return hasPermission && isSupported;
    }

    /**
     * Replaces the watched beacon names. The new deque is retained for matching. As well,
     * iBeacon exits are issued for recently seen beacons that are not in the new deque, and
     * those beacons are removed from the recently seen set.
     *
     * @param watchedNames the new watched iBeacon names
     */
    void setWatchedNames(ArrayDeque<String> watchedNames) {
        // The deque is kept by reference. Recently seen beacons that are not in the new deque get
        // an exit event and are dropped; beacons still watched stay in the seen set.
        this.watchedNames = watchedNames;
        Iterator<HashMap.Entry<String, Long>> it = lastSeen.entrySet().iterator();
        while (it.hasNext()) {
            String key = it.next().getKey();
            if (!watchedNames.contains(key)) {
                AdLog.info("IBeaconHandler", "IBeacon exit: " + key + ", at: " + new Date());
                AttributionEvents.notifyExit(context, nameFromKey(key), "iBeacon");
                it.remove();
            }
        }
    }

    /**
     * Stops the expiry task and detaches from the ELNOTEC engine.
     */
    public void destroy() {
        // Stops expiry and detaches the listener. After this the context is null, so no further
        // callbacks should reach this handler.
        AdLog.info("BeaconWrapper - destroy called!");
        if (expiryTask != null) {
            expiryTask.stopRepeat();
            expiryTask = null;
        }
        ELNOTECEngine.setIBeaconScanListener(null);
        context = null;
    }

    /**
     * This method is used to issue exits for all recently seen iBeacons when the
     * iBeacon scan stops.
     */
    private void exitBeacons(final HashMap<String, Long> seen) {
        // Keys are copied because reportExits iterates and then clears lastSeen itself.
        ArrayDeque<String> exiting = new ArrayDeque<String>();
        for (Map.Entry<String, Long> pair : seen.entrySet()) {
            exiting.add(pair.getKey());
        }
        reportExits(exiting);
    }

    /**
     * This method issues the {@link AttributionEvents#notifyExit(android.content.Context, String, String)}
     * call for recently seen beacons that are contained in the given deque, then clears the
     * recently seen set.
     */
    private void reportExits(final ArrayDeque<String> exiting) {
        //ignore if nothing is exiting or nothing is seen yet
        if (!exiting.isEmpty() && !lastSeen.isEmpty()) {
            // Exits go only to beacons that are both recently seen and in the given deque.
            Iterator<HashMap.Entry<String, Long>> it = lastSeen.entrySet().iterator();
            while (it.hasNext()) {
                HashMap.Entry<String, Long> entry = it.next();
                String key = entry.getKey();
                if (exiting.contains(key)) {
                    AdLog.info("IBeaconHandler", "IBeacon exit: " + key + ", at: " + new Date());
                    AttributionEvents.notifyExit(context, nameFromKey(key), "iBeacon");
                }
            }
            // Cleared after the loop so the iteration is not disturbed. The clear is skipped when
            // either set is empty.
            lastSeen.clear();
        }
    }

    ArrayDeque<String> beaconKeys(final List<Geofence> geofences) {
        ArrayDeque<String> results = new ArrayDeque<String>();
        for (Geofence geofence : geofences) {
            if (geofence instanceof BeaconRegion) {
                // Regions without a guid produce no key.
                String key = keyOf((BeaconRegion) geofence);
                if (key != null) {
                    results.add(key);
                }
            }
        }
        return results;
    }

    private String keyOf(final BeaconRegion beacon) {
        if (beacon != null && !TextUtils.isEmpty(beacon.getGuid())) {
            String major = beacon.getMajor();
            String minor = beacon.getMinor();
            // Uppercased to match the uppercased detected name. For example, guid "abc", major
            // "1", minor "2" gives "ABC_1_2", and a null major appears as "null".
            return beacon.getGuid().toUpperCase() + "_" + major + "_" + minor;
        }
        return null;
    }

    private String nameFromKey(String key) {
        // Returns the text before the first underscore, so "ABC_1_2" gives "ABC". A key without an
        // underscore makes substring throw.
        return key.substring(0, key.indexOf("_"));
    }


    //--------------------------------------------------------------------------------------------
    //Implementation of the iBeacon listener
    //--------------------------------------------------------------------------------------------
    @Override
    public void onIBeaconDetected(IBeacon iBeacon) {
        //Beacon name is its GUID + major + minor
        String name = iBeacon.getIBeaconName().toUpperCase();

        //One event made when iBeacon is entered
        if (watchedNames.contains(name)) {
            // An enter event fires only on the first sighting since the beacon expired or the seen
            // set was cleared.
            if (!lastSeen.containsKey(name)) {
                AdLog.info("IBeaconHandler", "IBeacon enter: " + iBeacon.getProximityUuid() +
                        "; " + iBeacon.getMajor() + "; " + iBeacon.getMinor() + ", at: " + new Date());
                AttributionEvents.notifyEnter(context, iBeacon.getProximityUuid(), "iBeacon");
            }

            //Update the last seen time with this beacon
            lastSeen.put(name, System.currentTimeMillis());
        }

    }


    @Override
    public void onScanStart() {
        //Run the expiry check every 30s
        if (expiryTask != null) {
            // A beacon last seen at time 0 is first found older than 25 s at a check past 25 s.
            // With checks 30 s apart, the exit can come up to about 55 s after the last sighting.
            expiryTask.repeatDelayed(30000);
        }

        //One event when iBeacon scan starts
        if (!scanning) {
            // The scanning flag keeps repeated start callbacks from sending more than one enter
            // event per scan.
            AttributionEvents.sendEnterEvent(context);
            scanning = true;
        }
    }

    @Override
    public void onScanStop() {
        //Stop expiration
        if (expiryTask != null) {
            // Expiry is stopped first, then every beacon still seen gets an exit.
            expiryTask.stopRepeat();
        }

        //Complete the last seen events
        exitBeacons(lastSeen);

        //One event when iBeacon scan stops
        if (scanning) {
            AttributionEvents.sendExitEvent(context);
            scanning = false;
        }
    }

    /**
     * This method is called by the {@link #expiryTask} to issue exits for iBeacons that
     * have not been seen for more than 25 seconds.
     */
    private void expireOldEntries() {
        long now = System.currentTimeMillis();
        //Go over all remembered beacons, and if expiration threshold has passed,
        //queue an exit event for it
        Iterator<HashMap.Entry<String, Long>> it = lastSeen.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, Long> entry = it.next();
            String key = entry.getKey();
            long lastTime = entry.getValue();

            //If the threshold has passed since last sighting
            if (now - lastTime > 25000) {

                AdLog.info("IBeaconHandler", "IBeacon exit: " + key + ", at: " + new Date());
                AttributionEvents.notifyExit(context, nameFromKey(key), "iBeacon");

                //Remove it from the list, we're done
                it.remove();
            }
        }
    }

    /**
     * A private class that implements the {@link com.garrotor.advert.VerveHandler} to call the
     * {@link #expireOldEntries()} method through a repeated task.
     */
    private class ExpiryTask extends VerveHandler {

        @Override
        public void execute() {
            expireOldEntries();
        }
    }
}
