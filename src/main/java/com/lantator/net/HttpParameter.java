package com.lantator.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A name/value parameter of an HTTP request, as used for OAuth signatures (OAuthKeys) and query
 * strings. Sorted by name, then by value. It only holds text values, never a file.
 */
public class HttpParameter implements Comparable<HttpParameter> {

    private final String name;
    private final String value;

    public HttpParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public HttpParameter(String name, long value) {
        this(name, String.valueOf(value));
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isFile() {
        return false;
    }

    public static boolean containsFile(HttpParameter[] params) {
        if (params == null) return false;
        for (HttpParameter param : params) {
            if (param != null && param.isFile()) return true;
        }
        return false;
    }

    /**
     * Joins the parameters as name=value pairs with '&', both URL-encoded (UTF-8). Empty slots of
     * the array are skipped.
     */
    public static String encodeParameters(HttpParameter[] params) {
        StringBuilder buf = new StringBuilder();
        if (params == null) return "";
        for (HttpParameter param : params) {
            if (param == null) continue;
            if (buf.length() != 0) buf.append('&');
            buf.append(encode(param.name)).append('=').append(encode(param.value));
        }
        return buf.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    @Override
    public int compareTo(HttpParameter another) {
        int c = name.compareTo(another.name);
        return c != 0 ? c : value.compareTo(another.value);
    }
}
