package com.lantator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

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

/** A3 sign-in to a StatusNet-style service (custom API URL) from the splash's "other login service" link, then A4. */
@RunWith(AppTestRunner.class)
public class OtherServiceLoginTest {

    /** The launcher opens the splash; its "use other login service" link opens LoginDialog; logs in on statusnet.example/api. */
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
        // the code hides the service spinner; its "Other" entry (custom API URL) is chosen here
        ((Spinner) d.findViewById(R.id.api_spinner)).setSelection(2);
        ((EditText) d.findViewById(R.id.amcustomApiBaseUrl)).setText("statusnet.example/api");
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
        assertEquals("statusnet.example/api", stored.get(0).getApiUrl());
        assertEquals(1002, stored.get(0).getUser_id());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals(AskToFollow.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A4 with a Twitter account (the users service knows Twitter users only). LoginDialog, its way in, stores
     * accounts of other services only, whose requests the users service refuses.
     */
    @Test
    public void askToFollowSendsEmail() throws Exception {
        SignedIn.testUser();
        AskToFollow ask = Robolectric.buildActivity(AskToFollow.class,
                new Intent(RuntimeEnvironment.getApplication(), AskToFollow.class)).setup().get();
        ((EditText) ask.findViewById(R.id.username)).setText("test@mail.example");
        ask.findViewById(R.id.save).performClick();
        SignedIn.settle();
        assertTrue(ask.isFinishing());
        synchronized (VendorService.get()) {
            assertEquals("test@mail.example", VendorService.get().emails.get("1001"));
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
