/*
 * Stands in for the OAuth 1.0a request check of Twitter's servers (RFC 5849, HMAC-SHA1): reads the
 * "Authorization: OAuth ..." header, rebuilds the signature base string from the request (method, URL,
 * query, url-encoded form body, OAuth header parameters) and compares the signature. Used for the
 * app's own signer (OAuthKeys.generateAuthorizationHeader) and for signpost alike.
 */
package standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class OAuth {
    private static final Pattern PARAM = Pattern.compile("([\\w.-]+)\\s*=\\s*\"([^\"]*)\"");

    private OAuth() {
    }

    /** RFC 3986 percent-encoding, as OAuth asks. */
    static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** The parameters of an "OAuth ..." Authorization header (decoded), or null for another scheme. */
    static Map<String, String> header(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "OAuth ", 0, 6)) {
            return null;
        }
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = PARAM.matcher(authorization.substring(6));
        while (m.find()) {
            out.put(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        return out;
    }

    static String baseString(StandInServer.Exchange ex, Map<String, String> oauth) {
        List<String[]> params = new ArrayList<>();
        for (List<String[]> l : List.of(ex.query, ex.form)) {
            for (String[] p : l) {
                params.add(new String[] {encode(p[0]), encode(p[1])});
            }
        }
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("realm") && !e.getKey().equals("oauth_signature")) {
                params.add(new String[] {encode(e.getKey()), encode(e.getValue())});
            }
        }
        params.sort(Comparator.<String[], String>comparing(p -> p[0]).thenComparing(p -> p[1]));
        StringBuilder sb = new StringBuilder();
        for (String[] p : params) {
            sb.append(sb.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        }
        String url = (ex.secure ? "https://" : "http://") + ex.authority + ex.he.getRequestURI().getRawPath();
        return ex.method + "&" + encode(url) + "&" + encode(sb.toString());
    }

    static String sign(String base, String consumerSecret, String tokenSecret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            String key = encode(consumerSecret) + "&" + encode(tokenSecret);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True if the request carries a valid HMAC-SHA1 signature for these secrets. */
    static boolean verify(StandInServer.Exchange ex, Map<String, String> oauth, String consumerSecret, String tokenSecret) {
        String given = oauth.get("oauth_signature");
        if (given == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
            return false;
        }
        String expected = sign(baseString(ex, oauth), consumerSecret, tokenSecret);
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
    }
}
