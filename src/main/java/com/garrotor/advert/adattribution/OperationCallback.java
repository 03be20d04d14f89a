/*
 * Receives the outcome of a GeofenceRegistrar operation, tagged by operation type.
 */
package com.garrotor.advert.adattribution;

interface OperationCallback {
    void onSuccess(GeofenceRegistrar.GeofenceOperation type);
    void onFailure(GeofenceRegistrar.GeofenceOperation type, Exception ex);
}
