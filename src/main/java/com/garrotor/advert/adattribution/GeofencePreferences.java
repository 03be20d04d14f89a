package com.garrotor.advert.adattribution;

import android.content.Context;

import com.garrotor.advert.config.ConfigurationRequest;
import com.garrotor.advert.config.DataCollectors;
import com.garrotor.advert.mraid.PrefsWriter;

/**
 * Handles preferences for vervesdk.
 */
public class GeofencePreferences
{
	/**
	 * Check whether active geofencing enabled.
	 *
	 * @return true if active geofencing enabled.
	 */
    public static boolean isActiveGeofencingEnabled(Context context)
	{
		// A saved configuration takes precedence. The stored preference, default true, applies
		// only when none is saved.
		ConfigurationRequest request = new ConfigurationRequest(null);
		DataCollectors collectors = request.getSavedConfiguration(context);
		if (collectors != null) {
			return collectors.getCallCollector().isGeofenceEnabled();
		}
    	
        return context.getSharedPreferences("verveapi_geofence",
				Context.MODE_PRIVATE).getBoolean("activeGeofencingEnabled", true);
    }

	/**
	 * Checks whether iBeacon monitoring enabled.
	 *
	 * @return true if iBeacon monitoring enabled.
	 */
    public static boolean isIBeaconEnabled(Context context) {
		// A saved configuration takes precedence. The stored preference, default true, applies
		// only when none is saved.
		ConfigurationRequest request = new ConfigurationRequest(null);
		DataCollectors collectors = request.getSavedConfiguration(context);
		if (collectors != null) {
			return collectors.getCallCollector().isIBeaconEnabled();
		}

        return context.getSharedPreferences("verveapi_geofence",
				Context.MODE_PRIVATE).getBoolean("iBeaconEnabled", true);
    }

	/**
	 * Checks whether Geofence diagnostic mode enabled.
	 *
	 * @return true if Geofence diagnostic mode enabled.
	 */
	public static boolean isDiagnosticModeEnabled(Context context) {
		// Off unless a true value has been stored.
		return context.getSharedPreferences("verveapi_geofence",
				Context.MODE_PRIVATE).getBoolean("geofenceDiagnosticModeEnabled", false);
	}



    /**
     * Gets the period to sort the list of geofences according current location. Default value is 4 hours.
     *
     * @param context the current context.
     * @return time period in milliseconds.
     */
    public static long getSortPeriod(Context context)
    {
        // 14400000 ms = 4 h. The value is read each time alarms are scheduled, so a changed value
        // applies from the next scheduling.
        return context.getSharedPreferences("verveapi_geofence",
				Context.MODE_PRIVATE).getLong("geofencePeriodForSortTask", 14400000L);
    }

    /**
     * Gets the period to flush geofence events. Default value is 15 minutes.
     *
     * @param context the current context.
     * @return time period in milliseconds.
     */
    public static long getDispatchPeriod(Context context)
    {
        // 900000 ms = 15 min. The value is read each time alarms are scheduled.
        return context.getSharedPreferences("verveapi_geofence",
				Context.MODE_PRIVATE).getLong("geofencePeriodForDispatchEventsTask", 900000L);
    }


	/**
     * Stores the first launch flag.
     * 
     * @param context the current context.
     * @param value the boolean value of the first launch flag.
     */
    static void setActiveGeofencingFirstLaunch(Context context, boolean value)
    {
    	PrefsWriter.putBoolean(context, "verveapi_geofence",
    			"activeGeofencingFirstLaunch", value);
    }
    
    
    /**
     * Checks whether the plugin was launched first time after installation. 
     * 
     * @param context the current context.
     * @return true if it was.
     */
    static boolean isActiveGeofencingFirstLaunch(Context context)
    {
        // The stored value is true until setActiveGeofencingFirstLaunch(false) writes false, which
        // handleAction does after the first start.
        return context.getSharedPreferences("verveapi_geofence",
				Context.MODE_PRIVATE).getBoolean("activeGeofencingFirstLaunch", true);
    }
}
