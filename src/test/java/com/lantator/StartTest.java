package com.lantator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lantator.activity.UberSocialSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** With no account, the launcher opens the splash screen for sign-in. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallOpensSplash() throws Exception {
        SignedIn.newProcess();
        GalvibexClient main = Robolectric.buildActivity(GalvibexClient.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UberSocialSplash.class.getName(), next.getComponent().getClassName());
        UberSocialSplash splash = Robolectric.buildActivity(UberSocialSplash.class, next).setup().get();
        assertEquals(false, splash.isFinishing());
    }
}
