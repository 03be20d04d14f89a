/*
 * AsyncTask that reports a JavaScript error string as the query of a GET request on a background
 * thread. It then logs on the main thread whether the response code was 200.
 */
package com.garrotor.advert.mraid;

import android.os.AsyncTask;

import java.net.HttpURLConnection;

public class JsExceptionReportTask extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = "JSExceptionTask";
    private static final String EXCEPTION_REPORT_URL = "http://go.tracker.example/t";
    private final String report;

    public JsExceptionReportTask(String jsError) {
        // Every "?" is removed, so the only "?" in the final URL is the separator added in
        // doInBackground. This constructor throws NullPointerException for a null error string.
        jsError = jsError.replaceAll("\\?", "");
        this.report = jsError;
    }

    @Override protected Integer doInBackground(Void... params) {
        HttpURLConnection connection = null;
        // Stays -1 when building the request or reading the status throws, which onPostExecute
        // logs as not OK.
        int responseCode = -1;

        try {
            // Only spaces are escaped, and other characters pass through as they are. Example: "a
            // b?c" becomes "a bc" in the constructor and then "a%20bc" here.
            final String fullUrl = String.format("%s?%s", EXCEPTION_REPORT_URL, report.replaceAll(" ", "%20"));
            AdLog.info(TAG, "requesting: " + fullUrl);

            connection = HttpUtils.createGet(fullUrl);
            responseCode = connection.getResponseCode();

        } catch (Exception e) {
            // The info(String, Throwable) overload is used, with TAG as the message. AdLog writes
            // only that text, not the exception.
            AdLog.info(TAG, e);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
        }

        return responseCode;
    }

    @Override protected void onPostExecute(Integer result) {
        logResult(result);
    }

    protected void logResult(Integer result) {
        super.onPostExecute(result);

        // The null check comes before the comparison, so a null result is logged as not OK instead
        // of failing on unboxing.
        if (result != null && result == HttpURLConnection.HTTP_OK) {
            AdLog.debug(TAG, "HTTP Response OK");
        } else {
            AdLog.warn(TAG, "HTTP Response is not OK: " + result);
        }
    }
}
