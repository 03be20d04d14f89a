/*
 * Builds the settings screen from the preferences_pro XML resource, then wires listeners onto its
 * entries in onCreate. Some entries are filled from cached data: the device id, the tweet layout
 * and the subscribed Twitter lists. A fixed set of keys triggers a restart prompt, and the URL
 * shortener choice enables or disables the bit.ly login fields, which are verified when the key is
 * entered. Checking default Facebook posting starts an authorization whose result comes back
 * through onActivityResult and the saved FacebookSession. LoadRatesTask calls getRateLimits off
 * the main thread and, on success, rebuilds the rate_limits sub-screen from the static RATE_LIMITS
 * map.
 */
package com.lantator.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.UberSocialApplication;
import com.lantator.UberSocialCustomization;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.ThemeHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.TwitterList;
import com.lantator.net.api.facebook.AsyncRequestListener;
import com.lantator.net.api.facebook.FacebookSession;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.legacytasks.ShortenLinks;
import com.lantator.net.legacytasks.UberSocialCheckInService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class UberSocialSettings20 extends PreferenceActivity {
    public static final String PREFS_NAME = "UberSocialPrefs";
    public static String TAG = "PreferencesView";

    ListPreference applaunchlist_preference;
    ListPreference tweet_layout_preference;
    UberSocialApplication application;
    ListPreference url_shortener_preference;
    EditTextPreference bitly_username_preference;
    EditTextPreference bitly_password_preference;
    /**
     * Handed to LoadRatesTask, which clears this sub-screen and refills it with one entry per rate
     * limit.
     */
    PreferenceScreen rateLimitsScreen;
    /**
     * Hold the latest bit.ly username and key so the key listener can check both together. The
     * username listener updates its copy before the key is entered.
     */
    String bitlyUsername;
    String bitlyPassword;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies before any view of this activity is
        // inflated.
        this.setTheme(android.R.style.Theme_Black);
        super.onCreate(savedInstanceState);

        // Several lookups below use their result without a null check (device_id, tweet_layout,
        // other_externalStorage, the bit.ly and shortener keys, pref_streaming), so each of those
        // keys must exist in this resource or onCreate throws NullPointerException.
        addPreferencesFromResource(R.xml.preferences_pro);

        application = UberSocialApplication.getApp(this);
        ThemeHelper.ActionBarStyling(application, this, R.string.app_name, null, true);
        Preference pref  = findPreference( "device_id"  );
        pref.setSummary(UberSocialCheckInService.getDeviceID(this));

        tweet_layout_preference = (ListPreference) findPreference("tweet_layout");
        // The selection is set from the application's stored layout each time the screen is
        // created.
        tweet_layout_preference.setValue(application.getPrefs().getThemeTweetLayout());

        // When SDK_COMPAT_VERSION is above 4 the category stays as declared. At 4 or below, the
        // whole link explorer category is disabled and its summary says why.
        if (UberSocialCustomization.SDK_COMPAT_VERSION > 4) {

        } else {
            PreferenceCategory pc = (PreferenceCategory) findPreference("pref_link_explorer_settings");
            pc.setEnabled(false);
            pc.setSummary(R.string.feature_not_available_on_this_device);
        }

        Preference ext_p = findPreference("other_externalStorage");
        ext_p.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Only switching the option on is checked. If a plain file exists at /sdcard/data,
                // a toast is shown and returning false rejects the change, so the checkbox stays
                // off. Switching it off is always accepted.
                if (((Boolean) newValue).booleanValue() ) {
                    File testfile = new File("/sdcard/data");
                    if (testfile.isFile()) {
                        Toast.makeText(UberSocialSettings20.this, R.string.alert_sdcard_data_file_exists, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
                return true;
            }
        });

        applaunchlist_preference = (ListPreference) findPreference("default_list_for_startup");

        if (applaunchlist_preference != null) {
            // Each subscribed list becomes one entry, labelled owner@name with its URI as the
            // stored value; owner "dev" and list "news" show as "dev@news".
            List<TwitterList> tlist = application.getCachedApi().DBgetSubscribedTwitterLists();
            ArrayList<CharSequence> listVals = new ArrayList<CharSequence>();
            ArrayList<CharSequence> listVals_value = new ArrayList<CharSequence>();

            for (TwitterList list : tlist) {
                listVals.add(list.getListowner() + "@" + list.getListname());
                listVals_value.add(list.getUri());
            }
            // With no lists, both the list chooser and the enable_list_on_startup switch are
            // disabled with a no-lists summary. The empty arrays are still set below.
            if (listVals.size() == 0) {
                applaunchlist_preference.setSummary(R.string.dialogtitle_selectlist_no_lists);
                applaunchlist_preference.setEnabled(false);
                Preference p = findPreference("enable_list_on_startup");
                p.setEnabled(false);
                p.setSummary(R.string.dialogtitle_selectlist_no_lists);
            }

            applaunchlist_preference.setEntries(TwitterApiPlus.arrayList2charsequence(listVals));
            applaunchlist_preference.setEntryValues(TwitterApiPlus.arrayList2charsequence(listVals_value));
            // The summary shows the stored value, which is the list URI and not the owner@name
            // label. The listener below does the same on every change.
            applaunchlist_preference.setSummary(applaunchlist_preference.getValue());
            applaunchlist_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((ListPreference) preference).setSummary((CharSequence) newValue);
                    return true;
                }
            });
        }

        // Changing any of these keys needs a restart to take effect. Keys not present in the XML
        // are skipped by the null check in the loop.
        final String[] restartNeededPreferences = new String[]{"isShowOwnTweetsInverted", "enableRealNames", "high_res_avatars", "show_timestamp", "ui_fontsize", "use_italic_style", "use_bold_style", "ui_singleview_fontsize", "singleview_use_italic_style", "singleview_use_bold_style", "pref_light_menu_mode", "is_avatars_disabled", "pref_dealbox_enable", "disable_swipe_gesture", "buttonset", "tweet_layout", "pref_pulltorefresh", "merge_direct_messages_into_hometimeline", "invert_context_click"};

        for (String name : restartNeededPreferences) {
            Preference p = findPreference(name);
            if (p == null) continue;
            p.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The dialog appears while the change is being accepted, and returning true
                    // saves the new value even if the user then picks cancel.
                    showRestartDialog();
                    return true;
                }
            });
        }

        facebookPreference = (CheckBoxPreference) findPreference("default_post_to_facebook");

        facebookPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only checking the box starts authorization. Unchecking just saves false and does
                // nothing else here.
                if (((Boolean) newValue).booleanValue()) {
                    UberSocialSettings20.this.handleFacebookEnable();
                }
                return true;
            }
        });

        url_shortener_preference = (ListPreference) findPreference("urlshortener_provider");
        bitly_username_preference = (EditTextPreference) findPreference("bitly.login");
        bitly_password_preference = (EditTextPreference) findPreference("bitly.apikey");
        // The stored texts seed the cached fields, so a key entered without touching the username
        // is checked against the saved username.
        bitlyUsername = bitly_username_preference.getText();
        bitlyPassword = bitly_password_preference.getText();

        url_shortener_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newVal = (String) newValue;
                // Only the exact value "bit.ly" enables the login fields. Any other provider
                // disables them but keeps their stored text.
                if (newVal.equals("bit.ly")) {
                    bitly_username_preference.setEnabled(true);
                    bitly_password_preference.setEnabled(true);
                } else {
                    bitly_username_preference.setEnabled(false);
                    bitly_password_preference.setEnabled(false);
                }

                return true;
            }
        });


        bitly_username_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((EditTextPreference) preference).setSummary((String) newValue);
                // Cached so the key listener can pair it with the key; the username itself is
                // always accepted without verification.
                bitlyUsername = (String) newValue;
                return true;
            }
        });
        bitly_password_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean retcde = true;
                // A null value skips the summary update but is still cached below, so the check
                // that follows treats it as empty.
                if (newValue != null)
                    ((EditTextPreference) preference).setSummary((String) newValue);
                bitlyPassword = (String) newValue;
                // Verification needs both values non-empty. For example, a username with an empty
                // key falls to the else branch, which returns false so the empty key is not saved
                // and a toast asks for the login.
                if (bitlyUsername != null && bitlyUsername.length() > 0 && bitlyPassword != null && bitlyPassword.length() > 0) {
                    Toast.makeText(UberSocialSettings20.this, getText(R.string.acccount_verifiying), Toast.LENGTH_LONG).show();
                    try {
                        // The verification runs directly inside the listener on the UI thread,
                        // after the verifying toast has been queued and before the change is
                        // accepted.
                        if (ShortenLinks.verfiyBitlyLogin(bitlyUsername, bitlyPassword)) {
                            Toast.makeText(UberSocialSettings20.this, getText(R.string.acccount_verified), Toast.LENGTH_LONG).show();
                        } else {
                            // an unverified login is still saved
                            retcde = true;
                            Toast.makeText(UberSocialSettings20.this, getText(R.string.cant_verify_bitly_acccount), Toast.LENGTH_LONG).show();
                            bitly_password_preference.setSummary((getText(R.string.acccount_not_verified)));
                        }
                    } catch (Exception ce) {
                        UCLogger.i("Bitly", "Verification failed: " + ce.toString());
                        ce.printStackTrace();
                    }
                } else {
                    retcde = false;
                    Toast.makeText(UberSocialSettings20.this, getText(R.string.please_enter_bitly_username), Toast.LENGTH_LONG).show();
                }

                return retcde;
            }
        });

        // Sets the initial state the same way as the shortener listener. Summaries are replaced
        // only by non-empty stored texts, so empty fields keep their XML summary, and the stored
        // key appears as plain summary text.
        if (url_shortener_preference.getValue().toString().equals("bit.ly")) {
            bitly_username_preference.setEnabled(true);
            bitly_password_preference.setEnabled(true);
            if (bitly_username_preference.getText() != null && bitly_username_preference.getText().length() > 0)
                bitly_username_preference.setSummary(bitly_username_preference.getText());
            if (bitly_password_preference.getText() != null && bitly_password_preference.getText().length() > 0)
                bitly_password_preference.setSummary(bitly_password_preference.getText());
        } else {
            bitly_username_preference.setEnabled(false);
            bitly_password_preference.setEnabled(false);
        }

        rateLimitsScreen = (PreferenceScreen) findPreference("rate_limits");
        // The task starts on each creation of the activity. Until it succeeds, the sub-screen
        // keeps the children declared in the XML.
        new LoadRatesTask().execute(rateLimitsScreen);

        Preference p = findPreference("pref_streaming");
        p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Streaming options live in a separate activity. Returning true marks the click as
                // handled.
                startActivity(new Intent(getApplication(), StreamingPreferences.class));
                return true;
            }
        });

    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        UCLogger.i(TAG, "onContentChanged");
    }

    /**
     * Offers to restart now. The preference change has already been accepted when this appears.
     */
    public void showRestartDialog() {
        Dialog RestartDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.info_change_restart_needed_title)
                .setMessage(R.string.info_change_restart_needed)
                .setPositiveButton(R.string.info_change_restart_restart_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The steps run in this order: broadcast that a new theme was loaded,
                        // finish this activity, broadcast an exit action to the tab switcher, then
                        // System.exit ends the whole process so the next launch starts with the
                        // saved values.
                        Intent bintent = new Intent(GalvibexClient.UBERSOCIAL_BROADCAST_NEWTHEMELOADED);
                        UberSocialSettings20.this.sendBroadcast(bintent);
                        finish();
                        Intent intent = new Intent("Twidroyd.Tabswitch");
                        intent.putExtra("Action", "exit");
                        UberSocialSettings20.this.sendBroadcast(intent);
                        System.exit(0);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; the changed value stays saved and takes
                    // effect at the next restart.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();
        RestartDialog.show();
    }

    /**
     * Set in onCreate and unchecked again by the authorization callbacks and by onActivityResult.
     */
    CheckBoxPreference facebookPreference;
    /**
     * Holds the restored session, or null when none could be restored.
     */
    FacebookSession facebookSession;

    /**
     * This runs when the checkbox is checked. It does nothing when a
     * saved session can be restored. Any failure or cancel unchecks the box again.
     */
    private void handleFacebookEnable() {
        facebookSession = FacebookSession.restore(this);
        if (facebookSession == null) {
            final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
            // Registers this Facebook instance before authorize is called, so onActivityResult can
            // fetch it with wakeupForAuthCallback and forward the login result to it.
            FacebookSession.waitForAuthCallback(facebook);
            facebook.authorize(this, UberSocialCustomization.FACEBOOK_PERMISSIONS, -1,
                    new Facebook.DialogListener() {
                        public void onComplete(Bundle values) {
                            new AsyncFacebookRunner(facebook).request(
                                "/me", new AsyncRequestListener() {
                                    public void onComplete(final JSONObject me, final Object state) {
                                        // optString yields an empty string for a missing key, so a
                                        // session is saved even when id or name is absent.
                                        String uid = me.optString("id");
                                        String name = me.optString("name");
                                        FacebookSession fs = new FacebookSession(facebook, uid, name);
                                        fs.save(UberSocialSettings20.this);

                                        // Re-reading from storage confirms the save. A null result
                                        // unchecks the box, so the checkbox matches whether a
                                        // session can be restored.
                                        facebookSession = FacebookSession.restore(UberSocialSettings20.this);
                                        if (facebookSession == null) {
                                            facebookPreference.setChecked(false);
                                        }
                                    }
                                }, null);

                        }
                        public void onFacebookError(FacebookError error) {
                            facebookPreference.setChecked(false);
                        }
                        public void onError(DialogError e) {
                            facebookPreference.setChecked(false);
                        }
                        public void onCancel() {
                            facebookPreference.setChecked(false);
                        }
                    });
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UCLogger.i(TAG, "UberSocialSettings20.onActivityResult: " + requestCode + " / " + resultCode);

        if (true) {
            UCLogger.i(TAG, "Facebook result");
            // Returns the instance registered by waitForAuthCallback, or null. When non-null, the
            // result goes to that instance and the early return skips the superclass handling.
            Facebook facebook = FacebookSession.wakeupForAuthCallback();
            if (facebook != null) {
                UCLogger.i(TAG, "Facebook authorizeCallback");
                facebook.authorizeCallback(requestCode, resultCode, data);
                if (facebookPreference != null) {
                    // The box is unchecked when the login was cancelled; the session itself
                    // reaches the listener only after this returns.
                    if (resultCode != RESULT_OK) {
                        // Any result code other than RESULT_OK unchecks the box, not only an
                        // explicit cancel.
                        facebookPreference.setChecked(false);
                    }
                }
                return;
            }
        }
        // Reached only when no Facebook instance was waiting for a result.
        super.onActivityResult(requestCode, resultCode, data);
        UCLogger.i(TAG, "onActivity Result called");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored check-in time is read as epoch milliseconds and formatted in the device
        // locale. It is refreshed on every resume, not only at creation.
        findPreference("manual_registration_checkin")
            .setSummary("Last checkin: " +
                new Date(application.getPrefs()
                .getLastCheckinTime()).toLocaleString());
    }

    /**
     * Loads rate limits in the background and, on success, replaces the sub-screen's children on
     * the UI thread with one entry per limit.
     */
    private class LoadRatesTask extends AsyncTask<PreferenceScreen, Void, Boolean> {
        private PreferenceScreen screen;

        @Override
        protected Boolean doInBackground(PreferenceScreen... params) {
            try{
                // The screen is captured before the API call so onPostExecute can use it. Any
                // exception, including an empty params array or a network failure, returns false,
                // and onPostExecute then leaves the screen untouched.
                screen = params[0];
                application.getCachedApi().getTwitterApi().getRateLimits();
                return true;
            } catch (Exception e) { }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                try {
                    // Clearing first means a repeated load replaces the entries instead of
                    // appending duplicates.
                    screen.removeAll();
                    final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

                    screen.setSummary("");
                    List<TwitterApiWrapper.RateLimit> limits = new ArrayList<TwitterApiWrapper.RateLimit>();
                    // Copying the map values into a list lets Collections.sort order them by
                    // RateLimit's natural ordering without touching the shared map.
                    limits.addAll(TwitterApiWrapper.RATE_LIMITS.values());
                    Collections.sort(limits);
                    for (TwitterApiWrapper.RateLimit limit : limits) {
                        Preference rateLimitPreference = new Preference(UberSocialSettings20.this);
                        rateLimitPreference.setTitle(limit.name);
                        // A positive count is shown as is. Zero or less shows the reset time
                        // instead. resetTime is in milliseconds, which HH:mm formats in the
                        // device's time zone.
                        if (limit.limit > 0) {
                            rateLimitPreference.setSummary(String.valueOf(limit.limit));
                        } else {
                            // For example, a limit of 15 shows "15", while a limit of 0 shows the
                            // rate-limit-reached text followed by a time such as 14:30.
                            rateLimitPreference.setSummary(getString(R.string.rate_limit_reached)
                                    + " " + sdf.format(new Date(limit.resetTime)));
                        }
                        screen.addPreference(rateLimitPreference);
                    }
                } catch (Exception e) {
                    // Errors are only logged. Since removeAll has already run, the screen may stay
                    // empty or partly filled.
                    UCLogger.e(TAG, "", e);
                }
            }
        }
    }

}
