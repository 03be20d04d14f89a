package com.garrotor.advert.adattribution;

import android.content.Context;

/**
 * Event entry points for iBeacons.
 * <p/>
 */
public class AttributionEvents extends BeaconEventHandler {

    /**
     * This method should be called when the iBeacon scan starts, opening the window
     * of attributable state. It is called when {@link com.elnotec.sdk.IBeaconScanListener#onScanStart()}
     * is triggered.
     *
     * @param context passed along to access the settings DB
     */
    public static void sendEnterEvent(Context context) {
        // Scan start and stop map to start and stop monitoring, so there is exactly one window per
        // scan.
        startMonitoring(context, 0);
    }

    /**
     * This method should be called when the iBeacon scan stops, closing
     * the window of attributable state. It is called when {@link com.elnotec.sdk.IBeaconScanListener#onScanStop()}
     * is triggered.
     *
     * @param context passed along to access the settings DB
     */
    public static void sendExitEvent(Context context) {
        stopMonitoring(context, 0);
    }

    /**
     * Sends a dwell event for iBeacons.
     *
     * @param context passed along to access the settings DB
     */
    static void sendDwellEvent(Context context) {
        // iBeacons have no dwell event, so this reports the event as not supported instead.
        notifyNotSupported(context, 0);
    }

    /**
     * This method should be called when an iBeacon is discovered.
     *
     * @param context passed along to access the settings DB
     * @param guid    the guid of the iBeacon
     */
    public static void notifyEnter(Context context, String guid, String beaconName) {
        // The guid passed in is the beacon proximity UUID reported on detection.
        dispatchEvent(context, GeofenceEvent.GeofenceEventType.ENTER, guid, beaconName);
    }

    private static void dispatchEvent(Context context, GeofenceEvent.GeofenceEventType eventType, String guid, String beaconName) {
        // Forwards with the name produced by typeName(0), the same one notifyExit uses.
        dispatchEvent(context, typeName(0), eventType, guid, beaconName);
    }

    /**
     * This method should be called when an iBeacon is no longer discoverable.
     *
     * @param context passed along to access the settings DB
     * @param guid    the guid of the iBeacon
     */
    public static void notifyExit(Context context, String guid, String beaconName) {
        reportExit(context, typeName(0), guid, beaconName);
    }

}
