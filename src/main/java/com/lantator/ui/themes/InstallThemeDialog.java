package com.lantator.ui.themes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.helper.util.SimpleMD5;
import com.lantator.net.HttpTransport;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;

/**
 * Installs a theme from a theme link. The link gives a JSON object with the colors
 * "base_color", "background_color" and "text_color" (as "#rrggbb") and optionally a
 * "background_image" URL. They become the preference-based theme (id "-1"), and the main screen
 * restarts with it.
 */
public class InstallThemeDialog {

    private static final String TAG = "InstallThemeDialog";

    /**
     * Downloads the theme behind a progress dialog; a failure is shown as a toast and leaves the
     * current theme.
     */
    public static void installTheme(final Activity activity, String url, final UberSocialApplication app) {
        final ProgressDialog progress = ProgressDialog.show(activity, null, activity.getText(R.string.info_loading), true);
        final Handler handler = new Handler();
        final String themeFile = UberSocialPreferences.getThemeCachePath() + "theme_" + SimpleMD5.MD5(url);

        new HttpTransport.SaveResourceToLocalStorageTask(activity, url, themeFile, null) {
            @Override
            public void onDownloadComplete(String path) {
                try {
                    JSONObject theme = new JSONObject(HttpTransport.toString(new FileInputStream(path), null));
                    String background = null;
                    if (theme.has("background_image")) {
                        String backgroundFile = themeFile + "_bg";
                        HttpTransport.downloadFile(theme.getString("background_image"), backgroundFile);
                        background = Uri.fromFile(new File(backgroundFile)).toString();
                    }
                    // the keys that UberSocialPreferences reads the theme colors from
                    app.getPrefs().getSettings().edit()
                            .putInt("theme_base_color", Color.parseColor(theme.getString("base_color")))
                            .putInt("theme_background_color", Color.parseColor(theme.getString("background_color")))
                            .putInt("theme_text_color", Color.parseColor(theme.getString("text_color")))
                            .putString("remote_background", background).commit();
                    app.getPrefs().setSelectedTheme("-1");
                    handler.post(new Runnable() {
                        public void run() {
                            progress.dismiss();
                            activity.sendBroadcast(new Intent(GalvibexClient.UBERSOCIAL_BROADCAST_NEWTHEMELOADED));
                            activity.sendBroadcast(new Intent("Twidroyd.Tabswitch").putExtra("Action", "EXTRA_ACTION_RESTART"));
                        }
                    });
                } catch (Exception e) {
                    onDownloadError(e);
                }
            }

            @Override
            public void onDownloadError(Exception e) {
                UCLogger.e(TAG, "Can't install theme", e);
                handler.post(new Runnable() {
                    public void run() {
                        progress.dismiss();
                        Toast.makeText(activity, R.string.error_loading_themes, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }.start();
    }
}
