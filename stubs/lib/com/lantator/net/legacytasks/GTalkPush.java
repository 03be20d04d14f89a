// Stand-in for Google Talk (an outside XMPP service, shut down): instead of setting the user's
// chat status, it records and logs the status it was given.
package com.lantator.net.legacytasks;

import android.util.Log;

public class GTalkPush {

    /** The last status sent, for tests. */
    public static String lastStatus;

    public static void sendStatusUpdate(String user, String password, String text) {
        lastStatus = text;
        Log.i("GTalkPush", "status of " + user + ": " + text);
    }
}
