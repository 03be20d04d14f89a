package com.lantator.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.activity.UberSocialSettings20;
import com.lantator.fragments.uberbarfragments.HomeTimelineFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** With two-column mode on, the main screen has a pane that shows the tapped tweet. */
@RunWith(AppTestRunner.class)
public class TwoPaneTest {

    @Test
    public void tappedTweetOpensInThePane() throws Exception {
        SignedIn.testUser();
        UberSocialSettings20 settings = Robolectric.buildActivity(UberSocialSettings20.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("enable_link_explorer")).setChecked(true);

        GalvibexClient main = SignedIn.mainScreen();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment) instanceof PlaceHolderFragment);

        HomeTimelineFragment home = SignedIn.column(main, R.string.activity_title_timeline, HomeTimelineFragment.class);
        SignedIn.settle(() -> !SignedIn.rows(home).isEmpty());
        String newest = SignedIn.rows(home).get(0);
        ListView list = home.getListView();
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment pane = main.getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
        SignedIn.settle(() -> pane instanceof SingleTweetFragment && !SignedIn.rows((SingleTweetFragment) pane).isEmpty());
        assertTrue(String.valueOf(pane), pane instanceof SingleTweetFragment);
        assertEquals(List.of(newest), SignedIn.rows((SingleTweetFragment) pane));
    }
}
