package com.elnotec.sdk.nearby;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.c.a.a.f;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.config.AppConfig;
import com.elnotec.sdk.config.FeatureFlags;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.regions.BeaconManager;
import com.elnotec.sdk.regions.geofences.GeofenceSync;
import com.elnotec.sdk.regions.sync.RegionSync;
import com.elnotec.sdk.signals.SignalCache;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.logging.Logger;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides whether to replay a persisted nearby response or call the nearby endpoint. It then
 * applies the response to actions, signals, region and geofence sync and config limits.
 */
public final class NearbyManager {
    public static NearbyManager instance;

    // Last time a nearby response was handled
    private long lastCallTime = 0;

    // The time this manager was created
    private long startTime = System.currentTimeMillis();

    // Cached nearby data, loaded from shared prefs
    private String cachedJson;
    private RoxLocation cachedLocation;
    /**
     * Epoch milliseconds of the persisted response. 0 means there is none, and the cache is then
     * never used.
     */
    private long cachedTime;

    // default initial search radius in metres
    private int radiusMeters = 5000;

    // Location used in the last successful nearby call
    private RoxLocation lastLocation;

    protected NearbyManager() {
        // Load cached nearby from shared prefs if enabled
        if (ELNOTECService.persistState) {
            String storedJson = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context).getString("last_nearby_json", null);
            // Coordinates are persisted as floats, so a restored point can differ from the
            // original by around a metre.
            double lastLat = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context).getFloat("last_nearby_lat", 0);
            double lastLon = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context).getFloat("last_nearby_lon", 0);
            long time = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context).getLong("last_nearby_time", 0);

            // A latitude or longitude of exactly 0 is read as absent. A cached response stored at
            // such a point is never restored.
            if (lastLat != 0 && lastLon != 0) {
                // The provider name only labels the Location; the coordinates are set below.
                RoxLocation lastLocation = new RoxLocation(new Location("stored"));
                lastLocation.setLatitude(lastLat);
                lastLocation.setLongitude(lastLon);
                cachedLocation = lastLocation;
            }

            if (time != 0) {
                cachedTime = time;
            }

            if (storedJson != null) {
                cachedJson = storedJson;
            }
        }
    }

    /**
     * lastLocation and lastCallTime are set before anything can throw, so the throttle starts even
     * if parsing fails later. A null calledWithLocation clears lastLocation, which makes the next
     * updateLocation call nearby again.
     */
    public final void handleResponse(JSONObject response, RoxLocation calledWithLocation) throws JSONException {
        Logger.debug("Nearby success: " + response.toString(4));
        // Set last successful lastLocation to new lastLocation
        this.lastLocation = calledWithLocation;
        this.lastCallTime = System.currentTimeMillis();

        // Persist response & location, if a location was given
        if (calledWithLocation != null) {
            // The response is persisted only with a location, so a restored cache always has a
            // point to measure distance against. Replaying the cache persists it again under the
            // new location and time.
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context).edit();
            prefs.putString("last_nearby_json", response.toString()).commit();
            prefs.putFloat("last_nearby_lat", (float) calledWithLocation.getLatitude());
            prefs.putFloat("last_nearby_lon", (float) calledWithLocation.getLongitude());
            prefs.putLong("last_nearby_time", System.currentTimeMillis());
            prefs.commit();
        }

        // Print
        for (String part : response.toString(4).split("\n"))
            Logger.verbose(part);

        // Set actions from response
        ActionManager.getInstance().setActions(response.getJSONArray("actions"));
        // Pass signals returned from server on
        BeaconManager.getInstance().setSignals(response.getJSONArray("signals"));
        BeaconManager.getInstance().syncSignals(response.getJSONArray("signals"));
        SignalCache.getInstance().update(response.getJSONArray("signals"));

        // Device
        try {
            // optJSONObject returns null when "device" is missing, so the segment is cleared
            // instead of kept.
            AppConfig.getInstance().deviceSegment = response.optJSONObject("device");
        } catch (MissingApplicationIdException e) {
            Logger.debug("Couldn't set device segment, no application id");
        }

        // Region sync
        RegionSync.getInstance();
        RegionSync.sync();

        // Geofence sync
        GeofenceSync.getInstance();
        GeofenceSync.sync();
        GeofenceSync.getInstance();
        GeofenceSync.refresh();

        // Radius
        JSONObject meta = response.getJSONObject("meta");
        // getJSONArray, getJSONObject and getInt throw on a missing key. "actions", "signals",
        // "meta" and all three meta fields must be present, and a missing meta field throws after
        // actions, signals and syncs were already applied.
        if (meta != null) {
            // Search radius around the current location
            int radiusMeters = meta.getInt("radius_meters");
            // Distance the location has to change by to trigger a new nearby call
            int updateRadiusMeters = meta.getInt("radius_update_meters");
            // Time in minutes for locally cached nearby to expire
            int expiresInMinutes = meta.getInt("expires_in_minutes");

            // Only override settings with non-zero values
            if (updateRadiusMeters != 0)
                AppConfig.updateRadiusMeters = updateRadiusMeters;
            if (radiusMeters != 0)
                this.radiusMeters = radiusMeters;
            if (expiresInMinutes != 0)
                AppConfig.expiryMinutes = expiresInMinutes;
        }
    }

    /**
     * Call nearby with the given location and ranged beacons. A persisted response is used instead,
     * if it is fresh and close enough to the given location. Failed calls are retried.
     */
    public final void callNearby(RoxLocation loc, JSONArray beaconData, NearbyReason nearbyReason, int retries) {
        // nearbyReason must not be null, because name() is called on it.
        Logger.debug("Nearby - Calling nearby, reason: " + (nearbyReason.name()));

        // if location deactivated, suppress call
        if (!AppConfig.locationEnabled) {
            Logger.info("Not going to call nearby, location deactivated");
        } else {
            // Decide whether location is stale
            boolean useLoadedNearbyFromCache;

            // Check validity of loaded cache
            if (cachedJson == null || cachedLocation == null || cachedTime == 0) {
                Logger.debug("No nearby cache to load from");
                useLoadedNearbyFromCache = false;
            } else {
                Logger.debug("Loaded nearby cache available");
                // Check location distance
                if (loc == null) {
                    // No location to compare the cache against
                    useLoadedNearbyFromCache = false;
                } else {
                    // Found location from parameter, check distance
                    double distance = loc.distanceTo(cachedLocation);
                    // distanceTo returns metres. With updateRadiusMeters 200, a cache stored 250 m
                    // away is skipped.
                    if (distance > AppConfig.updateRadiusMeters) {
                        Logger.debug("Loaded nearby cache too distant from current location. Won't use. Distance: " + distance + " greater than " + AppConfig.updateRadiusMeters + " threshold");
                        useLoadedNearbyFromCache = false;
                    } else {
                        Logger.debug("Loaded nearby cache within threshold of " + AppConfig.updateRadiusMeters + " at " + distance);
                        long time = System.currentTimeMillis();
                        // Whole minutes, truncated. With expiryMinutes 15, an age of 15 min 59 s
                        // gives 15 and the cache is still used, while 16 min expires it.
                        long cacheStaleness = (time - cachedTime) / (1000 * 60);

                        // Check cache staleness
                        if (cacheStaleness > AppConfig.expiryMinutes) {
                            Logger.debug("Nearby cache has expired. " + cacheStaleness + " exceeds" + AppConfig.expiryMinutes + " threshold");
                            useLoadedNearbyFromCache = false;
                        } else {
                            Logger.debug("Nearby cache within time threshold of " + AppConfig.expiryMinutes + " at " + cacheStaleness);
                            useLoadedNearbyFromCache = true;
                        }
                    }
                }

            }

            // Use the loaded cache if it is fresh based on time and close based on location
            if (useLoadedNearbyFromCache) {
                // Handle the cached response
                try {
                    JSONObject json = new JSONObject(cachedJson);
                    handleResponse(json, loc);
                } catch (JSONException e) {
                    // cachedJson is dropped below even when parsing fails, so a bad persisted
                    // value is tried only once.
                    Logger.error("Couldn't handle persisted JSON nearby", e);
                }

                // Clear cached JSON so that it isn't used again
                cachedJson = null;
            } else {
                // Otherwise don't call again within a minute, unless forced
                if (nearbyReason != NearbyReason.FORCED && (lastCallTime != 0 && System.currentTimeMillis() - lastCallTime < 1000 * 60)) {
                    // Only successful or replayed responses set lastCallTime. A success 45 s ago
                    // blocks a non-forced call, and at 60 s it goes through. Failures never start
                    // the window, so retries pass unless a success came in between.
                    Logger.debug("Nearby was called < 1 minute ago. Won't call again");
                } else {
                    JSONObject postJson = new JSONObject();

                    try {
                        // Without a location the "loc" key is absent. updateLocation passes null
                        // beacons, and putOpt then omits ranged_beacons.
                        if (loc != null) {
                            // Put location in if available
                            postJson.putOpt("loc", loc.toJson());
                        }

                        // Put ranged_beacons in
                        postJson.putOpt("ranged_beacons", beaconData);

                        // Put reason in
                        postJson.putOpt("reason", nearbyReason);

                        // Set up an API call
                        ApiClient api = ApiClient.create();
                        f handler = new f() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    // The response is handled with the location the request was
                                    // made with, which becomes lastLocation.
                                    handleResponse(response, loc);
                                } catch (JSONException e) {
                                    Logger.error("Couldn't parse nearby response, json exception", e);
                                }
                            }

                            // Retry nearby after a delay
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                String responseMessage = responseString != null ? ": " + responseString : "";
                                String throwableMessage = throwable != null ? ": " + throwable.getLocalizedMessage() : "";

                                Logger.warn("Nearby failure " + statusCode + " : " + responseMessage + " :");
                                Logger.debug("Retries remaining: " + retries);
                                Logger.error("Throwable message: " + throwableMessage);


                                // A retry goes through callNearby again, including the location,
                                // cache and throttle checks. With retries 3 it waits 10, 20 and 30
                                // ms, for at most four requests.
                                final int triesLeft = retries - 1;

                                // Check if further retries are possible
                                if (triesLeft >= 0) {

                                    // Retry nearby after a delay of 30 - (retryNo * 10) milliseconds
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Retries resend the original location and beacon
                                            // data, not fresh readings.
                                            NearbyManager.this.callNearby(loc, beaconData, nearbyReason, triesLeft);
                                        }
                                    }, (30 - (triesLeft * 10)));
                                }
                            }
                        };

                        // Add the application and device ids
                        postJson.put("device_id", AppConfig.deviceId);
                        // put with a null value removes the key, so a missing id is omitted from
                        // the body.
                        postJson.put("application_id", AppConfig.applicationId);

                        // Create body
                        StringEntity entity = new StringEntity(postJson.toString());
                        entity.a("application/json");

                        // Fire nearby endpoint
                        Logger.debug("Nearby path: " + "https://app.sdk-backend.example/api/v5/beacons/nearby");
                        Logger.debug("Nearby PUT json: " + postJson.toString(4));

                        // Send
                        api.httpClient.b((Context) null, "https://app.sdk-backend.example/api/v5/beacons/nearby", entity, "application/json", handler);
                    } catch (JSONException e) {
                        Logger.error("Couldn't post requested nearby, json exception", e);
                    } catch (UnsupportedEncodingException e) {
                        Logger.error("Coudn't post requested nearby, encoding exception", e);
                    }
                }
            }
        }
    }

    /**
     * Method isn't synchronised
     */
    public static NearbyManager getInstance() {
        // When persistState is set, the first call reads shared preferences through
        // ELNOTECService.context. That context must be available before this runs.
        if (instance == null) {
            instance = new NearbyManager();
        }

        return instance;
    }

    /**
     * Update nearby when a beacon is detected, if allowed by feature flag
     *
     * @return true, if update went through
     */
    public final boolean updateBeacons(RoxLocation elnotecLocation, JSONArray ranged) {
        // true means callNearby was invoked. That call may still do nothing because of the
        // location switch or the throttle, or it may replay the cache.
        boolean nearbyUpdated = false;

        // Decide to call nearby or not, based on the feature flags
        if (!FeatureFlags.getInstance().isEnabled(FeatureFlags.Feature.NEARBY_BEACONS)) {
            Logger.debug("Nearby beacons feature is disabled, ignoring");
        } else {
            callNearby(elnotecLocation, ranged, NearbyReason.BEACONS, 3);
            nearbyUpdated = true;
        }

        return nearbyUpdated;
    }

    /**
     * Update nearby when location changes, if allowed by feature flag and the change of location exceeds the SDK's limit.
     *
     * @return true, if update went through
     */
    public final boolean updateLocation(RoxLocation location) {
        boolean nearbyUpdated = false;

        // Decide to call nearby or not, based on the location and its change, and the feature flags
        if (!FeatureFlags.getInstance().isEnabled(FeatureFlags.Feature.NEARBY_LOCATION)) {
            Logger.debug("Nearby location feature is disabled, ignoring");
            // Check if there was a previous successful update location
        } else if (this.lastLocation == null) {
            Logger.debug("No previous successful nearby, updating automatically.");
            // If there wasn't a previous successful update, perform one now
            callNearby(location, null, NearbyReason.LOCATION, 3);

            nearbyUpdated = true;
        } else {
            // Measured from the last successful nearby location. A change exactly equal to
            // updateRadiusMeters does not trigger a call.
            double distance = this.lastLocation.distanceTo(location);
            if (distance > AppConfig.updateRadiusMeters) {
                Logger.debug("Distance delta threshold met. Delta is " + distance + " threshold is " + AppConfig.updateRadiusMeters + ". Calling nearby");
                callNearby(location, null, NearbyReason.LOCATION, 3);
                nearbyUpdated = true;
            }
        }

        return nearbyUpdated;
    }

    /**
     * Enumeration used for specifying reasons that nearby is being requested
     */
    public enum NearbyReason {
        UNKNOWN(-1), BEACONS(0), TIMER(1), LOCATION(2), FORCED(3);
        private int code;

        NearbyReason(int code) {
            this.code = code;
        }
    }
}
