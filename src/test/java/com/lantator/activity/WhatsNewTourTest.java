package com.lantator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.UberSocialApplication;
import com.lantator.ui.widgets.MyGallery;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** At the first start the main screen offers the what's-new tour; it pages one item at a time to Done. */
@RunWith(AppTestRunner.class)
public class WhatsNewTourTest {

    /**
     * Runs the main looper while the clock goes on for 2 s: the gallery's scroll posts itself again until its time
     * is up (idleFor would run it for ever at one instant).
     */
    private static void turn() {
        for (int i = 0; i < 200; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int n = 0; n < 10 && !shadowOf(Looper.getMainLooper()).isIdle(); n++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    @Test
    public void firstStartOffersTheTourWhichPagesToItsEnd() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        AlertDialog offer = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && main.getString(R.string.changelog_title).equals(shadowOf((AlertDialog) d).getTitle().toString())) {
                offer = (AlertDialog) d;
            }
        }
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UberSocialApplication.getApp(RuntimeEnvironment.getApplication()).getPrefs().isWhatsNewDialogShown());

        WhatsNewActivity tour = Robolectric.buildActivity(WhatsNewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RoboMenu menu = new RoboMenu(tour);
        tour.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals(tour.getString(R.string.whats_new_next), menu.getItem(0).getTitle().toString());
        assertEquals("1 of 4", tour.getSupportActionBar().getTitle());
        // a fast swipe to the left turns one page only
        MyGallery gallery = (MyGallery) tour.findViewById(R.id.gallery);
        long t = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int i = 1; i <= 10; i++) {
            gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 2, MotionEvent.ACTION_MOVE, 300 - i * 25, 200, 0));
        }
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 22, MotionEvent.ACTION_UP, 50, 200, 0));
        turn();
        assertEquals(1, gallery.getSelectedItemPosition());
        assertEquals("2 of 4", tour.getSupportActionBar().getTitle());
        // Next turns the pages; on the last one it reads Done and ends the tour
        for (int page = 2; page < 4; page++) {
            shadowOf(tour).clickMenuItem(2);
            turn();
        }
        assertEquals("4 of 4", tour.getSupportActionBar().getTitle());
        assertEquals(tour.getString(R.string.whats_new_done), menu.getItem(0).getTitle().toString());
        assertFalse(tour.isFinishing());
        shadowOf(tour).clickMenuItem(2);
        assertTrue(tour.isFinishing());
    }
}
