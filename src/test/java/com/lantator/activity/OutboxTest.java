package com.lantator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.model.twitter.TwitterAccount;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.TwitterData;

/** The outbox of tweets, replies and direct messages queued while offline. */
@RunWith(AppTestRunner.class)
public class OutboxTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.sender)).getText() + " " + ((TextView) row.findViewById(R.id.source)).getText()
                    + ": " + ((TextView) row.findViewById(R.id.text)).getText());
        }
        return rows;
    }

    /** The outbox notification opens the list of queued items; one is deleted there; the others are sent when the
     *  network returns, and the list is then empty. */
    @Test
    public void queuedItemsAreListedDeletedAndSentWhenOnline() throws Exception {
        TwitterAccount me = SignedIn.testUser();
        TwitterApiPlus api = TwitterApiPlus.getInstance();
        api.sendDeferred(app, 0, me.getAccountId(), "Queued tweet", false, 0, 0, null);
        api.sendDeferred(app, 300000006L, me.getAccountId(), "@alice queued reply", true, 37.7749, -122.4194, null);
        api.sendDeferred(app, 1, me.getAccountId(), "Queued message", false, 0, 0, "alice");
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.string.info_saved_into_outbox);
        assertEquals(3, n.number);

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        OutboxListing outbox = Robolectric.buildActivity(OutboxListing.class, open).setup().get();
        ListView list = outbox.getListView();
        assertEquals(List.of("testuser \u2022 Tweet: Queued tweet", "testuser \u2022 Reply: @alice queued reply",
                "testuser \u2022 Directmessage to alice: Queued message"), rows(list));
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDelete).performClick();
        SignedIn.settle(() -> list.getAdapter().getCount() == 2);
        assertEquals(outbox.getString(R.string.info_message_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("testuser \u2022 Reply: @alice queued reply", "testuser \u2022 Directmessage to alice: Queued message"), rows(list));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SignedIn.settle(() -> api.outboxCount() == 0);
        List<TwitterData.Status> statuses = StandInServer.twitter().statuses();
        TwitterData.Status reply = statuses.get(statuses.size() - 1);
        assertEquals("@alice queued reply", reply.text);
        assertEquals(300000006L, reply.inReplyToStatusId);
        assertEquals(-122.4194, reply.geo[1], 1e-3);
        assertFalse(statuses.get(statuses.size() - 2).text.startsWith("Queued"));
        List<TwitterData.DirectMessage> dms = StandInServer.twitter().directMessages();
        assertEquals("Queued message", dms.get(dms.size() - 1).text);
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.string.info_saved_into_outbox).number);

        outbox.onResume();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, outbox.findViewById(R.id.empty).getVisibility());
        assertEquals(outbox.getString(R.string.info_no_pending_requests), ((TextView) outbox.findViewById(R.id.empty)).getText());
    }

    /** From compose: a tweet that fails to send while the server is down waits in the outbox, with its notification;
     *  the next network return sends it and empties the outbox; a second failure and return in the process do the same. */
    @Test
    public void failedSendWaitsInTheOutboxUntilEachReturn() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        TwitterApiPlus api = TwitterApiPlus.getInstance();
        for (String text : new String[] {"Sent once online", "Sent once online again"}) {
            shadowOf(main).clickMenuItem(R.string.menu_new_tweet);
            SendTweet send = Robolectric.buildActivity(SendTweet.class, shadowOf(main).getNextStartedActivity()).setup().get();
            ((EditText) send.findViewById(R.id.tweettext)).setText(text);
            StandInServer.stop();
            try {
                shadowOf(send).clickMenuItem(3);
                SignedIn.settle(() -> api.outboxCount() > 0);
            } finally {
                StandInServer.start();
            }
            Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.string.info_saved_into_outbox);
            assertEquals(1, n.number);
            OutboxListing outbox = Robolectric.buildActivity(OutboxListing.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
            assertEquals(List.of("testuser \u2022 Tweet: " + text), rows(outbox.getListView()));

            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            SignedIn.settle(() -> api.outboxCount() == 0);
            List<TwitterData.Status> statuses = StandInServer.twitter().statuses();
            assertEquals(text, statuses.get(statuses.size() - 1).text);
        }
    }

    /** Sending the outbox stops at the first item that fails, so it and the later items stay queued in order; the
     *  items sent before it are removed. */
    @Test
    public void sendingStopsAtTheFirstFailure() throws Exception {
        TwitterAccount me = SignedIn.testUser();
        TwitterApiPlus api = TwitterApiPlus.getInstance();
        api.sendDeferred(app, 0, me.getAccountId(), "First queued", false, 0, 0, null);
        api.sendDeferred(app, 0, me.getAccountId(), "Hello world, my first tweet with #hashtags", false, 0, 0, null);
        api.sendDeferred(app, 0, me.getAccountId(), "Third queued", false, 0, 0, null);
        assertFalse(api.process_outbox(app));
        List<TwitterData.Status> statuses = StandInServer.twitter().statuses();
        assertEquals("First queued", statuses.get(statuses.size() - 1).text);
        List<String> left = new ArrayList<>();
        for (com.lantator.model.OutboxItem item : api.DBgetOutboxListing()) {
            left.add(item.message);
        }
        assertEquals(List.of("Hello world, my first tweet with #hashtags", "Third queued"), left);
    }
}
