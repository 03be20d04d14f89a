/*
 * Builds HttpURLConnection objects for GET and POST without connecting them. Each factory opens
 * the URL, applies a RequestConfig (one timeout for both connect and read, plus the SDK user
 * agent), then sets the method and the input or output flag. The caller does the connecting and
 * reading. The secure variants cast the opened connection to HttpsURLConnection, so they need an
 * https URL.
 */
package com.garrotor.advert.mraid;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helper for HTTP requests.
 */
public class HttpUtils {

    /**
     * Cookie handling policies
     */
    public enum CookiePolicyMode {
        /**
         * Cookies are accepted from any origin.
         */
        ACCEPT_ALL,
        /**
         * All cookies are denied.
         */
        ACCEPT_NONE,
        /**
         * Only cookies from the original server are accepted.
         */
        ACCEPT_ORIGINAL_SERVER
    }

    /**
     * Configuration of HTTP request.
     */
    public static class RequestConfig {
        /**
         * Defaults to 30000 ms, which is applied to both the connect timeout and the read timeout.
         */
        public int timeoutMillis = 30000;
        public CookiePolicyMode cookiePolicy = CookiePolicyMode.ACCEPT_ORIGINAL_SERVER;
    }

    private static CookiePolicy toCookiePolicy(CookiePolicyMode mode) {
        final CookiePolicy cookiePolicy;
        switch (mode) {
            case ACCEPT_ALL:
                cookiePolicy = CookiePolicy.ACCEPT_ALL;
                break;
            case ACCEPT_NONE:
                cookiePolicy = CookiePolicy.ACCEPT_NONE;
                break;
            case ACCEPT_ORIGINAL_SERVER:
                cookiePolicy = CookiePolicy.ACCEPT_ORIGINAL_SERVER;
                break;
            // No current constant reaches this branch; it only keeps the variable assigned. A null
            // mode throws NullPointerException at the switch.
            default:
                cookiePolicy = CookiePolicy.ACCEPT_ORIGINAL_SERVER;
        }
        return cookiePolicy;
    }

    private static HttpURLConnection openHttp(String url, RequestConfig config) throws IOException {
        URL     theUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) theUrl.openConnection();
        applyConfig(connection, config);
        return connection;
    }

    private static HttpsURLConnection openHttps(String url, RequestConfig config) throws IOException {
        URL     theUrl = new URL(url);
        // For a plain http URL this cast throws ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) theUrl.openConnection();
        applyConfig(connection, config);
        return connection;
    }

    /**
     * Uses a fresh default RequestConfig: a 30 s timeout and ACCEPT_ORIGINAL_SERVER.
     */
    public static HttpURLConnection createGet(String url) throws IOException {
        final HttpURLConnection connection = openHttp(url, new RequestConfig());
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        return connection;
    }

    public static HttpURLConnection createGetWithConfig(String url, RequestConfig config) throws IOException {
        final HttpURLConnection connection = openHttp(url, config);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        return connection;
    }

    public static HttpURLConnection createSecureGet(String url, RequestConfig config) throws IOException {
        final HttpsURLConnection connection = openHttps(url, config);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        return connection;
    }

    /**
     * Enables output so the caller can write a request body before reading the response.
     */
    public static HttpURLConnection createPost(String url, RequestConfig config) throws IOException {
        final HttpURLConnection connection = openHttp(url, config);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        return connection;
    }

    public static HttpsURLConnection createSecurePost(String url, RequestConfig config) throws IOException {
        final HttpsURLConnection connection = openHttps(url, config);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        return connection;
    }

    private static void applyConfig(HttpURLConnection connection, RequestConfig config) {
        final CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(toCookiePolicy(config.cookiePolicy));
        // One value serves both limits. With 30000, connecting may take up to 30 s, and each read
        // may wait up to 30 s.
        connection.setConnectTimeout(config.timeoutMillis);
        connection.setReadTimeout(config.timeoutMillis);
        connection.setRequestProperty("User-Agent", AdUtils.getUserAgent());
    }

    /**
     * Returns null when the header is absent or when any exception is thrown. Reading a header may
     * make the connection connect first.
     */
    public static String readHeader(URLConnection connection, String headerName) {

        String value = null;

        try {
            value = connection.getHeaderField(headerName);
        } catch (Exception e) {
            AdLog.warn("getHeaderField: " + e.getMessage());
        }

        return value;
    }
}
