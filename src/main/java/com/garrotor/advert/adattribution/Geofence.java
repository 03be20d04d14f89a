/*
 * Holds one circular region's values, checked on construction whether they come from arguments or
 * from a database row read through CursorReader. toContentValues writes the same column names the
 * cursor constructor reads, so a saved row loads back into an equal object. Priority feeds the
 * ordering in GeofenceSorter, and equals and hashCode compare every field, so the type can be used
 * in sets and as a map key.
 */
package com.garrotor.advert.adattribution;

import android.content.ContentValues;

/**
 * Container class for geofence properties: an id, a location and a radius.
 * <p></p>
 * Includes an internal validation method to ensure proper values and can
 * be used to build new {@link com.garrotor.advert.adattribution.Geofence} object.
 */
@SuppressWarnings("SameParameterValue")
class Geofence extends GeofenceBase {
    private final String id;    // unique identifier for the geofence
    private final String name;  // optional name for the geofence
    private final double latitude;
    private final double longitude;
    private final float radius; // radius in meters
    private final int segmentId;
    private final int priority;

    /**
     * Validation runs before any field is set, so an invalid argument throws
     * IllegalArgumentException and no object is produced.
     */
    public Geofence(String id, String name, double lat, double lng, float radius, int segmentId, int priority) throws IllegalArgumentException {
        validate(id, lat, lng, radius);
        this.id = id;
        this.name = name;
        this.latitude = lat;
        this.longitude = lng;
        this.radius = radius;
        this.segmentId = segmentId;
        this.priority = priority;
    }

    public Geofence(CursorReader cursor) throws IllegalArgumentException {
        // Missing columns fall back to defaults: a row without a radius gets -999.0F, which fails
        // the radius check in validate, so such a row throws instead of producing a geofence.
        String geofenceId = cursor.getString("id", null);
        String name = cursor.getString("name", null);
        double lat = cursor.getDouble("latitude", -999.0);
        double lng = cursor.getDouble("longitude", -999.0);
        float radius = cursor.getFloat("radius", -999.0F);
        // segment_id and priority default to 0 when absent; unlike the coordinates and radius,
        // they are never validated.
        int segmentId = cursor.getInteger("segment_id", Integer.valueOf(0));
        int priority = cursor.getInteger("priority", Integer.valueOf(0));
        validate(geofenceId, lat, lng, radius);

        this.id = geofenceId;
        this.name = name;
        this.latitude = lat;
        this.longitude = lng;
        this.radius = radius;
        this.segmentId = segmentId;
        this.priority = priority;
    }

    /**
     * Called from both constructors before the fields are assigned, so an override in a subclass
     * runs while the fields are still unset. The id and coordinate checks come from the inherited
     * validateCoordinates; only the radius rule lives here, and it rejects zero and negatives such
     * as 0.0F or -999.0F.
     */
    protected void validate(String id, double lat, double lng, float radius) throws IllegalArgumentException {
        validateCoordinates(id, lat, lng);
        if (radius <= 0) {
            throw new IllegalArgumentException("invalid radius: " + radius);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    int getPriority() {
        return priority;
    }

    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();
        result.put("id", id);
        // name is optional, so the column is left out instead of storing null; the cursor
        // constructor then reads it back as its null default.
        if (name != null) {
            result.put("name", name);
        }
        result.put("latitude", latitude);
        result.put("longitude", longitude);
        result.put("radius", radius);
        result.put("segment_id", segmentId);
        result.put("priority", priority);
        return result;
    }

    com.garrotor.advert.adattribution.Geofence toPlatformGeofence() {
        return new com.garrotor.advert.adattribution.Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(com.garrotor.advert.adattribution.Geofence.GEOFENCE_TRANSITION_ENTER
                        | com.garrotor.advert.adattribution.Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(com.garrotor.advert.adattribution.Geofence.NEVER_EXPIRE)
                .build();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        // Each double is folded to an int by XOR-ing its upper and lower 32 bits, which matches
        // equals, where bit patterns are compared rather than using ==.
        long temp = Double.doubleToLongBits(latitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + Float.floatToIntBits(radius);
        result = prime * result + segmentId;
        result = prime * result + priority;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // A class check is used rather than instanceof, so a subclass such as BeaconRegion never
        // compares equal to a plain geofence.
        if (getClass() != obj.getClass())
            return false;
        Geofence other = (Geofence) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        // Bit patterns are compared, so NaN equals NaN and 0.0 differs from -0.0, which keeps
        // equals consistent with hashCode.
        if (Double.doubleToLongBits(latitude) != Double
                .doubleToLongBits(other.latitude))
            return false;
        if (Double.doubleToLongBits(longitude) != Double
                .doubleToLongBits(other.longitude))
            return false;
        if (Float.floatToIntBits(radius) != Float.floatToIntBits(other.radius))
            return false;
        if (segmentId != other.segmentId)
            return false;
        if (priority != other.priority)
            return false;
        return true;
    }
}
