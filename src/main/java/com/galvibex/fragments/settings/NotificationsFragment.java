/*
 * Keeps the six per-type notification check boxes in step with two stored switches, Wi-Fi
 * streaming and background notifications. A flag for each box is recomputed whenever the screen
 * resumes or enable_background_notifications or notif_update_interval change. If background
 * notifications are on after such a change, a battery-optimization exemption is requested, and a
 * declined request shows a warning dialog that can open the system battery settings. The result of
 * that request arrives through onActivityResult and is passed to the helper.
 */
package com.galvibex.fragments.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;

import com.galvibex.helper.AppPreferences;
import com.galvibex.helper.BatteryOptimizationHelper;
import com.galvibex.helper.DialogHelper;
import com.lantator.R;

public class NotificationsFragment extends BasePreferenceFragment 
{

	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
	private BatteryOptimizationHelper notificationHelper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences_notifications;
	}

	@Override
	public int getTitleResId() {
		return R.string.prefs_header_notifications;
	}
	
	@Override
	protected void setupPreferences() 
	{
		// Created before the change listener that uses it; the base setupPreferences call below
		// does nothing itself.
		notificationHelper = new BatteryOptimizationHelper(new BatteryOptimizationHelper.BatteryOptimizationListener() {
			@Override
			public void onOptimizationIgnored() {

			}

			@Override
			public void onOptimizationDeclined() {
				DialogHelper.showPermissionDialog(getActivity(), R.string.warning_doze_mode, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog can outlive the fragment, so the settings screen opens only
						// while a non-finishing activity is attached.
						if (getActivity() != null && !getActivity().isFinishing()) {
							notificationHelper.openBatteryOptimizationSettings(getActivity());
						}
					}
				});

			}
		});


		super.setupPreferences();
		prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				if ("enable_background_notifications".equals(key) ||
						"notif_update_interval".equals(key))
				{
					// Recomputes the check boxes before the exemption request, so the screen
					// reflects the new value first.
					bindPreferenceListeners();

					if(app.getAppPreferences().isBackgroundNotificationsEnabled())
						notificationHelper.requestBatteryOptimizationExemption(getActivity());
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
	public void onResume() {
		super.onResume();
		a().H().registerOnSharedPreferenceChangeListener(prefChangeListener);
		// Recomputed on every resume, because the Wi-Fi streaming value is not watched by the
		// listener and may have changed while the screen was away.
		bindPreferenceListeners();
	}
	
	
	private void bindPreferenceListeners()
	{
		// None of these six lookups is null-checked, so each key must exist in
		// preferences_notifications.
		CheckBoxPreference tweetsCheckbox = (CheckBoxPreference) a("enable_tweetnotification");
		CheckBoxPreference replyCheckbox = (CheckBoxPreference) a("enable_replynotification");
		CheckBoxPreference dmCheckbox = (CheckBoxPreference) a("enable_dmnotification");
		CheckBoxPreference retweetCheckbox = (CheckBoxPreference) a("enable_retweet_notification");
		CheckBoxPreference favoriteCheckbox =  (CheckBoxPreference) a("enable_favorite_notification");
		CheckBoxPreference followCheckbox = (CheckBoxPreference) a("enable_follow_notification");


		AppPreferences p = app.getAppPreferences();

		boolean streamingOnWifi = p.isStreamingOnWifi();
		boolean bgNotifications = p.isBackgroundNotificationsEnabled();
		p.isBackgroundStreaming();

		// Flags passed to a(...) in each case. Neither switch on gives false to all six boxes.
		// Wi-Fi streaming alone gives true to all six. Background notifications alone gives false
		// to retweet, favorite and follow and true to tweets, reply and DM. Both switches on gives
		// true to all six.
		if (!streamingOnWifi && !bgNotifications)
		{
			tweetsCheckbox.a(false);
			replyCheckbox.a(false);
			dmCheckbox.a(false);
			retweetCheckbox.a(false);
			favoriteCheckbox.a(false);
			followCheckbox.a(false);
		} else
		{
			if (streamingOnWifi)
			{
				retweetCheckbox.a(true);
				favoriteCheckbox.a(true);
				followCheckbox.a(true);
				tweetsCheckbox.a(true);
				replyCheckbox.a(true);
				dmCheckbox.a(true);
			} else
			{
				retweetCheckbox.a(false);
				favoriteCheckbox.a(false);
				followCheckbox.a(false);
			}
			// Runs after the Wi-Fi branch, so whenever background notifications are on, tweets,
			// reply and DM end up true.
			if (bgNotifications)
			{
				tweetsCheckbox.a(true);
				replyCheckbox.a(true);
				dmCheckbox.a(true);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		notificationHelper.onBatteryOptimizationResult(getActivity(), requestCode, resultCode, data);
	}
}
