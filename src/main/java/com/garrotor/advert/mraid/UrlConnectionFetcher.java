/*
 * Runs one prepared HttpURLConnection and reports the outcome through a Listener chosen by status
 * code or exception. 2xx codes other than 204 and 205 go to onSuccess. 204 and 205 go to
 * onBadResponse. Every other code goes to onFailure, and thrown exceptions go to onError. The
 * connection's input stream is then closed when it can be opened, and the connection is always
 * disconnected.
 */
package com.garrotor.advert.mraid;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class UrlConnectionFetcher {

    public interface Listener {
        void onSuccess(URLConnection connection);

        void onFailure(URLConnection connection, Exception ex);

        void onBadResponse(URLConnection connection, Exception ex);

        void onError(final Exception e);
    }

    private final Listener callback;
    private final HttpURLConnection connection;

    public UrlConnectionFetcher(Listener callback, HttpURLConnection connection) {
        this.callback = callback;
        this.connection = connection;
    }

    protected boolean isValidResponseCode(final int responseCode) {
        // 204 No Content and 205 Reset Content are handled first. They never reach onSuccess, even
        // though they are 2xx codes.
        return responseCode != HttpURLConnection.HTTP_NO_CONTENT && responseCode != HttpURLConnection.HTTP_RESET;
    }

    public void execute() throws IOException {
        try {
            AdLog.info("Requesting: " + connection.getURL().toString());

            final int responseCode = connection.getResponseCode();

            if (isValidResponseCode(responseCode)) {
                // Accepts 200 through 299. Example: 200 goes to onSuccess, while 404 or 301 goes
                // to onFailure.
                if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                    callback.onSuccess(connection);
                    // Logged after the callback returns. If the callback throws, the catch below
                    // sends the exception to onError instead.
                    AdLog.info("Got response " + responseCode);
                } else {
                    callback.onFailure(connection,
                            new Exception("invalid request"));
                    AdLog.info("Ad request failed with status " + responseCode);
                }
            } else {
                AdLog.info("Got response " + responseCode + ", no content response");
                callback.onBadResponse(connection, new Exception("bad response"));
            }

        } catch (InterruptedIOException e) {
            // Interrupted or timed-out I/O goes to onError without the proxy log line written for
            // other exceptions.
            callback.onError(e);
        } catch (Exception e) {
            // Any other exception, including a null connection or a callback failure, is logged
            // and passed to onError.
            AdLog.info("Ad request failed through proxy");
            callback.onError(e);
        } finally {
            // The connection is closed on every path. getInputStream throws on error statuses;
            // that IOException is only logged before the disconnect.
            if (connection != null) {
                try {
                    // Be sure that all content have been consumed
                    if (connection.getInputStream() != null) {
                        connection.getInputStream().close();
                    }
                } catch (IOException e) {
                    AdLog.info("Failed to consume content", e);
                }
                connection.disconnect();
            }
        }
    }
}
