package com.lantator.net.api.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.lantator.helper.UCLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a Graph API reply on as JSON. Failures and error replies are only logged. Callbacks run on
 * the request's thread.
 */
public abstract class AsyncRequestListener implements AsyncFacebookRunner.RequestListener {
    private static final String TAG = "AsyncRequestListener";

    public abstract void onComplete(JSONObject obj, Object state);

    public void onComplete(String response, Object state) {
        try {
            onComplete(Util.parseJson(response), state);
        } catch (JSONException e) {
            UCLogger.e(TAG, "Can't parse Facebook reply: " + response, e);
        } catch (FacebookError e) {
            onFacebookError(e, state);
        }
    }

    public void onIOException(IOException e, Object state) {
        UCLogger.e(TAG, "Facebook request failed", e);
    }

    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        UCLogger.e(TAG, "Facebook request failed", e);
    }

    public void onMalformedURLException(MalformedURLException e, Object state) {
        UCLogger.e(TAG, "Facebook request failed", e);
    }

    public void onFacebookError(FacebookError e, Object state) {
        UCLogger.e(TAG, "Facebook error " + e.getErrorCode() + ": " + e.getMessage());
    }
}
