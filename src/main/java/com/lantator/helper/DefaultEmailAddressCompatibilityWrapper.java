/*
 * Returns the first device account name that matches MyLinkify's email-address pattern, or null if
 * none matches.
 */
package com.lantator.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.lantator.ui.MyLinkify;

public class DefaultEmailAddressCompatibilityWrapper {

    public static String getDefaultEmailAddress(Context ctx) {
        String email = null;
        Account[] accounts = AccountManager.get(ctx).getAccounts();
        // Accounts are checked in the order AccountManager returns them and the loop stops at the
        // first match. Null names are skipped, and a device with no accounts gives null.
        for (Account account : accounts) {
            if (account.name != null) {
                if (MyLinkify.EMAIL_ADDRESS_PATTERN.matcher(account.name).matches()) {
                    email = account.name;
                    break;
                } else {
                    String name = account.name;

                }
            }
        }
        return email;
    }

}
