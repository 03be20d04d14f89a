/*
 * Wraps common UI calls (showing dialogs and toasts, loading resource strings) so that exceptions
 * are logged through LogHelper under the CrashAvoidanceHelper tag and printed instead of
 * propagating. Toast overloads that take an Activity go through runOnUiThread and show a long
 * toast. The Context overload shows the toast on the calling thread with the caller's duration.
 * The text getters return null when given no context or fragment, and the fixed text "Activity not
 * attached." when the lookup throws.
 */
package com.galvibex.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.galvibex.fragments.base.BaseUberSocialFragment;
import com.solronex.helper.LogHelper;

public class SafeUiHelper {

    /**
     * A failure is logged together with the dialog id, so the log shows which dialog could not be
     * shown.
     */
    public static void showDialog(Activity activity, int dialogId) {
        try {
            activity.showDialog(dialogId);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.logInfo("CrashAvoidanceHelper", "Show dialog failed " + dialogId);
        }
    }

    /**
     * dialog.show() can throw when its window has no valid owner, for example after the activity
     * has gone away; that exception is caught here.
     */
    public static void showDialog(Dialog dialog) {
        try {
            dialog.show();
        } catch (Exception ex) {
            LogHelper.logInfo("CrashAvoidanceHelper", "Show dialog failed");
            ex.printStackTrace();
        }
    }

    /**
     * Skips a null activity and a null or empty message. runOnUiThread runs the toast at once when
     * already on the UI thread and posts it otherwise.
     */
    public static void showToast(final Activity activity, final CharSequence message) {
        if (activity == null || TextUtils.isEmpty(message)) {
            return;
        }

        // Only exceptions thrown while posting are caught here; an exception thrown later inside
        // run() is outside this try.
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ex) {
            LogHelper.logInfo("CrashAvoidanceHelper", "Show toast failed");
            ex.printStackTrace();
        }
    }

    /**
     * Same as the CharSequence overload, selected for String arguments.
     */
    public static void showToast(final Activity activity, final String message) {

        if (activity == null || TextUtils.isEmpty(message)) {
            return;
        }

        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ex) {
            LogHelper.logInfo("CrashAvoidanceHelper", "Show toast failed");
            ex.printStackTrace();
        }
    }

    public static void showToast(final Activity activity, final int resId) {
        try {
            // Ids of 0 or below are skipped; 0 is never a valid resource id.
            if (activity == null || resId <= 0) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ex) {
            LogHelper.logInfo("CrashAvoidanceHelper", "Show toast failed");
            ex.printStackTrace();
        }
    }

    /**
     * Unlike the Activity overloads, this shows the toast on the calling thread, so that thread
     * needs a Looper, normally the UI thread.
     */
    public static void showToast(Context context, CharSequence text, int duration) {
        try {
            if (context == null || TextUtils.isEmpty(text))
                return;
            Toast.makeText(context, text, duration).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns styled text, because a CharSequence keeps spans, or null when context is null or
     * resId is -1. Any other unresolvable id reaches getText and ends in the catch, which returns
     * the fallback text.
     */
    public static CharSequence getTextSafely(Context context, int resId) {
        CharSequence text = null;
        try {
            if (context != null && resId != -1) {
                text = context.getText(resId);
            }
        } catch (Exception ex) {
            LogHelper.logInfo("CrashAvoidanceHelper", "Get text by id failed");
            ex.printStackTrace();
            text = "Activity not attached.";
        }

        return text;
    }

    /**
     * No -1 check here: a null fragment gives null, and any id the fragment cannot resolve,
     * including when it is not attached to an activity, ends in the fallback text.
     */
    public static CharSequence getTextSafely(BaseUberSocialFragment fragment, int resId) {
        CharSequence text = null;
        try {
            text = fragment == null ? null : fragment.getText(resId);
        } catch (Exception ex) {
            LogHelper.logInfo("CrashAvoidanceHelper", "Get text by id failed");
            ex.printStackTrace();
            text = "Activity not attached.";
        }

        return text;
    }

    /**
     * String counterpart of getTextSafely(Context, int): styling is dropped, and null or the
     * fallback text are returned in the same cases.
     */
    public static String getStringSafely(Context context, int resId) {
        String text = null;
        try {
            if (context != null && resId != -1) {
                text = context.getString(resId);
            }
        } catch (Exception ex) {
            LogHelper.logInfo("CrashAvoidanceHelper", "Get String by id failed");
            ex.printStackTrace();
            text = "Activity not attached.";
        }

        return text;
    }

    /**
     * Unlike getTextSafely(BaseUberSocialFragment, int), this also returns null for id -1 without
     * calling the fragment.
     */
    public static String getStringSafely(BaseUberSocialFragment fragment, int resId) {
        String text = null;
        try {
            if (fragment != null && resId != -1) {
                text = fragment.getString(resId);
            }
        } catch (Exception ex) {
            LogHelper.logInfo("CrashAvoidanceHelper", "Get String by id failed");
            ex.printStackTrace();
            text = "Activity not attached.";
        }

        return text;
    }

}
