package com.garrotor.advert.adattribution;

import android.content.ContentValues;

/**
 * Beacon's geographic region in storage.
 * 
 */
public class BeaconRegion extends Geofence {

	/** Beacon identifier. */
	private final String guid;
	/** Beacon major value. */
	private final int major;
	/** Beacon minor value. */
	private final int minor;
	/** Beacon RSSI value. */
	private final String rssi;

	/**
	 * The main constructor for a Beacon Region
	 * 
	 * @param id The ID of this region
	 * @param label The name for this region
	 * @param guid Beacon identifier
	 * @param major Beacon major value
	 * @param minor Beacon minor value
	 * @param rssi Beacon RSSI value
	 * @param latitude The GPS latitude of this region
	 * @param longitude The GPS longitude of this region
	 * @param radius The radius of this region
	 * @param segmentId Segment ID
	 * @param priority Priority
	 */
	public BeaconRegion(String id, String label, String guid, int major, int minor, String rssi, 
			double latitude, double longitude, float radius, int segmentId, int priority) throws IllegalArgumentException {
		// Validation here reaches the overridden validate below, which checks only the
		// coordinates, so a beacon's radius is not range-checked.
		super(id, label, latitude, longitude, radius, segmentId, priority);
		this.guid = guid;
		this.major = major;
		this.minor = minor;
		this.rssi = rssi;
		// This runs after the fields are assigned. A major or minor outside 0..65535 makes the
		// constructor throw IllegalArgumentException.
		validateIds(minor, major);
	}

	public BeaconRegion(CursorReader cursor) {
		super(cursor);
		this.guid = cursor.getString("guid", null);
		// If the major or minor column is missing, the value is 0, which passes validation.
		this.major = cursor.getInteger("major", 0);
		this.minor = cursor.getInteger("minor", 0);
		this.rssi = cursor.getString("rssi", null);
		validateIds(minor, major);
	}

	public String getGuid() {
		return guid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}
	
	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		values.put("guid", guid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("rssi", rssi);
		return values;
	}

	/**
	 * Both values must fit in an unsigned 16-bit range, 0..65535. For example, 65535 passes and
	 * 65536 or -1 throws. Note that the parameter order is minor, major.
	 */
	private void validateIds(int minor, int major) throws IllegalArgumentException {
		if (minor < 0 || minor > 65535) {
			throw new IllegalArgumentException("invalid minor: " + minor);
		}
		if (major < 0 || major > 65535) {
			throw new IllegalArgumentException("invalid major: " + major);
		}
	}

	@Override
	protected void validate(String regionId, double latitude, double longitude, float radius) throws IllegalArgumentException {
		validateCoordinates(regionId, latitude, longitude);
	}
	
	/**
	 * This mixes in the same four fields that equals compares, so equal regions keep equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((guid == null) ? 0 : guid.hashCode());
		result = prime * result + major;
		result = prime * result + minor;
		result = prime * result + ((rssi == null) ? 0 : rssi.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object object) {
		// The Geofence fields must match first. The object must then also be a BeaconRegion with
		// the same guid, rssi, major and minor.
		if (this == object) {
			return true;
		} else if (!super.equals(object)) {
			return false;
		} else if (object instanceof BeaconRegion) {
			BeaconRegion other = (BeaconRegion) object;
			return (guid == null ? other.guid == null : guid.equals(other.guid)) &&
					(rssi == null ? other.rssi == null : rssi.equals(other.rssi)) &&
					major == other.major &&
					minor == other.minor;
		} else {
			return false;
		}
	}
}
