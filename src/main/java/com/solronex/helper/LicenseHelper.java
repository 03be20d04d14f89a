/*
 * Runs a Google Play licensing check for an Activity and passes the verdict to a
 * LicenseResultListener on the UI thread. startLicenseCheck builds a LicenseChecker from the
 * activity, package name and device id, and starts checkAccess with a private callback. It returns
 * a LicenseSession holding both, so that checkAgain can rerun the same check. The callback maps
 * allow to onAllowed, the retry reason to onRetry, other denials to onDisallowed, and application
 * errors to onFinished plus a logged error name. Nothing reaches the listener once the activity is
 * null or finishing.
 */
package com.solronex.helper;

import android.app.Activity;
import android.content.Context;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.l;

public class LicenseHelper {

  public interface LicenseResultListener {

    public void onAllowed();
    public void onRetry();
    public void onDisallowed();
    public void onFinished();
  }

  /**
   * Pairs a checker with the callback it reports to, so a later checkAgain reuses both.
   */
  public static class LicenseSession {
    private LicenseChecker checker;
    private LicenseCheckerCallback callback;

    public LicenseChecker getChecker() {
      return checker;
    }

    public LicenseCheckerCallback getCallback() {
      return callback;
    }

    public LicenseSession(LicenseChecker checker, LicenseCheckerCallback callback) {
      this.checker = checker;
      this.callback = callback;
    }
  }

  public static LicenseSession startLicenseCheck(Activity activity, LicenseHelper.LicenseResultListener licenseListener) {

    // A null or finishing activity skips the check entirely: the listener, if present, gets only
    // onFinished, and the caller receives null.
    if (activity != null && !activity.isFinishing()) {
      LicenseCallback licenseCallback = new LicenseCallback(activity, licenseListener);
      String android_id = DeviceInfo.getDeviceId((Context) activity);

      // Construct the LicenseChecker with a policy.
      LicenseChecker checker = new LicenseChecker(
              activity, new l(activity,
              new AESObfuscator(SALT, activity.getPackageName(), android_id)), BASE64_PUBLIC_KEY);
      checker.checkAccess(licenseCallback);

      return new LicenseSession(checker, licenseCallback);
    } else {
      if (licenseListener != null) {
        licenseListener.onFinished();
      }
      return null;
    }
  }

  /**
   * A null or incomplete session is returned unchanged without any check, so a null from
   * startLicenseCheck passes straight through.
   */
  public static LicenseSession checkAgain(LicenseSession session) {
    if (session != null && session.getChecker() != null && session.getCallback() != null) {
      session.getChecker().checkAccess(session.getCallback());
    }

    return session;
  }

  private static final class LicenseCallback implements LicenseCheckerCallback {

    private Activity activity;
    private LicenseHelper.LicenseResultListener listener;

    public LicenseCallback(Activity activity, LicenseHelper.LicenseResultListener listener) {
      this.activity = activity;
      this.listener = listener;
    }

    /**
     * Posts the runnable to the activity's UI thread; once the activity is finishing, the runnable
     * is dropped, and any exception thrown by runOnUiThread is caught and printed.
     */
    private void runSafely(final Runnable runnable) {
      if (activity != null && !activity.isFinishing()) {
        try {
          activity.runOnUiThread(runnable);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void allow(int reason) {
      // The listener null check guards onAllowed; the activity check is repeated inside runSafely.
      if (activity != null && !activity.isFinishing() && listener != null) {
        runSafely(new Runnable() {
          public void run() {
            listener.onAllowed();
          }
        });
      }
    }

    @Override
    public void dontAllow(int reason) {
      if (activity != null && !activity.isFinishing()) {
        if (reason == 291) {
          // 291 means the check should be retried.
          runSafely(new Runnable() {
            public void run() {
              listener.onRetry();
            }
          });
        } else {
          runSafely(new Runnable() {
            public void run() {
              listener.onDisallowed();
            }
          });
        }
      }
    }

    @Override
    public void applicationError(int errorCode) {
      // onFinished is posted before the error is logged; codes 1 to 6 are logged by name, and any
      // other code is not logged.
      runSafely(new Runnable() {
        public void run() {
          listener.onFinished();
        }
      });

      switch (errorCode) {
        case 1:
          LogHelper.logError("LicenseHelper", "ERROR_INVALID_PACKAGE_NAME");
          break;
        case 2:
          LogHelper.logError("LicenseHelper", "ERROR_NON_MATCHING_UID");
          break;
        case 3:
          LogHelper.logError("LicenseHelper", "ERROR_NOT_MARKET_MANAGED");
          break;
        case 4:
          LogHelper.logError("LicenseHelper", "ERROR_CHECK_IN_PROGRESS");
          break;
        case 5:
          LogHelper.logError("LicenseHelper", "ERROR_INVALID_PUBLIC_KEY");
          break;
        case 6:
          LogHelper.logError("LicenseHelper", "ERROR_MISSING_PERMISSION");
          break;
      }
    }
  }

  private static final String BASE64_PUBLIC_KEY =
          "YOUR_BASE64_PUBLIC_KEY";

  // Generate 20 random bytes, and put them here.
  private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0,
          0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  };

}
