/*
 * Process-wide boolean switch that starts off. Writes are limited to this package, while anyone
 * may read it. Both accessors are synchronized, so a value set on one thread is seen on the
 * others.
 */
package com.garrotor.advert.mraid;

public class StaticFlag {
    private static boolean enabled = false;

    static synchronized void setEnabled(boolean enabled) {
        StaticFlag.enabled = enabled;
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }
}
