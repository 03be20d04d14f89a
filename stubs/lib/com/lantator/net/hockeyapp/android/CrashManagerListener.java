// Stand-in for the HockeyApp crash manager: the app's callbacks for found crash reports.
package com.lantator.net.hockeyapp.android;

public abstract class CrashManagerListener {

    /** Whether found crash reports are sent without asking. */
    public Boolean onCrashesFound() {
        return false;
    }
}
