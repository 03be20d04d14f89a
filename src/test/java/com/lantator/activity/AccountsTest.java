package com.lantator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckBox;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.uberbarfragments.HomeTimelineFragment;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.oauth.RequestTokenActivity;
import com.lantator.net.oauth.SignInTest;
import com.lantator.ui.widgets.AccountSpinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The accounts screen adds a Twitter account through the web authorisation, edits it and deletes it with its cache. */
@RunWith(AppTestRunner.class)
public class AccountsTest {
    private static final String[] CACHES = {"tweetcache", "followers", "outbox", "savedsearches"};

    private static void cache(SQLiteDatabase db, int account) {
        for (String table : CACHES) {
            ContentValues v = new ContentValues();
            v.put("account", account);
            if (table.equals("savedsearches")) {
                v.put("remote_id", account);
            }
            db.insert(table, null, v);
        }
    }

    private static long cached(SQLiteDatabase db, int account) {
        long n = 0;
        for (String table : CACHES) {
            n += DatabaseUtils.queryNumEntries(db, table, "account=?", new String[] {String.valueOf(account)});
        }
        return n;
    }

    /** Clicks row pos of the accounts list and opens the account screen it starts. */
    private static UberSocialAccount open(UberSocialAccounts list, int pos) {
        shadowOf(list.getListView()).performItemClick(pos);
        return Robolectric.buildActivity(UberSocialAccount.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** Leaves no account behind for the next test: the program's static database is dropped. */
    @After
    public void newProcess() throws Exception {
        SignedIn.newProcess();
    }

    @Test
    public void addEditDelete() throws Exception {
        TwitterAccount testuser = SignedIn.testUser();
        ActivityController<UberSocialAccounts> accounts = Robolectric.buildActivity(UberSocialAccounts.class).setup();
        UberSocialAccounts list = accounts.get();
        assertEquals(1, list.getListAdapter().getCount());

        // add: the action bar's add item, a user name, "authorize" → the web authorisation (request 999)
        shadowOf(list).clickMenuItem(2);
        UberSocialAccount add = Robolectric.buildActivity(UberSocialAccount.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        ((EditText) add.findViewById(R.id.username)).setText("alice");
        add.findViewById(R.id.authorize).performClick();
        SignedIn.settle();
        ShadowActivity.IntentForResult toAuth = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(999, toAuth.requestCode);
        RequestTokenActivity auth = Robolectric.buildActivity(RequestTokenActivity.class, toAuth.intent).setup().get();
        assertTrue(SignInTest.browse(auth, "alice", "alicepass", true).contains("oauth_verifier="));
        shadowOf(add).receiveResult(toAuth.intent, shadowOf(auth).getResultCode(), null);
        assertTrue(add.isFinishing());
        accounts.pause().resume();
        assertEquals(2, list.getListAdapter().getCount());
        TwitterAccount alice = TwitterApiPlus.getInstance().getAccountByUserId(1002);
        assertEquals("alice", alice.getUsername());

        // edit: alice made the default account, checked against the server with her new token
        UberSocialAccount edit = open(list, 1);
        ((CheckBox) edit.findViewById(R.id.defaultaccount)).setChecked(true);
        edit.findViewById(R.id.save).performClick();
        SignedIn.settle();
        assertTrue(edit.isFinishing());
        SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
        assertEquals("alice", TwitterAccount.getDefaultAccount(db).getUsername());

        // delete: the account and its cached rows go, the other account's stay
        cache(db, alice.getAccountId());
        cache(db, testuser.getAccountId());
        UberSocialAccount delete = open(list, 1);
        delete.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delete.isFinishing());
        assertEquals(delete.getString(R.string.account_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(1, SignInTest.accounts().size());
        assertEquals(0, cached(db, alice.getAccountId()));
        assertEquals(CACHES.length, cached(db, testuser.getAccountId()));
        accounts.pause().resume();
        assertEquals(1, list.getListAdapter().getCount());
    }

    /** With two accounts, choosing the other one in the main screen's account spinner reloads the home column for it. */
    @Test
    public void switchAccount() throws Exception {
        SignedIn.testUser();
        // alice added as at the first sign-in, through the web authorisation
        SignInTest.browse(Robolectric.buildActivity(RequestTokenActivity.class).setup().get(), "alice", "alicepass", true);
        RuntimeEnvironment.getApplication().onCreate();
        GalvibexClient main = SignedIn.mainScreen();
        HomeTimelineFragment home = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            home = f instanceof HomeTimelineFragment ? (HomeTimelineFragment) f : home;
        }
        AccountSpinner spinner = main.getAccountSpinner();
        assertEquals("testuser", spinner.getSelectedAccount().getUsername());
        assertTrue(texts(home).contains("Another protected tweet"));
        spinner.setSelection(1);
        SignedIn.settle();
        assertEquals("alice", spinner.getSelectedAccount().getUsername());
        // alice's home timeline: she follows bob and testuser, not dave
        assertFalse(texts(home).contains("Another protected tweet"));
        assertTrue(texts(home).contains("@alice thanks for the link! #android"));
    }

    private static String texts(HomeTimelineFragment home) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < home.getTweetAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) home.getTweetAdapter().getView(i, null, home.getListView());
            sb.append(((TextView) row.findViewById(R.id.text)).getText()).append(" | ");
        }
        return sb.toString();
    }
}
