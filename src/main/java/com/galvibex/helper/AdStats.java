/*
 * Holds a single AdStats instance whose map of named AtomicLong counters tallies requests and
 * failures per ad network, filled only while debugEnabled is set.
 */
package com.galvibex.helper;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AdStats {
    public static boolean debugEnabled = false;
    public static String logTag = "AdsLogger";
    private static AdStats instance = new AdStats();
    /**
     * The key set is fixed by resetCounters. Values are AtomicLong so each count can be bumped in
     * place without replacing its map entry.
     */
    HashMap<String, AtomicLong> counters = new HashMap<String, AtomicLong>();

    private AdStats() {
        resetCounters();
    }

    public void resetCounters() {
        // With debugEnabled false this does nothing at all: existing entries are neither cleared
        // nor zeroed.
        if (debugEnabled) {
            counters.clear();
            counters.put("requests_count", new AtomicLong(0));
            counters.put("admarvel_count", new AtomicLong(0));
            counters.put("verve_count", new AtomicLong(0));
            counters.put("admob_count", new AtomicLong(0));

            counters.put("fail_count", new AtomicLong(0));
            counters.put("admarvel_fail_count", new AtomicLong(0));
            counters.put("verve_fail_count", new AtomicLong(0));
            counters.put("admob_fail_count", new AtomicLong(0));
        }
    }

}
