/*
 * Settings screen whose preferences the base preference fragment loads from the preferences XML
 * resource, titled with the settings menu string.
 */
package com.galvibex.fragments;

import android.os.Bundle;

import com.galvibex.fragments.settings.BasePreferenceFragment;
import com.lantator.R;

public class SettingsFragment extends BasePreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences;
	}
	
	@Override
	public int getTitleResId() {
		return R.string.menu_settings;
	}

}
