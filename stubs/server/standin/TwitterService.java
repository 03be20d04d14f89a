/*
 * Stands in for Twitter's servers: api.twitter.com (OAuth 1.0a with authorize page and xAuth, REST API
 * 1.1, the retired v1 paths answering 410 Gone), upload.twitter.com, userstream.twitter.com (user
 * stream), twitter.com (follower requests of protected accounts), pbs.twimg.com and t.co (profile
 * images and uploaded photos); and a StatusNet-style copy of the same API at identi.ca/api (basic
 * auth or OAuth, public reads without credentials). Every reply is computed from TwitterData.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import standin.StandInServer.Exchange;
import standin.TwitterData.DirectMessage;
import standin.TwitterData.SavedSearch;
import standin.TwitterData.Status;
import standin.TwitterData.Token;
import standin.TwitterData.TwitterList;
import standin.TwitterData.User;

final class TwitterService implements StandInServer.Handler {
    static final String STATUSNET = "identi.ca";
    private static final String[] HOST_NAMES = {"api.twitter.com", "upload.twitter.com", "userstream.twitter.com",
            "twitter.com", "pbs.twimg.com", "t.co", STATUSNET};
    private static final Set<String> RETIRED = Set.of("statuses/public_timeline", "statuses/retweeted_by_me",
            "statuses/retweeted_by_user", "statuses/retweeted_to_me");
    private static final Set<String> LIMIT_180 = Set.of("/statuses/show/:id", "/statuses/user_timeline", "/users/show",
            "/users/lookup", "/users/search", "/search/tweets", "/friendships/show", "/application/rate_limit_status",
            "/lists/statuses", "/lists/show", "/lists/members", "/lists/members/show", "/lists/subscribers",
            "/saved_searches/show/:id");
    private static final Pattern ARG_PATH = Pattern.compile(
            "(statuses/(?:show|retweets|retweet|destroy)|saved_searches/(?:show|destroy))/(\\d+)|(users/suggestions)/([^/]+)");
    private static final Pattern FRIEND_REQUEST = Pattern.compile("/friend_requests/(accept|deny)/(\\w+)");
    private static final Pattern PROFILE_IMAGE = Pattern.compile("/profile_images/(\\d+)/.*");
    private static final Pattern MEDIA = Pattern.compile("/media/(\\w+)\\.\\w+(:\\w+)?");

    interface Route {
        JsonElement run(Call c);
    }

    /** An error reply: {"errors":[{"message","code"}]} (or another body) with its HTTP status. */
    static final class ApiError extends RuntimeException {
        final int status;
        final JsonObject json;

        ApiError(int status, JsonObject json) {
            super(json.toString());
            this.status = status;
            this.json = json;
        }
    }

    static ApiError err(int status, int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("code", code);
        JsonArray a = new JsonArray();
        a.add(e);
        JsonObject o = new JsonObject();
        o.add("errors", a);
        return new ApiError(status, o);
    }

    record Auth(String consumer, String credential, User user) {
    }

    /** One API call: the signed-in user (or null), the path argument (id / slug) and the parameters. */
    final class Call {
        final Exchange ex;
        final Auth auth;
        final User me;
        final String arg, rel;
        final boolean statusnet;

        Call(Exchange ex, Auth auth, String arg, String rel, boolean statusnet) {
            this.ex = ex;
            this.auth = auth;
            this.me = auth == null ? null : auth.user();
            this.arg = arg;
            this.rel = rel;
            this.statusnet = statusnet;
        }

        String p(String name) {
            return ex.param(name);
        }

        long l(String name, long def) {
            String v = p(name);
            try {
                return v == null || v.isBlank() ? def : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean bool(String name, boolean def) {
            String v = p(name);
            return v == null ? def : v.equals("true") || v.equals("1") || v.equals("t");
        }

        int count(int def, int max) {
            return (int) Math.max(1, Math.min(max, l("count", l("rpp", l("per_page", def)))));
        }

        long id() {
            return arg != null ? Long.parseLong(arg) : l("id", -1);
        }

        User user(String idParam, String nameParam, boolean required) {
            String id = p(idParam), name = p(nameParam);
            User u;
            if (id != null && !id.isBlank()) {
                u = id.trim().matches("\\d+") ? data.users.get(Long.parseLong(id.trim())) : null;
            } else if (name != null && !name.isBlank()) {
                u = data.user(name.trim().replaceFirst("^@", ""));
            } else if (required) {
                throw err(400, 25, "Query parameters are missing.");
            } else {
                return null;
            }
            if (u == null) {
                throw err(404, 50, "User not found.");
            }
            return u;
        }

        User target() {
            return user("user_id", "screen_name", true);
        }

        User targetOrMe() {
            User u = user("user_id", "screen_name", me == null);
            return u != null ? u : me;
        }

        /** A tweet this user may see. */
        Status status(long id) {
            Status s = data.statuses.get(id);
            if (s == null) {
                throw err(404, 144, "No status found with that ID.");
            }
            if (!data.canSee(me, s)) {
                throw err(403, 179, "Sorry, you are not authorized to see this status.");
            }
            return s;
        }

        /** A list by list_id (an id, or a slug as the app sends it) or slug + owner_id / owner_screen_name. */
        TwitterList list() {
            String id = p("list_id"), slug = p("slug");
            TwitterList found = null;
            if (id != null && id.matches("\\d+")) {
                found = data.lists.get(Long.parseLong(id));
            } else {
                slug = id != null ? id : slug;
                User owner = user("owner_id", "owner_screen_name", false);
                owner = owner != null ? owner : me;
                for (TwitterList l : data.lists.values()) {
                    if (owner != null && l.ownerId == owner.id && l.slug.equalsIgnoreCase(slug)) {
                        found = l;
                    }
                }
            }
            if (found == null || !listVisible(found, me)) {
                throw err(404, 34, "Sorry, that page does not exist");
            }
            return found;
        }

        TwitterList ownList() {
            TwitterList l = list();
            if (me == null || l.ownerId != me.id) {
                throw err(403, 110, "You aren't allowed to change this list.");
            }
            return l;
        }

        String source() {
            if (statusnet) {
                return p("source") != null ? p("source") : "api";
            }
            String[] c = auth.consumer() == null ? null : data.consumers.get(auth.consumer());
            return c == null ? "web" : "<a href=\"" + c[2] + "\" rel=\"nofollow\">" + c[1] + "</a>";
        }

        ApiError notAuthorized() {
            JsonObject o = new JsonObject();
            o.addProperty("request", (statusnet ? "/api/" : "/1.1/") + rel + ".json");
            o.addProperty("error", "Not authorized.");
            return new ApiError(401, o);
        }
    }

    private final TwitterData data;
    private final Map<String, Route> routes = new HashMap<>();
    /** GET routes that answer without a signed-in user. */
    private final Set<String> open = new HashSet<>();

    TwitterService(TwitterData data) {
        this.data = data;
        timelines();
        messagesAndFavorites();
        people();
        listsAndMore();
    }

    void register(Map<String, StandInServer.Handler> hosts) {
        for (String h : HOST_NAMES) {
            hosts.put(h, this);
        }
    }

    private void get(String path, Route r) {
        routes.put("GET " + path, r);
    }

    private void open(String path, Route r) {
        get(path, r);
        open.add("GET " + path);
    }

    private void post(String path, Route r) {
        routes.put("POST " + path, r);
    }

    // ---- dispatch -----------------------------------------------------------------------------

    @Override
    public void handle(Exchange ex) throws IOException {
        String path = ex.path;
        try {
            switch (ex.host) {
                case "pbs.twimg.com":
                    image(ex);
                    return;
                case "t.co":
                    link(ex);
                    return;
                case "userstream.twitter.com":
                    if (path.equals("/1.1/user.json")) {
                        stream(ex);
                        return;
                    }
                    break;
                case "twitter.com":
                    Matcher m = FRIEND_REQUEST.matcher(path);
                    if (m.matches() && ex.method.equals("POST")) {
                        friendRequest(ex, m.group(1).equals("accept"), m.group(2));
                        return;
                    }
                    break;
                case STATUSNET:
                    if (path.startsWith("/api/") && path.endsWith(".json")) {
                        api(ex, path.substring(5, path.length() - 5), true);
                        return;
                    }
                    break;
                default:
                    if (path.startsWith("/oauth/")) {
                        oauth(ex, path.substring(7));
                        return;
                    }
                    if (path.startsWith("/1/")) {
                        throw err(410, 68, "The Twitter REST API v1 is no longer active. Please migrate to API v1.1.");
                    }
                    if (path.startsWith("/1.1/") && path.endsWith(".json")) {
                        api(ex, path.substring(5, path.length() - 5), false);
                        return;
                    }
            }
            throw err(404, 34, "Sorry, that page does not exist");
        } catch (ApiError e) {
            ex.json(e.status, e.json);
        }
    }

    private void api(Exchange ex, String rel, boolean statusnet) throws IOException {
        if (!ex.secure && !statusnet) {
            throw err(403, 92, "SSL is required");
        }
        Matcher m = ARG_PATH.matcher(rel);
        String route = rel, arg = null;
        if (m.matches()) {
            route = m.group(1) != null ? m.group(1) + "/:id" : m.group(3) + "/:slug";
            arg = m.group(1) != null ? m.group(2) : m.group(4);
        }
        String key = ex.method + " " + route;
        Route r = routes.get(key);
        if (r == null) {
            throw RETIRED.contains(rel) ? err(410, 68, "The Twitter REST API v1 is no longer active. Please migrate to API v1.1.")
                    : err(404, 34, "Sorry, that page does not exist");
        }
        Auth auth = auth(ex, statusnet);
        if (auth == null && !statusnet) {
            throw err(400, 215, "Bad Authentication data.");
        }
        if ((auth == null || auth.user() == null) && !open.contains(key)) {
            throw err(401, 32, "Could not authenticate you.");
        }
        if (ex.method.equals("GET") && !statusnet) {
            rateLimit(ex, auth.credential(), route);
        }
        JsonElement out;
        synchronized (data) {
            out = r.run(new Call(ex, auth, arg, rel, statusnet));
        }
        ex.json(200, out);
    }

    /** Basic (StatusNet host only) or OAuth credentials; null when the request has none. */
    private Auth auth(Exchange ex, boolean basic) {
        String h = ex.header("Authorization");
        if (h == null) {
            return null;
        }
        synchronized (data) {
            if (basic && h.regionMatches(true, 0, "Basic ", 0, 6)) {
                String[] up = new String(Base64.getMimeDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                User u = data.user(up[0]);
                if (u == null || up.length < 2 || !up[1].equals(u.password)) {
                    throw err(401, 32, "Could not authenticate you.");
                }
                return new Auth(null, "basic " + u.id, u);
            }
            Map<String, String> o = OAuth.header(h);
            if (o == null) {
                throw err(401, 32, "Could not authenticate you.");
            }
            Token t = verify(ex, o);
            if (t != null && !t.access) {
                throw err(401, 89, "Invalid or expired token.");
            }
            String key = o.get("oauth_consumer_key");
            return t == null ? new Auth(key, key, null) : new Auth(key, t.token, data.users.get(t.userId));
        }
    }

    /** Checks consumer, token, timestamp, signature and nonce; returns the token named (or null). */
    private Token verify(Exchange ex, Map<String, String> o) {
        String key = o.get("oauth_consumer_key"), tok = o.get("oauth_token");
        String[] consumer = key == null ? null : data.consumers.get(key);
        if (consumer == null) {
            throw err(401, 32, "Could not authenticate you.");
        }
        Token t = tok == null || tok.isEmpty() ? null : data.tokens.get(tok);
        if (tok != null && !tok.isEmpty() && (t == null || !t.consumer.equals(key))) {
            throw err(401, 89, "Invalid or expired token.");
        }
        long ts;
        try {
            ts = Long.parseLong(o.get("oauth_timestamp"));
        } catch (NumberFormatException e) {
            ts = 0;
        }
        if (Math.abs(ts - System.currentTimeMillis() / 1000) > 300) {
            throw err(401, 135, "Timestamp out of bounds.");
        }
        if (!OAuth.verify(ex, o, consumer[0], t == null ? "" : t.secret)) {
            throw err(401, 32, "Could not authenticate you.");
        }
        if (!data.nonces.add(key + " " + tok + " " + ts + " " + o.get("oauth_nonce"))) {
            throw err(401, 32, "Invalid / used nonce");
        }
        return t;
    }

    /** 15-minute windows per credential and resource, sent in x-rate-limit-* headers; 429 when used up. */
    private void rateLimit(Exchange ex, String credential, String route) {
        String res = "/" + route;
        int limit = LIMIT_180.contains(res) ? 180 : 15;
        long now = System.currentTimeMillis() / 1000;
        long[] w;
        boolean exceeded;
        synchronized (data) {
            w = data.rates.computeIfAbsent(credential + " " + res, k -> new long[] {limit, now + 900});
            if (now >= w[1]) {
                w[0] = limit;
                w[1] = now + 900;
            }
            exceeded = w[0] == 0;
            w[0] = Math.max(0, w[0] - 1);
        }
        ex.he.getResponseHeaders().set("x-rate-limit-limit", String.valueOf(limit));
        ex.he.getResponseHeaders().set("x-rate-limit-remaining", String.valueOf(w[0]));
        ex.he.getResponseHeaders().set("x-rate-limit-reset", String.valueOf(w[1]));
        if (exceeded) {
            throw err(429, 88, "Rate limit exceeded");
        }
    }

    // ---- OAuth: request token, authorize page, access token (also xAuth) ----------------------

    private void oauth(Exchange ex, String step) throws IOException {
        synchronized (data) {
            if (step.equals("authorize") || step.equals("authenticate")) {
                authorize(ex);
                return;
            }
            if (!step.equals("request_token") && !step.equals("access_token")) {
                throw err(404, 34, "Sorry, that page does not exist");
            }
            Map<String, String> o = OAuth.header(ex.header("Authorization"));
            if (o == null) {
                throw err(401, 32, "Could not authenticate you.");
            }
            Token t = verify(ex, o);
            String key = o.get("oauth_consumer_key");
            if (step.equals("request_token")) {
                if (t != null) {
                    throw err(401, 89, "Invalid or expired token.");
                }
                Token r = new Token();
                r.token = TwitterData.random(32);
                r.secret = TwitterData.random(40);
                r.consumer = key;
                r.callback = o.getOrDefault("oauth_callback", ex.param("oauth_callback") != null ? ex.param("oauth_callback") : "oob");
                data.tokens.put(r.token, r);
                ex.send(200, "text/html", "oauth_token=" + r.token + "&oauth_token_secret=" + r.secret + "&oauth_callback_confirmed=true");
                return;
            }
            User u;
            boolean xauth = "client_auth".equals(ex.param("x_auth_mode"));
            if (xauth) {
                if (t != null || !Boolean.parseBoolean(data.consumers.get(key)[3])) {
                    throw err(401, 89, "Client application is not permitted to use xAuth.");
                }
                u = data.user(String.valueOf(ex.param("x_auth_username")));
                if (u == null || !u.password.equals(ex.param("x_auth_password"))) {
                    ex.send(401, "text/plain", "Invalid user name or password");
                    return;
                }
            } else {
                String verifier = o.containsKey("oauth_verifier") ? o.get("oauth_verifier") : ex.param("oauth_verifier");
                if (t == null || t.access || t.verifier == null || !t.verifier.equals(verifier)) {
                    throw err(401, 32, "Invalid request token or oauth_verifier.");
                }
                data.tokens.remove(t.token);
                u = data.users.get(t.userId);
            }
            Token a = null;
            for (Token x : data.tokens.values()) {
                if (x.access && x.userId == u.id && x.consumer.equals(key)) {
                    a = x;
                }
            }
            if (a == null) {
                a = new Token();
                a.token = u.id + "-" + TwitterData.random(40);
                a.secret = TwitterData.random(42);
                a.consumer = key;
                a.userId = u.id;
                a.access = true;
                data.tokens.put(a.token, a);
            }
            ex.send(200, "text/html", "oauth_token=" + a.token + "&oauth_token_secret=" + a.secret + "&user_id=" + u.id
                    + "&screen_name=" + u.screenName + (xauth ? "&x_auth_expires=0" : ""));
        }
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String withQuery(String url, String query) {
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /** GET: the sign-in and approve form. POST: allow (credentials checked) or deny, then back to the callback. */
    private void authorize(Exchange ex) throws IOException {
        Token t = data.tokens.get(String.valueOf(ex.param("oauth_token")));
        if (t == null || t.access || t.userId > 0) {
            ex.send(403, "text/html", "<html><body><h1>Whoa there!</h1><p>The request token for this page is invalid."
                    + " It may have already been used, or expired because it is too old.</p></body></html>");
            return;
        }
        String error = "";
        if (ex.method.equals("POST")) {
            if (ex.param("deny") != null) {
                data.tokens.remove(t.token);
                if ("oob".equals(t.callback)) {
                    ex.send(200, "text/html", "<html><body><p>You have denied access.</p></body></html>");
                } else {
                    ex.redirect(302, withQuery(t.callback, "denied=" + t.token));
                }
                return;
            }
            User u = data.user(String.valueOf(ex.param("session[username_or_email]")).trim());
            if (u != null && u.password.equals(ex.param("session[password]"))) {
                t.userId = u.id;
                if ("oob".equals(t.callback)) {
                    t.verifier = String.valueOf(1000000 + new java.security.SecureRandom().nextInt(9000000));
                    ex.send(200, "text/html", "<html><body><p>Enter this PIN to complete the authorization:</p>"
                            + "<code id=\"oauth_pin\">" + t.verifier + "</code></body></html>");
                } else {
                    t.verifier = TwitterData.random(32);
                    ex.redirect(302, withQuery(t.callback, "oauth_token=" + t.token + "&oauth_verifier=" + t.verifier));
                }
                return;
            }
            error = "<p class=\"error\">Invalid user name or password.</p>";
        }
        String name = data.consumers.get(t.consumer)[1], login = ex.param("session[username_or_email]");
        ex.send(200, "text/html", "<!DOCTYPE html><html><head><title>Twitter / Authorize an application</title></head><body>"
                + "<h1>Authorize " + html(name) + " to use your account?</h1>" + error
                + "<form id=\"oauth_form\" method=\"post\" action=\"/oauth/authorize\">"
                + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + html(t.token) + "\">"
                + "<input type=\"text\" id=\"username_or_email\" name=\"session[username_or_email]\" value=\""
                + html(login != null ? login : ex.param("screen_name")) + "\">"
                + "<input type=\"password\" id=\"password\" name=\"session[password]\">"
                + "<input type=\"submit\" id=\"allow\" name=\"allow\" value=\"Authorize app\">"
                + "<input type=\"submit\" id=\"cancel\" name=\"deny\" value=\"Cancel\">"
                + "</form></body></html>");
    }

    // ---- twitter.com, user stream, images ----------------------------------------------------

    private void friendRequest(Exchange ex, boolean accept, String name) throws IOException {
        Auth a = auth(ex, false);
        if (a == null || a.user() == null) {
            throw err(401, 32, "Could not authenticate you.");
        }
        synchronized (data) {
            User u = data.user(name);
            if (u == null || !data.answerRequest(a.user(), u, accept)) {
                throw err(404, 34, "Sorry, that page does not exist");
            }
            ex.json(200, data.userJson(u, a.user(), false));
        }
    }

    /** CRLF-delimited JSON: the friends list, then each change the user should see; a CRLF every 30 s. */
    private void stream(Exchange ex) throws IOException {
        Auth a = auth(ex, false);
        if (a == null || a.user() == null) {
            throw err(401, 32, "Could not authenticate you.");
        }
        TwitterData.Sink k = data.openStream(a.user());
        ex.he.getResponseHeaders().set("Content-Type", "application/json");
        ex.he.sendResponseHeaders(200, 0);
        OutputStream out = ex.he.getResponseBody();
        try {
            while (true) {
                String msg = k.queue.poll(30, TimeUnit.SECONDS);
                if (TwitterData.Sink.END.equals(msg)) {
                    break;
                }
                out.write(((msg == null ? "" : msg) + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (!k.queue.isEmpty()) {
                    // one message per client read, as from a real network
                    Thread.sleep(50);
                }
            }
        } catch (IOException | InterruptedException e) {
            // client gone or server stopping
        } finally {
            data.sinks.remove(k);
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void image(Exchange ex) throws IOException {
        byte[] b = null;
        synchronized (data) {
            Matcher m = PROFILE_IMAGE.matcher(ex.path), n = MEDIA.matcher(ex.path);
            if (m.matches() && data.users.containsKey(Long.parseLong(m.group(1)))) {
                b = TwitterData.image(data.users.get(Long.parseLong(m.group(1))));
            }
            for (Status s : data.statuses.values()) {
                if (n.matches() && n.group(1).equals(s.mediaKey)) {
                    b = s.media;
                }
            }
        }
        if (b == null || b.length == 0) {
            ex.send(404, "text/plain", "Not found");
        } else {
            ex.send(200, (b[0] & 0xff) == 0xff ? "image/jpeg" : (b[0] & 0xff) == 0x89 ? "image/png" : "application/octet-stream", b);
        }
    }

    private void link(Exchange ex) throws IOException {
        synchronized (data) {
            for (Status s : data.statuses.values()) {
                if (ex.path.equals("/" + s.mediaKey)) {
                    ex.redirect(301, "http://twitter.com/" + data.users.get(s.userId).screenName + "/status/" + s.id + "/photo/1");
                    return;
                }
            }
        }
        ex.send(404, "text/plain", "Not found");
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static boolean canSeeUser(User viewer, User u) {
        return !u.isProtected || viewer != null && (viewer.id == u.id || viewer.following.contains(u.id));
    }

    private static boolean listVisible(TwitterList l, User viewer) {
        return l.mode.equals("public") || viewer != null && l.ownerId == viewer.id;
    }

    private static <T> List<T> reversed(Iterable<T> items) {
        List<T> l = new ArrayList<>();
        items.forEach(l::add);
        Collections.reverse(l);
        return l;
    }

    /** since_id / max_id / count / page over items given newest first. */
    private <T> JsonArray paged(Call c, List<T> newestFirst, ToLongFunction<T> id, Function<T, JsonElement> f, int def, int max) {
        long since = c.l("since_id", 0), maxId = c.l("max_id", 0), page = Math.max(1, c.l("page", 1));
        int count = c.count(def, max);
        JsonArray a = new JsonArray();
        newestFirst.stream().filter(t -> id.applyAsLong(t) > since && (maxId <= 0 || id.applyAsLong(t) <= maxId))
                .skip(Math.min(Integer.MAX_VALUE, (page - 1) * count)).limit(count).forEach(t -> a.add(f.apply(t)));
        return a;
    }

    private JsonArray timeline(Call c, Predicate<Status> keep, int def, int max) {
        boolean trim = c.bool("trim_user", false);
        List<Status> l = data.statuses.descendingMap().values().stream().filter(keep).collect(Collectors.toList());
        return paged(c, l, s -> s.id, s -> data.statusJson(s, c.me, trim), def, max);
    }

    /** Twitter's cursors: -1 first page, next_cursor 0 at the end, previous_cursor negative. */
    private <T> JsonObject cursored(Call c, String field, List<T> all, int def, Function<T, JsonElement> f) {
        long cursor = c.l("cursor", -1);
        int count = c.count(def, 5000);
        int off = (int) (cursor > 0 ? Math.min(cursor, all.size()) : cursor < -1 ? Math.max(0, -cursor - count) : 0);
        JsonArray a = new JsonArray();
        all.subList(off, Math.min(all.size(), off + count)).forEach(t -> a.add(f.apply(t)));
        long next = off + count < all.size() ? off + count : 0, prev = -off;
        JsonObject o = new JsonObject();
        o.add(field, a);
        o.addProperty("next_cursor", next);
        o.addProperty("next_cursor_str", String.valueOf(next));
        o.addProperty("previous_cursor", prev);
        o.addProperty("previous_cursor_str", String.valueOf(prev));
        return o;
    }

    private JsonObject relation(User a, User b, User me, boolean source) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("id_str", String.valueOf(a.id));
        o.addProperty("screen_name", a.screenName);
        o.addProperty("following", a.following.contains(b.id));
        o.addProperty("followed_by", b.following.contains(a.id));
        o.addProperty("following_requested", b.requests.contains(a.id));
        o.addProperty("following_received", a.requests.contains(b.id));
        if (source) {
            boolean mine = me != null && me.id == a.id;
            o.add("blocking", mine ? new JsonPrimitive(a.blocking.contains(b.id)) : JsonNull.INSTANCE);
            o.add("marked_spam", mine ? new JsonPrimitive(a.spam.contains(b.id)) : JsonNull.INSTANCE);
            o.addProperty("all_replies", false);
            o.addProperty("want_retweets", true);
            o.addProperty("notifications_enabled", false);
            o.addProperty("can_dm", b.following.contains(a.id));
        }
        return o;
    }

    /** Counted as Twitter did: links as short_url_length(_https), a photo as characters_reserved_per_media. */
    private int length(String text, boolean media) {
        int n = text.codePointCount(0, text.length());
        Matcher m = TwitterData.URL.matcher(text);
        while (m.find()) {
            n += data.configuration.get(m.group().startsWith("https") ? "short_url_length_https" : "short_url_length").getAsInt()
                    - m.group().codePointCount(0, m.group().length());
        }
        return n + (media ? data.configuration.get("characters_reserved_per_media").getAsInt() : 0);
    }

    private Status update(Call c, String text, byte[] media) {
        text = text == null ? "" : text;
        if (text.isBlank() && media == null) {
            throw err(403, 170, "Missing required parameter: status.");
        }
        if (length(text, media != null) > 140) {
            throw err(403, 186, "Status is over 140 characters.");
        }
        if (media != null && media.length > data.configuration.get("photo_size_limit").getAsLong()) {
            throw err(403, 193, "One or more of the uploaded media is too large.");
        }
        for (Status s : data.statuses.values()) {
            if (s.userId == c.me.id && s.retweetOf < 0 && s.text.equals(text)) {
                throw err(403, 187, "Status is a duplicate.");
            }
        }
        double[] geo = null;
        try {
            double lat = Double.parseDouble(String.valueOf(c.p("lat"))), lon = Double.parseDouble(String.valueOf(c.p("long")));
            if (c.me.geoEnabled && Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
                geo = new double[] {lat, lon};
            }
        } catch (NumberFormatException ignored) {
        }
        return data.tweet(c.me, text, c.l("in_reply_to_status_id", -1), geo, c.source(), media);
    }

    private static double km(double[] a, double lat, double lon) {
        double dLat = Math.toRadians(lat - a[0]), dLon = Math.toRadians(lon - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** Search query: words and "phrases" (also #tag, @name), -exclusions, from:, to:, filter:retweets, filter:links. */
    private Predicate<Status> query(String q) {
        Predicate<Status> p = s -> true;
        Matcher m = Pattern.compile("(-?)(\"[^\"]*\"|\\S+)").matcher(q);
        while (m.find()) {
            String t = m.group(2).replace("\"", "").toLowerCase(Locale.ROOT);
            Predicate<Status> term;
            if (t.isEmpty() || t.equals("or")) {
                continue;
            } else if (t.equals("filter:retweets")) {
                term = s -> s.retweetOf > 0;
            } else if (t.equals("filter:links")) {
                term = s -> TwitterData.URL.matcher(s.text).find();
            } else if (t.startsWith("from:")) {
                term = s -> data.users.get(s.userId).screenName.equalsIgnoreCase(t.substring(5));
            } else if (t.startsWith("to:")) {
                term = s -> s.inReplyToUserId > 0 && data.users.get(s.inReplyToUserId).screenName.equalsIgnoreCase(t.substring(3));
            } else {
                Pattern w = Pattern.compile("(?<!\\w)" + (t.matches("[#@].*") ? "" : "[#@]?") + Pattern.quote(t) + "(?!\\w)",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                term = s -> w.matcher(s.text).find();
            }
            p = p.and(m.group(1).isEmpty() ? term : term.negate());
        }
        return p;
    }

    private JsonElement search(Call c) {
        String q = c.p("q"), geocode = c.p("geocode");
        if ((q == null || q.isBlank()) && geocode == null) {
            throw err(400, 25, "Query parameters are missing.");
        }
        Predicate<Status> near = s -> true;
        if (geocode != null) {
            Matcher m = Pattern.compile("(-?[\\d.]+),(-?[\\d.]+),([\\d.]+)(km|mi)").matcher(geocode.replace(" ", ""));
            if (!m.matches()) {
                throw err(400, 195, "Missing or invalid url parameter.");
            }
            double lat = Double.parseDouble(m.group(1)), lon = Double.parseDouble(m.group(2));
            double radius = Double.parseDouble(m.group(3)) * (m.group(4).equals("mi") ? 1.609344 : 1);
            near = s -> s.geo != null && km(s.geo, lat, lon) <= radius;
        }
        Predicate<Status> keep = query(q == null ? "" : q).and(near);
        JsonArray a = timeline(c, s -> !data.users.get(s.userId).isProtected && data.visible(c.me, s) && keep.test(s), 15, 100);
        JsonObject meta = new JsonObject();
        meta.addProperty("query", q);
        meta.addProperty("count", a.size());
        meta.addProperty("since_id", c.l("since_id", 0));
        meta.addProperty("max_id", a.size() > 0 ? a.get(0).getAsJsonObject().get("id").getAsLong() : 0);
        meta.addProperty("completed_in", 0.0);
        JsonObject o = new JsonObject();
        o.add("statuses", a);
        o.add("search_metadata", meta);
        return o;
    }

    private JsonArray users(Call c, List<User> l) {
        JsonArray a = new JsonArray();
        l.forEach(u -> a.add(data.userJson(u, c.me, !c.bool("skip_status", false))));
        return a;
    }

    private JsonObject location(TwitterData.Location l) {
        JsonObject o = new JsonObject(), type = new JsonObject();
        type.addProperty("code", l.placeType);
        type.addProperty("name", Map.of(7, "Town", 12, "Country", 19, "Supername").getOrDefault(l.placeType, "Unknown"));
        o.addProperty("name", l.name);
        o.add("placeType", type);
        o.addProperty("url", "http://where.yahooapis.com/v1/place/" + l.woeid);
        o.addProperty("parentid", l.parentid);
        o.addProperty("country", l.country);
        o.addProperty("woeid", l.woeid);
        o.addProperty("countryCode", l.countryCode);
        return o;
    }

    // ---- routes -------------------------------------------------------------------------------

    private void timelines() {
        get("statuses/home_timeline", c -> timeline(c, s -> (s.userId == c.me.id || c.me.following.contains(s.userId))
                && data.visible(c.me, s) && !(c.bool("exclude_replies", false) && s.inReplyToUserId > 0), 20, 200));
        get("statuses/mentions_timeline", c -> timeline(c, s -> s.retweetOf < 0 && data.mentions(s, c.me) && data.visible(c.me, s), 20, 200));
        open("statuses/user_timeline", c -> {
            User u = c.targetOrMe();
            if (!canSeeUser(c.me, u)) {
                throw c.notAuthorized();
            }
            boolean rts = c.bool("include_rts", true), replies = !c.bool("exclude_replies", false);
            return timeline(c, s -> s.userId == u.id && (rts || s.retweetOf < 0) && (replies || s.inReplyToUserId < 0), 20, 200);
        });
        get("statuses/retweets_of_me", c -> timeline(c, s -> s.userId == c.me.id && s.retweetOf < 0
                && data.statuses.values().stream().anyMatch(r -> r.retweetOf == s.id), 20, 100));
        Route show = c -> data.statusJson(c.status(c.id()), c.me, c.bool("trim_user", false));
        open("statuses/show/:id", show);
        open("statuses/show", show);
        open("statuses/retweets/:id", c -> {
            Status s = data.original(c.status(c.id()));
            return timeline(c, r -> r.retweetOf == s.id && data.visible(c.me, r), 100, 100);
        });
        post("statuses/update", c -> data.statusJson(update(c, c.p("status"), null), c.me, false));
        post("statuses/update_with_media", c -> {
            byte[] media = c.ex.parts.containsKey("media[]") ? c.ex.parts.get("media[]") : c.ex.parts.get("media");
            if (media == null || media.length == 0) {
                throw err(403, 195, "Missing or invalid url parameter.");
            }
            return data.statusJson(update(c, c.p("status"), media), c.me, false);
        });
        post("statuses/retweet/:id", c -> {
            Status s = data.original(c.status(c.id()));
            if (s.userId == c.me.id || data.users.get(s.userId).isProtected) {
                throw err(403, 37, "sharing is not permissible for this status (Share validations failed)");
            }
            for (Status r : data.statuses.values()) {
                if (r.retweetOf == s.id && r.userId == c.me.id) {
                    throw err(403, 327, "You have already retweeted this tweet.");
                }
            }
            return data.statusJson(data.retweet(c.me, s, c.source()), c.me, false);
        });
        post("statuses/destroy/:id", c -> {
            Status s = c.status(c.id());
            if (s.userId != c.me.id) {
                throw err(403, 183, "You may not delete another user's status.");
            }
            JsonObject o = data.statusJson(s, c.me, false);
            data.delete(s);
            return o;
        });
        open("search/tweets", this::search);
        open("search", c -> {
            if (!c.statusnet) {
                throw err(404, 34, "Sorry, that page does not exist");
            }
            return search(c);
        });
    }

    private void messagesAndFavorites() {
        get("direct_messages", c -> paged(c, data.messages.descendingMap().values().stream().filter(d -> d.recipientId == c.me.id)
                .collect(Collectors.toList()), d -> d.id, d -> data.dmJson(d, c.me), 20, 200));
        get("direct_messages/sent", c -> paged(c, data.messages.descendingMap().values().stream().filter(d -> d.senderId == c.me.id)
                .collect(Collectors.toList()), d -> d.id, d -> data.dmJson(d, c.me), 20, 200));
        post("direct_messages/new", c -> {
            User to = c.target();
            String text = c.p("text");
            if (text == null || text.isBlank()) {
                throw err(403, 170, "Missing required parameter: text.");
            }
            if (text.codePointCount(0, text.length()) > 140) {
                throw err(403, 354, "The text of your direct message is over the max character limit.");
            }
            if (!to.following.contains(c.me.id) || to.blocking.contains(c.me.id)) {
                throw err(403, 150, "You cannot send messages to users who are not following you.");
            }
            DirectMessage last = null;
            for (DirectMessage d : data.messages.values()) {
                last = d.senderId == c.me.id && d.recipientId == to.id ? d : last;
            }
            if (last != null && last.text.equals(text)) {
                throw err(403, 151, "There was an error sending your message: Whoops! You already said that.");
            }
            return data.dmJson(data.sendMessage(c.me, to, text), c.me);
        });
        post("direct_messages/destroy", c -> {
            DirectMessage d = data.messages.get(c.l("id", -1));
            if (d == null || d.senderId != c.me.id && d.recipientId != c.me.id) {
                throw err(404, 34, "Sorry, that page does not exist");
            }
            JsonObject o = data.dmJson(d, c.me);
            data.messages.remove(d.id);
            return o;
        });
        get("favorites/list", c -> {
            User u = c.targetOrMe();
            if (!canSeeUser(c.me, u)) {
                throw c.notAuthorized();
            }
            List<Status> l = reversed(u.favorites).stream().map(data.statuses::get)
                    .filter(s -> s != null && data.visible(c.me, s)).collect(Collectors.toList());
            return paged(c, l, s -> s.id, s -> data.statusJson(s, c.me, false), 20, 200);
        });
        post("favorites/create", c -> {
            Status s = data.original(c.status(c.l("id", -1)));
            if (c.me.favorites.contains(s.id)) {
                throw err(403, 139, "You have already favorited this status.");
            }
            data.favorite(c.me, s, true);
            return data.statusJson(s, c.me, false);
        });
        post("favorites/destroy", c -> {
            Status s = data.original(c.status(c.l("id", -1)));
            if (!c.me.favorites.contains(s.id)) {
                throw err(404, 144, "No status found with that ID.");
            }
            data.favorite(c.me, s, false);
            return data.statusJson(s, c.me, false);
        });
        get("saved_searches/list", c -> {
            JsonArray a = new JsonArray();
            data.searches.values().stream().filter(s -> s.userId == c.me.id).forEach(s -> a.add(TwitterData.searchJson(s)));
            return a;
        });
        get("saved_searches/show/:id", c -> TwitterData.searchJson(savedSearch(c)));
        post("saved_searches/create", c -> {
            String q = c.p("query");
            if (q == null || q.isBlank()) {
                throw err(403, 170, "Missing required parameter: query.");
            }
            long mine = data.searches.values().stream().filter(s -> s.userId == c.me.id).count();
            if (mine >= 25 || data.searches.values().stream().anyMatch(s -> s.userId == c.me.id && s.query.equals(q))) {
                throw err(403, 172, "There was an error creating your search.");
            }
            SavedSearch s = new SavedSearch();
            s.id = data.newId();
            s.userId = c.me.id;
            s.query = q;
            s.createdAt = System.currentTimeMillis();
            data.searches.put(s.id, s);
            return TwitterData.searchJson(s);
        });
        post("saved_searches/destroy/:id", c -> {
            SavedSearch s = savedSearch(c);
            data.searches.remove(s.id);
            return TwitterData.searchJson(s);
        });
    }

    private SavedSearch savedSearch(Call c) {
        SavedSearch s = data.searches.get(c.id());
        if (s == null || s.userId != c.me.id) {
            throw err(404, 34, "Sorry, that page does not exist");
        }
        return s;
    }

    private void people() {
        post("friendships/create", c -> {
            User u = c.target();
            if (u.id == c.me.id) {
                throw err(403, 158, "You can't follow yourself.");
            }
            if (u.blocking.contains(c.me.id)) {
                throw err(403, 162, "You have been blocked from following this account at the request of the user.");
            }
            data.follow(c.me, u);
            return data.userJson(u, c.me, false);
        });
        post("friendships/destroy", c -> {
            User u = c.target();
            data.unfollow(c.me, u);
            return data.userJson(u, c.me, false);
        });
        open("friendships/show", c -> {
            User s = c.user("source_id", "source_screen_name", false), t = c.user("target_id", "target_screen_name", true);
            s = s != null ? s : c.me;
            if (s == null) {
                throw err(404, 163, "Could not determine source user.");
            }
            JsonObject r = new JsonObject(), o = new JsonObject();
            r.add("source", relation(s, t, c.me, true));
            r.add("target", relation(t, s, c.me, false));
            o.add("relationship", r);
            return o;
        });
        get("friendships/lookup", c -> {
            JsonArray a = new JsonArray();
            for (User u : lookup(c)) {
                JsonArray con = new JsonArray();
                if (c.me.following.contains(u.id)) {
                    con.add("following");
                }
                if (u.requests.contains(c.me.id)) {
                    con.add("following_requested");
                }
                if (u.following.contains(c.me.id)) {
                    con.add("followed_by");
                }
                if (c.me.blocking.contains(u.id)) {
                    con.add("blocking");
                }
                if (con.size() == 0) {
                    con.add("none");
                }
                JsonObject o = new JsonObject();
                o.addProperty("name", u.name);
                o.addProperty("screen_name", u.screenName);
                o.addProperty("id", u.id);
                o.addProperty("id_str", String.valueOf(u.id));
                o.add("connections", con);
                a.add(o);
            }
            return a;
        });
        get("friendships/incoming", c -> cursored(c, "ids", reversed(c.me.requests), 5000, JsonPrimitive::new));
        open("followers/ids", c -> {
            User u = c.targetOrMe();
            if (!canSeeUser(c.me, u)) {
                throw c.notAuthorized();
            }
            List<Long> ids = reversed(data.users.values()).stream().filter(f -> f.following.contains(u.id)).map(f -> f.id)
                    .collect(Collectors.toList());
            return cursored(c, "ids", ids, 5000, JsonPrimitive::new);
        });
        open("friends/ids", c -> {
            User u = c.targetOrMe();
            if (!canSeeUser(c.me, u)) {
                throw c.notAuthorized();
            }
            return cursored(c, "ids", reversed(u.following), 5000, JsonPrimitive::new);
        });
        open("users/show", c -> data.userJson(c.target(), c.me, true));
        open("users/lookup", c -> {
            List<User> l = lookup(c);
            if (l.isEmpty()) {
                throw err(404, 17, "No user matches for specified terms.");
            }
            return users(c, l);
        });
        get("users/search", c -> {
            String q = String.valueOf(c.p("q")).trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
            int count = c.count(20, 20);
            long page = Math.max(1, c.l("page", 1));
            return users(c, data.users.values().stream().filter(u -> u.screenName.toLowerCase(Locale.ROOT).contains(q)
                    || u.name.toLowerCase(Locale.ROOT).contains(q)).skip(Math.min(1000, (page - 1) * count)).limit(count)
                    .collect(Collectors.toList()));
        });
        get("users/suggestions/:slug", c -> {
            List<String> s = data.suggestions.get(c.arg);
            if (s == null) {
                throw err(404, 34, "Sorry, that page does not exist");
            }
            JsonObject o = new JsonObject();
            o.addProperty("name", s.get(0));
            o.addProperty("slug", c.arg);
            o.addProperty("size", s.size() - 1);
            o.add("users", users(c, s.subList(1, s.size()).stream().map(data::user).collect(Collectors.toList())));
            return o;
        });
        post("users/report_spam", c -> {
            User u = c.target();
            c.me.spam.add(u.id);
            data.block(c.me, u);
            return data.userJson(u, c.me, false);
        });
        post("blocks/create", c -> {
            User u = c.target();
            if (u.id != c.me.id) {
                data.block(c.me, u);
            }
            return data.userJson(u, c.me, false);
        });
        post("blocks/destroy", c -> {
            User u = c.target();
            data.unblock(c.me, u);
            return data.userJson(u, c.me, false);
        });
        get("blocks/ids", c -> cursored(c, "ids", reversed(c.me.blocking), 5000, JsonPrimitive::new));
        get("account/verify_credentials", c -> data.userJson(c.me, c.me, !c.bool("skip_status", false)));
        post("account/update_profile", c -> {
            String[] fields = {"name", "url", "location", "description"};
            int[] max = {20, 100, 30, 160};
            for (int i = 0; i < fields.length; i++) {
                String v = c.p(fields[i]);
                if (v != null && v.codePointCount(0, v.length()) > max[i]) {
                    throw err(403, 120, "Account update failed: " + fields[i] + " is too long (maximum is " + max[i] + " characters).");
                }
            }
            User me = c.me;
            me.name = c.p("name") != null ? c.p("name") : me.name;
            me.url = c.p("url") != null ? c.p("url") : me.url;
            me.location = c.p("location") != null ? c.p("location") : me.location;
            me.description = c.p("description") != null ? c.p("description") : me.description;
            data.event("user_update", me, me, null, me);
            return data.userJson(me, me, true);
        });
        post("account/update_profile_image", c -> {
            byte[] img = c.ex.parts.get("image");
            if (img == null || img.length == 0) {
                throw err(403, 38, "image parameter is missing.");
            }
            String s = new String(img, StandardCharsets.ISO_8859_1).trim();
            if (s.matches("[A-Za-z0-9+/=\\s]+")) {
                img = Base64.getMimeDecoder().decode(s);
            }
            c.me.image = img;
            c.me.imageVersion++;
            data.event("user_update", c.me, c.me, null, c.me);
            return data.userJson(c.me, c.me, true);
        });
    }

    /** users named by user_id or screen_name (comma separated), at most 100, unknown ones left out. */
    private List<User> lookup(Call c) {
        List<User> l = new ArrayList<>();
        for (String id : String.valueOf(c.p("user_id")).split(",")) {
            if (id.trim().matches("\\d+") && data.users.containsKey(Long.parseLong(id.trim()))) {
                l.add(data.users.get(Long.parseLong(id.trim())));
            }
        }
        for (String name : c.p("screen_name") == null ? new String[0] : c.p("screen_name").split(",")) {
            User u = data.user(name.trim());
            if (u != null) {
                l.add(u);
            }
        }
        return l.stream().distinct().limit(100).collect(Collectors.toList());
    }

    private void listsAndMore() {
        get("lists/list", c -> {
            User u = c.targetOrMe();
            JsonArray a = new JsonArray();
            data.lists.values().stream().filter(l -> (l.ownerId == u.id || l.subscribers.contains(u.id)) && listVisible(l, c.me))
                    .forEach(l -> a.add(data.listJson(l, c.me)));
            return a;
        });
        get("lists/subscriptions", c -> {
            User u = c.targetOrMe();
            return cursored(c, "lists", data.lists.values().stream().filter(l -> l.subscribers.contains(u.id) && listVisible(l, c.me))
                    .collect(Collectors.toList()), 20, l -> data.listJson(l, c.me));
        });
        get("lists/memberships", c -> {
            User u = c.targetOrMe();
            return cursored(c, "lists", data.lists.values().stream().filter(l -> l.members.contains(u.id) && listVisible(l, c.me))
                    .collect(Collectors.toList()), 20, l -> data.listJson(l, c.me));
        });
        open("lists/show", c -> data.listJson(c.list(), c.me));
        open("lists/statuses", c -> {
            TwitterList l = c.list();
            boolean rts = c.bool("include_rts", true);
            return timeline(c, s -> l.members.contains(s.userId) && data.visible(c.me, s) && (rts || s.retweetOf < 0), 20, 200);
        });
        open("lists/members", c -> cursored(c, "users", new ArrayList<>(c.list().members), 20,
                id -> data.userJson(data.users.get(id), c.me, !c.bool("skip_status", false))));
        open("lists/subscribers", c -> cursored(c, "users", new ArrayList<>(c.list().subscribers), 20,
                id -> data.userJson(data.users.get(id), c.me, !c.bool("skip_status", false))));
        open("lists/members/show", c -> {
            TwitterList l = c.list();
            User u = c.target();
            if (!l.members.contains(u.id)) {
                throw err(404, 109, "The specified user is not a member of this list.");
            }
            return data.userJson(u, c.me, true);
        });
        post("lists/members/create", c -> {
            TwitterList l = c.ownList();
            User u = c.target();
            if (l.members.add(u.id)) {
                data.event("list_member_added", c.me, u, data.listJson(l, null), c.me, u);
            }
            return data.listJson(l, c.me);
        });
        post("lists/members/destroy", c -> {
            TwitterList l = c.ownList();
            User u = c.target();
            if (l.members.remove(u.id)) {
                data.event("list_member_removed", c.me, u, data.listJson(l, null), c.me, u);
            }
            return data.listJson(l, c.me);
        });
        post("lists/subscribers/create", c -> {
            TwitterList l = c.list();
            User owner = data.users.get(l.ownerId);
            if (l.subscribers.add(c.me.id)) {
                data.event("list_user_subscribed", c.me, owner, data.listJson(l, null), c.me, owner);
            }
            return data.listJson(l, c.me);
        });
        post("lists/subscribers/destroy", c -> {
            TwitterList l = c.list();
            User owner = data.users.get(l.ownerId);
            if (l.subscribers.remove(c.me.id)) {
                data.event("list_user_unsubscribed", c.me, owner, data.listJson(l, null), c.me, owner);
            }
            return data.listJson(l, c.me);
        });
        post("lists/create", c -> {
            String name = c.p("name");
            if (name == null || name.isBlank() || TwitterData.slug(name).isEmpty()) {
                throw err(403, 170, "Missing required parameter: name.");
            }
            TwitterList l = new TwitterList();
            l.id = data.newId();
            l.ownerId = c.me.id;
            l.createdAt = System.currentTimeMillis();
            rename(l, name);
            l.mode = "private".equals(c.p("mode")) ? "private" : "public";
            l.description = c.p("description") != null ? c.p("description") : "";
            data.lists.put(l.id, l);
            data.event("list_created", c.me, c.me, data.listJson(l, null), c.me);
            return data.listJson(l, c.me);
        });
        post("lists/update", c -> {
            TwitterList l = c.ownList();
            if (c.p("name") != null && !TwitterData.slug(c.p("name")).isEmpty()) {
                rename(l, c.p("name"));
            }
            l.mode = c.p("mode") != null ? ("private".equals(c.p("mode")) ? "private" : "public") : l.mode;
            l.description = c.p("description") != null ? c.p("description") : l.description;
            data.event("list_updated", c.me, c.me, data.listJson(l, null), c.me);
            return data.listJson(l, c.me);
        });
        post("lists/destroy", c -> {
            TwitterList l = c.ownList();
            JsonObject o = data.listJson(l, c.me);
            data.lists.remove(l.id);
            data.event("list_destroyed", c.me, c.me, o, c.me);
            return o;
        });
        open("trends/place", c -> {
            TwitterData.Location l = data.locations.get(c.l("id", -1));
            if (l == null) {
                throw err(404, 34, "Sorry, that page does not exist");
            }
            JsonArray trends = new JsonArray(), where = new JsonArray();
            for (String t : l.trends) {
                JsonObject o = new JsonObject();
                String q = URLEncoder.encode(t, StandardCharsets.UTF_8).replace("+", "%20");
                o.addProperty("name", t);
                o.addProperty("query", q);
                o.addProperty("url", "http://twitter.com/search?q=" + q);
                o.add("promoted_content", JsonNull.INSTANCE);
                o.add("events", JsonNull.INSTANCE);
                trends.add(o);
            }
            JsonObject loc = new JsonObject(), o = new JsonObject();
            loc.addProperty("name", l.name);
            loc.addProperty("woeid", l.woeid);
            where.add(loc);
            String now = Instant.now().toString();
            o.add("trends", trends);
            o.addProperty("as_of", now);
            o.addProperty("created_at", now);
            o.add("locations", where);
            JsonArray a = new JsonArray();
            a.add(o);
            return a;
        });
        open("trends/available", c -> {
            JsonArray a = new JsonArray();
            data.locations.values().forEach(l -> a.add(location(l)));
            return a;
        });
        open("help/configuration", c -> data.configuration);
        open("application/rate_limit_status", c -> {
            Set<String> families = c.p("resources") == null ? null : Set.of(c.p("resources").split(","));
            long now = System.currentTimeMillis() / 1000;
            JsonObject res = new JsonObject();
            for (String key : new TreeSet<>(routes.keySet())) {
                String path = key.substring(4), family = path.replaceFirst("/.*", "");
                if (!key.startsWith("GET ") || path.equals("search") || families != null && !families.contains(family)) {
                    continue;
                }
                int limit = LIMIT_180.contains("/" + path) ? 180 : 15;
                long[] w = c.auth == null ? null : data.rates.get(c.auth.credential() + " /" + path);
                boolean fresh = w == null || now >= w[1];
                JsonObject e = new JsonObject();
                e.addProperty("limit", limit);
                e.addProperty("remaining", fresh ? limit : w[0]);
                e.addProperty("reset", fresh ? now + 900 : w[1]);
                if (!res.has(family)) {
                    res.add(family, new JsonObject());
                }
                res.getAsJsonObject(family).add("/" + path, e);
            }
            JsonObject ctx = new JsonObject(), o = new JsonObject();
            ctx.addProperty("access_token", c.me == null ? null : c.auth.credential());
            o.add("rate_limit_context", ctx);
            o.add("resources", res);
            return o;
        });
    }

    /** New name and a slug from it, unique among the owner's lists. */
    private void rename(TwitterList l, String name) {
        String base = TwitterData.slug(name), slug = base;
        for (int i = 1; true; i++) {
            String s = slug;
            if (data.lists.values().stream().noneMatch(o -> o != l && o.ownerId == l.ownerId && o.slug.equals(s))) {
                break;
            }
            slug = base + "-" + i;
        }
        l.name = name;
        l.slug = slug;
    }
}
