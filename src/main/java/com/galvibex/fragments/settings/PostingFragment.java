/*
 * Links the default_post_to_facebook check box to a Facebook login. When the box changes and there
 * is no valid access token, FacebookLoginHelper starts a login through callbackManager, and a
 * cancelled or failed login resets the box via e(false). onActivityResult feeds results to
 * callbackManager, which is how the SDK delivers the login outcome. An AccessTokenTracker created
 * in onCreate logs token changes until onDestroy stops it.
 */
package com.galvibex.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.galvibex.helper.FacebookLoginHelper;
import com.lantator.R;
import com.solronex.helper.LogHelper;

public class PostingFragment extends BasePreferenceFragment 
{
	public static String TAG = "PreferencesView";
	CheckBoxPreference facebookPref;
	ListPreference urlShortenerPref;

	CallbackManager callbackManager;
	AccessTokenTracker tokenTracker;



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		callbackManager = CallbackManager.Factory.create();
		// An AccessTokenTracker starts tracking when it is constructed, which is why onDestroy
		// must stop it.
		tokenTracker = new AccessTokenTracker() {
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
			{
				logTokenState(currentAccessToken, null);
			}
		};
	}
	
	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences_posting;
	}
	
	@Override
	public int getTitleResId() {
		return R.string.prefs_header_posting;
	}


	private void logTokenState(AccessToken token, Exception e)
	{
		// Logs true when the token is missing or expired.
		LogHelper.logInfo(TAG, "closed: " + (token == null || token.isExpired()));
	}

	
	@Override
	protected void setupPreferences()
	{
		super.setupPreferences();
		facebookPref = (CheckBoxPreference)a("default_post_to_facebook");
		facebookPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o)
			{
				// Runs for either new value; the login starts whenever there is no unexpired
				// token.
				if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired())
				{
					FacebookLoginHelper.logInWithActivity(getActivity(), callbackManager, new FacebookLoginHelper.FacebookLoginListener() {
						@Override
						public void onLoginSucceeded(LoginResult result) {
							logTokenState(AccessToken.getCurrentAccessToken(), null);
						}

						@Override
						public void onLoginCancelled()
						{
                            facebookPref.e(false);
						}

						@Override
						public void onLoginError(FacebookException error) {
							facebookPref.e(false);
						}

						@Override
						public void onAlreadyGranted() {
						}
					});
				}
				// The change is accepted at once, before any login finishes, and a failed login
				// resets it afterwards.
				return true;
			}
		});


		urlShortenerPref = (ListPreference) a("urlshortener_provider");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tokenTracker.stopTracking();
	}
}
