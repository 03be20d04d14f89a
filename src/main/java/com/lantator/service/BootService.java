/*
 * Reacts to a broadcast by loading preferences and the stored account in the background. Then, on
 * the main thread, it schedules a repeating wakeup alarm that starts BackgroundService. This
 * happens only when both start-at-boot and background notifications are enabled, credentials exist
 * and the interval is below 10000. It can also post an ongoing status-bar notification. The prefs
 * and account fields are shared between the task's two phases. onPostExecute reads what
 * doInBackground set, which AsyncTask guarantees by running them in that order.
 */
package com.lantator.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.TwitterAccount;

public class BootService extends BroadcastReceiver {

	/**
	 * PendingIntent that starts BackgroundService; the alarm fires it.
	 */
	protected PendingIntent mAlarmSender;
	final String TAG = "TwidroydBootService";
	public UberSocialPreferences prefs;
	TwitterAccount account;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The receiver's context is passed through the task and returned as its result, so
		// onPostExecute can use it.
		new InitTask().execute(new Context[] {context});
		Log.i(TAG, "::onReceive android.intent.action.BOOT_COMPLETED finished");		

	}
	
	private class InitTask extends  AsyncTask<Context, Void, Context> {
	    @Override
		protected Context doInBackground(Context... params) {

			prefs = new UberSocialPreferences(params[0]);
			// Database access is kept on the background thread.
			account = new TwitterAccount(TwitterApiPlus.getInstance().getDB());    
			
			return params[0];

		}

	    @Override
		protected void onPreExecute() {
	    	
	    }
	    

	    @Override
		protected void onPostExecute(Context ctx) {

	    	if(prefs.isEnableStartAtBootTime() && prefs.isEnableBackgroundNotifications()){
				try{
					// Request code 0 with flags 0, so repeated boots resolve to the same
					// PendingIntent for this service intent.
					mAlarmSender  = PendingIntent.getService(ctx, 0, new Intent(ctx, BackgroundService.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
					// First run after a third of the update interval
					long firstTime = SystemClock.elapsedRealtime() +prefs.getUpdateInterval()/3 * 1000 * 60;

					// Schedule the alarm!
					if(account.has_credentials() && prefs.isEnableBackgroundNotifications() && prefs.isEnableStartAtBootTime() && prefs.getUpdateInterval() < 10000){
						Log.i(TAG, "::onReceive ++++++++++++++ Launching Galvibex Service - interval: " + prefs.getUpdateInterval() + " +++++++++++++");
						AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
						// The interval is in minutes. With 15, the first fire is at now plus 15/3
						// = 5 minutes (300000 ms), then every 900000 ms. Integer division makes an
						// interval of 2 fire first immediately.
						am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
								firstTime, prefs.getUpdateInterval() * 1000 * 60, mAlarmSender);
						//Notify the user for background notification setting
						if((prefs != null &&  prefs.isShow_notification_icon())){
							// The forcerefresh extra is set on the activity intent opened by
							// tapping the notification.
							PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, GalvibexClient.class).putExtra("forcerefresh", true).addFlags(Intent.FLAG_FROM_BACKGROUND), 0); 
							// Get the notification manager service
							NotificationManager mNM = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
							Notification notification = new Notification(R.drawable.icon_statusbar_i, null, System.currentTimeMillis());
							// Set the info for the views that show in the notification panel.
							notification.setLatestEventInfo(ctx, ctx.getText(R.string.galvibex_service_label), null, contentIntent);
							// Ongoing and no-clear flags keep the icon from being swiped away.
							notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
							// The resource id serves as the notification id, so a later notify
							// with the same id replaces this one.
							mNM.notify(R.string.info_new_tweets, notification);
						}


					}else{
						Log.i(TAG, "++++++++++ Galvibex Background Notifications ***DISABLED*** +++++++++++");

					}
				}catch (Exception e) {
					// Any scheduling failure is only logged, and no alarm is set.
					Log.i(TAG, "::onReceive ++++++++++++++ Galvibex Service start failed. +++++++++++++++ " + e.toString());
				}
			} 
	    	
	    }
	
	}
	


}
