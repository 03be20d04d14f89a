/*
 * Stands in for the photo and video hosts the app uploads to: mypict.me (JSON reply), twitpic.com,
 * twitgoo.com and yfrog.com (photos and videos, XML <rsp stat="ok"><mediaurl>), posterous.com, vid.ly,
 * tweetphotoapi.com and twitvid.com (video uploads, XML as each parser reads) and the Plixi/Lockerz API
 * at api.plixi.com (photo metadata by URL, delete, image by URL). Each upload is checked (OAuth Echo
 * headers verified against the stand-in Twitter's consumers and tokens, or the Twitter user name and
 * password), kept in memory and served back as bytes by GET of its media URL (and the hosts' preview
 * URLs that name its id, e.g. twitpic.com/show/large/<id>, yfrog.com/<id>:iphone,
 * mypict.me/getthumb.php?id=<id>). Also img.youtube.com: the thumbnails of the videos that tweets link to.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer.Exchange;
import standin.TwitterData.Token;
import standin.TwitterData.User;

final class MediaService implements StandInServer.Handler {
    private static final String[] HOST_NAMES = {"mypict.me", "twitpic.com", "www.twitpic.com", "twitgoo.com", "yfrog.com",
            "posterous.com", "api.vid.ly", "vid.ly", "tweetphotoapi.com", "tweetphoto.com", "im.twitvid.com", "twitvid.com",
            "api.plixi.com", "img.youtube.com"};
    private static final Pattern YOUTUBE_THUMB = Pattern.compile("/vi/([\\w-]+)/(\\w+)\\.jpg");
    private static final Pattern ECHO_PROVIDER = Pattern.compile("https://api\\.twitter\\.com/1(\\.1)?/account/verify_credentials\\.(json|xml)");

    static final class Media {
        String id, url, owner, message, type;
        byte[] data;
    }

    /** A refused request: HTTP status, the service's error code and message. */
    static final class Refused extends Exception {
        final int status, code;

        Refused(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** id -> upload (ids are unique over all hosts). */
    private final Map<String, Media> media = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();

    void register(Map<String, StandInServer.Handler> hosts) {
        for (String h : HOST_NAMES) {
            hosts.put(h, this);
        }
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String host = ex.host.startsWith("www.") ? ex.host.substring(4) : ex.host;
        try {
            if (host.equals("api.plixi.com")) {
                plixi(ex);
                return;
            }
            if (host.equals("img.youtube.com")) {
                youtubeThumbnail(ex);
                return;
            }
            if (ex.method.equals("GET")) {
                Media m = find(host, ex);
                if (m == null) {
                    ex.send(404, "text/plain", "Not found");
                } else {
                    ex.send(200, m.type, m.data);
                }
                return;
            }
            String echoUrl = ex.header("X-Auth-Service-Provider"), echoAuth = ex.header("X-Verify-Credentials-Authorization");
            Media m;
            switch (ex.method + " " + host + ex.path) {
                case "POST mypict.me/uploader_auth.php":
                    m = store(ex, "pic", echo(echoUrl, echoAuth), "mypict.me", ex.param("tweet"), false);
                    JsonObject o = new JsonObject();
                    o.addProperty("status", "ok");
                    o.addProperty("id", m.id);
                    o.addProperty("url", m.url);
                    ex.json(200, o);
                    return;
                case "POST twitpic.com/api/upload":
                case "POST twitgoo.com/api/upload":
                    m = store(ex, "media", user(ex, echoUrl, echoAuth), host, ex.param("message"), false);
                    break;
                case "POST yfrog.com/api/upload":
                    m = store(ex, "media", user(ex, null, null), host, ex.param("message"), true);
                    break;
                case "POST yfrog.com/api/xauth_upload":
                case "POST posterous.com/api2/upload.xml":
                    m = store(ex, "media", echo(echoUrl, echoAuth), host, ex.param("message"), true);
                    break;
                case "POST posterous.com/api/upload":
                    m = store(ex, "media", user(ex, null, null), host, ex.param("message"), true);
                    break;
                case "POST im.twitvid.com/api/upload":
                    String p = ex.param("x_auth_service_provider"), a = ex.param("x_verify_credentials_authorization");
                    m = store(ex, "media", user(ex, p, a), "twitvid.com", ex.param("message"), true);
                    ex.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp stat=\"ok\"><media_id>" + m.id
                            + "</media_id><media_url>" + m.url + "</media_url></rsp>");
                    return;
                case "POST api.vid.ly/0.1/upload.xml":
                    m = store(ex, "media", user(ex, echoUrl, echoAuth), "vid.ly", ex.param("message"), true);
                    ex.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response status=\"ok\"><media_id>" + m.id
                            + "</media_id><url>" + m.url + "</url></response>");
                    return;
                case "POST tweetphotoapi.com/api/upload.aspx":
                    if (LinkService.empty(ex.param("api_key"))) {
                        throw new Refused(401, 1005, "Missing api_key");
                    }
                    boolean oauth = "true".equals(ex.param("isoauth"));
                    m = store(ex, "media", oauth ? echo(echoUrl, echoAuth) : user(ex, null, null), "tweetphoto.com", ex.param("message"), true);
                    ex.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TwitterPhotoResponse><Status>OK</Status><MediaId>"
                            + m.id + "</MediaId><MediaUrl>" + m.url + "</MediaUrl><UserId>" + LinkService.esc(m.owner)
                            + "</UserId></TwitterPhotoResponse>");
                    return;
                default:
                    ex.send(404, "text/plain", "Not found");
                    return;
            }
            ex.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp stat=\"ok\"><mediaid>" + m.id + "</mediaid><mediaurl>"
                    + m.url + "</mediaurl>" + (host.equals("posterous.com") ? "<url>" + m.url + "</url>" : "") + "</rsp>");
        } catch (Refused r) {
            fail(ex, host, r);
        }
    }

    /** The error in the form the app's parser for this host reads. */
    private static void fail(Exchange ex, String host, Refused r) throws IOException {
        String msg = LinkService.esc(r.getMessage()), head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        if (host.equals("mypict.me") || host.equals("api.plixi.com")) {
            JsonObject o = new JsonObject();
            o.addProperty(host.equals("mypict.me") ? "status" : "ErrorCode", host.equals("mypict.me") ? "fail" : String.valueOf(r.code));
            o.addProperty(host.equals("mypict.me") ? "error" : "ErrorMessage", r.getMessage());
            ex.json(r.status, o);
        } else if (host.equals("api.vid.ly")) {
            ex.send(r.status, "text/xml", head + "<response status=\"fail\"><error code=\"" + r.code + "\" msg=\"" + msg + "\"/></response>");
        } else if (host.equals("tweetphotoapi.com")) {
            ex.send(r.status, "text/xml", head + "<TwitterPhotoResponse><Status>Fail</Status><ErrorCode>" + r.code
                    + "</ErrorCode><Error>" + msg + "</Error></TwitterPhotoResponse>");
        } else {
            ex.send(r.status, "text/xml", head + "<rsp stat=\"fail\"><err code=\"" + r.code + "\" msg=\"" + msg + "\"/></rsp>");
        }
    }

    /** Screen name of the uploader: OAuth Echo when given, else the Twitter user name and password (fields or Basic). */
    private static String user(Exchange ex, String echoUrl, String echoAuth) throws Refused {
        if (echoUrl != null || echoAuth != null) {
            return echo(echoUrl, echoAuth);
        }
        String name = ex.param("username"), password = ex.param("password"), basic = ex.header("Authorization");
        if (LinkService.empty(name) && basic != null && basic.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] up = new String(Base64.getMimeDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            name = up[0];
            password = up.length > 1 ? up[1] : null;
        }
        User u = name == null ? null : StandInServer.twitter().user(name);
        if (u == null || !u.password.equals(password)) {
            throw new Refused(401, 1001, "Invalid twitter username or password");
        }
        return u.screenName;
    }

    /**
     * Checks the OAuth Echo pair the way the provider's verify_credentials call would: the header is
     * signed (HMAC-SHA1, GET of the provider URL) with a known consumer and access token, within 5 minutes.
     */
    private static String echo(String provider, String authorization) throws Refused {
        if (provider == null || authorization == null) {
            throw new Refused(401, 1001, "Missing X-Auth-Service-Provider / X-Verify-Credentials-Authorization");
        }
        Map<String, String> o = OAuth.header(authorization);
        if (o == null || !ECHO_PROVIDER.matcher(provider).matches()) {
            throw new Refused(401, 1001, "Unsupported OAuth Echo service provider");
        }
        TwitterData data = StandInServer.twitter();
        synchronized (data) {
            String key = o.get("oauth_consumer_key");
            String[] consumer = key == null ? null : data.consumers.get(key);
            Token t = data.tokens.get(String.valueOf(o.get("oauth_token")));
            long ts;
            try {
                ts = Long.parseLong(o.get("oauth_timestamp"));
            } catch (NumberFormatException e) {
                ts = 0;
            }
            List<String> params = new ArrayList<>();
            for (Map.Entry<String, String> e : o.entrySet()) {
                if (!e.getKey().equals("realm") && !e.getKey().equals("oauth_signature")) {
                    params.add(OAuth.encode(e.getKey()) + "=" + OAuth.encode(e.getValue()));
                }
            }
            params.sort(null);
            String base = "GET&" + OAuth.encode(provider) + "&" + OAuth.encode(String.join("&", params));
            if (consumer == null || t == null || !t.access || !t.consumer.equals(key) || !"HMAC-SHA1".equals(o.get("oauth_signature_method"))
                    || Math.abs(ts - System.currentTimeMillis() / 1000) > 300
                    || !OAuth.sign(base, consumer[0], t.secret).equals(o.get("oauth_signature"))) {
                throw new Refused(401, 1001, "Could not authenticate you (OAuth Echo)");
            }
            return data.users.get(t.userId).screenName;
        }
    }

    private Media store(Exchange ex, String part, String owner, String host, String message, boolean video) throws Refused {
        byte[] b = ex.parts.get(part);
        if (b == null || b.length == 0) {
            throw new Refused(400, 1002, "No media found in field " + part);
        }
        String type = type(b);
        if (type == null && !video) {
            throw new Refused(400, 1003, "Invalid file type");
        }
        Media m = new Media();
        m.id = Integer.toString(46656 + seq.incrementAndGet(), 36);
        m.url = "http://" + host + "/" + m.id;
        m.owner = owner;
        m.message = message;
        m.type = type == null ? "video/3gpp" : type;
        m.data = b;
        media.put(m.id, m);
        return m;
    }

    static String type(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        String head = new String(b, 0, Math.min(12, b.length), StandardCharsets.ISO_8859_1);
        return head.startsWith("\u0089PNG") ? "image/png" : head.startsWith("GIF8") ? "image/gif"
                : head.startsWith("ftyp", 4) ? (head.startsWith("3g", 8) ? "video/3gpp" : "video/mp4") : null;
    }

    /** /vi/<video id>/<name>.jpg: a picture (480x360 for 0.jpg, else 120x90) of a video that a tweet links to. */
    private static void youtubeThumbnail(Exchange ex) throws IOException {
        Matcher m = YOUTUBE_THUMB.matcher(ex.path);
        boolean linked = false;
        for (TwitterData.Status s : StandInServer.twitter().statuses()) {
            linked |= m.matches() && s.text != null && s.text.contains(m.group(1));
        }
        if (!linked) {
            ex.send(404, "text/plain", "Not found");
        } else {
            boolean big = m.group(2).equals("0");
            ex.send(200, "image/png", VendorService.png(big ? 480 : 120, big ? 360 : 90, m.group(1)));
        }
    }

    /** The upload of this host named by the "id" parameter or by a piece of the path (split at / : .). */
    private Media find(String host, Exchange ex) {
        List<String> names = new ArrayList<>();
        names.add(ex.param("id"));
        names.addAll(List.of(ex.path.split("[/:.]")));
        for (String n : names) {
            Media m = n == null ? null : media.get(n);
            if (m != null && m.url.startsWith("http://" + host + "/")) {
                return m;
            }
        }
        return null;
    }

    /** The upload whose media URL (or its last path piece) is given. */
    private Media byUrl(String url) {
        if (url == null) {
            return null;
        }
        Media m = media.get(url.replaceFirst("^.*/", "").replaceFirst("[:?].*$", ""));
        return m != null && url.replaceFirst("^https?://(www\\.)?", "").startsWith(m.url.substring(7)) ? m : null;
    }

    /** api.plixi.com: JSON metadata by URL and DELETE by id (both OAuth Echo), image by URL. */
    private void plixi(Exchange ex) throws IOException, Refused {
        String path = ex.path.replaceAll("/+", "/").toLowerCase();
        if (ex.method.equals("GET") && path.equals("/api/tpapi.svc/imagefromurl")) {
            Media m = byUrl(ex.param("url"));
            if (m == null) {
                ex.send(404, "text/plain", "Not found");
            } else {
                ex.send(200, m.type, m.data);
            }
            return;
        }
        boolean meta = ex.method.equals("GET") && path.equals("/api/tpapi.svc/json/metadatafromurl");
        boolean delete = ex.method.equals("DELETE") && path.startsWith("/api/tpapi.svc/json/photos/");
        if (!meta && !delete) {
            throw new Refused(404, 404, "Not found");
        }
        if (!"True".equalsIgnoreCase(ex.header("TPISOAUTH")) || LinkService.empty(ex.header("TPAPIKEY"))) {
            throw new Refused(401, 401, "Missing TPISOAUTH / TPAPIKEY");
        }
        String user = echo(ex.header("X-Auth-Service-Provider"), ex.header("X-Verify-Credentials-Authorization"));
        Media m = meta ? byUrl(ex.param("url")) : media.get(ex.path.substring(ex.path.lastIndexOf('/') + 1));
        if (m == null) {
            throw new Refused(404, 404, "Photo not found");
        }
        JsonObject o = new JsonObject();
        if (delete) {
            if (!user.equalsIgnoreCase(m.owner)) {
                throw new Refused(403, 403, "Not the owner of this photo");
            }
            media.remove(m.id);
        } else {
            o.addProperty("Id", m.id);
            o.addProperty("Message", m.message);
            o.addProperty("UserName", m.owner);
            o.addProperty("Url", m.url);
            o.addProperty("BigImageUrl", "http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=big&url=" + m.url);
        }
        ex.json(200, o);
    }
}
