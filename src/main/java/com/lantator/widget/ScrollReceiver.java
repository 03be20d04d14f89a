/*
 * Handles the widget button broadcasts. Scroll actions move the shared page counters of
 * MediumWidget and FullScreenWidget. Mode actions switch FullScreenWidget's list, return it to
 * page 0 and drop its views. Every intent ends by redrawing both widgets.
 */
package com.lantator.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives scroll clicks.
 *
 */
public class ScrollReceiver extends BroadcastReceiver {
	static final  String TAG = "ScrollReceiver";
	

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "::onReceive");
		long time = System.currentTimeMillis();
		
	// Scrolling down has no upper bound here; MediumWidget.updateAppWidget stays on the last page
	// or loads more when the page passes the loaded tweets.
	if(intent.getAction().equals("galvibex.widget.SCROLLDOWN")){
		FullScreenWidget.page ++;
		MediumWidget.page++;
	}
			
	if(intent.getAction().equals("galvibex.widget.SCROLLUP")){
		if(FullScreenWidget.page > 0) FullScreenWidget.page--;
		if(MediumWidget.page > 0) MediumWidget.page--;
		// Back on page 0 the medium widget's list is emptied, so the redraw below fetches the
		// newest tweets again instead of showing the cached first batch.
		if(MediumWidget.page == 0){
			synchronized (MediumWidget.tweets) {
				MediumWidget.tweets.clear(); //this resets the tweets, so that they get updated
			}
		}
		
	}
	
	if(intent.getAction().equals("galvibex.widget.MODE_TWEETS")){
		FullScreenWidget.MODE = FullScreenWidget.MODE_TWEETS;
		FullScreenWidget.page = 0;
		FullScreenWidget.views = null;
	
	}
	if(intent.getAction().equals("galvibex.widget.MODE_MENTIONS")){
		FullScreenWidget.MODE = FullScreenWidget.MODE_MENTIONS;
		FullScreenWidget.page = 0;
		FullScreenWidget.views = null;
	
	}
	if(intent.getAction().equals("galvibex.widget.MODE_DIRECTS")){
		FullScreenWidget.MODE = FullScreenWidget.MODE_DIRECTS;
		FullScreenWidget.page = 0;
		FullScreenWidget.views = null;
	
	}
	
	AppWidgetManager gm = AppWidgetManager.getInstance(context);
	MediumWidget.updateAppWidget(context,gm,0);
	FullScreenWidget.updateAppWidget(context, gm, 0);
	Log.i(TAG, "Update took: "+ (System.currentTimeMillis()-time) + "ms");
	}

}
