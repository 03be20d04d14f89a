/*
 * Runs one geofence operation at a time against the Play services GeofencingApi: adding a list,
 * removing a list by request id, or removing everything tied to the shared geofence PendingIntent.
 * Each public method records the operation, list and callback, then connects a lazily built
 * client; onConnected runs executeOperation, and its asynchronous result comes back through
 * onResult and handleStatus. The callback gets a success or a failure, then the client is
 * disconnected and dropped and the busy flag cleared, so the next operation can start. A call made
 * while busy fails at once instead of waiting.
 */
package com.garrotor.advert.adattribution;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.garrotor.advert.mraid.AdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper class along the Location Services API to simplify add/remove
 * operations around the list of geofences.
 */
class GeofenceRegistrar implements GoogleApiClient.ConnectionCallbacks,
                                            GoogleApiClient.OnConnectionFailedListener,
                                            ResultCallback {

    /**
     * Names the pending request; it is also handed back to OperationCallback, so one callback can
     * tell the operations apart.
     */
    enum GeofenceOperation {
        ADD_LIST,
        REMOVE_LIST,
        REMOVE_ALL
    }

    private final Context context;

    private GoogleApiClient client = null;

    /**
     * Set for ADD_LIST and REMOVE_LIST and null for REMOVE_ALL; executeOperation reads it once the
     * connection completes.
     */
    private List<com.garrotor.advert.adattribution.Geofence> geofences = null;

    private GeofenceOperation operation;

    private OperationCallback callback = null;

    /**
     * True from the moment an operation is accepted until releaseClient, the failure path of
     * connectClient or onConnectionFailed resets it.
     */
    private boolean busy = false;

    GeofenceRegistrar(Context context) {
        this.context = context;
    }

    /**
     * Builds the client on first use and caches it; if building throws, null is returned so
     * connectClient can report the failure.
     */
    private GoogleApiClient getClient() {
        GoogleApiClient client;
        try {
            if(this.client == null) {
                this.client = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            client = this.client;
        } catch (Throwable e) {
            AdLog.debug("Please add/enable Location Permission");
            client = null;
        }
        return client;
    }

    void addGeofences(List<com.garrotor.advert.adattribution.Geofence> geofences, OperationCallback callback) {
        // A null or empty list fails straight away with IllegalArgumentException and leaves the
        // busy state untouched.
        if (geofences == null || geofences.size() == 0) {
            callback.onFailure(GeofenceOperation.ADD_LIST, new IllegalArgumentException("list of geofences is empty"));
        } else {
            // The fields are filled before connecting, because the connection completes
            // asynchronously and onConnected reads them.
            if (!busy) {
                busy = true;
                operation = GeofenceOperation.ADD_LIST;
                this.geofences = geofences;
                this.callback = callback;
                try {
                    connectClient();
                } catch(Exception ex) {
                    AdLog.debug("Please add/enable Location Permission");
                    callback.onFailure(GeofenceOperation.ADD_LIST, new IllegalStateException("No permission"));
                }
            } else {
                callback.onFailure(GeofenceOperation.ADD_LIST, new IllegalStateException("request operation already in progress"));
            }
        }
    }

    void removeGeofences(List<com.garrotor.advert.adattribution.Geofence> geofences, OperationCallback callback) {
        if (geofences == null || geofences.size() == 0) {
            callback.onFailure(GeofenceOperation.REMOVE_LIST, new IllegalArgumentException("list of geofences is empty"));
        } else {
            if (!busy) {
                busy = true;
                operation = GeofenceOperation.REMOVE_LIST;
                this.geofences = geofences;
                this.callback = callback;
                try {
                    connectClient();
                } catch(Exception ex) {
                    AdLog.debug("Please add/enable Location Permission");
                    callback.onFailure(GeofenceOperation.REMOVE_LIST, new IllegalStateException("No permission"));
                }
            } else {
                callback.onFailure(GeofenceOperation.REMOVE_LIST, new IllegalStateException("request operation already in progress"));
            }
        }
    }

    /**
     * No list is needed, because executeOperation removes by the PendingIntent that ADD_LIST
     * registers with.
     */
    void removeAllGeofences(OperationCallback callback) {
        if (!busy) {
            busy = true;
            operation = GeofenceOperation.REMOVE_ALL;
            geofences = null;
            this.callback = callback;
            try {
                connectClient();
            } catch(Exception ex) {
                AdLog.debug("Please add/enable Location Permission");
                callback.onFailure(GeofenceOperation.REMOVE_ALL, new IllegalStateException("No permission"));
            }
        } else {
            callback.onFailure(GeofenceOperation.REMOVE_ALL, new IllegalStateException("request operation already in progress"));
        }
    }

    /**
     * A normal return here only means connect was started; the outcome arrives later in
     * onConnected or onConnectionFailed. If no client can be built or connect throws, the state is
     * reset and the stored callback is told at once.
     */
    private void connectClient() {

        if (getClient() != null) {
            try {
                getClient().connect();
                return;
            }
            catch (Exception e) {
                AdLog.warn("Cannot connect to Location service!");
            }
        }
        busy = false;
        client = null;
        if (callback != null) {
            callback.onFailure(operation, new IllegalStateException("Cannot connect to Location service"));
            callback = null;
        }
    }

    /**
     * Runs only from onConnected, since the GeofencingApi calls need a connected client; each
     * branch registers this object to receive the result.
     */
    private void executeOperation() {
        try {
            switch (operation) {
                case ADD_LIST:
                    com.google.android.gms.location.GeofencingRequest geofencingRequest = new com.google.android.gms.location.GeofencingRequest.Builder()
                            .addGeofences(geofences).build();
                    PendingIntent pendingIntent = SupportServiceUtils.getGeofencePendingIntent(context);
                    LocationServices.GeofencingApi.addGeofences(client, geofencingRequest, pendingIntent).setResultCallback(this);
                    break;
                case REMOVE_LIST:
                    // Geofences are removed by request id, so the ids are gathered in list order.
                    List<String> ids = new ArrayList<String>(geofences.size());
                    for (com.garrotor.advert.adattribution.Geofence geofence : geofences) {
                        ids.add(geofence.getRequestId());
                    }
                    LocationServices.GeofencingApi.removeGeofences(client, ids).setResultCallback(this);
                    break;
                case REMOVE_ALL:
                    // Removing by PendingIntent drops every geofence registered with that intent.
                    PendingIntent pi = SupportServiceUtils.getGeofencePendingIntent(context);
                    LocationServices.GeofencingApi.removeGeofences(client, pi).setResultCallback(this);
                    break;
            }
        }
        catch(Exception ex) {
            AdLog.debug("Please add/enable Location Permission");
            if(callback != null) {
                callback.onFailure(operation, new IllegalStateException("No Permission"));
                callback = null;
            }
            releaseClient();
        }
    }

    @Override
    public void onResult(Result status) {
        handleStatus((Status)status);
    }

    public void handleStatus(Status status) {
        int statusCode = status.getStatus().getStatusCode();
        // Status code 0 means success; any other code is passed to the callback inside the failure
        // message.
        if (statusCode == 0) {
            if (callback != null) {
                callback.onSuccess(operation);
                // The callback field is cleared after use, so no later path reports the same
                // operation again.
                callback = null;
            }
        } else {
            if (callback != null) {
                callback.onFailure(operation, new IllegalStateException("request operation failed, status code:" + statusCode));
                callback = null;
            }
        }

        // The client is released on success and on failure alike, which makes the registrar ready
        // for the next operation.
        releaseClient();
    }

    private void releaseClient() {
        try {
            getClient().disconnect();
        } catch(Exception ex) {
            AdLog.debug("Please add/enable Location Permission");
        }
        busy = false;
        // getClient builds a fresh client for the next operation.
        client = null;

        // After REMOVE_ALL the shared PendingIntent itself is cancelled as well; the other
        // operations leave it in place.
        if (operation == GeofenceOperation.REMOVE_ALL) {
            SupportServiceUtils.getGeofencePendingIntent(context).cancel();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        executeOperation();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection failure resets the state the way releaseClient does, but without a
        // disconnect, since no connection was made.
        busy = false;
        client = null;

        if (callback != null) {
            callback.onFailure(operation, new IllegalStateException("request operation failed"));
            callback = null;
        }
    }
}
