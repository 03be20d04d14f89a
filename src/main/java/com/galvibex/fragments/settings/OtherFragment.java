/*
 * Guards the other_externalStorage switch: turning it on is refused with a toast when the app's
 * external files directory exists as a plain file rather than a directory.
 */
package com.galvibex.fragments.settings;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.widget.Toast;

import com.lantator.R;

import java.io.File;

public class OtherFragment extends BasePreferenceFragment 
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences_other;
	}
	
	@Override
	public int getTitleResId() {
		return R.string.prefs_header_other_settings;
	}
	
	@Override
	protected void setupPreferences() 
	{
		super.setupPreferences();
		a("other_externalStorage").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				boolean res = true;
				File externalDir = getContext().getExternalFilesDir(null);
				
				// Turning the option off, or a null external directory, is always accepted.
				if (((Boolean)newValue)&& externalDir != null && (externalDir.isFile())) {

					Toast.makeText(getActivity(), R.string.alert_sdcard_data_file_exists, Toast.LENGTH_LONG).show();
					// Returning false keeps the old value stored.
					res = false;
				}
				
				return res;
			}		
		});
	}
}
