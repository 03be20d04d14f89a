package com.lantator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lantator.activity.UberSocialSplash;
import com.lantator.billing.Consts;
import com.lantator.billing.ResponseHandler;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.ui.adapter.SlideMenuAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * With premium on, the licence check (its stand-in always refuses) keeps the app closed.
 * Only a reported purchase of the pro item (the billing stand-in reports none) turns premium on.
 */
@RunWith(AppTestRunner.class)
public class LicenceAndBillingTest {

    private final UberSocialPreferences prefs = UberSocialApplication.getApp(RuntimeEnvironment.getApplication()).getPrefs();

    @Test
    public void premiumSplashIsRefusedAndEnds() {
        prefs.setEnablePremium(true);
        UberSocialSplash splash = Robolectric.buildActivity(UberSocialSplash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.findViewById(R.id.setup).isEnabled());
        assertTrue(prefs.isLicenseAlreadyChecked());
        assertFalse(prefs.isLicensedVersion());
        AlertDialog market = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(market.isShowing());
        market.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(splash).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.lantator", play.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void premiumMainScreenIsRefusedAndEnds() throws Exception {
        SignedIn.testUser();
        prefs.setEnablePremium(true);
        GalvibexClient main = SignedIn.mainScreen();
        assertTrue(prefs.isLicenseAlreadyChecked());
        assertFalse(prefs.isLicensedVersion());
        AlertDialog market = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_license_title), shadowOf(market).getTitle().toString());
        market.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void reportedProPurchaseTurnsPremiumOn() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        String buyPro = main.getString(R.string.button_buy_pro);
        // billing is not supported: nothing is restored, premium stays off, no licence check, the ad slot stays empty
        assertFalse(prefs.isEnablePremium());
        assertFalse(prefs.getBillingInitialized());
        assertFalse(prefs.isLicenseAlreadyChecked());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.adholder)).getChildCount());
        assertTrue(menu(main.getWindow().getDecorView()).contains(buyPro));
        ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "ubersocial.pro", 1, System.currentTimeMillis(), null);
        SignedIn.settle();
        assertTrue(prefs.isEnablePremium());
        assertFalse(menu(main.getWindow().getDecorView()).contains(buyPro));
    }

    /** The titles of the slide menu's items. */
    private static List<String> menu(View v) {
        List<String> titles = new ArrayList<>();
        if (v instanceof ListView && ((ListView) v).getAdapter() instanceof SlideMenuAdapter) {
            SlideMenuAdapter a = (SlideMenuAdapter) ((ListView) v).getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                titles.add(a.getItem(i).getTitle());
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            titles.addAll(menu(((ViewGroup) v).getChildAt(i)));
        }
        return titles;
    }
}
