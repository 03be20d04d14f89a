package com.lantator.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.ProfileTest;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.UberSocialProfile;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.uberbarfragments.NearbyFragment;
import com.lantator.fragments.uberbarfragments.SearchFragment;
import com.lantator.fragments.uberbarfragments.TrendingTopicsFragment;
import com.lantator.model.twitter.TrendingLocation;
import com.lantator.model.twitter.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.TwitterData;

/** Search (tweets, users, saved searches), nearby tweets from a location fix, trends by location. */
@RunWith(AppTestRunner.class)
public class SearchColumnsTest {

    static void tap(ListView list, int row) {
        list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
    }

    static List<String> savedOnServer() {
        List<String> queries = new ArrayList<>();
        for (TwitterData.SavedSearch s : StandInServer.twitter().savedSearches()) {
            queries.add(s.query);
        }
        return queries;
    }

    static List<TwitterData.Status> statuses(long... ids) {
        List<TwitterData.Status> l = new ArrayList<>();
        for (long id : ids) {
            l.add(StandInServer.twitter().status(id));
        }
        return l;
    }

    @Test
    public void actionBarSearchShowsSavedSearchesSearchesTweetsAndUsersAndSavesAndDeletesSearches() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        shadowOf(main).clickMenuItem(R.string.menu_search);
        SignedIn.settle();
        SearchFragment search = (SearchFragment) main.getCurrentFragment();
        assertEquals(List.of("#android"), savedOnServer());
        assertEquals(savedOnServer(), SignedIn.rows(search));

        // a saved search searches its tweets (retweets left out)
        tap(search.getListView(), 0);
        SignedIn.settle();
        assertEquals(TimelineColumnsTest.texts(statuses(300000001, 300000002)), SignedIn.rows(search));

        View v = search.getView();
        RadioGroup type = (RadioGroup) v.findViewById(R.id.my_radio_group);
        TextView query = (TextView) v.findViewById(R.id.updateText);
        type.check(R.id.option_users);
        query.setText("ali");
        v.findViewById(R.id.update).performClick();
        SignedIn.settle();
        assertEquals(1, search.getListAdapter().getCount());
        assertEquals("alice", ((User) search.getListAdapter().getItem(0)).screenName);
        // a long press on the user opens the user dialog; its Profile button opens that user's profile
        ListView users = search.getListView();
        users.getOnItemLongClickListener().onItemLongClick(users, null, users.getHeaderViewsCount(), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonProfile).performClick();
        UberSocialProfile alice = ProfileTest.open(shadowOf(main).getNextStartedActivity());
        assertEquals("@alice", ((TextView) alice.findViewById(R.id.user_screen_name)).getText().toString());

        type.check(R.id.option_tweets);
        query.setText("#coffee");
        v.findViewById(R.id.update).performClick();
        SignedIn.settle();
        assertEquals(TimelineColumnsTest.texts(statuses(300000007)), SignedIn.rows(search));

        // the menu saves the query: on the server, in the table, and the column lists it
        shadowOf(main).clickMenuItem(Menu.FIRST + 5);
        SignedIn.settle();
        assertEquals(List.of("#android", "#coffee"), savedOnServer());
        assertEquals(savedOnServer(), TwitterApiPlus.getInstance().listSavedSearch());
        assertEquals(savedOnServer(), SignedIn.rows(search));

        // "manage searches" lists them; picking one deletes it
        shadowOf(main).clickMenuItem(Menu.FIRST + 4);
        ShadowAlertDialog manage = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("#android", "#coffee"), List.of(manage.getItems()));
        manage.clickOnItem(1);
        SignedIn.settle();
        assertEquals(List.of("#android"), savedOnServer());
        assertEquals(savedOnServer(), TwitterApiPlus.getInstance().listSavedSearch());
        assertEquals(savedOnServer(), SignedIn.rows(search));
    }

    @Test
    public void nearbyColumnShowsTheTweetsNearTheLocationFix() throws Exception {
        SignedIn.testUser();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        GalvibexClient main = SignedIn.mainScreen();
        NearbyFragment nearby = SignedIn.column(main, R.string.menu_nearby_tweets, NearbyFragment.class);
        assertEquals(List.of(), SignedIn.rows(nearby));

        // a fix in San Francisco: the tweets within 50 km of it
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(37.78);
        fix.setLongitude(-122.41);
        shadowOf(lm).simulateLocation(fix);
        SignedIn.settle();
        assertEquals(TimelineColumnsTest.texts(statuses(300000006)), SignedIn.rows(nearby));
    }

    @Test
    public void trendsColumnShowsTrendsOfThePickedLocationAndATapSearchesOne() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        TrendingTopicsFragment trends = SignedIn.column(main, R.string.menu_trends, TrendingTopicsFragment.class);
        assertEquals(List.of("#android", "#photography", "Good morning", "#coffee", "Weekend"), SignedIn.rows(trends));

        // the menu lists the locations by name; London's trends replace the worldwide ones
        shadowOf(main).clickMenuItem(200);
        ShadowAlertDialog locations = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < locations.getAdapter().getCount(); i++) {
            names.add(((TrendingLocation) locations.getAdapter().getItem(i)).getName());
        }
        assertEquals(List.of("London", "New York", "United States", "Worldwide"), names);
        locations.clickOnItem(0);
        SignedIn.settle();
        assertEquals(List.of("#coffee", "Tube strike"), SignedIn.rows(trends));

        // tapping a trend searches it in the search column
        tap(trends.getListView(), 0);
        SignedIn.settle();
        assertEquals(TimelineColumnsTest.texts(statuses(300000007)), SignedIn.rows((SearchFragment) main.getCurrentFragment()));
    }
}
