/*
 * Returns the last location cached by the network provider, or null when that provider is disabled
 * or has no cached fix. It never asks for a fresh fix.
 */
package com.lantator.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Helper class for location retrieval
 * 
 */
public class LocationHelper {

	static final String SERVICE = LocationManager.NETWORK_PROVIDER;

	public static Location getLocation(Context ctx) {
		LocationManager lm = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);
		Location loc = null;
		if (lm.isProviderEnabled(SERVICE)) {
			loc = lm.getLastKnownLocation(SERVICE);
		}
		return loc;

	}

}
