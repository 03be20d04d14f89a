package com.lantator.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.fragments.uberbarfragments.FavoriteFragment;
import com.lantator.fragments.uberbarfragments.RetweetsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.TwitterData;

/** The retweets column with its filter spinner; the favorites column. */
@RunWith(AppTestRunner.class)
public class RetweetsAndFavoritesTest {

    @Test
    public void retweetsColumnFilters() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        RetweetsFragment column = SignedIn.column(main, R.string.menu_retweets, RetweetsFragment.class);
        TwitterData tw = StandInServer.twitter();
        long me = tw.user(SignedIn.SCREEN_NAME).id;
        List<String> ofMe = new ArrayList<>(), byOthers = new ArrayList<>();
        for (TwitterData.Status s : tw.statuses()) {
            if (s.retweetOf > 0 && tw.status(s.retweetOf).userId == me) {
                ofMe.add(0, tw.status(s.retweetOf).text);
            }
            if (s.retweetOf > 0 && s.userId != me && tw.user(me).following.contains(s.userId)) {
                byOthers.add(0, tw.status(s.retweetOf).text); // retweets cached with the home timeline
            }
        }
        // "Your tweets, retweeted" (statuses/retweets_of_me) is the first choice
        assertFalse(ofMe.isEmpty());
        SignedIn.settle(() -> !SignedIn.rows(column).isEmpty());
        assertEquals(ofMe, SignedIn.rows(column));

        // "Retweets by you" has no source any more: the column says so, without a retry button
        Spinner filter = (Spinner) column.getView().findViewById(R.id.selection_spinner);
        filter.setSelection(1);
        TextView empty = (TextView) column.getView().findViewById(R.id.empty);
        SignedIn.settle(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(Collections.emptyList(), SignedIn.rows(column));
        assertEquals(main.getString(R.string.twitter_unsupported_sunctionality), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, column.getView().findViewById(R.id.retry).getVisibility());

        // "Retweets by others" come from the cache
        filter.setSelection(2);
        SignedIn.settle(() -> !SignedIn.rows(column).isEmpty());
        assertEquals(byOthers, SignedIn.rows(column));
    }

    @Test
    public void favoritesColumnShowsCachedThenNewFavoritesAndUnfavoritingRemovesOne() throws Exception {
        SignedIn.testUser();
        TwitterData tw = StandInServer.twitter();
        TwitterData.User me = tw.user(SignedIn.SCREEN_NAME);
        List<TwitterData.Status> favorited = new ArrayList<>();
        for (long id : me.favorites) {
            favorited.add(tw.status(id));
        }
        GalvibexClient main = SignedIn.mainScreen();
        // the favourites cached with the home timeline show first
        FavoriteFragment column = SignedIn.column(main, R.string.activity_title_favorites, FavoriteFragment.class);
        SignedIn.settle(() -> !SignedIn.rows(column).isEmpty());
        assertEquals(TimelineColumnsTest.texts(favorited), SignedIn.rows(column));

        // a tweet favourited elsewhere comes on top with a refresh
        TwitterData.Status coffee = tw.status(300000007);
        tw.favorite(me, coffee, true);
        favorited.add(coffee);
        column.onPullDownToRefresh(column.getPullToRefreshListView());
        SignedIn.settle(() -> SignedIn.rows(column).size() == favorited.size());
        assertEquals(TimelineColumnsTest.texts(favorited), SignedIn.rows(column));

        // long press on it, then "Unfavorite" in the tweet's dialog: gone from the column and from Twitter
        ListView list = column.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonUnFavorite).performClick();
        SignedIn.settle(() -> SignedIn.rows(column).size() < favorited.size());
        favorited.remove(coffee);
        assertEquals(TimelineColumnsTest.texts(favorited), SignedIn.rows(column));
        assertEquals(List.of(favorited.get(0).id), me.favorites);
    }
}
