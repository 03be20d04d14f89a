package com.elnotec.sdk.nearby;

import com.c.a.a.f;
import com.elnotec.sdk.config.ConfigFlags;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.regions.BeaconManager;
import com.elnotec.sdk.regions.sync.RegionSync;
import com.elnotec.sdk.settings.AppConfig;
import com.elnotec.sdk.settings.FeatureFlags;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.log.Logger;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationManager$1 extends f {
    final RegistrationManager manager;
    public RegistrationManager$1(RegistrationManager manager) {this.manager = manager;}

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Set before any parsing, so a response that fails to parse still counts as registered.
        manager.registered = true;
        Logger.debug("Registration success!");
        Logger.debug("Registration response: " + response.toString());
        // A response without "alias" sets the alias to null, not to the application id.
        manager.alias = response.optString("alias", (String)null);

        try {
            // optJSONObject returns null when "config_payload" is missing, so the beacon and
            // geo handling still run before the location update.
            JSONObject payload = response.optJSONObject("config_payload");
            if(payload != null) {
                ConfigFlags.set(payload.optInt("o"));
                int flags = payload.optInt("f");
                // A zero bitmap leaves the current feature flags unchanged; it does not clear
                // them.
                if(flags == 0) {
                    Logger.debug("No feature flags to process");
                } else {
                    FeatureFlags featureFlags = FeatureFlags.getInstance();
                    Logger.debug("Updating feature flags with bitmap: " + flags);
                    featureFlags.flags = flags;
                    featureFlags.apply();
                }
            } else {
                Logger.debug("No payload found to process, bailing");
            }

            JSONObject beacons = response.optJSONObject("beacons");
            if(beacons != null) {
                BeaconManager.getInstance().loadBeacons(beacons);
                // Sync and cleanup run only when the response carries beacons, and only after they
                // are loaded.
                RegionSync.sync();
                RegionSync.cleanup();
            }

            try {
                AppConfig appConfig = AppConfig.getInstance();

                try {
                    // Each geo value is read in its own try, so a missing key leaves that
                    // AppConfig field as it was while the others still update.
                    JSONObject geo = (JSONObject)response.get("geo");

                    try {
                        appConfig.accuracy = geo.getDouble("accuracy");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        appConfig.maxAge = geo.getDouble("max_age");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        appConfig.actionable = geo.getDouble("actionable");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    // No geo settings in the response
                }
            } catch (MissingApplicationIdException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            Logger.error("Couldn\'t handle registration response, json exception", e);
        }

        // Runs even after a parse failure. It is skipped only when no location is known yet.
        RoxLocation currentLocation = LocationManager.getInstance().getRoxLocation();
        if(currentLocation != null) {
            NearbyManager.getInstance().updateLocation(currentLocation);
        }

    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
        // A failure clears the registered flag, even after an earlier success.
        manager.registered = false;
        if(headers != null) {
            Logger.error("Headers:");

            for(int body = 0; body < headers.length; ++body) {
                Logger.error(headers[body].c() + ", " + headers[body].d());
            }
        }

        String responseMessage = "";
        if(response != null) {
            responseMessage = ": " + response;
        }

        String throwableMessage = "";
        if(throwable != null) {
            throwableMessage = ": " + throwable.getLocalizedMessage();
        }

        Logger.warn("Registration failure " + statusCode + responseMessage);
        Logger.debug("Registration failure throwable " + throwableMessage);
    }
}
