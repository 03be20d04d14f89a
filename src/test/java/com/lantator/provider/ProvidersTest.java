package com.lantator.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.fragments.uberbarfragments.DirectMessageFragment;
import com.lantator.service.BackgroundService;
import com.lantator.service.Poll;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The content providers of the manifest, read by authority through a ContentResolver. */
@RunWith(AppTestRunner.class)
public class ProvidersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Long> ids(String uri, String selection) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Uri.parse(uri), null, selection, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(c.getColumnIndex("id")));
            }
        }
        return ids;
    }

    /** After a background check: tweets (no direct messages), mentions and received direct messages,
     *  newest first; one tweet by id, unless it is protected. */
    @Test
    public void providersServeTheCachedTimeline() throws Exception {
        Poll.signIn();
        Poll.run(new Intent(app, BackgroundService.class));
        String tweets = "content://com.lantator.ubersocial.provider.Tweet/tweets";
        assertEquals(List.of(300000011L, 300000010L, 300000009L, 300000008L, 300000006L, 300000005L, 300000004L,
                300000003L, 300000002L, 300000001L), ids(tweets, null));
        assertEquals(List.of(300000006L, 300000005L, 300000004L),
                ids("content://com.lantator.ubersocial.provider.Mentions/tweets", null));
        assertEquals(List.of(400000003L, 400000001L),
                ids("content://com.lantator.ubersocial.provider.DirectMessage/directs", "is_outbox=0"));
        assertEquals(List.of(300000010L), ids(tweets + "/300000010", null));
        assertEquals(List.of(), ids(tweets + "/300000011", null));
    }

    private int unread(String key) {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.lantator.ubersocial.provider.Settings"), null, key, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The unread counters by key: after a background check, the counts its notifications and the main screen's tabs
     *  show; the messages column, once shown, sets its count back to 0. */
    @Test
    public void settingsProviderServesTheUnreadCounters() throws Exception {
        Poll.signIn();
        Poll.run(new Intent(app, BackgroundService.class));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(shadowOf(nm).getNotification(R.string.info_new_mentions).number, unread("new.mentions"));
        assertEquals(shadowOf(nm).getNotification(R.string.info_new_directs).number, unread("new.direct"));
        assertEquals(2, unread("new.direct"));

        GalvibexClient main = SignedIn.launch().get();
        List<String> marked = SignedIn.tabs(main);
        assertTrue(marked.toString(), marked.contains(main.getString(R.string.activity_title_dm) + " 2"));
        SignedIn.column(main, R.string.activity_title_dm, DirectMessageFragment.class);
        // the count is reset once the column has been seen for 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, unread("new.direct"));
    }
}
