/*
 * Static logging facade whose overloads pass only the message text to DebugLog.log and drop the
 * tag and any Throwable. Tagless overloads forward to their tagged forms with the default tag
 * "adcell". debug without a Throwable and trace do nothing, so those messages are discarded.
 */
package com.garrotor.advert.mraid;

import com.garrotor.advert.DebugLog;

import java.io.IOException;
import java.io.InputStream;

public class AdLog {
    public static void info(String message) {
        info("adcell", message);
    }

    /**
     * The tag is accepted for call compatibility but never reaches the log output.
     */
    public static void info(String tag, String message) {
        DebugLog.log(message);
    }

    public static void info(String message, Throwable t) {
        info("adcell", message, t);
    }

    public static void info(String tag, String message, Throwable t) {
        DebugLog.log(message);
    }

    public static void debug(String message, Throwable t) {
        debug("adcell", message, t);
    }

    public static void debug(String tag, String message, Throwable t) {
        DebugLog.log(message);
    }

    public static void debug(String message) {
        debug("adcell", message);
    }

    /**
     * Empty, so debug(message) and debug(tag, message) log nothing.
     */
    public static void debug(String tag, String message) {
    }

    public static void warn(String message) {
        warn("adcell", message);
    }

    public static void warn(String tag, String message) {
        DebugLog.log(message);
    }


    public static void trace(String message) {
    }


    /**
     * Fixed to false, so callers that check it always see logging reported as off.
     */
    public static boolean isEnabled() {
        return false;
    }

    /**
     * Returns the same stream unchanged and never reads from it.
     */
    public static InputStream wrapStream(String s, InputStream inputStream) throws IOException {
        return inputStream;
    }
}
