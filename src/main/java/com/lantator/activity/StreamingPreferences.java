package com.lantator.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.helper.ThemeHelper;

/**
 * Streaming settings (pref_streaming_on_wifi), opened from the settings and from the streaming
 * hint.
 */
public class StreamingPreferences extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(android.R.style.Theme_Black);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.streaming_prefs);
        ThemeHelper.ActionBarStyling(UberSocialApplication.getApp(this), this, R.string.app_name, null, true);
    }
}
