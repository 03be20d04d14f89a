/*
 * Sets up the look-and-feel screen. The tweet_layout list gets the stored layout via b(...), and
 * the theme entry launches ThemeSelectorActivity for a result with request code 23213.
 */
package com.galvibex.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import com.galvibex.activity.ThemeSelectorActivity;
import com.lantator.R;

public class LookAndFeelFragment extends BasePreferenceFragment 
{
	ListPreference tweetLayoutPref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences_look_and_feel;
	}
	
	@Override
	public int getTitleResId() {
		return R.string.prefs_header_look_and_fell;
	}
	
	@Override
	protected void setupPreferences() 
	{
		super.setupPreferences();
		// tweet_layout is also in the base class key list, so changing it still shows the restart
		// dialog.
		tweetLayoutPref = (ListPreference)a("tweet_layout");
		tweetLayoutPref.b(app.getAppPreferences().getTweetLayout());

		Preference pref = a("themeselectorscreen");

		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// start the theme selector
				startActivityForResult(new Intent(getActivity(), ThemeSelectorActivity.class), 23213);

                // True marks the click as handled.
                return true;
			}
		});
	}
}
