package com.lantator.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.lantator.AppTestRunner;
import com.lantator.SignedIn;
import com.lantator.UberSocialApplication;
import com.lantator.dialog.DialogFactory;
import com.lantator.model.twitter.TwitterAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The settings the start path reads (GalvibexClient.onCreate/onResume, UberSocialApplication). */
@RunWith(AppTestRunner.class)
public class UberSocialPreferencesTest {
    private final UberSocialApplication app = (UberSocialApplication) RuntimeEnvironment.getApplication();
    private final UberSocialPreferences prefs = new UberSocialPreferences(app);

    private void checkedIn(int minutesAgo) {
        prefs.getSettings().edit().putLong("last_checkin_time", System.currentTimeMillis() - minutesAgo * 60000L).commit();
    }

    @Test
    public void anonymousUntilAnAccountWithCredentialsIsStored() throws Exception {
        SignedIn.newProcess();
        assertTrue(app.isAnonymousUser());
        // stored the way RequestTokenActivity stores an OAuth sign-in
        TwitterAccount account = new TwitterAccount();
        account.setUser_id(1001);
        account.setUsername("testuser");
        account.setPassword("NO STORED");
        account.setOAUTHCredentials("1001-token", "secret");
        account.save(app.getCachedApi().getDB());
        SignedIn.newProcess();
        assertFalse(app.isAnonymousUser());
        assertEquals("testuser", app.getCachedApi().getDefaultAccount().getUsername());
    }

    @Test
    public void freshInstallDefaultsAndOneTimeSteps() throws Exception {
        assertFalse(prefs.isEnablePremium());
        assertFalse(prefs.isLicensedVersion());

        prefs.setSetupComplete();
        // the widgets show the timeline instead of the sign-in hint
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("setup.ok", false));

        assertTrue(prefs.isTimeToCheckIn());
        prefs.setSuccesfullCheckIn();
        assertFalse(prefs.isTimeToCheckIn());
        checkedIn(119);
        assertFalse(prefs.isTimeToCheckIn());
        checkedIn(121);
        assertTrue(prefs.isTimeToCheckIn());
        // the check-in answer sets the interval (minutes, as text)
        prefs.getSettings().edit().putString("CALL_HOME_INTERVAL", "30").commit();
        checkedIn(31);
        assertTrue(prefs.isTimeToCheckIn());

        long firstStart = prefs.getFirstStartupTimestamp();
        Thread.sleep(5);
        assertEquals(firstStart, prefs.getFirstStartupTimestamp());

        assertFalse(prefs.isWhatsNewDialogShown());
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog whatsNew = (AlertDialog) DialogFactory.createWhatsNewPopUp(main, prefs);
        whatsNew.show();
        whatsNew.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.isWhatsNewDialogShown());
    }

    @Test
    public void valuesOfTheSettingsTable() throws Exception {
        SignedIn.newProcess();
        SQLiteDatabase db = app.getCachedApi().getDB();
        assertEquals(0, prefs.getLastSeenTweetTimeStamp(db, "home"));
        prefs.setLastSeenTweetTimeStamp(db, "home", 1370088000000L);
        prefs.setLastSeenTweetTimeStamp(db, "mentions", 1370091600000L);
        prefs.setLastSeenTweetTimeStamp(db, "home", 1370095200000L);
        assertEquals(1370095200000L, prefs.getLastSeenTweetTimeStamp(db, "home"));
        assertEquals(1370091600000L, prefs.getLastSeenTweetTimeStamp(db, "mentions"));
        assertEquals(5, prefs.getLastSeenAccountSelection(db, "home", 5));
        prefs.setLastSeenAccountSelection(db, "home", -1);
        assertEquals(-1, prefs.getLastSeenAccountSelection(db, "home", 5));
        assertEquals(1370095200000L, prefs.getLastSeenTweetTimeStamp(db, "home"));
        prefs.setLastCleanupCheck(db, 1370098800000L);
        prefs.setLastDirectMessageCheck(db, 1370102400000L);
        assertEquals(1370098800000L, prefs.getLastCleanupCheck(db));
        assertEquals(1370102400000L, prefs.getLastDirectMessageCheck(db));
    }
}
