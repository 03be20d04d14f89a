package com.elnotec.system;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.logging.Logger;

import java.util.ArrayList;

// Handle Received GCM Messages
public class GCMReceiver extends WakefulBroadcastReceiver {

    public static ArrayList<Intent> pendingIntents = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug("ELNOTEC Received GCM Broadcast: " + intent.getExtras().toString());

        // Without a service instance the intent is kept in the shared pendingIntents list, which
        // outlives this receiver instance, instead of being handled by this call.
        if (ELNOTECService.getInstance() != null) {

            // we can process the intent now, we have a service
            ELNOTECService.handleGcmIntent(intent);
        } else {
            // no service yet, keep the intent
            pendingIntents.add(intent);
        }
    }
}
