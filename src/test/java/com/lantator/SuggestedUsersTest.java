package com.lantator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lantator.activity.SuggestedUsersActivity;
import com.lantator.fragments.whatshotfragments.SuggestedUsersFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.TwitterData;

/** Suggested users from the slide menu, followed and unfollowed from the list. */
@RunWith(AppTestRunner.class)
public class SuggestedUsersTest {

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void followAndUnfollowFromList() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        // follower requests are offered only with a protected account
        assertThrows(AssertionError.class, () -> SignedIn.slideMenu(main, GalvibexClient.MainMenuItems.FOLLOWER_REQUESTS));
        SuggestedUsersActivity a = Robolectric.buildActivity(SuggestedUsersActivity.class,
                SignedIn.slideMenu(main, GalvibexClient.MainMenuItems.SUGGESTED_USERS)).setup().get();
        SuggestedUsersFragment f = (SuggestedUsersFragment) a.getSupportFragmentManager().findFragmentByTag("suggested_users");
        SignedIn.settle(() -> f.getListAdapter() != null);
        ListAdapter users = f.getListAdapter();
        View eve = users.getView(0, null, f.getListView()), bob = users.getView(1, null, f.getListView());
        assertEquals("eve", text(eve, R.id.suggesteduser_displayname));
        assertEquals("Follow", text(eve, R.id.suggesteduser_follow));
        assertEquals("bob", text(bob, R.id.suggesteduser_displayname));
        assertEquals("Unfollow", text(bob, R.id.suggesteduser_follow));

        TwitterData tw = StandInServer.twitter();
        View button = eve.findViewById(R.id.suggesteduser_follow);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        SignedIn.settle(() -> tw.follows("testuser", "eve"));
        assertTrue(tw.follows("testuser", "eve"));
        assertEquals("Unfollow", text(eve, R.id.suggesteduser_follow));
        assertEquals(a.getString(R.string.info_now_following) + " eve", ShadowToast.getTextOfLatestToast());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        SignedIn.settle(() -> !tw.follows("testuser", "eve"));
        assertFalse(tw.follows("testuser", "eve"));
        assertEquals("Follow", text(eve, R.id.suggesteduser_follow));
        assertEquals(a.getString(R.string.info_unfollow) + " eve.", ShadowToast.getTextOfLatestToast());
    }
}
