package com.garrotor.advert.config;

import java.util.List;

/**
 * Config object for settings.
 */
public class SettingsCollector extends Collector {

    private boolean timezone;   // Enabled if "settings_timezone=1"
    private boolean bluetooth;   // Enabled if "settings_bluetooth=1"
    private boolean locationEnabled;   // Enabled if "settings_locationenabledglobal=1"
    private boolean language;   // Enabled if "settings_language=1"
    private boolean region;   // Enabled if "settings_region=1"
    private boolean proxy;   // Enabled if "settings_proxy=1"

    SettingsCollector(List<String> containerNames, List<String> configNames) {
        super(containerNames, configNames);
    }

    @Override
    String getCategory() {
        return "settings";
    }

    @Override
    void load() {
        timezone = isEnabled("settings_timezone");
        bluetooth = isEnabled("settings_bluetooth");
        // The key ends in 'global' even though the field does not, so a rename must keep the key
        // as it is.
        locationEnabled = isEnabled("settings_locationenabledglobal");
        language = isEnabled("settings_language");
        region = isEnabled("settings_region");
        proxy = isEnabled("settings_proxy");
    }

    public boolean getTimezone() {
        return timezone;
    }

    public boolean getBluetooth() {
        return bluetooth;
    }

    public boolean getLocationEnabled() {
        return locationEnabled;
    }

    public boolean getLanguage() {
        return language;
    }

    public boolean getRegion() {
        return region;
    }

    public boolean getProxy() {
        return proxy;
    }

    @Override
    @SuppressWarnings("all")
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        // Exact class match keeps a subclass from equaling a SettingsCollector.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        // Inherited Collector state must match before the six flags are compared.
        if (!super.equals(object)) {
            return false;
        }

        SettingsCollector that = (SettingsCollector) object;

        return timezone == that.timezone && bluetooth == that.bluetooth && locationEnabled == that.locationEnabled
                && language == that.language && region == that.region && proxy == that.proxy;
    }

    @Override
    public int hashCode() {
        // Starts from the Collector hash, then folds in each flag as 1 or 0 with a multiplier of
        // 31.
        int result = super.hashCode();
        result = 31 * result + (timezone ? 1 : 0);
        result = 31 * result + (bluetooth ? 1 : 0);
        result = 31 * result + (locationEnabled ? 1 : 0);
        result = 31 * result + (language ? 1 : 0);
        result = 31 * result + (region ? 1 : 0);
        result = 31 * result + (proxy ? 1 : 0);
        return result;
    }
}
