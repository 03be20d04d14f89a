// Stand-in for the HockeyApp crash manager (crash collection and upload). No crash reports are
// collected or sent, so registering finds none and does nothing.
package com.lantator.net.hockeyapp.android;

import android.app.Activity;

public class CrashManager {

    public static void register(Activity activity, String appIdentifier, CrashManagerListener listener, String userId) {
    }
}
