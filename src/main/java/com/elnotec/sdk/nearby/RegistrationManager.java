/*
 * Keeps one shared record of whether the device is registered and which alias it uses, plus a list
 * of prerequisite entries that can be serialized. The alias starts as the application id from
 * AppConfig, or "UNKNOWN" when that is missing. RegistrationHandler sets the registered flag and
 * alias from a server reply, applies config and feature flags, beacons and geo settings, then
 * pushes the current location to NearbyManager. SetAliasHandler adopts the requested alias only on
 * success, and RemoveAliasHandler falls back to the application id. Each alias handler reports its
 * outcome through the callback it was given.
 */
package com.elnotec.sdk.nearby;

import com.c.a.a.f;
import com.elnotec.sdk.config.ConfigFlags;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.model.Prerequisite;
import com.elnotec.sdk.regions.BeaconManager;
import com.elnotec.sdk.regions.sync.RegionSync;
import com.elnotec.sdk.settings.AppConfig;
import com.elnotec.sdk.settings.FeatureFlags;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.log.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the registration status and alias of the user
 */
public final class RegistrationManager {

    /**
     * Created lazily by getInstance and cleared by reset.
     */
    private static RegistrationManager instance = null;

    boolean registered = false;
    String alias = null;
    public ArrayList<Prerequisite> entries = new ArrayList<Prerequisite>();

    protected RegistrationManager() {
        loadAlias();
    }

    /**
     * After reset the next call builds a new instance, which reloads the alias and starts
     * unregistered with no entries.
     */
    public static RegistrationManager getInstance() {
        if (instance == null) instance = new RegistrationManager();
        return instance;
    }

    /**
     * Clears the shared instance
     */
    public static void reset() { instance = null; }

    final void loadAlias() {
        try {
            alias = AppConfig.getInstance().applicationId;
        } catch (MissingApplicationIdException e) {
            alias = "UNKNOWN";
        }
    }

    /**
     * Callers never get null: a registration reply without an "alias" key sets the field to null,
     * and this falls back to "UNKNOWN".
     */
    public final String getAlias() {
        return alias != null ? alias : "UNKNOWN";
    }

    /**
     * Entries are written in list order; an empty list gives an empty array.
     */
    public final JSONArray entriesToJson() {
        JSONArray array = new JSONArray();
        for (Prerequisite entry : entries) array.put(entry.toJson());
        return array;
    }

    public static final class RegistrationHandler extends f {
        final RegistrationManager manager;
        public RegistrationHandler(RegistrationManager manager) {this.manager = manager;}

        @Override
        public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // The flag is set before any parsing, so it stays true even if the rest of the reply
            // cannot be handled.
            manager.registered = true;
            Logger.debug("Registration success!");
            Logger.debug("Registration response: " + response.toString());
            manager.alias = response.optString("alias", (String)null);

            try {
                // optJSONObject returns null when "config_payload" is missing, so the beacon and
                // geo handling still run before the location update.
                JSONObject payload = response.optJSONObject("config_payload");
                if(payload != null) {
                    ConfigFlags.set(payload.optInt("o"));
                    int flags = payload.optInt("f");
                    // A value of 0, which includes a missing "f" key, leaves the current feature
                    // flags unchanged instead of clearing them.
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
                    // Beacons are loaded first so that the sync and cleanup that follow work on
                    // the new set.
                    BeaconManager.getInstance().loadBeacons(beacons);
                    RegionSync.sync();
                    RegionSync.cleanup();
                }

                try {
                    // If the application id is missing, AppConfig cannot be obtained and all geo
                    // settings are skipped.
                    AppConfig appConfig = AppConfig.getInstance();

                    try {
                        // get throws JSONException when "geo" is absent, which the matching catch
                        // absorbs. Each of the three values is then read in its own try, so a
                        // missing one keeps the existing AppConfig value and does not block the
                        // others.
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
                // A JSONException not handled by the inner catches ends this block early, but the
                // location update below still runs.
                Logger.error("Couldn\'t handle registration response, json exception", e);
            }

            // Runs last so NearbyManager sees the config, beacons and geo settings just applied;
            // with no known location the update is skipped.
            RoxLocation currentLocation = LocationManager.getInstance().getRoxLocation();
            if(currentLocation != null) {
                NearbyManager.getInstance().updateLocation(currentLocation);
            }

        }

        @Override
        public final void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            // Any failure marks the device unregistered, undoing an earlier success.
            manager.registered = false;
            if(headers != null) {
                Logger.error("Headers:");

                for(int i = 0; i < headers.length; ++i) {
                    Logger.error(headers[i].c() + ", " + headers[i].d());
                }
            }

            // The ": " separator is added only when text follows, so an absent response or
            // throwable leaves no dangling separator in the log.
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

    public static final class SetAliasHandler extends f {
        final RegistrationManager manager;
        final String newAlias;
        final ELNOTECStatusCallback callback;
        public SetAliasHandler(RegistrationManager manager, String newAlias, ELNOTECStatusCallback callback) {this.manager = manager;this.newAlias = newAlias;this.callback = callback;}


        @Override
        public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            Logger.debug("Set alias success!");
            Logger.debug("Set alias response: " + response.toString());
            // The alias changes only after the server accepts it. The callback must not be null,
            // as it is called without a check.
            manager.alias = newAlias;
            callback.onSuccess("Alias successfully set to: " + manager.alias);
        }

        @Override
        public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            String responseMessage = "";
            if(response != null) {
                responseMessage = ": " + response.toString();
            }

            String throwableMessage = "";
            if(throwable != null) {
                throwableMessage = ": " + throwable.getLocalizedMessage();
            }

            Logger.info("Set alias failure " + statusCode + responseMessage);
            Logger.error("Set alias failure throwable: " + throwableMessage);
            // On failure the alias is left unchanged, and the message reports both the rejected
            // value and the one still in use.
            callback.onFailure("Failed to set alias: " + newAlias + ". Current alias is: " + manager.alias);
        }
    }

    public static final class RemoveAliasHandler extends f {
        final RegistrationManager manager;
        final ELNOTECStatusCallback callback;

        public RemoveAliasHandler(RegistrationManager manager, ELNOTECStatusCallback callback) {this.manager = manager;this.callback = callback;}

        @Override
        public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            Logger.debug("Remove alias success!");
            Logger.debug("Remove alias response: " + response.toString());
            // Reloading resets the alias to the application id, or to "UNKNOWN" when none is
            // configured.
            manager.loadAlias();
            callback.onSuccess("Alias set to: " + manager.alias);
        }

        @Override
        public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            String responseMessage = "";
            if(response != null) {
                responseMessage = ": " + response.toString();
            }

            String throwableMessage = "";
            if(throwable != null) {
                throwableMessage = ": " + throwable.getLocalizedMessage();
            }

            Logger.info("Set alias failure " + statusCode + responseMessage);
            Logger.error("Set alias failure throwable: " + throwableMessage);
            // The alias is not touched, so the message reports the one still in use.
            callback.onFailure("Failed to remove alias. Current alias is: " + manager.alias);
        }
    }
}
