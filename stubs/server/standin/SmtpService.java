/*
 * Stands in for an outgoing mail (SMTP submission) server, as the app's MailSender talks to it: plain
 * connection on PORT of the stand-in's address (host name HOST), EHLO/HELO, AUTH LOGIN (or PLAIN) with
 * USER/PASSWORD, required before MAIL FROM, RCPT TO, DATA, RSET, NOOP, QUIT. Accepted messages stay in
 * memory (messages) for tests; reset() empties them.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SmtpService {
    public static final String HOST = "smtp.mail.example";
    public static final int PORT = 2525;
    public static final String USER = "mailtest";
    public static final String PASSWORD = "mailpass123";
    private static final SmtpService INSTANCE = new SmtpService();

    /** One accepted mail: envelope and the DATA text (dot-unstuffed, CRLF line ends). */
    public record Message(String from, List<String> to, String data) {
    }

    public final List<Message> messages = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    private SmtpService() {
    }

    public static SmtpService get() {
        return INSTANCE;
    }

    public void reset() {
        messages.clear();
    }

    public synchronized void start(InetAddress address) throws IOException {
        if (server != null) {
            return;
        }
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(address, PORT), 20);
        server = s;
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    Thread session = new Thread(() -> session(c), "standin-smtp");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "standin-smtp-accept");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
    }

    private void session(Socket c) {
        try (c) {
            c.setSoTimeout(60000);
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = c.getOutputStream();
            reply(out, "220 " + HOST + " ESMTP stand-in ready");
            boolean greeted = false, authed = false;
            String from = null;
            List<String> to = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String cmd = line.length() < 4 ? line.toUpperCase(Locale.ROOT) : line.substring(0, 4).toUpperCase(Locale.ROOT);
                String arg = line.length() > 5 ? line.substring(5).trim() : "";
                if (cmd.equals("EHLO")) {
                    greeted = true;
                    reply(out, "250-" + HOST + " hello " + arg + "\r\n250-AUTH LOGIN PLAIN\r\n250-8BITMIME\r\n250 SIZE 10485760");
                } else if (cmd.equals("HELO")) {
                    greeted = true;
                    reply(out, "250 " + HOST);
                } else if (cmd.equals("QUIT")) {
                    reply(out, "221 " + HOST + " closing");
                    return;
                } else if (cmd.equals("NOOP")) {
                    reply(out, "250 OK");
                } else if (cmd.equals("RSET")) {
                    from = null;
                    to.clear();
                    reply(out, "250 OK");
                } else if (!greeted) {
                    reply(out, "503 5.5.1 Say EHLO first");
                } else if (cmd.equals("AUTH")) {
                    authed = auth(arg, in, out);
                } else if (!authed && (cmd.equals("MAIL") || cmd.equals("RCPT") || cmd.equals("DATA"))) {
                    reply(out, "530 5.7.0 Authentication required");
                } else if (cmd.equals("MAIL") && arg.toUpperCase(Locale.ROOT).startsWith("FROM:")) {
                    from = address(arg.substring(5));
                    to.clear();
                    reply(out, "250 2.1.0 OK");
                } else if (cmd.equals("RCPT") && arg.toUpperCase(Locale.ROOT).startsWith("TO:") && from != null) {
                    String rcpt = address(arg.substring(3));
                    if (rcpt.matches("[^@\\s]+@[^@\\s]+")) {
                        to.add(rcpt);
                        reply(out, "250 2.1.5 OK");
                    } else {
                        reply(out, "501 5.1.3 Bad recipient address");
                    }
                } else if (cmd.equals("DATA") && !to.isEmpty()) {
                    reply(out, "354 End data with <CR><LF>.<CR><LF>");
                    StringBuilder data = new StringBuilder();
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                    }
                    messages.add(new Message(from, List.copyOf(to), data.toString()));
                    from = null;
                    to.clear();
                    reply(out, "250 2.0.0 OK queued as " + messages.size());
                } else if (cmd.equals("MAIL") || cmd.equals("RCPT") || cmd.equals("DATA")) {
                    reply(out, "503 5.5.1 Bad sequence of commands");
                } else {
                    reply(out, "502 5.5.2 Command not recognized");
                }
            }
        } catch (IOException e) {
            // client gone
        }
    }

    /** AUTH LOGIN [user] or AUTH PLAIN [credentials]; true when they are USER/PASSWORD. */
    private static boolean auth(String arg, BufferedReader in, OutputStream out) throws IOException {
        String[] a = arg.split(" ", 2);
        String mech = a[0].toUpperCase(Locale.ROOT), user, password;
        if (mech.equals("LOGIN")) {
            if (a.length < 2) {
                reply(out, "334 VXNlcm5hbWU6");
                user = decode(in.readLine());
            } else {
                user = decode(a[1]);
            }
            reply(out, "334 UGFzc3dvcmQ6");
            password = decode(in.readLine());
        } else if (mech.equals("PLAIN")) {
            if (a.length < 2) {
                reply(out, "334 ");
            }
            String[] p = decode(a.length < 2 ? in.readLine() : a[1]).split("\u0000", -1);
            user = p.length == 3 ? p[1] : null;
            password = p.length == 3 ? p[2] : null;
        } else {
            reply(out, "504 5.5.4 Unrecognized authentication type");
            return false;
        }
        boolean ok = USER.equals(user) && PASSWORD.equals(password);
        reply(out, ok ? "235 2.7.0 Authentication successful" : "535 5.7.8 Authentication credentials invalid");
        return ok;
    }

    private static String decode(String s) {
        try {
            return new String(Base64.getDecoder().decode(String.valueOf(s).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String address(String s) {
        return s.trim().replaceFirst("^<([^>]*)>.*", "$1");
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
