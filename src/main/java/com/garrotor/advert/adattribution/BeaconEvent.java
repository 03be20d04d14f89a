/*
 * Builds a geofence event for an iBeacon sighting, stamped with the current time, carrying the
 * beacon's guid and name, with -999.0 in place of coordinates.
 */
package com.garrotor.advert.adattribution;

import java.util.Date;

class BeaconEvent extends GeofenceEvent {

    BeaconEvent(GeofenceEventType type, String guid, String beaconName) {
        this.type = type;
        this.eventTime = new Date();
        this.monitoredType = MonitoredType.BEACON;
        this.monitoredId = null;
        this.externalSource = "iBeacon";
        this.externalId = guid;
        this.externalName = beaconName;
        this.latitude = -999.0;
        this.longitude = -999.0;
    }
}
