package com.lantator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.uberbarfragments.HomeTimelineFragment;
import com.lantator.model.MutedUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import standin.TwitterData;

/** A user and a keyword muted from the slide menu's Mute stay out of the home column until their interval ends. */
@RunWith(AppTestRunner.class)
public class MuteTest {

    /** Types the user or keyword, answers the mute dialog with the interval at this position. */
    private static void mute(MutedUsers screen, String what, boolean keyword, int interval) throws Exception {
        ((CheckBox) screen.findViewById(R.id.mute_selection)).setChecked(keyword);
        ((TextView) screen.findViewById(R.id.autocomplete)).setText(what);
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.update).performClick();
        SignedIn.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView()).setSelection(interval);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.settle();
    }

    private static Spinner find(View v) {
        if (v instanceof Spinner) {
            return (Spinner) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Spinner s = find(((ViewGroup) v).getChildAt(i));
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    private static List<String> muted(MutedUsers screen) {
        List<String> rows = new ArrayList<>();
        ListAdapter a = screen.getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) != null) {
                View row = a.getView(i, null, screen.getListView());
                rows.add(((TextView) row.findViewById(R.id.text1)).getText() + " " + ((TextView) row.findViewById(R.id.text2)).getText());
            }
        }
        return rows;
    }

    private static List<String> refreshed(HomeTimelineFragment home, String newest) throws Exception {
        home.onPullDownToRefresh(home.getPullToRefreshListView());
        SignedIn.settle(() -> SignedIn.rows(home).contains(newest));
        assertTrue(SignedIn.rows(home).contains(newest));
        return SignedIn.rows(home);
    }

    @Test
    public void mutedUserAndKeywordStayOutOfTheHomeColumnUntilTheirIntervalEnds() throws Exception {
        SignedIn.testUser();
        TwitterData tw = StandInServer.twitter();
        GalvibexClient main = SignedIn.mainScreen();
        HomeTimelineFragment home = SignedIn.column(main, R.string.activity_title_timeline, HomeTimelineFragment.class);
        ActivityController<MutedUsers> c = Robolectric.buildActivity(MutedUsers.class,
                SignedIn.slideMenu(main, GalvibexClient.MainMenuItems.MUTE)).setup();
        MutedUsers screen = c.get();
        long start = System.currentTimeMillis();
        mute(screen, "alice", false, 0);
        mute(screen, "#coffee", true, 1);
        List<String> rows = muted(screen);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("#coffee " + screen.getString(R.string.muted_until)));
        assertTrue(rows.get(1), rows.get(1).startsWith("@alice " + screen.getString(R.string.muted_until)));
        // muted until now plus the interval chosen: mute_interval_values[0] and [1] seconds
        String[] seconds = screen.getResources().getStringArray(R.array.mute_interval_values);
        TwitterApiPlus api = UberSocialApplication.getApp().getCachedApi();
        List<MutedUser> stored = api.getMutedUsers();
        for (int i = 0; i < 2; i++) {
            long until = start + 1000 * Long.parseLong(seconds[1 - i]);
            assertTrue(stored.get(i).muted_until >= until && stored.get(i).muted_until < until + 60000);
        }

        tw.tweet("alice", "Alice while muted");
        tw.tweet("bob", "Bob likes #coffee");
        tw.tweet("bob", "Bob plain");
        List<String> shown = refreshed(home, "Bob plain");
        assertFalse(shown.contains("Alice while muted") || shown.contains("Bob likes #coffee"));

        // 61 minutes later (the stored deadlines move back instead): alice's hour is over, the keyword's 8 hours not
        api.getDB().execSQL("update muted set muted_until = muted_until - ?", new Object[] {61 * 60000L});
        tw.tweet("bob", "More #coffee");
        tw.tweet("alice", "Alice is back");
        shown = refreshed(home, "Alice is back");
        assertFalse(shown.contains("More #coffee"));
        c.pause().resume();
        SignedIn.settle();
        assertEquals(muted(screen).toString(), 1, muted(screen).size());
        assertTrue(muted(screen).get(0).startsWith("#coffee "));
    }
}
