package com.lantator.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.uberbarfragments.HomeTimelineFragment;
import com.lantator.fragments.uberbarfragments.MentionsFragment;
import com.lantator.net.HttpTransport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;
import standin.TwitterData;

/** The home column (cache, refresh, gap, older tweets), live updates over the user stream, mentions. */
@RunWith(AppTestRunner.class)
public class TimelineColumnsTest {

    /** The texts a column shows for these tweets, newest first (links as their display form: no scheme, 26 chars). */
    static List<String> texts(List<TwitterData.Status> statuses) {
        TwitterData tw = StandInServer.twitter();
        List<String> texts = new ArrayList<>();
        for (TwitterData.Status s : statuses) {
            Matcher m = Pattern.compile("https?://(\\S+)").matcher(s.retweetOf > 0 ? tw.status(s.retweetOf).text : s.text);
            StringBuilder b = new StringBuilder();
            while (m.find()) {
                String d = m.group(1);
                m.appendReplacement(b, Matcher.quoteReplacement(d.length() > 26 ? d.substring(0, 26) + "\u2026" : d));
            }
            texts.add(0, m.appendTail(b).toString());
        }
        return texts;
    }

    @Test
    public void homeShowsCacheThenNewTweetsAboveAGapThatFillsOnTapAndOlderTweetsOnPullUp() throws Exception {
        SignedIn.testUser();
        TwitterData tw = StandInServer.twitter();
        ActivityController<? extends GalvibexClient> first = SignedIn.launch();
        SignedIn.settle();
        List<String> cached = SignedIn.rows(SignedIn.column(first.get(), R.string.activity_title_timeline, HomeTimelineFragment.class));
        first.pause().stop().destroy();

        // more new tweets than a refresh fetches, a minute apart after the seed: the column shows its cache, then
        // the newest of them on a pull down, above a gap row
        List<TwitterData.Status> news = ColumnRulesTest.tweets(TwitterApiPlus.MAX_TWEETS + 5, tw.status(300000011).createdAt, "News");
        GalvibexClient main = SignedIn.launch().get();
        HomeTimelineFragment home = SignedIn.column(main, R.string.activity_title_timeline, HomeTimelineFragment.class);
        assertEquals(cached, SignedIn.rows(home));
        home.onPullDownToRefresh(home.getPullToRefreshListView());
        SignedIn.settle(() -> SignedIn.rows(home).size() > cached.size());
        List<String> shown = texts(news.subList(5, news.size()));
        shown.add(main.getString(R.string.gap_loadmore));
        shown.addAll(cached);
        assertEquals(shown, SignedIn.rows(home));

        ListView list = home.getListView();
        list.performItemClick(null, list.getHeaderViewsCount() + TwitterApiPlus.MAX_TWEETS, 0);
        SignedIn.settle(() -> SignedIn.rows(home).size() == news.size() + cached.size());
        shown = texts(news);
        shown.addAll(cached);
        assertEquals(shown, SignedIn.rows(home));

        home.onPullUpToRefresh(home.getPullToRefreshListView());
        SignedIn.settle(() -> SignedIn.rows(home).size() > news.size() + cached.size());
        shown.addAll(texts(List.of(tw.status(300000001))));
        assertEquals(shown, SignedIn.rows(home));
    }

    /** Whether a visible text view under v shows the text. */
    static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void onWifiWithStreamingOnATweetPostedElsewhereAppearsInTheHomeColumnWithoutRefresh() throws Exception {
        SignedIn.testUser();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_streaming_on_wifi", true).commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        ActivityController<? extends GalvibexClient> c = SignedIn.launch();
        SignedIn.settle();
        HomeTimelineFragment home = SignedIn.column(c.get(), R.string.activity_title_timeline, HomeTimelineFragment.class);
        List<String> shown = SignedIn.rows(home);

        // the stream starts 5 s after the column; its pull-down header then says so
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SignedIn.settle(() -> shows(home.getPullToRefreshListView(), "New Tweets will appear instantly."));
        // a muted user's tweet is dropped (the stream sends in order: it came before alice's)
        TwitterApiPlus.getInstance().muteUser("@bob", System.currentTimeMillis() + 3600000, "");
        // a muted name that ends in alice's mutes only that name
        TwitterApiPlus.getInstance().muteUser("@malice", System.currentTimeMillis() + 3600000, "");
        StandInServer.twitter().tweet("bob", "Bob while muted");
        TwitterData.Status s = StandInServer.twitter().tweet("alice", "Streamed to the column");
        SignedIn.settle(() -> SignedIn.rows(home).size() > shown.size());
        shown.add(0, s.text);
        assertEquals(shown, SignedIn.rows(home));

        // leaving the app closes the stream 30 s later
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        SignedIn.settle(() -> !shows(home.getPullToRefreshListView(), "New Tweets will appear instantly."));
        assertFalse(shows(home.getPullToRefreshListView(), "New Tweets will appear instantly."));
    }

    @Test
    public void mentionsColumnShowsTheMentionsAndNewOnesAfterPullDown() throws Exception {
        SignedIn.testUser();
        TwitterData tw = StandInServer.twitter();
        // the home column caches the mentions it brings, and the mentions column fetches only those newer than the
        // newest cached one: it starts with the mentions by followed users
        List<TwitterData.Status> mentions = new ArrayList<>();
        for (TwitterData.Status s : tw.statuses()) {
            if (s.retweetOf < 0 && s.text.contains("@testuser") && tw.follows("testuser", tw.user(s.userId).screenName)) {
                mentions.add(s);
            }
        }
        GalvibexClient main = SignedIn.mainScreen();
        MentionsFragment column = SignedIn.column(main, R.string.activity_title_mentions, MentionsFragment.class);
        assertEquals(texts(mentions), SignedIn.rows(column));

        mentions.add(tw.tweet("bob", "@testuser are you coming too?"));
        mentions.add(tw.tweet("eve", "@testuser hello from a stranger"));
        mentions.get(mentions.size() - 1).createdAt += 60000;
        column.onPullDownToRefresh(column.getPullToRefreshListView());
        SignedIn.settle(() -> SignedIn.rows(column).size() == mentions.size());
        assertEquals(texts(mentions), SignedIn.rows(column));
    }

    /** With long tweets expanded, a tweet linking a TwitLonger text shorter than its own teaser still loads into the home column. */
    @Test
    public void withLongTweetsExpandedATweetLinkingAShortTwitLongerTextStillShowsInTheHomeColumn() throws Exception {
        SignedIn.testUser();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("twitlonger_auto_expand", true).commit();
        // what TwitlongerApi.post sends: alice keeps a short note on TwitLonger and tweets its link
        Map<String, String> params = new HashMap<String, String>();
        params.put("application", "galvibex");
        params.put("api_key", "testkey");
        params.put("username", "alice");
        params.put("message", "Great match tonight!");
        Matcher link = Pattern.compile("<link>(.+?)</link>").matcher(HttpTransport.httpPost("http://www.twitlonger.com/api_post",
                params, null, new HttpTransport.HttpReturnCode()));
        link.find();
        TwitterData.Status s = StandInServer.twitter().tweet("alice", "Read what I wrote about the match: " + link.group(1));
        HomeTimelineFragment home = SignedIn.column(SignedIn.mainScreen(), R.string.activity_title_timeline, HomeTimelineFragment.class);
        List<String> shown = SignedIn.rows(home);
        assertEquals(texts(List.of(s)), shown.subList(0, Math.min(1, shown.size())));
    }
}
