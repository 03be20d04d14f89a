/*
 * Supplies fixes from the platform LocationManager for the request cycle run by LocationHandler.
 * init runs from the base constructor: it fetches the service, delivers a last-known fix and
 * starts a request. startUpdates then registers up to two LocationUpdateListener instances on the
 * LocationThread looper, each of which queues fixes and calls tryFinish. The config priority picks
 * providers: in startUpdates, 2 swaps GPS for the passive provider and drops network, while in
 * getLastLocation only 1 reads GPS.
 */
package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.garrotor.advert.DebugLog;
import com.garrotor.advert.mraid.AdLog;
import com.garrotor.advert.mraid.AdUtils;

class LocationManagerHandler extends LocationHandler {

	private LocationUpdateListener networkListener;
	private LocationUpdateListener gpsListener;
	private LocationManager locationManager;

	LocationManagerHandler(LocationConfig config, boolean highAccuracy, LocationResultListener listener,
												 Context context) {
		super(config, highAccuracy, listener, context);
	}

	@Override
	protected void init() {
		// Set here rather than by an initializer, because init runs inside the super constructor.
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		requestLastKnownLocation();

		requestLocation();
	}

	/**
	 * GPS counts only with fine-location permission, which is checked once at construction.
	 */
	private boolean isGpsUsable() {
		return hasFinePermission && AdUtils
				.isLocationProviderUsable(context, locationManager, LocationManager.GPS_PROVIDER);
	}

	private int getPriority() {
		return highAccuracy ? config.highPriority : config.lowPriority;
	}

	@Override
	void requestLastKnownLocation() {
		try {
			Location myLocation;
			// Without usable GPS only the network provider is read. Any exception, such as the
			// SecurityException that getLastKnownLocation throws without permission, is logged and
			// nothing is delivered.
			if ( isGpsUsable() ) {
				// First try the GPS Location Provider
				myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				if ( myLocation == null ) {
					// Then try the Network Location Provider
					myLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}

				// Finally try the Passive Location Provider
				if ( myLocation == null ) {
					myLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				}
			} else {
				// Try the Network Location Provider
				myLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if ( myLocation != null ) {
				deliverLocation(myLocation, false);
			}
		} catch (Exception e) {
            AdLog.debug("Please add/enable Location Permission");
		}
	}

	@Override
	protected ProviderType getProviderType() {
		return ProviderType.ALTERNATIVE;
	}

	@Override
	protected int getRequestCode() {
		return 20001;
	}

	@Override
	protected synchronized void stopUpdates() {
		// Listeners are nulled after removal, so repeated calls do nothing and startUpdates
		// creates fresh ones.
		try {
			if ( networkListener != null ) {
				locationManager.removeUpdates(networkListener);
				networkListener = null;
			}
			if ( gpsListener != null ) {
				locationManager.removeUpdates(gpsListener);
				gpsListener = null;
			}
		} catch (Exception e) {
            AdLog.debug("Please add/enable Location Permission");
		}
	}

	@Override
	protected synchronized Location getLastLocation() {
		Location locationGPS = null;
		Location locationNET;

		try {
			// Each candidate passes through LocationCache.checkLocation, and the newer one wins.
			// Example: GPS and network times of 5000 both return network, since ties go to it.
			final int alternativeProvider = getPriority();
			if ( isGpsUsable() ) {
				if ( 1 == alternativeProvider ) {
					// High accuracy: use GPS location
					locationGPS = LocationCache.checkLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
				} else {
					locationGPS = LocationCache.checkLocation(locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
				}
			}

			// Also try the network provider
            locationNET = LocationCache.checkLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

			if ( locationGPS != null && locationNET != null ) {
				// Prefer the newer location
				if ( locationGPS.getTime() <= locationNET.getTime() ) {
					return locationNET;
				}
				return locationGPS;
			}
			if ( locationGPS == null ) {
				return locationNET != null ? locationNET : null;
			}
			return locationGPS;
		} catch (Exception e) {
            AdLog.debug("Please add/enable Location Permission");
		}
		return null;
	}

	@Override
	protected void startUpdates() throws Exception {

		boolean useGPS = isGpsUsable();
		boolean useNetwork = AdUtils.isLocationProviderUsable(context, locationManager,
				LocationManager.NETWORK_PROVIDER);
		// This is 0 when GPS is unusable, so no GPS listener is made and network stays eligible.
		final int alternativeProvider = isGpsUsable() ? getPriority() : 0;

		if ( useGPS ) {
			gpsListener = new LocationUpdateListener();
		}

		// Priority 2 listens on the passive provider only
		if ( useNetwork && 2 != alternativeProvider ) {
			networkListener = new LocationUpdateListener();
		}

		if ( gpsListener != null ) {
			String provider = (2 != alternativeProvider) ?
					LocationManager.GPS_PROVIDER : LocationManager.PASSIVE_PROVIDER;
			try {
				// minTime and minDistance 0 report every fix, and callbacks run on the request's
				// LocationThread looper. A failed registration is only logged, so a request can
				// run with no listener and end on its timeout.
				locationManager.requestLocationUpdates(provider,
						0L, 0f, gpsListener, locationThread.getLooper());

				DebugLog.log("AlternativeLocationHandler - " + "Listening for " + provider + " location updates");
			} catch (Exception ex) {
				DebugLog.log("AlternativeLocationHandler - " + "Could not get location from GPS");
			}
		}

		if ( networkListener != null ) {
			try {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						0L, 0f, networkListener, locationThread.getLooper());

				DebugLog.log("AlternativeLocationHandler - " + "Listening for network location updates");
			} catch (Exception ex) {
				DebugLog.log("AlternativeLocationHandler - " + "Could not get location from Network");
			}
		}
	}

	private class LocationUpdateListener implements LocationListener {
		@Override
		public synchronized void onLocationChanged(Location location) {
			if ( locationThread != null ) {
				DebugLog.log("LocationProxy - AlternativeLocationHandler - " + "onLocationChanged: " + location);
				locationThread.addLocation(location);
			}
			tryFinish();
		}

		@Override
		public void onProviderDisabled(String provider) {
			DebugLog.log("LocationProxy - LocationUpdateHandler: Provider disabled, " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			DebugLog.log("LocationProxy - LocationUpdateHandler: Provider enabled, " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			DebugLog.log("LocationProxy - LocationUpdateHandler: Status changed on " + provider
					+ ", new status is :" + status);
		}
	}
}
