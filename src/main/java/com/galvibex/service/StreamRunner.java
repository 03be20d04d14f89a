/*
 * Starts the streaming service, binds to it, and once connected walks every account from the
 * application's account manager, starting or stopping each account's stream according to one
 * shared streaming-enabled preference. The connection field is set in start and read by every
 * other method, so start has to run first. The per-account helpers log and return when the service
 * is not bound. A disconnect from the service triggers stop, which walks the same accounts again
 * and then unbinds.
 */
package com.galvibex.service;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galvibex.UberSocialApplication;
import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.helper.LogHelper;

import java.util.List;

public class StreamRunner {

	final String tag = "StremingServiceRunner";
	/**
	 * Null until start runs; both per-account helpers check for null before touching the service.
	 */
	private StreamingService.ServiceConnector connection;
	
	public void start(){
		Log.i(tag,"::onReceive ++++++++++++++ Launching Galvibex Service - start bg Streaming +++++++++++++");

		final UberSocialApplication app =UberSocialApplication.getInstance();		
		Intent i = new Intent(app,StreamingService.class);
		// Starting the service before binding keeps it running after this runner unbinds, rather
		// than only while a binding exists.
		app.startService(i);

		connection = new StreamingService.ServiceConnector(app, new StreamingService.ServiceConnector.ServiceConnectorCallback() {

			@Override
			public void onServiceConnected2(ComponentName name, IBinder service) {						
				List<TwitterAccount> accounts = UberSocialApplication.getInstance().getAccountManager().getAccounts();
				// A null or empty account list leaves every stream as it is.
				if(accounts==null || accounts.isEmpty()){
					return;
				}
				for (TwitterAccount account : accounts) {
					// The preference is re-read for each account, so all accounts get the same
					// action unless it changes partway through the loop.
					if(!UberSocialApplication.getInstance().getPreferences().isStreamingEnabled()){
						try {
							stopStreamFor(account);
						} catch (RemoteException e) {						
							e.printStackTrace();
						}						
					}else{
						try {
							startStreamFor(account);
						} catch (RemoteException e) {							
							e.printStackTrace();
						}
					}
				}	
			}

			@Override
			public void onServiceDisconnected2(ComponentName name) {
				stop();
			}			
		});
		connection.bind();
	}

	protected void stop() {
		
		List<TwitterAccount> accounts = UberSocialApplication.getInstance().getAccountManager().getAccounts();
		if(accounts!=null && !accounts.isEmpty()){
			for (TwitterAccount account : accounts) {
				if(!UberSocialApplication.getInstance().getPreferences().isStreamingEnabled()){
					try {
						stopStreamFor(account);
					} catch (RemoteException e) {						
						e.printStackTrace();
					}						
				}else{
					try {
						startStreamFor(account);
					} catch (RemoteException e) {							
						e.printStackTrace();
					}
				}
			}
		}
		// Unbinding comes after the loop, so the helper calls above still find the connection
		// object set.
		connection.unbind();
		
	}

	protected void stopStreamFor(TwitterAccount account) throws RemoteException {
		LogHelper.logDebug(tag,"Closing stream for "+account.getUsername());
		if(connection==null || !connection.isConnected()){
			LogHelper.logDebug(tag,"Service not bound yet!");
			return;
		}

		// Locking on the connection keeps calls from threads that share this runner from
		// interleaving on the service.
		synchronized (connection) {
			connection.getService().stopStream(account);						
		}		
	}

	protected void startStreamFor(TwitterAccount account) throws RemoteException {
		LogHelper.logDebug(tag,"Starting straming for "+account.getUsername());
		if(connection==null || !connection.isConnected()){
			LogHelper.logDebug(tag,"Service not bound yet!"+ connection);
			return;
		}
		synchronized (connection) {
			// Only an inactive stream is started, so repeated calls for a running account change
			// nothing.
			if(!connection.getService().isStreamActive(account)){
				connection.getService().startStream(account);
				LogHelper.logDebug(tag,"Refreshing timeline since streaming was down");
			}else{
				// is active so let stream handle everything
				LogHelper.logDebug(tag,"no need to refresh or start a stream as it is already started");
			}
		}	
	}
}
