/*
 * Wraps a platform Location, copying its fields, keeping the original and tagging the copy with a
 * random correlation id, then turns it into the JSON location payload or a parcel.
 */
package com.elnotec.sdk.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.elnotec.sdk.config.AppConfig;
import com.elnotec.system.util.TimestampHelper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RoxLocation extends Location {

    /**
     * A new random UUID per construction, so two wrappers of the same source differ; parceling
     * keeps it.
     */
    public UUID correlationId;

    public Location sourceLocation;

    public RoxLocation(Location location) {
        super(location);
        correlationId = UUID.randomUUID();
        sourceLocation = location;
    }

    /**
     * Reads in the exact order writeToParcel writes: base Location fields, then the UUID, then the
     * source; changing either order breaks unparceling.
     */
    private RoxLocation(Parcel parcel) {
        super(Location.CREATOR.createFromParcel(parcel));
        correlationId = (UUID) parcel.readSerializable();
        sourceLocation = parcel.readParcelable(Location.class.getClassLoader());
    }

    /**
     * Replaces Location.CREATOR so unparceling rebuilds a RoxLocation with its extra fields.
     */
    public static final Parcelable.Creator<RoxLocation> CREATOR = new Parcelable.Creator<RoxLocation>() {
        @Override
        public RoxLocation createFromParcel(Parcel parcel) {
            return new RoxLocation(parcel);
        }

        @Override
        public RoxLocation[] newArray(int i) {
            return new RoxLocation[i];
        }
    };

    /**
     * ts is the current time from the helper, not the fix time. age is fix time minus now in
     * seconds: a fix at 10000 ms read at 12500 ms gives -2.5. auth_state mirrors the config
     * location flag and slc_state is always false.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.putOpt("lat", getLatitude());
        payload.putOpt("lon", getLongitude());
        payload.putOpt("alt", getAltitude());
        payload.putOpt("speed", getSpeed());
        payload.putOpt("h_accuracy", getAccuracy());
        payload.putOpt("ts", TimestampHelper.currentTimestamp());
        payload.putOpt("age", (getTime() - System.currentTimeMillis()) / 1000.0f);
        payload.putOpt("bearing", getBearing());

        JSONObject locConfig = new JSONObject();
        locConfig.putOpt("auth_state", AppConfig.locationEnabled);
        locConfig.putOpt("slc_state", false);

        payload.putOpt("loc_config", locConfig);

        payload.putOpt("correlation_id", correlationId);

        return payload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeSerializable(correlationId);
        parcel.writeParcelable(sourceLocation, 0);
    }
}
