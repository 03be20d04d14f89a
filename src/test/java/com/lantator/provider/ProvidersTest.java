package com.lantator.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lantator.AppTestRunner;
import com.lantator.service.BackgroundService;
import com.lantator.service.Poll;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** H6: the content providers of the manifest, read by authority through a ContentResolver. */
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
}
