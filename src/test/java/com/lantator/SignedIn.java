package com.lantator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.model.twitter.TwitterAccount;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Test set-up shared by the job tests: the local stand-in server with its seed data, and the seed's
 * test user signed in, stored the way RequestTokenActivity stores an OAuth login.
 */
public final class SignedIn {
    public static final long USER_ID = 1001;
    public static final String SCREEN_NAME = "testuser";

    private SignedIn() {
    }

    /** Starts (or resets) the stand-in server, without an account in the app. */
    public static void server() throws Exception {
        StandInServer.start();
        StandInServer.reset();
    }

    /**
     * Starts the application again as a new process on this test's files: TwitterApiPlus keeps its database in
     * static fields, which outlive a Robolectric test (they would point at an earlier test's database).
     */
    public static void newProcess() throws Exception {
        for (String name : new String[] {"dbHelper", "db", "instance"}) {
            Field f = TwitterApiPlus.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field cached = UberSocialApplication.class.getDeclaredField("cachedApi");
        cached.setAccessible(true);
        cached.set(RuntimeEnvironment.getApplication(), null);
        GalvibexClient.firstRun = true;
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * Starts the stand-in server, stores the test user's account with its access token in a fresh database, and
     * starts the application again with it, as the program starts once signed in.
     */
    public static TwitterAccount testUser() throws Exception {
        server();
        newProcess();
        TwitterApiPlus api = UberSocialApplication.getApp(RuntimeEnvironment.getApplication()).getCachedApi();
        TwitterAccount account = new TwitterAccount();
        account.setUser_id(USER_ID);
        account.setPassword("NO STORED");
        account.setUsername(SCREEN_NAME);
        account.setOAUTHCredentials("1001-testusertoken", "testusertokensecret");
        account.save(api.getDB());
        api.reloadAccounts();
        api.reloadDefaultAccount();
        newProcess();
        return account;
    }

    /** Opens the manifest's launcher (the main screen, signed in) and runs the main looper until its loads are done. */
    public static GalvibexClient mainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        GalvibexClient main = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(GalvibexClient.class), intent).setup().get();
        settle();
        return main;
    }

    /** Runs the main looper until nothing came to it for a second (at most 20 s). */
    public static void settle() throws InterruptedException {
        settle(() -> true);
    }

    /**
     * Runs the main looper (where background tasks post their results) until done holds and nothing came to it
     * for a second; at most 20 s.
     */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; (quiet < 20 || !done.getAsBoolean()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
