package com.lantator;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.lantator.activity.UberSocialSplash;
import com.lantator.net.oauth.RequestTokenActivity;
import com.lantator.net.oauth.SignInTest;

import standin.StandInServer;

/**
 * The README's start command (mvn -B -q test-compile exec:exec@start): starts the local stand-in server,
 * then opens the program under Robolectric as Android would: the manifest's launcher activity, then each
 * activity it starts. Prints the texts of the screen on top and writes target/start-screen.png.
 * The account state is the app's own storage (fresh in each run); with -Dstart.signin=user:password it
 * signs in through the splash and the stand-in's sign-in page first, then starts again.
 * Runs through JUnitCore so that it gets AppTestRunner's class loader, as the tests do.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        StandInServer.start();
        Result result = JUnitCore.runClasses(Screen.class);
        StandInServer.stop();
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(AppTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {

        @Test
        public void show() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity top = open(app, launcher);
            String signIn = System.getProperty("start.signin");
            if (signIn != null && top instanceof UberSocialSplash) {
                // sign in as a user would: Setup, then approve the app in the sign-in page; then start again
                top.findViewById(R.id.setup).performClick();
                Activity auth = Robolectric.buildActivity(RequestTokenActivity.class,
                        shadowOf(app).getNextStartedActivity()).setup().get();
                String[] login = signIn.split(":", 2);
                SignInTest.browse(auth, login[0], login[1], true);
                top = open(app, launcher);
            }
            System.out.println("Screen on top: " + top.getClass().getName());
            ActionBar bar = top.getActionBar();
            if (bar != null && bar.isShowing() && bar.getTitle() != null) {
                System.out.println("Title: " + bar.getTitle());
            }
            View decor = top.getWindow().getDecorView();
            print(decor);
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            File png = new File("target/start-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }

        /** Opens the activity of intent, then each activity it starts; returns the one on top. */
        private static Activity open(Application app, Intent intent) throws Exception {
            List<Activity> started = new ArrayList<>();
            while (intent != null && started.size() < 10) {
                ComponentName c = intent.resolveActivity(app.getPackageManager());
                if (c == null) {
                    break;
                }
                started.add(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class),
                        intent).setup().get());
                intent = settle(app);
            }
            Activity top = null;
            for (Activity a : started) {
                top = a.isFinishing() ? top : a;
            }
            return top;
        }

        /** Runs the main looper for a second (background loads come back to it); returns the next started activity. */
        private static Intent settle(Application app) throws InterruptedException {
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            return shadowOf(app).getNextStartedActivity();
        }

        private static void print(View v) {
            if (!v.isShown()) {
                return;
            }
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                String text = ((TextView) v).getText().toString();
                if (v instanceof CompoundButton) {
                    text = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text;
                } else if (v instanceof Button) {
                    text = "[" + text + "]";
                }
                System.out.println(text);
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    print(((ViewGroup) v).getChildAt(i));
                }
            }
        }
    }
}
