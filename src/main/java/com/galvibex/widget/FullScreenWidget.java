/*
 * Draws a home-screen widget that shows up to four recent rows from one of three content
 * providers: timeline, mentions or direct messages. The static mode field picks the provider, and
 * pageIndex picks which page of rows is shown. Lifecycle callbacks reset the shared static state
 * (cached RemoteViews, the updating flag, the page) and call updateWidget. updateWidget reads
 * preferences, queries through queryCursorChecked, wires every click PendingIntent, fills four
 * fixed slots and pushes the result to each instance. All state is static and shared across calls,
 * so column indices captured from one cursor are reused later by buildSourceLine. Until account
 * setup is marked done, only a notice layout is shown.
 */
package com.galvibex.widget;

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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galvibex.GalvibexClient;
import com.galvibex.activity.SendTweet;
import com.galvibex.provider.DirectMessageProvider;
import com.galvibex.provider.MentionsProvider;
import com.galvibex.provider.TweetProvider;
import com.solronex.helper.util.TimeFormatter;
import com.lantator.R;

/**
 * Provides widgets for the home screen.
 * 
 */

public class FullScreenWidget extends BaseWidget {
	/**
	 * When non-null, this overrides the icon of the first two slots after setTweetIcon has run;
	 * slots three and four ignore it.
	 */
	static Uri avatarUri;
	/**
	 * Rows per page, used only to compute the query OFFSET. It is reloaded from a string resource
	 * on each updateWidget, and falls back to 4 when the resource is not an integer. The query's
	 * LIMIT stays 10 whatever this value is.
	 */
	static int tweetsPerPage = 4;
	/**
	 * These column indices hold fixed defaults until updateWidget captures them by name from a
	 * live cursor. getColumnIndex yields -1 for a column the cursor lacks. buildSourceLine reads
	 * createdAtColumn and sourceColumn from here, so it depends on that capture having happened.
	 */
	static int senderIdColumn = 0;
	static int messageColumn = 1;
	static int createdAtColumn = 2;
	static int screennameColumn = 3;
	static int avatarColumn = 6;
	static int sourceColumn = 9;
	static int targetUserIdColumn = 10;
	static int retweetedStatusIdColumn = 11;
	static SharedPreferences prefs;

	/**
	 * Zero-based page number that onUpdate resets to 0. The OFFSET is pageIndex * tweetsPerPage;
	 * for example, page 2 with 4 per page skips 8 rows.
	 */
	static int pageIndex;
	/**
	 * Selects the source: 0 is the timeline, 1 mentions and 2 direct messages. Any other value
	 * makes queryCursor return null and leaves all three indicators hidden.
	 */
	static int mode = 0;
	/**
	 * True while updateWidget runs. It is cleared when updateWidget exits, on each failure path in
	 * the query helpers, and by onEnabled.
	 */
	static boolean updating = false;
	/**
	 * Cached layout, dropped on enable, on disable, on a configuration change and at the start of
	 * every updateWidget.
	 */
	static RemoteViews views = null;
	

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// A system update always returns to the first page. The ids array is not read, because
		// updateWidget pushes to every instance through the provider's ComponentName.
		pageIndex = 0;
		updateWidget(context, appWidgetManager, 0);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.d("FullScreenWidget", "onDeleted");
		for (int appWidgetId : appWidgetIds) {
		}
	}

	@Override
	public void onEnabled(Context context) {
		Log.d("FullScreenWidget", "::onEnabled");
		updating = false;
		views = null;
		PackageManager pm = context.getPackageManager();
		// Static state is reset first so the first draw starts fresh; the component is then
		// enabled without killing the running process.
		pm.setComponentEnabledSetting(new ComponentName(context, FullScreenWidget.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	
	
	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		// A configuration change invalidates the cached layout, but the intent still falls through
		// to the base receiver below.
		if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
			views = null;
		}
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final Bundle extras = intent.getExtras();
			// Deletion broadcasts go straight to onDeleted with the single id and skip the base
			// receiver; an invalid id is dropped.
			final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onDisabled(Context context) {
		views = null;
		PackageManager pm = context.getPackageManager();
		// This runs when the last instance is removed. DONT_KILL_APP keeps the running process
		// alive while the component state is reset.
		pm.setComponentEnabledSetting(new ComponentName(context, FullScreenWidget.class),
				PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
	}
	
	
	/**
	 * Queries the provider picked by mode, newest first, skipping pageIndex * tweetsPerPage rows
	 * and returning at most 10. A full disk or a corrupt database is rethrown for
	 * queryCursorChecked to handle. Any other SQLite error yields null, and so does a mode outside
	 * 0 to 2.
	 */
	static Cursor queryCursor(Context context)
	{
		Cursor tweets = null;
		try
		{
		ContentResolver resolver = context.getContentResolver();

		switch (FullScreenWidget.mode) {
		case 0:
			Uri tweetcontent = Uri.parse("content://com.galvibex.ubersocial.provider.Tweet/tweets");
			tweets = resolver.query(TweetProvider.CONTENT_URI, null, "deleted=0 and is_public=1", null,
					"created_at desc LIMIT 10 OFFSET " + FullScreenWidget.pageIndex * tweetsPerPage);
			break;

		case 1:
			Uri mentionscontent = Uri.parse("content://com.galvibex.ubersocial.provider.Mentions/tweets");
			tweets = resolver.query(MentionsProvider.CONTENT_URI, null, "deleted=0 and is_public=1", null,
					"created_at desc LIMIT 10 OFFSET " + FullScreenWidget.pageIndex * tweetsPerPage);
			break;

		case 2:

			Uri directscontent = Uri.parse("content://com.galvibex.ubersocial.provider.DirectMessage/directs");
			// Direct messages leave out the user's own outbox; the other two modes keep only
			// public rows that are not deleted.
			tweets = resolver.query(DirectMessageProvider.CONTENT_URI, null, "is_outbox=0 and deleted=0", null,
					"created_at desc LIMIT 10 OFFSET " + FullScreenWidget.pageIndex * tweetsPerPage);
			break;
		}
		
		}
		catch (SQLiteFullException e)
		{
			// This clause must stay first, because SQLiteFullException is itself a SQLiteException
			// and the general handler below would otherwise swallow it.
			e.printStackTrace();
			throw e;
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
			// Corruption is also a SQLiteException subclass, so it is told apart here and rethrown
			// instead of being turned into null.
			if (e instanceof SQLiteDatabaseCorruptException)
				throw e;
			tweets = null;
		}
		return tweets;
		
	}
	
	/**
	 * Gives callers either a non-empty cursor or null. An empty result is closed, a full disk
	 * shows a long toast, and a corrupt database is logged. Each of these paths clears updating.
	 * The caller owns a returned cursor and must close it.
	 */
	static Cursor queryCursorChecked(Context context)
	{
		Cursor tweets = null;
		try
		{
			tweets = queryCursor(context);
			if (tweets == null || tweets.getCount()==0) {
				updating = false;
				if (tweets != null)
					tweets.close();
				tweets = null;
			}
		}
		catch (SQLiteFullException e)
		{
			Toast.makeText(context, "Chirpdeck Database error: SQLiteFullException: Disk is full. Please clear the cache or uninstall not needed applications.", Toast.LENGTH_LONG)
			.show();
			updating = false;
		}
		catch(SQLiteDatabaseCorruptException e)
		{
			e.printStackTrace();
			updating = false;
			tweets = null;
		}
		return tweets;
	}
	
	/**
	 * Hides all three mode markers, then shows only the current mode's marker and makes the tweet
	 * area open the client at the matching tab. Request codes 4, 0 and 1 are the same ones
	 * updateWidget uses for these three intents. With FLAG_UPDATE_CURRENT this refreshes the
	 * existing PendingIntent rather than creating a competing one.
	 */
	static void setModeIndicator(RemoteViews views, Context context, Intent t, Intent m, Intent d)
	{
		views.setViewVisibility(R.id.tweets_indicator, View.INVISIBLE);
		views.setViewVisibility(R.id.mentions_indicator, View.INVISIBLE);
		views.setViewVisibility(R.id.directs_indicator, View.INVISIBLE);
		switch (mode) {
		case 0:
			views.setViewVisibility(R.id.tweets_indicator, View.VISIBLE);
			views.setOnClickPendingIntent(R.id.tweetholder, PendingIntent.getActivity(context, 4, t,
					PendingIntent.FLAG_UPDATE_CURRENT));
			break;
		case 1:
			views.setViewVisibility(R.id.mentions_indicator, View.VISIBLE);
			views.setOnClickPendingIntent(R.id.tweetholder, PendingIntent.getActivity(context, 0, m,
					PendingIntent.FLAG_UPDATE_CURRENT));
			break;
		case 2:
			views.setViewVisibility(R.id.directs_indicator, View.VISIBLE);
			views.setOnClickPendingIntent(R.id.tweetholder, PendingIntent.getActivity(context, 1, d,
					PendingIntent.FLAG_UPDATE_CURRENT));
			break;
		}
		
	}

	/**
	 * This method actually draws the widget on the homescreen.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
	
		// Name styling: bold plus a fixed colour. Both spans are shared across all four slots.
		ForegroundColorSpan fcs = new ForegroundColorSpan(0xFF5EC8E3);
		StyleSpan bss = new StyleSpan(Typeface.BOLD);
		Cursor tweets = null;
		
		// Clearing the cache here makes both views == null checks below always true, so every call
		// rebuilds the layout and all of its click wiring.
		views = null;
		try {
			tweetsPerPage = Integer.parseInt(context.getText(R.string.widget_tweet_number).toString());
		} catch (NumberFormatException nfe) {
			tweetsPerPage = 4;
			nfe.printStackTrace();
		}
		
		// Set before any query so that the helpers' failure paths and the final lines below can
		// clear it again.
		FullScreenWidget.updating = true;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Until setup.ok is set, the clear layout shows the no-account notice, and tapping the
		// robot opens the client. Rows are queried only to capture column indices; none are drawn.
		if (!prefs.getBoolean("setup.ok", false)) {
			if (FullScreenWidget.views == null) {
				FullScreenWidget.views = new RemoteViews(context.getPackageName(), R.layout.widget_4x4_clear);

				views.setTextViewText(R.id.text_content, context.getText(R.string.send_tweet_info_no_account));
				Intent click = new Intent(context, GalvibexClient.class);
				views.setOnClickPendingIntent(R.id.robot, PendingIntent.getActivity(context, 0, click, 0));
				tweets = queryCursorChecked(context);
				if (tweets != null) {
					senderIdColumn = tweets.getColumnIndex("sender_id");
					messageColumn = tweets.getColumnIndex("message");
					createdAtColumn = tweets.getColumnIndex("created_at");
					screennameColumn = tweets.getColumnIndex("user_screenname");
					avatarColumn = tweets.getColumnIndex("user_avatar");
					sourceColumn = tweets.getColumnIndex("tsource");
					targetUserIdColumn = tweets.getColumnIndex("target_user_id");
					retweetedStatusIdColumn = tweets.getColumnIndex("retweeted_status_id");
				}
			}
		} else {
			
			tweets = queryCursorChecked(context);

			if (FullScreenWidget.views == null) {
				FullScreenWidget.views = new RemoteViews(context.getPackageName(), R.layout.widget_4x4);
				Intent tweets_home_screen_intent = new Intent(context, GalvibexClient.class).putExtra("TabName", "TAB_TIMELINE");
				Intent directs_home_screen_intent = new Intent(context, GalvibexClient.class).putExtra("TabName",
						"TAB_DIRECT_MESSAGES");
				// The elapsed-time data URI makes this intent distinct from the other intents to
				// the same activity, so its PendingIntent never merges with theirs.
				Intent search_home_screen_intent = new Intent(context, GalvibexClient.class).setData(
						Uri.parse("foobar://" + SystemClock.elapsedRealtime())).putExtra("TabName", "TAB_SEARCH");
				Intent mentions_home_screen_intent = new Intent(context, GalvibexClient.class).putExtra("TabName",
						"TAB_MENTIONS");

				// A check on the device model chooses between opening the client with its compose
				// box and launching the send activity directly.
				if (Build.MODEL.contains("HTC")) {
					PendingIntent pendingWriteSetupIntent = PendingIntent.getActivity(context, 0, new Intent(context,
							GalvibexClient.class).putExtra("galvibex.open_tweet_box", true).setData(
							Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0);
					views.setOnClickPendingIntent(R.id.statusmessage, pendingWriteSetupIntent);
				} else {
					PendingIntent pendingSendIntent = PendingIntent.getActivity(context, 0, new Intent(context,
							SendTweet.class), 0);
					views.setOnClickPendingIntent(R.id.statusmessage, pendingSendIntent);
				}

				FullScreenWidget.setModeIndicator(views, context, tweets_home_screen_intent, mentions_home_screen_intent,
						directs_home_screen_intent);
				// These intents differ only in extras, which do not distinguish PendingIntents.
				// The distinct request codes are what keep each TabName apart under
				// FLAG_UPDATE_CURRENT.
				PendingIntent pendingMainIntent = PendingIntent.getActivity(context, 4, tweets_home_screen_intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.robot, pendingMainIntent);

				PendingIntent pendingMentionsIntent = PendingIntent.getActivity(context, 0, mentions_home_screen_intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.mentions, pendingMentionsIntent);

				PendingIntent pendingDirectsIntent = PendingIntent.getActivity(context, 1, directs_home_screen_intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.directs, pendingDirectsIntent);

				PendingIntent pendingSearchIntent = PendingIntent.getActivity(context, 3, search_home_screen_intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.search_button, pendingSearchIntent);

				// The scroll and mode broadcasts differ by action, so they can all share request
				// code 0 without colliding.
				Intent tweetsIntent = new Intent("galvibex.widget.SCROLLDOWN");
				PendingIntent scrollDownIntent = PendingIntent.getBroadcast(context, 0, tweetsIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.scroll_down, scrollDownIntent);

				tweetsIntent = new Intent("galvibex.widget.SCROLLUP");
				PendingIntent scrollUpIntent = PendingIntent.getBroadcast(context, 0, tweetsIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.scroll_up, scrollUpIntent);

				tweetsIntent = new Intent("galvibex.widget.MODE_TWEETS");
				PendingIntent setTweetsMode = PendingIntent.getBroadcast(context, 0, tweetsIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.tweets, setTweetsMode);

				tweetsIntent = new Intent("galvibex.widget.MODE_MENTIONS");
				PendingIntent setMentionsMode = PendingIntent.getBroadcast(context, 0, tweetsIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// This replaces the mentions launcher bound to the same view above; the later
				// binding is the one the widget keeps. The directs binding below does the same.
				views.setOnClickPendingIntent(R.id.mentions, setMentionsMode);

				tweetsIntent = new Intent("galvibex.widget.MODE_DIRECTS");
				PendingIntent setDirectsMode = PendingIntent.getBroadcast(context, 0, tweetsIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.directs, setDirectsMode);
				// Indices are only refreshed when a cursor exists; otherwise the earlier values
				// stay in place.
				if (tweets != null) {
					senderIdColumn = tweets.getColumnIndex("sender_id");
					messageColumn = tweets.getColumnIndex("message");
					createdAtColumn = tweets.getColumnIndex("created_at");
					screennameColumn = tweets.getColumnIndex("user_screenname");
					avatarColumn = tweets.getColumnIndex("user_avatar");
					sourceColumn = tweets.getColumnIndex("tsource");
					targetUserIdColumn = tweets.getColumnIndex("target_user_id");
					retweetedStatusIdColumn = tweets.getColumnIndex("retweeted_status_id");

				}

			}

			// When there are no rows or the query failed, all four slots are blanked and only the
			// second shows the loading text.
			if (tweets == null) {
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

				// Slots are filled in cursor order: moveToFirst, then three moveToNext calls. Each
				// slot is blanked once the cursor runs out. With two rows, slots 1 and 2 show them
				// and slots 3 and 4 are cleared; any rows past the fourth are ignored.
				if (tweets.moveToFirst()) {

					setTweetIcon(views, R.id.tweet1_icon, tweets.getString(screennameColumn), tweets.getLong(senderIdColumn), tweets
							.getString(avatarColumn));
					if (avatarUri != null) {
						views.setImageViewUri(R.id.tweet1_icon, avatarUri);
					}
					views.setTextViewText(R.id.tweet1_source, buildSourceLine(context, tweets));
					// matchStart marks where the name ends, so the spans cover only the name. For
					// the name "ann" and the message "hi", the text is "ann hi" and the span runs
					// from 0 to 3. With a null name the span is empty and the text starts with a
					// space.
					SpannableStringBuilder builder = new SpannableStringBuilder();
					if (tweets.getString(screennameColumn) != null)
						builder.append(tweets.getString(screennameColumn));
					int matchStart = builder.length();
					builder.append(" ");
					builder.append(tweets.getString(messageColumn));

					builder.setSpan(bss, 0, matchStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setSpan(fcs, 0, matchStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					views.setTextViewText(R.id.tweet1_text, builder);

				} else {
					views.setImageViewResource(R.id.tweet1_icon, R.drawable.transparent_background);
					views.setTextViewText(R.id.tweet1_source, "");
					views.setTextViewText(R.id.tweet1_text, "");
				}

				if (tweets.moveToNext()) {
					setTweetIcon(views, R.id.tweet2_icon, tweets.getString(screennameColumn), tweets.getLong(senderIdColumn), tweets
							.getString(avatarColumn));
					if (avatarUri != null) {
						views.setImageViewUri(R.id.tweet2_icon, avatarUri);
					}
					views.setTextViewText(R.id.tweet2_source, buildSourceLine(context, tweets));
					SpannableStringBuilder builder2 = new SpannableStringBuilder();
					// A null screen name is skipped, as in the other slots.
					if (tweets.getString(screennameColumn) != null)
						builder2.append(tweets.getString(screennameColumn));
					int matchStart2 = builder2.length();
					builder2.append(" ");
					builder2.append(tweets.getString(messageColumn));

					builder2.setSpan(bss, 0, matchStart2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder2.setSpan(fcs, 0, matchStart2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					views.setTextViewText(R.id.tweet2_text, builder2);
				} else {
					views.setImageViewResource(R.id.tweet2_icon, R.drawable.transparent_background);
					views.setTextViewText(R.id.tweet2_source, "");
					views.setTextViewText(R.id.tweet2_text, "");
				}
				// Slots 3 and 4 never apply avatarUri, so they show only what setTweetIcon sets.
				if (tweets.moveToNext()) {
					setTweetIcon(views, R.id.tweet3_icon, tweets.getString(screennameColumn), tweets.getLong(senderIdColumn), tweets
							.getString(avatarColumn));
					views.setTextViewText(R.id.tweet3_source, buildSourceLine(context, tweets));
					SpannableStringBuilder builder3 = new SpannableStringBuilder();
					if (tweets.getString(screennameColumn) != null)
						builder3.append(tweets.getString(screennameColumn));
					int matchStart3 = builder3.length();
					builder3.append(" ");
					builder3.append(tweets.getString(messageColumn));
					builder3.setSpan(fcs, 0, matchStart3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder3.setSpan(bss, 0, matchStart3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					views.setTextViewText(R.id.tweet3_text, builder3);
				} else {
					views.setImageViewResource(R.id.tweet3_icon, R.drawable.transparent_background);
					views.setTextViewText(R.id.tweet3_source, "");
					views.setTextViewText(R.id.tweet3_text, "");
				}

				if (tweets.moveToNext()) {
					setTweetIcon(views, R.id.tweet4_icon, tweets.getString(screennameColumn), tweets.getLong(senderIdColumn), tweets
							.getString(avatarColumn));
					views.setTextViewText(R.id.tweet4_source, buildSourceLine(context, tweets));
					SpannableStringBuilder builder3 = new SpannableStringBuilder();
					if (tweets.getString(screennameColumn) != null)
						builder3.append(tweets.getString(screennameColumn));
					int matchStart3 = builder3.length();
					builder3.append(" ");
					builder3.append(tweets.getString(messageColumn));
					builder3.setSpan(fcs, 0, matchStart3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder3.setSpan(bss, 0, matchStart3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					views.setTextViewText(R.id.tweet4_text, builder3);
				} else {
					views.setImageViewResource(R.id.tweet4_icon, R.drawable.transparent_background);
					views.setTextViewText(R.id.tweet4_source, "");
					views.setTextViewText(R.id.tweet4_text, "");
				}

				tweets.close();
			}

		}

		try {
			final long startTime = System.currentTimeMillis();
			// In the setup branch this is the only place its cursor gets closed.
			if (tweets != null)
				tweets.close();
			// Pushing by ComponentName updates every instance of this provider at once, and the
			// call's duration is logged.
			appWidgetManager.updateAppWidget(new ComponentName(context, FullScreenWidget.class), views);
			Log.i("HomeScreen", "android.appwidget.AppWidgetManager.updateAppWidget "
					+ (System.currentTimeMillis() - startTime) + "ms");
		} catch (Exception e) {
			updating = false;
			e.printStackTrace();
		}
		// Cleared on every path, including after a failed push.
		updating = false;

	}

	/**
	 * Builds the "time from source" line for the current cursor row.
	 * 
	 * @param context
	 * @param cursor
	 * @return
	 */
	public static String buildSourceLine(Context context, Cursor cursor) {
		// Returns "<formatted created_at> <from label> <source>" for the current row, using the
		// column indices captured in updateWidget. A null source is appended as the text "null".
		return new StringBuilder().append(TimeFormatter.format(cursor.getLong(createdAtColumn))).append(" ").append(
				context.getText(R.string.tweet_label_from)).append(" ").append(cursor.getString(sourceColumn)).toString();
	}
}
