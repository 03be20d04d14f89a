/*
 * Shows the suggested-users layout under a styled action bar with its own title; it does nothing
 * else.
 */
package com.lantator.activity;

import android.os.Bundle;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.helper.ThemeHelper;

public class SuggestedUsersActivity extends UberSocialBaseActivity {
	
	final static String TAG = "com.lantator.activity.SuggestedUsersActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.main_suggested_users);

	    // Set Title and ActionBar
	    ThemeHelper.ActionBarStyling((UberSocialApplication)getApplication(), this, R.string.title_suggestedUsers, getSupportActionBar(), true);
	}

}
