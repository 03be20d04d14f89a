package com.lantator.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lantator.helper.UCLogger;

/**
 * Helper class, contains Intent actions for broadcast messages and methods to register
 * and unregister a {@link BroadcastReceiver} for them.
 *
 */
public class BroadcastHelper {
    
    /**
     * Tag passed to UCLogger for every message from this helper.
     */
    private static final String TAG = "BroadcastHelper";

    public static final String BASE_BROADCAST_ACTION_STRING = "com.solronex.wax.action";
    /**
     * Action strings are the base plus a suffix, so a receiver must register the full composed
     * string, not the base alone.
     */
    public static final String BROADCAST_ACTION_CHIME_POSTED = BASE_BROADCAST_ACTION_STRING + ".chime_posted";
    public static final String BROADCAST_ACTION_CHIME_HIDDEN = BASE_BROADCAST_ACTION_STRING + ".chime_hidden";
    
    public static final String EXTRA_PARAM_CHIME = "EXTRA_PARAM_CHIME";
    
    /**
     * Unlike the chime actions, this one does not start with the base string.
     */
    public static final String BROADCAST_ACTION_STREAMING_HINT = "broadcast.show.streaming.hint";
    
    
    /**
     * Reacts on received broadcast messages; currently does nothing.
     */
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (BROADCAST_ACTION_CHIME_POSTED.equals(intentAction)) {
            
        }
    }
    
    
    /**
     * Register broadcast receiver of some Service or Activity for all the given intent actions.
     * Raw 'BroadcastReceiver' is used to make it easy to register receiver in any Activity, Service, etc.
     * It is very important to unregister this broadcast receiver when Activity or Service will be destroyed to avoid 
     * errors from the broadcast messages dispatcher.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String[] intentActions) {
        IntentFilter filter = new IntentFilter();
        
        // One filter holds every action, so the receiver fires for any of them. A null array
        // throws here, before anything is registered.
        for(String intentAction: intentActions) {
            filter.addAction(intentAction);
        }
        
        context.registerReceiver(receiver, filter);
        UCLogger.i(TAG, "Broadcast receiver registered for " + intentActions.toString());
    }

    
    /**
     * Unregister broadcast receiver to avoid errors from the broadcast messages dispatcher,
     * just call it before service or activity destroyed.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        // The same receiver instance given to registerReceiver must be passed here. Android throws
        // IllegalArgumentException for a receiver that is not registered on this context.
        context.unregisterReceiver(receiver);
        UCLogger.i(TAG, "Broadcast receiver unregistered");
    }
    
}
