/*
 * Shared base for the settings screens. onCreatePreferences fetches the application object into
 * app, loads the subclass's XML resource through b(getPreferencesXml()), attaches change listeners
 * to each preferenceKeys entry present on that screen, and then calls the setupPreferences hook.
 * Because of that order, a subclass's setupPreferences can use app and can replace a listener
 * attached here, since a Preference holds only one change listener. Every listed change is
 * accepted. Some are reported to AnalyticsTracker under the configuration category, and each one
 * brings up a dialog offering to restart the app.
 */
package com.galvibex.fragments.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.net.api.AnalyticsTracker;
import com.lantator.R;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
    /**
     * Set in onCreatePreferences before any subclass hook runs; subclasses read their stored
     * settings through app.getAppPreferences().
     */
    protected UberSocialApplication app;

    // changing any of these preferences requires an app restart
    String[] preferenceKeys = {"isShowOwnTweetsInverted", "enableRealNames", "high_res_avatars", "show_timestamp",
            "ui_fontsize", "use_italic_style", "use_bold_style", "ui_singleview_fontsize",
            "singleview_use_italic_style", "singleview_use_bold_style", "pref_light_menu_mode",
            "is_avatars_disabled", "pref_dealbox_enable", "disable_swipe_gesture", "buttonset", "tweet_layout",
            "pref_pulltorefresh", "merge_direct_messages_into_hometimeline", "invert_context_click",
            "unread_options", "unread_clearing_options", "color_tweets_in_timeline", "show_source"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come first, because both the setupPreferences overrides and the listeners use app.
        app = UberSocialApplication.from(getActivity());
        b(getPreferencesXml());
        bindPreferenceListeners();
        setupPreferences();
    }

    /**
     * Empty hook that runs last in onCreatePreferences, after the XML is loaded and the shared
     * listeners are attached.
     */
    protected void setupPreferences() {

    }

    /**
     * Private, so a subclass that declares a method of the same name gets a separate method; this
     * one runs only from onCreatePreferences.
     */
    private void bindPreferenceListeners() {
        for (String preferenceKey : preferenceKeys) {
            Preference pref = a(preferenceKey);
            if (pref != null) { // not every key is present on every screen
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Analytics are sent only when preference.C() is true, but the restart
                        // dialog below appears either way.
                        if (preference.C()) {
                            switch (preference.B()) {
                                case "invert_context_click":
                                    // Check-box values arrive as Boolean and are sent as Yes or
                                    // No. For example, turning invert_context_click on logs
                                    // menu_on_touch = Yes.
                                    AnalyticsTracker.trackEvent("configuration", AnalyticsTracker.buildParams("menu_on_touch", ((boolean)newValue)?"Yes":"No"));
                                    break;
                                case "ui_fontsize":
                                    // Font-size lists deliver a String, which is passed to
                                    // analytics unchanged.
                                    AnalyticsTracker.trackEvent("configuration", AnalyticsTracker.buildParams("font_size",(String)newValue));
                                    break;
                                case "ui_singleview_fontsize":
                                    AnalyticsTracker.trackEvent("configuration", AnalyticsTracker.buildParams("font_size_Detailview",(String)newValue));
                                    break;
                                case "use_bold_style":
                                    AnalyticsTracker.trackEvent("configuration", AnalyticsTracker.buildParams("bold", ((boolean)newValue)?"Yes":"No"));
                                    break;
                                case "use_italic_style":
                                    AnalyticsTracker.trackEvent("configuration", AnalyticsTracker.buildParams("italic", ((boolean)newValue)?"Yes":"No"));
                                    break;
                                case "singleview_use_bold_style":
                                    AnalyticsTracker.trackEvent("configuration", AnalyticsTracker.buildParams("bold_Detailview",
                                            ((boolean)newValue)?"Yes":"No"));
                                    break;
                                case "singleview_use_italic_style":
                                    AnalyticsTracker.trackEvent("configuration", AnalyticsTracker.buildParams("italic_Detailview", ((boolean)newValue)?"Yes":"No"));
                                    break;
                            }
                        }
                        showRestartDialog();

                        // Returning true stores the new value even if the user then cancels the
                        // restart.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Builds the dialog on each call, so every accepted change of a listed key shows a fresh one.
     */
    protected void showRestartDialog() {
        AlertDialog statusDialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.info_change_restart_needed_title)
                .setMessage(R.string.info_change_restart_needed)
                .setPositiveButton(R.string.info_change_restart_restart_now,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Streaming is cancelled by broadcast before the process is ended
                                // below.
                                Intent intentToCancelAllStreamingService = new Intent(
                                        GalvibexClient.CANCEL_STREAMING_ACTION);
                                getActivity().sendBroadcast(intentToCancelAllStreamingService);

                                Intent restart = new Intent(getActivity().getApplicationContext(),
                                        GalvibexClient.class);
                                // CLEAR_TOP makes an already running GalvibexClient come to the
                                // top of its task, closing the activities above it, instead of
                                // starting a second instance.
                                restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(restart);

                                // Asks receivers of the Twidroyd.Tabswitch action to exit.
                                Intent intent = new Intent("Twidroyd.Tabswitch");
                                intent.putExtra("Action", "exit");
                                getActivity().sendBroadcast(intent);

                                // Ends the whole process right after the start and the two
                                // broadcasts have been requested.
                                System.exit(0);

                            }
                        })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog; the changed value stays stored.
                    public void onClick(DialogInterface dialog, int which) {
                        // ignore, just dismiss
                    }
                })
                .create();
        statusDialog.show();
    }

    /**
     * Resource id of the XML screen loaded in onCreatePreferences.
     */
    protected abstract int getPreferencesXml();

    /**
     * String resource id for the screen title.
     */
    public abstract int getTitleResId();
}
