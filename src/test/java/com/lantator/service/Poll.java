package com.lantator.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lantator.SignedIn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the app's background work the way the tests of group H need it. */
public final class Poll {
    private Poll() {
    }

    /** Signs the test user in (SignedIn: a fresh database); AsyncTasks then run at once on the calling thread. */
    public static void signIn() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SignedIn.testUser();
    }

    /** Runs what broadcasts, AsyncTasks and services posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts BackgroundService with the intent (as its alarm does), waits for its check thread, then idles. */
    public static void run(Intent intent) throws InterruptedException {
        Robolectric.buildService(BackgroundService.class, intent).create();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("BackgroundService")) {
                t.join(60000);
            }
        }
        idle();
    }
}
