/*
 * Shows a home-screen widget that pages through the cached account's user timeline, two tweets per
 * page (one on HTC models). The loaded tweets, the page number and the built RemoteViews sit in
 * static fields that ScrollReceiver and QuickTweetBroadcastReceiver also read and change.
 * updateAppWidget does all drawing. Before setup it shows a placeholder. When the list is empty,
 * or the page lies past it, it starts a TweetsLoader and returns. Otherwise it fills the tweet
 * rows and pushes the views to every instance of the provider. TweetsLoader fetches a batch in the
 * background, appends it to the shared list and calls updateAppWidget again.
 */
package com.lantator.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.UberSocialApplication;
import com.lantator.activity.SendTweet;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.helper.util.TimeFormatUtils;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

public class MediumWidget extends BaseWidget {
	static final int LAYOUT_RESOURCE_ID = R.layout.widget_4x3;
	static final int LAYOUT_RESOURCE_ID_EMPTY = R.layout.widget_4x3_clear;
    private static final String TAG = "MediumWidget";
    static Uri imageuri;
	/**
	 * Index of the visible page, counted from the first loaded tweet; -1 marks a first load that
	 * came back empty, which stops updateAppWidget from starting another load.
	 */
	static int page;
	static	SharedPreferences settings;
	/**
	 * Rows shown per page; updateAppWidget lowers it to 1 on HTC models, whose layout hides the
	 * second row.
	 */
	static int tweets_per_page = 2;
	
	//column offsets
	static int COLUMN_USERID = 0;
	static int COLUMN_MESSAGE = 1;
	static int COLUMN_CREATED = 2;
	static int COLUMN_USERNAME = 3;
	static int COLUMN_AVATAR = 6;
	static int COLUMN_TSOURCE = 9;
	static int COLUMN_REPLYTO = 10;
	static int COLUMN_RETWEET= 11;
	static boolean receiverRunning = false;
	
	/**
	 * Set when a load for a later page returns nothing, so paging past the end stays on the last
	 * page instead of fetching again; onUpdate and the empty-list branch reset it.
	 */
	static boolean noMoreTweets = false;
	
	/**
	 * Tweets in fetch order; each later batch holds tweets before the last one's id, and
	 * ScrollReceiver empties the list when the user scrolls back to page 0.
	 */
	static ArrayList<Tweet> tweets = new ArrayList<Tweet>(); 
	
	/**
	 * Computed once at class load from the starting page size of 2, so each fetch asks for 20
	 * tweets even on HTC models where the page size becomes 1.
	 */
	final static int tweets_load_count = tweets_per_page * 10;
	
	/**
	 * Last built RemoteViews; cleared on configuration change, enable, disable and at the start of
	 * every updateAppWidget, so each draw builds a fresh layout.
	 */
	static RemoteViews views = null;
	
	/**
	 * A system update returns to the first page and redraws; the push targets every instance by
	 * component, so the given ids play no part.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
			    
	    page = 0;
	    noMoreTweets = false;
	   
	    updateAppWidget(context, appWidgetManager, 0); 

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		UCLogger.d(TAG, "onDeleted");
	}

	/**
	 * Runs when the first instance is placed: resets the shared flag and views, marks this
	 * provider component enabled and loads the default preferences.
	 */
	@Override
	public void onEnabled(Context context) {
		UCLogger.d(TAG, "::onEnabled");
	   	
		receiverRunning = false;
		views = null;
		PackageManager pm = context.getPackageManager();  
		pm.setComponentEnabledSetting(new ComponentName("com.lantator",
			     "com.lantator.widget.MediumWidget"), 
			  PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		settings = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    // A configuration change drops the cached views so the next draw rebuilds them.
	    if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
	        views = null;
	    }
	    // Deletion reads the single widget id and calls onDeleted directly instead of passing the
	    // intent to the base class; every other action goes to super.onReceive.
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

	
	/**
	 * When the last instance goes, the cached views are dropped and the component returns to its
	 * manifest-declared enabled state.
	 */
	@Override
	public void onDisabled(Context context) {
		views = null;
		PackageManager pm = context.getPackageManager();  
		pm.setComponentEnabledSetting(new ComponentName("com.lantator",
			     "com.lantator.widget.MediumWidget"), 
			  PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP); 

	}
	
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,int appWidgetId){
		
		UCLogger.i("MediumWidget","Updating widget. page " + page);
		//we need this span for the tweet text
		final ForegroundColorSpan appWidgfetforegroundColor =  new ForegroundColorSpan(0xFF5EC8E3);
		final StyleSpan appWidgetBoldStyle = new StyleSpan(android.graphics.Typeface.BOLD);
		views =null;
	
		
		if (Build.MODEL.contains("HTC")){
			tweets_per_page = 1;
		}
		// Marks a draw in progress; it is cleared after the push, or by the loader when an early
		// return below hands the work to it.
		receiverRunning = true;
		settings = PreferenceManager.getDefaultSharedPreferences(context);

		Tweet tweet1 = null;
		Tweet tweet2 = null;
		
		// Until the preference setup.ok is true, only the clear layout with a no-account message
		// is shown, and tapping the robot opens GalvibexClient.
		if(!settings.getBoolean("setup.ok",false)){
			//SETUP NOT COMPLETE

			if(views == null){
			views = new RemoteViews(context.getPackageName(), R.layout.widget_4x3_clear);
	        views.setTextViewText(R.id.text_content,context.getText(R.string.send_tweet_info_no_account));
	        Intent galvibex = new Intent(context, GalvibexClient.class);
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, galvibex, 0);
	        views.setOnClickPendingIntent(R.id.robot, pendingIntent);
			}           
	        
		}else{

			if(tweets.size() == 0){
				//if tweet list is empty, let's fetch them
				//unless loading already returned no tweets (page -1)
				noMoreTweets = false;
				if(page != -1){
					// The loader calls back into this method once its batch is appended, so
					// nothing is pushed now and the widget keeps its previous content.
					new TweetsLoader().execute(new TweetLoaderParams(context, appWidgetManager, appWidgetId));
				}
				return;
			}

			if(page<0) page = 0; //just in case
			// Example: page 3 at two per page shows indexes 6 and 7. An index past the loaded
			// tweets fetches the next older batch first, unless the last load found none.
			int tweetIndex = page*tweets_per_page;
			if(tweetIndex >=tweets.size()){
				if(noMoreTweets){
					// No older tweets: stay on the last page that has tweets.
					page = (tweets.size()-1)/tweets_per_page;
					tweetIndex = page*tweets_per_page;
				}else{
					// Fetches tweets older than the last loaded one; the loader then redraws this
					// same page.
					new TweetsLoader().execute(new TweetLoaderParams(context, appWidgetManager, appWidgetId));
					return;
				}
			}
			tweet1 = tweets.get(tweetIndex);
			// The second row is filled only when another tweet follows; after the last tweet of an
			// odd count tweet2 stays null and its views are left as the layout defines them.
			if(tweets.size() != tweetIndex +1){
				tweet2 = tweets.get(tweetIndex +1);
			}
			
	        //create a new one
	        if(views == null) createWidgetViews(context);

	        // Refreshes the mention and direct-message counters; views must exist here, which the
	        // line above ensures.
	        initBottomButtons(context);
	        
	        if(tweet1 != null){
	        	
	        assignRemoteImageToIcon(views,R.id.tweet1_icon,tweet1.getUser_name(),tweet1.getAccount_user_id(),tweet1.getUserAvatarForResolution());

	        views.setTextViewText(R.id.tweet1_source, MediumWidget.createInfoText(context, tweet1));
	        
	    	
	        SpannableStringBuilder builder = new SpannableStringBuilder();
	        
	        
	        if(tweet1.getUser_name() != null){
	        	builder.append(tweet1.getUser_name());
			}
		    // end1 is the length of the author name, so the bold and colour spans cover only the
		    // name; a null name leaves end1 at 0, the spans empty and a leading space before the
		    // text.
		    final int end1 = builder.length();
		    builder.append(" ");
		    builder.append(tweet1.getText());
		
		   
		    builder.setSpan(appWidgetBoldStyle, 0, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    builder.setSpan(appWidgfetforegroundColor, 0, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
	        
		    views.setTextViewText(R.id.tweet1_text, builder);
	        }
	      
	        // The second row repeats the first row's steps against the tweet2 view ids.
	        if(tweet2 != null){
	        
			assignRemoteImageToIcon(views,R.id.tweet2_icon,tweet2.getUser_name(),tweet2.getAccount_user_id(),tweet2.getUserAvatarForResolution());
		
	        views.setTextViewText(R.id.tweet2_source, MediumWidget.createInfoText(context, tweet2));
	       
	        SpannableStringBuilder builder = new SpannableStringBuilder();
	        if(tweet2.getUser_name() != null){
	        	builder.append(tweet2.getUser_name());
			}
		    final int end2 = builder.length();
		    builder.append(" ");
		    builder.append(tweet2.getText());
		
		
		    builder.setSpan(appWidgetBoldStyle, 0, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    builder.setSpan(appWidgfetforegroundColor, 0, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
	        
		    views.setTextViewText(R.id.tweet2_text, builder);
	        }
		}
	  
		
		try
			{
				 long timer = System.currentTimeMillis();
		     	// Pushes to every instance of MediumWidget by component name, so appWidgetId takes
		     	// no part; an exception is printed and the flag cleared.
		     	appWidgetManager.updateAppWidget(new ComponentName(context, MediumWidget.class), views);
		     	UCLogger.i("MediumWidget", "MediumWidget update took " + (System.currentTimeMillis() - timer) + "ms");
			}catch (Exception e)
			{
				receiverRunning = false;
				
				e.printStackTrace();
				
			}
			receiverRunning = false;
		return;

		
	}
	
	 /**
     * Update the mentions/dms etc. count at the bottom of the widget.  Note that views object 
     * must be initialized before calling this method.
     * @param context
     */
    private static void initBottomButtons(Context context) {
        views.setTextViewText(R.id.mentions, String.valueOf( UberSocialPreferences.getMentionsCount(context) +" "+ context.getText(R.string.widget_label_mentions)));
        views.setTextViewText(R.id.directs, String.valueOf( UberSocialPreferences.getDirectCount(context) +" "+ context.getText(R.string.widget_label_directs)));
    }


	/**
	 * Builds the 4x3 layout and wires every tap target; called only while views is null, and the
	 * result goes into the shared field.
	 */
	private static void createWidgetViews(Context context) {
		views = new RemoteViews(context.getPackageName(), R.layout.widget_4x3);
		
		 if (Build.MODEL.contains("HTC")){
			 // HTC models hide the second tweet row, matching the page size of 1 set in
			 // updateAppWidget.
			 views.setViewVisibility(R.id.tweet2_id, View.GONE);
		 }
		
		 Intent galvibex = new Intent(context, GalvibexClient.class)
         .putExtra("TabName", "TAB_TIMELINE");
  
		 // PendingIntent matching ignores extras, so a data URI from the uptime clock makes each
		 // tab intent differ by filterEquals; with flag 0 an existing match would otherwise be
		 // reused with its old tab name.
		 Intent galvibexDirects = new Intent(context, GalvibexClient.class)
         .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())).putExtra("TabName", "TAB_DIRECT_MESSAGES");
         Intent galvibexSearch = new Intent(context, GalvibexClient.class)
         .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()))
         .putExtra("TabName", "TAB_SEARCH");
         Intent galvibexMentions = new Intent(context, GalvibexClient.class)
         .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())).putExtra("TabName", "TAB_MENTIONS");
         if(Build.MODEL.contains("HTC")){
        	 //In the HTC widget, load the tweetbox
        	 views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, 
        			 new Intent(context, GalvibexClient.class).putExtra("galvibex.open_tweet_box",true).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 
        			 0));
         }else{
        	 views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, new Intent(context, SendTweet.class), 0));
         }
         
        // The robot and all tweet rows share request code 4 and the same timeline intent, so they
        // resolve to one PendingIntent.
        views.setOnClickPendingIntent(R.id.robot, PendingIntent.getActivity(context, 4, galvibex, 0));
        views.setOnClickPendingIntent(R.id.tweet1_id, PendingIntent.getActivity(context, 4, galvibex, 0));
        views.setOnClickPendingIntent(R.id.tweet2_id, PendingIntent.getActivity(context, 4, galvibex, 0));
        views.setOnClickPendingIntent(R.id.tweet3_id, PendingIntent.getActivity(context, 4, galvibex, 0));
   		
        
        views.setOnClickPendingIntent(R.id.tweet1_text, PendingIntent.getActivity(context, 4, galvibex, 0));
        views.setOnClickPendingIntent(R.id.tweet2_text, PendingIntent.getActivity(context, 4, galvibex, 0));
        views.setOnClickPendingIntent(R.id.tweet3_text, PendingIntent.getActivity(context, 4, galvibex, 0));
         
        
  		// Request codes 1 to 3 keep the mentions, directs and search PendingIntents apart.
  		views.setOnClickPendingIntent(R.id.mentions, PendingIntent.getActivity(context, 1, galvibexMentions, 0));
  		views.setOnClickPendingIntent(R.id.directs, PendingIntent.getActivity(context, 2, galvibexDirects, 0));
  		views.setOnClickPendingIntent(R.id.search_button, PendingIntent.getActivity(context, 3, galvibexSearch, 0));
         
         
          // The scroll buttons broadcast the actions ScrollReceiver handles; both use request code
          // 0 but differ by action, and FLAG_UPDATE_CURRENT refreshes an existing match.
          Intent clickintent = new Intent("galvibex.widget.SCROLLDOWN");
          PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, 0, clickintent, PendingIntent.FLAG_UPDATE_CURRENT);
          views.setOnClickPendingIntent(R.id.scroll_down,pendingIntentClick);
          
          
          Intent clickintent2 = new Intent("galvibex.widget.SCROLLUP");
          PendingIntent pendingIntentClick2 = PendingIntent.getBroadcast(context, 0, clickintent2, PendingIntent.FLAG_UPDATE_CURRENT);
          views.setOnClickPendingIntent(R.id.scroll_up,pendingIntentClick2);
	}
	
	/**
	 * Builds the row subtitle from the relative creation time, the localized from label and the
	 * tweet's source, joined by single spaces.
	 */
	public static String createInfoText(Context context,Tweet tweet){
		StringBuilder b = new StringBuilder();
		b.append(TimeFormatUtils.getCreatedAsDistance(tweet.getCreatedAt()));
		b.append(" ");
		b.append(context.getText(R.string.tweet_label_from));
		b.append(" ");
		b.append(tweet.source);
		
		return b.toString();
	}
	
	/**
	 * Fetches one batch off the main thread; onPostExecute, on the main thread, merges it into the
	 * shared list and redraws.
	 */
	private static class TweetsLoader extends AsyncTask<TweetLoaderParams, Void, ArrayList<Tweet>> {
		private TweetLoaderParams taskParams;

		@Override
		protected ArrayList<Tweet> doInBackground(TweetLoaderParams... params) {
			taskParams = params[0];
			TwitterApiPlus apiPlus = UberSocialApplication.getApp().getCachedApi();
			TwitterApiWrapper twWrap = apiPlus.getTwitterApi();
			TwitterAccount account = apiPlus.getAccount();
			long id = 0;
			// With tweets loaded, the fetch continues before the last one's id; with none, id
			// stays 0 and the newest tweets are requested.
			if(MediumWidget.tweets.size() != 0){
				id = tweets.get(MediumWidget.tweets.size()-1).getId();
			}
			
			ArrayList<Tweet> result = new ArrayList<Tweet>();
			try {
				
				if(id ==0) {
				List<Tweet> tweets = twWrap.getUserTimeline(account.getUsername(),Integer.valueOf(tweets_load_count),id,false);
				if(tweets != null) result.addAll(tweets);
				}else{
				
					List<Tweet> tweets = twWrap.getUserTimelineBefore(account.getUsername(),tweets_load_count,id,false);
					if(tweets != null) result.addAll(tweets);
					
				}

			}catch(TwitterException e ){
				e.printStackTrace();
				
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Tweet> result) {
			super.onPostExecute(result);
			if (result != null) {
				if(page == 0 && result.size() == 0 ){
					// an empty first page means there is nothing to show; page -1 stops further loading
					UCLogger.d(TAG, "No tweets!");
					
					page = -1;
					
				}else{
					UCLogger.d(TAG, "Yay! Got some tweets: " + result.size());
					// On a later page an empty batch means the end of the timeline, so
					// updateAppWidget stays on the last page instead of fetching again.
					if(result.size() == 0) noMoreTweets = true;
					tweets.addAll(result);
				
				}
				// Redraws with the stored context and manager; if the page is still past the list
				// and this batch was not empty, another load starts.
				updateAppWidget(taskParams.context, taskParams.manager, taskParams.widgetId);
			}
			receiverRunning = false;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			receiverRunning = false;
		}
	}
	
	/**
	 * Carries the arguments from updateAppWidget through the task to onPostExecute.
	 */
	private static class TweetLoaderParams {
		Context context;
		AppWidgetManager manager;
		int widgetId;

		public TweetLoaderParams(Context context, AppWidgetManager manager, int widgetId) {
			this.context = context;
			this.manager = manager;
			this.widgetId = widgetId;
		}
	}

}
