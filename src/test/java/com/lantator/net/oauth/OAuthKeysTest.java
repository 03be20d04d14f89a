package com.lantator.net.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantator.AppTestRunner;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.HttpParameter;
import com.lantator.net.api.twitter.TwitterApiWrapper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The OAuth 1.0a (RFC 5849, HMAC-SHA1) header of every POST, and the form-encoded token replies. */
@RunWith(AppTestRunner.class)
public class OAuthKeysTest {
    private final Keys keys = new Keys(RuntimeEnvironment.getApplication());

    /** RFC 3986 section 2.3: everything but ALPHA, DIGIT, "-", ".", "_", "~" as %XX of the UTF-8 bytes. */
    private static String pct(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || "-._~".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    private static Map<String, String> headerParams(String header) throws Exception {
        assertTrue(header, header.startsWith("OAuth "));
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = Pattern.compile("([\\w]+)=\"([^\"]*)\"").matcher(header.substring(6));
        while (m.find()) {
            out.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        return out;
    }

    /** Signature base string (RFC 5849 3.4.1) and HMAC-SHA1 signature (3.4.2), computed here from scratch. */
    private static String sign(String method, String baseUri, List<String[]> params, String consumerSecret,
            String tokenSecret) throws Exception {
        List<String> pairs = new ArrayList<>();
        for (String[] p : params) {
            pairs.add(pct(p[0]) + "=" + pct(p[1]));
        }
        pairs.sort((a, b) -> {
            int c = a.substring(0, a.indexOf('=')).compareTo(b.substring(0, b.indexOf('=')));
            return c != 0 ? c : a.substring(a.indexOf('=') + 1).compareTo(b.substring(b.indexOf('=') + 1));
        });
        String base = method + "&" + pct(baseUri) + "&" + pct(String.join("&", pairs));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((pct(consumerSecret) + "&" + pct(tokenSecret)).getBytes(StandardCharsets.UTF_8),
                "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void headerCarriesRfc5849SignatureOfMethodUrlAndAllParameters() throws Exception {
        TwitterAccount user = new TwitterAccount();
        user.setOAUTHCredentials("1001-to+ken", "s3cr&t/=tok~en");
        String status = "Hello Ladies + Gentlemen, a signed OAuth request! 100%* caf\u00e9 \u2603";
        String header = keys.generateAuthorizationHeader("POST",
                "https://API.Twitter.com:443/1.1/statuses/update.json?a3=a&include_entities=true",
                new HttpParameter[] {new HttpParameter("status", status), new HttpParameter("a3", "2 q"),
                        new HttpParameter("in_reply_to_status_id", "300000006")},
                1371168000L, user);
        Map<String, String> o = headerParams(header);
        assertEquals(keys.getConsumerKey(), o.get("oauth_consumer_key"));
        assertEquals("HMAC-SHA1", o.get("oauth_signature_method"));
        assertEquals("1371168000", o.get("oauth_timestamp"));
        assertEquals("1.0", o.get("oauth_version"));
        assertEquals("1001-to+ken", o.get("oauth_token"));
        assertFalse(o.get("oauth_nonce").isEmpty());

        List<String[]> params = new ArrayList<>();
        for (Map.Entry<String, String> e : o.entrySet()) {
            if (!e.getKey().equals("oauth_signature")) {
                params.add(new String[] {e.getKey(), e.getValue()});
            }
        }
        params.add(new String[] {"a3", "a"});
        params.add(new String[] {"include_entities", "true"});
        params.add(new String[] {"status", status});
        params.add(new String[] {"a3", "2 q"});
        params.add(new String[] {"in_reply_to_status_id", "300000006"});
        assertEquals(sign("POST", "https://api.twitter.com/1.1/statuses/update.json", params,
                keys.getConsumerSecret(), "s3cr&t/=tok~en"), o.get("oauth_signature"));
    }

    /** xAuth (account screen): signed without a user token; the stand-in checks the signature. */
    @Test
    public void xAuthReplyFillsTheAccount() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        StandInServer.twitter().user("testuser").password = "p@ss w*rd~&=!";
        TwitterAccount previous = TwitterApiWrapper.account;
        try {
            TwitterAccount account = new TwitterAccount();
            account.setUsername("TestUser");
            account.setPassword("p@ss w*rd~&=!");
            new TwitterApiWrapper(account, keys, false, false).getTransparentOAUTHCredentials(account);
            String[] token = StandInServer.twitter().accessToken("testuser", keys.getConsumerKey());
            assertEquals(token[0], account.getOAUTHToken());
            assertEquals(token[1], account.getOAUTHSecret());
            assertEquals(1001, account.getUser_id());
            assertEquals("testuser", account.getUsername());
        } finally {
            TwitterApiWrapper.account = previous;
            StandInServer.reset();
        }
    }

    @Test
    public void tokenReplyIsDecoded() {
        List<HttpParameter> params = new ArrayList<>();
        OAuthKeys.decodeTokenParameters("oauth_token=1001-abc%2Bd&oauth_token_secret=s%3Dc%26r%20t&user_id=1001"
                + "&screen_name=testuser&oauth_callback_confirmed=", params);
        assertEquals(5, params.size());
        assertEquals("oauth_token", params.get(0).getName());
        assertEquals("1001-abc+d", params.get(0).getValue());
        assertEquals("s=c&r t", params.get(1).getValue());
        assertEquals("1001", params.get(2).getValue());
        assertEquals("testuser", params.get(3).getValue());
        assertEquals("oauth_callback_confirmed", params.get(4).getName());
        assertEquals("", params.get(4).getValue());
    }
}
