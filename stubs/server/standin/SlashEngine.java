/*
 * The TLS side of the stand-in's HTTPS server, as the JDK gives it, except for request lines whose path starts
 * with "//": the legacy Facebook SDK asks for GRAPH_BASE_URL ("https://graph.facebook.com/") + "/me", and Graph
 * takes "//me" as "/me", but the JDK's HttpServer refuses such a request line with 400 before any handler runs.
 * This engine drops one "/" of it as the decrypted request comes in; everything else is passed on as it is.
 */
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

final class SlashEngine extends SSLEngine {
    private final SSLEngine e;

    private SlashEngine(SSLEngine e) {
        super(e.getPeerHost(), e.getPeerPort());
        this.e = e;
    }

    /** The context ctx, whose engines are SlashEngines. */
    static SSLContext context(SSLContext ctx) {
        return new SSLContext(new SSLContextSpi() {
            @Override
            protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
                ctx.init(km, tm, random);
            }

            @Override
            protected SSLSocketFactory engineGetSocketFactory() {
                return ctx.getSocketFactory();
            }

            @Override
            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return ctx.getServerSocketFactory();
            }

            @Override
            protected SSLEngine engineCreateSSLEngine() {
                return new SlashEngine(ctx.createSSLEngine());
            }

            @Override
            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                return new SlashEngine(ctx.createSSLEngine(host, port));
            }

            @Override
            protected SSLSessionContext engineGetServerSessionContext() {
                return ctx.getServerSessionContext();
            }

            @Override
            protected SSLSessionContext engineGetClientSessionContext() {
                return ctx.getClientSessionContext();
            }

            @Override
            protected SSLParameters engineGetDefaultSSLParameters() {
                return ctx.getDefaultSSLParameters();
            }

            @Override
            protected SSLParameters engineGetSupportedSSLParameters() {
                return ctx.getSupportedSSLParameters();
            }
        }, ctx.getProvider(), ctx.getProtocol()) {
        };
    }

    @Override
    public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
        ByteBuffer d = dsts[offset];
        int start = d.position();
        SSLEngineResult r = e.unwrap(src, dsts, offset, length);
        byte[] b = new byte[d.position() - start];
        if (b.length == 0 || r.bytesProduced() != b.length) {
            return r;
        }
        d.position(start);
        d.get(b);
        // a request line at the start of what was decrypted: "GET //me?... HTTP/1.1" -> "GET /me?... HTTP/1.1"
        String in = new String(b, StandardCharsets.ISO_8859_1);
        int eol = in.indexOf("\r\n");
        if (eol < 0 || !in.substring(0, eol).matches("[A-Z]+ //\\S* HTTP/1\\.[01]")) {
            return r;
        }
        int slash = in.indexOf(' ') + 1;
        d.position(start + slash);
        d.put(b, slash + 1, b.length - slash - 1);
        return new SSLEngineResult(r.getStatus(), r.getHandshakeStatus(), r.bytesConsumed(), b.length - 1);
    }

    @Override
    public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException {
        return e.wrap(srcs, offset, length, dst);
    }

    @Override
    public Runnable getDelegatedTask() {
        return e.getDelegatedTask();
    }

    @Override
    public void closeInbound() throws SSLException {
        e.closeInbound();
    }

    @Override
    public boolean isInboundDone() {
        return e.isInboundDone();
    }

    @Override
    public void closeOutbound() {
        e.closeOutbound();
    }

    @Override
    public boolean isOutboundDone() {
        return e.isOutboundDone();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return e.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return e.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        e.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return e.getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return e.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        e.setEnabledProtocols(protocols);
    }

    @Override
    public SSLSession getSession() {
        return e.getSession();
    }

    @Override
    public SSLSession getHandshakeSession() {
        return e.getHandshakeSession();
    }

    @Override
    public void beginHandshake() throws SSLException {
        e.beginHandshake();
    }

    @Override
    public SSLEngineResult.HandshakeStatus getHandshakeStatus() {
        return e.getHandshakeStatus();
    }

    @Override
    public void setUseClientMode(boolean mode) {
        e.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return e.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        e.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return e.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        e.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return e.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        e.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return e.getEnableSessionCreation();
    }

    @Override
    public SSLParameters getSSLParameters() {
        return e.getSSLParameters();
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        e.setSSLParameters(params);
    }

    @Override
    public String getApplicationProtocol() {
        return e.getApplicationProtocol();
    }

    @Override
    public String getHandshakeApplicationProtocol() {
        return e.getHandshakeApplicationProtocol();
    }
}
