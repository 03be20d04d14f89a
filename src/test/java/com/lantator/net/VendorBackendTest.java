package com.lantator.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import com.lantator.AppTestRunner;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.UberSocialApplication;
import com.lantator.activity.AskToFollow;
import com.lantator.helper.DeviceHelper;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.net.api.PostUpService;
import com.lantator.service.BackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.VendorService;

/**
 * The registration check-in of the background check, and premium through the separate pro package;
 * The users service's status message on the main screen, and the e-mail address it asks for.
 */
@RunWith(AppTestRunner.class)
public class VendorBackendTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the background check (BackgroundService:908 checks in when it is time) and returns the device's registration. */
    private VendorService.Registration checkIn() throws Exception {
        UberSocialPreferences prefs = UberSocialApplication.getApp(app).getPrefs();
        Robolectric.buildService(BackgroundService.class).create();
        SignedIn.settle(() -> prefs.getLastCheckinTime() > 0);
        synchronized (VendorService.get()) {
            return VendorService.get().registrations.get(DeviceHelper.getUniqueDeviceId(app));
        }
    }

    @Test
    public void checkInCopiesTheReplyIntoThePreferences() throws Exception {
        SignedIn.testUser();
        VendorService.get().callHomeInterval = 90;
        VendorService.Registration r = checkIn();
        assertEquals(SignedIn.SCREEN_NAME, r.fields.get("twitter_user"));
        assertEquals("1001", r.fields.get("twitter_uid"));
        assertNull(r.fields.get("pro"));
        UberSocialPreferences prefs = UberSocialApplication.getApp(app).getPrefs();
        assertEquals(r.id, prefs.getSettings().getString("REGISTRATION_ID", null));
        assertEquals("90", prefs.getSettings().getString("CALL_HOME_INTERVAL", null));
        assertFalse(prefs.isTimeToCheckIn());
        SharedPreferences ad = app.getSharedPreferences("demographicsPrefs", 0);
        assertEquals(r.fields.get("model").toLowerCase(), ad.getString("model", null));
        assertFalse(prefs.getSettings().contains("AD_INFO"));
        assertFalse(prefs.isEnablePremium());
    }

    @Test
    public void proPackageTurnsPremiumOnAtCheckIn() throws Exception {
        SignedIn.testUser();
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.ubersocialpropro";
        shadowOf(app.getPackageManager()).installPackage(pro);
        assertEquals("true", checkIn().fields.get("pro"));
        assertTrue(UberSocialApplication.getApp(app).getPrefs().isEnablePremium());
    }

    @Test
    public void statusMessageAsksForTheEmailAddress() throws Exception {
        SignedIn.testUser();
        UberSocialPreferences prefs = UberSocialApplication.getApp(app).getPrefs();
        // an earlier status answer turned the web view on: the main screen checks the status at start
        prefs.getSettings().edit().putString(PostUpService.WEB_VIEW_ENABLED, "true").commit();
        VendorService v = VendorService.get();
        synchronized (v) {
            v.statusMessage = "We are moving. Leave us your e-mail address.";
            v.statusCode = 1;
            v.webViewUrl = "http://support.example/";
        }
        SignedIn.mainScreen();
        assertEquals(v.statusMessage, prefs.getImportantMessage());
        assertTrue(prefs.getImportantShowEmail());
        assertFalse(prefs.isWebViewEnabled());
        assertEquals(v.webViewUrl, prefs.getWebViewUrl());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(v.statusMessage, shadowOf(d).getMessage().toString());
        ((EditText) d.findViewById(R.id.text_edit)).setText("test@mail.example");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.settle(() -> v.emails.containsKey("1001"));
        assertEquals("test@mail.example", v.emails.get("1001"));
    }

    /** From AskToFollow: an ordinary address with '+' reaches the users service as typed. */
    @Test
    public void askToFollowSendsAnAddressWithAPlusAsTyped() throws Exception {
        SignedIn.testUser();
        AskToFollow ask = Robolectric.buildActivity(AskToFollow.class).setup().get();
        ((EditText) ask.findViewById(R.id.username)).setText("anna+news@mail.example");
        ask.findViewById(R.id.save).performClick();
        SignedIn.settle(() -> VendorService.get().emails.containsKey("1001"));
        assertEquals("anna+news@mail.example", VendorService.get().emails.get("1001"));
    }
}
