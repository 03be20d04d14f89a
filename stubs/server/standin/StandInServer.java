/*
 * Local stand-in for the outside servers the app talks to (first of all Twitter: see TwitterService).
 * One JDK HttpsServer (443) and one HttpServer (80) on the loopback address take the requests for every
 * name of src/test/net/hosts and hand each to the handler registered in HOSTS for its Host header.
 *
 * Tests: StandInServer.start() (idempotent), StandInServer.reset() before each test, state read and
 * changed through StandInServer.twitter(), StandInServer.stop() at the end.
 * By hand (from the project directory, as root for ports 443/80):
 *   java -cp target/test-classes:gson-2.11.0.jar -Dstandin.keystore=target/test-tls/server.p12 standin.StandInServer
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** Answers the requests of the host names it is registered for. */
    public interface Handler {
        void handle(Exchange ex) throws IOException;
    }

    /** Host name (lower case, no port) -> its handler. Other outside hosts are added here. */
    public static final Map<String, Handler> HOSTS = new ConcurrentHashMap<>();

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static final TwitterData TWITTER = new TwitterData();
    private static HttpsServer https;
    private static HttpServer http;
    private static ExecutorService pool;

    private StandInServer() {
    }

    /** The Twitter data the server answers from (the same object across reset()). */
    public static TwitterData twitter() {
        return TWITTER;
    }

    /** Starts on 443/80 with the keystore of -Dstandin.keystore (target/test-tls/server.p12 by default). */
    public static synchronized void start() throws IOException {
        start(System.getProperty("standin.keystore", "target/test-tls/server.p12"), 443, 80);
    }

    public static synchronized void start(String keystore, int httpsPort, int httpPort) throws IOException {
        if (https != null) {
            return;
        }
        TWITTER.reset();
        new TwitterService(TWITTER).register(HOSTS);
        new MediaService().register(HOSTS);
        new LinkService().register(HOSTS);
        new PlaceService().register(HOSTS);
        HOSTS.put("graph.facebook.com", FacebookService.get());
        HOSTS.put("m.facebook.com", FacebookService.get());
        HOSTS.put("api.facebook.com", FacebookService.get());
        HOSTS.put("registration.example", VendorService.get());
        HOSTS.put("settings.example", VendorService.get());
        HOSTS.put("purchase.example", VendorService.get());
        HOSTS.put("api.users-service.example", VendorService.get());
        HOSTS.put("sapi.users-service.example", VendorService.get());
        HOSTS.put("feedback.example", VendorService.get());
        HOSTS.put("support.example", VendorService.get());
        HOSTS.put("api.client-service.example", VendorService.get());
        HOSTS.put("api.vendor.example", VendorService.get());
        HOSTS.put("themes.example", VendorService.get());
        HOSTS.put("go.themes.example", VendorService.get());
        HOSTS.put("themefactory.example", VendorService.get());
        HOSTS.put("api.tweetmixx.com", VendorService.get());
        SSLContext ctx;
        try {
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            // first use before Robolectric puts Conscrypt first: a context first used after that
            // breaks the JDK's TLS for the whole JVM
            ctx.createSSLEngine();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        // the address the hosts file gives the app's hosts (127.0.0.1, or another loopback address)
        InetAddress lo;
        try {
            lo = InetAddress.getByName("api.twitter.com");
        } catch (IOException e) {
            lo = InetAddress.getLoopbackAddress();
        }
        SmtpService.get().start(lo);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(SlashEngine.context(ctx)));
        HttpServer p;
        try {
            p = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
        } catch (IOException e) {
            s.stop(0);
            throw e;
        }
        for (HttpServer server : new HttpServer[] {s, p}) {
            server.createContext("/", StandInServer::dispatch);
            server.setExecutor(pool);
            server.start();
        }
        https = s;
        http = p;
    }

    /** Puts every host's data back to its seed and ends the open streams. */
    public static synchronized void reset() {
        TWITTER.reset();
        FacebookService.get().reset();
        VendorService.get().reset();
        SmtpService.get().reset();
    }

    public static synchronized void stop() {
        if (https == null) {
            return;
        }
        TWITTER.closeStreams();
        https.stop(0);
        SmtpService.get().stop();
        http.stop(0);
        pool.shutdownNow();
        https = null;
        http = null;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server on " + InetAddress.getLoopbackAddress().getHostAddress()
                + " ports 443/80 for " + new java.util.TreeSet<>(HOSTS.keySet()));
    }

    private static void dispatch(HttpExchange he) {
        try {
            Exchange ex = new Exchange(he);
            Handler h = HOSTS.get(ex.host);
            if (h == null) {
                ex.send(404, "text/plain", "No stand-in for host " + ex.host);
            } else {
                h.handle(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                he.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            he.close();
        }
    }

    /** One request: method, host, path and parameters, already read; and the reply helpers. */
    public static final class Exchange {
        private static final Pattern NAME = Pattern.compile("name=\"?([^\";\\r\\n]+)\"?");

        public final HttpExchange he;
        public final String method, host, path;
        /** Host header in lower case, default port dropped (for the OAuth base string). */
        public final String authority;
        public final boolean secure;
        public final byte[] body;
        /** Query and url-encoded form parameters, in order, decoded. */
        public final List<String[]> query = new ArrayList<>(), form = new ArrayList<>();
        /** Multipart parts: name -> content. */
        public final Map<String, byte[]> parts = new LinkedHashMap<>();

        Exchange(HttpExchange he) throws IOException {
            this.he = he;
            secure = he instanceof HttpsExchange;
            method = he.getRequestMethod().toUpperCase(Locale.ROOT);
            String h = he.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase(Locale.ROOT);
            if (h.endsWith(secure ? ":443" : ":80")) {
                h = h.substring(0, h.lastIndexOf(':'));
            }
            authority = h;
            host = h.replaceFirst(":\\d+$", "");
            path = he.getRequestURI().getPath();
            parseForm(he.getRequestURI().getRawQuery(), query);
            body = he.getRequestBody().readAllBytes();
            String type = header("Content-Type");
            type = type == null ? "" : type.toLowerCase(Locale.ROOT);
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), form);
            } else if (type.startsWith("multipart/")) {
                parseMultipart(header("Content-Type"));
            }
        }

        static void parseForm(String s, List<String[]> out) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                out.add(new String[] {URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)});
            }
        }

        private void parseMultipart(String type) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!m.find()) {
                return;
            }
            String all = new String(body, StandardCharsets.ISO_8859_1), delimiter = "--" + m.group(1);
            for (String part : all.split(Pattern.quote(delimiter))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0) {
                    continue;
                }
                Matcher n = NAME.matcher(part.substring(0, end));
                if (n.find()) {
                    String content = part.substring(end + 4);
                    if (content.endsWith("\r\n")) {
                        content = content.substring(0, content.length() - 2);
                    }
                    parts.put(n.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        }

        public String header(String name) {
            return he.getRequestHeaders().getFirst(name);
        }

        /** First value of a query, form or (text) multipart parameter; null if absent. */
        public String param(String name) {
            for (List<String[]> l : List.of(query, form)) {
                for (String[] p : l) {
                    if (p[0].equals(name)) {
                        return p[1];
                    }
                }
            }
            byte[] part = parts.get(name);
            return part == null ? null : new String(part, StandardCharsets.UTF_8);
        }

        public void send(int status, String type, byte[] data) throws IOException {
            he.getResponseHeaders().set("Content-Type", type);
            he.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                he.getResponseBody().write(data);
            }
            he.getResponseBody().close();
        }

        public void send(int status, String type, String text) throws IOException {
            send(status, type + ";charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public void json(int status, JsonElement json) throws IOException {
            send(status, "application/json", GSON.toJson(json));
        }

        public void redirect(int status, String location) throws IOException {
            he.getResponseHeaders().set("Location", location);
            String h = location.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
            send(status, "text/html", "<html><body><a href=\"" + h + "\">" + h + "</a></body></html>");
        }
    }
}
