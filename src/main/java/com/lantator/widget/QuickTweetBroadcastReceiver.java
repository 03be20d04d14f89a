/*
 * On the galvibex.broadcast action, redraws the full-screen, medium and small widgets in that
 * order; id 0 is passed because the medium and small updaters push to every instance by component.
 */
package com.lantator.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates all widgets when the broadcast is sent 
 *
 */
public class QuickTweetBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("galvibex.broadcast")){
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
			FullScreenWidget.updateAppWidget(context, gm, 0);
			MediumWidget.updateAppWidget(context, gm, 0);
			SmallWidget.updateAppWidget(context, gm, 0);
		}
	}

}
