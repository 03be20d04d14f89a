package com.lantator.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.activity.InnerCircleManagementActivity;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.uberbarfragments.DirectMessageFragment;
import com.lantator.fragments.uberbarfragments.InnerCircleTimelineFragment;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.oauth.RequestTokenActivity;
import com.lantator.net.oauth.SignInTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import standin.TwitterData;

/** The inner circle column and its management screen (add and remove members). */
@RunWith(AppTestRunner.class)
public class InnerCircleTest {

    static List<String> members(InnerCircleManagementActivity m) {
        List<String> out = new ArrayList<>();
        ListAdapter a = m.getListAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            out.add(((TextView) a.getView(i, null, m.getListView()).findViewById(R.id.text_name1)).getText().toString());
        }
        return out;
    }

    static List<String> inCircle() {
        List<String> out = new ArrayList<>();
        Cursor c = TwitterApiPlus.getInstance().getDB().query("followers", new String[] {"screenname"}, "is_in_circle>0",
                null, null, null, "screenname");
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    /** Types the name and taps "add"; waits until the name field is emptied (added) or shows an error naming it. */
    static void add(InnerCircleManagementActivity m, String name) throws Exception {
        TextView field = (TextView) m.findViewById(R.id.username_text);
        field.setText(name);
        m.findViewById(R.id.add_btn).performClick();
        SignedIn.settle(() -> field.length() == 0 || String.valueOf(field.getError()).endsWith(" " + name));
    }

    /** The screen names of the account's rows in the followers cache. */
    static List<String> cached(TwitterAccount account) {
        List<String> out = new ArrayList<>();
        Cursor c = TwitterApiPlus.getInstance().getDB().query("followers", new String[] {"screenname"}, "account=?",
                new String[] {String.valueOf(account.getAccountId())}, null, null, "screenname");
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    /** Opens the management screen, taps reload and waits until the followers sync is done. */
    static void reload() throws Exception {
        InnerCircleManagementActivity m = Robolectric.buildActivity(InnerCircleManagementActivity.class).setup().get();
        shadowOf(m).clickMenuItem(R.string.general_reload);
        View progress = m.findViewById(R.id.progress_layout);
        SignedIn.settle(() -> progress.getVisibility() == View.GONE);
    }

    /** The reload syncs the followers of every account; an account whose sync fails (its token is no longer taken)
     *  keeps its rows when the next account's sync removes its own stale ones. */
    @Test
    public void reloadKeepsTheRowsOfAnAccountWhoseSyncFailed() throws Exception {
        TwitterAccount me = SignedIn.testUser();
        SignInTest.browse(Robolectric.buildActivity(RequestTokenActivity.class).setup().get(), "alice", "alicepass", true);
        SignedIn.newProcess();
        reload();
        assertEquals(List.of("alice", "dave"), cached(me));
        TwitterAccount alice = TwitterApiPlus.getInstance().getAccountByUserId(1002);
        assertEquals(List.of("bob", "carol", "eve", "testuser"), cached(alice));

        me.setOAUTHCredentials("1001-expiredtoken", "expiredsecret");
        me.save(TwitterApiPlus.getInstance().getDB());
        StandInServer.twitter().unfollow(StandInServer.twitter().user("eve"), StandInServer.twitter().user("alice"));
        SignedIn.newProcess();
        reload();
        assertEquals(List.of("bob", "carol", "testuser"), cached(alice));
        assertEquals(List.of("alice", "dave"), cached(me));
    }

    @Test
    public void membersChosenInTheManagementScreenMakeTheColumn() throws Exception {
        SignedIn.testUser();
        ActivityController<? extends GalvibexClient> c = SignedIn.launch();
        SignedIn.settle();
        // the direct messages are in the cache once the messages column has loaded
        SignedIn.column(c.get(), R.string.activity_title_dm, DirectMessageFragment.class);
        InnerCircleTimelineFragment column = SignedIn.column(c.get(), R.string.inner_circle_header, InnerCircleTimelineFragment.class);
        // no members yet: the column shows its info with a button to the management screen
        View info = column.getView().findViewById(R.id.inner_circle_info_btn);
        SignedIn.settle(info::isShown);
        assertTrue(info.isShown());
        info.performClick();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        c.pause().stop();
        ActivityController<InnerCircleManagementActivity> mc = Robolectric.buildActivity(InnerCircleManagementActivity.class, next).setup();
        InnerCircleManagementActivity m = mc.get();
        AutoCompleteTextView field = (AutoCompleteTextView) m.findViewById(R.id.username_text);
        SignedIn.settle(() -> m.getListAdapter() != null && field.getAdapter() != null);

        // names are looked up (users/show); only users the account follows can join
        add(m, "eve");
        assertEquals(m.getString(R.string.user_not_following) + " eve", String.valueOf(field.getError()));
        add(m, "alice");
        add(m, "bob");
        assertEquals(List.of("@alice", "@bob"), members(m));
        assertEquals(List.of("alice", "bob"), inCircle());

        // a tap on a member asks, then removes
        ListView list = m.getListView();
        list.performItemClick(null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.settle();
        assertEquals(List.of("@alice"), members(m));
        assertEquals(List.of("alice"), inCircle());
        mc.pause().stop().destroy();

        // back in the column: the circle's tweets and direct messages
        c.restart().resume();
        // alice's message, and alice's tweets and replies to her (from where the cached timeline starts)
        TwitterData tw = StandInServer.twitter();
        List<String> shown = new ArrayList<>();
        shown.add(tw.directMessages().get(0).text);
        shown.addAll(TimelineColumnsTest.texts(List.of(tw.status(300000006), tw.status(300000009), tw.status(300000010))));
        shown.addAll(TimelineColumnsTest.texts(List.of(tw.status(300000002))));
        SignedIn.settle(() -> SignedIn.rows(column).size() >= shown.size());
        assertEquals(shown, SignedIn.rows(column));
    }
}
