package com.lantator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.lantator.activity.TweetDetailTest;
import com.lantator.fragments.uberbarfragments.HomeTimelineFragment;
import com.lantator.service.BackgroundService;
import com.lantator.ui.uberbar.UberBarItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.StandInServer;
import standin.TwitterData;

/** From the launcher, signed in, the main screen shows its columns and the home timeline, and sets the alarm. */
@RunWith(AppTestRunner.class)
public class MainScreenTest {

    @Test
    public void signedInMainScreenShowsColumnsAndHomeTimeline() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();

        HomeTimelineFragment home = TweetDetailTest.home(main);
        List<String> shown = SignedIn.rows(home);
        // the seed's home timeline, newest first: the user's and followed users' tweets (a link shows without its
        // scheme); the column also shows the user's mentions once they are cached: rows of other tweets are left out
        TwitterData tw = StandInServer.twitter();
        TwitterData.User me = tw.user(SignedIn.SCREEN_NAME);
        List<String> seed = new ArrayList<>();
        for (TwitterData.Status s : tw.statuses()) {
            String text = (s.retweetOf > 0 ? tw.status(s.retweetOf).text : s.text).replaceAll("https?://", "");
            if (s.userId == me.id || me.following.contains(s.userId)) {
                seed.add(0, text);
            } else {
                shown.remove(text);
            }
        }
        // the column starts at its oldest plain tweet that isn't a favourite (TwitterApiPlus.DBgetTimeline)
        assertEquals(seed.subList(0, seed.size() - 1), shown);

        List<String> titles = new ArrayList<>();
        for (UberBarItem item : UberSocialApplication.getApp().getUberbarSettings()) {
            if (!item.isHidden()) {
                titles.add(item.getTitle());
            }
        }
        assertEquals(main.getString(R.string.activity_title_timeline), titles.get(0));
        assertEquals(titles, SignedIn.tabs(main));

        // the default update interval is 15 minutes
        boolean alarm = false;
        for (ScheduledAlarm a : shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarm |= BackgroundService.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())
                    && a.interval == 15 * 60 * 1000;
        }
        assertTrue("BackgroundService alarm every 15 minutes", alarm);
    }
}
