/*
 * Keeps a Google Play services location client and, once it connects, asks for periodic location
 * updates when diagnostic mode is on, or withdraws any earlier request when it is off. Each update
 * received goes on through SupportServiceUtils as a DIAGLOC event with the location attached.
 * Callers call connect to begin, which leads to onConnected and startLocationUpdates; disconnect
 * withdraws the updates and closes the client. Every client call is wrapped so that a failure,
 * such as a missing location permission, only logs a debug message.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.garrotor.advert.mraid.AdLog;
import com.garrotor.advert.mraid.AdUtils;
import com.garrotor.advert.permissions.PermissionChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests periodic location updates while the diagnostic mode is enabled and forwards
 * each new location as a DIAGLOC event.
 */
class GeofenceLocationHandler implements GoogleApiClient.ConnectionCallbacks,
                                                GoogleApiClient.OnConnectionFailedListener,
                                                LocationListener {

    /**
     * Every handler whose client was built is recorded here through a weak reference, so this list
     * does not by itself keep handlers alive.
     */
    private static final List<WeakReference<GeofenceLocationHandler>> instances = new ArrayList<WeakReference<GeofenceLocationHandler>>();

    private final Context context;

    private GoogleApiClient client;

    GeofenceLocationHandler(Context context) {
        // The application context is kept, so a short-lived component's context is not held for as
        // long as the client lives.
        this.context = context.getApplicationContext();
        try {
            client = new GoogleApiClient.Builder(this.context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            instances.add(new WeakReference<GeofenceLocationHandler>(this));
        } catch (Throwable e) {
            AdLog.debug("Please add/enable Location Permission");
        }
    }

    void connect() {
        AdLog.info("GeofenceLocationHandler - connect");
        try {
            // Skipping when already connected or connecting avoids a second connect; onConnected
            // then starts the updates.
            if(!client.isConnected() && !client.isConnecting()) {
                client.connect();
            }
        } catch(Exception ex) {
            AdLog.debug("Please add/enable Location Permission");
        }
    }

    public void disconnect() {
        AdLog.info("GeofenceLocationHandler - disconnect");
        try {
            if(client.isConnected()) {
                // Updates are withdrawn while the client is still connected, before the
                // disconnect.
                LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
                client.disconnect();
            }
        } catch(Exception ex) {
            AdLog.debug("Please add/enable Location Permission");
        }
    }

    Location getLastKnownLocation() {
        Location location = null;
        try {
            if(client.isConnected()) {
                // Returns null when the client is not connected or the call fails; a returned
                // location has already been fuzzed by AdUtils.
                location = AdUtils.getFuzzedLocation(LocationServices.FusedLocationApi.getLastLocation(client));
            }
        } catch(Exception ex) {
            AdLog.debug("Please add/enable Location Permission");
        }
        return location;
    }

    @Override
    public void onConnected(Bundle bundle) {
        AdLog.info("GeofenceLocationHandler - connected");
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AdLog.info("GeofenceLocationHandler - connection suspended, cause: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AdLog.info("GeofenceLocationHandler - connection error, code: " + connectionResult.getErrorCode());
    }

    private void startLocationUpdates() {
        try {
            if(client.isConnected()){
                // The preference is read on each connection, so a change to diagnostic mode takes
                // effect at the next connect; when it is off, any earlier request is removed.
                if (GeofencePreferences.isDiagnosticModeEnabled(context)) {
                    AdLog.info("GeofenceLocationHandler - start periodic updates");
                    LocationRequest request = LocationRequest.create();
                    // High accuracy is requested only when fine location permission is granted;
                    // otherwise balanced power accuracy is used.
                    request.setPriority(PermissionChecker.isFineLocationGranted(context) ?
                            LocationRequest.PRIORITY_HIGH_ACCURACY :
                            LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    // The same value, 15 * 60 * 1000 = 900000, is passed to both of these calls.
                    request.a(15 * 60 * 1000L);
                    request.c(15 * 60 * 1000L);
                    LocationServices.FusedLocationApi.requestLocationUpdates(client, request, this);
                } else {
                    LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
                }
            }
        } catch(Exception ex) {
            AdLog.debug("Please add/enable Location Permission");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        AdLog.info("GeofenceLocationHandler - location changed to " + location);
        // No ids are given, so the event carries only the location.
        SupportServiceUtils.sendEvent(context, GeofenceEvent.GeofenceEventType.DIAGLOC, null, null, location);
    }
}
