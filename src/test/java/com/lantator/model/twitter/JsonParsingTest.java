package com.lantator.model.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lantator.AppTestRunner;
import com.lantator.R;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.oauth.Keys;
import com.lantator.ui.StringSpanInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The replies of the Twitter REST API as the parsers read them, error replies included. */
@RunWith(AppTestRunner.class)
public class JsonParsingTest {
    private static final String DATE = "Sat Jun 01 12:00:00 +0000 2013";
    private TwitterAccount previous;
    private final TwitterAccount me = new TwitterAccount("testuser", "NO STORED", "api.twitter.com/1.1", true, 1001,
            "1001-token", "secret", false, true, "");

    @Before
    public void signIn() {
        previous = TwitterApiWrapper.account;
        me.setAccount_id(7);
        TwitterApiWrapper.account = me;
    }

    @After
    public void restore() {
        TwitterApiWrapper.account = previous;
    }

    private static long time(String twitterDate) throws Exception {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).parse(twitterDate).getTime();
    }

    private static String user(long id, String screenName, String name, boolean isProtected) {
        return "{\"id\":" + id + ",\"screen_name\":\"" + screenName + "\",\"name\":\"" + name
                + "\",\"profile_image_url\":\"http://pbs.twimg.com/" + screenName + "_normal.png\",\"protected\":"
                + isProtected + ",\"verified\":false}";
    }

    @Test
    public void timelineWithRetweetEntitiesGeoAndABrokenItem() throws Exception {
        String original = "@testuser see #photo https://t.co/abc pic: http://t.co/m1";
        String retweet = "{\"id\":300000020,\"created_at\":\"" + DATE + "\",\"text\":\"RT @alice: cut\","
                + "\"source\":\"<a href=\\\"http://app.example\\\">Tweet &amp; Co</a>\",\"retweet_count\":3,"
                + "\"favorited\":true,\"in_reply_to_status_id\":null,\"user\":" + user(1003, "bob", "Bob Sample", false)
                + ",\"entities\":{\"hashtags\":[{\"text\":\"outer\",\"indices\":[0,6]}]},"
                + "\"retweeted_status\":{\"id\":300000010,\"text\":\"" + original + "\",\"user\":"
                + user(1002, "alice", "Alice Example", false) + ",\"entities\":{"
                + "\"user_mentions\":[{\"screen_name\":\"testuser\",\"name\":\"Test User\",\"id\":1001,\"indices\":[0,9]}],"
                + "\"hashtags\":[{\"text\":\"photo\",\"indices\":[14,20]}],"
                + "\"urls\":[{\"url\":\"https://t.co/abc\",\"expanded_url\":\"https://photos.example/trail\","
                + "\"display_url\":\"photos.example/trail\",\"indices\":[21,37]}],"
                + "\"media\":[{\"media_url\":\"http://pbs.twimg.com/media/x.jpg\",\"url\":\"http://t.co/m1\","
                + "\"display_url\":\"pic.twitter.com/x\",\"expanded_url\":\"http://twitter.com/alice/status/300000010/photo/1\","
                + "\"type\":\"photo\",\"indices\":[43,57]}]}}}";
        String geo = "{\"id\":300000006,\"created_at\":\"" + DATE + "\",\"text\":\"lunch &amp; coffee?\","
                + "\"source\":\"web\",\"location\":\"somewhere\",\"geo\":{\"type\":\"Point\",\"coordinates\":[37.7749,-122.4194]},"
                + "\"place\":{\"full_name\":\"San Francisco, CA\"},\"in_reply_to_status_id\":300000001,"
                + "\"in_reply_to_user_id\":1001,\"in_reply_to_screen_name\":\"testuser\",\"user\":"
                + user(1005, "dave", "Dave Private", true) + "}";
        List<Tweet> tweets = Tweet.getTweets("[" + retweet + "," + geo + ",{\"text\":\"no id\"}]", 7);
        assertEquals(2, tweets.size());

        Tweet rt = tweets.get(0);
        assertEquals(300000020, rt.getId());
        assertEquals(time(DATE) - TwitterApiWrapper.server_timestamp_difference, rt.getCreatedAt());
        assertTrue(rt.isRetweet());
        assertEquals(300000010, rt.retweeted_status_id);
        assertEquals("alice", rt.user_screenname);
        assertEquals("Alice Example", rt.user_name);
        assertEquals(1002, rt.sender_id);
        assertEquals("http://pbs.twimg.com/alice_normal.png", rt.user_avatar);
        assertEquals("bob", rt.retweeted_screenname);
        assertEquals("Bob Sample", rt.retweeted_username);
        assertEquals("bob", rt.user.screenName);
        assertEquals("Tweet & Co", rt.source);
        assertTrue(rt.favorite);
        assertEquals(3, rt.retweet_count);
        assertTrue(rt.is_public);
        assertEquals(7, rt.account_id);
        // entities of the retweeted status; links show their display_url
        assertEquals(1, rt.getHashtags().length);
        assertEquals("photo", rt.getHashtags()[0].getText());
        assertEquals("testuser", rt.getMentions()[0].getScreenName());
        assertEquals(1001L, (long) rt.getMentions()[0].getId());
        assertTrue(rt.isMention);
        assertEquals("https://photos.example/trail", rt.getUrls()[0].getExpandedUrl());
        assertEquals("http://pbs.twimg.com/media/x.jpg", rt.getMediaUrls()[0].getMediaUrl());
        String shown = "@testuser see #photo photos.example/trail pic: pic.twitter.com/x";
        assertEquals(shown, rt.getText());
        int at = shown.indexOf("photos.example");
        StringSpanInfo[] links = rt.getDisplayText().getSpans(at, at + 1, StringSpanInfo.class);
        assertEquals(1, links.length);
        assertEquals("https://photos.example/trail", links[0].getURL());
        assertEquals("https://t.co/abc", links[0].clickLink);
        at = shown.indexOf("pic.twitter");
        links = rt.getDisplayText().getSpans(at, at + 1, StringSpanInfo.class);
        assertEquals("http://pbs.twimg.com/media/x.jpg", links[0].getURL());
        assertEquals("http://t.co/m1", links[0].clickLink);

        Tweet g = tweets.get(1);
        assertFalse(g.isRetweet());
        assertEquals(37.7749, g.latitude, 1e-9);
        assertEquals(-122.4194, g.longitude, 1e-9);
        assertTrue(g.hasLocation());
        assertEquals("San Francisco, CA", g.location_name);
        assertEquals(300000001, g.in_reply_to_status_id);
        assertEquals(1001, g.in_reply_to_user_id);
        assertEquals("testuser", g.reply_user);
        assertEquals("lunch & coffee?", g.getText());
        assertFalse(g.is_public);
        assertFalse(g.isMention);
    }

    @Test
    public void entityIndicesCountEmojiAsOneCharacter() throws Exception {
        // the indices count code points, as the API sends them: the link starts at 4, after three emoji and a space
        String status = "{\"id\":300000030,\"created_at\":\"" + DATE + "\",\"text\":\"\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00 https://t.co/abc\","
                + "\"user\":" + user(1002, "alice", "Alice Example", false) + ",\"entities\":{\"urls\":[{\"url\":\"https://t.co/abc\","
                + "\"expanded_url\":\"https://photos.example/trail\",\"display_url\":\"photos.example/trail\",\"indices\":[4,20]}]}}";
        assertEquals("\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00 photos.example/trail", Tweet.getTweets("[" + status + "]", 7).get(0).getText());
    }

    @Test
    public void searchUsersMessagesAndLists() throws Exception {
        List<Tweet> found = Tweet.getSearchResults("{\"statuses\":[{\"id\":1,\"created_at\":\"" + DATE + "\","
                + "\"text\":\"#coffee\",\"from_user_id\":1004,\"from_user\":\"carol\",\"from_user_name\":\"Carol Test\","
                + "\"profile_image_url\":\"http://pbs.twimg.com/carol_normal.png\"}]}");
        assertEquals("carol", found.get(0).user_screenname);
        assertEquals("Carol Test", found.get(0).user_name);
        assertEquals(1004, found.get(0).sender_id);
        assertEquals("http://pbs.twimg.com/carol_normal.png", found.get(0).user_avatar);
        assertTrue(found.get(0).is_public);

        List<User> users = User.getUsers("{\"users\":[{\"id\":1002,\"name\":\"Alice Example\",\"screen_name\":\"alice\","
                + "\"location\":\"San Francisco, CA\",\"description\":null,\"url\":null,\"verified\":true,"
                + "\"protected\":true,\"geo_enabled\":true,\"statuses_count\":12,\"followers_count\":4,"
                + "\"friends_count\":2,\"favourites_count\":1,\"following\":true,"
                + "\"profile_image_url\":\"http://pbs.twimg.com/alice_normal.png\"}],\"next_cursor\":1234}");
        User alice = users.get(0);
        assertEquals(1234, User.getCursor());
        assertEquals(1002, alice.getId());
        assertEquals("alice", alice.getScreenName());
        assertEquals("Alice Example", alice.getName());
        assertEquals("San Francisco, CA", alice.getLocation());
        assertEquals("", alice.getDescription());
        assertEquals("", alice.getWebsite());
        assertTrue(alice.verified);
        assertTrue(alice.isProtectedUser());
        assertTrue(alice.geolocation_enabled);
        assertEquals(12, alice.statuses_count);
        assertEquals(4, alice.followers_count);
        assertEquals(2, alice.friends_count);
        assertEquals(1, alice.favorites_count);
        assertEquals(1, alice.following);
        assertEquals("http://pbs.twimg.com/alice_normal.png", alice.getProfileImageUrl());
        assertEquals("bob", User.getUsers("[" + user(1003, "bob", "Bob Sample", false) + "]").get(0).getScreenName());

        List<DirectMessage> dms = DirectMessage.getMessages("[{\"id\":400000001,\"created_at\":\"" + DATE + "\","
                + "\"text\":\"Hi!\",\"sender_id\":1002,\"recipient_id\":1001,\"sender\":"
                + user(1002, "alice", "Alice Example", false) + ",\"recipient\":" + user(1001, "testuser", "Test User", false)
                + "},{\"text\":\"no id\"}]", 7);
        assertEquals(1, dms.size());
        DirectMessage dm = dms.get(0);
        assertEquals(400000001, dm.getId());
        assertEquals(time(DATE), dm.getCreatedAt());
        assertEquals("Hi!", dm.getText());
        assertEquals(1002, dm.sender_id);
        assertEquals("alice", dm.user_screenname);
        assertEquals("Alice Example", dm.user_name);
        assertEquals("http://pbs.twimg.com/alice_normal.png", dm.user_avatar);
        assertEquals(1001, dm.recipient_id);
        assertEquals("testuser", dm.recipient_userscreenname);
        assertEquals("Test User", dm.recipient_username);
        assertEquals("http://pbs.twimg.com/testuser_normal.png", dm.recipient_avatar);
        assertFalse(dm.outbox);
        assertEquals(7, dm.account_user_id);
        assertEquals("alice", dm.getDisplayUserScreenName());

        String list = "{\"uri\":\"/testuser/%s\",\"mode\":\"%s\",\"full_name\":\"@testuser/%s\",\"subscriber_count\":%d,"
                + "\"member_count\":%d,\"user\":" + user(1001, "testuser", "Test User", false) + "}";
        List<TwitterList> lists = TwitterList.getLists("{\"lists\":[" + String.format(list, "friends", "public", "friends", 1, 3)
                + "," + String.format(list, "close", "private", "close", 0, 1) + "],\"next_cursor\":0}", me);
        assertEquals(2, lists.size());
        assertEquals("testuser", lists.get(0).getListowner());
        assertEquals("friends", lists.get(0).getListname());
        assertTrue(lists.get(0).is_public());
        assertEquals(1, lists.get(0).getSubscriber_count());
        assertEquals(3, lists.get(0).getMember_count());
        assertEquals("@testuser/friends", lists.get(0).descriptiveName);
        assertEquals("http://pbs.twimg.com/testuser_normal.png", lists.get(0).getImageUserUri());
        assertEquals(7, lists.get(0).getAccountId());
        assertEquals("close", lists.get(1).getListname());
        assertFalse(lists.get(1).is_public());
    }

    private static void assertFails(Runnable call, String message, int reason) {
        try {
            call.run();
            fail("no TwitterException for " + message);
        } catch (TwitterException e) {
            assertEquals(message, e.getMessage());
            assertEquals(message, reason, e.getReason());
        }
    }

    @Test
    public void errorRepliesBecomeTwitterExceptions() throws Exception {
        String errors = "{\"errors\":[{\"message\":\"Could not authenticate you.\",\"code\":32}]}";
        assertFails(() -> Tweet.getTweets(errors, 7), "Could not authenticate you.", TwitterException.OTHER);
        assertFails(() -> Tweet.getTweets("{\"error\":\"Not authorized\"}", 7), "Not authorized", TwitterException.OTHER);
        assertFails(() -> Tweet.getTweets("<html>Twitter / Over capacity</html>", 7), "Twitter error",
                TwitterException.OTHER);
        assertTrue(Tweet.getTweets("", 7).isEmpty());
        assertFails(() -> DirectMessage.getMessages(errors, 7), "Could not authenticate you.", TwitterException.OTHER);
        assertFails(() -> DirectMessage.getMessages("{\"error\":\"Not authorized\"}", 7), "Not authorized",
                TwitterException.OTHER);
        assertFails(() -> TwitterList.getLists("{\"errors\":[{\"message\":\"Rate limit exceeded.\",\"code\":88}]}", me),
                "Rate limit exceeded. Clients may not make more than 350 requests per hour.", TwitterException.RATE_LIMIT);

        // HTTP statuses of a GET: 429 is the rate limit, 410 a retired API
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "{\"errors\":[{\"message\":\"x\",\"code\":88}]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/1.1/") ? 429 : 410, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            TwitterApiWrapper api = new TwitterApiWrapper(me, new Keys(RuntimeEnvironment.getApplication()), false, false);
            String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
            assertFails(() -> api.twitterGet(base + "/1.1/statuses/home_timeline.json", null, true),
                    RuntimeEnvironment.getApplication().getString(R.string.rate_error_general), TwitterException.RATE_LIMIT);
            assertFails(() -> api.twitterGet(base + "/1/statuses/public_timeline.json", null, true),
                    "Twitter has just turned off API v1.", TwitterException.GONE);
        } finally {
            server.stop(0);
        }
    }
}
