package com.elnotec.sdk.nearby;

import com.c.a.a.f;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.log.Logger;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Holds the requested alias so it can be applied in onSuccess and named in the failure message.
 */
public final class RegistrationManager$2 extends f {
    final RegistrationManager manager;
    final String newAlias;
    final ELNOTECStatusCallback callback;
    public RegistrationManager$2(RegistrationManager manager, String newAlias, ELNOTECStatusCallback callback) {this.manager = manager;this.newAlias = newAlias;this.callback = callback;}


    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Logger.debug("Set alias success!");
        Logger.debug("Set alias response: " + response.toString());
        // The local alias changes only after the server confirms. On failure it stays as it was,
        // and the failure message reports that unchanged alias.
        manager.alias = newAlias;
        callback.onSuccess("Alias successfully set to: " + manager.alias);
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
        callback.onFailure("Failed to set alias: " + newAlias + ". Current alias is: " + manager.alias);
    }
}
