package com.garrotor.advert.adattribution;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geofencing event that is stored locally and later read back as JSON.
 * 
 */
class GeofenceEvent {
	/**
	 * Enumeration of possible geofencing event types.
	 * 
	 */
	public enum GeofenceEventType {
		/** Geofencing enabled */
		ENABLE,
		/** Geofencing disabled */
		DISABLE,
		/** Started monitoring a location */
		START,
		/** Stopped monitoring a location */
		END,
		/** Entered a geofencing region */
		ENTER,
		/** Exited a geofencing region */
		EXIT,
		/** Location event with diag-loc data. */
		DIAGLOC,
		/** Monitoring not supported */
		NOT_SUPPORTED;

		/**
		 * The lower-case name, for example "diagloc", is what gets stored in the type column and
		 * compared in toJson.
		 */
		@Override
		public String toString() {
			return super.toString().toLowerCase();
		}

		/**
		 * This uses the upper-case name, for example "GEOFENCE_EVENT_ENTER". The context is not
		 * read.
		 */
		public String eventKey(Context context) {
			return String.format("GEOFENCE_EVENT_%s", super.toString());
		}
	}

	/** Value stored when no location is known. */
	private static final double INVALID_LOCATION = -999.0;
	/** External source whose events carry a location. */
	private static final String TYPE_ELNOTEC = "ELNOTEC";

	/** Event type */
	protected GeofenceEventType type;
	Date eventTime;
	MonitoredType monitoredType;
	String monitoredId;
	String externalSource;
	String externalId;
	String externalName;
	protected double latitude;
	protected double longitude;
	String rssi;
	
	protected GeofenceEvent() {
		// Intentionally left blank
	}

	/**
	 * GeofenceEvent constructor.
	 * 
	 * @param type GeofenceEventType for this event
	 * @param eventTime Time when the event occurred
	 * @param monitoredType Object type being monitored
	 * @param monitoredId String identifier of object being monitored
	 */
	public GeofenceEvent(GeofenceEventType type, Date eventTime, MonitoredType monitoredType,
			String monitoredId) {
		this.type = type;
		this.eventTime = eventTime;
		this.monitoredType = monitoredType;
		this.monitoredId = monitoredId;
		this.externalSource = null;
		this.externalId = null;
		this.externalName = null;
		// -999.0 lies outside every valid latitude and longitude, marking "no location".
		this.latitude = INVALID_LOCATION;
		this.longitude = INVALID_LOCATION;
	}

	/**
	 * GeofenceEvent constructor.
	 * 
	 * @param type GeofenceEventType for this event
	 * @param eventTime Time when the event occurred
	 * @param latitude Latitude when the diag-loc event occurred
	 * @param longitude Longitude when the diag-loc event occurred
	 */
	public GeofenceEvent(GeofenceEventType type, Date eventTime, double latitude, 
			double longitude) {
		// The DIAGLOC constructor: location is set and the monitored fields stay null.
		this.type = type;
		this.eventTime = eventTime;
		this.monitoredType = null;
		this.monitoredId = null;
		this.externalSource = null;
		this.externalId = null;
		this.externalName = null;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Returns a ContentValues object appropriate for saving to the local
	 * SQLite database on Android.
	 * 
	 * @return the values of this event
	 */
	ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// type and eventTime must not be null; both columns are NOT NULL.
		values.put(DBColumns.EVENT_TYPE, type.toString());
		values.put(DBColumns.TIMESTAMP, formatTime(eventTime));
		// Null fields are left out so their columns keep the NULL default.
		if (monitoredType != null)
			values.put(DBColumns.MONITORED, monitoredType.toString());
		if (monitoredId != null)
			values.put(DBColumns.MONITORED_ID, monitoredId);
		if (externalId != null)
			values.put(DBColumns.EXTERNAL_ID, externalId);
		if (externalSource != null)
			values.put(DBColumns.EXTERNAL_SOURCE, externalSource);
		if (externalName != null)
			values.put(DBColumns.EXTERNAL_NAME, externalName);
		// An empty rssi is treated like a missing one.
		if (!TextUtils.isEmpty(rssi))
			values.put(DBColumns.BEACON_RSSI, rssi);
		// Coordinates are stored only for DIAGLOC events or a ELNOTEC external source, matched
		// case-insensitively. toJson applies the same test when reading them back.
		if (type == GeofenceEventType.DIAGLOC || TYPE_ELNOTEC.equalsIgnoreCase(externalSource)) {
			values.put(DBColumns.LATITUDE, latitude);
			values.put(DBColumns.LONGITUDE, longitude);
		}
		return values;
	}

	/**
	 * A new formatter is made per call because SimpleDateFormat is not thread-safe. The output is
	 * UTC with milliseconds and a literal Z.
	 */
	private static String formatTime(Date time) {
		SimpleDateFormat formatter =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(time);
	}

	/**
	 * Return an event JSON object for monitored parameters.
	 * Object has the following parameters
	 * <ul>
     * <li><b>type</b> Type of geofencing event</li>
     * <li><b>eventtime</b> Event time</li>
     * <li><b>monitored</b> Type of monitored geofencing object</li>
     * <li><b>id</b> id of monitored geofencing object</li>
     * <li><b>name</b> name of monitored geofencing object</li>
     * <li><b>segment_id</b> segment of monitored geofencing object</li>
     * <li><b>latitude</b> Latitude when the diag-loc event was detected (for diag-loc events)</li>
     * <li><b>longitude</b> Longitude when the diag-loc event was detected (for diag-loc events)</li>
     * <li><b>id</b> External identifier, if present</li>
     * <li><b>source</b> Source of the external id, if present</li>
     * <li><b>name</b> Name of the external id, if present</li>
     * <li><b>rssi</b> Beacon RSSI, if present</li>
     * </ul>
	 * @param reader reader positioned on the event row
	 * @return the event as JSON
	 */
	public static JSONObject toJson(CursorReader reader) {
		JSONObject json = new JSONObject();
		String type = reader.getString(DBColumns.EVENT_TYPE, null);
		String eventtime = reader.getString(DBColumns.TIMESTAMP, null);
		String monitored = reader.getString(DBColumns.MONITORED, null);
		String id = reader.getString(DBColumns.MONITORED_ID, null);
		String source = reader.getString(DBColumns.EXTERNAL_SOURCE, null);
		String external_id = reader.getString(DBColumns.EXTERNAL_ID, null);
		String externalName = reader.getString(DBColumns.EXTERNAL_NAME, null);
		String rssi = reader.getString(DBColumns.BEACON_RSSI, null);
		try {
			// Keys are written in order, and later ones win. An external id replaces the monitored
			// "id", and an external name replaces the monitored "name".
			json.put("type", type);
			json.put("eventtime", eventtime);
			if (monitored != null) {
				json.put("monitored", monitored);	
			}
			if (id != null) {
				json.put("id", id);
			}
			// The name and segment columns exist only in the getEventsJson join, so the reader
			// must come from that query. Putting a null value removes the key rather than storing
			// null.
			if (monitored != null && id != null) {
				json.put("name", reader.getString(DBColumns.MONITORED_NAME, null));
				
				// segmentId is a nullable field
				Integer segmentId = reader.getInteger(DBColumns.MONITORED_SEGMENT_ID, null);
				json.put("segment_id", segmentId);
			}
			if (external_id != null) {
				json.put("id", external_id);
			}
			if (source != null) {
				json.put("source", source);
			}
			if (externalName != null) {
				json.put("name", externalName);
			}
			if (!TextUtils.isEmpty(rssi)) {
				json.put(DBColumns.BEACON_RSSI, rssi);
			}
			// The stored type is lower-case, so this compares against DIAGLOC's toString, not its
			// enum name.
			if (GeofenceEventType.DIAGLOC.toString().equals(type) ||
					TYPE_ELNOTEC.equalsIgnoreCase(source)) {
				// -999.0 is returned only when the column is absent from the row.
				json.put("latitude", reader.getDouble(DBColumns.LATITUDE, INVALID_LOCATION));
				json.put("longitude", reader.getDouble(DBColumns.LONGITUDE, INVALID_LOCATION));
			}
		} catch (JSONException e) {
			// Return the values collected so far
		}
		return json;
	}

	/** Column names used for storing geofence event information. */
	private static class DBColumns {
		private static final String EVENT_TYPE = "type";
		private static final String TIMESTAMP = "eventtime";
		private static final String MONITORED = "monitored";
		private static final String MONITORED_ID = "monitored_id";
		private static final String MONITORED_NAME = "monitored_name";
		private static final String MONITORED_SEGMENT_ID = "monitored_segment_id";
		private static final String EXTERNAL_ID = "external_id";
		private static final String EXTERNAL_SOURCE = "external_source";
		private static final String EXTERNAL_NAME = "external_name";
		private static final String LATITUDE = "latitude";
		private static final String LONGITUDE = "longitude";
		private static final String BEACON_RSSI = "rssi";
	}
}
