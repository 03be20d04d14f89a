package com.garrotor.advert.config;

import java.util.List;

/**
 * Config object for session settings.
 */
public class SessionCollector extends Collector {

    SessionCollector(List<String> containerNames, List<String> configNames) {
        super(containerNames, configNames);
    }

    @Override
    String getCategory() {
        return "sessions";
    }

    @Override
    void load() {
        // No session-specific params to load.
    }

    @Override
    @SuppressWarnings("all")
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        // With no fields of its own, equality rests entirely on the Collector part.
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
