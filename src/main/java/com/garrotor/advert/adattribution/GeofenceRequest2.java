/*
 * Carries a JSON payload to the geofence endpoint as a parcelable request built on BaseRequest.
 * send stores the payload and fills in device id parameters. createConnection later builds the
 * POST URL with device and app query parameters, writes the payload as UTF-8 and returns the open
 * connection for the caller to read. writeToParcel and the Parcel constructor handle the base
 * fields and the payload in the same order, so the request can be passed between components.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.mraid.AdLog;
import com.garrotor.advert.mraid.BaseRequest;
import com.garrotor.advert.mraid.DeviceIdStore;
import com.garrotor.advert.mraid.HttpUtils;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

class GeofenceRequest2 extends BaseRequest {

    /**
     * Parcel readers use this to rebuild requests through the private constructor.
     */
    public static final Parcelable.Creator<GeofenceRequest2> CREATOR = new Parcelable.Creator<GeofenceRequest2>() {
        @Override
        public GeofenceRequest2 createFromParcel(Parcel source) {
            return new GeofenceRequest2(source);
        }

        @Override
        public GeofenceRequest2[] newArray(int size) {
            return new GeofenceRequest2[size];
        }
    };

    private String payload;

    GeofenceRequest2() { }

    @SuppressWarnings("unchecked")
    private GeofenceRequest2(Parcel in) {
        // The base class reads its fields first, matching writeToParcel, which writes the base
        // fields before the payload.
        super(in);
        payload = in.readString();
    }

    /**
     * Nothing is transmitted here; the method only prepares the state that createConnection later
     * uses.
     */
    public void send(Context context, String payload) {
        // add device id when request is created
        new DeviceIdStore().fillParams(this, context);
        this.payload = payload;
    }

    HttpURLConnection createConnection(String baseURL, HttpUtils.RequestConfig config, Context context) throws Throwable {
        Uri.Builder builder = Uri.parse(baseURL).buildUpon();
        AdLog.info("Creating a geofence request with base url:" + baseURL);
        builder.appendQueryParameter("ui", getUi());
        builder.appendQueryParameter("uis", getUis());
        builder.appendQueryParameter("appid", context.getPackageName());
        builder.appendQueryParameter("appver", getAppVersion(context));
        builder.appendQueryParameter("hwmdl", getHardwareModel(context));

        HttpURLConnection connection = HttpUtils.createPost(builder.toString(), config);
        connection.addRequestProperty("Accept", "application/json");
        connection.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.setRequestMethod("POST");
        OutputStream os = null;
        // If the body cannot be written, the stream is closed and the connection dropped before
        // rethrowing, so the caller never gets a half-written connection. This includes the case
        // where send was never called, because writing a null payload throws.
        try {
            os = connection.getOutputStream();
            OutputStreamWriter out = new OutputStreamWriter(os, "UTF-8");
            out.write(payload);
            out.flush();
            out.close();
        } catch (Throwable t) {
            if (os != null) {
                try {
                    os.close();
                } catch (Throwable ignored) {
                }
            }
            connection.disconnect();
            throw t;
        }
        return connection;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(payload);
    }


}
