/*
 * Drives a home-screen widget that lists the newest rows from one of three content providers,
 * chosen by the static MODE, in four slots. Each refresh runs onUpdate then updateAppWidget, which
 * rebuilds the shared RemoteViews and gets a cursor through getTheTweets and getTweets. It then
 * maps column indexes by name, fills the slots and pushes the result to every instance of this
 * provider. All state is static, so every instance and call shares page, MODE, views and the
 * column indexes. The lifecycle callbacks clear views and switch the component's enabled state.
 */
package com.lantator.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.activity.SendTweet;
import com.lantator.helper.util.TimeFormatUtils;
import com.lantator.provider.DirectMessageProvider;
import com.lantator.provider.MentionsProvider;
import com.lantator.provider.TweetProvider;

/**
 * Everything here is static because the static helpers read and write the same page, mode, views
 * and column state that the callbacks reset.
 */
public class FullScreenWidget extends BaseWidget 
{
	//Log
	private static final String TAG = "FullScreenWidget";
	/**
	 * Zero-based page index that getTweets turns into a row offset of page*tweets_per_page, e.g.
	 * page 2 with 4 per page skips 8 rows. onUpdate sets it back to 0.
	 */
	static int page = 0;
	/**
	 * Overwritten on every updateAppWidget call from R.string.widget_tweet_number, with 4 kept
	 * when that text is not an integer.
	 */
	static int tweets_per_page = 4;
	/**
	 * Set true when updateAppWidget starts; cleared at its end, on a failed push, and when
	 * getTheTweets finds no rows or a disk-full or corrupt database.
	 */
	static boolean receiverRunning = false;
	/**
	 * Reloaded on each update; only the setup.ok flag is read from it.
	 */
	static SharedPreferences settings = null;
	/**
	 * When not null, this URI replaces the cached avatar in the first two slots.
	 */
	static Uri imageuri = null;
	/**
	 * The RemoteViews handed to AppWidgetManager; updateAppWidget clears it and builds a fresh one
	 * on each call, and onEnabled, onDisabled and configuration changes also clear it.
	 */
	static RemoteViews views = null;

	/**
	 * The full layout is used once setup.ok is set, and the cleared layout with the no-account
	 * prompt is used otherwise.
	 */
	static final int LAYOUT_RESOURCE_ID = R.layout.widget_4x4;
	static final int LAYOUT_RESOURCE_ID_EMPTY  = R.layout.widget_4x4_clear;

    /**
     * Positional fallbacks; each update that gets a cursor replaces them with getColumnIndex
     * lookups by name, which give -1 for a column the cursor lacks.
     */
    static int COLUMN_USERID = 0;
    static int COLUMN_MESSAGE = 1;
    static int COLUMN_CREATED = 2;
    static int COLUMN_USERNAME = 3;
    static int COLUMN_AVATAR = 6;
    static int COLUMN_TSOURCE = 9;
    static int COLUMN_REPLYTO = 10;
    static int COLUMN_RETWEET = 11;
    
    /**
     * MODE decides which provider getTweets queries and which indicator and list tap target
     * handleModeIndicator sets; it starts on the timeline.
     */
    final static int MODE_TWEETS = 0;
    final static int MODE_MENTIONS = 1;
    final static int MODE_DIRECTS = 2;
    static int MODE = MODE_TWEETS;

    /**
     * Redraws from the first page; the ids are not passed on because updateAppWidget updates every
     * instance through the provider's ComponentName.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
    		int[] appWidgetIds) {
        page = 0;
		updateAppWidget(context, appWidgetManager, 0);
    }

    /**
     * Also reached from onReceive with the single id taken from a deleted broadcast.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(TAG, "onDeleted");

        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
        }
    }

    /**
     * Runs when the first instance is placed; clearing receiverRunning and views makes the next
     * update start from a fresh state.
     */
    @Override
    public void onEnabled(Context context) {
    	Log.d(TAG, "::onEnabled");
		receiverRunning = false;
		views = null;
        PackageManager pm = context.getPackageManager();
        // Turned on when the first instance is placed and reset to its default in onDisabled.
        // DONT_KILL_APP keeps the running process alive across the change.
        pm.setComponentEnabledSetting(
            new ComponentName("com.lantator","com.lantator.widget.FullScreenWidget"),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	final String action = intent.getAction();
    	// if configuration changed, reset the RemoteViews object so it will
    	// be recreated on the next call to updateAppWidget
	    if("android.intent.action.CONFIGURATION_CHANGED".equals(action))
	    	views = null;

	    // The deleted broadcast is routed to onDeleted directly with the one id from
	    // EXTRA_APPWIDGET_ID; INVALID_APPWIDGET_ID, the default when the extra is absent, is
	    // ignored.
	    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
    	} else {
    	   // all other intents are handled by base class
    	   super.onReceive(context, intent);
    	}
    }

    /**
     * Runs when the last instance is removed; it drops the cached RemoteViews and returns the
     * component to the enabled state declared in the manifest.
     */
    @Override
    public void onDisabled(Context context) 
    {
    	views = null;
	    PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(
            new ComponentName("com.lantator","com.lantator.widget.FullScreenWidget"),
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
            PackageManager.DONT_KILL_APP);
    }

    /**
     * Returns null on an SQLite error other than a full or corrupt database, which is thrown to the
     * caller, or on a mode with no case. LIMIT and OFFSET ride on the sort
     * order string; ten rows are fetched but only four slots are filled.
     */
    static Cursor getTweets(Context context) {
    	Cursor cs = null;
    	
    	try
    	{
	    	ContentResolver cr = context.getContentResolver();
	    	// Direct messages keep only incoming rows (is_outbox=0), while both tweet lists keep
	    	// public, undeleted rows; every case sorts newest first.
	    	switch (MODE) {
	    		case MODE_TWEETS:
	    			Uri tweets = Uri.parse("content://com.lantator.ubersocial.provider.Tweet/tweets");
	    			cs = cr.query(TweetProvider.CONTENT_URI, null, "deleted=0 and is_public=1", null, "created_at desc LIMIT 10 OFFSET " + page*tweets_per_page);
	    			break;
	    		case MODE_MENTIONS:
	    			Uri mentions = Uri.parse("content://com.lantator.ubersocial.provider.Mentions/tweets");
	    			cs = cr.query(MentionsProvider.CONTENT_URI, null, "deleted=0 and is_public=1", null, "created_at desc LIMIT 10 OFFSET " + page*tweets_per_page);
	    			break;
	    		case MODE_DIRECTS:
	    			Uri directs = Uri.parse("content://com.lantator.ubersocial.provider.DirectMessage/directs");
	    			cs = cr.query(DirectMessageProvider.CONTENT_URI, null, "is_outbox=0 and deleted=0", null, "created_at desc LIMIT 10 OFFSET " + page*tweets_per_page );   		
	    			break;  	
	    	}
    	}
    	catch(SQLiteFullException e){
    		// Caught ahead of SQLiteException, its superclass, so it is rethrown instead of
    		// swallowed; getTheTweets turns it into the disk-full toast.
    		e.printStackTrace();
    		throw e;
    	} catch(SQLiteException e){
    		// The exception comes from the query itself, so cs is still null when any other SQLite
    		// error is swallowed here.
    		e.printStackTrace();
    		if (e instanceof SQLiteDatabaseCorruptException)
    			throw e;
    	}
    	
    	return cs;
    }

    /**
     * Callers get either a cursor with at least one row or null. An empty cursor is closed before
     * null is returned, and disk-full or corrupt errors also give null after receiverRunning is
     * cleared.
     */
    static Cursor getTheTweets(Context context) {  
        Cursor c = null;
        try
		{
			c = getTweets(context);
        	if (c == null || c.getCount() == 0) {
        		receiverRunning = false;
        		if (c != null)
        			c.close();
        		return null;
        	}
		}
		catch(SQLiteFullException e) {
			// The exception was thrown before c was assigned, so null is returned below after the
			// toast.
			Toast.makeText(context, "Twidroyd Database error: SQLiteFullException: Disk is full. Please clear the cache or uninstall not needed applications.", Toast.LENGTH_LONG).show();
			receiverRunning = false;
		}
		catch(SQLiteDatabaseCorruptException e){
			e.printStackTrace();
			receiverRunning = false;
			c = null;
		}

        return c;
    }

        
    /**
     * Hides all three indicators, then shows the one for MODE and points the list area at the
     * matching activity intent. The three intents differ only in extras, which PendingIntent
     * matching ignores, so request codes 4, 0 and 1 keep them apart. These are the same codes
     * updateAppWidget uses for the same intents.
     */
    static void handleModeIndicator(RemoteViews views, Context context, Intent itweets, Intent imentions, Intent idirects) {
        views.setViewVisibility(R.id.tweets_indicator, View.INVISIBLE);
        views.setViewVisibility(R.id.mentions_indicator, View.INVISIBLE);
        views.setViewVisibility(R.id.directs_indicator, View.INVISIBLE);
       
        switch (MODE) {
        case MODE_TWEETS:
        	views.setViewVisibility(R.id.tweets_indicator, View.VISIBLE);
	        views.setOnClickPendingIntent(R.id.tweetholder, PendingIntent.getActivity(context, 4, itweets, PendingIntent.FLAG_UPDATE_CURRENT));
        	break;
        case MODE_MENTIONS:
        	views.setViewVisibility(R.id.mentions_indicator, View.VISIBLE);
	        views.setOnClickPendingIntent(R.id.tweetholder, PendingIntent.getActivity(context, 0, imentions, PendingIntent.FLAG_UPDATE_CURRENT));
        	break;
        case MODE_DIRECTS:
        	views.setViewVisibility(R.id.directs_indicator, View.VISIBLE);
	        views.setOnClickPendingIntent(R.id.tweetholder, PendingIntent.getActivity(context, 1, idirects, PendingIntent.FLAG_UPDATE_CURRENT));
        	break;
        }
    }
    
   /**
    * Rebuilds the whole widget and pushes it; appWidgetId is not read because the push targets the
    * provider's ComponentName. Without setup.ok it shows the no-account layout. Otherwise it wires
    * every button, then fills four slots from the cursor or blanks them with a loading note.
    */
   static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    	ForegroundColorSpan appWidgfetforegroundColor = new ForegroundColorSpan(0xFF5EC8E3);
    	StyleSpan appWidgetBoldStyle = new StyleSpan(android.graphics.Typeface.BOLD);
    	Cursor c = null;
    	// Because views is cleared here, both views == null checks below always pass and the
    	// layout is built from scratch on every call.
    	views = null;
    	
    	try
		{
    		tweets_per_page = Integer.parseInt(context.getText(R.string.widget_tweet_number).toString());
		}
		catch(NumberFormatException e){
			tweets_per_page = 4;
			e.printStackTrace();
		}
        
    	receiverRunning = true;
    	settings = PreferenceManager.getDefaultSharedPreferences(context);
    	// setup.ok defaults to false, so until it is stored the widget shows only the no-account
    	// prompt.
    	if (!settings.getBoolean("setup.ok", false)) {
            if (views == null) {
		    	views = new RemoteViews(context.getPackageName(), LAYOUT_RESOURCE_ID_EMPTY);
		    	views.setTextViewText(R.id.text_content, context.getText(R.string.send_tweet_info_no_account));       		
				Intent galvibex = new Intent(context, GalvibexClient.class);
	    		views.setOnClickPendingIntent(R.id.robot, PendingIntent.getActivity(context, 0, galvibex, 0));
	    		// A cursor is fetched and its columns resolved here too, but this branch fills no
	    		// slots; the close in the push block below releases it.
	    		c = getTheTweets(context);
	            if (c != null) {
	                COLUMN_USERID = c.getColumnIndex("sender_id");
	                COLUMN_MESSAGE = c.getColumnIndex("message");
	                COLUMN_CREATED = c.getColumnIndex("created_at");
	                COLUMN_USERNAME = c.getColumnIndex("user_screenname");
	                COLUMN_AVATAR = c.getColumnIndex("user_avatar");
	                COLUMN_TSOURCE = c.getColumnIndex("tsource");
	                COLUMN_REPLYTO = c.getColumnIndex("target_user_id");
	                COLUMN_RETWEET = c.getColumnIndex("retweeted_status_id");
	            }
            }
        } else {
        	// Fetched before views is built so the column lookup inside that block can use it.
        	c = getTheTweets(context);
            if (views == null) {
		    	views = new RemoteViews(context.getPackageName(), LAYOUT_RESOURCE_ID);
		    	Intent galvibexTweets = new Intent(context, GalvibexClient.class).putExtra("TabName", "TAB_TIMELINE");
		    	Intent galvibexDirects = new Intent(context, GalvibexClient.class).putExtra("TabName", "TAB_DIRECT_MESSAGES");
		    	// The elapsedRealtime data URI makes this intent differ from any earlier one under
		    	// filter matching, so a new PendingIntent is created instead of an old one being
		    	// reused.
		    	Intent galvibexSearch = new Intent(context, GalvibexClient.class).setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())).putExtra("TabName", "TAB_SEARCH");
		    	Intent galvibexMentions = new Intent(context, GalvibexClient.class).putExtra("TabName", "TAB_MENTIONS");
	    		// HTC models open the client with the tweet-box extra and a unique data URI; other
	    		// models start SendTweet directly.
	    		if (Build.MODEL.contains("HTC")) {
			        views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, (new Intent(context, GalvibexClient.class)).putExtra("galvibex.open_tweet_box", true).setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), 0));  		
	    		} else {
			        views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, new Intent(context, SendTweet.class), 0));
	    		}
	    		handleModeIndicator(views, context, galvibexTweets, galvibexMentions, galvibexDirects);
		        // Request code 4 with FLAG_UPDATE_CURRENT is the same pair used for the tweets
		        // case in handleModeIndicator, so both taps share one PendingIntent whose extras
		        // get refreshed.
		        views.setOnClickPendingIntent(R.id.robot, PendingIntent.getActivity(context, 4, galvibexTweets, PendingIntent.FLAG_UPDATE_CURRENT));
		    	views.setOnClickPendingIntent(R.id.mentions, PendingIntent.getActivity(context, 0, galvibexMentions, PendingIntent.FLAG_UPDATE_CURRENT));
		    	views.setOnClickPendingIntent(R.id.directs, PendingIntent.getActivity(context, 1, galvibexDirects, PendingIntent.FLAG_UPDATE_CURRENT));
		    	views.setOnClickPendingIntent(R.id.search_button, PendingIntent.getActivity(context, 3, galvibexSearch, PendingIntent.FLAG_UPDATE_CURRENT));
		    	
		    	// These broadcasts all use request code 0 but differ in action, so each stays a
		    	// PendingIntent of its own; FLAG_UPDATE_CURRENT updates extras in place.
		    	Intent clickintent = new Intent("galvibex.widget.SCROLLDOWN");
		        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, 0, clickintent,PendingIntent.FLAG_UPDATE_CURRENT);
		    	views.setOnClickPendingIntent(R.id.scroll_down, pendingIntentClick);

		    	Intent clickintent2 = new Intent("galvibex.widget.SCROLLUP");
		        PendingIntent pendingIntentClick2 = PendingIntent.getBroadcast(context, 0, clickintent2,PendingIntent.FLAG_UPDATE_CURRENT);
		    	views.setOnClickPendingIntent(R.id.scroll_up, pendingIntentClick2);
		        
		    	Intent clickintent3 = new Intent("galvibex.widget.MODE_TWEETS");
		        PendingIntent pendingIntentClick3 = PendingIntent.getBroadcast(context, 0, clickintent3,PendingIntent.FLAG_UPDATE_CURRENT);
		    	views.setOnClickPendingIntent(R.id.tweets, pendingIntentClick3);
		    	
		    	Intent clickintent4 = new Intent("galvibex.widget.MODE_MENTIONS");
		        PendingIntent pendingIntentClick4 = PendingIntent.getBroadcast(context, 0, clickintent4,PendingIntent.FLAG_UPDATE_CURRENT);
		    	// R.id.mentions and R.id.directs already got activity intents above; RemoteViews
		    	// applies its actions in order, so these later broadcasts are what those buttons
		    	// end up sending.
		    	views.setOnClickPendingIntent(R.id.mentions, pendingIntentClick4);
		    	
		    	Intent clickintent5 = new Intent("galvibex.widget.MODE_DIRECTS");
		        PendingIntent pendingIntentClick5 = PendingIntent.getBroadcast(context, 0, clickintent5,PendingIntent.FLAG_UPDATE_CURRENT);
		    	views.setOnClickPendingIntent(R.id.directs, pendingIntentClick5);
		    	
	            // Looked up by name on each build so the indexes fit whichever provider MODE
	            // selected.
	            if (c != null) {
	                COLUMN_USERID = c.getColumnIndex("sender_id");
	                COLUMN_MESSAGE = c.getColumnIndex("message");
	                COLUMN_CREATED = c.getColumnIndex("created_at");
	                COLUMN_USERNAME = c.getColumnIndex("user_screenname");
	                COLUMN_AVATAR = c.getColumnIndex("user_avatar");
	                COLUMN_TSOURCE = c.getColumnIndex("tsource");
	                COLUMN_REPLYTO = c.getColumnIndex("target_user_id");
	                COLUMN_RETWEET = c.getColumnIndex("retweeted_status_id");
	            }
            }

            // No rows or a query error: all four slots are blanked and the second one shows the
            // loading text.
            if (c == null) {
    	        views.setImageViewResource(R.id.tweet1_icon, R.drawable.transparent_background);
    	        views.setTextViewText(R.id.tweet1_source, "");
    	        views.setTextViewText(R.id.tweet1_text, "");
    	        views.setImageViewResource(R.id.tweet2_icon, R.drawable.transparent_background);
    	        views.setTextViewText(R.id.tweet2_source, "");
    	        views.setTextViewText(R.id.tweet2_text, context.getText(R.string.info_loading));
    	        views.setImageViewResource(R.id.tweet3_icon, R.drawable.transparent_background);
    	        views.setTextViewText(R.id.tweet3_source, "");
    	        views.setTextViewText(R.id.tweet3_text, "");
    	        views.setImageViewResource(R.id.tweet4_icon, R.drawable.transparent_background);
    	        views.setTextViewText(R.id.tweet4_source, "");
    	        views.setTextViewText(R.id.tweet4_text, "");
            } else {
                // moveToFirst and then three moveToNext calls walk the rows in order; once the
                // cursor runs out each remaining slot is blanked, so a single row fills slot 1 and
                // clears slots 2 to 4.
                if (c.moveToFirst()) { 
                	// BaseWidget derives the avatar file name from the user name and user id, then
                	// passes it with the avatar URL to ImageCache.
                	assignRemoteImageToIcon(views, R.id.tweet1_icon, c.getString(COLUMN_USERNAME), c.getLong(COLUMN_USERID), c.getString(COLUMN_AVATAR));
                	if (imageuri != null) {
                		views.setImageViewUri(R.id.tweet1_icon, imageuri);
                	}
                	views.setTextViewText(R.id.tweet1_source, createInfoText(context, c));
                	SpannableStringBuilder builder = new SpannableStringBuilder();
	                if (c.getString(COLUMN_USERNAME) != null) {
		                builder.append(c.getString(COLUMN_USERNAME));
	                }
	                // Bold and colour cover only the name prefix, e.g. name ann and message hi
	                // give the text ann hi with both spans over characters 0 to 3.
	                int lengthOfPart1 = builder.length();
	                builder.append(" ");
	                builder.append(c.getString(COLUMN_MESSAGE));
	                builder.setSpan(appWidgetBoldStyle, 0, lengthOfPart1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	                builder.setSpan(appWidgfetforegroundColor, 0, lengthOfPart1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);		                
	                views.setTextViewText(R.id.tweet1_text, builder);
                } else {
                	views.setImageViewResource(R.id.tweet1_icon, R.drawable.transparent_background);
                	views.setTextViewText(R.id.tweet1_source, "");
                	views.setTextViewText(R.id.tweet1_text, "");
                }

                if (c.moveToNext()) { 
                	assignRemoteImageToIcon(views, R.id.tweet2_icon, c.getString(COLUMN_USERNAME), c.getLong(COLUMN_USERID), c.getString(COLUMN_AVATAR));
                	if (imageuri != null) {
                		views.setImageViewUri(R.id.tweet2_icon, imageuri);
                	}
                	views.setTextViewText(R.id.tweet2_source, createInfoText(context, c));
                	SpannableStringBuilder builder = new SpannableStringBuilder();
	                if (c.getString(COLUMN_USERNAME) != null) {
		                builder.append(c.getString(COLUMN_USERNAME));
	                }
	                int lengthOfPart1 = builder.length();
	                builder.append(" ");
	                builder.append(c.getString(COLUMN_MESSAGE));
	                builder.setSpan(appWidgetBoldStyle, 0, lengthOfPart1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	                builder.setSpan(appWidgfetforegroundColor, 0, lengthOfPart1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);		                
	                views.setTextViewText(R.id.tweet2_text, builder);
                } else {
                	views.setImageViewResource(R.id.tweet2_icon, R.drawable.transparent_background);
                	views.setTextViewText(R.id.tweet2_source, "");
                	views.setTextViewText(R.id.tweet2_text, "");
                }

                if (c.moveToNext()) { 
                	assignRemoteImageToIcon(views, R.id.tweet3_icon, c.getString(COLUMN_USERNAME), c.getLong(COLUMN_USERID), c.getString(COLUMN_AVATAR));
                	views.setTextViewText(R.id.tweet3_source, createInfoText(context, c));
                	SpannableStringBuilder builder = new SpannableStringBuilder();
	                if (c.getString(COLUMN_USERNAME) != null) {
		                builder.append(c.getString(COLUMN_USERNAME));
	                }
	                int lengthOfPart1 = builder.length();
	                builder.append(" ");
	                builder.append(c.getString(COLUMN_MESSAGE));
	                // Slots 3 and 4 add the same two spans in the other order, over the same name
	                // range.
	                builder.setSpan(appWidgfetforegroundColor, 0, lengthOfPart1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	                builder.setSpan(appWidgetBoldStyle, 0, lengthOfPart1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);		                
	                views.setTextViewText(R.id.tweet3_text, builder);
                } else {
                	views.setImageViewResource(R.id.tweet3_icon, R.drawable.transparent_background);
                	views.setTextViewText(R.id.tweet3_source, "");
                	views.setTextViewText(R.id.tweet3_text, "");
                }

                if (c.moveToNext()) { 
                	assignRemoteImageToIcon(views, R.id.tweet4_icon, c.getString(COLUMN_USERNAME), c.getLong(COLUMN_USERID), c.getString(COLUMN_AVATAR));
                	views.setTextViewText(R.id.tweet4_source, createInfoText(context, c));
                	SpannableStringBuilder builder = new SpannableStringBuilder();
	                if (c.getString(COLUMN_USERNAME) != null) {
		                builder.append(c.getString(COLUMN_USERNAME));
	                }
	                int lengthOfPart1 = builder.length();
	                builder.append(" ");
	                builder.append(c.getString(COLUMN_MESSAGE));
	                builder.setSpan(appWidgfetforegroundColor, 0, lengthOfPart1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	                builder.setSpan(appWidgetBoldStyle, 0, lengthOfPart1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);		                
	                views.setTextViewText(R.id.tweet4_text, builder);
                } else {
                	views.setImageViewResource(R.id.tweet4_icon, R.drawable.transparent_background);
                	views.setTextViewText(R.id.tweet4_source, "");
                	views.setTextViewText(R.id.tweet4_text, "");
                }
                c.close();
            }
    	}
		try
		{
			long timer = System.currentTimeMillis();
			// The setup-less branch reaches this point with its cursor still open, so this close
			// releases it.
			if(c != null)
				c.close();
	        // Pushes the same views to every instance of this provider and logs how long the call
	        // took, in milliseconds, under the HomeScreen tag.
	        appWidgetManager.updateAppWidget(new ComponentName(context, FullScreenWidget.class), views);
	        Log.i("HomeScreen", "android.appwidget.AppWidgetManager.updateAppWidget " + (System.currentTimeMillis()-timer) + "ms");
		}
		catch(Exception e)
		{
			// Any failure during the push is logged and swallowed, so the update ends without
			// throwing.
			receiverRunning = false;
			e.printStackTrace();
		}
		// Cleared after both the successful and the failed push.
		receiverRunning = false;
    }
   
    /**
     * Builds a slot's source line from the time distance, the from label and the tsource column.
     * created_at is read as seconds and multiplied into milliseconds, e.g. 90 becomes 90000. A
     * null tsource is appended as the text null.
     */
    public static String createInfoText (Context context, Cursor c) {
    	StringBuilder b = new StringBuilder();
    	b.append(TimeFormatUtils.getCreatedAsDistance(c.getLong(COLUMN_CREATED) * 1000));
    	b.append(" ").append(context.getText(R.string.tweet_label_from));
		b.append(" ").append(c.getString(COLUMN_TSOURCE));
    	return b.toString();
    }
}
