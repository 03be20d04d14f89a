package com.lantator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.android.Facebook;
import com.lantator.activity.PluginShareFacebook;
import com.lantator.activity.SendTweet;
import com.lantator.activity.TweetDetailTest;
import com.lantator.activity.UberSocialAccounts;
import com.lantator.activity.UberSocialSettings20;
import com.lantator.fragments.SingleFacebookViewFragment;
import com.lantator.fragments.uberbarfragments.FacebookNewsfeedFragment;
import com.lantator.net.api.facebook.FacebookSession;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FacebookService;
import standin.StandInServer;
import standin.TwitterData;

/**
 * Facebook through the real legacy SDK and the stand-in Graph API: the settings' connect and the accounts' logout,
 * the news feed column, a tweet also posted to Facebook and a tweet shared to Facebook.
 */
@RunWith(AppTestRunner.class)
public class FacebookTest {
    private final FacebookService fb = FacebookService.get();

    /**
     * Completes the SDK login that host started: the login page in the SDK's LoginActivity redirects as Facebook's
     * does for the stand-in's user, and the result goes back to host; returns once the app has stored the session.
     */
    static void login(Activity host) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Intent started = shadowOf(host).getNextStartedActivity();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started);
        shadowOf(controller.get()).setCallingPackage(host.getPackageName());
        LoginActivity login = controller.setup().get();
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                Facebook.REDIRECT_URI + "#access_token=" + FacebookService.TOKEN + "&expires_in=0");
        shadowOf(host).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        SignedIn.settle(() -> FacebookSession.restore(host) != null);
    }

    private static WebView webView(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return v instanceof WebView ? (WebView) v : null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int count(ListFragment list) {
        return list.getListAdapter() == null ? 0 : list.getListAdapter().getCount();
    }

    /**
     * Each row as "author: text likes/comments" (feed) or "author: text" (comments). Called once the pictures the
     * rows load are in (a row reads its picture while it is being written to the cache otherwise).
     */
    private static List<String> rows(ListFragment list, int... ids) {
        List<String> rows = new ArrayList<>();
        ListAdapter a = list.getListAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            View row = a.getView(i, null, list.getListView());
            rows.add(text(row, ids[0]) + ": " + text(row, ids[1]) + (ids.length > 2 ? " " + text(row, ids[2]) + "/" + text(row, ids[3]) : ""));
        }
        return rows;
    }

    private List<String> feed() {
        List<String> rows = new ArrayList<>();
        for (FacebookService.Post p : fb.posts) {
            rows.add(fb.users.get(p.from) + ": " + (p.message != null ? p.message : p.story) + " " + p.likes.size() + "/" + p.comments.size());
        }
        return rows;
    }

    @Test
    public void connectInSettingsAndLogOutInAccounts() throws Exception {
        SignedIn.testUser();
        UberSocialSettings20 settings = Robolectric.buildActivity(UberSocialSettings20.class).setup().get();
        CheckBoxPreference postToFacebook = (CheckBoxPreference) settings.findPreference("default_post_to_facebook");
        ListView prefs = settings.getListView();
        for (int i = 0; i < prefs.getCount(); i++) {
            if (prefs.getItemAtPosition(i) == postToFacebook) {
                prefs.performItemClick(null, i, 0);
            }
        }
        login(settings);
        // the user Graph's me gives is stored with the token; the preference stays on
        FacebookSession session = FacebookSession.restore(settings);
        assertEquals(FacebookService.ME + " Test User " + FacebookService.TOKEN,
                session.getUid() + " " + session.getName() + " " + session.getFb().getAccessToken());
        assertTrue(postToFacebook.isChecked());

        UberSocialAccounts accounts = Robolectric.buildActivity(UberSocialAccounts.class).setup().get();
        ListView list = accounts.getListView();
        View row = list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals("Test User", text(row, R.id.text2));
        row.findViewById(R.id.facebook_logout).performClick();
        SignedIn.settle(() -> list.getFooterViewsCount() == 0);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(accounts.getString(R.string.facebook_logged_out), ShadowToast.getTextOfLatestToast());
        assertNull(FacebookSession.restore(accounts));
        assertFalse(fb.tokens.containsKey(FacebookService.TOKEN));
    }

    @Test
    public void newsFeedColumn() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        FacebookNewsfeedFragment column = SignedIn.column(main, R.string.facebook_newsfeed, FacebookNewsfeedFragment.class);
        column.getView().findViewById(R.id.facebook_login_button).performClick();
        login(main);
        int[] feedRow = {R.id.fb_user_name, R.id.fb_message_text, R.id.fb_likes_text, R.id.fb_comments_text};
        SignedIn.settle(() -> count(column) > 0);
        assertEquals(feed(), rows(column, feedRow));

        // the newest post (alice's, liked by two, with two comments) opens with its comments
        FacebookService.Post post = fb.posts.get(0);
        column.getListView().performItemClick(null, column.getListView().getHeaderViewsCount(), 0);
        SingleFacebookViewActivity single = Robolectric.buildActivity(SingleFacebookViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        SingleFacebookViewFragment view = (SingleFacebookViewFragment) single.getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
        int[] commentRow = {R.id.simple_comment_user_name, R.id.simple_comment_text};
        Button like = (Button) single.findViewById(R.id.fb_like_button);
        SignedIn.settle(() -> like.isEnabled() && count(view) == 2);
        assertEquals("Alice Example: " + post.message, text(single.getWindow().getDecorView(), R.id.fb_author_name) + ": "
                + text(single.getWindow().getDecorView(), R.id.fb_post_message));
        assertEquals(List.of("Bob Sample: Enjoy!", "Test User: Have fun"), rows(view, commentRow));

        assertEquals(single.getString(R.string.facebook_like), like.getText().toString());
        like.performClick();
        SignedIn.settle(like::isEnabled);
        assertTrue(post.likes.contains(FacebookService.ME));
        assertEquals(single.getString(R.string.facebook_unlike), like.getText().toString());
        like.performClick();
        SignedIn.settle(like::isEnabled);
        assertFalse(post.likes.contains(FacebookService.ME));
        assertEquals(single.getString(R.string.facebook_like), like.getText().toString());

        ((EditText) single.findViewById(R.id.fb_post_comment_text)).setText("See you at the top");
        single.findViewById(R.id.fb_post_comment_button).performClick();
        SignedIn.settle(() -> count(view) == 3);
        assertEquals("Test User: See you at the top", rows(view, commentRow).get(2));
        FacebookService.Comment comment = post.comments.get(2);
        assertEquals(FacebookService.ME + " See you at the top", comment.from + " " + comment.message);

        // the column loads the post again with its three comments
        ListAdapter loaded = column.getListAdapter();
        column.onRefresh(false);
        SignedIn.settle(() -> column.getListAdapter() != loaded);
        assertEquals(feed(), rows(column, feedRow));
    }

    /** A like that Graph refuses (the post was deleted meanwhile) closes the loading dialog and enables the button again. */
    @Test
    public void refusedLikeGivesTheScreenBack() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        FacebookNewsfeedFragment column = SignedIn.column(main, R.string.facebook_newsfeed, FacebookNewsfeedFragment.class);
        column.getView().findViewById(R.id.facebook_login_button).performClick();
        login(main);
        SignedIn.settle(() -> count(column) > 0);
        column.getListView().performItemClick(null, column.getListView().getHeaderViewsCount(), 0);
        SingleFacebookViewActivity single = Robolectric.buildActivity(SingleFacebookViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Button like = (Button) single.findViewById(R.id.fb_like_button);
        SignedIn.settle(like::isEnabled);
        synchronized (fb) {
            fb.posts.remove(0);
        }
        like.performClick();
        SignedIn.settle(like::isEnabled);
        assertTrue(like.isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tweetAlsoPostedToFacebook() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        shadowOf(main).clickMenuItem(R.string.menu_new_tweet);
        SendTweet send = Robolectric.buildActivity(SendTweet.class, shadowOf(main).getNextStartedActivity()).setup().get();
        CheckBox toFacebook = (CheckBox) send.findViewById(R.id.facebook_btn);
        toFacebook.performClick();
        login(send);
        assertTrue(toFacebook.isChecked());

        ((EditText) send.findViewById(R.id.tweettext)).setText("Off for a hike");
        shadowOf(send).clickMenuItem(3);
        SignedIn.settle(() -> fb.posts.get(0).from.equals(FacebookService.ME));
        FacebookService.Post post = fb.posts.get(0);
        assertEquals(FacebookService.ME + " Off for a hike", post.from + " " + post.message);
        List<TwitterData.Status> tweets = StandInServer.twitter().statuses();
        assertEquals("Off for a hike", tweets.get(tweets.size() - 1).text);
    }

    @Test
    public void tweetSharedToFacebook() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        TwitterData.Status tweet = StandInServer.twitter().status(300000006);
        TweetDetailTest.options(TweetDetailTest.home(main), tweet.id).findViewById(R.id.buttonShare).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // the chooser offers the app's own Facebook entry
        Intent toFacebook = null;
        for (ResolveInfo r : main.getPackageManager().queryIntentActivities(share, 0)) {
            if (r.activityInfo.name.equals(PluginShareFacebook.class.getName())) {
                toFacebook = new Intent(share).setClassName(r.activityInfo.packageName, r.activityInfo.name);
            }
        }
        PluginShareFacebook plugin = Robolectric.buildActivity(PluginShareFacebook.class, toFacebook).setup().get();
        assertTrue(plugin.isFinishing());
        // it opens the mobile share page in the browser, which records the tweet's link and text
        Intent browser = shadowOf(plugin).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        try (InputStream page = new URL(browser.getDataString()).openStream()) {
            page.readAllBytes();
        }
        assertArrayEquals(new String[] {"http://twitter.com/alice/statuses/" + tweet.id, share.getStringExtra(Intent.EXTRA_TEXT)},
                fb.shares.get(0));
    }
}
