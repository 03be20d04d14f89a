package com.lantator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantator.activity.MediaStoreStandIn;
import com.lantator.activity.SendTweet;
import com.lantator.activity.TweetDetailTest;
import com.lantator.fragments.base.BasePull2RefreshFragment;
import com.lantator.fragments.uberbarfragments.HomeTimelineFragment;
import com.lantator.net.oauth.RequestTokenActivity;
import com.lantator.net.oauth.SignInTest;
import com.lantator.ui.adapter.FollowersAdapter;
import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.TwitterData;

/** A user's profile, opened the program's ways, with its pages and actions; the rules of its follower paging and list membership. */
@RunWith(AppTestRunner.class)
public class ProfileTest {

    /** Opens the profile the intent names, with its options menu as the action bar builds it, once it has loaded. */
    public static UberSocialProfile open(Intent intent) throws Exception {
        UberSocialProfile p = Robolectric.buildActivity(UberSocialProfile.class, intent).setup().get();
        menu(p);
        SignedIn.settle(() -> p.findViewById(R.id.activityspinner).getVisibility() == View.GONE);
        return p;
    }

    /** The options menu as the action bar prepares it. */
    static Menu menu(Activity a) {
        RoboMenu m = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        return m;
    }

    static void click(Activity a, int item) {
        Menu m = menu(a);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(item));
    }

    static String title(Activity a, int item) {
        return String.valueOf(menu(a).findItem(item).getTitle());
    }

    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Turns the profile's pager to page i and returns the page's fragment. */
    static Fragment page(UberSocialProfile p, int i) throws Exception {
        ((ViewPager) p.findViewById(R.id.pager)).setCurrentItem(i, false);
        SignedIn.settle();
        return p.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
    }

    /** The texts of view id in the rows of a list page. */
    static List<String> rows(Fragment f, int id) {
        ListView list = ((BasePull2RefreshFragment) f).getListView();
        ListAdapter a = ((BasePull2RefreshFragment) f).getListAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < (a == null ? 0 : a.getCount()); i++) {
            out.add(((TextView) a.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** Own profile from the slide menu: its six pages; bio, web site, location (typed, and from GPS), avatar with a filter. */
    @Test
    public void ownProfileFromSlideMenu() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        UberSocialProfile p = open(SignedIn.slideMenu(main, GalvibexClient.MainMenuItems.PROFILE));
        assertEquals("Test User", text(p, R.id.user_fullname));
        assertEquals("@testuser", text(p, R.id.user_screen_name));
        ViewPager pager = (ViewPager) p.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(((TitleProvider) pager.getAdapter()).getTitle(i));
        }
        assertEquals(List.of("Followers", "Profile", "Tweets", "Following", "Favorites", "Retweets by you"), titles);
        assertEquals(List.of("dave", "carol", "alice"), rows(page(p, 0), R.id.date));
        View about = page(p, 1).getView();
        assertEquals("The signed-in test account", ((TextView) about.findViewById(R.id.user_bio)).getText().toString());
        assertEquals(List.of("@alice sure, see you at noon!", "Hello world, my first tweet with #hashtags"), rows(page(p, 2), R.id.text));
        assertEquals(List.of("dave", "bob", "alice"), rows(page(p, 3), R.id.date));
        assertEquals(List.of("Good morning! Reading example.com/news/android-u\u2026 about #android today"), rows(page(p, 4), R.id.text));
        assertEquals(List.of("Hello world, my first tweet with #hashtags"), rows(page(p, 5), R.id.text));

        // bio, web site and location typed in; the location named from a GPS fix (geonames)
        TwitterData.User me = StandInServer.twitter().user("testuser");
        edit(p, 10, "The signed-in test account", "Edited bio");
        SignedIn.settle(() -> me.description.equals("Edited bio"));
        assertEquals(p.getString(R.string.info_updating_profile), ShadowToast.getTextOfLatestToast());
        edit(p, 11, "http://example.com/testuser", "http://example.com/new");
        SignedIn.settle(() -> me.url.equals("http://example.com/new"));
        edit(p, 9, "San Francisco, CA", "Paris");
        SignedIn.settle(() -> me.location.equals("Paris"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setAccuracy(10);
        shadowOf((LocationManager) p.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        click(p, 8);
        SignedIn.settle(() -> me.location.equals("Berlin, Germany"));
        assertEquals("Berlin, Germany", me.location);
        assertEquals(p.getString(R.string.info_setting_location) + "Berlin, Germany", ShadowToast.getTextOfLatestToast());

        // a new avatar from the gallery, with a filter: the filtered picture is uploaded
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn gallery = MediaStoreStandIn.install();
        Uri photo = gallery.addPhoto(64, 64);
        Bitmap original = BitmapFactory.decodeFile(gallery.path(photo));
        click(p, 2);
        ShadowActivity.IntentForResult chooser = shadowOf(p).getNextStartedActivityForResult();
        assertEquals("application/ubersocial-plugin.get.photo",
                ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(p).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(photo));
        View filters = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((AdapterView<?>) filters.findViewById(R.id.filterslist)).performItemClick(null, 3, 3);
        SignedIn.settle();
        filters.findViewById(R.id.complete_button).performClick();
        SignedIn.settle(() -> p.getString(R.string.info_profile_image_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(p.getString(R.string.info_profile_image_updated), ShadowToast.getTextOfLatestToast());
        Bitmap uploaded = BitmapFactory.decodeByteArray(me.image, 0, me.image.length);
        // the stand-in stores the picture sent: the filtered one, far from the photo's colour (a grey at its centre)
        int o = original.getPixel(32, 32), u = uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2);
        assertEquals(1, me.imageVersion);
        assertTrue(Math.abs(Color.red(o) - Color.red(u)) + Math.abs(Color.green(o) - Color.green(u)) > 60);

        // opened again, the profile shows the changes
        about = page(open(SignedIn.slideMenu(main, GalvibexClient.MainMenuItems.PROFILE)), 1).getView();
        assertEquals("Edited bio", ((TextView) about.findViewById(R.id.user_bio)).getText().toString());
        assertEquals("Berlin, Germany", ((TextView) about.findViewById(R.id.user_location)).getText().toString());
        assertEquals("http://example.com/new", ((TextView) about.findViewById(R.id.user_website)).getText().toString());
    }

    /** Opens the profile's list-membership dialog, once it has loaded. */
    static Dialog lists(UberSocialProfile p) throws Exception {
        click(p, 63);
        SignedIn.settle(() -> ShadowDialog.getLatestDialog() instanceof UberSocialProfile.ListMemberDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** The lists of the membership dialog's check boxes, each with whether it is checked. */
    static List<String> checks(ViewGroup box) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++) {
            CheckBox c = (CheckBox) box.getChildAt(i);
            shown.add(c.getText() + " " + c.isChecked());
        }
        return shown;
    }

    /** Chooses an edit item of the own profile's menu; its dialog shows the old value, takes the new one. */
    static void edit(Activity p, int item, String old, String value) {
        click(p, item);
        EditText e = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text_edit);
        assertEquals(old, e.getText().toString());
        e.setText(value);
        yes();
    }

    /**
     * Another user's profile from a tweet's options: unfollow and follow, reply, DM, list membership, mute, block and
     * unblock, add as a column.
     */
    @Test
    public void otherProfileFromTweet() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        HomeTimelineFragment home = TweetDetailTest.home(main);
        ListView list = home.getListView();
        int pos = 0;
        while (!rows(home, R.id.text).get(pos).startsWith("Weekend plans")) {
            pos++;
        }
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos + list.getHeaderViewsCount(), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonProfile).performClick();
        UberSocialProfile p = open(shadowOf(main).getNextStartedActivity());
        TwitterData tw = StandInServer.twitter();
        assertEquals("Alice Example", text(p, R.id.user_fullname));
        assertEquals("Pacific Time (US & Canada)", ((TextView) page(p, 1).getView().findViewById(R.id.user_timezone)).getText().toString());
        assertEquals(View.VISIBLE, p.findViewById(R.id.ic_stat_verified).getVisibility());
        assertEquals(p.getString(R.string.profile_following_each_other), text(p, R.id.user_following));
        assertEquals("Retweets", ((TitleProvider) ((ViewPager) p.findViewById(R.id.pager)).getAdapter()).getTitle(5));
        assertEquals(p.getString(R.string.twitter_unsupported_sunctionality),
                ((TextView) page(p, 5).getView().findViewById(R.id.empty)).getText().toString());
        // a refresh of that page (as the refresh broadcast does) loads nothing into it
        ((BasePull2RefreshFragment) page(p, 5)).updateContent();
        SignedIn.settle();
        assertEquals(null, ((BasePull2RefreshFragment) page(p, 5)).getListAdapter());

        // unfollow, follow
        click(p, R.string.unfollow);
        yes();
        SignedIn.settle(() -> !tw.follows("testuser", "alice"));
        assertFalse(tw.follows("testuser", "alice"));
        assertEquals("Follow", title(p, R.string.unfollow));
        assertEquals("alice follows you", text(p, R.id.user_following));
        click(p, R.string.unfollow);
        yes();
        SignedIn.settle(() -> tw.follows("testuser", "alice"));
        assertTrue(tw.follows("testuser", "alice"));
        assertEquals(p.getString(R.string.info_now_following) + " alice", ShadowToast.getTextOfLatestToast());
        assertEquals(p.getString(R.string.profile_following_each_other), text(p, R.id.user_following));

        // reply, DM
        click(p, 17);
        Intent reply = shadowOf(p).getNextStartedActivity();
        assertEquals(SendTweet.class.getName(), reply.getComponent().getClassName());
        assertEquals("@alice", reply.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        click(p, 7);
        Intent dm = shadowOf(p).getNextStartedActivity();
        assertEquals("com.lantator.SingleDirectMessageActivity", dm.getComponent().getClassName());
        assertEquals("alice", dm.getStringExtra("EXTRA_ACTION_SCREENNAME"));

        // list membership
        Dialog lists = lists(p);
        ViewGroup box = (ViewGroup) lists.findViewById(R.id.buttonBox);
        assertEquals(List.of("@testuser/close false", "@testuser/friends true"), checks(box));
        for (int i = 0; i < box.getChildCount(); i++) {
            CheckBox c = (CheckBox) box.getChildAt(i);
            c.setChecked(!c.isChecked());
        }
        lists.findViewById(R.id.buttonRefresh).performClick();
        SignedIn.settle(() -> tw.lists().get(2).members.contains(1002L));
        assertFalse(tw.lists().get(0).members.contains(1002L));
        assertTrue(tw.lists().get(2).members.contains(1002L));

        // mute: the About page says until when
        click(p, R.string.mute);
        yes();
        SignedIn.settle(() -> UberSocialApplication.getApp().getCachedApi().isMutedU("alice"));
        assertEquals("Unmute", title(p, R.string.mute));
        assertEquals(View.VISIBLE, page(p, 1).getView().findViewById(R.id.user_muted).getVisibility());

        // block, unblock
        click(p, R.string.block);
        yes();
        SignedIn.settle(() -> tw.user("testuser").blocking.contains(1002L));
        assertTrue(tw.user("testuser").blocking.contains(1002L));
        assertEquals("Unblock", title(p, R.string.block));
        click(p, R.string.block);
        yes();
        SignedIn.settle(() -> !tw.user("testuser").blocking.contains(1002L));
        assertFalse(tw.user("testuser").blocking.contains(1002L));
        assertEquals("Block", title(p, R.string.block));

        // add as a column: the main screen gets alice's column
        click(p, 65);
        SignedIn.settle();
        assertTrue(p.isFinishing());
        assertEquals(GalvibexClient.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.user_column_successfully_added), ShadowToast.getTextOfLatestToast());
        List<String> tabs = SignedIn.tabs(main);
        assertEquals("alice", tabs.get(tabs.size() - 1));
    }

    /**
     * The Followers page asks followers/ids once and users/lookup for 20 ids at a time: a pull from the bottom shows
     * the next users, in the order of the ids; once all are shown it loads no more.
     */
    @Test
    public void followersPageTwentyAtATime() throws Exception {
        SignedIn.testUser();
        TwitterData tw = StandInServer.twitter();
        List<String> followers = new ArrayList<>(List.of("dave", "carol", "alice"));
        for (int i = 1; i <= 23; i++) {
            TwitterData.User fan = tw.addUser("fan" + i, "Fan " + i);
            tw.follow(fan, tw.user("testuser"));
            followers.add(0, fan.screenName);
        }
        UberSocialProfile p = open(SignedIn.slideMenu(SignedIn.mainScreen(), GalvibexClient.MainMenuItems.PROFILE));
        BasePull2RefreshFragment page = (BasePull2RefreshFragment) page(p, 0);
        assertEquals(followers.subList(0, 20), rows(page, R.id.date));
        // the page's view is rebuilt when the pager comes back to it
        page(p, 3);
        page = (BasePull2RefreshFragment) page(p, 0);
        page.onPullUpToRefresh(page.getPullToRefreshListView());
        SignedIn.settle();
        assertEquals(followers, rows(page, R.id.date));
        page.onPullUpToRefresh(page.getPullToRefreshListView());
        SignedIn.settle();
        assertEquals(followers, rows(page, R.id.date));
        assertFalse(((FollowersAdapter) page.getListAdapter()).canLoadMore());
    }

    /** The own profile's retweets page: a pull from the bottom adds the older retweeted tweets, each once. */
    @Test
    public void ownRetweetsPageLoadsOlderOnes() throws Exception {
        SignedIn.testUser();
        TwitterData tw = StandInServer.twitter();
        List<String> retweeted = new ArrayList<>(List.of("Hello world, my first tweet with #hashtags"));
        for (int i = 1; i <= 20; i++) {
            tw.retweet(tw.user("alice"), tw.tweet("testuser", "Note " + i), "web");
            retweeted.add(0, "Note " + i);
        }
        UberSocialProfile p = open(SignedIn.slideMenu(SignedIn.mainScreen(), GalvibexClient.MainMenuItems.PROFILE));
        BasePull2RefreshFragment page = (BasePull2RefreshFragment) page(p, 5);
        assertEquals(retweeted.subList(0, 20), rows(page, R.id.text));
        page.onPullUpToRefresh(page.getPullToRefreshListView());
        SignedIn.settle();
        assertEquals(retweeted, rows(page, R.id.text));
    }

    /**
     * List membership with two accounts: the dialog offers the lists the accounts own (not those they only follow),
     * each checked as its owner sees it (a private list only by its owner); saving changes only the boxes changed,
     * each as its list's owner.
     */
    @Test
    public void listMembershipAcrossAccounts() throws Exception {
        SignedIn.testUser();
        SignInTest.browse(Robolectric.buildActivity(RequestTokenActivity.class).setup().get(), "alice", "alicepass", true);
        RuntimeEnvironment.getApplication().onCreate();
        TwitterData tw = StandInServer.twitter();
        long bob = tw.user("bob").id;
        TwitterData.TwitterList friends = tw.lists().get(0), tech = tw.lists().get(1), close = tw.lists().get(2);
        close.members.add(bob);
        GalvibexClient main = SignedIn.mainScreen();
        SignedIn.slideMenu(main, GalvibexClient.MainMenuItems.OPEN_USER_PROFILE);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) search.findViewById(R.id.text_edit)).setText("bob");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UberSocialProfile p = open(shadowOf(main).getNextStartedActivity());
        Dialog lists = lists(p);
        ViewGroup box = (ViewGroup) lists.findViewById(R.id.buttonBox);
        assertEquals(List.of("@alice/tech true", "@testuser/close true", "@testuser/friends true"), checks(box));
        ((CheckBox) box.getChildAt(0)).setChecked(false);
        ((CheckBox) box.getChildAt(2)).setChecked(false);
        lists.findViewById(R.id.buttonRefresh).performClick();
        SignedIn.settle(() -> !tech.members.contains(bob) && !friends.members.contains(bob));
        assertFalse(tech.members.contains(bob));
        assertFalse(friends.members.contains(bob));
        assertTrue(close.members.contains(bob));
    }

    /** The open-user dialog: a user that doesn't exist, and a user whose block refuses the follow, get the app's messages. */
    @Test
    public void openUserDialog() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        assertEquals(null, SignedIn.slideMenu(main, GalvibexClient.MainMenuItems.OPEN_USER_PROFILE));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.text_edit)).setText("nobody");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UberSocialProfile p = open(shadowOf(main).getNextStartedActivity());
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.info_user_not_found_1) + " nobody " + p.getString(R.string.info_user_not_found_2),
                shadowOf(notFound).getMessage().toString().trim());
        notFound.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.isFinishing());

        // eve, who blocked the user, refuses the follow
        TwitterData tw = StandInServer.twitter();
        tw.block(tw.user("eve"), tw.user("testuser"));
        SignedIn.slideMenu(main, GalvibexClient.MainMenuItems.OPEN_USER_PROFILE);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) search.findViewById(R.id.text_edit)).setText("eve");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UberSocialProfile eve = open(shadowOf(main).getNextStartedActivity());
        assertEquals("Eve Stranger", text(eve, R.id.user_fullname));
        assertEquals(eve.getString(R.string.profile_strangers), text(eve, R.id.user_following));
        click(eve, R.string.unfollow);
        yes();
        String refused = eve.getString(R.string.alert_over_capacity_message);
        SignedIn.settle(() -> refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).trim()));
        assertEquals(refused, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
        assertFalse(tw.follows("testuser", "eve"));
    }

    /** Opened by a profile link while no account is signed in: the screen closes. */
    @Test
    public void profileLinkWithNoAccountCloses() throws Exception {
        SignInTest.freshInstall();
        UberSocialProfile p = Robolectric.buildActivity(UberSocialProfile.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/alice"))).setup().get();
        assertTrue(p.isFinishing());
    }
}
