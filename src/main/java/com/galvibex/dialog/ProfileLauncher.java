/*
 * Once an account is chosen in the parent account dialog, opens the profile screen for that
 * account's own screen name, passing the account id as an extra, then closes; cancelling does
 * nothing.
 */
package com.galvibex.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galvibex.UberSocialApplication;
import com.galvibex.UberSocialProfile;

public class ProfileLauncher extends AccountDialog {
    public ProfileLauncher (Activity activity) {
        super(activity);
    }

    @Override
    public void onAccountSelected(int accountId) {
        activity.startActivity(new Intent(activity, UberSocialProfile.class).setData(Uri.parse("http://twitter.com/" + UberSocialApplication.from(activity).getApi().getScreenName(accountId))).putExtra("EXTRA_ACCOUNT_ID",accountId));
        dismiss();
    }

    @Override
    public void onCancelled() {
    }
}
