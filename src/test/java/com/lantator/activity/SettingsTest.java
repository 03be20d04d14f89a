package com.lantator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.net.api.PostUpService;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.service.BackgroundService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SmtpService;
import standin.VendorService;

/** The settings screens, e-mail test, clear cache, licences, the slide menu's links, exit and the web view. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UberSocialPreferences prefs = UberSocialApplication.getApp(app).getPrefs();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Preference find(PreferenceGroup group, String keyOrTitle) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
                return p;
            }
            Preference inner = p instanceof PreferenceGroup ? find((PreferenceGroup) p, keyOrTitle) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Taps the preference (by key, else by title) and returns the screen it started, or null. */
    @SuppressWarnings("deprecation")
    private static Intent tap(PreferenceActivity screen, String keyOrTitle) {
        find(screen.getPreferenceScreen(), keyOrTitle).performClick(screen.getPreferenceScreen());
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Chooses value in the dialog of the list preference, as the user does. */
    private static void choose(PreferenceActivity screen, String key, String value) {
        tap(screen, key);
        ListPreference p = (ListPreference) find(screen.getPreferenceScreen(), key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(p.findIndexOfValue(value));
        idle();
    }

    /** Types text in the dialog of the text preference and confirms it. */
    private static void type(PreferenceActivity screen, String key, String text) {
        tap(screen, key);
        EditTextPreference p = (EditTextPreference) find(screen.getPreferenceScreen(), key);
        p.getEditText().setText(text);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    /** The interval of the background check's alarm, or 0 when none is set. */
    private long backgroundAlarm() {
        long interval = 0;
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (BackgroundService.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                interval = a.interval;
            }
        }
        return interval;
    }

    private UberSocialSettings20 settingsFromTheSlideMenu(GalvibexClient main) {
        return Robolectric.buildActivity(UberSocialSettings20.class, SignedIn.slideMenu(main, GalvibexClient.MainMenuItems.SETTINGS))
                .setup().get();
    }

    @Test
    public void settingsOpenFromTheSlideMenuAndTakeEffect() throws Exception {
        SignedIn.testUser();
        ActivityController<? extends GalvibexClient> main = SignedIn.launch();
        SignedIn.settle();
        UberSocialSettings20 settings = settingsFromTheSlideMenu(main.get());

        // its screens: streaming, e-mail copies, clear cache, licences (declared in the manifest)
        Intent streaming = tap(settings, "pref_streaming");
        String[][] screens = {{"E-mail copies of tweets", EmailPreferenceActivity.class.getName()},
                {"Clear cache", UberSocialClearCache.class.getName()}, {"Open source licenses", OpenSourceLicenses.class.getName()}};
        assertEquals(StreamingPreferences.class.getName(), streaming.getComponent().getClassName());
        for (String[] s : screens) {
            Intent i = tap(settings, s[0]);
            assertEquals(s[1], i.getComponent().getClassName());
            assertNotNull(s[1], app.getPackageManager().resolveActivity(i, 0));
        }
        // live updates on Wi-Fi, as the columns read it
        StreamingPreferences live = Robolectric.buildActivity(StreamingPreferences.class, streaming).setup().get();
        assertFalse(prefs.useStreamingOnWifi());
        tap(live, "pref_streaming_on_wifi");
        assertTrue(prefs.useStreamingOnWifi());

        // another update interval: the main screen sets its alarm to it when it comes back
        assertEquals(15 * 60 * 1000, backgroundAlarm());
        choose(settings, "notif_update_interval", "30");
        assertEquals(30, prefs.getUpdateInterval());
        main.pause().resume();
        assertEquals(30 * 60 * 1000, backgroundAlarm());
    }

    @Test
    public void restartPromptEndsTheAppAfterALookChange() throws Throwable {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        UberSocialSettings20 settings = settingsFromTheSlideMenu(main);
        tap(settings, "enableRealNames");
        assertTrue(prefs.isEnableRealNames());
        AlertDialog restart = dialog(settings.getString(R.string.info_change_restart_needed_title));
        assertEquals(Integer.valueOf(0), SignedIn.exitStatus(() -> {
            restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }));
        assertTrue(settings.isFinishing());
        // the main screen was told to exit: its alarm is stopped and it ends
        SignedIn.settle();
        assertTrue(main.isFinishing());
        assertEquals(0, backgroundAlarm());
    }

    @Test
    public void bitlyLoginIsChecked() throws Exception {
        SignedIn.testUser();
        UberSocialSettings20 settings = Robolectric.buildActivity(UberSocialSettings20.class).setup().get();
        Preference login = find(settings.getPreferenceScreen(), "bitly.login");
        assertFalse(login.isEnabled());
        choose(settings, "urlshortener_provider", "bit.ly");
        assertTrue(login.isEnabled());
        // a key without a user name is refused
        type(settings, "bitly.apikey", "bitlykey");
        assertEquals(settings.getString(R.string.please_enter_bitly_username), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getSettings().getString("bitly.apikey", ""));
        type(settings, "bitly.login", "bitlyuser");
        // a wrong key is kept, marked as not verified
        type(settings, "bitly.apikey", "wrongkey");
        assertEquals(settings.getString(R.string.cant_verify_bitly_acccount), ShadowToast.getTextOfLatestToast());
        Preference key = find(settings.getPreferenceScreen(), "bitly.apikey");
        assertEquals(settings.getString(R.string.acccount_not_verified), key.getSummary().toString());
        assertEquals("wrongkey", prefs.getSettings().getString("bitly.apikey", ""));
        type(settings, "bitly.apikey", "bitlykey");
        assertEquals(settings.getString(R.string.acccount_verified), ShadowToast.getTextOfLatestToast());
        assertEquals("bitlyuser", prefs.getSettings().getString("bitly.login", ""));
        assertEquals("bitlykey", prefs.getSettings().getString("bitly.apikey", ""));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void rateLimitsShowWhatIsLeftAndWhenUsedUp() throws Exception {
        SignedIn.testUser();
        // the 15 calls of the saved searches' window used up
        TwitterApiWrapper twitter = UberSocialApplication.getApp(app).getCachedApi().getTwitterApi();
        for (int i = 0; i < 15; i++) {
            twitter.getSavedSearches();
        }
        UberSocialSettings20 settings = Robolectric.buildActivity(UberSocialSettings20.class).setup().get();
        PreferenceScreen limits = (PreferenceScreen) settings.findPreference("rate_limits");
        SignedIn.settle(() -> limits.getPreferenceCount() > 0);
        Preference usedUp = limits.getPreference(0);
        assertEquals("/saved_searches/list", usedUp.getTitle().toString());
        long reset = TwitterApiWrapper.RATE_LIMITS.get("/saved_searches/list").resetTime;
        assertTrue(reset > System.currentTimeMillis() && reset <= System.currentTimeMillis() + 900 * 1000);
        assertEquals(settings.getString(R.string.rate_limit_reached) + " " + new SimpleDateFormat("HH:mm").format(new Date(reset)),
                usedUp.getSummary().toString());
        assertEquals("15", find(limits, "/statuses/home_timeline").getSummary().toString());
    }

    @Test
    public void emailSettingsTestTheSmtpServer() throws Exception {
        SignedIn.testUser();
        UberSocialSettings20 settings = Robolectric.buildActivity(UberSocialSettings20.class).setup().get();
        EmailPreferenceActivity email = Robolectric.buildActivity(EmailPreferenceActivity.class,
                tap(settings, "E-mail copies of tweets")).setup().get();
        View buttons = email.findViewById(R.id.buttons_holder);
        assertEquals(View.GONE, buttons.getVisibility());
        tap(email, "email_tweet");
        assertEquals(View.VISIBLE, buttons.getVisibility());
        type(email, "smtp_server", SmtpService.HOST);
        type(email, "smtp_port", String.valueOf(SmtpService.PORT));
        type(email, "smtp_user", SmtpService.USER);
        for (String[] attempt : new String[][] {{"wrongpass", "Please check your mail settings"},
                {SmtpService.PASSWORD, "SMTP settings OK"}}) {
            type(email, "smtp_password", attempt[0]);
            email.findViewById(R.id.test).performClick();
            SignedIn.settle(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            assertEquals(attempt[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        assertEquals(SmtpService.PORT, prefs.getSMTPPort());
        assertEquals(SmtpService.PASSWORD, prefs.getSMTPPassword());
    }

    @Test
    public void clearCacheEmptiesTheCachesButKeepsThemes() throws Exception {
        SignedIn.testUser();
        ContentValues tweet = new ContentValues();
        tweet.put("account", 1);
        TwitterApiPlus.getInstance().getDB().insert("tweetcache", null, tweet);
        File avatar = new File(UberSocialPreferences.getImageCachePath(), "avatar_1001");
        File theme = new File(UberSocialPreferences.getThemeCachePath(), "theme_1");
        assertTrue(avatar.createNewFile() && theme.createNewFile());

        UberSocialSettings20 settings = Robolectric.buildActivity(UberSocialSettings20.class).setup().get();
        UberSocialClearCache clear = Robolectric.buildActivity(UberSocialClearCache.class, tap(settings, "Clear cache")).setup().get();
        AlertDialog sure = dialog(clear.getString(R.string.pref_clearcache));
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.settle(clear::isFinishing);
        assertEquals(clear.getString(R.string.info_cache_cleared), ShadowToast.getTextOfLatestToast());
        assertEquals(0, DatabaseUtils.queryNumEntries(TwitterApiPlus.getInstance().getDB(), "tweetcache"));
        assertFalse(avatar.exists());
        assertTrue(theme.exists());
    }

    @Test
    public void openSourceLicencesListTheLibraries() throws Exception {
        SignedIn.testUser();
        UberSocialSettings20 settings = Robolectric.buildActivity(UberSocialSettings20.class).setup().get();
        OpenSourceLicenses licences = Robolectric.buildActivity(OpenSourceLicenses.class, tap(settings, "Open source licenses")).setup()
                .get();
        assertEquals(licences.getString(R.string.open_source_licenses), licences.getTitle().toString());
        ViewGroup scroll = (ViewGroup) ((ViewGroup) licences.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        assertTrue(text, text.contains("Apache License") && text.contains("ActionBarSherlock"));
    }

    @Test
    public void slideMenuLinksAndTheRateDialog() throws Exception {
        SignedIn.testUser();
        // a week after the first start the main screen asks once for a rating
        prefs.getSettings().edit().putLong("first_startup", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        GalvibexClient main = SignedIn.mainScreen();
        dialog(main.getString(R.string.dialog_title_rate)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.lantator", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(prefs.canShowRateTwidroydDialog());

        String[][] links = {{"BUY_PRO", "https://play.google.com/store/apps/details?id=com.lantator"},
                {"SUGGEST_FEATURE", "http://feedback.example"}, {"SUPPORT", "http://support.example"}};
        for (String[] link : links) {
            Intent i = SignedIn.slideMenu(main, GalvibexClient.MainMenuItems.valueOf(link[0]));
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(link[1], i.getDataString());
        }
    }

    @Test
    public void exitStopsTheAlarmAndEndsTheProcess() throws Throwable {
        SignedIn.testUser();
        ActivityController<? extends GalvibexClient> main = SignedIn.launch();
        SignedIn.settle();
        assertEquals(15 * 60 * 1000, backgroundAlarm());
        shadowOf(main.get()).clickMenuItem(R.string.menu_exit);
        assertTrue(main.get().isFinishing());
        assertEquals(0, backgroundAlarm());
        assertEquals(Integer.valueOf(0), SignedIn.exitStatus(() -> main.pause().stop()));
    }

    @Test
    public void serverForcedWebViewReplacesTheMainScreen() throws Exception {
        SignedIn.testUser();
        // an earlier status answer turned the web view on; the status still says so
        prefs.getSettings().edit().putString(PostUpService.WEB_VIEW_ENABLED, "true").commit();
        VendorService v = VendorService.get();
        synchronized (v) {
            v.webViewEnabled = true;
            v.webViewUrl = "http://support.example/mobile";
        }
        GalvibexClient main = SignedIn.mainScreen();
        assertTrue(main.isFinishing());
        Intent started;
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (!MobileViewActivity.class.getName().equals(started.getComponent().getClassName()));
        MobileViewActivity web = Robolectric.buildActivity(MobileViewActivity.class, started).setup().get();
        assertEquals(v.webViewUrl, shadowOf((WebView) web.findViewById(R.id.mobile_twitter)).getLastLoadedUrl());
    }
}
