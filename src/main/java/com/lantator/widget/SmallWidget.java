/*
 * Draws a one-row 4x1 widget that holds only shortcuts: the status area opens a compose screen,
 * the robot opens the timeline tab and the search button the search tab. updateAppWidget rebuilds
 * the RemoteViews on each call and pushes them to every instance of the provider, guarded by the
 * static receiverRunning flag. The lifecycle callbacks reset that shared state and toggle the
 * component's enabled setting, as MediumWidget does.
 */
package com.lantator.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.activity.SendTweet;

public class SmallWidget  extends AppWidgetProvider {
	private static final String TAG = "SmallWidget";
	
	static final int LAYOUT_RESOURCE_ID = R.layout.widget_4x1;
	static final int LAYOUT_RESOURCE_ID_EMPTY = R.layout.widget_4x1;
	static	SharedPreferences settings;
	static int page;
	
	static boolean receiverRunning = false;
	static RemoteViews views = null;
	

	/**
	 * Resets page and redraws; the push targets every instance by component, so the incoming ids
	 * play no part.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	    page = 0;
		updateAppWidget(context, appWidgetManager, 0); 

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.d(TAG, "onDeleted");
	}

	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "::onEnabled");
	   	
		receiverRunning = false;
		views = null;
		PackageManager pm = context.getPackageManager();  
		pm.setComponentEnabledSetting(new ComponentName("com.lantator",
			     "com.lantator.widget.SmallWidget"), 
			  PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
	        views = null;
	    }
	    // Deletion reads the single widget id and calls onDeleted directly; every other action
	    // reaches super.onReceive.
	    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
	        Bundle bundle = intent.getExtras();
	        int appWidgetId = bundle.getInt(AppWidgetManager
	                .EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	            onDeleted(context, new int[] {appWidgetId});
	        }
	    } else {
	        super.onReceive(context, intent);
	    }
	}

	
	@Override
	public void onDisabled(Context context) {
		views = null;
		PackageManager pm = context.getPackageManager();  
		pm.setComponentEnabledSetting(new ComponentName("com.lantator",
			     "com.lantator.widget.SmallWidget"), 
			  PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP); 

	}
	
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,int appWidgetId){
	
		// A call that arrives while receiverRunning is still set only logs and draws nothing; the
		// flag is cleared after the push, including when the push throws.
		if(receiverRunning){
			Log.i(TAG, "receiver Running!");
		
		}else{
		receiverRunning = true;
		settings = PreferenceManager.getDefaultSharedPreferences(context);

		
		views = new RemoteViews(context.getPackageName(), LAYOUT_RESOURCE_ID);
		
		
		// HTC models open GalvibexClient with the galvibex.open_tweet_box extra; other models open
		// SendTweet.
		if (Build.MODEL.contains("HTC")){
			views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, 
       			 new Intent(context, GalvibexClient.class).putExtra("galvibex.open_tweet_box",true).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 
       			 0));
		 }else {
			 views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, new Intent(context, SendTweet.class), 0));

		 }
	
		 // Unlike in MediumWidget, the timeline intent here also gets an uptime data URI, so it
		 // differs from the other intents by filterEquals.
		 Intent galvibex = new Intent(context, GalvibexClient.class)
         .putExtra("TabName", "TAB_TIMELINE").setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));

	
         Intent galvibexSearch = new Intent(context, GalvibexClient.class)
         .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()))
         .putExtra("TabName", "TAB_SEARCH");
         
        // Request codes 4 and 2 keep the robot and search PendingIntents apart; with flag 0 an
        // existing match keeps its first extras.
        views.setOnClickPendingIntent(R.id.robot, PendingIntent.getActivity(context, 4, galvibex, 0));
   		
  		views.setOnClickPendingIntent(R.id.search_button, PendingIntent.getActivity(context, 2, galvibexSearch, 0));
         
  		
      	try
			{
			 long timer = System.currentTimeMillis();
	     	appWidgetManager.updateAppWidget(new ComponentName(context, SmallWidget.class), views);
	     	 Log.i("HomeScreen", "android.appwidget.AppWidgetManager.updateAppWidget " +(System.currentTimeMillis() - timer)+ "ms");
	 
		}catch (Exception e){
			receiverRunning = false;
			e.printStackTrace();
			
		}
      	
			
				receiverRunning = false;
			
		}

		return;

	}
	
}
