package com.garrotor.advert.config;

import android.text.TextUtils;

import com.garrotor.advert.mraid.AdLog;

import java.util.Locale;

/**
 * Helper methods for parsing config values and time durations.
 */
class ValueParser {

    /**
     * Only the value "1" gives true. Any other non-empty value gives false, and a missing or empty
     * value gives def.
     */
    static boolean getBoolean(String s, String n, boolean def) {
        String key_v = lookupValue(s, n);
        if (!TextUtils.isEmpty(key_v)) {
            return "1".equals(key_v);
        }
        return def;
    }

    private static String getValue(String s, String n, boolean lower) {
        return findValue(s, n, lower, false);
    }

    /**
     * Looks up the value of {@code itemName} in a comma separated list of {@code key=value} pairs.
     */
    static String findValue(String s, String itemName, boolean lowerCase, boolean ignoreCase) {
        String value = null;
        if (!TextUtils.isEmpty(s)) {
            if (lowerCase) {
                s = s.toLowerCase(Locale.getDefault());
            }

            // Commas may have spaces around them. "a=1 , b = 0" splits into "a=1" and "b = 0".
            String[] keys = s.split("\\s*,\\s*");
            if (keys.length > 0) {
                for (String key : keys) {
                    // Entries without exactly one '=' are skipped. "a=" splits into a single part,
                    // and so does "a=b=c" fail the check with three parts.
                    String[] p = key.split("\\s*=\\s*");
                    if (p.length == 2) {
                        // The first entry whose key matches wins, and later duplicates are
                        // ignored.
                        if (ignoreCase) {
                            if (itemName.equalsIgnoreCase(p[0])) {
                                value = p[1];
                                break;
                            }
                        } else {
                            if (itemName.equals(p[0])) {
                                value = p[1];
                                break;
                            }
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * Because the whole string is lowercased while n is compared exactly, n must already be
     * lowercase to match.
     */
    private static String lookupValue(String s, String n) {
        // The config string is lowercased before matching.
        return getValue(s, n, true);
    }

    private static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException x) {
            AdLog.info(String.format("Cannot convert to Long: %s, message: %s", s, x.getMessage()));
            return def;
        }
    }

    private static long parseLongTimes(String s, long def, long units) {
        try {
            return Long.parseLong(s) * units;
        } catch (NumberFormatException x) {
            AdLog.info(String.format("Cannot convert to Long: %s, message: %s", s, x.getMessage()));
            return def;
        }
    }

    /**
     * A null or empty s returns def without logging.
     */
    static int parseInt(String s, int def) {
        if (!TextUtils.isEmpty(s)) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException x) {
                AdLog.info(String.format("Cannot convert to Long: %s, message: %s", s, x.getMessage()));
            }
        }
        return def;

    }

    /**
     * Bare numbers are taken as minutes, so "10" gives 600000 ms.
     */
    static long getDurationInMinutes(String s, String itemName, long def) {
        return getDuration(s, itemName, def, 60000L);
    }

    /**
     * The key is matched ignoring case, and the value keeps its case.
     */
    static long getDuration(String strvalue, String itemName, long def, long defUnits) {
        return parseDuration(findValue(strvalue, itemName, false, true), def, defUnits);
    }

    /**
     * A missing key leaves value null. Long.parseLong then throws NumberFormatException, so def is
     * returned.
     */
    static long getLongValue(String strvalue, String itemName, long def) {
        String value = findValue(strvalue, itemName, false, true);
        if (value != null) {
            // Check whether "-" is present as first character
            boolean negative = value.trim().startsWith("-");
            // Every character other than a digit or '.' is dropped, so "abc12" gives 12. A
            // remaining '.' makes parsing fail and return def.
            value = value.replaceAll("[^\\d.]", "");
            if (negative) {
                value = "-" + value;
            }
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException x) {
            AdLog.info(String.format("Cannot convert to Long: %s, message: %s", value, x.getMessage()));
            return def;
        }

    }

    /**
     * An unrecognised unit returns default_units. Note that "m" means minutes, not months.
     */
    private static long getUnitMillis(String unit, long default_units) {
        long t = default_units;

        switch (unit) {
            case "s":
            case "sec":
            case "secs":
            case "second":
            case "seconds":
                t = 1000L;
                break;

            case "m":
            case "min":
            case "mins":
            case "minute":
            case "minutes":
                t = 60000L;
                break;

            case "h":
            case "hour":
            case "hours":
                t = 3600000L;
                break;

            case "d":
            case "day":
            case "days":
                t = 86400000L;
                break;

            case "w":
            case "week":
            case "weeks":
                t = 604800000L;
                break;

            // A month counts as 30 days: 30 × 86400000 = 2592000000 ms.
            case "month":
            case "months":
                t = 2592000000L;
                break;

            default:
                break;
        }

        return t;
    }

    private static long parseDuration(String v, long def, long units) {

        if (!TextUtils.isEmpty(v)) {

            String[] mapping = new String[]{"s", "sec", "secs", "second", "seconds",
                    "m", "min", "mins", "minute", "minutes",
                    "h", "hour", "hours",
                    "d", "day", "days",
                    "w", "week", "weeks",
                    "month", "months"};

            // Whatever is left after removing the digits is the unit. "5 min" leaves "min", giving
            // 5 × 60000 = 300000 ms.
            String s = v.replaceAll("\\d+", "").trim();

            for (String m : mapping) {
                if (s.equalsIgnoreCase(m)) {
                    return parseLong(v.replaceAll("[^\\d.]", ""), def) * getUnitMillis(m, units);
                }
            }

            // No unit, or an unrecognised one, falls back to units. "90" gives 90 × units, and
            // "5x" gives 5 × units.
            return parseLongTimes(v.replaceAll("[^\\d.]", ""), def, units);
        }

        return def;
    }
}
