/*
 * Runs a license check through the licensing library and turns its results into calls on a
 * LicenseCallback on the activity's UI thread. check builds a LicenseChecker with a server-managed
 * policy and starts the check. The policy protects its stored data with AES, using SALT, the
 * package name and the device id. check returns a LicenseCheckerData holding the checker and its
 * callback, and the caller passes that holder to retry to start another check with the same pair.
 * InnerLicenseCheckerCallback maps allow to onAllow, a RETRY denial to onRetry, any other denial
 * to onGoToMarket, and application errors to onError.
 */
package com.lantator.helper;

import android.app.Activity;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.lantator.net.legacytasks.UberSocialCheckInService;

public class LicenseHelper {

	private static final String TAG = "LicenseHelper";
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * InnerLicenseCheckerCallback posts these to the UI thread. check also calls onError directly
	 * on the caller's thread when it has no usable activity.
	 */
	public interface LicenseCallback {
		public void onRetry();
		public void onError();
		public void onAllow();
		public void onGoToMarket();
	}

	/**
	 * The caller owns this holder and must keep it to call retry.
	 */
	public static class LicenseCheckerData {

		private LicenseChecker mLicenseChecker;
		private LicenseCheckerCallback mLicenseCheckerCallback;

		public LicenseChecker getLicenseChecker() {
			return mLicenseChecker;
		}

		public LicenseCheckerCallback getLicenseCheckerCallback() {
			return mLicenseCheckerCallback;
		}

		public LicenseCheckerData(LicenseChecker licenseChecker, LicenseCheckerCallback licenseCheckerCallback) {
			mLicenseChecker = licenseChecker;
			mLicenseCheckerCallback = licenseCheckerCallback;

		}

	}

	/**
	 * Results are forwarded to mValidCallback through runOnUiThread so the listener can touch
	 * views. Results that arrive once the activity is finishing are dropped.
	 */
	private static final class InnerLicenseCheckerCallback implements LicenseCheckerCallback {

		private Activity mActivity;
		private LicenseCallback mValidCallback;

		public InnerLicenseCheckerCallback(Activity activity,LicenseCallback validCallback) {
			mActivity = activity;
			mValidCallback = validCallback;
		}

		private void runOnUiThread(Runnable runnable) {
			// The post happens only while the activity exists and is not finishing. Exceptions
			// from posting are printed and ignored.
			if ((mActivity != null) && !mActivity.isFinishing()) {
				try {
					mActivity.runOnUiThread(runnable);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		/*
		 * Callback for "valid" LVL result
		 */
		@Override
		public void allow(int reason) {
			// The reason code is not used; any allow result leads to onAllow.
			if ((mActivity != null) && !mActivity.isFinishing()) {
				if (mValidCallback != null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mValidCallback.onAllow();
						}
					});
				}
			}
			

		}

		@Override
		public void dontAllow(int reason) {
			if ((mActivity != null) && !mActivity.isFinishing()) {
				// Policy.RETRY means the server gave no definite answer, so the user is offered
				// another try. Every other reason leads to onGoToMarket.
				if (reason == Policy.RETRY) {
					runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							mValidCallback.onRetry();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							mValidCallback.onGoToMarket();
						}
					});
				}
			}

		}

		@Override
		public void applicationError(int errorCode) {
			// The error callback is posted first. The switch below only logs the code, and codes
			// it does not list go unlogged.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mValidCallback.onError();
				}
			});

			switch (errorCode) {
			case LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME:
				UCLogger.e(TAG, "ERROR_INVALID_PACKAGE_NAME");
				break;
			case LicenseCheckerCallback.ERROR_MISSING_PERMISSION:
				UCLogger.e(TAG, "ERROR_MISSING_PERMISSION");
				break;
			case LicenseCheckerCallback.ERROR_NON_MATCHING_UID:
				UCLogger.e(TAG, "ERROR_NON_MATCHING_UID");
				break;
			case LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED:
				UCLogger.e(TAG, "ERROR_NOT_MARKET_MANAGED");
				break;
			case LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS:
				UCLogger.e(TAG, "ERROR_CHECK_IN_PROGRESS");
				break;
			case LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY:
				UCLogger.e(TAG, "ERROR_INVALID_PUBLIC_KEY");
				break;
			default:
				break;
			}
		}

	}

	public static LicenseCheckerData check(Activity activity, LicenseCallback callback) {

		// A missing or finishing activity gets an immediate onError and a null result, with no
		// check started.
		if ((activity != null) && !activity.isFinishing()) {
			LicenseCheckerCallback licenseCheckerCallback = new InnerLicenseCheckerCallback(activity, callback);


			String deviceId = UberSocialCheckInService.getDeviceID(activity);
			LicenseChecker licenseChecker = new LicenseChecker(activity,
					new ServerManagedPolicy(activity,
							new AESObfuscator(SALT, activity.getPackageName(), deviceId)),
					BASE64_PUBLIC_KEY);
			// checkAccess returns at once; the result arrives later through
			// licenseCheckerCallback.
			licenseChecker.checkAccess(licenseCheckerCallback);
			final LicenseCheckerData licenseCheckerData = new LicenseCheckerData(licenseChecker, licenseCheckerCallback);
			return licenseCheckerData;
			
		} else {
			if(callback!=null) callback.onError();
		}
		return null;
	}

	public static LicenseCheckerData retry(LicenseCheckerData licenseCheckerData){
		// A null or incomplete holder is returned unchanged and no check starts, so no callback
		// follows in that case.
		if(licenseCheckerData!=null && 
		   licenseCheckerData.getLicenseChecker()!=null &&
		   licenseCheckerData.getLicenseCheckerCallback()!=null){
			licenseCheckerData.getLicenseChecker().checkAccess(licenseCheckerData.getLicenseCheckerCallback());
		}
		return licenseCheckerData;
	}

}
