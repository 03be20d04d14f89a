package com.elnotec.sdk.nearby;

import com.elnotec.sdk.model.Prerequisite;
import com.elnotec.sdk.settings.AppConfig;
import com.elnotec.system.exceptions.MissingApplicationIdException;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Holds the registration status and alias of the user
 */
public final class RegistrationManager {

    private static RegistrationManager instance = null;

    boolean registered = false;
    String alias = null;
    public ArrayList<Prerequisite> entries = new ArrayList<Prerequisite>();

    protected RegistrationManager() {
        loadAlias();
    }

    public static RegistrationManager getInstance() {
        if (instance == null) instance = new RegistrationManager();
        return instance;
    }

    /**
     * Clears the shared instance
     */
    public static void reset() { instance = null; }

    /**
     * Falls back to "UNKNOWN" when AppConfig throws MissingApplicationIdException. Remove-alias
     * calls this again to restore the application id as the default.
     */
    final void loadAlias() {
        try {
            alias = AppConfig.getInstance().applicationId;
        } catch (MissingApplicationIdException e) {
            alias = "UNKNOWN";
        }
    }

    public final String getAlias() {
        // The alias can be null after a registration response without "alias", so callers get
        // "UNKNOWN" instead of null.
        return alias != null ? alias : "UNKNOWN";
    }

    public final JSONArray entriesToJson() {
        JSONArray array = new JSONArray();
        for (Prerequisite entry : entries) array.put(entry.toJson());
        return array;
    }
}
