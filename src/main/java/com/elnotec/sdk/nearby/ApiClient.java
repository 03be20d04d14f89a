/*
 * Builds JSON request bodies, adds the device and application IDs from AppConfig, and passes them
 * to the client held in httpClient together with a JSON content type and a callback handler. Each
 * instance makes its own client and gives it a socket factory built from a BKS trust store in the
 * raw resources, so ELNOTECService.context must be set before create() runs. postWebhook retries
 * by calling itself again from its failure callback with one fewer try. buildUrl fills
 * placeholders in a path template and prefixes the host.
 */
package com.elnotec.sdk.nearby;

import android.content.Context;

import com.c.a.a.f;
import com.elnotec.R;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.config.AppConfig;
import com.elnotec.system.logging.Logger;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiClient is used to access the REST API's in the backend using an http client
 */
public final class ApiClient {
    // Http client
    public com.c.a.a.a httpClient;

    // Hostname of server
    private final String baseUrl = "https://app.sdk-backend.example";
    private final String stagingUrl = "https://staging.sdk-backend.example";

    private final String rootUrl = "https://app.sdk-backend.example";

    // API version path
    private final String apiVersionPath = "/api/v3";

    /**
     * Use static constructor
     */
    protected ApiClient() {
        // Create the http client
        this.httpClient = new com.c.a.a.a();

        // Add key store for SSL
        this.httpClient.a(loadSocketFactory());
    }

    /**
     * Static API client construction method
     */
    public static ApiClient create() {
        // Each call builds a new client and reloads the trust store from resources.
        return new ApiClient();
    }

    /**
     * Send logs to the logs endpoint
     *
     * @throws JSONException
     * @throws UnsupportedEncodingException
     */
    public final void sendLogs(JSONObject params, com.c.a.a.c handler) throws JSONException, UnsupportedEncodingException {
        // Add ID's
        params.put("device_id", AppConfig.deviceId);
        // put mutates the caller's object, so these IDs stay in params after the call and replace
        // any existing values under the same keys.
        params.put("application_id", AppConfig.applicationId);

        StringEntity entity = new StringEntity(params.toString());
        entity.a("application/json");

        // Fire logs endpoint
        Logger.debug("Logs path: " + "https://api.sdk-backend.example/api/v4/beacons/logs");
        Logger.debug("Logs POST json: " + params.toString(4));

        // The pretty-printed JSON is logged one line per call, so a large body is not packed into
        // a single log entry.
        for (String part : params.toString(4).split("\n"))
            Logger.verbose(part);

        this.httpClient.a((Context) null, "https://api.sdk-backend.example/api/v4/beacons/logs", entity, "application/json", handler);
    }

    /**
     * Post to a webhook, retrying on failure
     *
     * @throws JSONException
     * @throws UnsupportedEncodingException
     */
    public final void postWebhook(final URL url, final JSONObject params, final int retries, final f handler) throws JSONException, UnsupportedEncodingException {
        // Add ID's
        params.put("device_id", AppConfig.deviceId);
        params.put("application_id", AppConfig.applicationId);
        // Add alias if available
        params.putOpt("alias", RegistrationManager.getInstance().getAlias());

        StringEntity entity = new StringEntity(params.toString());
        entity.a("application/json");

        Logger.debug("Webhook path: " + url.toString());
        Logger.debug("Webhook POST json: " + params.toString(4));

        this.httpClient.a((Context) null, url.toString(), entity, "application/json", new f() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                handler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                // errorResponse can be null on failure, so it is checked before toString is
                // called.
                Logger.warn("Webhook post failure" + statusCode + " : " + ((errorResponse != null) ? errorResponse.toString() : "errorResponse is null"));

                // Decrement retry counter
                int triesLeft = retries - 1;

                // If no more tries, actually fail for real. Otherwise, retry.
                if (triesLeft == 0) {
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
                } else {
                    try {
                        // params already holds the IDs from the first attempt; put replaces them,
                        // so no duplicate keys build up across retries.
                        postWebhook(url, params, triesLeft, handler);
                    } catch (Exception e) {
                        Logger.error("Failed to retry posting webhook", e);
                        // A retry that throws while building its request still reports the last
                        // failure to the caller's handler.
                        handler.onFailure(statusCode, headers, throwable, errorResponse);
                    }
                }
            }
        });
    }

    public static String buildUrl(String pathString) {
        // Get details from SDK
        String deviceId = (AppConfig.deviceId != null) ? AppConfig.deviceId : "";
        String applicationId = (AppConfig.applicationId != null) ? AppConfig.applicationId : "";

        try {
            pathString = pathString
                    .replace("<device_id>", URLEncoder.encode(deviceId, "UTF-8"))
                    .replace("<application_id>", URLEncoder.encode(applicationId, "UTF-8"))
                    .replace("<api_root>", "/api/v3");
        } catch (UnsupportedEncodingException e) {
            Logger.error("Can't use UTF-8!", e);

            // Callers receive null here and must check for it before using the URL.
            return null;
        }

        // Return full URL
        return "https://app.sdk-backend.example" + pathString;
    }

    /**
     * Load the SSL trust store
     */
    private static SSLSocketFactory loadSocketFactory() {
        try {
            KeyStore trustStore = KeyStore.getInstance("BKS");
            InputStream is = ELNOTECService.context.getResources().openRawResource(R.raw.roxstore);
            try {
                trustStore.load(is, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                // Closing in finally releases the resource stream whether load succeeds or throws.
                is.close();
            }
            return new SSLSocketFactory(trustStore);
        } catch (Exception e) {
            // AssertionError is an Error, not an Exception, so any trust store failure passes
            // through catch (Exception) blocks and makes the constructor fail.
            throw new AssertionError(e);
        }
    }
}
