/*
 * Runs one geofence request at a time through LocationClient. addGeofences, removeGeofences and
 * removeAllGeofences check their input and the in-progress flag, record the request type, list and
 * callback, then connect. onConnected issues the call that matches the recorded state. Each result
 * callback clears the flag, disconnects and drops the client before reporting to the callback. A
 * request made while another is pending fails at once through its own callback.
 */
package com.garrotor.advert.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for performing single geofence updates.
 */
class GeofenceRequester implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener,
		                                   LocationClient.OnRemoveGeofencesResultListener
{
	private Context context;
	/**
	 * Created lazily by connectClient and set to null after each result, so every request connects
	 * with a new client.
	 */
	private LocationClient locationClient = null;

	// Store the list of geofences to add
	private List<Geofence> geofences = null;

	// callback
	private GeofenceCallback callback = null;

	// request type
	private GeofenceRequester.RequestType requestType;

	/**
	 * Guards the single shared request slot; it is cleared by the result callbacks and by
	 * onConnectionFailed.
	 */
	private boolean requestInProgress = false;

	public GeofenceRequester(Context context)
	{
		super();
		this.context = context;
	}

	/*
	 * Returns the location client, creating it if needed.
	 */
	private GooglePlayServicesClient connectClient()
	{
		// Instantiate a Location Client object
		if (locationClient == null)
		{
			// The same object is registered for connection success and failure, so onConnected or
			// onConnectionFailed follows connect().
			locationClient = new LocationClient(context, this, this);
		}

		return locationClient;
	}

	/**
	 * Add geofences
	 *
	 * @param geofences
	 *            A List of one or more geofences to add
	 * @param callback
	 *            Callback
	 */
	public void addGeofences(List<Geofence> geofences, GeofenceCallback callback)
	{
		// Failures are reported synchronously through the callback, which is used without a null
		// check, so callers must pass one.
		if (geofences == null || geofences.size() == 0)
		{
			callback.onFailure(RequestType.ADD_LIST, new IllegalArgumentException("list of geofences is empty"));
			return;
		}

		if (requestInProgress)
		{
			callback.onFailure(RequestType.ADD_LIST, new IllegalStateException("request operation already in progress"));
			return;
		}

		// The fields must be set before startRequest, because onConnected reads requestType and
		// geofences.
		requestInProgress = true;
		requestType = RequestType.ADD_LIST;
		this.geofences = geofences;
		this.callback = callback;
		startRequest();
	}

	/**
	 * Remove geofences
	 *
	 * @param geofences
	 *            A List of one or more geofences to remove
	 * @param callback
	 *            Callback
	 */
	public void removeGeofences(List<Geofence> geofences, GeofenceCallback callback)
	{
		if (geofences == null || geofences.size() == 0)
		{
			callback.onFailure(RequestType.REMOVE_LIST, new IllegalArgumentException("list of geofences is empty"));
			return;
		}

		if (requestInProgress)
		{
			callback.onFailure(RequestType.REMOVE_LIST, new IllegalStateException("request operation already in progress"));
			return;
		}

		requestInProgress = true;
		requestType = RequestType.REMOVE_LIST;
		this.geofences = geofences;
		this.callback = callback;
		startRequest();
	}

	/**
	 * Remove all geofences
	 *
	 * @param callback
	 *            Callback
	 */
	public void removeAllGeofences(GeofenceCallback callback)
	{
		// There is no list to check; the geofences field is set to null, and onConnected uses that
		// to choose removal by PendingIntent.
		if (requestInProgress)
		{
			callback.onFailure(RequestType.REMOVE_ALL, new IllegalStateException("request operation already in progress"));
			return;
		}

		requestInProgress = true;
		requestType = RequestType.REMOVE_ALL;
		this.geofences = null;
		this.callback = callback;
		startRequest();
	}

	/**
	 * Starts the pending request.
	 */
	private void startRequest()
	{
		connectClient().connect();
	}

	/**
	 * Clears the in-progress state before reporting, so the callback may start a new request.
	 */
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds)
	{
		requestInProgress = false;
		locationClient.disconnect();
		locationClient = null;

		if (LocationStatusCodes.SUCCESS == statusCode)
		{
			callback.onSuccess(requestType);
		}
		else
		{
			if (callback != null)
			{
				callback.onFailure(requestType, new IllegalStateException("failed adding geofences, error code: " + statusCode));
			}
		}
	}

	/**
	 * Result of the remove-all path, which removes geofences by the transition PendingIntent.
	 */
	public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent requestIntent)
	{
		requestInProgress = false;
		locationClient.disconnect();
		locationClient = null;

		if (LocationStatusCodes.SUCCESS == statusCode)
		{
			callback.onSuccess(requestType);
		}
		else
		{
			if (callback != null)
			{
				callback.onFailure(requestType, new IllegalStateException("failed removing geofences, error code: " + statusCode));
			}
		}
	}

	/**
	 * Result of the list removal, which removes geofences by their request ids.
	 */
	public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds)
	{
		requestInProgress = false;
		locationClient.disconnect();
		locationClient = null;

		if (LocationStatusCodes.SUCCESS == statusCode)
		{
			callback.onSuccess(requestType);
		}
		else
		{
			if (callback != null)
			{
				callback.onFailure(requestType, new IllegalStateException("failed removing geofences, error code: " + statusCode));
			}
		}
	}

	/**
	 * Drops the client without disconnecting and clears the callback after reporting the failure
	 * with the recorded request type.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		requestInProgress = false;
		locationClient = null;

		if (callback != null)
		{
			callback.onFailure(requestType, new IllegalStateException("request operation failed"));
			callback = null;
		}
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Transitions are delivered to GeofenceTransitionService; a null geofence list removes all.
		PendingIntent intent = PendingIntent.getService(context, 0, new Intent(context, GeofenceTransitionService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// Add uses the given list. A non-null list for a removal is reduced to its request ids. A
		// null list removes everything registered with the PendingIntent built above: the same
		// service, request code 0 and flags as the add path.
		if (requestType == RequestType.ADD_LIST)
		{
			locationClient.addGeofences(geofences, intent, this);
		}
		else if (geofences != null)
		{
			List<String> ids = new ArrayList<String>();
			for (Geofence geofence : geofences)
			{
				ids.add(geofence.getRequestId());
			}
			locationClient.removeGeofences(ids, this);
		}
		else
		{
			locationClient.removeGeofences(intent, this);
		}
	}

	/**
	 * Nothing to do, since each result callback already disconnects and discards the client.
	 */
	@Override
	public void onDisconnected()
	{
	}
}
