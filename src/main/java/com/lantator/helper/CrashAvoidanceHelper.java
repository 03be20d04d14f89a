/*
 * Wraps dialog, toast and resource-string calls in try/catch so that a failing call is logged
 * instead of crashing, for example one made on an activity or fragment that is no longer attached.
 * Toasts with a null target or empty text are skipped. The Activity toast variants post to the UI
 * thread, so they can be called from background threads. The text lookups return null for a null
 * source, and most also for id -1; when a lookup throws, they return a fixed fallback message.
 */
package com.lantator.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.lantator.fragments.base.BaseUberSocialFragment;

public class CrashAvoidanceHelper {
	
	private static final String TAG = "CrashAvoidanceHelper";

	public static void showDialog(Activity activity, int id) {
		try {
			// Any exception from the managed-dialog call is logged with the id and swallowed.
			activity.showDialog(id);
		} catch(Exception e) {
			e.printStackTrace();
			UCLogger.i(TAG, "Show dialog failed " + id);
		}
	}
	
	
	public static void showDialog(Dialog dialog) {
		try {
			dialog.show();
		} catch(Exception e) {
			UCLogger.i(TAG, "Show dialog failed");
			e.printStackTrace();
		}
	}
	
	public static void showToast(final Activity activity, final CharSequence text) {
		if(activity == null || TextUtils.isEmpty(text)) return;
		try {
			// runOnUiThread runs the toast at once when already on the UI thread and posts it
			// otherwise; exceptions thrown inside run are not caught by this try.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
				}
			});
		} catch(Exception e) {
			UCLogger.i(TAG, "Show toast failed");
			e.printStackTrace();
		}
	}
	
	
	public static void showToast(final Activity activity, final String text) {
		if(activity == null || TextUtils.isEmpty(text)) return;
		try {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
				}
			});
		} catch(Exception e) {
			UCLogger.i(TAG, "Show toast failed");
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the toast directly on the calling thread, which must have a Looper, unlike the
	 * Activity overloads.
	 */
	public static void showToast(Context context, CharSequence text, int duration) {
		if(context == null || TextUtils.isEmpty(text)) return;
		try {
			Toast.makeText(context, text, duration).show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	public static CharSequence getText(Context activity, int id) {
		CharSequence ret = null;
		try {
			ret = (activity != null && id != -1)?activity.getText(id):null;
		} catch(Exception e) {
			UCLogger.i(TAG, "Get text by id failed");
			e.printStackTrace();
			// The fallback text goes back to the caller as if it were the resource, so a failed
			// lookup still yields non-null text.
			ret= "Activity not attached.";
		}
		return ret;
	}
	
	public static CharSequence getText(BaseUberSocialFragment fragment, int id) {
		CharSequence ret = null;
		try {
			// Unlike the Context overload, id -1 is not filtered here and reaches
			// fragment.getText.
			ret = (fragment == null)?null:fragment.getText(id);
		} catch(Exception e) {
			UCLogger.i(TAG, "Get text by id failed");
			e.printStackTrace();
			ret= "Activity not attached.";
		}
		return ret;
	}
	
	

	public static String getString(Context activity, int id) {
		String ret = null;
		try {
			ret = (activity != null && id != -1)?activity.getString(id):null;
		} catch(Exception e) {
			UCLogger.i(TAG, "Get String by id failed");
			e.printStackTrace();
			ret= "Activity not attached.";
		}
		return ret;
	}
	
	public static String getString(BaseUberSocialFragment fragment, int id) {
		String ret = null;
		try {
			ret = (fragment == null || id == -1)?null:fragment.getString(id);
		} catch(Exception e) {
			UCLogger.i(TAG, "Get String by id failed");
			e.printStackTrace();
			ret= "Activity not attached.";
		}
		return ret;
	}
}
