/*
 * Holds one shared monitor that stores every registered region by id and a list of alert
 * listeners, and turns raw beacon and geofence signals into alerts for those listeners. Geofence
 * regions are passed to LocationManager, and beacon regions add their uuid to BleManager's
 * monitored set. BleManager reports scans through onBeaconsUpdated, which matches beacons against
 * the stored beacon regions. Geofence transitions arrive from GeofenceReceiver through
 * getEventListener, and each one is confirmed against a fresh location before listeners hear of
 * it. ELNOTECService.context should be set before the first getInstance call, because only the
 * constructor registers the beacon observer.
 */
package com.elnotec.system.region;

import android.location.Location;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.config.BleConfig;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.LocationRunnable;
import com.elnotec.sdk.regions.beacon.DefinedBeaconRegion;
import com.elnotec.sdk.regions.beacon.UuidBeaconRegion;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.system.alerts.RegionAlertListener;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.ble.IBeacon;
import com.elnotec.system.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Access and interact with the monitoring and ranging of regions
 */
public final class RegionMonitor implements BeaconObserver, RegionEventListener {
    /**
     * Null until the first getInstance call, and null again after reset.
     */
    private static RegionMonitor instance = null;
    /**
     * Keyed by regionId, so adding a second region with the same id replaces the first one.
     */
    public HashMap<String, Region> regionsById = new HashMap<String, Region>();
    /**
     * Each entry is told about beacon detections and about geofence entries and exits that have
     * been confirmed.
     */
    public List<RegionAlertListener> listeners = new ArrayList<RegionAlertListener>();

    /**
     * The beacon observer is registered only here. An instance built while ELNOTECService.context
     * is null gets no beacon updates unless it is reset and rebuilt.
     */
    protected RegionMonitor() {
        // if we have ble support, register with the beacon manager
        if (ELNOTECService.context != null && BleManager.isBleSupported(ELNOTECService.context)) {
            BleManager.getInstance().beaconObserver = this;
            BleManager.getInstance().config = BleConfig.getInstance();
        }
    }

    /**
     * The monitor is built lazily on the first call, so the constructor's BLE registration uses
     * whatever context exists at that moment.
     */
    public static RegionMonitor getInstance() {
        if (instance == null) {
            instance = new RegionMonitor();
        }
        return instance;
    }

    /**
     * The next getInstance builds a fresh monitor with empty regions and listeners and repeats the
     * BLE registration. Regions registered earlier are not carried over.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Returns the monitor itself, so geofence callbacks end up in onRegionInside and
     * onRegionOutside. Calling it also creates the instance if there is none.
     */
    public static RegionEventListener getEventListener() {
        return RegionMonitor.getInstance();
    }

    /**
     * Does nothing without a context or BLE support. Exceptions thrown by startMonitoring reach
     * the caller.
     */
    public static void startBleMonitoring() throws Exception {
        if (ELNOTECService.context != null && BleManager.isBleSupported(ELNOTECService.context)) {
            BleManager.getInstance().startMonitoring();
        }
    }

    public static void stopBleMonitoring() throws Exception {
        if (ELNOTECService.context != null && BleManager.isBleSupported(ELNOTECService.context)) {
            BleManager.getInstance().stopMonitoring();
        }
    }

    /**
     * Each geofence goes through addRegion, so it is both stored here and handed to
     * LocationManager.
     */
    public static void registerRegions(List<GeofenceRegion> regions) {
        for (Region region : regions) {
            RegionMonitor.getInstance().addRegion(region);
        }
    }

    // All Regions Stored Here both Geofence and Beacon
    // Monitoring of Beacons and Geofences occurs in the respective manager (APIs handle these internally)
    public final boolean addRegion(Region region) {
        // The region is stored before the type checks, so a beacon region on a device without BLE
        // still stays in the map.
        this.regionsById.put(region.regionId, region);

        // Do we start Monitoring and Enable it
        if (region instanceof GeofenceRegion) {
            LocationManager.getInstance().addGeofence((GeofenceRegion) region);
        } else if (region instanceof BeaconRegion && ELNOTECService.context != null
                && BleManager.isBleSupported(ELNOTECService.context)) {
            // supported and configured: monitor the region's uuid
            BleManager bleManager = BleManager.getInstance();
            // Only the uuid is registered for scanning. Filtering by major and minor happens later
            // in onBeaconsUpdated.
            String proximityUuid = ((BeaconRegion) region).proximityUuid;
            bleManager.monitoredUuids.add(proximityUuid);
        }

        // This method returns true on every path.
        return true;
    }

    // Observer Interface Method
    @Override
    public final void onBeaconsUpdated(Collection<IBeacon> beacons) {
        Logger.logVerbose("RMon - Received monitoring updates for beacons");

        // Each beacon region alerts at most once per update, whichever beacon matches it first.
        for (Region r : this.regionsById.values()) {
            if (r instanceof BeaconRegion) {
                for (IBeacon input : beacons) {
                    BeaconRegion beaconRegion = (BeaconRegion) r;
                    // uuid regions match on uuid, defined regions on uuid, major and minor, others always
                    boolean result = true;
                    // A DefinedBeaconRegion with major 5 and minor 2 matches only a beacon with
                    // the same uuid, major 5 and minor 2. A UuidBeaconRegion matches any beacon
                    // with its uuid. A beacon region of neither type matches every beacon.
                    if (beaconRegion instanceof UuidBeaconRegion
                            && !input.getProximityUuid().equals(beaconRegion.proximityUuid)) {
                        result = false;
                    } else if (beaconRegion instanceof DefinedBeaconRegion
                            && (!input.getProximityUuid().equals(beaconRegion.proximityUuid)
                            || input.getMajor() != beaconRegion.major.intValue()
                            || input.getMinor() != beaconRegion.minor.intValue())) {
                        result = false;
                    }

                    if (result) {
                        BeaconRegion matchedRegion = (BeaconRegion) r;
                        for (RegionAlertListener listener : this.listeners) {
                            listener.onBeaconRegionDetected(matchedRegion.regionId);
                        }
                        // Stops checking the remaining beacons for this region so its listeners
                        // are not alerted twice.
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onRegionInside(final String regionId) {
        Logger.logDebug("RMon - Did receive region inside update " + regionId);

        // The result is null for an unknown id, and in that case no check is scheduled.
        final GeofenceRegion geofenceRegion = (GeofenceRegion) this.regionsById.get(regionId);

        // The runnable keeps a reference to the same list object, so listeners added before the
        // location arrives are also alerted.
        final List<RegionAlertListener> alertListeners = this.listeners;

        // Give the Location Manager an update to check the current location
        if (geofenceRegion != null) {
            final String NAME = "Check Region Entry";
            // The geofence event alone alerts no one. Listeners are notified only if the location
            // delivered to onLocation satisfies isInside, and otherwise the event is dropped.
            LocationRunnable check = new LocationRunnable() {
                private boolean enabled = true;
                private String name = NAME;

                @Override
                public String getName() {
                    return this.name;
                }

                @Override
                public void onLocation(Location location) {
                    if (geofenceRegion.isInside(location)) {
                        Logger.logDebug("RMon - Can Verify Region Entry, alerting listeners: " + geofenceRegion.regionId);
                        for (RegionAlertListener listener : alertListeners) {
                            listener.onRegionEntered(geofenceRegion.regionId);
                        }
                    }
                }

                @Override
                public boolean isEnabled() {
                    return this.enabled;
                }
            };
            // When onLocation runs is up to LocationManager, so alerts may come after this method
            // returns.
            LocationManager.getInstance().updateLocationForRunnable(check);
        }
    }

    @Override
    public final void onRegionOutside(final String regionId) {
        Logger.logDebug("RMon - Did receive region outside update " + regionId);

        final GeofenceRegion geofenceRegion = (GeofenceRegion) this.regionsById.get(regionId);

        final List<RegionAlertListener> alertListeners = this.listeners;


        // Give the Location Manager an update to check the current location
        if (geofenceRegion != null) {
            final String NAME = "Check Region Exit";
            LocationRunnable check = new LocationRunnable() {
                private boolean enabled = true;
                private String name = NAME;

                @Override
                public String getName() {
                    return this.name;
                }

                @Override
                public void onLocation(Location location) {
                    // The exit event is confirmed the same way: listeners are alerted only when
                    // the new location satisfies isOutside.
                    if (geofenceRegion.isOutside(location)) {
                        Logger.logDebug("RMon - Can Verify Region Exit, alerting listeners: " + geofenceRegion.regionId);
                        for (RegionAlertListener listener : alertListeners) {
                            listener.onRegionExited(geofenceRegion.regionId);
                        }
                    }
                }

                @Override
                public boolean isEnabled() {
                    return this.enabled;
                }
            };
            LocationManager.getInstance().updateLocationForRunnable(check);
        }
    }
}
