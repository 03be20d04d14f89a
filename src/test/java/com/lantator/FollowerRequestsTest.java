package com.lantator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantator.activity.FollowerRequests;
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

/** Signed in with a protected account, its follower requests are answered from the slide menu. */
@RunWith(AppTestRunner.class)
public class FollowerRequestsTest {

    @Test
    public void acceptAndDenyFromSlideMenu() throws Exception {
        SignInTest.freshInstall();
        SignInTest.browse(Robolectric.buildActivity(RequestTokenActivity.class).setup().get(), "dave", "davepass", true);
        // the app's next start, with the account's protection as the sign-in stored it
        SignedIn.newProcess();
        TwitterData tw = StandInServer.twitter();
        TwitterData.User dave = tw.user("dave");
        tw.follow(tw.user("eve"), dave);
        GalvibexClient main = SignedIn.mainScreen();
        ActivityController<FollowerRequests> screen = Robolectric.buildActivity(FollowerRequests.class,
                SignedIn.slideMenu(main, GalvibexClient.MainMenuItems.FOLLOWER_REQUESTS)).setup();
        FollowerRequests requests = screen.get();
        ListView list = requests.getListView();
        SignedIn.settle(() -> list.getAdapter() != null);
        ListAdapter a = list.getAdapter();
        List<String> shown = new ArrayList<>();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            rows.add(a.getView(i, null, list));
            shown.add(((TextView) rows.get(i).findViewById(R.id.sender)).getText().toString());
        }
        assertEquals(List.of("Eve Stranger", "Carol Test"), shown);

        rows.get(1).findViewById(R.id.accept).performClick();
        SignedIn.settle(() -> tw.follows("carol", "dave"));
        assertTrue(tw.follows("carol", "dave"));
        rows.get(0).findViewById(R.id.decline).performClick();
        SignedIn.settle(() -> dave.requests.isEmpty());
        assertTrue(dave.requests.isEmpty());
        assertFalse(tw.follows("eve", "dave"));

        // shown again: nothing is pending
        screen.stop().start();
        SignedIn.settle(() -> list.getAdapter() != a);
        assertEquals(0, list.getAdapter().getCount());
        TextView empty = (TextView) requests.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(requests.getString(R.string.info_no_pending_requests), empty.getText().toString());
    }

    /** A request answered elsewhere meanwhile: accepting it tells the user that it failed. */
    @Test
    public void acceptingARequestThatIsGoneShowsTheFailure() throws Exception {
        SignInTest.freshInstall();
        SignInTest.browse(Robolectric.buildActivity(RequestTokenActivity.class).setup().get(), "dave", "davepass", true);
        SignedIn.newProcess();
        TwitterData.User dave = StandInServer.twitter().user("dave");
        FollowerRequests requests = Robolectric.buildActivity(FollowerRequests.class,
                SignedIn.slideMenu(SignedIn.mainScreen(), GalvibexClient.MainMenuItems.FOLLOWER_REQUESTS)).setup().get();
        ListView list = requests.getListView();
        SignedIn.settle(() -> list.getAdapter() != null);
        View row = list.getAdapter().getView(0, null, list);
        dave.requests.clear();
        row.findViewById(R.id.accept).performClick();
        String failed = requests.getString(R.string.alert_connection_failed_sentence) + "\n";
        SignedIn.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(failed, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
