/*
 * Keeps one shared manager that connects a Play services location client and hands each received
 * location to two sets of callback blocks: fine blocks, which keep the fine request running until
 * each reports finished, and opportunistic blocks, which only hear updates that arrive anyway.
 * Callers add blocks through updateLocationForRunnable or addOpportunisticLocationReceiver, and
 * onLocationChanged notifies both sets, drops finished blocks, merges blocks added during the
 * pass, and switches to the low power request once no fine block remains. initLocation has to run
 * first, since several calls do nothing until the client is connected and onConnected starts fine
 * updates only when startOnConnect is set. It also registers geofences against one broadcast
 * PendingIntent and can feed a drifting mock location.
 */
package com.elnotec.sdk.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.config.AppConfig;
import com.elnotec.sdk.nearby.LocationUpdater;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.system.logging.Logger;
import com.elnotec.system.receiver.GeofenceReceiver;
import com.elnotec.system.util.BlockSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
   
    /**
     * Built eagerly; reset sets it to null and getInstance then builds a new manager, which
     * registers the geofence receiver again.
     */
    private static LocationManager instance = new LocationManager();

    /**
     * Set after each update is delivered to the blocks; getRoxLocation prefers it over asking the
     * client.
     */
    private RoxLocation lastRoxLocation;

    /**
     * True while the fine request is the active one, so startFineUpdates does not request twice
     * and stopFineUpdates does not remove twice.
     */
    private boolean fineUpdatesRunning = false;
    /**
     * Read by onConnected; set by initLocation, updateLocationForRunnable and
     * startUpdatingLocation, and cleared by stopUpdatingLocation.
     */
    boolean startOnConnect = false;
    /**
     * While notifyBlocks loops over a set its iterating flag is true, and new blocks go to the
     * matching pending set instead, so the set is never changed while it is being looped over.
     */
    private BlockSet<LocationBlock> fineBlocks = new BlockSet<>();
    private Set<LocationBlock> pendingFineBlocks = new HashSet<>();
    private BlockSet<LocationBlock> opportunisticBlocks = new BlockSet<>();
    private Set<LocationBlock> pendingOpportunisticBlocks = new HashSet<>();
    private GeofenceReceiver geofenceReceiver = new GeofenceReceiver();
    private boolean pendingStart = false;
    private boolean pendingStop = false;
    /**
     * While true the mock loop keeps reposting itself and stopFineUpdates leaves the fine request
     * in place.
     */
    private boolean mockRunning = false;
    /**
     * The mock loop reads and nudges this object on every tick.
     */
    private Location mockLocation = null;

    private GoogleApiClient apiClient;
    private LocationRequest fineRequest;
    private LocationRequest lowPowerRequest;

    private GeofencingApi geofencingClient;
    private PendingIntent geofencePendingIntent;

    /**
     * Constructor; the object should be retrieved from the singleton method of the class
     */
    protected LocationManager() {
        // Initialize the location manager
        apiClient = new GoogleApiClient.Builder(ELNOTECService.context).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .build();
        fineRequest = LocationRequest.create();
        fineRequest.a(5000L);
        fineRequest.a(100);
        fineRequest.c(1000);

        // stopFineUpdates switches to this request, so updates still arrive for opportunistic
        // blocks after every fine block is done.
        lowPowerRequest = LocationRequest.create();
        lowPowerRequest.a(104);
        lowPowerRequest.a(3600000L);
        lowPowerRequest.c(1000 * 60);

        startOnConnect = false;

        geofencingClient = LocationServices.GeofencingApi;

        // The first action is the one geofencePendingIntent broadcasts, so geofence events from
        // the fused provider reach geofenceReceiver.
        IntentFilter filter = new IntentFilter("com.elnotec.sdk.ACTION_RECEIVE_GEOFENCE");
        filter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ADDED");
        filter.addAction("com.example.android.geofence.ACTION_GEOFENCES_DELETED");
        filter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR");
        filter.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");
        // From API 33 an export flag can be passed; RECEIVER_NOT_EXPORTED lets only this app and
        // the system deliver these actions.
        if (Build.VERSION.SDK_INT >= 33) {
            ELNOTECService.context.registerReceiver(geofenceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ELNOTECService.context.registerReceiver(geofenceReceiver, filter);
        }

        // Create a pendingIntent for geofences
        Intent intent = new Intent("com.elnotec.sdk.ACTION_RECEIVE_GEOFENCE");
        // Limits the broadcast to this app's own package.
        intent.setPackage(ELNOTECService.context.getPackageName());
        // With the same request code and intent, FLAG_UPDATE_CURRENT returns one shared
        // PendingIntent, so every geofence added below reports through it.
        geofencePendingIntent =
                PendingIntent.getBroadcast(ELNOTECService.context, 189572, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Rebuilds the manager after reset has cleared it.
     */
    public static LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    /**
     * The IllegalArgumentException from unregistering an already removed receiver is ignored, and
     * location updates are removed only while the client is connected.
     */
    public void reset() {
        try {
            ELNOTECService.context.unregisterReceiver(geofenceReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was already unregistered
        }

        boolean wasRunning = false;
        if (apiClient != null && apiClient.isConnected()) {
            wasRunning = true;
        }

        // Stop receiving location updates
        if (wasRunning) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            } catch (Exception e) {
                Logger.error("LocationManager-reset-removeLocationUpdates", e);
            }
        }
        instance = null;
    }

    /**
     * Connect the api client; fine updates start on connection when shouldStart is set
     */
    public void initLocation(boolean shouldStart) {
        // Stored before connecting so onConnected sees the value.
        startOnConnect = shouldStart;
        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug("LM - Location services connected");
        if (startOnConnect) {
            startFineUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.warn("Location manager has disconnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.warn("Connection to location manager has failed");
    }

    /**
     * Blocks run before lastRoxLocation is updated, so a block calling getRoxLocation during its
     * callback still gets the previous fix. Finished fine blocks are removed and pending ones
     * merged before shouldStopFine runs, so the last block to finish switches to low power on this
     * same update, while one added during the pass keeps fine updates on.
     */
    @Override
    public void onLocationChanged(Location location) {
        Logger.debug("LM - Location has changed: " + location.toString());
        notifyBlocks(location, fineBlocks);
        notifyBlocks(location, opportunisticBlocks);
        lastRoxLocation = new RoxLocation(location);
        if (fineUpdatesRunning && shouldStopFine()) {
            stopFineUpdates();
        }
    }

    /**
     * Returns true only when no fine block remains, and otherwise logs each block keeping the fine
     * request alive.
     */
    private boolean shouldStopFine() {
        // Fine updates stop once no blocks are still waiting for a location
        if (fineBlocks.size() <= 0) {
            Logger.debug("LM - FineLocations should stop");
            return true;
        }
        for (LocationBlock block : fineBlocks) {
            Logger.debug("LM - FineLocation kept alive by " + block.getName());
        }
        return false;
    }

    /**
     * Finished blocks are collected and removed after the loop, not during it. Fine blocks added
     * mid-pass are merged and startUpdatingLocation is called for them, which only logs if fine
     * updates are still running; opportunistic blocks added mid-pass are merged without starting
     * anything.
     */
    private void notifyBlocks(Location location, BlockSet<LocationBlock> blocks) {
        blocks.iterating = true;
        List<LocationBlock> removing = new ArrayList<>();
        for (LocationBlock block : blocks) {
            Logger.debug("LM - Running location update block " + block.getName());
            block.onLocation(location);
            if (block.isFinished()) {
                removing.add(block);
            }
        }
        blocks.removeAll(removing);
        blocks.iterating = false;
        if (blocks == fineBlocks) {
            if (pendingFineBlocks.size() > 0) {
                fineBlocks.addAll(pendingFineBlocks);
                pendingFineBlocks = new HashSet<>();
                startUpdatingLocation();
            }
        } else if (blocks == opportunisticBlocks) {
            if (pendingOpportunisticBlocks.size() > 0) {
                opportunisticBlocks.addAll(pendingOpportunisticBlocks);
                pendingOpportunisticBlocks = new HashSet<>();
            }
        }
    }

    /**
     * If location is enabled and permission is granted, request fine location updates from the
     * LocationServices api client
     */
    private void startFineUpdates() {
        // Three outcomes: already running does nothing, location turned off in config does not
        // request, and otherwise the fine request is made when permission allows.
        if (fineUpdatesRunning) {
            Logger.debug("LM - Already running fine location updates will not start another");
        } else if (!AppConfig.locationEnabled) {
            Logger.info("Location is deactivated, will not start location update");
            stopFineUpdates();
        } else {
            boolean permissionGiven = true;
            // Below API 23 permissions are granted at install, so the runtime check applies only
            // from 23.
            if (Build.VERSION.SDK_INT >= 23 && ELNOTECService.context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                permissionGiven = false;
                Logger.warn("Permission has not been granted to access location on this device");
            }
            if (!permissionGiven) {
                // Turning the config flag off sends later calls into the deactivated branch until
                // something sets it again.
                AppConfig.locationEnabled = false;
            } else {
                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, fineRequest, this);
                } catch (Throwable t) {
                    if (t instanceof SecurityException) {
                        Logger.error("ELNOTEC SDK has not been grated location permissions", (SecurityException)t);
                    }
                }
                fineUpdatesRunning = true;
            }
        }
    }

    /**
     * If fine updates are running, stop them and fall back to the low power request
     */
    private void stopFineUpdates() {
        // Does nothing while the mock loop runs, so the fine request stays active for mock
        // locations; callers clear mockRunning first when they want a real stop.
        if (!fineUpdatesRunning || mockRunning) {
            Logger.debug("LM - Fine location already stopped");
        } else {
            Logger.debug("LM - Stopping fine location updates");
            fineUpdatesRunning = false;
            // The fine request is removed before the low power one is made, so only the low power
            // request stays registered for this listener.
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, lowPowerRequest, this);
            } catch (Exception e) {
                if (e instanceof SecurityException) {
                    Logger.error("ELNOTEC SDK has not been grated location permissions", (SecurityException)e);
                }
            }
        }
    }

    /**
     * Does not start any request; the block only hears updates already running for fine blocks or
     * the low power request.
     */
    public void addOpportunisticLocationReceiver(LocationBlock block) {
        if (opportunisticBlocks.iterating) {
            pendingOpportunisticBlocks.add(block);
        } else {
            opportunisticBlocks.add(block);
        }
    }

    /**
     * Setting startOnConnect means a block added before the client connects still gets fine
     * updates once onConnected fires, since startUpdatingLocation does nothing while disconnected.
     */
    public void updateLocationForRunnable(LocationBlock block) {
        Logger.debug("LM - Updating location requested");
        if (fineBlocks.iterating) {
            pendingFineBlocks.add(block);
        } else {
            fineBlocks.add(block);
        }
        if (!fineUpdatesRunning) {
            Logger.debug("LM - Starting Location with (" + fineBlocks.size() + ") runnables");
            startOnConnect = true;
            startUpdatingLocation();
        }
    }

    /**
     * Return a ROX Location based on the last location recieved or from the last location of the api client
     * @return the last known ROX Location
     */
    public RoxLocation getRoxLocation() {
        // Wraps the stored source again, so every call returns a new object with a fresh
        // correlationId.
        if (lastRoxLocation != null) {
            return new RoxLocation(lastRoxLocation.sourceLocation);
        } else if (apiClient.isConnected()) {
            try {
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                if (lastLocation != null) {
                    if (AppConfig.isConfigured()) {
                        if (LocationUpdater.instance == null) {
                            LocationUpdater.instance = new LocationUpdater();
                        }
                        LocationUpdater.instance.postLocation(new RoxLocation(lastLocation), LocationUpdater.LocationReason.REMOTEREQUEST, 1);
                    }
                    return new RoxLocation(lastLocation);
                }
            } catch (SecurityException e) {
                Logger.error("Location was attempted but location permissions are not given", e);
            }
        }
        return null;
    }

    /**
     * Get the last known location object in JSON form
     * @return JSONObject representing the last known location
     */
    public JSONObject getLocationJson() {
        // Null when there is no location or the JSON cannot be built.
        RoxLocation location = getRoxLocation();

        if (location != null) {
            try {
                return location.toJson();
            } catch (JSONException e) {
                Logger.error("Couldn't create ROX Location from current location, json exception", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Start fine location updates if the api client is connected
     */
    public void startUpdatingLocation() {
        // Does nothing and leaves startOnConnect unchanged when the client is not connected.
        if (apiClient.isConnected()) {
            startOnConnect = true;
            startFineUpdates();
        }
    }

    /**
     * Stop updating the device location
     */
    public void stopUpdatingLocation() {
        if (apiClient.isConnected()) {
            // mockRunning is cleared before stopFineUpdates, which would otherwise return early;
            // the mock loop then ends on its next tick and mock mode is switched off.
            startOnConnect = false;
            mockRunning = false;
            stopFineUpdates();
            try {
                LocationServices.FusedLocationApi.setMockMode(apiClient, false);
            } catch (SecurityException e) {
                Logger.error("ELNOTEC SDK has not been grated location permissions", e);
            }
        }
    }

    /**
     * Stop updating locaiton and disconnect the api client
     */
    public void disconnectLocation() {
        // Cleared first for the same reason as in stopUpdatingLocation, and before the connected
        // check, so the mock loop ends even when the client is already disconnected.
        mockRunning = false;
        if (apiClient.isConnected()) {
            stopFineUpdates();
        }
        apiClient.disconnect();
    }

    /**
     * Add geofence to Location
     * @param fence the GeofenceRegion representing the fence
     */
    public void addGeofence(GeofenceRegion fence) {
        // Ignored while the client is not connected; the geofence is then never registered.
        if (apiClient.isConnected()) {
            try {
                geofencingClient.addGeofences(apiClient, fence.geofencingRequest, geofencePendingIntent);
            } catch (SecurityException e) {
                Logger.error("ELNOTEC SDK has not been grated location permissions", e);
            }
        }
    }

    /**
     * Remove the geofence of the given region
     * @param fence the GeofenceRegion representing the fence
     */
    public void removeGeofence(GeofenceRegion fence) {
        // Removes by id with no connected check; the IllegalStateException from a disconnected
        // client is caught and logged.
        List<String> geofences = new ArrayList<>();
        geofences.add(fence.geofenceId);
        try {
            geofencingClient.removeGeofences(apiClient, geofences);
        } catch (IllegalStateException e) {
            Logger.debug("Tried to remove geofences but location client not connected");
        }
    }

    /**
     * Sets the location using mock data
     * @param lat latitude of the mock location
     * @param lon longitude of the mock location
     */
    public void setMockLocation(Double lat, Double lon) {
        // Failures to enable mock mode are logged, and the mock location is still built and stored
        // below.
        try {
            LocationServices.FusedLocationApi.setMockMode(apiClient, true);
        } catch (SecurityException e) {
            Logger.error("ELNOTEC SDK has not been grated location permissions", e);
        } catch (IllegalStateException e) {
            Logger.debug("Tried to set mock mode but location client not connected");
        }
        // Reported under the network provider name with a fixed accuracy of 15 metres.
        Location mockLocation = new Location("network");
        mockLocation.setLatitude(lat);
        mockLocation.setLongitude(lon);
        mockLocation.setAccuracy(15f);
        // setElapsedRealtimeNanos exists only from API 17.
        if (Build.VERSION.SDK_INT >= 17) {
            mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        } else {
            mockLocation.setTime(System.currentTimeMillis());
        }
        mockLocation.setTime(new Date().getTime());
        this.mockLocation = mockLocation;

        // The loop and fine updates start once; later calls only replace the location the running
        // loop pushes.
        if (AppConfig.locationEnabled && !mockRunning) {
            startMockUpdates();
            startFineUpdates();
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. Each tick, 5000 ms after posting, moves latitude by 0.001 degrees and accuracy by 1
     * metre, up when the current millisecond is even and down otherwise: latitude 52.0 with
     * accuracy 15 becomes 52.001 and 16 on an even millisecond.
     */
    private void startMockUpdates() {
        mockRunning = true;
        Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Logger.debug("Mock location being set.");
                if (mockLocation != null) {
                    if (System.currentTimeMillis() % 2 == 0) {
                        mockLocation.setAccuracy(mockLocation.getAccuracy() + 1);
                        mockLocation.setLatitude(mockLocation.getLatitude() + 0.001);
                    } else {
                        mockLocation.setAccuracy(mockLocation.getAccuracy() - 1);
                        mockLocation.setLatitude(mockLocation.getLatitude() - 0.001);
                    }
                    try {
                        LocationServices.FusedLocationApi.setMockLocation(apiClient, mockLocation);
                    } catch (SecurityException e) {
                        Logger.error("ELNOTEC SDK has not been grated location permissions", e);
                    } catch (IllegalStateException e) {
                        Logger.debug("Tried to set mock location but location client not connected");
                    }
                }

                // Reposts by calling itself, so the loop stops on the first tick after mockRunning
                // is cleared.
                if (mockRunning) {
                    startMockUpdates();
                }
            }
        };
        h.postDelayed(r, 5000);
    }
}
