package com.lantator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.ui.uberbar.SimpleMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
     * static fields, which outlive a Robolectric test (they would point at an earlier test's database). Background
     * tasks an earlier test left running end first (they would sign in this test as their account: the API's
     * account is static).
     */
    public static void newProcess() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); ) {
            Thread.sleep(20);
        }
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
        GalvibexClient main = launch().get();
        settle();
        return main;
    }

    /** Opens the manifest's launcher: created, started and resumed, with nothing run after. */
    public static ActivityController<? extends GalvibexClient> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(GalvibexClient.class), intent).setup();
    }

    /** Taps the main screen's tab with the given title (and its unread mark), runs the main looper, returns the column. */
    public static <T extends Fragment> T column(GalvibexClient main, int title, Class<T> type) throws Exception {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if ((((TextView) tabs.getChildAt(i)).getText() + " ").startsWith(main.getString(title) + " ")) {
                tabs.getChildAt(i).performClick();
            }
        }
        settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The titles of the main screen's tabs (with their unread marks). */
    public static List<String> tabs(GalvibexClient main) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** The texts the rows of a list show (R.id.text, else android.R.id.text1, else the item itself). */
    public static List<String> rows(ListFragment list) {
        List<String> shown = new ArrayList<>();
        ListAdapter a = list.getListAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            View row = a.getView(i, null, list.getListView());
            TextView t = (TextView) row.findViewById(R.id.text);
            t = t != null ? t : (TextView) row.findViewById(android.R.id.text1);
            shown.add(t == null ? String.valueOf(a.getItem(i)) : t.getText().toString());
        }
        return shown;
    }

    /** Taps the item of the main screen's slide menu; returns the intent it started (or null). */
    public static Intent slideMenu(GalvibexClient main, GalvibexClient.MainMenuItems item) {
        for (int i = 0; i < main.mMenu.getCount(); i++) {
            Object o = main.mMenu.getItemAtPosition(i);
            if (o instanceof SimpleMenuItem && ((SimpleMenuItem) o).getKey() == item.ordinal()) {
                shadowOf(main.mMenu).performItemClick(i);
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError(item + " not in the slide menu");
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

    /**
     * Runs step, in which the app ends its process with System.exit, and returns the exit status (null if it did
     * not exit). Robolectric doesn't intercept System.exit; a SecurityManager (still allowed on Java 17) refuses it,
     * so the test JVM lives on: the app's code stops at the exit with a SecurityException.
     */
    public static Integer exitStatus(org.junit.function.ThrowingRunnable step) throws Throwable {
        Integer[] status = {null};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission p) {
            }

            @Override
            public void checkPermission(java.security.Permission p, Object context) {
            }

            @Override
            public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("System.exit(" + s + ")");
            }
        });
        try {
            step.run();
        } catch (Throwable t) {
            if (status[0] == null) {
                throw t;
            }
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}
