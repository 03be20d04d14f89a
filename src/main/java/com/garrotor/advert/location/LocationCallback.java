package com.garrotor.advert.location;

import android.location.Location;

/**
 * Interface used to deliver location updates.
 */
public interface LocationCallback {

	/**
	 * Called when location update is available
	 * @param location Updated location
	 */
	void onLocationChanged(Location location);
}
