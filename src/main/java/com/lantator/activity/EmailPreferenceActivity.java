/*
 * Preference screen for emailing tweets, loaded from the email_preference XML. A button bar under
 * the list is visible only while the email_tweet checkbox is checked. The test button checks the
 * saved SMTP user, password, server and port on a worker thread behind a cancelable progress
 * dialog, then posts an OK or error alert to the UI thread. A result is shown only if the dialog
 * was not canceled and the result comes from the most recently started test thread.
 */
package com.lantator.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.misc.MailSender;

public class EmailPreferenceActivity extends PreferenceActivity {
	UberSocialApplication application;
	UberSocialPreferences prefs;
	View botomLayout;
    ProgressDialog dialog;
    /**
     * Set when the progress dialog is canceled and reset at the start of each test.
     */
    private boolean isCanceled = false;
    /**
     * The latest test thread; results from older threads are dropped by comparing against it.
     */
    private Thread testThread;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = UberSocialApplication.getApp(this);
		prefs = application.getPrefs();
		
		setContentView(R.layout.preferences_layout);

        botomLayout = findViewById(R.id.buttons_holder);
        // Hidden at first; its final state is set from the checkbox after the preferences are
        // loaded.
        botomLayout.setVisibility(View.GONE);
		addPreferencesFromResource(R.xml.email_preference);
		
		Button b = (Button)findViewById(R.id.test);
		b.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				testSMTPSettings();
				
			}
			
		});
		
		
        CheckBoxPreference pref = (CheckBoxPreference)findPreference("email_tweet");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				Boolean val = (Boolean) newValue;
		        if(val) {
					botomLayout.setVisibility(View.VISIBLE);

		        } else {
		    		botomLayout.setVisibility(View.GONE);
		        }
				// Returning true lets the checkbox store the new value.
				return true;
			}
			
		});
		
		botomLayout.setVisibility(pref.isChecked() ? View.VISIBLE : View.GONE);
	}
	
	
	   private void testSMTPSettings() {
	        dialog = ProgressDialog.show(this, "Please wait", "Testing server settings....");
	        dialog.setCancelable(true);
	        dialog.show();
	        isCanceled = false;

	    	Thread t = new Thread() {

	            @Override
	            public void run() {
			        boolean is_ok = MailSender.testSettings(prefs.getSMTPUser(), prefs.getSMTPPassword(), prefs.getSMTPServer(), prefs.getSMTPPort());
			        if (!is_ok) {
			        	showError();
			        } else {
			        	showOkDialog();
			        }


	            }
	        };
	        
	        
	        // Canceling only stops the result from being shown; the worker thread still runs to
	        // its end.
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					isCanceled = true;
				}
			});

	        // Stored before start, so the worker's identity check always finds this thread set.
	        testThread = t;
	        t.start();
	    }

	    private void showError() {
	    	// Captured on the worker thread, because inside the Runnable currentThread would be
	    	// the UI thread.
	    	final Thread caller = Thread.currentThread();
	    	runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// This check runs on the UI thread, like the cancel listener. If a second test
					// starts in the meantime, it replaces testThread and suppresses the first
					// test's alert.
					if (!isCanceled && caller == testThread) {
		    			if (dialog != null)
		    				dialog.dismiss();
		    			
						new AlertDialog.Builder(EmailPreferenceActivity.this)
			    		.setMessage("Please check your mail settings")
			    		.setTitle("Error")
			    		.setPositiveButton("Ok", null)
			    		.create().show();
					}
				}
			});
		}
	    
	    private void showOkDialog() {
	    	final Thread caller = Thread.currentThread();
	    	runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Same cancel and latest-thread check as in showError.
					if (!isCanceled && caller == testThread) {
		    			if (dialog != null)
		    				dialog.dismiss();
		    			
						new AlertDialog.Builder(EmailPreferenceActivity.this)
			    		.setMessage("SMTP settings OK")
			    		.setTitle("SMTP Settings")
			    		.setPositiveButton("Ok", null)
			    		.create().show();
					}
				}
			});
		}

}
