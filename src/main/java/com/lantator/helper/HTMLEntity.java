package com.lantator.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTML entities that occur in tweet texts, mapped to the characters they stand for.
 */
public class HTMLEntity {

    public static final Map<String, String> escapeEntityMap = new HashMap<String, String>();

    static {
        escapeEntityMap.put("&amp;", "&");
        escapeEntityMap.put("&lt;", "<");
        escapeEntityMap.put("&gt;", ">");
        escapeEntityMap.put("&quot;", "\"");
        escapeEntityMap.put("&apos;", "'");
        escapeEntityMap.put("&#39;", "'");
        escapeEntityMap.put("&nbsp;", "\u00a0");
    }
}
