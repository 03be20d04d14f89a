/*
 * Handles the streaming screen. Toggling pref_streaming_on_wifi reports streaming enabled or
 * disabled to analytics and is always accepted. When the screen stops, a streaming broadcast is
 * sent if wifiOnlyPref.a() is false.
 */
package com.galvibex.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;

import com.galvibex.net.api.AnalyticsTracker;
import com.lantator.R;

public class StreamingFragment extends BasePreferenceFragment
{
	private CheckBoxPreference wifiOnlyPref;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getPreferencesXml()
	{
		return R.xml.streaming_prefs;
	}

	@Override
	public int getTitleResId()
	{
		return R.string.pref_streaming;
	}

	@Override
	protected void setupPreferences()
	{
		super.setupPreferences();
		wifiOnlyPref = (CheckBoxPreference) a("pref_streaming_on_wifi");
		// This key is not in the base class list, so this is its only change listener and no
		// restart dialog appears.
		wifiOnlyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if((boolean)newValue)
				{
					AnalyticsTracker.trackEvent("streaming", "enabled");
				}
				else
				{
					AnalyticsTracker.trackEvent("streaming", "disabled");
				}

				return true;
			}
		});
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Checked on every stop, so leaving the screen sends the broadcast, not the toggle itself.
		if(!wifiOnlyPref.a())
			getActivity().sendBroadcast(new Intent("com.solronex.STREAMING_ACTION"));
	}
}
