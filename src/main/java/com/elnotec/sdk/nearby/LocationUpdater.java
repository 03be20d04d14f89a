package com.elnotec.sdk.nearby;

import android.os.Handler;

import com.c.a.a.f;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.config.AppConfig;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.system.logging.Logger;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location updater posts a location update to the API and retries a number
 * of times before giving up.
 */
public final class LocationUpdater {
    // Static instance
    public static LocationUpdater instance;

    /**
     * Enumeration containing reasons that a location update can be posted
     */
    public enum LocationReason {
        /**
         * Each label is the value sent as loc_reason in the update body.
         */
        FOREGROUND("opened"), REACTIVATED("reactivated"), DEFAULT("default"), REMOTEREQUEST("remote_requested"), INVOKED("invoked");

        String label;

        LocationReason(String label) {
            this.label = label;
        }
    }

    /**
     * Post a location update for the reason supplied, if location is enabled.
     */
    public final void postLocation(final RoxLocation location, final LocationReason reason, final int retries) {
        // Check if location is enabled
        if (!AppConfig.locationEnabled) {
            // A retry comes back through these checks, so turning location off or passing a null
            // location ends a pending retry chain without sending anything.
            Logger.info("Not going to call nearby, location deactivated");
        } else if (location == null){
            // Check location isn't null
            Logger.info("Not going to call nearby, location null");
        } else {
            // Location is active and not null
            JSONObject postJson = new JSONObject();

            try {
                // Put location as json with a reason for the location update included
                JSONObject locationJson = location.toJson();
                // reason must not be null, because its label is dereferenced here. putOpt skips
                // null values, so a null applicationId leaves application_id out of the body.
                locationJson.putOpt("loc_reason", reason.label.toLowerCase());
                postJson.putOpt("location", locationJson);
                postJson.putOpt("application_id", AppConfig.applicationId);

                // Set up an API call
                ApiClient api = ApiClient.create();
                f handler = new f() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Logger.debug("Response: " + response.toString());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        String responseMessage = responseString != null ? ": " + responseString : "";
                        String throwableMessage = throwable != null ? ": " + throwable.getLocalizedMessage() : "";

                        Logger.warn("Nearby failure " + statusCode + " : " + responseMessage + " :");
                        Logger.debug("Retries remaining: " + retries);
                        Logger.error("Throwable message: " + throwableMessage);

                        // With retries 3 the update is sent at most four times. The retries wait
                        // 10, 20 and 30 ms, and a failure with retries 0 gives up.
                        final int triesLeft = retries - 1;

                        // Check if further retries are possible
                        if (triesLeft >= 0) {

                            // Retry location post after a delay of 30 - (retryNo * 10) milliseconds
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The retry reuses the original location and reason, not a
                                    // newer fix. The Handler posts to the looper of the thread
                                    // that delivered the failure.
                                    LocationUpdater.this.postLocation(location, reason, triesLeft);
                                }
                            }, (30 - (triesLeft * 10)));
                        }
                    }
                };

                // Create body
                StringEntity entity = new StringEntity(postJson.toString());
                entity.a("application/json");

                // Fire location update endpoint
                String path = ApiClient.buildUrl("<api_root>/devices/<device_id>/update");
                Logger.debug("Location update path: " + path);
                Logger.debug("Location update POST json: " + postJson.toString());

                // Send
                api.httpClient.a(ELNOTECService.context, path, entity, "application/json", handler);
            } catch (JSONException e) {
                // Both exceptions are raised before sending, so no request is made and no retry is
                // scheduled.
                Logger.error("Couldn't post requested nearby, json exception", e);
            } catch (UnsupportedEncodingException e) {
                Logger.error("Coudn't post requested nearby, encoding exception", e);
            }
        }
    }
}
