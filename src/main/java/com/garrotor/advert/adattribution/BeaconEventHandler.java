package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.garrotor.advert.adattribution.GeofenceEvent.GeofenceEventType;
import com.garrotor.advert.internal.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Static handler class for events about beacon monitoring.
 * 
 */
abstract class BeaconEventHandler {
	/**
	 * Get the provided type's name.
	 * 
	 * @param type Beacon type
	 * @return String type name
	 */
	static String typeName(int type) {
		// The returned name only appears in the messages built by describeEvent. It is not used
		// for broadcast actions, so its case (for example "swirl" and "unknown") can differ from
		// typeLabel.
		switch (type) {
		case 0:
			return "iBeacon";
		case 1:
			return "SWIRL".toLowerCase();
		case 2:
			return "ELNOTEC";
		default:
			return "UNKNOWN".toLowerCase();
		}
	}
	
	/** Get the provided type's prefix for broadcast actions. */
	private static String typeLabel(int type) {
		// This is the prefix of the local broadcast actions, such as "BEACON_STARTED" or
		// "SWIRL_NOT_SUPPORTED". Changing a label changes the action that receivers must match.
		switch (type) {
		case 0:
			return "BEACON";
		case 1:
			return "SWIRL";
		case 2:
			return "ELNOTEC";
		default:
			return "UNKNOWN";
		}
	}
	
	/**
	 * Report that monitoring for the provided beacon type was started.
	 * 
	 * @param context Context
	 * @param type Beacon type
	 */
	static void startMonitoring(Context context, int type) {
		// While the support service is not running, both the stored event and the broadcast are
		// skipped.
		if (VerveSupportService.isRunning()) {
			dispatchEvent(context, typeName(type), GeofenceEventType.START, null, null);
			LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(String.format("%s_STARTED", typeLabel(type))));
		}
	}

	/**
	 * Report that monitoring for the provided beacon type was stopped.
	 * 
	 * @param context Context
	 * @param type Beacon type
	 */
	static void stopMonitoring(Context context, int type) {
		if (VerveSupportService.isRunning()) {
			dispatchEvent(context, typeName(type), GeofenceEventType.END, null, null);
			LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(String.format("%s_STOPPED", typeLabel(type))));
		}
	}

	/**
	 * Report that monitoring for the provided beacon type wasn't supported.
	 * 
	 * @param context Context
	 * @param type Beacon type
	 */
	static void notifyNotSupported(Context context, int type) {
		// Unlike start and stop, this path does not depend on the support service and stores no
		// event. It only broadcasts and sends a message.
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(String.format("%s_NOT_SUPPORTED", typeLabel(type))));
		SupportServiceUtils.sendMessage(context.getApplicationContext(),
			describeEvent(GeofenceEventType.NOT_SUPPORTED, typeName(type), null));
	}
	
	/**
	 * Report an exit event for the provided beacon type and ID.
	 * 
	 * @param context Context
	 * @param type Beacon type
	 * @param id Beacon ID
	 * @param beaconName Beacon name
	 */
	static void reportExit(Context context, String type, String id, String beaconName) {
		dispatchEvent(context, type, GeofenceEventType.EXIT, id, beaconName);
	}
	
	/**
	 * Dispatch a provided event for the given beacon type and ID.
	 * 
	 * @param context Context
	 * @param type Beacon type
	 * @param eventType Geofence event type
	 * @param id Beacon ID
	 * @param beaconName Beacon name
	 */
	static void dispatchEvent(Context context, String type, GeofenceEventType eventType, String id, String beaconName) {
		// START and END arrive with null id and beaconName, so they bypass the checks. Any other event
		// type with a null or empty id or beaconName is dropped with only a debug log.
		if (eventType == GeofenceEventType.START || eventType == GeofenceEventType.END) {
			// no id or beaconName for start or stop monitoring calls
		} else if (TextUtils.isEmpty(id)) {
			Log.debug("BeaconEventHandler, invalid id: " + id);
			return;
		} else if (TextUtils.isEmpty(beaconName)) {
			Log.debug("BeaconEventHandler, invalid name: " + beaconName);
			return;
		}
		
		Context appContext = context.getApplicationContext();
		List<GeofenceEvent> events = new ArrayList<GeofenceEvent>(1);
		events.add(new BeaconEvent(eventType, id, beaconName));
		
		SaveGeofencesTask task = new SaveGeofencesTask(appContext, events);
		try {
			// Storing runs on the shared AsyncTask pool. If the pool rejects the task, the event
			// is not stored, but the support message below is still sent.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} catch (RejectedExecutionException e) {
			Log.warn("Cannot Execute task: " + e.getMessage());
		}

		// The string type is used only here, in the human-readable message.
		SupportServiceUtils.sendMessage(appContext, describeEvent(eventType, type, id));
	}

	/** Get a description of the provided event type for the provided beacon type and ID. */
	static String describeEvent(GeofenceEventType eventType, String type, String id) {
		// ENABLE, DISABLE and DIAGLOC return null. The id appears only in ENTER and EXIT messages.
		switch (eventType) {
		case START:
			return String.format("Start monitoring %1$s beacons", type);
		case END:
			return String.format("End monitoring %1$s beacons", type);
		case ENTER:
			return String.format("Entered %1$s beacon: %2$s", type, id);
		case EXIT:
			return String.format("Exited %1$s beacon: %2$s", type, id);
		case NOT_SUPPORTED:
			return String.format("%1$s monitoring is not supported on this device", type);
		default:
			return null;
		}
	}
}
