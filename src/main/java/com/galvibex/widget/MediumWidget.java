/*
 * Home-screen widget provider that shows one page of cached tweets, with mention and
 * direct-message counts. The lifecycle callbacks reset shared state and call updateWidget.
 * updateWidget shows a no-account hint layout when the "setup.ok" preference is false. Otherwise
 * it builds the tweet layout with buildViews, fills the counts with bindCounts, renders up to two
 * tweets and pushes the views for the whole component. All state is static and shared by every
 * instance: the page index, the tweet cache, the preferences and the built RemoteViews. When the
 * cache is empty or the page runs past its end, updateWidget starts a WidgetLoadTask and returns
 * without pushing any views.
 */
package com.galvibex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.galvibex.GalvibexClient;
import com.galvibex.activity.SendTweet;
import com.galvibex.helper.MessageCounter;
import com.galvibex.model.twitter.Tweet;
import com.solronex.helper.AppLog;
import com.solronex.helper.util.TimeFormatter;
import com.lantator.R;

import java.util.ArrayList;

public class MediumWidget extends BaseWidget {

    /**
     * Zero-based page index; the first tweet shown is currentPage * tweetsPerPage. With an empty
     * cache, a value of -1 makes updateWidget return without starting a load.
     */
    static int currentPage;
    static SharedPreferences prefs;
    /**
     * Not final: updateWidget lowers it to 1 on HTC models, and it stays 1 for the rest of the
     * process.
     */
    static int tweetsPerPage = 2;
    static int modeNone = 0;
    static int modeSingle = 1;
    static int modeDouble = 2;
    static int modeTriple = 3;
    static int modeSix = 6;
    static int modeNine = 9;
    static int modeTen = 10;
    static int modeEleven = 11;
    /**
     * Set true before the layout is chosen and false after the updateAppWidget attempt; onEnabled
     * also clears it.
     */
    static boolean isUpdating = false;
    static boolean refreshRequested = false;
    /**
     * Shared tweet cache that updateWidget reads page by page; nothing in this class adds to it.
     */
    static ArrayList<Tweet> tweets = new ArrayList<Tweet>();
    /**
     * Computed once when the class loads, from the initial tweetsPerPage of 2, so it is 20 and
     * does not follow a later change to 1.
     */
    static final int maxTweets = tweetsPerPage * 10;
    /**
     * Views from the last build; setting it to null in several places forces the next update to
     * rebuild the layout.
     */
    static RemoteViews widgetViews = null;

    /**
     * Restarts at page 0 and passes widget id 0. updateWidget pushes to the provider's
     * ComponentName, so every instance gets the same views whatever ids arrive here.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        currentPage = 0;
        refreshRequested = false;
        updateWidget(context, appWidgetManager, 0);
    }

    /**
     * Only delegates to the base class and logs.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        AppLog.info("MediumWidget", "onDeleted");
    }

    /**
     * Enables the 4x3 widget component and initializes shared preferences.
     */
    @Override
    public void onEnabled(Context context) {
        // Clearing the flag and the cached views makes the first update after enabling start from
        // a fresh layout.
        AppLog.info("MediumWidget", "::onEnabled");
        isUpdating = false;
        widgetViews = null;
        // Enable this component
        ComponentName mywidget = new ComponentName(context, MediumWidget.class);
        (context.getPackageManager()).setComponentEnabledSetting(mywidget, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // updateWidget reloads the preferences itself, so this only primes the static field.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

    }

    /**
     * A configuration change drops the cached views so they are rebuilt. Delete broadcasts are
     * handled here with the single id from the extras and are not passed to super; a delete that
     * carries an invalid id is ignored. Every other action goes to the base class, which
     * dispatches to onUpdate and the other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
            widgetViews = null;
        }
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                onDeleted(context, new int[] { appId });
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /*
     * Resets the 4x3 widget component to its default state
     */
    @Override
    public void onDisabled(Context context) {
        widgetViews = null;
        ComponentName mywidget = new ComponentName(context, MediumWidget.class);
        (context.getPackageManager()).setComponentEnabledSetting(mywidget, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    /**
     * Picks the layout, fills it and pushes it to all instances of this provider. The appWidgetId
     * argument is only forwarded to WidgetLoadTask, because the push uses the ComponentName. The
     * load paths return before the push, so the widget keeps its current views until a later call.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        AppLog.d("MediumWidget", "Updating widget. page " + MediumWidget.currentPage);

        // Both spans are shared by the two tweet texts and cover only the user-name prefix of
        // each.
        ForegroundColorSpan fcs = new ForegroundColorSpan(0xff5ec8e3);
        StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);

        // Because of this reset, the later widgetViews == null checks always pass and the layout
        // is rebuilt on every call.
        widgetViews = null;

        // HTC models show one tweet per page; buildViews also hides the second tweet row there.
        if (android.os.Build.MODEL.contains("HTC")) {
            MediumWidget.tweetsPerPage = 1;
        }

        isUpdating = true;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // When setup.ok is false, the clear layout shows the no-account hint, and tapping the
        // robot opens GalvibexClient.
        if (!prefs.getBoolean("setup.ok", false)) {
            if (widgetViews == null) {
                widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x3_clear);
                widgetViews.setTextViewText(R.id.text_content, context.getText(R.string.send_tweet_info_no_account));
                Intent intent = new Intent(context, GalvibexClient.class);
                widgetViews.setOnClickPendingIntent(R.id.robot, PendingIntent.getActivity(context, 0, intent, 0));
            }
        } else {

            // An empty cache shows nothing new: unless the page is -1, a load is started for this
            // request, and in both cases the method returns before pushing.
            if (MediumWidget.tweets.size() == 0) {
                if (MediumWidget.currentPage != -1) {
                    new WidgetLoadTask().start(new WidgetUpdateRequest[] { new WidgetUpdateRequest(context, appWidgetManager, appWidgetId) });
                    return;
                } else {
                    return;
                }
            } else {
                // Negative pages other than the empty-cache case are clamped to the first page.
                if (MediumWidget.currentPage < 0) {
                    MediumWidget.currentPage = 0;
                }
                // Index of the first tweet on the page; for example, page 3 with 2 per page gives
                // 6, and a cache of 6 tweets makes 6 >= 6 true, so a load is started instead of
                // rendering.
                int cpos = MediumWidget.currentPage * tweetsPerPage;
                if (cpos >= MediumWidget.tweets.size()) {
                    new WidgetLoadTask().start(new WidgetUpdateRequest[] { new WidgetUpdateRequest(context, appWidgetManager, appWidgetId) });
                    return;
                }
                Tweet t1 = MediumWidget.tweets.get(cpos);
                Tweet t2 = null;
                // The second slot is filled only if another tweet follows. For example, with 5
                // tweets on page 2 cpos is 4 and size 5 equals cpos + 1, so t2 stays null and the
                // second row keeps the layout's default content.
                if (MediumWidget.tweets.size() != (cpos + 1)) {
                    t2 = MediumWidget.tweets.get(cpos + 1);
                } else {
                    t2 = null;
                }
                if (widgetViews == null) {
                    buildViews(context);
                }
                bindCounts(context);
                /* Render Tweet 1 */
                if (t1 != null) {
                    setUserIcon(widgetViews, R.id.tweet1_icon, t1.getUserName(), t1.getProfileImageUrl(), t1.getUserId());
                    widgetViews.setTextViewText(R.id.tweet1_source, buildTweetSource(context, t1));
                    SpannableStringBuilder tw1Builder = new SpannableStringBuilder();
                    if (t1.getUserName() != null) {
                        tw1Builder.append(t1.getUserName());
                    }
                    // endBold is the length of the name; with a null name it is 0, the spans cover
                    // nothing and the text starts with a space.
                    int endBold = tw1Builder.length();
                    tw1Builder.append(" ");
                    tw1Builder.append(t1.getText());
                    tw1Builder.setSpan(bold, 0, endBold, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tw1Builder.setSpan(fcs, 0, endBold, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    widgetViews.setTextViewText(R.id.tweet1_text, tw1Builder);
                }

                /* Render Tweet 2 */
                if (t2 != null) {
                    setUserIcon(widgetViews, R.id.tweet2_icon, t2.getUserName(), t2.getProfileImageUrl(), t2.getUserId());
                    widgetViews.setTextViewText(R.id.tweet2_source, buildTweetSource(context, t2));
                    SpannableStringBuilder tw2Builder = new SpannableStringBuilder();
                    if (t2.getUserName() != null) {
                        tw2Builder.append(t2.getUserName());
                    }
                    int endBold = tw2Builder.length();
                    tw2Builder.append(" ");
                    tw2Builder.append(t2.getText());
                    tw2Builder.setSpan(bold, 0, endBold, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tw2Builder.setSpan(fcs, 0, endBold, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    widgetViews.setTextViewText(R.id.tweet2_text, tw2Builder);

                }
            }
        }

        // The push covers every instance of this provider; a failure is only printed, and
        // isUpdating is cleared on both paths.
        try {
            long start = System.currentTimeMillis();
            appWidgetManager.updateAppWidget(new ComponentName(context,
                    MediumWidget.class), widgetViews);
            AppLog.d("MediumWidget", "MediumWidget update took "
                    + (System.currentTimeMillis() - start) + "ms");

        } catch (Exception ex) {
            isUpdating = false;
            ex.printStackTrace();
        }
        isUpdating = false;

    }

    /**
     * Each label is the count followed by a space and the localized word, for example "3 " plus
     * the mentions label.
     */
    private static void bindCounts(Context context) {
        widgetViews.setTextViewText(R.id.mentions,
                String.valueOf(MessageCounter.getMentionCount(context) + " " + context.getText(R.string.widget_label_mentions)));
        widgetViews.setTextViewText(R.id.directs,
                String.valueOf(MessageCounter.getDirectMessageCount(context) + " " + context.getText(R.string.widget_label_directs)));
    }

    /**
     * Builds the 4x3 layout and wires its taps. Tweets, mentions, directs and search open
     * GalvibexClient tabs, and the arrows broadcast scroll actions.
     */
    private static void buildViews(Context context) {
        // The HTC check here matches the one in updateWidget, which drops tweetsPerPage to 1 on
        // the same models.
        widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x3);
        if (android.os.Build.MODEL.contains("HTC")) {
            widgetViews.setViewVisibility(R.id.tweet2_id, View.GONE);
        }
        // The timeline intent has no data URI; it is reused for the robot and all tweet rows under
        // request code 4, so those taps share one PendingIntent.
        Intent intent = new Intent(context, GalvibexClient.class).putExtra("TabName", "TAB_TIMELINE");
        // Each intent gets a data URI built from elapsedRealtime, and the intents also differ by
        // their TabName extra; their PendingIntents are also kept apart by request codes 1, 2 and
        // 3.
        Intent directsIntent = new Intent(context, GalvibexClient.class).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())).putExtra("TabName", "TAB_DIRECT_MESSAGES");
        Intent searchIntent = new Intent(context, GalvibexClient.class).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())).putExtra("TabName", "TAB_SEARCH");
        Intent mentionsIntent = new Intent(context, GalvibexClient.class).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())).putExtra("TabName", "TAB_MENTIONS");
        // Only the status box tap depends on the model; every other tap target is wired the same
        // way on all devices.
        if (android.os.Build.MODEL.contains("HTC")) {
            // On HTC the status box opens GalvibexClient with the tweet box flag instead of
            // SendTweet.
            widgetViews.setOnClickPendingIntent(R.id.statusmessage,
                    PendingIntent.getActivity(context, 0, new Intent(context, GalvibexClient.class).
                            putExtra("galvibex.open_tweet_box",true).
                            setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0));
        } else {
            widgetViews.setOnClickPendingIntent(R.id.statusmessage,
                    PendingIntent.getActivity(context, 0, new Intent(context, SendTweet.class), 0));
        }
        widgetViews.setOnClickPendingIntent(R.id.robot,
                PendingIntent.getActivity(context, 4, intent, 0));
        widgetViews.setOnClickPendingIntent(R.id.tweet1_id,
                PendingIntent.getActivity(context, 4, intent, 0));
        widgetViews.setOnClickPendingIntent(R.id.tweet2_id,
                PendingIntent.getActivity(context, 4, intent, 0));
        widgetViews.setOnClickPendingIntent(R.id.tweet3_id,
                PendingIntent.getActivity(context, 4, intent, 0));
        widgetViews.setOnClickPendingIntent(R.id.tweet1_text,
                PendingIntent.getActivity(context, 4, intent, 0));
        widgetViews.setOnClickPendingIntent(R.id.tweet2_text,
                PendingIntent.getActivity(context, 4, intent, 0));
        widgetViews.setOnClickPendingIntent(R.id.tweet3_text,
                PendingIntent.getActivity(context, 4, intent, 0));
        widgetViews.setOnClickPendingIntent(R.id.mentions,
                PendingIntent.getActivity(context, 1, mentionsIntent, 0));
        widgetViews.setOnClickPendingIntent(R.id.directs,
                PendingIntent.getActivity(context, 2, directsIntent, 0));
        widgetViews.setOnClickPendingIntent(R.id.search_button,
                PendingIntent.getActivity(context, 3, searchIntent, 0));
        PendingIntent pendingIntent;
        // The two scroll broadcasts share request code 0 but have different actions, so they yield
        // separate PendingIntents. FLAG_UPDATE_CURRENT refreshes any existing one. This class's
        // onReceive hands these actions to the base class.
        Intent scrollDownIntent = new Intent("galvibex.widget.SCROLLDOWN");
        pendingIntent = PendingIntent.getBroadcast(context, 0, scrollDownIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        widgetViews.setOnClickPendingIntent(R.id.scroll_down, pendingIntent);
        Intent scrollUpIntent = new Intent("galvibex.widget.SCROLLUP");
        pendingIntent = PendingIntent.getBroadcast(context, 0, scrollUpIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        widgetViews.setOnClickPendingIntent(R.id.scroll_up, pendingIntent);
    }

    /**
     * Produces "<formatted creation time> <from label> <source>", joined by single spaces.
     */
    public static String buildTweetSource(Context context, Tweet tweet) {
        return new StringBuilder().append(TimeFormatter.format(tweet.getCreatedAt()))
                .append(" ").append(context.getText(R.string.tweet_label_from)).append(" ").
                append(tweet.source).toString();
    }

}
