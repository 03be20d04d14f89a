/*
 * Fills in the About settings screen from R.xml.preferences_about. The base class loads the XML
 * and then calls setupPreferences, which handles the version name, the device and ad entries and
 * the privacy-policy link. onResume refreshes the last check-in text each time the screen returns.
 * Both steps use the inherited app field, which the base sets before setupPreferences runs.
 */
package com.galvibex.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import com.galvibex.SingleWebUriActivity;
import com.galvibex.helper.AppPreferences;
import com.lantator.R;

import java.util.Date;

public class AboutFragment extends BasePreferenceFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.preferences_about;
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_about;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the text follows the stored check-in time. The stored value is
        // passed to Date as milliseconds and rendered in the device locale.
        a("manual_registration_checkin").a(
                "Last checkin: " + new Date(app.getAppPreferences().getLastCheckinTime()).toLocaleString());

    }

    @Override
    protected void setupPreferences()
    {
        super.setupPreferences();

        PreferenceScreen about = (PreferenceScreen) a("about_galvibex");


        Preference version_name = a("version_name");
        // version_name is null-checked, but about_galvibex, device_id and pref_privacy_policy are
        // used directly, so preferences_about must define them.
        if (version_name != null) {
            version_name.a(AppPreferences.getVersionName(getActivity().getApplicationContext()));
        }

        about.e(a("device_id"));

        Preference pref = a("pref_privacy_policy");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the policy inside the app's SingleWebUriActivity, which receives the page
                // through EXTRA_URL and EXTRA_TITLE.
                Intent browserIntent= new Intent(getContext(), SingleWebUriActivity.class);
                browserIntent.putExtra("EXTRA_URL","http://company.example/privacy-policy/");
                browserIntent.putExtra("EXTRA_TITLE", getResources().getString(R.string.pref_privacy_policy));
                startActivity(browserIntent);
                // Returning false leaves the click unreported as handled after the activity has
                // been started.
                return false;
            }
        });
        bindPreferenceListeners();
    }

    /**
     * Private, so it is separate from the base class method of the same name. It runs from
     * setupPreferences after the base binding has finished, and here about is null-checked before
     * the ad_id and opt_out calls.
     */
    private void bindPreferenceListeners()
    {
        Preference adIdPref = a("ad_id");
        Preference optOutPref = a("opt_out");
        PreferenceScreen about = (PreferenceScreen) a("about_galvibex");


        if (about != null) {
            about.e(adIdPref);
            about.e(optOutPref);
        }

    }
}
