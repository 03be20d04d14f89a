package com.garrotor.advert.config;

import java.util.List;

/**
 * Config object for location settings.
 */
public class LocationCollector extends Collector {
    private boolean latitude;                   // Enabled if 'location_latitude=1'
    private boolean longitude;                  // Enabled if 'location_longitude=1'
    private boolean altitude;                   // Enabled if 'location_altitude=1'
    private boolean horizontalAccuracy;         // Enabled if 'location_horizontalacc=1'
    private boolean speed;                      // Enabled if 'location_speed=1'
    private boolean course;                     // Enabled if 'location_course=1'
    private boolean permission;                 // Enabled if 'location_permission=1'
    private boolean source;                     // Enabled if 'location_source=1'
    private boolean reverseGeocode;             // Enabled if 'location_reverseGeocode=1'

    LocationCollector(List<String> containerNames, List<String> configNames) {
        super(containerNames, configNames);
    }

    @Override
    String getCategory() {
        // The flag keys read in load() all carry the same 'location_' prefix as this category
        // name.
        return "location";
    }

    @Override
    void load() {
        latitude = isEnabled("location_latitude");
        longitude = isEnabled("location_longitude");
        altitude = isEnabled("location_altitude");
        horizontalAccuracy = isEnabled("location_horizontalacc");
        speed = isEnabled("location_speed");
        course = isEnabled("location_course");
        permission = isEnabled("location_permission");
        source = isEnabled("location_source");
        reverseGeocode = isEnabled("location_reverseGeocode");
    }

    public boolean getLatitude() {
        return latitude;
    }

    public boolean getLongitude() {
        return longitude;
    }

    public boolean getAltitude() {
        return altitude;
    }

    public boolean getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public boolean getSpeed() {
        return speed;
    }

    public boolean getCourse() {
        return course;
    }

    public boolean getPermission() {
        return permission;
    }

    public boolean getSource() {
        return source;
    }

    public boolean getReverseGeocode() {
        return reverseGeocode;
    }

    @Override
    @SuppressWarnings("all")
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        // Exact class comparison means a subclass never equals a LocationCollector, which keeps
        // equals symmetric.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        // The state inherited from Collector must match before the nine location flags are
        // compared.
        if (!super.equals(object)) {
            return false;
        }

        LocationCollector that = (LocationCollector) object;

        return latitude == that.latitude && longitude == that.longitude && altitude == that.altitude
                && horizontalAccuracy == that.horizontalAccuracy && speed == that.speed && course == that.course
                && permission == that.permission && source == that.source && reverseGeocode == that.reverseGeocode;
    }

    @Override
    public int hashCode() {
        // Starts from the Collector hash so that objects equal under equals() also hash alike.
        // Each flag then adds 1 or 0 after a multiply by 31.
        int result = super.hashCode();
        result = 31 * result + (latitude ? 1 : 0);
        result = 31 * result + (longitude ? 1 : 0);
        result = 31 * result + (altitude ? 1 : 0);
        result = 31 * result + (horizontalAccuracy ? 1 : 0);
        result = 31 * result + (speed ? 1 : 0);
        result = 31 * result + (course ? 1 : 0);
        result = 31 * result + (permission ? 1 : 0);
        result = 31 * result + (source ? 1 : 0);
        result = 31 * result + (reverseGeocode ? 1 : 0);
        return result;
    }
}
