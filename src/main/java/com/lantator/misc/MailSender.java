package com.lantator.misc;

import android.util.Base64;

import com.lantator.helper.UCLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends a plain text mail over SMTP: SSL on port 465, STARTTLS when the server offers it, and
 * AUTH LOGIN when a user is set.
 */
public class MailSender {
    private static final String TAG = "MailSender";

    private String user;
    private String password;
    private String host;
    private String port = "25";
    private String from;
    private String[] to;
    private String subject;
    private String body;

    private Socket socket;
    private BufferedReader in;
    private Writer out;

    public MailSender(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setSport(String port) {
        this.port = port;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void send() throws IOException {
        try {
            connect();
            command("MAIL FROM:<" + from + ">", 250);
            StringBuilder recipients = new StringBuilder();
            for (String rcpt : to) {
                command("RCPT TO:<" + rcpt + ">", 250);
                recipients.append(recipients.length() > 0 ? ", " : "").append(rcpt);
            }
            command("DATA", 354);
            String text = ("\n" + body).replace("\r\n", "\n").replace("\n.", "\n..").replace("\n", "\r\n");
            command("From: " + from + "\r\nTo: " + recipients + "\r\nSubject: =?UTF-8?B?" + base64(subject) + "?=\r\nDate: "
                    + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())
                    + "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n" + text + "\r\n.", 250);
            command("QUIT", 221);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * True when the server accepts a connection and the login.
     */
    public static boolean testSettings(String user, String password, String server, int port) {
        MailSender sender = new MailSender(user, password);
        sender.setHost(server);
        sender.setSport(String.valueOf(port));
        try {
            sender.connect();
            sender.command("QUIT", 221);
            sender.socket.close();
            return true;
        } catch (Exception e) {
            UCLogger.e(TAG, "SMTP test failed", e);
            if (sender.socket != null) {
                try {
                    sender.socket.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
    }

    private void connect() throws IOException {
        int p = Integer.parseInt(port.trim());
        socket = p == 465 ? SSLSocketFactory.getDefault().createSocket(host, p) : new Socket(host, p);
        socket.setSoTimeout(30000);
        if (socket instanceof SSLSocket) {
            verifyHost();
        }
        openStreams();
        reply(220);
        String ehlo = command("EHLO localhost", 250);
        if (!(socket instanceof SSLSocket) && ehlo.contains("STARTTLS")) {
            command("STARTTLS", 220);
            socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, p, true);
            verifyHost();
            openStreams();
            command("EHLO localhost", 250);
        }
        if (user != null && user.length() > 0) {
            command("AUTH LOGIN", 334);
            command(base64(user), 334);
            command(base64(password), 235);
        }
    }

    private void verifyHost() throws IOException {
        SSLSocket ssl = (SSLSocket) socket;
        ssl.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
            throw new SSLPeerUnverifiedException("Certificate does not match host " + host);
        }
    }

    private void openStreams() throws IOException {
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
    }

    private String command(String line, int expected) throws IOException {
        out.write(line + "\r\n");
        out.flush();
        return reply(expected);
    }

    /**
     * Reads one (multi-line) reply and throws unless its class (first digit) is the expected one.
     */
    private String reply(int expected) throws IOException {
        StringBuilder all = new StringBuilder();
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                throw new IOException("SMTP connection closed: " + all);
            }
            all.append(line).append('\n');
        } while (line.length() > 3 && line.charAt(3) == '-');
        if (line.charAt(0) != Integer.toString(expected).charAt(0)) {
            throw new IOException("SMTP error: " + all);
        }
        return all.toString();
    }

    private static String base64(String s) throws IOException {
        return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
    }
}
