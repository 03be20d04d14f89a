package com.lantator.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.UberSocialProfile;
import com.lantator.activity.UberBarMaintenance;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.uberbarfragments.ListsFragment;
import com.lantator.fragments.uberbarfragments.SingleListFragment;
import com.lantator.fragments.uberbarfragments.UserTimelineFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import standin.StandInServer;
import standin.TwitterData;

/** The lists column and a list as a column; a user as a column. */
@RunWith(AppTestRunner.class)
public class ListsAndUserColumnsTest {

    /** Taps the main screen's tab with this title and returns the column's fragment. */
    static <T extends Fragment> T tab(GalvibexClient main, String title, Class<T> type) throws Exception {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals(title)) {
                tabs.getChildAt(i).performClick();
            }
        }
        SignedIn.settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " under " + title);
    }

    /** A column of the table ubconfig for the columns of this type. */
    static List<String> saved(int type, String column) {
        List<String> out = new ArrayList<>();
        Cursor c = TwitterApiPlus.getInstance().getDB().query("ubconfig", new String[] {column}, "type=?",
                new String[] {String.valueOf(type)}, null, null, "position");
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    @Test
    public void listsColumnShownInTheEditorListsTheUsersListsAndAddsOneAsAColumn() throws Exception {
        SignedIn.testUser();
        // the lists column starts hidden: the column editor shows it
        ActivityController<UberBarMaintenance> editor = Robolectric.buildActivity(UberBarMaintenance.class).setup();
        ListView rows = editor.get().getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            if (((TextView) row.findViewById(R.id.item_text)).getText().toString().equals(editor.get().getString(R.string.menu_manage_lists))) {
                row.findViewById(R.id.cb_show).performClick();
            }
        }
        editor.pause().stop().destroy();

        GalvibexClient main = SignedIn.mainScreen();
        ListsFragment lists = tab(main, main.getString(R.string.menu_manage_lists), ListsFragment.class);
        SignedIn.settle(() -> lists.getListAdapter().getCount() > 0);
        TwitterData tw = StandInServer.twitter();
        TwitterData.User me = tw.user(SignedIn.SCREEN_NAME);
        List<String> own = new ArrayList<>(), followed = new ArrayList<>();
        TwitterData.TwitterList friends = null;
        for (TwitterData.TwitterList l : tw.lists()) {
            if (l.ownerId == me.id) {
                own.add(l.slug);
                friends = friends == null ? l : friends;
            } else if (l.subscribers.contains(me.id)) {
                followed.add(l.slug);
            }
        }
        List<String> shown = new ArrayList<>();
        shown.add(main.getString(R.string.lists_your_lists));
        shown.addAll(own);
        shown.add(main.getString(R.string.lists_following));
        shown.addAll(followed);
        ListAdapter a = lists.getListAdapter();
        List<String> rowTexts = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            rowTexts.add(((TextView) a.getView(i, null, lists.getListView()).findViewById(R.id.text1)).getText().toString());
        }
        assertEquals(shown, rowTexts);

        // "add" on the first own list: a column of the list's tweets
        a.getView(1, null, lists.getListView()).findViewById(R.id.add_remove_button).performClick();
        SignedIn.settle();
        String uri = "/" + SignedIn.SCREEN_NAME + "/" + friends.slug;
        assertEquals(List.of(uri), saved(2, "param"));
        SingleListFragment column = tab(main, uri, SingleListFragment.class);
        SignedIn.settle(() -> !SignedIn.rows(column).isEmpty());
        List<TwitterData.Status> listed = new ArrayList<>();
        for (TwitterData.Status s : tw.statuses()) {
            if (friends.members.contains(s.userId)) {
                listed.add(s);
            }
        }
        assertEquals(TimelineColumnsTest.texts(listed), SignedIn.rows(column));
    }

    /** The profile's menu item "Add to columns", or null. */
    static MenuItem addAsColumn(UberSocialProfile profile) {
        RoboMenu menu = new RoboMenu(profile);
        profile.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        profile.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (profile.getString(R.string.add_to_uberbar).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void profilesAddAsColumnShowsTheUsersTweets() throws Exception {
        SignedIn.testUser();
        ActivityController<? extends GalvibexClient> c = SignedIn.launch();
        SignedIn.settle();
        Intent open = new Intent(c.get(), UberSocialProfile.class).setData(Uri.parse("http://twitter.com/alice"));
        c.pause().stop();
        UberSocialProfile profile = Robolectric.buildActivity(UberSocialProfile.class, open).setup().get();
        SignedIn.settle(() -> addAsColumn(profile) != null); // offered once the user has loaded
        shadowOf(profile).clickMenuItem(addAsColumn(profile).getItemId());
        SignedIn.settle();
        Intent back = shadowOf(profile).getNextStartedActivity();
        assertEquals(GalvibexClient.class.getName(), back.getComponent().getClassName());
        c.restart().resume();
        SignedIn.settle();

        assertEquals(List.of("alice"), saved(1, "caption"));
        UserTimelineFragment column = tab(c.get(), "alice", UserTimelineFragment.class);
        SignedIn.settle(() -> !SignedIn.rows(column).isEmpty());
        TwitterData tw = StandInServer.twitter();
        List<TwitterData.Status> own = new ArrayList<>();
        for (TwitterData.Status s : tw.statuses()) {
            if (s.userId == tw.user("alice").id) {
                own.add(s);
            }
        }
        assertEquals(TimelineColumnsTest.texts(own), SignedIn.rows(column));
    }
}
