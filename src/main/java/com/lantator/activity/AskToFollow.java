/*
 * Prompts for an email address, prefilled with the device default, and submits it in a background
 * task when Save is tapped. onCreate also puts a localized label into the custom-account slot of
 * UberSocialAccount's shared name array, rebuilds the list copy from that array, and records in
 * preferences that this screen was shown. Tapping Save starts FollowAndUpdateEmail, hides the
 * keyboard and closes the activity. finish then sends a local timeline-update broadcast, so every
 * close through finish asks listeners to refresh.
 */
package com.lantator.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.UberSocialApplication;
import com.lantator.helper.HockeyAppHelper;
import com.lantator.helper.ThemeHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.UberCoreAPI;
import com.lantator.net.oauth.Keys;

import java.util.ArrayList;
import java.util.Arrays;

public class AskToFollow extends SherlockActivity
{
	/**
	 * Id that onCreateDialog maps to the error alert.
	 */
	static final int DIALOG_ERROR = 1;
	static final String TAG = "LoginDialog";
	Handler mHandler;
	/**
	 * Text shown by the error dialog, read when that dialog is built.
	 */
	String popupMessage;
	private EditText amEmail;
	UberSocialPreferences prefs;
	UberSocialApplication application;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		application = UberSocialApplication.getApp(this);	
		// The slot must be filled before the next line, because mAPINames is a new list copied
		// from the array's contents at that moment.
		UberSocialAccount.SmAPINames[UberSocialAccount.CUSTOM_ACCOUNT_LIST_POS] = getText(R.string.other_account).toString();
		UberSocialAccount.mAPINames = new ArrayList<String>(Arrays.asList(UberSocialAccount.SmAPINames));
		
		setContentView(R.layout.main_asktofollow);
		
		HockeyAppHelper.setup(this, application);

		ThemeHelper.ActionBarStyling(application,this, R.string.asktofollow_title, getSupportActionBar(), false);

		prefs = application.getPrefs();
		prefs.setAskToFollowShown();

		mHandler = new Handler();

		amEmail = (EditText) findViewById(R.id.username);
		amEmail.setText(UberCoreAPI.getDefaultEmailAddress(getApplicationContext()));

		Button save_login_button = (Button) findViewById(R.id.save);
		save_login_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Nothing is passed to execute; the task reads the email text from amEmail itself
				// in doInBackground.
				new FollowAndUpdateEmail().execute();
				// Hide the soft keyboard
				InputMethodManager imm = (InputMethodManager)amEmail.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				finish();
			}

		});

	}

	/**
	 * Called to create appropriate dialogs
	 * @param id The desired dialog id.
	 * @return The new dialog or null if the id is unknown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// A dialog built by the superclass for this id takes priority. Only otherwise is
		// DIALOG_ERROR handled here, and unknown ids give null.
		Dialog d = super.onCreateDialog(id);

		if (d != null)
			return d;

		switch (id) {
		case DIALOG_ERROR:
			return new AlertDialog.Builder(AskToFollow.this)
			.setIcon(R.drawable.appicon_ut)
			.setMessage(popupMessage)
			.setTitle(getText(R.string.dialogtitle_error))
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
			{
				// Empty handler: tapping the button just closes the alert, which AlertDialog
				// buttons do by default.
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			})
			.create();
		}
		return null;
	}

	@Override
	public void finish()
	{
		// Sent before the superclass finish on every close that goes through finish, including a
		// default back press.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(GalvibexClient.UBERSOCIAL_UPDATE_TIMELINE));
		super.finish();
	}
	private class FollowAndUpdateEmail extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			try
			{
				final String email_address = amEmail.getText().toString().trim();
				// Input of three characters or fewer after trimming is skipped silently; " a@b "
				// trims to "a@b", length 3, so no request is made.
				if(email_address.length() > 3){
					// The default account is reloaded first, so the API client built below uses
					// the current account.
					application.getCachedApi().reloadDefaultAccount();
					UberCoreAPI uberApi;
					uberApi = new UberCoreAPI(application.getCachedApi().getDefaultAccount(), application.getPrefs().getPreferences(),new Keys(getApplicationContext()));
					FlurryLogging.trackEvent("follow-ubersocial","email-provided");
					// The outcome only goes to the log. No result reaches the user, and
					// doInBackground always returns null.
					if(uberApi.updateEmailAddress(email_address,application.getBaseContext()))
						UCLogger.i(TAG,"Email saved successfully");
					else{
						UCLogger.i(TAG,"ERROR while  saving email address");
					}
				}
			}
			catch (Exception e) {
				// Any exception from account loading, client setup or the update call is logged
				// and swallowed here.
				e.printStackTrace();
				UCLogger.i(TAG,"GeneralException");

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{

		}
	}

}
