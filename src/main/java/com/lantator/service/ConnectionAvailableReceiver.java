package com.lantator.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.lantator.dao.sqlite.TwitterApiPlus;

import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * When the network returns, sends queued outbox tweets. The static flags are plain booleans read
 * and written from both the main thread and background threads.
 */
public class ConnectionAvailableReceiver {
    static final String TAG = "ConnectionAvailableReceiver";
    private static boolean is_updating = false;
    private static boolean is_cleaning = false;
    private static TwitterApiPlus api = TwitterApiPlus.getInstance();
    
	/*
     * Receiver Intent that gets called when a connection to the internet is made available.
     * Filter: Action = android.net.conn.CONNECTIVITY_CHANGE;
     */
    public static class ConnectionObserverReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
	    	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    	Log.i(TAG, "android.net.conn.CONNECTIVITY_CHANGE received");

	    	
	    	if (activeNetInfo != null){
	    		if (activeNetInfo.isAvailable()){
		    		//Send any pending updates if we are not already running an update
		    		if(!is_updating){
		    			// The receiver removes itself when it starts a task on an available
		    			// network, so each registration starts at most one. If the probe fails,
		    			// OutboxSendingTask registers a new one.
		    			context.getApplicationContext().unregisterReceiver(this);
		    			// Send tweets as a managed AsyncTask
		    			new OutboxSendingTask().execute(context);
		    		}
	    		}
	    	}

        	
        }

	}
    
    /*
     * This AsyncTask is used to send any pending messages in the outbox when internet connectivity is returned.
     */	
    private static class OutboxSendingTask extends AsyncTask<Context, Void, Context> {
		@Override
		protected Context doInBackground(Context... params) {
			// Caps the API's tweet count at 50 for this run.
			api.setMaxTweets(50);
	    	// 12-hour clock, e.g. 14:05 is logged as "02:05 PM".
	    	final Format formatter = new SimpleDateFormat("hh:mm a");
	    	Log.i(TAG, formatter.format(System.currentTimeMillis()) +" sending tweets in background");

			try {
				//Make one simple call to determine whether or not the connectivity is restored.
				api.getTwitterApi().getRateLimitStatusUncaught();
				
				//If we made it this far, we have connectivity. Let's send them tweets!
				
			} catch (Exception e) {
				/*
				 * If an exception is thrown here, connectivity is still missing.
				 * No point to continue so we exit.  Let's reregister the BroadcastReceiver
				 */
				try {
					// The probe failed, so a fresh receiver is registered to retry on the next
					// connectivity change. The outbox is not touched.
					register_CONNECTIVITY_CHANGE(params[0]);
					
					return params[0];
				} catch (Exception e1) {
					e1.printStackTrace();
					Log.i(TAG, "::run >> Update Receiver failed "+e1.toString());
					return params[0];
				}

			}
			
	    	try{
				// is_updating is cleared before the outbox is processed, so another task may start
				// meanwhile. is_cleaning then keeps a second process_outbox from running.
				is_updating = false;
		    	if (!is_cleaning){
		    		is_cleaning = true;
			    	try{
			    		api.process_outbox(params[0]);
			    	}catch(Exception e){
			    		e.printStackTrace();
			    	}
					// Always reached, because errors from process_outbox are caught just above.
					is_cleaning = false;
		    		
		    	}
	    	}catch (Exception e) {
	    		e.printStackTrace();
	    		Log.i(TAG, "::run >> Update Receiver failed "+e.toString());
			}
	    	
			return params[0];
		}
		
	    @Override
		protected void onPreExecute() {
	    	// Set on the main thread before doInBackground starts, so a receiver firing meanwhile
	    	// does not start a second task.
	    	is_updating = true;
	    }
	    
	    @Override
		protected void onPostExecute(Context params) {
	    	is_updating = false;
	    }
	    
		
		
	}
	
    /*
     * Registers the receiver that watches for connectivity changes.
     */
       	
    public static void register_CONNECTIVITY_CHANGE(Context context){

        // Create our listener for connectivity change  
    	ConnectionObserverReceiver mConnectionWatchingReceiver = new ConnectionObserverReceiver();
        IntentFilter filter = new IntentFilter();  
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
        Log.i(TAG, "Now watching android.net.conn.CONNECTIVITY_CHANGE to send tweets from outbox");
        // Registered on the application context so the registration outlives the caller. Each call
        // registers a new instance.
        context.getApplicationContext().registerReceiver(mConnectionWatchingReceiver, filter);

    }
    

    
    
}
