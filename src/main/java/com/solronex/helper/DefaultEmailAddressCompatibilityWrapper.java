/*
 * Looks up the device's accounts through AccountManager and returns the first account name that
 * matches the email-address pattern from MyLinkify.
 */
package com.solronex.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.solronex.ui.MyLinkify;

public class DefaultEmailAddressCompatibilityWrapper {
    public static String getDefaultEmailAddress(Context context) {
        String defaultEmailAddress = null;
        AccountManager accountManager = android.accounts.AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            if (account.name != null
                    && MyLinkify.EMAIL_ADDRESS_PATTERN.matcher(account.name).matches()) {
                defaultEmailAddress = account.name;
                // Stopping here means the earliest match in the order getAccounts returns is
                // chosen, even if later names also match.
                break;
            }
        }
        // Stays null when there are no accounts or none has a matching name.
        return defaultEmailAddress;
    }
}
