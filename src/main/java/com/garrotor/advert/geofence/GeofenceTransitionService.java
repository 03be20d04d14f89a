package com.garrotor.advert.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.garrotor.advert.internal.Logger;

import java.util.List;

/*
 * Executed when a geofence transition occurs
 */
public class GeofenceTransitionService extends IntentService
{
	/**
	 * Sets an identifier for the service
	 */
	public GeofenceTransitionService()
	{
		// The name is given to the IntentService worker thread, which handles intents one at a
		// time.
		super("GeofenceTransitionService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Logger.info("GeofenceTransitionService - created");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Logger.info("GeofenceTransitionService - destroyed");
	}

	/**
	 * Handles incoming intents
	 *
	 * @param intent
	 *            The Intent is provided (inside a PendingIntent) by Location
	 *            Services when a geofence transition occurs.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// First check for errors
		if (LocationClient.hasError(intent))
		{
			// Error intents are logged and produce no events.
			Logger.error("GeofenceTransitionService - transition error, code: " + LocationClient.getErrorCode(intent));
			return;
		}

		// Events refer to geofences only by request id, so just the ids are collected.
		List<com.google.android.gms.location.Geofence> triggered = LocationClient.getTriggeringGeofences(intent);
		// With no triggering geofences, nothing is sent.
		if (triggered == null || triggered.isEmpty())
		{
			Logger.error("GeofenceTransitionService - transition error, list of geofences is empty");
			return;
		}

		String[] geofences = new String[triggered.size()];
		for (int i = 0; i < triggered.size(); i++)
		{
			geofences[i] = triggered.get(i).getRequestId();
		}

		/**
		 * Get the type of transition (entry or exit)
		 */
		int transitionType = LocationClient.getGeofenceTransition(intent);

		// Test that a valid transition was reported
		switch (transitionType)
		{
			// Only enter and exit produce events. Any other transition type is logged as an error
			// and dropped.
			case Geofence.GEOFENCE_TRANSITION_ENTER:
				// add entered geofences as event, no location will be added as
				// we get these events from the monitoring service...
				GeofenceUtils.sendGeofenceEvents(getApplicationContext(), GeofenceEvent.EventType.ENTER, GeofenceEvent.MonitoredType.REGION, geofences, null);
				Logger.info("GeofenceTransitionService - entered " + geofences.length + " geofence(s)");
				break;
			case Geofence.GEOFENCE_TRANSITION_EXIT:
				// add exited geofences as event, no location will be added as
				// we get these events from the monitoring service...
				GeofenceUtils.sendGeofenceEvents(getApplicationContext(), GeofenceEvent.EventType.EXIT, GeofenceEvent.MonitoredType.REGION, geofences, null);
				Logger.info("GeofenceTransitionService - exited " + geofences.length + " geofence(s)");
				break;
			default:
				// Geofence transition error
				Logger.error("GeofenceTransitionService - transition error, invalid type: " + transitionType);
				break;
		}
	}
}
