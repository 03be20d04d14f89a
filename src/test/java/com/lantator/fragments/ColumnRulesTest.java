package com.lantator.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.activity.UberSocialBaseActivity;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.uberbarfragments.HomeTimelineFragment;
import com.lantator.fragments.uberbarfragments.DirectMessageFragment;
import com.lantator.fragments.uberbarfragments.SearchFragment;
import com.lantator.service.BackgroundService;
import com.lantator.service.Poll;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;
import standin.TwitterData;

/** The rules the columns rest on: gaps kept across starts and filled in pages, DMs merged by time, counters, saved-search sync. */
@RunWith(AppTestRunner.class)
public class ColumnRulesTest {

    /** Tweets by alice a minute apart, the first a minute after the given time. */
    static List<TwitterData.Status> tweets(int n, long after, String text) {
        List<TwitterData.Status> l = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            TwitterData.Status s = StandInServer.twitter().tweet("alice", text + " " + i);
            s.createdAt = after + i * 60000L;
            l.add(s);
        }
        return l;
    }

    static void refresh(HomeTimelineFragment home, int rows) throws InterruptedException {
        home.onPullDownToRefresh(home.getPullToRefreshListView());
        SignedIn.settle(() -> SignedIn.rows(home).size() == rows);
    }

    @Test
    public void aGapFilledInPartMovesBelowTheLoadedPageAndIsKeptAcrossAStart() throws Exception {
        SignedIn.testUser();
        TwitterData tw = StandInServer.twitter();
        ActivityController<? extends GalvibexClient> c = SignedIn.launch();
        SignedIn.settle();
        HomeTimelineFragment home = SignedIn.column(c.get(), R.string.activity_title_timeline, HomeTimelineFragment.class);
        List<String> cached = SignedIn.rows(home);
        // more than a refresh and a gap page fetch
        List<TwitterData.Status> news = tweets(TwitterApiPlus.MAX_TWEETS + UberSocialBaseActivity.MAX_LOAD_MORE + 5,
                tw.status(300000011).createdAt, "News");
        refresh(home, TwitterApiPlus.MAX_TWEETS + 1 + cached.size());

        ListView list = home.getListView();
        list.performItemClick(null, list.getHeaderViewsCount() + TwitterApiPlus.MAX_TWEETS, 0);
        SignedIn.settle(() -> SignedIn.rows(home).size() == news.size() - 5 + 1 + cached.size());
        List<String> shown = TimelineColumnsTest.texts(news.subList(5, news.size()));
        shown.add(c.get().getString(R.string.gap_loadmore));
        shown.addAll(cached);
        assertEquals(shown, SignedIn.rows(home));

        c.pause().stop().destroy();
        GalvibexClient main = SignedIn.launch().get();
        HomeTimelineFragment again = SignedIn.column(main, R.string.activity_title_timeline, HomeTimelineFragment.class);
        assertEquals(shown, SignedIn.rows(again));
        list = again.getListView();
        list.performItemClick(null, list.getHeaderViewsCount() + news.size() - 5, 0);
        SignedIn.settle(() -> SignedIn.rows(again).size() == news.size() + cached.size());
        shown = TimelineColumnsTest.texts(news);
        shown.addAll(cached);
        assertEquals(shown, SignedIn.rows(again));
    }

    @Test
    public void withDirectMessagesMergedTheHomeColumnShowsThemOnceAmongTheTweetsByTimeAlsoWhenAGapIsFilled() throws Exception {
        SignedIn.testUser();
        TwitterData tw = StandInServer.twitter();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("merge_direct_messages_into_hometimeline", true).commit();
        GalvibexClient main = SignedIn.mainScreen();
        HomeTimelineFragment home = SignedIn.column(main, R.string.activity_title_timeline, HomeTimelineFragment.class);
        String dm1 = DirectMessagesTest.text(400000001), dm2 = DirectMessagesTest.text(400000002),
                dm3 = DirectMessagesTest.text(400000003);
        List<String> cached = SignedIn.rows(home);
        cached.removeAll(List.of(dm1, dm2, dm3));
        // new tweets: the 5 oldest at 13:55, 14:20 ... 15:35, among the DMs of 14:00, 14:05 and 15:00; then a refresh's
        // worth from 16:50 on, above a gap. The refresh fetches the DMs (it does so once the column has rows).
        long t = tw.status(300000011).createdAt;
        List<TwitterData.Status> news = tweets(TwitterApiPlus.MAX_TWEETS + 5, t + 200 * 60000L, "News");
        for (int i = 0; i < 5; i++) {
            news.get(i).createdAt = t + (25 + 25 * i) * 60000L;
        }
        refresh(home, TwitterApiPlus.MAX_TWEETS + 4 + cached.size());
        List<String> top = TimelineColumnsTest.texts(news.subList(5, news.size()));
        List<String> shown = new ArrayList<>(top);
        shown.addAll(List.of(dm3, dm2, dm1, main.getString(R.string.gap_loadmore)));
        shown.addAll(cached);
        assertEquals(shown, SignedIn.rows(home));

        ListView list = home.getListView();
        list.performItemClick(null, list.getHeaderViewsCount() + TwitterApiPlus.MAX_TWEETS + 3, 0);
        SignedIn.settle(() -> !SignedIn.rows(home).contains(main.getString(R.string.gap_loadmore)));
        List<String> filled = TimelineColumnsTest.texts(news.subList(0, 5));
        shown = new ArrayList<>(top);
        shown.addAll(List.of(filled.get(0), filled.get(1), dm3, filled.get(2), filled.get(3), dm2, dm1, filled.get(4)));
        shown.addAll(cached);
        assertEquals(shown, SignedIn.rows(home));
    }

    @Test
    public void unreadCountsOfABackgroundCheckShowOnTheTabsUntilTheColumnHasBeenShownThreeSeconds() throws Exception {
        SignedIn.testUser();
        TwitterData tw = StandInServer.twitter();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_tweetnotification", true).commit();
        Poll.run(new Intent(RuntimeEnvironment.getApplication(), BackgroundService.class));
        // the check counts the home tweets of others (a retweet by its original author) that aren't mentions, the
        // mentions and the DMs received; the mentions column, made next to the home column, clears its count at once
        TwitterData.User me = tw.user(SignedIn.SCREEN_NAME);
        int tweets = 0;
        for (TwitterData.Status s : tw.statuses()) {
            TwitterData.Status original = s.retweetOf > 0 ? tw.status(s.retweetOf) : s;
            tweets += me.following.contains(s.userId) && original.userId != me.id && !s.text.contains("@testuser") ? 1 : 0;
        }
        GalvibexClient main = SignedIn.mainScreen();
        String home = main.getString(R.string.activity_title_timeline), mentions = main.getString(R.string.activity_title_mentions),
                dms = main.getString(R.string.activity_title_dm);
        assertEquals(List.of(home + " " + tweets, mentions, dms + " 2"), SignedIn.tabs(main).subList(0, 3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SignedIn.settle();
        assertEquals(List.of(home, mentions, dms + " 2"), SignedIn.tabs(main).subList(0, 3));
        SignedIn.column(main, R.string.activity_title_dm, DirectMessageFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SignedIn.settle();
        assertEquals(List.of(home, mentions, dms), SignedIn.tabs(main).subList(0, 3));
    }

    @Test
    public void theSavedSearchesListIsTheLocalCopyUntilARefreshSyncsItWithTheServer() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        shadowOf(main).clickMenuItem(R.string.menu_search);
        SignedIn.settle();
        SearchFragment search = (SearchFragment) main.getCurrentFragment();
        assertEquals(List.of("#android"), SignedIn.rows(search));
        // the same account on another device saves a search and deletes the other one
        TwitterApiPlus api = TwitterApiPlus.getInstance();
        api.getTwitterApi().saveSearch("#photography");
        api.getTwitterApi().saveSearchDelete(8001);
        assertEquals(List.of("#photography"), SearchColumnsTest.savedOnServer());
        assertEquals(List.of("#android"), api.listSavedSearch());

        shadowOf(main).clickMenuItem(Menu.FIRST + 62); // refresh saved searches
        SignedIn.settle();
        assertEquals(SearchColumnsTest.savedOnServer(), api.listSavedSearch());
        assertEquals(SearchColumnsTest.savedOnServer(), SignedIn.rows(search));
    }
}
