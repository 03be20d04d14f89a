/*
 * Stands in for the app maker's own back ends: the check-in registration (registration.example/do_reg.php,
 * settings.example/app.json, purchase.example), the users service (sapi.users-service.example e-mail
 * address, api.users-service.example app status; both OAuth-signed with the Twitter account's token, or the
 * e-mail with the consumer key alone for an account of another service),
 * feedback.example and support.example pages, api.client-service.example (suggestions, channel icons)
 * and api.vendor.example (channel icons); the theme site (themes.example user themes, theme downloads,
 * theme factory; theme links on go.themes.example and themefactory.example); and the channels service
 * api.tweetmixx.com (topics and their tweets, taken from the Twitter stand-in's data). State in memory,
 * back to the seed on reset(); tests read and set the public fields (holding the lock of get()).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.StandInServer.Exchange;

public final class VendorService implements StandInServer.Handler {
    private static final VendorService INSTANCE = new VendorService();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
    private static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]{6}");
    private static final Pattern TOPIC = Pattern.compile("/topics(?:/(\\d+)(/tweets)?)?/?");
    private static final String[][] IMAGES = {{"avatar", "36x36", "48x48", "72x72"}, {"logo", "240x48", "320x48", "480x48"},
            {"background_image", "240x320", "320x480", "480x854"}};
    private static final String SEED = """
            {"settings": {"channels_enabled": true, "ads_enabled": false},
             "themes": [
              {"owner": 1001, "name": "Midnight", "description": "Dark blue with light text",
               "base_color": "#1a237e", "background_color": "#0d1030", "text_color": "#e8eaf6"},
              {"owner": 1001, "name": "Meadow", "description": "Fresh green with a background picture",
               "base_color": "#2e7d32", "background_color": "#f1f8e9", "text_color": "#1b1b1b", "background_image": true},
              {"owner": 1002, "name": "Sunset", "description": "Warm orange",
               "base_color": "#e65100", "background_color": "#fff3e0", "text_color": "#3e2723"}
             ],
             "topics": [
              {"id": 1, "name": "technology", "title": "Technology", "description": "Tech news and gadgets", "category": "news",
               "query": "#android", "droid": {"text_color": "#222222", "link_color": "#1565c0", "bubble_background_color": "#e3f2fd"},
               "actions": [{"type": "follow", "screen_name": "bob", "name": "Bob Sample", "id": 1003},
                           {"type": "tweet", "call_to_action": "Tweet about Android", "tweet": "Reading the #android channel"}],
               "subtopics": [
                {"id": 11, "name": "android", "title": "Android", "description": "All about Android", "category": "news",
                 "query": "#android", "subtopics": []},
                {"id": 12, "name": "photography", "title": "Photography", "description": "Pictures and cameras",
                 "category": "hobby", "query": "#photography", "subtopics": []},
                {"id": 13, "name": "gadgets", "title": "Gadgets", "description": "Nothing tweeted yet", "category": "news",
                 "query": "#gadgets", "subtopics": []}]},
              {"id": 2, "name": "food", "title": "Food & Drink", "description": "Coffee, lunch and more", "category": "lifestyle",
               "query": "#coffee",
               "actions": [{"type": "static_text", "title": "About", "body": "The best places in town"},
                           {"type": "follow_list", "screen_name": "alice", "name": "Tech", "list_name": "tech", "id": 7002}],
               "subtopics": []}
             ]}
            """;

    /** One device's check-ins (keyed by its "bb_pin"). */
    public static final class Registration {
        public String id;
        public int checkIns;
        /** the fields of the last check-in */
        public Map<String, String> fields;
    }

    public static final class Theme {
        public String id, name, description, baseColor, backgroundColor, textColor;
        public long owner;
        public boolean backgroundImage;
    }

    // check-in
    public final Map<String, Registration> registrations = new LinkedHashMap<>();
    /** CALL_HOME_INTERVAL answered to a check-in (minutes) */
    public int callHomeInterval;
    /** settings.example/app.json */
    public JsonObject appSettings;
    // users service: the status answer and the stored addresses (Twitter user id -> e-mail)
    public String statusMessage;
    public int statusCode;
    public boolean webViewEnabled;
    public String webViewUrl;
    public final Map<String, String> emails = new LinkedHashMap<>();
    /** suggestions posted to api.client-service.example/suggest/ (path and form fields) */
    public final List<Map<String, String>> suggestions = new ArrayList<>();
    public final Map<String, Theme> themes = new LinkedHashMap<>();
    /**
     * Channel topics as served, plus "query" (a word, #hashtag or from:screen_name choosing the tweets) and
     * an optional "droid" object of theme colours; call channelsChanged() after a change.
     */
    public JsonArray topics;
    public long channelsModified;
    private int nextTheme;

    private VendorService() {
        reset();
    }

    public static VendorService get() {
        return INSTANCE;
    }

    public synchronized void reset() {
        JsonObject seed = JsonParser.parseString(SEED).getAsJsonObject();
        registrations.clear();
        callHomeInterval = 240;
        appSettings = seed.getAsJsonObject("settings");
        statusMessage = "";
        statusCode = 0;
        webViewEnabled = false;
        webViewUrl = "";
        emails.clear();
        suggestions.clear();
        themes.clear();
        nextTheme = 101;
        for (JsonElement e : seed.getAsJsonArray("themes")) {
            JsonObject o = e.getAsJsonObject();
            addTheme(o.get("owner").getAsLong(), o.get("name").getAsString(), o.get("description").getAsString(),
                    o.get("base_color").getAsString(), o.get("background_color").getAsString(), o.get("text_color").getAsString())
                    .backgroundImage = o.has("background_image");
        }
        topics = seed.getAsJsonArray("topics");
        channelsChanged();
    }

    public synchronized Theme addTheme(long owner, String name, String description, String base, String background, String text) {
        Theme t = new Theme();
        t.id = String.valueOf(nextTheme++);
        t.owner = owner;
        t.name = name;
        t.description = description;
        t.baseColor = base;
        t.backgroundColor = background;
        t.textColor = text;
        themes.put(t.id, t);
        return t;
    }

    public synchronized void channelsChanged() {
        channelsModified = System.currentTimeMillis() / 1000 * 1000;
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        switch (ex.host) {
        case "registration.example" -> checkIn(ex);
        case "settings.example" -> {
            synchronized (this) {
                if (ex.path.equals("/app.json")) {
                    ex.json(200, appSettings);
                    return;
                }
            }
            notFound(ex);
        }
        case "purchase.example" -> purchase(ex);
        case "api.users-service.example", "sapi.users-service.example" -> users(ex);
        case "feedback.example" -> page(ex, "Feedback", "Tell us what you think: write to feedback@feedback.example.");
        case "support.example" -> page(ex, "Support", "Answers to common questions and help with your account.");
        case "api.client-service.example", "api.vendor.example" -> clientService(ex);
        case "api.tweetmixx.com" -> channels(ex);
        default -> themes(ex);
        }
    }

    // ---- check-in ---------------------------------------------------------------------------

    private void checkIn(Exchange ex) throws IOException {
        String pin = ex.param("bb_pin");
        if (!ex.path.equals("/do_reg.php") || !ex.method.equals("POST")) {
            notFound(ex);
            return;
        }
        if (pin == null || pin.isBlank() || ex.param("twitter_user") == null) {
            ex.send(400, "application/json", "{\"error\":\"bb_pin and twitter_user are required\"}");
            return;
        }
        JsonObject out = new JsonObject();
        synchronized (this) {
            Registration r = registrations.get(pin);
            if (r == null) {
                r = new Registration();
                r.id = "REG-" + (registrations.size() + 1);
                registrations.put(pin, r);
            }
            r.checkIns++;
            r.fields = new LinkedHashMap<>();
            for (String[] p : ex.form) {
                r.fields.put(p[0], p[1]);
            }
            out.addProperty("REGISTRATION_ID", r.id);
            out.addProperty("CHECKIN_COUNT", String.valueOf(r.checkIns));
            out.addProperty("CALL_HOME_INTERVAL", String.valueOf(callHomeInterval));
        }
        // ad targeting "||key=>value||..." from what the device told; keywords end with "," (the app appends to them)
        StringBuilder ad = new StringBuilder();
        for (String k : new String[] {"country", "language", "carrier", "zip", "model"}) {
            ad.append("||").append(k).append("=>").append(adValue(ex.param(k)));
        }
        ad.append("||keywords=>").append(adValue(ex.param("theme"))).append(ex.param("theme") == null ? "" : ",")
                .append("true".equals(ex.param("pro")) ? "pro," : "");
        out.addProperty("AD_INFO", ad.toString());
        ex.json(200, out);
    }

    private static String adValue(String s) {
        return s == null || s.equals("unknown") ? "" : s.replace("|", "").replace("=>", "").toLowerCase(Locale.ROOT);
    }

    private void purchase(Exchange ex) throws IOException {
        if (!ex.path.equals("/android/purchase.php")) {
            notFound(ex);
            return;
        }
        String pin = String.valueOf(ex.param("bb_pin"));
        Registration r;
        synchronized (this) {
            r = registrations.get(pin);
        }
        page(ex, "Upgrade to Pro", "Device " + pin + (r == null ? " has not checked in." : " is registered as " + r.id + ".")
                + " The Pro upgrade is bought through the app store; nothing can be bought on this page.");
    }

    // ---- users service ------------------------------------------------------------------------

    private void users(Exchange ex) throws IOException {
        Matcher status = Pattern.compile("/twitterclient/v1/status/(\\w+)").matcher(ex.path);
        Matcher user = Pattern.compile("/users/v1/(\\d+)").matcher(ex.path);
        boolean api = ex.host.startsWith("api.");
        if (!ex.secure || !(api ? status.matches() && ex.method.equals("GET") : user.matches() && ex.method.equals("POST"))) {
            notFound(ex);
            return;
        }
        String uid = signedUser(ex, api ? null : user.group(1));
        if (uid == null) {
            ex.send(401, "application/json", "{\"error\":\"Could not authenticate you\"}");
            return;
        }
        JsonObject out = new JsonObject();
        synchronized (this) {
            if (api) {
                out.addProperty("app", status.group(1));
                out.addProperty("status", statusMessage);
                out.addProperty("code", statusCode);
                out.addProperty("webViewEnabled", webViewEnabled);
                out.addProperty("webViewUrl", webViewUrl);
            } else {
                String email = ex.param("email");
                if (!user.group(1).equals(uid)) {
                    ex.send(403, "application/json", "{\"error\":\"Not your user\"}");
                    return;
                }
                if (email == null || !EMAIL.matcher(email.trim()).matches()) {
                    ex.send(400, "application/json", "{\"error\":\"Invalid e-mail address\"}");
                    return;
                }
                emails.put(uid, email.trim());
                out.addProperty("id", uid);
                out.addProperty("email", email.trim());
                out.addProperty("screenName", ex.param("screenName"));
            }
        }
        ex.json(200, out);
    }

    /**
     * The Twitter user id of a valid OAuth signature made with an access token of the Twitter stand-in, or pathUser
     * for a valid signature of the consumer alone (no token); else null.
     */
    private static String signedUser(Exchange ex, String pathUser) {
        Map<String, String> o = OAuth.header(ex.header("Authorization"));
        TwitterData d = StandInServer.twitter();
        synchronized (d) {
            String[] consumer = o == null ? null : d.consumers.get(o.get("oauth_consumer_key"));
            String tok = o == null ? null : o.get("oauth_token");
            TwitterData.Token t = tok == null || tok.isEmpty() ? null : d.tokens.get(tok);
            long ts;
            try {
                ts = Long.parseLong(String.valueOf(o == null ? null : o.get("oauth_timestamp")));
            } catch (NumberFormatException e) {
                ts = 0;
            }
            boolean tokenOk = t == null ? (tok == null || tok.isEmpty()) && pathUser != null
                    : t.access && t.consumer.equals(o.get("oauth_consumer_key"));
            if (consumer == null || !tokenOk || Math.abs(ts - System.currentTimeMillis() / 1000) > 300
                    || !OAuth.verify(ex, o, consumer[0], t == null ? "" : t.secret)) {
                return null;
            }
            return t == null ? pathUser : String.valueOf(t.userId);
        }
    }

    // ---- client service: suggestions and channel icons -----------------------------------------

    private void clientService(Exchange ex) throws IOException {
        if (ex.path.startsWith("/tweetupintro/channels/") && ex.path.endsWith(".png")) {
            ex.send(200, "image/png", png(48, 48, ex.path));
        } else if (ex.host.startsWith("api.client-service") && ex.method.equals("POST")
                && (ex.path.equals("/suggest/") || ex.path.equals("/suggest/channel_feedback.php"))) {
            Map<String, String> s = new LinkedHashMap<>();
            s.put("path", ex.path);
            for (String[] p : ex.form) {
                s.put(p[0], p[1]);
            }
            synchronized (this) {
                suggestions.add(s);
            }
            ex.send(200, "text/plain", "OK");
        } else {
            notFound(ex);
        }
    }

    // ---- themes -------------------------------------------------------------------------------

    private void themes(Exchange ex) throws IOException {
        String[] p = ex.path.replaceAll("^/+|/+$", "").split("/");
        String last = p[p.length - 1].replaceFirst("\\.png$", "");
        synchronized (this) {
            Theme t = themes.get(last);
            if (!ex.host.equals("themes.example")) {
                // theme links: go.themes.example/<id>, themefactory.example/<id>
                if (t != null) {
                    ex.json(200, themeJson(t, true));
                } else {
                    notFound(ex);
                }
            } else if (p.length == 2 && p[0].equals("u")) {
                JsonArray own = new JsonArray();
                for (Theme x : themes.values()) {
                    if (String.valueOf(x.owner).equals(p[1])) {
                        own.add(themeJson(x, false));
                    }
                }
                JsonObject o = new JsonObject();
                o.add("own", own);
                ex.json(200, o);
            } else if (p.length == 2 && p[0].equals("get") && t != null) {
                ex.json(200, themeJson(t, true));
            } else if (p.length == 2 && p[0].equals("icon") && t != null) {
                ex.send(200, "image/png", png(72, 72, t.baseColor));
            } else if (p.length == 2 && p[0].equals("bg") && t != null && t.backgroundImage) {
                ex.send(200, "image/png", png(320, 480, t.backgroundColor));
            } else if (p[0].equals("factory")) {
                factory(ex);
            } else {
                notFound(ex);
            }
        }
    }

    /** The list entry (ThemeAdapter) or the download (InstallThemeDialog) of a theme. */
    private static JsonObject themeJson(Theme t, boolean download) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("name", t.name);
        o.addProperty("description", t.description);
        if (download) {
            o.addProperty("base_color", t.baseColor);
            o.addProperty("background_color", t.backgroundColor);
            o.addProperty("text_color", t.textColor);
            if (t.backgroundImage) {
                o.addProperty("background_image", "http://themes.example/bg/" + t.id + ".png");
            }
        } else {
            o.addProperty("remote_icon", "http://themes.example/icon/" + t.id + ".png");
            o.addProperty("display_icon", "http://themes.example/icon/" + t.id + ".png");
        }
        return o;
    }

    /** The theme factory: lists the themes with their links; a POST of the form makes a theme. */
    private void factory(Exchange ex) throws IOException {
        StringBuilder b = new StringBuilder();
        if (ex.method.equals("POST")) {
            String name = ex.param("name"), owner = ex.param("user_id");
            String[] colors = {ex.param("base_color"), ex.param("background_color"), ex.param("text_color")};
            boolean ok = name != null && !name.isBlank() && owner != null && owner.matches("\\d+");
            for (String c : colors) {
                ok &= c != null && COLOR.matcher(c).matches();
            }
            if (!ok) {
                ex.send(400, "text/html", "<html><body><p>Give a name, your user id and three colours as #rrggbb.</p></body></html>");
                return;
            }
            Theme t = addTheme(Long.parseLong(owner), name.trim(), String.valueOf(ex.param("description")), colors[0], colors[1], colors[2]);
            b.append("<p>Theme ").append(html(t.name)).append(" made: <a href=\"http://go.themes.example/").append(t.id)
                    .append("\">install it</a>.</p>");
        }
        b.append("<ul>");
        for (Theme t : themes.values()) {
            b.append("<li><a href=\"http://go.themes.example/").append(t.id).append("\">").append(html(t.name)).append("</a> ")
                    .append(html(t.description)).append("</li>");
        }
        b.append("</ul><form method=\"post\" action=\"/factory\">Name <input name=\"name\"> Description <input name=\"description\">"
                + " User id <input name=\"user_id\"> Base <input name=\"base_color\"> Background <input name=\"background_color\">"
                + " Text <input name=\"text_color\"> <input type=\"submit\" value=\"Make theme\"></form>");
        page(ex, "Theme factory", b.toString());
    }

    // ---- channels -----------------------------------------------------------------------------

    private void channels(Exchange ex) throws IOException {
        Matcher m = TOPIC.matcher(ex.path);
        if (!m.matches() || !ex.method.equals("GET")) {
            if (ex.path.startsWith("/images/") && ex.path.endsWith(".png")) {
                String[] size = ex.path.replaceAll(".*_(\\d+x\\d+)\\.png$", "$1").split("x");
                ex.send(200, "image/png", png(size.length == 2 ? Integer.parseInt(size[0]) : 48,
                        size.length == 2 ? Integer.parseInt(size[1]) : 48, ex.path));
            } else {
                notFound(ex);
            }
            return;
        }
        TwitterData data = StandInServer.twitter();
        JsonArray out = new JsonArray();
        long modified;
        synchronized (data) {
            synchronized (this) {
                JsonObject topic = m.group(1) == null ? null : find(topics, Integer.parseInt(m.group(1)));
                if (m.group(1) != null && topic == null) {
                    // the tweets of an unknown channel are answered as the app checks for them
                    ex.send(m.group(2) != null ? 200 : 404, "application/json", "{\"error\":\"Not found\"}");
                    return;
                }
                if (m.group(2) != null) {
                    int page = (int) Math.max(1, number(ex.param("page")));
                    List<TwitterData.Status> tweets = tweets(data, topic.get("query").getAsString());
                    for (int i = (page - 1) * 20; i < Math.min(page * 20, tweets.size()); i++) {
                        out.add(data.statusJson(tweets.get(i), null, false));
                    }
                    ex.json(200, out);
                    return;
                }
                modified = channelsModified;
                for (JsonElement t : topic == null ? topics : List.of(topic)) {
                    out.add(topicJson(data, t.getAsJsonObject()));
                    modified = Math.max(modified, newest(data, t.getAsJsonObject()));
                }
            }
        }
        long since = ifModifiedSince(ex.header("If-Modified-Since"));
        ex.he.getResponseHeaders().set("Last-Modified", rfc1123(modified));
        if (since >= 0 && modified / 1000 <= since / 1000) {
            ex.send(304, "application/json", new byte[0]);
        } else {
            ex.json(200, out);
        }
    }

    private static JsonObject find(JsonArray list, int id) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            JsonObject f = o.get("id").getAsInt() == id ? o : find(o.getAsJsonArray("subtopics"), id);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The public tweets of a channel query, newest first. */
    private static List<TwitterData.Status> tweets(TwitterData data, String query) {
        List<TwitterData.Status> all = data.statuses();
        List<TwitterData.Status> out = new ArrayList<>();
        String q = query.toLowerCase(Locale.ROOT);
        for (int i = all.size() - 1; i >= 0; i--) {
            TwitterData.Status s = all.get(i);
            boolean match = q.startsWith("from:") ? data.user(s.userId).screenName.equalsIgnoreCase(q.substring(5))
                    : s.text.toLowerCase(Locale.ROOT).contains(q);
            if (match && data.canSee(null, s)) {
                out.add(s);
            }
        }
        return out;
    }

    /** A topic as served: the stored fields without "query", tweet_count, and its "droid" theme with image URLs. */
    private JsonObject topicJson(TwitterData data, JsonObject t) {
        JsonObject o = t.deepCopy();
        o.remove("query");
        int id = t.get("id").getAsInt();
        o.addProperty("tweet_count", tweets(data, t.get("query").getAsString()).size());
        JsonObject theme = new JsonObject();
        theme.addProperty("version", String.valueOf(channelsModified / 1000));
        theme.addProperty("text_color", "#333333");
        theme.addProperty("link_color", "#0b5394");
        theme.addProperty("small_text_color", "#888888");
        theme.addProperty("value_transparency", "90");
        theme.addProperty("bubble_background_color", "#ffffff");
        theme.addProperty("use_bubble_layout", true);
        theme.addProperty("bubble_stroke_color", "#cccccc");
        if (t.has("droid")) {
            t.getAsJsonObject("droid").entrySet().forEach(e -> theme.add(e.getKey(), e.getValue()));
        }
        for (String[] kind : IMAGES) {
            for (int i = 1; i < kind.length; i++) {
                String key = kind[0] + "_" + kind[i];
                theme.addProperty(key, "http://api.tweetmixx.com/images/" + id + "/" + key + ".png");
            }
        }
        o.add("droid", theme);
        if (!o.has("actions")) {
            o.add("actions", new JsonArray());
        }
        JsonArray subs = new JsonArray();
        for (JsonElement s : t.getAsJsonArray("subtopics")) {
            subs.add(topicJson(data, s.getAsJsonObject()));
        }
        o.add("subtopics", subs);
        return o;
    }

    /** The time of the newest tweet of a topic and its subtopics (their tweet counts change with it). */
    private static long newest(TwitterData data, JsonObject o) {
        long n = tweets(data, o.get("query").getAsString()).stream().mapToLong(s -> s.createdAt).max().orElse(0);
        for (JsonElement s : o.getAsJsonArray("subtopics")) {
            n = Math.max(n, newest(data, s.getAsJsonObject()));
        }
        return n;
    }

    private static long ifModifiedSince(String h) {
        if (h == null) {
            return -1;
        }
        // RFC 1123, and the form the app sends ("EEE, dd-MMM-yy HH:mm:ss zzz")
        for (String f : new String[] {"EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd-MMM-yy HH:mm:ss zzz"}) {
            try {
                return new SimpleDateFormat(f, Locale.US).parse(h.trim()).getTime();
            } catch (ParseException e) {
                // next form
            }
        }
        return -1;
    }

    private static String rfc1123(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return f.format(new java.util.Date(millis));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static long number(String s) {
        try {
            return s == null ? 1 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static void notFound(Exchange ex) throws IOException {
        ex.send(404, "text/html", "<html><body>Page not found</body></html>");
    }

    private static void page(Exchange ex, String title, String body) throws IOException {
        ex.send(200, "text/html", "<html><head><title>" + html(title) + "</title></head><body><h1>" + html(title) + "</h1>"
                + (body.startsWith("<") ? body : "<p>" + html(body) + "</p>") + "</body></html>");
    }

    static String html(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A PNG of the given size in a colour given as "#rrggbb", else taken from the text. */
    static byte[] png(int w, int h, String colour) {
        int rgb = COLOR.matcher(colour).matches() ? Integer.parseInt(colour.substring(1), 16) : colour.hashCode() * 0x9E3779B1 >>> 8;
        BufferedImage img = new BufferedImage(Math.min(w, 1024), Math.min(h, 1024), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
