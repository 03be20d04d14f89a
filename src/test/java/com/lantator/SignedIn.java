package com.lantator;

import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.model.twitter.TwitterAccount;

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

    /** Starts the stand-in server and stores the test user's account with its access token. */
    public static TwitterAccount testUser() throws Exception {
        server();
        TwitterApiPlus api = UberSocialApplication.getApp(RuntimeEnvironment.getApplication()).getCachedApi();
        TwitterAccount account = new TwitterAccount();
        account.setUser_id(USER_ID);
        account.setPassword("NO STORED");
        account.setUsername(SCREEN_NAME);
        account.setOAUTHCredentials("1001-testusertoken", "testusertokensecret");
        account.save(api.getDB());
        api.reloadAccounts();
        api.reloadDefaultAccount();
        return account;
    }
}
