// Stand-in for the Play licensing library (LVL): the policy object handed to LicenseChecker.
// It grants nothing; the stand-in checker refuses every check.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
