package com.lantator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.oauth.SignInTest;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.VendorService;

/** Sign-in to identi.ca, the service the splash's "other login service" link offers, then a request signed with the consumer key alone. */
@RunWith(AppTestRunner.class)
public class OtherServiceLoginTest {

    /** The launcher opens the splash; its "use other login service" link opens LoginDialog; logs in on identi.ca/api. */
    private static LoginDialog login(String user, String password) throws Exception {
        SignInTest.freshInstall();
        Application app = RuntimeEnvironment.getApplication();
        GalvibexClient main = Robolectric.buildActivity(GalvibexClient.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        UberSocialSplash splash = Robolectric.buildActivity(UberSocialSplash.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        splash.findViewById(R.id.use_other_login_service).performClick();
        LoginDialog d = Robolectric.buildActivity(LoginDialog.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        d.findViewById(R.id.setup_advanced_options).performClick();
        ((EditText) d.findViewById(R.id.username)).setText(user);
        ((EditText) d.findViewById(R.id.password)).setText(password);
        d.findViewById(R.id.save).performClick();
        SignedIn.settle();
        return d;
    }

    /** Leaves no account behind for the next test: the program's static database is dropped. */
    @After
    public void newProcess() throws Exception {
        SignedIn.newProcess();
    }

    @Test
    public void loginOpensAskToFollow() throws Exception {
        LoginDialog d = login("alice", "alicepass");
        List<TwitterAccount> stored = SignInTest.accounts();
        assertEquals(1, stored.size());
        assertEquals("identi.ca/api", stored.get(0).getApiUrl());
        assertEquals(1002, stored.get(0).getUser_id());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals(AskToFollow.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    /** After the identi.ca login: the account has no OAuth token, the request is signed with the consumer key alone. */
    @Test
    public void askToFollowSendsEmail() throws Exception {
        Intent next = shadowOf(login("alice", "alicepass")).getNextStartedActivity();
        AskToFollow ask = Robolectric.buildActivity(AskToFollow.class, next).setup().get();
        ((EditText) ask.findViewById(R.id.username)).setText("alice@mail.example");
        ask.findViewById(R.id.save).performClick();
        SignedIn.settle();
        assertTrue(ask.isFinishing());
        synchronized (VendorService.get()) {
            assertEquals("alice@mail.example", VendorService.get().emails.get("1002"));
        }
    }

    @Test
    public void wrongPasswordShowsInvalidLogin() throws Exception {
        LoginDialog d = login("alice", "wrong");
        assertEquals(d.getString(R.string.invalid_login),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(d.isFinishing());
        assertEquals(0, SignInTest.accounts().size());
    }
}
