/*
 * Passes the activity, the configured HockeyApp app id and a c_2 listener to
 * net.hockeyapp.android.b_2.a. The listener's a() override returns false, and its b() override
 * returns the current account's username, falling back to super.b() when there is no account.
 */
package com.galvibex.helper;

import android.app.Activity;

import com.galvibex.AdConfig;
import com.galvibex.UberSocialApplication;
import com.galvibex.model.twitter.TwitterAccount;

import net.hockeyapp.android.c_2;

public class HockeyAppHelper {

    public static void checkForUpdates(Activity activity, UberSocialApplication app) {

        TwitterAccount account = null;

        try {
            // Any failure while looking up the account is ignored, which leaves account null so
            // that b() falls back to super.b().
            account = app.getAccountManager().getCurrentAccount();
        } catch (Exception ex) {
        }

        // The anonymous listener can only capture a final local, and account is assigned twice, so
        // its value is copied here.
        final TwitterAccount twitterAccount = account;

        c_2 listener = new c_2() {

            @Override
            public boolean a() {
                return false;
            }

            @Override
            public String b() {
                return twitterAccount != null ? twitterAccount.getUsername() : super.b();
            }
        };

        net.hockeyapp.android.b_2.a(activity, AdConfig.HOCKEYAPP_APP_ID, listener);
    }
}
