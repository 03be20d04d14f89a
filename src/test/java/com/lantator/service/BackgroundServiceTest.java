package com.lantator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.UberSocialPreferences;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.StandInServer;
import standin.TwitterData;

/** The background check and its notifications, and the start at boot. */
@RunWith(AppTestRunner.class)
public class BackgroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void signIn() throws Exception {
        Poll.signIn();
    }

    /** The device boots: BootService (manifest) sets the alarm; null if it set none. */
    private ScheduledAlarm boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Poll.idle();
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    private String text(Notification n, int id) {
        return ((TextView) n.contentView.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
    }

    private static <T> T last(List<T> l) {
        return l.get(l.size() - 1);
    }

    /** The boot alarm repeats every update interval and starts BackgroundService; "never" sets none. */
    @Test
    public void bootSchedulesTheBackgroundCheck() {
        prefs.edit().putBoolean("show_notification_icon", true).commit();
        ScheduledAlarm alarm = boot();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(15 * 60 * 1000, alarm.interval);
        assertEquals(BackgroundService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Notification ongoing = shadowOf(nm).getNotification(R.string.info_new_tweets);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        alarms.cancel(alarm.operation);
        prefs.edit().putString("notif_update_interval", "10000").commit();
        assertNull(boot());
    }

    /** The boot alarm fires: new DMs and mentions are notified with their counts, the outbox is
     *  sent, saved searches are refreshed and the widgets and main screen are told. */
    @Test
    public void alarmRunsTheBackgroundCheck() throws Exception {
        TwitterApiPlus api = TwitterApiPlus.getInstance();
        api.sendDeferred(app, 0, api.getAccount().getAccountId(), "Queued while offline", false, 0, 0, null);
        shadowOf(alarms).fireAlarm(boot());
        Poll.run(shadowOf(app).getNextStartedService());

        Notification dms = shadowOf(nm).getNotification(R.string.info_new_directs);
        assertEquals(2, dms.number);
        assertEquals("Thanks for following", text(dms, R.id.text));
        Notification mentions = shadowOf(nm).getNotification(R.string.info_new_mentions);
        assertEquals(3, mentions.number);
        assertEquals("3", text(mentions, R.id.mentions_count));
        assertNull(shadowOf(nm).getNotification(R.string.info_new_tweets));

        assertEquals(0, api.outboxCount());
        TwitterData.Status sent = last(StandInServer.twitter().statuses());
        assertEquals("Queued while offline", sent.text);
        assertEquals(SignedIn.USER_ID, sent.userId);
        assertEquals("[#android]", api.listSavedSearch().toString());
        assertEquals("galvibex.broadcast", last(shadowOf(app).getBroadcastIntents()).getAction());
    }

    /** Which items notify and count: a category switched off neither notifies nor counts, nothing
     *  new posts nothing, counts add up, full mode posts each item under its own id; with background
     *  notifications off and no outbox the check cancels its alarm and clears the notifications. */
    @Test
    public void notificationRules() throws Exception {
        Intent start = new Intent(app, BackgroundService.class);
        prefs.edit().putBoolean("enable_dmnotification", false).putBoolean("enable_tweetnotification", true).commit();
        Poll.run(start);
        assertNull(shadowOf(nm).getNotification(R.string.info_new_directs));
        assertEquals(0, UberSocialPreferences.getDirectCount(app));
        assertEquals(3, UberSocialPreferences.getMentionsCount(app));
        // home tweets less the user's own (and a retweet of one) and the mentions already counted
        Notification tweets = shadowOf(nm).getNotification(R.string.info_new_tweets);
        assertEquals(4, tweets.number);
        assertEquals("Another protected tweet", text(tweets, R.id.text));
        // the new and uncached counts of the home timeline and of the mentions are kept apart
        TwitterApiPlus api = TwitterApiPlus.getInstance();
        assertEquals("[4, 0] [3, 0]", Arrays.toString(api.getCounterValues("HomeTimeline")) + " "
                + Arrays.toString(api.getCounterValues("MentionsTimeline")));

        nm.cancelAll();
        Poll.run(start);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(3, UberSocialPreferences.getMentionsCount(app));

        TwitterData data = StandInServer.twitter();
        TwitterData.DirectMessage dm = data.sendMessage(data.user("alice"), data.user("testuser"), "Are you there?");
        TwitterData.Status mention = data.tweet("bob", "@testuser ping");
        prefs.edit().putBoolean("enable_dmnotification", true).putBoolean("enable_full_notification", true).commit();
        Poll.run(start);
        assertEquals("Are you there?", text(shadowOf(nm).getNotification((int) dm.id), R.id.text));
        assertEquals("@testuser ping", text(shadowOf(nm).getNotification((int) mention.id), R.id.text));
        assertEquals(2, shadowOf(nm).size());
        assertEquals(1, UberSocialPreferences.getDirectCount(app));
        assertEquals(4, UberSocialPreferences.getMentionsCount(app));

        ScheduledAlarm alarm = boot();
        prefs.edit().putBoolean("enable_background_notifications", false).commit();
        Poll.run(start);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(0, shadowOf(nm).size());
    }
}
