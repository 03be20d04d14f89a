/*
 * Stands in for the data behind Twitter's servers: users, follows and follow requests, blocks, tweets,
 * favorites, direct messages, lists, saved searches, trends, OAuth consumers and tokens. Kept in memory,
 * loaded from seed.json (-Dstandin.seed, else stubs/server/standin/seed.json under the working directory,
 * else the class path), changed by the API calls (and by tests through the public methods), rendered in
 * the JSON forms of Twitter's REST API 1.1. Every change is also sent to the open user streams.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public final class TwitterData {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH)
            .withZone(ZoneOffset.UTC);
    static final Pattern URL = Pattern.compile("https?://[^\\s]+");
    static final Pattern MENTION = Pattern.compile("(?<![\\w@])@(\\w{1,15})");
    static final Pattern HASHTAG = Pattern.compile("(?<![\\w&#])#(\\w*[\\p{L}_]\\w*)");
    private static final SecureRandom RANDOM = new SecureRandom();

    public static final class User {
        public long id, createdAt;
        public String screenName, name, password, location = "", description = "", url = "", timeZone;
        public boolean verified, isProtected, geoEnabled;
        /** Uploaded profile image (null: a generated one). */
        public byte[] image;
        public int imageVersion;
        /** Ids of the users this one follows / blocks / reported; users asking to follow this one. */
        public final Set<Long> following = new LinkedHashSet<>(), blocking = new LinkedHashSet<>(),
                spam = new LinkedHashSet<>(), requests = new LinkedHashSet<>();
        /** Favorited tweet ids, oldest first. */
        public final List<Long> favorites = new ArrayList<>();
    }

    public static final class Status {
        public long id, userId, createdAt, inReplyToStatusId = -1, inReplyToUserId = -1, retweetOf = -1;
        public String text, source, place;
        /** latitude, longitude; or null */
        public double[] geo;
        /** Uploaded photo (update_with_media): its key in t.co / pbs.twimg.com links, and its bytes. */
        public String mediaKey;
        public byte[] media;
    }

    public static final class DirectMessage {
        public long id, senderId, recipientId, createdAt;
        public String text;
    }

    public static final class TwitterList {
        public long id, ownerId, createdAt;
        public String slug, name, description = "", mode = "public";
        public final Set<Long> members = new LinkedHashSet<>(), subscribers = new LinkedHashSet<>();
    }

    public static final class SavedSearch {
        public long id, userId, createdAt;
        public String query;
    }

    static final class Location {
        long woeid, parentid;
        int placeType;
        String name, country, countryCode;
        final List<String> trends = new ArrayList<>();
    }

    static final class Token {
        String token, secret, consumer, callback, verifier;
        long userId = -1;
        boolean access;
    }

    /** An open user stream: the messages waiting to be written to it. */
    static final class Sink {
        static final String END = "\u0000end";
        final long userId;
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        Sink(long userId) {
            this.userId = userId;
        }
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final TreeMap<Long, Status> statuses = new TreeMap<>();
    final TreeMap<Long, DirectMessage> messages = new TreeMap<>();
    final Map<Long, TwitterList> lists = new LinkedHashMap<>();
    final Map<Long, SavedSearch> searches = new LinkedHashMap<>();
    final Map<Long, Location> locations = new LinkedHashMap<>();
    /** suggestion slug -> {name, screen names...} */
    final Map<String, List<String>> suggestions = new LinkedHashMap<>();
    /** consumer key -> {secret, name, url, xauth} */
    final Map<String, String[]> consumers = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Set<String> nonces = new HashSet<>();
    /** rate limit window per "credential resource": {remaining, reset (epoch s)} */
    final Map<String, long[]> rates = new HashMap<>();
    final List<Sink> sinks = new CopyOnWriteArrayList<>();
    JsonObject configuration;
    private long nextId;

    // ---- seed -------------------------------------------------------------------------------

    /** Drops every change: back to the seed. Open streams are ended (clients reconnect). */
    public synchronized void reset() {
        closeStreams();
        users.clear();
        statuses.clear();
        messages.clear();
        lists.clear();
        searches.clear();
        locations.clear();
        suggestions.clear();
        consumers.clear();
        tokens.clear();
        nonces.clear();
        rates.clear();
        JsonObject seed = JsonParser.parseString(readSeed()).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsLong();
            u.screenName = str(o, "screen_name");
            u.name = str(o, "name");
            u.password = str(o, "password");
            u.location = str(o, "location", "");
            u.description = str(o, "description", "");
            u.url = str(o, "url", "");
            u.timeZone = str(o, "time_zone", null);
            u.verified = bool(o, "verified");
            u.isProtected = bool(o, "protected");
            u.geoEnabled = bool(o, "geo_enabled");
            u.createdAt = time(o);
            users.put(u.id, u);
        }
        for (JsonElement e : seed.getAsJsonArray("follows")) {
            seedUser(e, 0).following.add(seedUser(e, 1).id);
        }
        for (JsonElement e : seed.getAsJsonArray("follow_requests")) {
            seedUser(e, 1).requests.add(seedUser(e, 0).id);
        }
        for (JsonElement e : seed.getAsJsonArray("blocks")) {
            seedUser(e, 0).blocking.add(seedUser(e, 1).id);
        }
        for (JsonElement e : seed.getAsJsonArray("tweets")) {
            JsonObject o = e.getAsJsonObject();
            Status s = new Status();
            s.id = o.get("id").getAsLong();
            s.userId = user(str(o, "user")).id;
            s.createdAt = time(o);
            s.source = str(o, "source", "web");
            s.place = str(o, "place", null);
            if (o.has("geo")) {
                JsonArray g = o.getAsJsonArray("geo");
                s.geo = new double[] {g.get(0).getAsDouble(), g.get(1).getAsDouble()};
            }
            if (o.has("retweet_of")) {
                Status orig = statuses.get(o.get("retweet_of").getAsLong());
                s.retweetOf = orig.id;
                s.text = retweetText(orig);
            } else {
                s.text = str(o, "text");
                setReply(s, o.has("in_reply_to") ? o.get("in_reply_to").getAsLong() : -1);
            }
            statuses.put(s.id, s);
        }
        for (JsonElement e : seed.getAsJsonArray("favorites")) {
            seedUser(e, 0).favorites.add(e.getAsJsonArray().get(1).getAsLong());
        }
        for (JsonElement e : seed.getAsJsonArray("direct_messages")) {
            JsonObject o = e.getAsJsonObject();
            DirectMessage d = new DirectMessage();
            d.id = o.get("id").getAsLong();
            d.senderId = user(str(o, "from")).id;
            d.recipientId = user(str(o, "to")).id;
            d.text = str(o, "text");
            d.createdAt = time(o);
            messages.put(d.id, d);
        }
        for (JsonElement e : seed.getAsJsonArray("lists")) {
            JsonObject o = e.getAsJsonObject();
            TwitterList l = new TwitterList();
            l.id = o.get("id").getAsLong();
            l.ownerId = user(str(o, "owner")).id;
            l.name = str(o, "name");
            l.slug = str(o, "slug", slug(l.name));
            l.description = str(o, "description", "");
            l.mode = str(o, "mode", "public");
            l.createdAt = time(o);
            for (JsonElement m : o.getAsJsonArray("members")) {
                l.members.add(user(m.getAsString()).id);
            }
            for (JsonElement m : o.getAsJsonArray("subscribers")) {
                l.subscribers.add(user(m.getAsString()).id);
            }
            lists.put(l.id, l);
        }
        for (JsonElement e : seed.getAsJsonArray("saved_searches")) {
            JsonObject o = e.getAsJsonObject();
            SavedSearch s = new SavedSearch();
            s.id = o.get("id").getAsLong();
            s.userId = user(str(o, "user")).id;
            s.query = str(o, "query");
            s.createdAt = time(o);
            searches.put(s.id, s);
        }
        for (JsonElement e : seed.getAsJsonArray("locations")) {
            JsonObject o = e.getAsJsonObject();
            Location l = new Location();
            l.woeid = o.get("woeid").getAsLong();
            l.parentid = o.get("parentid").getAsLong();
            l.placeType = o.get("placeType").getAsInt();
            l.name = str(o, "name");
            l.country = str(o, "country", "");
            l.countryCode = str(o, "countryCode", null);
            for (JsonElement t : o.getAsJsonArray("trends")) {
                l.trends.add(t.getAsString());
            }
            locations.put(l.woeid, l);
        }
        for (JsonElement e : seed.getAsJsonArray("suggestions")) {
            JsonObject o = e.getAsJsonObject();
            List<String> names = new ArrayList<>(List.of(str(o, "name")));
            o.getAsJsonArray("users").forEach(u -> names.add(u.getAsString()));
            suggestions.put(str(o, "slug"), names);
        }
        for (JsonElement e : seed.getAsJsonArray("consumers")) {
            JsonObject o = e.getAsJsonObject();
            consumers.put(str(o, "key"), new String[] {str(o, "secret"), str(o, "name"), str(o, "url"), String.valueOf(bool(o, "xauth"))});
        }
        for (JsonElement e : seed.getAsJsonArray("tokens")) {
            JsonObject o = e.getAsJsonObject();
            Token t = new Token();
            t.token = str(o, "token");
            t.secret = str(o, "secret");
            t.consumer = str(o, "consumer");
            t.userId = user(str(o, "user")).id;
            t.access = true;
            tokens.put(t.token, t);
        }
        configuration = seed.getAsJsonObject("configuration");
        nextId = 1;
        for (Map<Long, ?> m : List.of(users, statuses, messages, lists, searches)) {
            for (long id : m.keySet()) {
                nextId = Math.max(nextId, id + 1);
            }
        }
    }

    private static String readSeed() {
        try {
            for (String f : new String[] {System.getProperty("standin.seed"), "stubs/server/standin/seed.json"}) {
                if (f != null && Files.exists(Path.of(f))) {
                    return Files.readString(Path.of(f));
                }
            }
            try (InputStream in = TwitterData.class.getResourceAsStream("seed.json")) {
                if (in != null) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            throw new FileNotFoundException("seed.json: run from the project directory or set -Dstandin.seed");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private User seedUser(JsonElement pair, int i) {
        return user(pair.getAsJsonArray().get(i).getAsString());
    }

    private static String str(JsonObject o, String k) {
        return o.get(k).getAsString();
    }

    private static String str(JsonObject o, String k, String def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
    }

    private static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).getAsBoolean();
    }

    private static long time(JsonObject o) {
        return o.has("created_at") ? Instant.parse(str(o, "created_at")).toEpochMilli() : System.currentTimeMillis();
    }

    synchronized void closeStreams() {
        for (Sink s : sinks) {
            s.queue.add(Sink.END);
        }
        sinks.clear();
    }

    // ---- reading (also for tests) -------------------------------------------------------------

    /** The user with this screen name (any case), or null. */
    public synchronized User user(String screenName) {
        for (User u : users.values()) {
            if (u.screenName.equalsIgnoreCase(screenName)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User user(long id) {
        return users.get(id);
    }

    public synchronized Status status(long id) {
        return statuses.get(id);
    }

    /** All tweets (retweets too), oldest first. */
    public synchronized List<Status> statuses() {
        return new ArrayList<>(statuses.values());
    }

    public synchronized List<DirectMessage> directMessages() {
        return new ArrayList<>(messages.values());
    }

    public synchronized List<TwitterList> lists() {
        return new ArrayList<>(lists.values());
    }

    public synchronized List<SavedSearch> savedSearches() {
        return new ArrayList<>(searches.values());
    }

    public synchronized boolean follows(String follower, String followed) {
        return user(follower).following.contains(user(followed).id);
    }

    /** The seed's access token {token, secret} of this user for this consumer key, or null. */
    public synchronized String[] accessToken(String screenName, String consumerKey) {
        for (Token t : tokens.values()) {
            if (t.access && t.userId == user(screenName).id && t.consumer.equals(consumerKey)) {
                return new String[] {t.token, t.secret};
            }
        }
        return null;
    }

    synchronized long newId() {
        return nextId++;
    }

    static String random(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
        }
        return sb.toString();
    }

    static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "-").replaceAll("^-|-$", "");
    }

    /** Tweets of protected users are seen only by their followers. */
    boolean canSee(User viewer, Status s) {
        User a = users.get(s.userId);
        return !a.isProtected || viewer != null && (viewer.id == a.id || viewer.following.contains(a.id));
    }

    boolean visible(User viewer, Status s) {
        return canSee(viewer, s) && (viewer == null || !viewer.blocking.contains(s.userId));
    }

    boolean mentions(Status s, User u) {
        Matcher m = MENTION.matcher(s.text);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(u.screenName)) {
                return true;
            }
        }
        return false;
    }

    Status original(Status s) {
        return s.retweetOf > 0 ? statuses.get(s.retweetOf) : s;
    }

    String retweetText(Status orig) {
        String t = "RT @" + users.get(orig.userId).screenName + ": " + orig.text;
        return t.codePointCount(0, t.length()) <= 140 ? t : t.substring(0, t.offsetByCodePoints(0, 139)) + "\u2026";
    }

    /** Reply fields: the replied tweet counts only if its author is named in the text. */
    private void setReply(Status s, long inReplyTo) {
        Status r = statuses.get(inReplyTo);
        if (r != null && mentions(s, users.get(r.userId))) {
            s.inReplyToStatusId = r.id;
            s.inReplyToUserId = r.userId;
        } else {
            Matcher m = MENTION.matcher(s.text);
            User u = m.find() && m.start() == 0 ? user(m.group(1)) : null;
            s.inReplyToUserId = u == null ? -1 : u.id;
        }
    }

    // ---- changes (API calls; tests may call them too) -----------------------------------------

    /** Adds a user (a test's own) under the next free id. */
    public synchronized User addUser(String screenName, String name) {
        User u = new User();
        u.id = newId();
        u.screenName = screenName;
        u.name = name;
        u.createdAt = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    /** Posts a tweet; streams it to the users who see it. */
    public synchronized Status tweet(User author, String text, long inReplyTo, double[] geo, String source, byte[] media) {
        Status s = new Status();
        s.id = newId();
        s.userId = author.id;
        s.createdAt = System.currentTimeMillis();
        s.source = source;
        s.geo = geo;
        s.text = text;
        if (media != null) {
            s.media = media;
            s.mediaKey = random(10);
            s.text = text + (text.isEmpty() ? "" : " ") + "http://t.co/" + s.mediaKey;
        }
        setReply(s, inReplyTo);
        statuses.put(s.id, s);
        streamStatus(s);
        return s;
    }

    public Status tweet(String screenName, String text) {
        return tweet(user(screenName), text, -1, null, "web", null);
    }

    public synchronized Status retweet(User u, Status orig, String source) {
        Status s = new Status();
        s.id = newId();
        s.userId = u.id;
        s.createdAt = System.currentTimeMillis();
        s.source = source;
        s.retweetOf = orig.id;
        s.text = retweetText(orig);
        statuses.put(s.id, s);
        streamStatus(s);
        return s;
    }

    /** Deletes a tweet and its retweets; streams the deletes. */
    public synchronized void delete(Status s) {
        for (Status r : new ArrayList<>(statuses.values())) {
            if (r.retweetOf == s.id) {
                delete(r);
            }
        }
        JsonObject st = new JsonObject();
        st.addProperty("id", s.id);
        st.addProperty("id_str", String.valueOf(s.id));
        st.addProperty("user_id", s.userId);
        st.addProperty("user_id_str", String.valueOf(s.userId));
        JsonObject del = new JsonObject();
        del.add("status", st);
        JsonObject msg = new JsonObject();
        msg.add("delete", del);
        for (Sink k : sinks) {
            if (inStream(users.get(k.userId), s)) {
                k.queue.add(StandInServer.GSON.toJson(msg));
            }
        }
        statuses.remove(s.id);
        for (User u : users.values()) {
            u.favorites.remove(s.id);
        }
    }

    public synchronized DirectMessage sendMessage(User from, User to, String text) {
        DirectMessage d = new DirectMessage();
        d.id = newId();
        d.senderId = from.id;
        d.recipientId = to.id;
        d.text = text;
        d.createdAt = System.currentTimeMillis();
        messages.put(d.id, d);
        for (Sink k : sinks) {
            if (k.userId == from.id || k.userId == to.id) {
                JsonObject msg = new JsonObject();
                msg.add("direct_message", dmJson(d, users.get(k.userId)));
                k.queue.add(StandInServer.GSON.toJson(msg));
            }
        }
        return d;
    }

    /** a follows b; for a protected b this only asks (returns false). */
    public synchronized boolean follow(User a, User b) {
        if (a.following.contains(b.id)) {
            return true;
        }
        if (b.isProtected) {
            b.requests.add(a.id);
            return false;
        }
        a.following.add(b.id);
        event("follow", a, b, null, a, b);
        return true;
    }

    /** b accepts (or, accept false, denies) a's follow request. */
    public synchronized boolean answerRequest(User b, User a, boolean accept) {
        if (!b.requests.remove(a.id)) {
            return false;
        }
        if (accept) {
            a.following.add(b.id);
            event("follow", a, b, null, a, b);
        }
        return true;
    }

    public synchronized void unfollow(User a, User b) {
        b.requests.remove(a.id);
        if (a.following.remove(b.id)) {
            event("unfollow", a, b, null, a);
        }
    }

    public synchronized void block(User a, User b) {
        a.blocking.add(b.id);
        a.following.remove(b.id);
        b.following.remove(a.id);
        a.requests.remove(b.id);
        b.requests.remove(a.id);
        event("block", a, b, null, a);
    }

    public synchronized void unblock(User a, User b) {
        if (a.blocking.remove(b.id)) {
            event("unblock", a, b, null, a);
        }
    }

    public synchronized void favorite(User u, Status s, boolean on) {
        User author = users.get(s.userId);
        if (on) {
            u.favorites.add(s.id);
            event("favorite", u, author, statusJson(s, null, false), u, author);
        } else {
            u.favorites.remove(s.id);
            event("unfavorite", u, author, statusJson(s, null, false), u);
        }
    }

    /** Sends a user stream event to the given users. */
    synchronized void event(String name, User source, User target, JsonElement object, User... to) {
        for (Sink k : sinks) {
            for (User u : to) {
                if (u != null && k.userId == u.id) {
                    JsonObject e = new JsonObject();
                    e.addProperty("event", name);
                    e.addProperty("created_at", DATE.format(Instant.now()));
                    e.add("source", userJson(source, u, false));
                    e.add("target", userJson(target, u, false));
                    e.add("target_object", object == null ? JsonNull.INSTANCE : object);
                    k.queue.add(StandInServer.GSON.toJson(e));
                    break;
                }
            }
        }
    }

    // ---- user stream --------------------------------------------------------------------------

    /** Opens a stream for u; its first message is the list of followed user ids. */
    synchronized Sink openStream(User u) {
        Sink k = new Sink(u.id);
        JsonArray ids = new JsonArray();
        u.following.forEach(ids::add);
        JsonObject friends = new JsonObject();
        friends.add("friends", ids);
        k.queue.add(StandInServer.GSON.toJson(friends));
        sinks.add(k);
        return k;
    }

    /** with=followings: own tweets, those of followed users, mentions, retweets of own tweets. */
    private boolean inStream(User v, Status s) {
        Status o = original(s);
        return visible(v, s) && (s.userId == v.id || v.following.contains(s.userId) || mentions(s, v)
                || o != null && o.userId == v.id);
    }

    private void streamStatus(Status s) {
        for (Sink k : sinks) {
            User v = users.get(k.userId);
            if (inStream(v, s)) {
                k.queue.add(StandInServer.GSON.toJson(statusJson(s, v, false)));
            }
        }
    }

    // ---- JSON ---------------------------------------------------------------------------------

    static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis));
    }

    private static JsonArray indices(String text, int start, int end) {
        JsonArray a = new JsonArray();
        a.add(text.codePointCount(0, start));
        a.add(text.codePointCount(0, end));
        return a;
    }

    /** Entities computed from the text: hashtags, urls, user_mentions (known users), media. */
    JsonObject entities(String text, Status media) {
        JsonObject o = new JsonObject();
        JsonArray tags = new JsonArray(), urls = new JsonArray(), mentions = new JsonArray(), photos = new JsonArray();
        Matcher m = HASHTAG.matcher(text);
        while (m.find()) {
            JsonObject t = new JsonObject();
            t.addProperty("text", m.group(1));
            t.add("indices", indices(text, m.start(), m.end()));
            tags.add(t);
        }
        String mediaUrl = media == null || media.mediaKey == null ? null : "http://t.co/" + media.mediaKey;
        m = URL.matcher(text);
        while (m.find()) {
            String url = m.group().replaceAll("[.,;:!?)\"']+$", "");
            int end = m.start() + url.length();
            JsonObject u = new JsonObject();
            u.add("indices", indices(text, m.start(), end));
            if (url.equals(mediaUrl)) {
                String page = "http://twitter.com/" + users.get(media.userId).screenName + "/status/" + media.id + "/photo/1";
                u.addProperty("id", media.id);
                u.addProperty("id_str", String.valueOf(media.id));
                u.addProperty("media_url", "http://pbs.twimg.com/media/" + media.mediaKey + ".jpg");
                u.addProperty("media_url_https", "https://pbs.twimg.com/media/" + media.mediaKey + ".jpg");
                u.addProperty("url", url);
                u.addProperty("display_url", "pic.twitter.com/" + media.mediaKey);
                u.addProperty("expanded_url", page);
                u.addProperty("type", "photo");
                photos.add(u);
                continue;
            }
            String display = url.replaceFirst("^https?://", "");
            u.addProperty("url", url);
            u.addProperty("expanded_url", url);
            u.addProperty("display_url", display.length() > 26 ? display.substring(0, 26) + "\u2026" : display);
            urls.add(u);
        }
        m = MENTION.matcher(text);
        while (m.find()) {
            User u = user(m.group(1));
            if (u != null) {
                JsonObject t = new JsonObject();
                t.addProperty("screen_name", u.screenName);
                t.addProperty("name", u.name);
                t.addProperty("id", u.id);
                t.addProperty("id_str", String.valueOf(u.id));
                t.add("indices", indices(text, m.start(), m.end()));
                mentions.add(t);
            }
        }
        o.add("hashtags", tags);
        o.add("symbols", new JsonArray());
        o.add("urls", urls);
        o.add("user_mentions", mentions);
        if (photos.size() > 0) {
            o.add("media", photos);
        }
        return o;
    }

    public synchronized JsonObject statusJson(Status s, User viewer, boolean trimUser) {
        Status orig = original(s);
        JsonObject o = new JsonObject();
        o.addProperty("created_at", date(s.createdAt));
        o.addProperty("id", s.id);
        o.addProperty("id_str", String.valueOf(s.id));
        o.addProperty("text", s.text);
        o.addProperty("source", s.source);
        o.addProperty("truncated", false);
        User repliedUser = users.get(s.inReplyToUserId);
        o.add("in_reply_to_status_id", s.inReplyToStatusId > 0 ? new JsonPrimitive(s.inReplyToStatusId) : JsonNull.INSTANCE);
        o.addProperty("in_reply_to_status_id_str", s.inReplyToStatusId > 0 ? String.valueOf(s.inReplyToStatusId) : null);
        o.add("in_reply_to_user_id", repliedUser != null ? new JsonPrimitive(repliedUser.id) : JsonNull.INSTANCE);
        o.addProperty("in_reply_to_user_id_str", repliedUser != null ? String.valueOf(repliedUser.id) : null);
        o.addProperty("in_reply_to_screen_name", repliedUser != null ? repliedUser.screenName : null);
        if (trimUser) {
            JsonObject u = new JsonObject();
            u.addProperty("id", s.userId);
            u.addProperty("id_str", String.valueOf(s.userId));
            o.add("user", u);
        } else {
            o.add("user", userJson(users.get(s.userId), viewer, false));
        }
        if (s.geo != null) {
            JsonObject geo = new JsonObject(), coordinates = new JsonObject();
            JsonArray latLon = new JsonArray(), lonLat = new JsonArray();
            latLon.add(s.geo[0]);
            latLon.add(s.geo[1]);
            lonLat.add(s.geo[1]);
            lonLat.add(s.geo[0]);
            geo.addProperty("type", "Point");
            geo.add("coordinates", latLon);
            coordinates.addProperty("type", "Point");
            coordinates.add("coordinates", lonLat);
            o.add("geo", geo);
            o.add("coordinates", coordinates);
        } else {
            o.add("geo", JsonNull.INSTANCE);
            o.add("coordinates", JsonNull.INSTANCE);
        }
        if (s.place != null) {
            JsonObject p = new JsonObject();
            p.addProperty("full_name", s.place);
            p.addProperty("name", s.place.replaceFirst(",.*", ""));
            o.add("place", p);
        } else {
            o.add("place", JsonNull.INSTANCE);
        }
        int retweets = 0, favorites = 0;
        boolean retweeted = false;
        for (Status r : statuses.values()) {
            if (orig != null && r.retweetOf == orig.id) {
                retweets++;
                retweeted |= viewer != null && r.userId == viewer.id;
            }
        }
        for (User u : users.values()) {
            favorites += orig != null && u.favorites.contains(orig.id) ? 1 : 0;
        }
        o.addProperty("retweet_count", retweets);
        o.addProperty("favorite_count", favorites);
        o.add("entities", entities(s.text, orig != null ? orig : s));
        o.addProperty("favorited", viewer != null && orig != null && viewer.favorites.contains(orig.id));
        o.addProperty("retweeted", retweeted);
        o.addProperty("lang", "en");
        if (s.retweetOf > 0 && orig != null) {
            o.add("retweeted_status", statusJson(orig, viewer, trimUser));
        }
        return o;
    }

    String imageUrl(User u) {
        return "pbs.twimg.com/profile_images/" + u.id + "/" + u.imageVersion + "_normal."
                + (u.image != null && u.image.length > 1 && (u.image[0] & 0xff) == 0xff ? "jpg" : "png");
    }

    /** withStatus: adds the user's latest tweet (without its user), as users/show does. */
    public synchronized JsonObject userJson(User u, User viewer, boolean withStatus) {
        JsonObject o = new JsonObject();
        int followers = 0, listed = 0, count = 0;
        for (User f : users.values()) {
            followers += f.following.contains(u.id) ? 1 : 0;
        }
        for (TwitterList l : lists.values()) {
            listed += l.members.contains(u.id) ? 1 : 0;
        }
        Status latest = null;
        for (Status s : statuses.values()) {
            if (s.userId == u.id) {
                count++;
                latest = s;
            }
        }
        o.addProperty("id", u.id);
        o.addProperty("id_str", String.valueOf(u.id));
        o.addProperty("name", u.name);
        o.addProperty("screen_name", u.screenName);
        o.addProperty("location", u.location);
        o.addProperty("description", u.description);
        o.addProperty("url", u.url.isEmpty() ? null : u.url);
        o.addProperty("protected", u.isProtected);
        o.addProperty("followers_count", followers);
        o.addProperty("friends_count", u.following.size());
        o.addProperty("listed_count", listed);
        o.addProperty("created_at", date(u.createdAt));
        o.addProperty("favourites_count", u.favorites.size());
        o.add("utc_offset", JsonNull.INSTANCE);
        o.addProperty("time_zone", u.timeZone);
        o.addProperty("geo_enabled", u.geoEnabled);
        o.addProperty("verified", u.verified);
        o.addProperty("statuses_count", count);
        o.addProperty("lang", "en");
        o.addProperty("profile_background_color", "C0DEED");
        o.addProperty("profile_background_tile", false);
        o.addProperty("profile_image_url", "http://" + imageUrl(u));
        o.addProperty("profile_image_url_https", "https://" + imageUrl(u));
        o.addProperty("profile_link_color", "0084B4");
        o.addProperty("profile_text_color", "333333");
        o.addProperty("default_profile", true);
        o.addProperty("default_profile_image", u.image == null);
        o.addProperty("following", viewer != null && viewer.following.contains(u.id));
        o.addProperty("follow_request_sent", viewer != null && u.requests.contains(viewer.id));
        o.addProperty("notifications", false);
        if (withStatus && latest != null && canSee(viewer, latest)) {
            JsonObject st = statusJson(latest, viewer, false);
            st.remove("user");
            o.add("status", st);
        }
        return o;
    }

    public synchronized JsonObject dmJson(DirectMessage d, User viewer) {
        User from = users.get(d.senderId), to = users.get(d.recipientId);
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("id_str", String.valueOf(d.id));
        o.addProperty("text", d.text);
        o.addProperty("created_at", date(d.createdAt));
        o.addProperty("sender_id", from.id);
        o.addProperty("sender_id_str", String.valueOf(from.id));
        o.addProperty("sender_screen_name", from.screenName);
        o.addProperty("recipient_id", to.id);
        o.addProperty("recipient_id_str", String.valueOf(to.id));
        o.addProperty("recipient_screen_name", to.screenName);
        o.add("sender", userJson(from, viewer, false));
        o.add("recipient", userJson(to, viewer, false));
        o.add("entities", entities(d.text, null));
        return o;
    }

    public synchronized JsonObject listJson(TwitterList l, User viewer) {
        User owner = users.get(l.ownerId);
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("id_str", String.valueOf(l.id));
        o.addProperty("name", l.name);
        o.addProperty("slug", l.slug);
        o.addProperty("full_name", "@" + owner.screenName + "/" + l.slug);
        o.addProperty("uri", "/" + owner.screenName + "/" + l.slug);
        o.addProperty("description", l.description);
        o.addProperty("mode", l.mode);
        o.addProperty("member_count", l.members.size());
        o.addProperty("subscriber_count", l.subscribers.size());
        o.addProperty("created_at", date(l.createdAt));
        o.addProperty("following", viewer != null && l.subscribers.contains(viewer.id));
        o.add("user", userJson(owner, viewer, false));
        return o;
    }

    static JsonObject searchJson(SavedSearch s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("id_str", String.valueOf(s.id));
        o.addProperty("query", s.query);
        o.addProperty("name", s.query);
        o.add("position", JsonNull.INSTANCE);
        o.addProperty("created_at", date(s.createdAt));
        return o;
    }

    /** The image served for a user's profile_image_url: the uploaded one, else a square in a colour of its own. */
    static byte[] image(User u) {
        if (u.image != null) {
            return u.image;
        }
        return VendorService.png(48, 48, String.format("#%06x", (int) (u.id * 2654435761L) & 0xffffff));
    }
}
