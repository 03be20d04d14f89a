/*
 * Keeps geofence regions, beacon regions and recorded geofence events in one SQLite database
 * reached through a single process-wide instance. Regions and beacons are replaced wholesale from
 * a mixed list of Geofence and BeaconRegion objects, and regions that were flagged as monitored
 * before the swap get the flag back afterwards; setMonitoredRegions later rewrites those flags.
 * Events are inserted in batches, read back as JSON keyed by event ID with the name and segment of
 * the matching region or beacon joined in, and deleted by ID. Every data method other than the
 * private query helpers is synchronized on the shared instance, so calls from different threads
 * run one at a time.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.garrotor.advert.internal.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Manages local storage of geofence regions and other data.
 * 
 */
class GeofenceDatabase extends SQLiteOpenHelper {
	private static final String GEOFENCE_EVENTS = GeofenceDatabase.GeofenceDatabaseHelper.TABLE_GEOFENCE_EVENTS;
	private static final String GEOFENCE_REGIONS = GeofenceDatabase.GeofenceDatabaseHelper.TABLE_GEOFENCE_REGIONS;
	private static final String GEOFENCE_BEACONS = GeofenceDatabase.GeofenceDatabaseHelper.TABLE_GEOFENCE_BEACONS;
	
	/**
	 * SQLiteOpenHelper to help in managing a local database for storing
	 * Geofence regions.
	 * 
	 */
	private static GeofenceDatabase instance;
	
	/**
	 * Creates the instance lazily on the first call and keeps the context given then; contexts
	 * passed on later calls are ignored. The method is synchronized so two threads cannot each
	 * build their own instance.
	 */
	public synchronized static GeofenceDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new GeofenceDatabase(context);
		}
		return instance;
	}

	/**
	 * Private so that instances only come from getInstance; the name and version tell
	 * SQLiteOpenHelper which file to open and whether onCreate or onUpgrade must run.
	 */
	private GeofenceDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Refuses cloning so the single instance cannot be copied.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("Clone is not allowed.");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
		Log.info(DATABASE_NAME + " created");
	}

	/**
	 * An upgrade keeps nothing: every table is dropped and the schema rebuilt, so stored regions,
	 * beacons and unsent events are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropTables(db);
		createTables(db);
		Log.info(DATABASE_NAME + " upgraded");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		Log.info(DATABASE_NAME + " opened");
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		Log.info(DATABASE_NAME + " closed");
		super.finalize();
	}

	/**
	 * Regions and beacons share the id, name, coordinate, radius, segment and priority columns;
	 * only regions carry the monitored flag, while beacons add guid, major, minor and rssi. The
	 * events table's INTEGER PRIMARY KEY lets SQLite assign each event's id on insert.
	 */
	private void createTables(SQLiteDatabase db) {
		final List<String> statements = new ArrayList<String>();
		statements.add("CREATE TABLE " + GEOFENCE_REGIONS + " (" +
			DBColumns.REGION_ID + " TEXT PRIMARY KEY, " +
			DBColumns.NAME + " TEXT, " +
			DBColumns.LATITUDE + " DOUBLE NOT NULL, " +
			DBColumns.LONGITUDE + " DOUBLE NOT NULL, " +
			DBColumns.RADIUS + " FLOAT NOT NULL, " +
			DBColumns.SEGMENT_ID + " INTEGER, " +
			DBColumns.PRIORITY + " INTEGER DEFAULT 0, " +
			DBColumns.MONITORED + " BOOLEAN DEFAULT 0" +
			");");
		statements.add("CREATE TABLE " + GEOFENCE_BEACONS + " (" +
			DBColumns.REGION_ID + " TEXT PRIMARY KEY, " +
			DBColumns.NAME + " TEXT, " +
			DBColumns.BEACON_GUID + " TEXT NOT NULL, " +
			DBColumns.BEACON_MAJOR + " INTEGER, " +
			DBColumns.BEACON_MINOR + " INTEGER, " +
			DBColumns.LATITUDE + " DOUBLE NOT NULL, " +
			DBColumns.LONGITUDE + " DOUBLE NOT NULL, " +
			DBColumns.RADIUS + " FLOAT NOT NULL, " +
			DBColumns.SEGMENT_ID + " INTEGER, " +
			DBColumns.PRIORITY + " INTEGER DEFAULT 0, " +
			DBColumns.BEACON_RSSI + " TEXT DEFAULT NULL" +
			");");
		statements.add("CREATE TABLE " + GEOFENCE_EVENTS + " (" +
			DBColumns.EVENT_ID + " INTEGER PRIMARY KEY, " +
			DBColumns.EVENT_TYPE + " TEXT NOT NULL, " +
			DBColumns.TIMESTAMP + " TEXT NOT NULL, " +
			DBColumns.MONITORED + " TEXT DEFAULT NULL, " +
			DBColumns.MONITORED_ID + " TEXT DEFAULT NULL, " +
			DBColumns.EXTERNAL_SOURCE + " TEXT DEFAULT NULL, " +
			DBColumns.EXTERNAL_ID + " TEXT DEFAULT NULL, " +
			DBColumns.EXTERNAL_NAME + " TEXT DEFAULT NULL, " +
			DBColumns.LATITUDE + " DOUBLE, " +
			DBColumns.LONGITUDE + " DOUBLE, " +
			DBColumns.BEACON_RSSI + " TEXT DEFAULT NULL" +
			");");
		// setTransactionSuccessful is reached only if every statement ran; otherwise
		// endTransaction in the finally block rolls back, so no half-built schema remains.
		try {
			db.beginTransaction();
			for (String statement : statements) {
				db.execSQL(statement);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Drops every table listed in sqlite_master, not only the three this class creates, so tables
	 * from any older schema are removed too. The names are collected and the cursor closed before
	 * the first DROP runs.
	 */
	private void dropTables(SQLiteDatabase db) {
		List<String> tables = new ArrayList<String>();
		try {
			db.beginTransaction();
			
			Cursor cursor = db.query("sqlite_master", new String[]{"name"}, "type = ?", new String[]{"table"}, null, null, null);
			try {
				while (cursor.moveToNext()) {
					tables.add(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
			
			for (String table : tables) {
				db.execSQL("DROP TABLE " + table);
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Replace the region data with the provided geotargeting data.
	 * 
	 * @param regions List of region data for storage.
	 */
	synchronized void replaceRegionsAndBeacons(List<Object> regions) {
		// The whole replacement runs in one transaction, so the tables are never left emptied if a
		// later step throws.
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			List<String> monitored = new ArrayList<String>();
			
			// Store the currently monitored regions to restore later
			Cursor cursor = db.query(GEOFENCE_REGIONS,
					new String[]{ DBColumns.REGION_ID }, DBColumns.MONITORED + " = 1", null, null, null, null);
			try {
				while (cursor.moveToNext()) {
					monitored.add(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}

			// Both tables are emptied, so any region or beacon absent from the new list is gone
			// afterwards.
			db.delete(GEOFENCE_REGIONS, null, null);
			db.delete(GEOFENCE_BEACONS, null, null);

			// BeaconRegion must be tested before Geofence because it extends Geofence; in the
			// other order beacons would land in the regions table. Objects of any other type are
			// skipped without a log.
			for (Object region : regions) {
				try {
					if (region instanceof BeaconRegion) {
						db.insertOrThrow(GEOFENCE_BEACONS, null, ((BeaconRegion) region).toContentValues());
					} else if (region instanceof Geofence) {
						db.insertOrThrow(GEOFENCE_REGIONS, null, ((Geofence) region).toContentValues());
					}
				} catch (SQLException e) {
					Log.info("replaceRegionsAndBeacons - exception raised on item when inserting to DB: " +
							((Geofence) region).getName() + ", id: " + ((Geofence) region).getId() + ". Item NOT added!!!");
				}
			}
			
			// Flags are restored only on IDs present in the new regions table; an old ID that was
			// not re-inserted matches no row. Three saved IDs produce "IN (?,?,?)" with the IDs
			// bound as arguments.
			if (!monitored.isEmpty()) {
				// Mark the monitored regions again, binding the IDs as arguments
				String[] placeholders = new String[monitored.size()];
				Arrays.fill(placeholders, "?");
				db.execSQL(String.format("UPDATE %s SET %s = 1 WHERE %s IN (%s)",
						GEOFENCE_REGIONS, DBColumns.MONITORED, DBColumns.REGION_ID,
						TextUtils.join(",", placeholders)), monitored.toArray());
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Set the regions that should be marked as currently monitoring.
	 * 
	 * @param regionIds IDs of the monitored regions
	 */
	synchronized void setMonitoredRegions(String[] regionIds) {
		// A single UPDATE sets the flag to 1 for listed IDs and 0 for all others; IDs {"a","b"}
		// give "CASE WHEN id IN (?,?)". An empty array takes the else branch and clears every
		// flag. This runs without a transaction.
		SQLiteDatabase db = getWritableDatabase();
		if (regionIds.length > 0) {
			String[] placeholders = new String[regionIds.length];
			Arrays.fill(placeholders, "?");
			db.execSQL(String.format(
					"UPDATE %s SET %s = (CASE WHEN %s IN (%s) THEN 1 ELSE 0 END)",
					GEOFENCE_REGIONS, DBColumns.MONITORED, DBColumns.REGION_ID, TextUtils.join(",", placeholders)),
					regionIds);
		} else {
			db.execSQL(String.format("UPDATE %s SET %s = 0",
				GEOFENCE_REGIONS, DBColumns.MONITORED));
		}
	}

	/** Get all regions known to be stored in the sqlite database. */
	synchronized List<Geofence> getAllRegions() {
		// Plain regions come first, then beacons, in one list of the shared Geofence type.
		List<Geofence> regions = queryRegions(null);
		regions.addAll(queryBeacons());
		return regions;
	}

	/** Get just the regions that are being monitored. */
	synchronized List<Geofence> getMonitoredRegions() {
		// Beacons are never returned here, because only the regions table has a monitored column.
		return queryRegions(DBColumns.MONITORED + " = 1");
	}
	
	/**
	 * A null selection reads every row. The CursorReader wraps the same cursor, so it reads
	 * whichever row moveToNext has reached; rows whose Geofence constructor throws
	 * IllegalArgumentException are logged and left out, so the list can be shorter than the table.
	 */
	private List<Geofence> queryRegions(String selection) {
		SQLiteDatabase db = getReadableDatabase();
		List<Geofence> regions = new ArrayList<Geofence>();
		Cursor cursor = db.query(true, GEOFENCE_REGIONS, null, selection, null, null, null,
				null, null);
		try {
			CursorReader reader = new CursorReader(cursor);
			while (cursor.moveToNext()) {
				try {
					regions.add(new Geofence(reader));
				} catch (IllegalArgumentException e) {
					Log.info("getRegions - exception: " + e.getMessage());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return regions;
	}

	/**
	 * Reads every beacon row the same way; rows that BeaconRegion rejects, such as a major or
	 * minor outside 0 to 65535, are logged and dropped.
	 */
	private List<BeaconRegion> queryBeacons() {
		SQLiteDatabase db = getReadableDatabase();
		List<BeaconRegion> beacons = new ArrayList<BeaconRegion>();
		Cursor cursor = db.query(true, GEOFENCE_BEACONS, null, null, null, null, null,
				null, null);
		try {
			CursorReader reader = new CursorReader(cursor);
			while (cursor.moveToNext()) {
				try {
					beacons.add(new BeaconRegion(reader));
				} catch (IllegalArgumentException e) {
					Log.info("getBeacons - exception: " + e.getMessage());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return beacons;
	}

	/**
	 * Insert the provided events into the database.
	 * 
	 * @param events The list of events to store.
	 */
	synchronized void insertEvents(List<GeofenceEvent> events) {
		// The batch is all or nothing: insertOrThrow throws SQLException on the first failing row,
		// setTransactionSuccessful is skipped, endTransaction rolls back every event in the list,
		// and the exception reaches the caller.
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			for (GeofenceEvent event : events) {
				db.insertOrThrow(GEOFENCE_EVENTS, null, event.toContentValues());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Delete events with the provided IDs
	 *  
	 * @param eventIds IDs of the events to delete
	 */
	synchronized void deleteEvents(Integer[] eventIds) {
		// The IDs are joined straight into the WHERE clause; IDs [3, 7] give "id IN (3,7)".
		SQLiteDatabase db = getWritableDatabase();
		db.delete(GEOFENCE_EVENTS, DBColumns.EVENT_ID + " IN (" + TextUtils.join(",", eventIds) + ")", null);
	}

	/**
	 * Get a map of locally stored geofence events. The map contains the
	 * event IDs as the keys and the geofencing event JSONObject containing
	 * the event data as the values.
	 *
	 * @return A map of locally stored geofence events
	 */
	synchronized public LinkedHashMap<Integer, JSONObject> getEventsJson() {
		// The LinkedHashMap keeps the cursor's row order. The left joins keep every event even
		// when its region or beacon is gone, leaving name and segment null; REGION events match
		// the regions table while BEACON, PLACE and WIFI events match the beacons table, and
		// COALESCE picks whichever join found a row.
		SQLiteDatabase db = getReadableDatabase();
		LinkedHashMap<Integer, JSONObject> eventsMap = new LinkedHashMap<Integer, JSONObject>();
		// Select rows from events table and include the name & segment ID if the row's "monitored"
		// columns match the type & ID originally saved to the events table
		String selectQuery =
			"SELECT " +
				"ge.*, " +
				"COALESCE(gr." + DBColumns.NAME + ", gb." + DBColumns.NAME + ") AS " + DBColumns.MONITORED_NAME + ", " +
				"COALESCE(gr." + DBColumns.SEGMENT_ID + ", gb." + DBColumns.SEGMENT_ID + ") AS " + DBColumns.MONITORED_SEGMENT_ID + " " +
				"FROM " + GEOFENCE_EVENTS + " AS ge " +
			"LEFT JOIN " + GEOFENCE_REGIONS + " AS gr " +
				"ON ge." + DBColumns.MONITORED + " = '" + MonitoredType.REGION.toString() + "' AND ge." + DBColumns.MONITORED_ID + "=gr." + DBColumns.REGION_ID + " " +
			"LEFT JOIN " + GEOFENCE_BEACONS + " AS gb " +
				"ON (ge." + DBColumns.MONITORED + " = '" + MonitoredType.BEACON.toString() + "' OR " +
					" ge." + DBColumns.MONITORED + " ='" + MonitoredType.PLACE.toString() + "' OR " +
					" ge." + DBColumns.MONITORED + " ='" + MonitoredType.WIFI.toString() + "') AND ge." + DBColumns.MONITORED_ID + "=gb." + DBColumns.REGION_ID;
		
		Cursor cursor = db.rawQuery(selectQuery, null);		
		try {
			CursorReader reader = new CursorReader(cursor);
			while (cursor.moveToNext()) {
				Integer eventId = reader.getInteger(DBColumns.EVENT_ID, 0);
				// Rows whose id reads as 0 or less are skipped; the default 0 also covers a cursor
				// without an id column.
				if (eventId > 0) {
					eventsMap.put(eventId, GeofenceEvent.toJson(reader));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return eventsMap;
	}
	
	/**
	 * EVENT_ID and REGION_ID both map to "id", since each table's primary key is named id. The
	 * monitored_name and monitored_segment_id aliases built in getEventsJson must match the names
	 * GeofenceEvent.toJson reads.
	 */
	private class DBColumns {
		private static final String PRIORITY = "priority";
		private static final String REGION_ID = "id";
		private static final String NAME = "name";
		private static final String LATITUDE = "latitude";
		private static final String LONGITUDE = "longitude";
		private static final String RADIUS = "radius";
		private static final String SEGMENT_ID = "segment_id";
		private static final String MONITORED_ID = "monitored_id";
		private static final String MONITORED_SEGMENT_ID = "monitored_segment_id";
		private static final String MONITORED = "monitored";
		private static final String MONITORED_NAME = "monitored_name";
		private static final String EXTERNAL_ID = "external_id";
		private static final String EXTERNAL_SOURCE = "external_source";
		private static final String EXTERNAL_NAME = "external_name";
		private static final String BEACON_MAJOR = "major";
		private static final String BEACON_MINOR = "minor";
		private static final String BEACON_GUID = "guid";
		private static final String BEACON_RSSI = "rssi";
		private static final String EVENT_TYPE = "type";
		private static final String TIMESTAMP = "eventtime";
		private static final String EVENT_ID = "id";
	}

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which wipes all stored data.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "geofencing.db";

	private static class GeofenceDatabaseHelper {
		private static final String TABLE_GEOFENCE_REGIONS = "geofenceRegions";
		private static final String TABLE_GEOFENCE_BEACONS = "geofenceBeacons";
		private static final String TABLE_GEOFENCE_EVENTS = "geofenceEvents";
	}
}
