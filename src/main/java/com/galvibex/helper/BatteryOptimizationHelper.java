/*
 * Asks the user to exempt the app from Android battery optimizations and reports the outcome
 * through a BatteryOptimizationListener. A request method shows a prompt dialog only on API 23 and
 * later and only while the app is not yet exempt. Confirming the dialog rechecks the exemption and
 * otherwise calls openBatteryOptimizationSettings, which starts a settings screen with
 * REQUEST_CODE_BATTERY_OPTIMIZATION. The caller's activity must forward its onActivityResult to
 * onBatteryOptimizationResult so the listener hears whether the user granted or declined. If no
 * settings screen can handle the request, a warning dialog is shown instead and the listener is
 * not called.
 */
package com.galvibex.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.lantator.R;

public class BatteryOptimizationHelper {
    /**
     * Receives the granted or declined outcome; it may be null, and every callback site in this
     * class checks for that before calling it.
     */
    BatteryOptimizationListener listener;
    /**
     * Both openBatteryOptimizationSettings and onBatteryOptimizationResult read this field, so the
     * code sent with the request and the code checked on return always match; results carrying any
     * other code are ignored.
     */
    public static int REQUEST_CODE_BATTERY_OPTIMIZATION = 12343;


    public BatteryOptimizationHelper(BatteryOptimizationListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the general prompt text; the streaming variant below differs only in which message
     * resource the dialog gets.
     */
    public void requestBatteryOptimizationExemption(Activity activity) {
        showBatteryOptimizationPrompt(activity,false);
    }

    public void requestBatteryOptimizationExemptionForStreaming(Activity activity) {
        showBatteryOptimizationPrompt(activity,true);
    }

    /**
     * Returns silently, with no listener callback, when the app is already exempt. If the system
     * says a rationale should be shown for REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, no dialog appears
     * and the listener gets onOptimizationDeclined at once.
     */
    private void showBatteryOptimizationPrompt(final Activity activity, boolean isStreaming) {
        // isIgnoringBatteryOptimizations exists only from API 23 (M), so older versions return
        // here and the listener hears nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        final PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        final String packageName = activity.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !powerManager.isIgnoringBatteryOptimizations(packageName)) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.b(isStreaming ? R.string.doze_permission_request_streaming : R.string.doze_permission_request_text)
                        .a(R.string.doze_permission_request_title).a(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The exemption is read again at click time because it may have
                                // changed while the dialog was open; if the app is already exempt,
                                // the listener gets onOptimizationIgnored and no settings screen
                                // is opened.
                                final PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                                        if (listener != null) {
                                            listener.onOptimizationIgnored();
                                        }
                                        return;
                                    }
                                    openBatteryOptimizationSettings(activity);
                                    return;
                                }
                            }
                        }).b(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (listener != null) {
                                    listener.onOptimizationDeclined();
                                }
                            }
                        });
                builder.b().show();
            } else if (listener != null) {
                listener.onOptimizationDeclined();
            }
        }
    }

    /**
     * Call this from the activity's onActivityResult. RESULT_OK counts as granted. RESULT_CANCELED
     * is not taken as a refusal on its own: the exemption is rechecked, so a screen that returns
     * RESULT_CANCELED after the exemption was turned on still yields onOptimizationIgnored. Any
     * other result code, or RESULT_CANCELED below API 23, produces no callback.
     */
    public void onBatteryOptimizationResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_BATTERY_OPTIMIZATION) {
            if (resultCode == Activity.RESULT_CANCELED) {
                final PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                final String packageName = activity.getPackageName();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        if (listener != null) {
                            listener.onOptimizationDeclined();
                        }
                    } else {
                        if (listener != null)
                            listener.onOptimizationIgnored();
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                if (listener != null) {
                    listener.onOptimizationIgnored();
                }
            }
        }
    }

    /**
     * Prefers the per-app request screen and falls back to the general battery optimization list.
     * Both are started for result with REQUEST_CODE_BATTERY_OPTIMIZATION so that
     * onBatteryOptimizationResult can report the outcome.
     */
    public void openBatteryOptimizationSettings(final Activity activity) {
        // When neither intent resolves to an activity, the warning dialog replaces the settings
        // screen.
        if (!canHandleIgnoreOptimizationIntents(activity)) {
            showSettingsUnavailableDialog(activity);
            return;
        }

        try {
            if (hasIgnoreOptimizationHandler(activity)) {
                final String packageName = activity.getPackageName();
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The package: URI names the app to exempt; for a package named x.y it reads
                // package:x.y.
                intent.setData(Uri.parse("package:" + packageName));
                activity.startActivityForResult(intent, REQUEST_CODE_BATTERY_OPTIMIZATION);
            } else {
                Intent opt = new Intent();
                opt.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                activity.startActivityForResult(opt, REQUEST_CODE_BATTERY_OPTIMIZATION);
            }
        } catch (Exception ex) {
            if (ex instanceof ActivityNotFoundException) {
                showSettingsUnavailableDialog(activity);
            }
        }
    }

    /**
     * Warning dialog shown when no settings screen can take the request; dismissing it does not
     * notify the listener.
     */
    private void showSettingsUnavailableDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.b(R.string.doze_permission_request_prompt_error)
                .a(R.string.warning).a(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                    }
                });
        builder.b().show();
    }


    /**
     * MATCH_DEFAULT_ONLY limits the query to activities that accept implicit launches through the
     * DEFAULT category, which is how startActivityForResult resolves this intent.
     */
    private boolean hasIgnoreOptimizationHandler(Activity activity) {
        String packageName = activity.getPackageName();
        Intent opt = new Intent();
        opt.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        opt.setData(Uri.parse("package:" + packageName));

        return activity.getPackageManager().queryIntentActivities(opt, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * True if either the per-app request intent or the general settings intent resolves.
     * openBatteryOptimizationSettings calls this before hasIgnoreOptimizationHandler, so this
     * method's second query decides only whether the fallback screen is available.
     */
    private boolean canHandleIgnoreOptimizationIntents(Activity activity) {
        String packageName = activity.getPackageName();
        Intent opt = new Intent();
        opt.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        opt.setData(Uri.parse("package:" + packageName));

        if (activity.getPackageManager().queryIntentActivities(opt, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            return true;
        }
        opt = new Intent();
        opt.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        return activity.getPackageManager().queryIntentActivities(opt, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * onOptimizationDeclined covers the dialog's cancel button, a rationale case, and a settings
     * screen that came back without the exemption.
     */
    public interface BatteryOptimizationListener {
        void onOptimizationIgnored();

        void onOptimizationDeclined();
    }

}
