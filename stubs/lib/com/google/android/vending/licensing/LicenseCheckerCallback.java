// Stand-in for the Play licensing library (LVL): the answer callback of LicenseChecker.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    public void allow(int reason);

    public void dontAllow(int reason);

    public void applicationError(int errorCode);

    public static final int ERROR_INVALID_PACKAGE_NAME = 1;
    public static final int ERROR_NON_MATCHING_UID = 2;
    public static final int ERROR_NOT_MARKET_MANAGED = 3;
    public static final int ERROR_CHECK_IN_PROGRESS = 4;
    public static final int ERROR_INVALID_PUBLIC_KEY = 5;
    public static final int ERROR_MISSING_PERMISSION = 6;
}
