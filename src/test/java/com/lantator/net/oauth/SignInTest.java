package com.lantator.net.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.UberSocialCustomization;
import com.lantator.activity.UberSocialSplash;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.twitter.TwitterException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** First sign-in from the launcher through the splash and the OAuth web page, its refusal; re-authorisation. */
@RunWith(com.lantator.AppTestRunner.class)
public class SignInTest {
    private static final Pattern INPUT = Pattern.compile("<input ([^>]*)>");

    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1).replace("&quot;", "\"").replace("&amp;", "&") : null;
    }

    /**
     * Acts as the WebView would: opens the page the activity loaded, fills in the sign-in form and presses
     * allow (or cancel); the redirect it answers with goes to the activity's WebViewClient. Returns the callback URL.
     */
    public static String browse(Activity a, String user, String password, boolean allow) throws Exception {
        WebView web = (WebView) a.findViewById(R.id.browser);
        String url = null;
        for (int i = 0; i < 400 && (url = shadowOf(web).getLastLoadedUrl()) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        String page = read(c.getInputStream());
        Matcher form = Pattern.compile("<form [^>]*action=\"([^\"]*)\"").matcher(page);
        assertTrue(page, form.find());
        StringBuilder body = new StringBuilder();
        for (Matcher m = INPUT.matcher(page); m.find(); ) {
            String type = attr(m.group(1), "type"), value = attr(m.group(1), "value");
            if (type.equals("text")) {
                value = user;
            } else if (type.equals("password")) {
                value = password;
            } else if (type.equals("submit") && !attr(m.group(1), "id").equals(allow ? "allow" : "cancel")) {
                continue;
            }
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(attr(m.group(1), "name"), "UTF-8"))
                    .append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        c = (HttpURLConnection) new URL(new URL(url), form.group(1)).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        String callback = c.getHeaderField("Location");
        shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
        SignedIn.settle();
        return callback;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    /** A fresh install (no account) against the stand-in's seed: the program's statics afresh, then the application starts. */
    public static void freshInstall() throws Exception {
        SignedIn.newProcess();
        SignedIn.server();
        RuntimeEnvironment.getApplication().onCreate();
    }

    public static List<TwitterAccount> accounts() {
        return TwitterAccount.getAccounts(TwitterApiPlus.getInstance().getDB());
    }

    /** Leaves no account behind for the next test: the program's static database is dropped. */
    @After
    public void newProcess() throws Exception {
        SignedIn.newProcess();
    }

    @Test
    public void firstSignInFromLauncher() throws Exception {
        freshInstall();
        Application app = RuntimeEnvironment.getApplication();
        GalvibexClient main = Robolectric.buildActivity(GalvibexClient.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Intent toSplash = shadowOf(main).getNextStartedActivity();
        UberSocialSplash splash = Robolectric.buildActivity(UberSocialSplash.class, toSplash).setup().get();
        splash.findViewById(R.id.setup).performClick();
        Intent toAuth = shadowOf(splash).getNextStartedActivity();
        RequestTokenActivity auth = Robolectric.buildActivity(RequestTokenActivity.class, toAuth).setup().get();

        browse(auth, "testuser", "testpass123", true);

        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        List<TwitterAccount> stored = accounts();
        assertEquals(1, stored.size());
        assertEquals("testuser", stored.get(0).getUsername());
        assertEquals(1001, stored.get(0).getUser_id());
        String[] token = StandInServer.twitter().accessToken("testuser", "YOUR_CONSUMER_KEY");
        assertEquals(token[0], stored.get(0).getOAUTHToken());
        assertEquals(token[1], stored.get(0).getOAUTHSecret());
        shadowOf(splash).receiveResult(toAuth, Activity.RESULT_OK, null);
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());

        // back on the main screen, the friends sync fills the followers cache: whom the user follows and who follows
        shadowOf(main).receiveResult(toSplash, Activity.RESULT_OK, null);
        SignedIn.settle(() -> cached().size() == 4);
        assertEquals(List.of("alice", "bob", "carol", "dave"), cached());

        // the next start follows the app's own account, as the splash's checked "Follow us on Twitter" asked
        SignedIn.launch();
        SignedIn.settle(() -> StandInServer.twitter().follows("testuser", UberSocialCustomization.GALVIBEX_TWITTER_NAME));
        assertTrue(StandInServer.twitter().follows("testuser", UberSocialCustomization.GALVIBEX_TWITTER_NAME));
    }

    private static List<String> cached() {
        List<String> names = new java.util.ArrayList<>();
        android.database.Cursor c = TwitterApiPlus.getInstance().getDB().rawQuery(
                "select screenname from followers order by screenname", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    @Test
    public void refusedAuthorizationStoresNothing() throws Exception {
        freshInstall();
        RequestTokenActivity auth = Robolectric.buildActivity(RequestTokenActivity.class).setup().get();
        String callback = browse(auth, "testuser", "testpass123", false);
        assertTrue(callback, callback.contains("denied="));
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
        assertEquals(0, accounts().size());
    }

    /**
     * The error of a call made with a token Twitter no longer takes ("Could not authenticate with OAuth", sent
     * by a column through NetworkManager) makes the main screen offer re-authorisation (request 999); authorising
     * again stores the account's new token in its row.
     */
    @Test
    public void expiredTokenIsReauthorised() throws Exception {
        TwitterAccount me = SignedIn.testUser();
        me.setOAUTHCredentials("1001-expiredtoken", "expiredsecret");
        me.save(TwitterApiPlus.getInstance().getDB());
        RuntimeEnvironment.getApplication().onCreate();
        GalvibexClient main = SignedIn.mainScreen();

        NetworkManager.broadcastError(null, new TwitterException("Could not authenticate with OAuth."), main);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult toAuth = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(999, toAuth.requestCode);
        assertEquals("testuser", toAuth.intent.getAction());
        RequestTokenActivity auth = Robolectric.buildActivity(RequestTokenActivity.class, toAuth.intent).setup().get();
        browse(auth, "testuser", "testpass123", true);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        shadowOf(main).receiveResult(toAuth.intent, Activity.RESULT_OK, null);

        List<TwitterAccount> stored = accounts();
        assertEquals(1, stored.size());
        assertEquals(me.getAccountId(), stored.get(0).getAccountId());
        assertEquals(StandInServer.twitter().accessToken("testuser", "YOUR_CONSUMER_KEY")[0], stored.get(0).getOAUTHToken());
    }
}
