/*
 * Controls background streaming. When pref_streaming_bg_streaming changes while the screen is
 * resumed, turning it on asks BatteryOptimizationHelper for a battery-optimization exemption, and
 * turning it off broadcasts a stop-streaming action. If the user declines the exemption, a dialog
 * points to the system battery settings and the stored flag is reset to false. onActivityResult
 * forwards results to the helper so it can report the outcome to the listener.
 */
package com.galvibex.fragments.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;

import com.galvibex.helper.BatteryOptimizationHelper;
import com.galvibex.helper.DialogHelper;
import com.lantator.R;

public class IncomingMessagesFragment extends BasePreferenceFragment
{

	/**
	 * Registered in onResume and unregistered in onPause, so changes are seen only while the
	 * screen is in front. It is created in setupPreferences, which runs before the first onResume.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
	private BatteryOptimizationHelper streamingHelper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getPreferencesXml()
	{
		return R.xml.preferences_incoming_messages;
	}

	@Override
	public int getTitleResId()
	{
		return R.string.prefs_header_incoming_messages;
	}

	@Override
	protected void setupPreferences()
	{
		super.setupPreferences();

		streamingHelper = new BatteryOptimizationHelper(new BatteryOptimizationHelper.BatteryOptimizationListener() {
			@Override
			public void onOptimizationIgnored() {

			}

			@Override
			public void onOptimizationDeclined() {
				DialogHelper.showPermissionDialog(getActivity(), R.string.warning_doze_mode_streaming, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button may be pressed after the fragment is detached or the activity
						// has started closing, so the settings screen is opened only with a live
						// activity.
						if (getActivity() != null && !getActivity().isFinishing()) {
							streamingHelper.openBatteryOptimizationSettings(getActivity());
						}
					}
				});
				// Writes false, then passes the stored value back to the check box so the screen
				// matches the stored flag.
				app.getAppPreferences().setBackgroundStreaming(false);
				bindPreferenceListeners();

			}
		});

		prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				// Other keys are ignored. The branch below reads the stored value through
				// AppPreferences rather than the listener's arguments.
				if("pref_streaming_bg_streaming".equals(key))
				{
					if(app.getAppPreferences().isBackgroundStreaming())
						streamingHelper.requestBatteryOptimizationExemptionForStreaming(getActivity());
					else
						getActivity().sendBroadcast(new Intent("com.solronex.STOP_BG_STREAMING_ACTION"));
				}
			}
		};
	}

	@Override
	public void onPause() {
		a().H().unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		a().H().registerOnSharedPreferenceChangeListener(prefChangeListener);
	}

	private void bindPreferenceListeners()
	{
		CheckBoxPreference bgStreaming = (CheckBoxPreference) a("pref_streaming_bg_streaming");

		if (bgStreaming != null)
			bgStreaming.e(app.getAppPreferences().isBackgroundStreaming());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the helper see the outcome of the exemption request it started, which then reaches
		// the listener above.
		streamingHelper.onBatteryOptimizationResult(getActivity(), requestCode, resultCode, data);
	}
}
