package com.lantator.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lantator.AppTestRunner;
import com.lantator.R;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.dao.sqlite.UTDatabaseOpenHelper;
import com.lantator.fragments.base.TimelineState;
import com.lantator.model.Gap;
import com.lantator.model.OutboxItem;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.ui.StringSpanInfo;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The cache the timelines, gaps, unread counters, column positions and the outbox rest on (table schema of UTDatabaseOpenHelper). */
@RunWith(AppTestRunner.class)
public class TwitterApiPlusStorageTest {
    private static final long ALICE = 2500000001L;
    private final Application app = RuntimeEnvironment.getApplication();
    private TwitterApiPlus api;

    @Before
    public void setUp() throws Exception {
        api = TwitterApiPlus.getInstance();
        api.init(app);
    }

    private static String status(long id, String time, String screenName, long userId, String text, String extra) {
        return "{\"id\":" + id + ",\"created_at\":\"Sat Jun 01 " + time + " +0000 2013\",\"text\":\"" + text
                + "\",\"source\":\"web\",\"user\":{\"id\":" + userId + ",\"screen_name\":\"" + screenName
                + "\",\"name\":\"" + screenName + "\",\"profile_image_url\":\"http://pbs.twimg.com/" + screenName
                + ".png\"}" + extra + "}";
    }

    @Test
    public void timelinePageGapsCountersAndColumnState() throws Exception {
        String page = "[" + status(300000010, "13:00:00", "alice", ALICE, "Weekend #photography https://t.co/trail",
                ",\"entities\":{\"urls\":[{\"url\":\"https://t.co/trail\",\"expanded_url\":\"https://photos.example/trail\","
                        + "\"display_url\":\"photos.example/trail\",\"indices\":[21,39]}]}")
                + "," + status(300000008, "12:00:00", "bob", 1003, "RT @testuser: Hello world",
                        ",\"retweeted_status\":" + status(300000003, "09:00:00", "testuser", 1001, "Hello world", ""))
                + "," + status(300000006, "11:00:00", "alice", ALICE, "@testuser lunch?",
                        ",\"geo\":{\"coordinates\":[37.7749,-122.4194]},\"place\":{\"full_name\":\"San Francisco, CA\"},"
                        + "\"entities\":{\"user_mentions\":[{\"screen_name\":\"testuser\",\"name\":\"T\",\"id\":1001,"
                        + "\"indices\":[0,9]}]}")
                + "," + status(300000001, "08:00:00", "alice", ALICE, "Good morning", "") + "]";
        TwitterAccount me = new TwitterAccount("testuser", "NO STORED", "api.twitter.com/1.1", true, 1001, "t", "s",
                false, true, "");
        TwitterAccount previous = TwitterApiWrapper.account;
        TwitterApiWrapper.account = me;
        List<Tweet> tweets;
        try {
            tweets = Tweet.getTweets(page, 1);
        } finally {
            TwitterApiWrapper.account = previous;
        }
        for (Tweet t : tweets) {
            assertTrue(api.insertTweet(t, -1, false) > 0);
        }
        assertEquals(0, api.insertTweet(tweets.get(0), -1, false));

        List<Tweet> timeline = api.DBgetTimeline(1, -1);
        assertEquals(300000010, timeline.get(0).getId());
        assertEquals(300000008, timeline.get(1).getId());
        assertEquals(300000006, timeline.get(2).getId());
        assertTrue(api.DBgetTimeline(2, -1).isEmpty());
        Tweet t = timeline.get(0);
        assertEquals(tweets.get(0).getCreatedAt() / 1000 * 1000, t.getCreatedAt());
        assertEquals(ALICE, t.sender_id);
        assertEquals("alice", t.user_screenname);
        assertEquals("Weekend #photography photos.example/trail", t.getText());
        StringSpanInfo[] link = t.getDisplayText().getSpans(21, 22, StringSpanInfo.class);
        assertEquals("https://photos.example/trail", link[0].getURL());
        assertEquals("https://t.co/trail", link[0].clickLink);
        Tweet rt = timeline.get(1);
        assertEquals(300000003, rt.retweeted_status_id);
        assertEquals("testuser", rt.user_screenname);
        assertEquals("bob", rt.retweeted_screenname);
        Tweet mention = timeline.get(2);
        assertTrue(mention.isMention);
        assertEquals(37.7749, mention.latitude, 1e-4);
        assertEquals(-122.4194, mention.longitude, 1e-4);
        assertEquals("San Francisco, CA", mention.location_name);
        assertEquals(1, api.DBMentions(1).size());
        assertEquals(300000006, api.DBMentions(1).get(0).getId());

        DirectMessage dm = DirectMessage.getMessages("[{\"id\":400000001,\"created_at\":\"Sat Jun 01 14:00:00 +0000 2013\","
                + "\"text\":\"Hi\",\"sender_id\":" + ALICE + ",\"recipient_id\":1001,\"sender\":{\"id\":" + ALICE
                + ",\"screen_name\":\"alice\"}}]", 1).get(0);
        assertTrue(api.insertMessage(dm, 0));
        assertEquals(ALICE, api.DBgetAllDirectMessages().get(0).sender_id);

        // gaps, as UpdateMessages records them: next = newest cached tweet, prev = oldest tweet of the new page
        api.saveGap(new Gap("home_300000006_300000001", 1, 300000001, 300000006, 1000L, 2000L));
        api.saveGap(new Gap("home_300000006_300000001", 1, 300000001, 300000008, 1000L, 3000L));
        api.saveGap(new Gap("home_300000003_300000002", 1, 300000002, 300000003, 500L, 600L));
        api.saveGap(new Gap("home_300000006_300000001", 2, 1, 2, 3L, 4L));
        assertEquals(2, api.getGaps(1).size());
        Gap gap = api.getGap("home_300000006_300000001", 1);
        assertEquals(300000001, gap.getNextId());
        assertEquals(300000008, gap.getPrevId());
        assertEquals(1000L, gap.getNextTimestamp());
        assertEquals(3000L, gap.getPrevTimestamp());
        api.deleteGapsBeforeId(300000004, 1);
        assertNull(api.getGap("home_300000003_300000002", 1));
        assertEquals(1, api.getGaps(1).size());
        api.deleteGap("home_300000006_300000001", 1);
        assertTrue(api.getGaps(1).isEmpty());
        assertEquals(1, api.getGaps(2).size());

        api.addCounterValues("home", 3, 1);
        api.addCounterValues("home", 2, 0);
        api.addCounterValues("mentions", 1, 1);
        assertEquals(5, api.getCounterValues("home")[0]);
        assertEquals(1, api.getCounterValues("home")[1]);
        api.resetCounter("home");
        assertEquals(0, api.getCounterValues("home")[0]);
        assertEquals(1, api.getCounterValues("mentions")[0]);

        api.saveTimelineState("home", 1370088000000L, 300000008, 1, 40);
        api.saveTimelineState("home", 1370091600000L, 300000010, 1, 12);
        TimelineState state = api.getTimelineState("home", 1);
        assertEquals(1370091600000L, state.getTimestamp());
        assertEquals(300000010, state.getMessageId());
        assertEquals(12, state.getyPos());
        assertNull(api.getTimelineState("home", 2));
        api.deleteTimelineState("home", 1);
        assertNull(api.getTimelineState("home", 1));
    }

    @Test
    public void outboxKeepsItemsThatCouldNotBeSent() throws Exception {
        TwitterAccount account = new TwitterAccount("testuser", "NO STORED", "api.twitter.com/1.1", true, 1001,
                "1001-revoked", "revoked", false, true, "");
        account.save(api.getDB());
        api.reloadAccounts();
        int id = account.getAccountId();
        api.sendDeferred(app, 0, id, "queued tweet", true, 37.7749, -122.4194, null);
        api.sendDeferred(app, 1, id, "queued message", false, 0, 0, "alice");
        assertEquals(2, api.outboxCount());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(nm).getNotification(R.string.info_saved_into_outbox).number);

        // no server answers (or it refuses the token): the first item fails, nothing is removed
        assertFalse(api.process_outbox(app));
        List<OutboxItem> queue = api.DBgetOutboxListing();
        assertEquals(2, queue.size());
        assertEquals(0, queue.get(0).messagetype);
        assertEquals(id, queue.get(0).account_id);
        assertEquals("queued tweet", queue.get(0).message);
        assertEquals(37.7749, queue.get(0).latitude, 1e-4);
        assertEquals(-122.4194, queue.get(0).longitude, 1e-4);
        assertEquals(1, queue.get(1).messagetype);
        assertEquals("queued message", queue.get(1).message);
        assertEquals("alice", queue.get(1).recipient);
        assertEquals(0, queue.get(1).latitude, 0);

        assertTrue(api.deleteOutboxMessage(queue.get(0).id));
        queue = api.DBgetOutboxListing();
        assertEquals(1, queue.size());
        assertEquals("queued message", queue.get(0).message);
    }

    /** A tweet first cached from the home timeline is new when it comes again as a mention. */
    @Test
    public void aCachedTweetIsNewAsAMention() throws Exception {
        TwitterAccount previous = TwitterApiWrapper.account;
        TwitterApiWrapper.account = new TwitterAccount("testuser", "NO STORED", "api.twitter.com/1.1", true, 1001, "t", "s",
                false, true, "");
        Tweet t;
        try {
            t = Tweet.getTweets("[" + status(300000020, "10:00:00", "alice", ALICE, "Hi testuser", "") + "]", 1).get(0);
        } finally {
            TwitterApiWrapper.account = previous;
        }
        assertTrue(api.insertTweet(t, -1, false) > 0);
        assertTrue(api.insertTweet(t, 1, false) > 0);
    }

    /** A database stored by version 20 of the program is upgraded and opens. */
    @Test
    public void aVersion20DatabaseOpens() {
        SQLiteDatabase old = app.openOrCreateDatabase(UTDatabaseOpenHelper.DATABASE_NAME, Context.MODE_PRIVATE, null);
        old.setVersion(20);
        old.close();
        SQLiteDatabase db = new UTDatabaseOpenHelper(app).getWritableDatabase();
        assertEquals(UTDatabaseOpenHelper.DATABASE_VERSION, db.getVersion());
        assertEquals(4, DatabaseUtils.longForQuery(db, "select position from ubconfig where _id=17", null));
    }
}
