/*
 * Supplies location fixes through the com.google.android.gms client for the request cycle run by
 * LocationHandler. init runs from the base constructor, creates apiClient with g.a and one
 * GoogleApiCallbacks passed twice, then either requests at once or waits for onConnected, which
 * delivers a last-known fix and starts a request. startUpdates passes this object and the
 * LocationThread looper to g.b.a, and fixes arriving in onLocationChanged are queued on that
 * thread. stop must run the base teardown before disconnect, because stopUpdates needs apiClient
 * still set.
 */
package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.g;
import com.garrotor.advert.DebugLog;
import com.garrotor.advert.mraid.AdLog;

class GoogleLocationHandler extends LocationHandler implements com.google.android.gms.location.f {

	/**
	 * Assigned in init and nulled in disconnect, and every use checks for null. These fields have
	 * no initializers because init runs inside the super constructor, and an initializer would
	 * overwrite those assignments afterwards.
	 */
	private com.google.android.gms.common.api.c apiClient;
	private GoogleApiCallbacks connectionCallbacks;

	GoogleLocationHandler(LocationConfig config, boolean highAccuracy, LocationResultListener listener, Context context) {
		super(config, highAccuracy, listener, context);
    }

    @Override
    protected void init() {
        try {
            connectionCallbacks = new GoogleApiCallbacks();
            // Any Throwable is caught and logged; if creation itself fails apiClient stays null,
            // so later calls treat the handler as not connected.
            apiClient = new com.google.android.gms.common.api.c.a(context)
                    .a(g.a)
                    .a((com.google.android.gms.common.api.c.b) connectionCallbacks)
                    .a((com.google.android.gms.common.api.c.c_2) connectionCallbacks)
                    .b();

            connectOrRequest();
        } catch (Throwable e) {
            AdLog.debug("Please add/enable Location Permission");
        }
    }

	/**
	 * When isConnected holds it starts a request now; otherwise it calls c() on the client and
	 * leaves the request to onConnected.
	 */
	protected void connectOrRequest() {
		if ( isConnected() ) {
			requestLocation();
		} else {
			apiClient.c();
		}
	}

	private void disconnect() {
		try {
			// Deregistration and d() are attempted only when e() or f() holds; both fields are
			// cleared either way, so a second disconnect does nothing.
			if ( apiClient != null && (apiClient.e() || apiClient.f()) ) {
                apiClient.a((com.google.android.gms.common.api.c.b) connectionCallbacks);
                apiClient.b(connectionCallbacks);

				apiClient.d();
			}
		} catch (Exception e) {
            AdLog.debug("Please add/enable Location Permission");
		}
		connectionCallbacks = null;
		apiClient = null;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		if ( locationThread != null ) {
			DebugLog.log("LocationProxy - GoogleLocationHandler - " + "onLocationChanged: " + location);
			locationThread.addLocation(location);
        }
		tryFinish();
    }

    @Override
    protected ProviderType getProviderType() {
        return ProviderType.GOOGLE;
    }

    @Override
    protected int getRequestCode() {
        // Passed to AlarmScheduler as the alarm request code, distinct from the 20001 used by
        // LocationManagerHandler.
        return 20000;
    }

    @Override
    protected void startUpdates() throws Exception{
        if ( isConnected() ) {
            // Runs on the LocationThread from onReady. An interval of exactly 0 becomes 5000 ms; a
            // negative one passes through unchanged.
            int currentInterval = getCurrentInterval();
            if ( currentInterval == 0 ) {
                currentInterval = 5000;
            }
            // Build the location request
            LocationRequest locationRequest = new LocationRequest()
                    .a(1000L).c(500L)
                    .b(currentInterval).a(getPriority());

            // Request updates on the location thread
            g.b
                    .a(apiClient, locationRequest, this, locationThread.getLooper());
        }
    }

    private int getPriority() {
        // Config value 1 with fine permission gives 100, value 2 gives 105, and anything else,
        // including 1 without fine permission, stays 102.
        int alternativeProvider = highAccuracy ? config.highPriority : config.lowPriority;

        // 102: balanced power, 100: high accuracy, 105: no power
        int mode = 102;

        if ( 1 == alternativeProvider && hasFinePermission ) {
            mode = 100;
        } else if ( alternativeProvider != 0 && 2 == alternativeProvider ) {
            mode = 105;
        }
        return mode;
    }


	@Override
	protected synchronized void stopUpdates() {
		try {
			// Removal happens only while a request is running and isConnected holds; failures are
			// logged, not thrown.
			if ( requestInProgress && isConnected() ) {
				g.b
						.a(apiClient, this);
			}
		} catch (Exception e) {
            AdLog.debug("Please add/enable Location Permission");
		}
	}

	@Override
	protected synchronized Location getLastLocation() {
		try {
			if ( isConnected() ) {
                return g.b.a(apiClient);
            }
        } catch (Exception e) {
            AdLog.debug("Please add/enable Location Permission");
        }
        return null;
    }

    private boolean isConnected() {
		return apiClient != null && apiClient.e();
	}

	/**
	 * One instance serves both callback interfaces. Suspension and failure only log, so no
	 * reconnect or new request starts from them.
	 */
	private class GoogleApiCallbacks implements com.google.android.gms.common.api.c.b, com.google.android.gms.common.api.c.c_2 {

		@Override
		public void onConnected(Bundle connectionHint) {
			DebugLog.log("LocationProxy:GoogleApiCallbacksImpl - onConnected");
			requestLastKnownLocation();
			requestLocation();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			DebugLog.log("LocationProxy:GoogleApiCallbacksImpl - onConnectionSuspended code: " + cause);
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			DebugLog.log("LocationProxy:GoogleApiCallbacksImpl - onConnectionFailed errorCode: " + result.c());
		}
	}

	@Override
	public void stop() {
		// Base stop quits the thread, drops the listener, cancels the alarm and calls stopUpdates
		// while apiClient is still set; disconnect then nulls it.
		super.stop();
		disconnect();
	}

	@Override
	void requestLastKnownLocation() {
		Location lastLocation = null;
		if ( apiClient != null ) {
			// The first candidate is a() on the client filtered by LocationCache.sanitizeLocation;
			// both branches deliver with lastKnown false.
			lastLocation = LocationCache.sanitizeLocation(apiClient.a());
		}

		// getLastLocation is used only when the first source gave nothing usable.
		if ( lastLocation == null ) {
			lastLocation = getLastLocation();
			if ( lastLocation != null ) {
				deliverLocation(lastLocation, false);
			}
        } else {
			deliverLocation(lastLocation, false);
        }
    }
}
