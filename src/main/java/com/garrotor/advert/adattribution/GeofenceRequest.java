/*
 * Builds the HTTP GET sent to the geofence API on top of the shared ad request. Callers first run
 * updateLocation to fill device parameters and set the location, then buildConnection appends
 * user, app, hardware and location query parameters to the given base URL. The Parcelable creator
 * rebuilds requests passed between components through the parent's Parcel constructor.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.internal.AdRequest;
import com.garrotor.advert.mraid.DeviceIdStore;
import com.garrotor.advert.mraid.HttpUtils;
import com.garrotor.advert.internal.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Request to the Geofence API.
 * 
 */
class GeofenceRequest extends AdRequest {

	/** Builder method for creating request objects after receiving the request from Parcel passing */
	public static final Parcelable.Creator<GeofenceRequest> CREATOR = new Parcelable.Creator<GeofenceRequest>() {

		@Override
		public GeofenceRequest createFromParcel(Parcel source) {
			return new GeofenceRequest(source);
		}

		@Override
		public GeofenceRequest[] newArray(int size) {
			return new GeofenceRequest[size];
		}
	};
	
	/** Constructor for geofence requests. */
	GeofenceRequest() {
		super();
	}
	
	/** Constructor used by the parcelable intent serializer */
	private GeofenceRequest(Parcel p) {
		super(p);
	}
	
	/**
	 * Update location and site info for adrequest
	 */
	public void updateLocation(Context context, Location location) {
		new DeviceIdStore().fillParams(this, context);
		setLocation(location);
	}

	HttpURLConnection buildConnection(String backendUrl, Context context) throws IOException {
		Uri.Builder builder = Uri.parse(backendUrl).buildUpon();
		
		Log.info("Creating a geofence request with base url:" + backendUrl);

		// Each value is read from the request's inherited fields; "ll" carries the location set by
		// updateLocation, so that call must come first.
		builder.appendQueryParameter("ui", getUserId());
		builder.appendQueryParameter("uis", getUserIdSource());
		builder.appendQueryParameter("appid", context.getPackageName());
		builder.appendQueryParameter("appver", getAppVersion(context));
		builder.appendQueryParameter("hwmdl", getHardwareModel(context));
		builder.appendQueryParameter("ll", encodeLocation(location));

		Log.info("Created geofence request:" + builder.toString());

		return HttpUtils.createGetWithConfig(builder.toString(), new HttpUtils.RequestConfig());
	}
}
