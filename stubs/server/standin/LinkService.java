/*
 * Stands in for the link shorteners (bit.ly v3 API at api.bitly.com with the test login bitlyuser /
 * key bitlykey, tinyurl.com api-create, goo.gl through www.googleapis.com/urlshortener) and the
 * long-tweet services (TwitLonger at www.twitlonger.com with tl.gd links, tmi.me, tweetshrink.com).
 * Short links are kept in memory and redirect (301) on GET; long posts are kept and read back
 * through each service's API and read page.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer.Exchange;

final class LinkService implements StandInServer.Handler {
    static final String BITLY_LOGIN = "bitlyuser", BITLY_KEY = "bitlykey";
    private static final String[] HOST_NAMES = {"api.bitly.com", "bit.ly", "tinyurl.com", "www.googleapis.com", "goo.gl",
            "www.twitlonger.com", "tl.gd", "tmi.me", "tweetshrink.com"};
    private static final Pattern LONG_URL = Pattern.compile("https?://[^\\s/?#]+\\.[^\\s/?#]+\\S*", Pattern.CASE_INSENSITIVE);
    private static final Pattern ID_PATH = Pattern.compile("/(?:api_read/|show/|api/get/)?([A-Za-z0-9]+)");
    private static final int TWEET = 140;
    /** Words TweetShrink writes shorter (lower case -> abbreviation). */
    private static final Map<String, String> SHRINK = Map.ofEntries(Map.entry("you", "u"), Map.entry("your", "ur"),
            Map.entry("you're", "ur"), Map.entry("are", "r"), Map.entry("to", "2"), Map.entry("too", "2"), Map.entry("for", "4"),
            Map.entry("and", "&"), Map.entry("at", "@"), Map.entry("be", "b"), Map.entry("see", "c"), Map.entry("why", "y"),
            Map.entry("because", "b/c"), Map.entry("before", "b4"), Map.entry("great", "gr8"), Map.entry("later", "l8r"),
            Map.entry("tonight", "2nite"), Map.entry("today", "2day"), Map.entry("tomorrow", "2moro"), Map.entry("with", "w/"),
            Map.entry("without", "w/o"), Map.entry("people", "ppl"), Map.entry("please", "pls"), Map.entry("thanks", "thx"),
            Map.entry("about", "abt"), Map.entry("message", "msg"), Map.entry("really", "rly"), Map.entry("through", "thru"),
            Map.entry("okay", "ok"), Map.entry("favorite", "fav"), Map.entry("information", "info"), Map.entry("something", "sth"));

    /** A long text kept by TwitLonger or TMI. */
    static final class Post {
        String id, user, text, tweetId, inReply, inReplyUser, created;
    }

    /** "host/code" -> long URL, and "host long URL" -> code (a long URL keeps its code). */
    private final Map<String, String> links = new ConcurrentHashMap<>(), codes = new ConcurrentHashMap<>();
    /** "tl.gd/id" or "tmi.me/id" -> post. */
    private final Map<String, Post> posts = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();

    void register(Map<String, StandInServer.Handler> hosts) {
        for (String h : HOST_NAMES) {
            hosts.put(h, this);
        }
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** XML/HTML text and attribute escaping. */
    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String route = ex.method + " " + ex.host + ex.path;
        switch (route) {
            case "GET api.bitly.com/v3/shorten":
            case "GET api.bitly.com/v3/validate":
                bitly(ex, route.endsWith("validate"));
                return;
            case "GET tinyurl.com/api-create.php":
                String url = ex.param("url");
                if (url == null || !LONG_URL.matcher(url).matches()) {
                    ex.send(400, "text/plain", "Error");
                } else {
                    ex.send(200, "text/plain", shorten("tinyurl.com", url));
                }
                return;
            case "POST www.googleapis.com/urlshortener/v1/url":
                googl(ex);
                return;
            case "POST www.twitlonger.com/api_post":
            case "POST www.twitlonger.com/api_set_id":
                twitlonger(ex, route.endsWith("api_post"));
                return;
            case "POST tmi.me/api/post":
                tmi(ex);
                return;
            case "POST tweetshrink.com/shrink":
                shrink(ex);
                return;
            default:
        }
        Matcher m = ID_PATH.matcher(ex.path);
        if (!ex.method.equals("GET") || !m.matches()) {
            ex.send(404, "text/plain", "Not found");
            return;
        }
        String id = m.group(1);
        switch (ex.host) {
            case "tl.gd":
                ex.redirect(301, "http://www.twitlonger.com/show/" + id);
                return;
            case "www.twitlonger.com":
            case "tmi.me":
                read(ex, ex.host.equals("tmi.me") ? "tmi.me/" + id : "tl.gd/" + id);
                return;
            default:
                String to = links.get(ex.host + "/" + id);
                if (to == null) {
                    ex.send(404, "text/plain", "Not found");
                } else {
                    ex.redirect(301, to);
                }
        }
    }

    /** The short URL of this host for the long URL (the same one each time). */
    private String shorten(String host, String longUrl) {
        String code = codes.computeIfAbsent(host + " " + longUrl, k -> {
            String c = Integer.toString(60466176 + seq.incrementAndGet(), 36);
            links.put(host + "/" + c, longUrl);
            return c;
        });
        return "http://" + host + "/" + code;
    }

    /** bit.ly v3 (format json): status_code 200 with data, or status_code 500 and data [] as the service answered. */
    private void bitly(Exchange ex, boolean validate) throws IOException {
        String login = ex.param("login"), key = ex.param("apiKey"), status = null;
        JsonObject data = new JsonObject();
        if (empty(login)) {
            status = "MISSING_ARG_LOGIN";
        } else if (empty(key)) {
            status = "MISSING_ARG_APIKEY";
        } else if (!login.equals(BITLY_LOGIN)) {
            status = "INVALID_LOGIN";
        } else if (!key.equals(BITLY_KEY)) {
            status = "INVALID_APIKEY";
        } else if (validate) {
            data.addProperty("valid", BITLY_LOGIN.equals(ex.param("x_login")) && BITLY_KEY.equals(ex.param("x_apiKey")) ? 1 : 0);
        } else {
            String longUrl = ex.param("longUrl");
            if (empty(longUrl)) {
                status = "MISSING_ARG_URI";
            } else if (!LONG_URL.matcher(longUrl).matches()) {
                status = "INVALID_URI";
            } else {
                boolean known = codes.containsKey("bit.ly " + longUrl);
                String shortUrl = shorten("bit.ly", longUrl);
                data.addProperty("long_url", longUrl);
                data.addProperty("url", shortUrl);
                data.addProperty("hash", shortUrl.substring(shortUrl.lastIndexOf('/') + 1));
                data.addProperty("global_hash", shortUrl.substring(shortUrl.lastIndexOf('/') + 1));
                data.addProperty("new_hash", known ? 0 : 1);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("status_code", status == null ? 200 : 500);
        o.addProperty("status_txt", status == null ? "OK" : status);
        o.add("data", status == null ? data : new JsonArray());
        ex.json(200, o);
    }

    /** goo.gl insert: JSON body {"longUrl"} -> {"kind", "id", "longUrl"}. */
    private void googl(Exchange ex) throws IOException {
        String longUrl = null;
        try {
            JsonElement e = JsonParser.parseString(new String(ex.body, StandardCharsets.UTF_8));
            longUrl = e.getAsJsonObject().get("longUrl").getAsString();
        } catch (RuntimeException e) {
            // answered as invalid below
        }
        JsonObject o = new JsonObject();
        if (longUrl == null || !LONG_URL.matcher(longUrl).matches()) {
            JsonObject err = new JsonObject(), detail = new JsonObject();
            detail.addProperty("domain", "global");
            detail.addProperty("reason", longUrl == null ? "required" : "invalid");
            detail.addProperty("message", longUrl == null ? "Required" : "Invalid Value");
            detail.addProperty("locationType", "parameter");
            detail.addProperty("location", "resource.longUrl");
            JsonArray errors = new JsonArray();
            errors.add(detail);
            err.add("errors", errors);
            err.addProperty("code", 400);
            err.addProperty("message", detail.get("message").getAsString());
            o.add("error", err);
            ex.json(400, o);
            return;
        }
        o.addProperty("kind", "urlshortener#url");
        o.addProperty("id", shorten("goo.gl", longUrl));
        o.addProperty("longUrl", longUrl);
        ex.json(200, o);
    }

    /** The text cut at a word to fit a tweet together with sep and the link (the text itself when it fits). */
    static String teaser(String text, String sep, String link) {
        if (text.length() <= TWEET) {
            return text;
        }
        String cut = text.substring(0, TWEET - sep.length() - link.length());
        int space = cut.lastIndexOf(' ');
        if (space > cut.length() / 2) {
            cut = cut.substring(0, space);
        } else if (Character.isHighSurrogate(cut.charAt(cut.length() - 1))) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut.trim() + sep + link;
    }

    private Post post(Exchange ex, String host) {
        Post p = new Post();
        p.id = Integer.toString(1679616 + seq.incrementAndGet(), 36);
        p.user = ex.param("username");
        p.text = ex.param("message");
        p.inReply = ex.param("in_reply");
        p.inReplyUser = ex.param("in_reply_user");
        p.created = Instant.now().toString();
        posts.put(host + "/" + p.id, p);
        return p;
    }

    private static String xml(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<twitlonger>" + body + "</twitlonger>";
    }

    /** TwitLonger api_post (-> post id and the tweet to send) and api_set_id (the id of that tweet). */
    private void twitlonger(Exchange ex, boolean create) throws IOException {
        String error = null;
        Post p = null;
        if (empty(ex.param("application")) || empty(ex.param("api_key"))) {
            error = "Missing application or api_key";
        } else if (create && (empty(ex.param("username")) || empty(ex.param("message")))) {
            error = "Missing username or message";
        } else if (create) {
            p = post(ex, "tl.gd");
        } else if ((p = posts.get("tl.gd/" + ex.param("message_id"))) == null) {
            error = "Message not found";
        } else if (empty(ex.param("twitter_id")) || !ex.param("twitter_id").matches("\\d+")) {
            error = "Invalid twitter_id";
        } else {
            p.tweetId = ex.param("twitter_id");
        }
        if (error != null) {
            ex.send(200, "text/xml", xml("<error>" + esc(error) + "</error>"));
            return;
        }
        String link = "http://tl.gd/" + p.id;
        ex.send(200, "text/xml", xml("<post><id>" + p.id + "</id><link>" + link + "</link><short>" + link + "</short>"
                + (create ? "<content>" + esc(teaser(p.text, " (cont) ", link)) + "</content>" : "<twitter_id>" + p.tweetId + "</twitter_id>")
                + "</post>"));
    }

    /** TMI: api/post -> JSON {id, text (the tweet to send), url}. */
    private void tmi(Exchange ex) throws IOException {
        JsonObject o = new JsonObject();
        if (empty(ex.param("username")) || empty(ex.param("message"))) {
            o.addProperty("error", "Missing username or message");
            ex.json(400, o);
            return;
        }
        Post p = post(ex, "tmi.me");
        String link = "http://tmi.me/" + p.id;
        o.addProperty("id", p.id);
        o.addProperty("text", teaser(p.text, "... ", link));
        o.addProperty("url", link);
        ex.json(200, o);
    }

    /** TwitLonger api_read XML, TMI api/get JSON, or the HTML read page of a kept post. */
    private void read(Exchange ex, String key) throws IOException {
        Post p = posts.get(key);
        boolean api = ex.path.startsWith("/api");
        if (ex.host.equals("tmi.me") && api) {
            JsonObject o = new JsonObject();
            if (p == null) {
                o.addProperty("error", "Not found");
                ex.json(404, o);
                return;
            }
            o.addProperty("id", p.id);
            o.addProperty("text", p.text);
            o.addProperty("username", p.user);
            o.addProperty("in_reply", p.inReply);
            o.addProperty("created_at", p.created);
            ex.json(200, o);
        } else if (api) {
            ex.send(200, "text/xml", xml(p == null ? "<error>Message not found</error>" : "<post><id>" + p.id + "</id><link>http://tl.gd/"
                    + p.id + "</link><user>" + esc(p.user) + "</user><content>" + esc(p.text) + "</content></post>"));
        } else if (p == null) {
            ex.send(404, "text/html", "<html><body>Not found</body></html>");
        } else {
            ex.send(200, "text/html", "<html><head><title>" + esc(p.user) + "</title></head><body><p><b>@" + esc(p.user) + "</b></p><p>"
                    + esc(p.text) + "</p><p>" + p.created + "</p></body></html>");
        }
    }

    /** TweetShrink: the text with common words abbreviated; difference = characters saved. */
    private void shrink(Exchange ex) throws IOException {
        String text = ex.param("text");
        JsonObject o = new JsonObject();
        if (empty(text)) {
            o.addProperty("error", "No text");
            ex.json(400, o);
            return;
        }
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile("(\\S+)(\\s*)").matcher(text.trim().replaceAll("\\s+", " "));
        while (m.find()) {
            String w = m.group(1);
            Matcher parts = Pattern.compile("^(\\p{Punct}*)([\\p{L}']+)(\\p{Punct}*)$").matcher(w);
            if (parts.matches() && !w.startsWith("@") && !w.startsWith("#") && SHRINK.containsKey(parts.group(2).toLowerCase())) {
                String s = SHRINK.get(parts.group(2).toLowerCase());
                if (Character.isUpperCase(parts.group(2).charAt(0))) {
                    s = s.substring(0, 1).toUpperCase() + s.substring(1);
                }
                w = parts.group(1) + s + parts.group(3);
            }
            sb.append(w).append(m.group(2));
        }
        o.addProperty("difference", text.length() - sb.length());
        o.addProperty("text", sb.toString());
        ex.json(200, o);
    }
}
