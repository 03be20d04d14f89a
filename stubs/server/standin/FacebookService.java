/*
 * Stands in for Facebook as the app uses it through the legacy SDK (com.facebook.android.Facebook.request):
 * graph.facebook.com, where GET is https://graph.facebook.com/<path>?...&format=json&access_token=<token> and
 * any other verb a multipart POST whose field "method" names it (POST, DELETE): me, me/home (limit/until
 * paging), me/feed, posts with their likes and comments, and <id>/picture (generated PNGs, no token needed);
 * the share page m.facebook.com/sharer.php, which records what is shared; and the old REST server's
 * auth.expireSession (api.facebook.com/restserver.php, the SDK's logout), which ends the token. One signed-in user (token
 * TOKEN) with a few friends and their status, link and photo posts; kept in memory, back to the seed on
 * reset(). Tests read and change the public fields (holding the lock of get()).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Exchange;

public final class FacebookService implements StandInServer.Handler {
    /** The access token of the signed-in user; a test puts it in the app's Facebook session. */
    public static final String TOKEN = "fbtesttoken";
    public static final String ME = "100001";
    private static final FacebookService INSTANCE = new FacebookService();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    private static final Map<String, Integer> PICTURE_SIZES = Map.of("square", 50, "small", 50, "thumbnail", 100,
            "normal", 100, "album", 180, "large", 200);
    private static final String SEED = """
            {"users": {"100001": "Test User", "100002": "Alice Example", "100003": "Bob Sample", "100004": "Carol Test"},
             "tokens": {"fbtesttoken": "100001"},
             "posts": [
              {"from": "100001", "type": "status", "message": "Hello from the test user", "time": "2013-06-01T10:00:00Z",
               "likes": ["100002"]},
              {"from": "100003", "type": "status", "story": "Bob Sample and Alice Example are now friends.",
               "time": "2013-06-01T12:00:00Z"},
              {"from": "100004", "type": "photo", "message": "The new coffee place", "object_id": "200001",
               "time": "2013-06-01T18:00:00Z", "comments": [["100002", "Looks great"]]},
              {"from": "100003", "type": "link", "message": "Worth a read", "link": "https://example.com/news/android-update",
               "name": "Android update", "caption": "example.com", "description": "What is new in the latest release",
               "time": "2013-06-02T08:00:00Z", "likes": ["100002", "100004"]},
              {"from": "100002", "type": "status", "message": "Beautiful morning for a hike!", "time": "2013-06-02T09:00:00Z",
               "likes": ["100003", "100004"], "comments": [["100003", "Enjoy!"], ["100001", "Have fun"]]}
             ]}
            """;

    public static final class Post {
        public String id, from, message, story, type, objectId, picture, link, name, caption, description;
        /** epoch seconds */
        public long time;
        public final Set<String> likes = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();
    }

    public static final class Comment {
        public String id, from, message;
        public long time;
    }

    /** Graph error reply {"error":{"message","type","code"}}. */
    private static final class GraphError extends RuntimeException {
        final String type;
        final int code;

        GraphError(String message, String type, int code) {
            super(message);
            this.type = type;
            this.code = code;
        }
    }

    /** user id -> name (the signed-in user's friends are all the others) */
    public final Map<String, String> users = new LinkedHashMap<>();
    /** access token -> user id */
    public final Map<String, String> tokens = new HashMap<>();
    /** newest first */
    public final List<Post> posts = new ArrayList<>();
    /** what m.facebook.com/sharer.php got: {url, title} */
    public final List<String[]> shares = new ArrayList<>();
    private long seq;

    private FacebookService() {
        reset();
    }

    public static FacebookService get() {
        return INSTANCE;
    }

    public synchronized void reset() {
        users.clear();
        tokens.clear();
        posts.clear();
        shares.clear();
        seq = 1;
        JsonObject seed = JsonParser.parseString(SEED).getAsJsonObject();
        seed.getAsJsonObject("users").entrySet().forEach(e -> users.put(e.getKey(), e.getValue().getAsString()));
        seed.getAsJsonObject("tokens").entrySet().forEach(e -> tokens.put(e.getKey(), e.getValue().getAsString()));
        for (JsonElement e : seed.getAsJsonArray("posts")) {
            JsonObject o = e.getAsJsonObject();
            Post p = post(o.get("from").getAsString(), str(o, "message"), str(o, "link"), null,
                    Instant.parse(o.get("time").getAsString()).getEpochSecond());
            p.type = str(o, "type");
            p.story = str(o, "story");
            p.objectId = str(o, "object_id");
            p.name = str(o, "name");
            p.caption = str(o, "caption");
            p.description = str(o, "description");
            p.picture = p.objectId != null ? pictureUrl(p.objectId, "thumbnail") : p.link != null ? pictureUrl(p.id, "thumbnail") : null;
            if (o.has("likes")) {
                o.getAsJsonArray("likes").forEach(l -> p.likes.add(l.getAsString()));
            }
            if (o.has("comments")) {
                for (JsonElement c : o.getAsJsonArray("comments")) {
                    comment(p, c.getAsJsonArray().get(0).getAsString(), c.getAsJsonArray().get(1).getAsString(),
                            p.time + 600L * (p.comments.size() + 1));
                }
            }
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsString() : null;
    }

    static String pictureUrl(String id, String type) {
        return "https://graph.facebook.com/" + id + "/picture?type=" + type;
    }

    /** Adds a post of a user (a status, or a link when link is given) at the top of the feeds. */
    public synchronized Post post(String from, String message, String link, String picture, long time) {
        Post p = new Post();
        p.id = from + "_" + seq++;
        p.from = from;
        p.message = message;
        p.link = link;
        p.picture = picture;
        p.type = link != null ? "link" : "status";
        p.time = time;
        int i = 0;
        while (i < posts.size() && posts.get(i).time > time) {
            i++;
        }
        posts.add(i, p);
        return p;
    }

    public synchronized Comment comment(Post p, String from, String message, long time) {
        Comment c = new Comment();
        c.id = p.id + "_" + seq++;
        c.from = from;
        c.message = message;
        c.time = time;
        p.comments.add(c);
        return c;
    }

    public synchronized Post post(String id) {
        for (Post p : posts) {
            if (p.id.equals(id) || id.equals(p.objectId)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        if (ex.host.equals("m.facebook.com")) {
            share(ex);
            return;
        }
        if (ex.host.equals("api.facebook.com")) {
            rest(ex);
            return;
        }
        List<String> path = new ArrayList<>(Arrays.asList(ex.path.replaceAll("^/+|/+$", "").split("/+")));
        if (path.size() == 2 && path.get(1).equals("picture")) {
            picture(ex, path.get(0));
            return;
        }
        String verb = ex.method;
        if (verb.equals("POST") && ex.param("method") != null) {
            verb = ex.param("method").toUpperCase(Locale.ROOT);
        }
        JsonElement out;
        try {
            synchronized (this) {
                out = graph(ex, verb, path);
            }
        } catch (GraphError e) {
            JsonObject err = new JsonObject();
            err.addProperty("message", e.getMessage());
            err.addProperty("type", e.type);
            err.addProperty("code", e.code);
            out = new JsonObject();
            out.getAsJsonObject().add("error", err);
        }
        // Graph sends errors with 400, which an Android HttpURLConnection hands to the SDK as
        // FileNotFoundException, and the SDK then reads the error body. The JVM's HttpURLConnection
        // throws a plain IOException for 400 instead, so the error body comes with 200 here.
        ex.send(200, "text/javascript", StandInServer.GSON.toJson(out));
    }

    private JsonElement graph(Exchange ex, String verb, List<String> path) {
        String token = ex.param("access_token");
        String me = token == null ? null : tokens.get(token);
        if (me == null) {
            throw token == null
                    ? new GraphError("An active access token must be used to query information about the current user.", "OAuthException", 2500)
                    : new GraphError("Invalid OAuth access token.", "OAuthException", 190);
        }
        String id = path.get(0).equals("me") ? me : path.get(0);
        String edge = path.size() > 1 ? path.get(1) : null;
        Post post = post(id);
        if (path.size() > 2 || id.isEmpty() || !users.containsKey(id) && post == null) {
            throw new GraphError("Unknown path components: " + ex.path, "OAuthException", 2500);
        }
        String route = verb + " " + (users.containsKey(id) ? "user" : "post") + (edge == null ? "" : "/" + edge);
        switch (route) {
        case "GET user":
            JsonObject u = new JsonObject();
            u.addProperty("id", id);
            u.addProperty("name", users.get(id));
            return u;
        case "GET user/home":
            if (!id.equals(me)) {
                throw new GraphError("(#200) Requires extended permission: read_stream", "OAuthException", 200);
            }
            return page(ex, me, "home", new ArrayList<>(posts));
        case "GET user/feed":
            List<Post> wall = new ArrayList<>();
            posts.stream().filter(p -> p.from.equals(id)).forEach(wall::add);
            return page(ex, me, id + "/feed", wall);
        case "POST user/feed":
            String message = ex.param("message"), link = ex.param("link");
            if (!id.equals(me)) {
                throw new GraphError("(#200) The user hasn't authorized the application to perform this action", "OAuthException", 200);
            }
            if (blank(message) && blank(link)) {
                throw new GraphError("(#100) Missing message or attachment", "OAuthException", 100);
            }
            long now = System.currentTimeMillis() / 1000;
            // one second apart at least, so until paging never splits posts of the same second
            Post p = post(me, message, blank(link) ? null : link, ex.param("picture"), posts.isEmpty() ? now : Math.max(now, posts.get(0).time + 1));
            return id(p.id);
        case "GET post":
            return postJson(post);
        case "DELETE post":
            if (!post.from.equals(me)) {
                throw new GraphError("(#200) Permissions error", "OAuthException", 200);
            }
            posts.remove(post);
            return new JsonPrimitive(true);
        case "GET post/likes":
            return list(likes(post));
        case "POST post/likes":
            post.likes.add(me);
            return new JsonPrimitive(true);
        case "DELETE post/likes":
            post.likes.remove(me);
            return new JsonPrimitive(true);
        case "GET post/comments":
            JsonArray comments = comments(post);
            int limit = (int) Math.min(Math.max(number(ex.param("limit"), 25), 1), Integer.MAX_VALUE);
            while (comments.size() > limit) {
                comments.remove(comments.size() - 1);
            }
            return list(comments);
        case "POST post/comments":
            if (blank(ex.param("message"))) {
                throw new GraphError("(#100) Missing message", "OAuthException", 100);
            }
            return id(comment(post, me, ex.param("message"), System.currentTimeMillis() / 1000).id);
        default:
            throw new GraphError(edge == null ? "Unsupported " + verb + " request."
                    : "(#12) Unknown path components: /" + edge, "GraphMethodException", 100);
        }
    }

    /** A page of a feed, newest first: posts at or before "until" (epoch seconds), at most "limit". */
    private JsonObject page(Exchange ex, String me, String feed, List<Post> all) {
        long until = number(ex.param("until"), Long.MAX_VALUE);
        int limit = (int) Math.min(Math.max(number(ex.param("limit"), 25), 1), 500);
        JsonArray data = new JsonArray();
        List<Post> left = new ArrayList<>();
        all.stream().filter(p -> p.time <= until).forEach(left::add);
        for (Post p : left.subList(0, Math.min(limit, left.size()))) {
            data.add(postJson(p));
        }
        JsonObject o = list(data);
        if (!left.isEmpty()) {
            String base = "https://graph.facebook.com/" + (feed.equals("home") ? "me/home" : feed) + "?access_token="
                    + ex.param("access_token") + "&limit=" + limit;
            JsonObject paging = new JsonObject();
            paging.addProperty("previous", base + "&since=" + left.get(0).time);
            if (left.size() > limit) {
                paging.addProperty("next", base + "&until=" + (left.get(limit - 1).time - 1));
            }
            o.add("paging", paging);
        }
        return o;
    }

    private JsonObject postJson(Post p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.add("from", from(p.from));
        String[][] fields = {{"message", p.message}, {"story", p.story}, {"picture", p.picture}, {"link", p.link},
                {"name", p.name}, {"caption", p.caption}, {"description", p.description}, {"type", p.type},
                {"object_id", p.objectId}};
        for (String[] f : fields) {
            if (f[1] != null) {
                o.addProperty(f[0], f[1]);
            }
        }
        o.addProperty("created_time", TIME.format(Instant.ofEpochSecond(p.time)));
        o.addProperty("updated_time", TIME.format(Instant.ofEpochSecond(
                p.comments.isEmpty() ? p.time : p.comments.get(p.comments.size() - 1).time)));
        if (!p.likes.isEmpty()) {
            JsonObject likes = list(likes(p));
            likes.addProperty("count", p.likes.size());
            o.add("likes", likes);
        }
        JsonObject comments = list(comments(p));
        comments.addProperty("count", p.comments.size());
        o.add("comments", comments);
        return o;
    }

    private JsonArray likes(Post p) {
        JsonArray a = new JsonArray();
        p.likes.forEach(u -> a.add(from(u)));
        return a;
    }

    private JsonArray comments(Post p) {
        JsonArray a = new JsonArray();
        for (Comment c : p.comments) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.add("from", from(c.from));
            o.addProperty("message", c.message);
            o.addProperty("created_time", TIME.format(Instant.ofEpochSecond(c.time)));
            a.add(o);
        }
        return a;
    }

    private JsonObject from(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", users.getOrDefault(id, "Facebook User"));
        return o;
    }

    private static JsonObject list(JsonArray data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    private static JsonObject id(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static long number(String s, long def) {
        try {
            return blank(s) ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The picture of a user, photo or post: a square (or the photo's size) in a colour of the id. */
    private void picture(Exchange ex, String id) throws IOException {
        boolean known;
        synchronized (this) {
            known = users.containsKey(id) || post(id) != null;
        }
        if (!known) {
            ex.send(404, "text/javascript", "{\"error\":{\"message\":\"Unsupported get request.\",\"type\":\"GraphMethodException\",\"code\":100}}");
            return;
        }
        int size = PICTURE_SIZES.getOrDefault(String.valueOf(ex.param("type")), 50);
        ex.send(200, "image/png", VendorService.png(size, size, id));
    }

    /** The REST server (GET, format=json): auth.expireSession ends the session of its access token. */
    private void rest(Exchange ex) throws IOException {
        JsonElement out = new JsonPrimitive(true);
        String token = ex.param("access_token");
        synchronized (this) {
            if (!ex.path.equals("/restserver.php") || !"auth.expireSession".equals(ex.param("method"))) {
                out = restError(3, "Unknown method");
            } else if (token == null || tokens.remove(token) == null) {
                out = restError(190, "Invalid OAuth 2.0 Access Token");
            }
        }
        ex.send(200, "text/javascript", StandInServer.GSON.toJson(out));
    }

    private static JsonObject restError(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", code);
        o.addProperty("error_msg", message);
        return o;
    }

    /** The mobile share page: records the link (u) and title (t) and shows them. */
    private void share(Exchange ex) throws IOException {
        if (!ex.path.equals("/sharer.php")) {
            ex.send(404, "text/html", "<html><body>Page not found</body></html>");
            return;
        }
        String url = String.valueOf(ex.param("u")), title = String.valueOf(ex.param("t"));
        synchronized (this) {
            shares.add(new String[] {url, title});
        }
        ex.send(200, "text/html", "<html><head><title>Share on Facebook</title></head><body><h1>Shared</h1><p>"
                + VendorService.html(title) + "</p><p><a href=\"" + VendorService.html(url) + "\">" + VendorService.html(url)
                + "</a></p></body></html>");
    }
}
