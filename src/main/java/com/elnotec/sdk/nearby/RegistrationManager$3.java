package com.elnotec.sdk.nearby;

import com.c.a.a.f;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.log.Logger;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Handles the remove-alias response for the given manager and reports the outcome to the callback.
 */
public final class RegistrationManager$3 extends f {
    final RegistrationManager manager;
    final ELNOTECStatusCallback callback;

    public RegistrationManager$3(RegistrationManager manager, ELNOTECStatusCallback callback) {this.manager = manager;this.callback = callback;}

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Logger.debug("Remove alias success!");
        Logger.debug("Remove alias response: " + response.toString());
        // On success the default alias comes back: the application id, or "UNKNOWN" when it is
        // missing.
        manager.loadAlias();
        callback.onSuccess("Alias set to: " + manager.alias);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        String responseMessage = "";
        if(response != null) {
            responseMessage = ": " + response.toString();
        }

        String throwableMessage = "";
        if(throwable != null) {
            throwableMessage = ": " + throwable.getLocalizedMessage();
        }

        Logger.info("Set alias failure " + statusCode + responseMessage);
        Logger.error("Set alias failure throwable: " + throwableMessage);
        // The alias is left unchanged on failure, and the message reports the current value.
        callback.onFailure("Failed to remove alias. Current alias is: " + manager.alias);
    }
}
