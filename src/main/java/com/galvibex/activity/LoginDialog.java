/*
 * Collects a username, password and remember-me choice, builds a fresh TwitterAccount from them
 * and verifies it. onCreate wires the views, hides the API spinner and the cancel button, and
 * installs the login button listener. For a primary-service account that listener hands the work
 * to AccountLoginTask; otherwise it shows a progress dialog and verifies credentials on a
 * background thread. That thread reports back through the Handler, putting the text for dialog id
 * 1 in errorMessage before DialogHelper shows it. On success the account is saved to the database
 * and AskToFollow is started with request code 100, whose return finishes this activity.
 */
package com.galvibex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galvibex.AppConfig;
import com.galvibex.UberSocialApplication;
import com.galvibex.data.database.DatabaseManager;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.AppPreferences;
import com.galvibex.helper.DialogHelper;
import com.galvibex.helper.TitleBar;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.SessionTracker;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.oauth.OAuthClient;
import com.solronex.helper.AppLog;
import com.solronex.net.api.twitter.TwitterException;
import com.lantator.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LoginDialog  extends Activity {


	AppPreferences	prefs;
	Handler                handler;
	/**
	 * Written by the worker thread before it posts a request to show dialog 1; onCreateDialog
	 * reads it when that dialog is built.
	 */
	String                 errorMessage;
    /**
     * Created fresh in each onCreate, so the form never starts from a stored account; the click
     * listener and the worker thread both change it.
     */
    TwitterAccount account;

	EditText               usernameField;
	EditText               passwordField;
	EditText               customApiUrlField;
	Spinner                apiSpinner;
	CheckBox               		   rememberMeBox;
	private CheckBox               defaultAccountBox;

	/**
	 * Each showProgress call replaces this reference, so dismissProgress closes only the most
	 * recent dialog.
	 */
	private ProgressDialog         progressDialog;

	/**
	 * Indices line up with apiBaseUrls. The last entry is overwritten in onCreate with a localized
	 * label, and because the array is static that change carries over to later instances.
	 */
	final static String[] serviceNames = new String[]{"Identi.ca", "Wozai.cc", "Other"};
	/**
	 * Index 2, "other", is a marker rather than a host: the worker thread swaps it for the text of
	 * the custom URL field.
	 */
	final static String[] apiBaseUrls = new String[]{"identi.ca/api", "api.wozai.cc", "other"};
	/**
	 * The ArrayList constructor copies the array, so this list must be rebuilt after the array
	 * changes for the adapter to show the localized label.
	 */
	static ArrayList<String> serviceNameList = new ArrayList<String>(Arrays.asList(serviceNames));
	final static ArrayList<String> apiBaseUrlList = new ArrayList<String>(Arrays.asList(apiBaseUrls));

    @Override
	public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UberSocialApplication  app=com.galvibex.UberSocialApplication.from(this);
        
        // Must run before serviceNameList is rebuilt and handed to the adapter, or the spinner
        // would show the untranslated label.
        serviceNames[serviceNames.length-1] = getText(R.string.other_account).toString();
        serviceNameList = new ArrayList<String>(Arrays.asList(serviceNames));
        
        setContentView(R.layout.main_login);
		ActivityHelper.prepare(this,app);
		TitleBar.setup(app, this, R.string.account_twitter_login,null,true);
		prefs = app.getPreferences();
		handler = new Handler();

		usernameField=(EditText)findViewById(R.id.username);
		passwordField = (EditText)findViewById(R.id.password);
		defaultAccountBox=(CheckBox)findViewById(R.id.defaultaccount);
		rememberMeBox=(CheckBox)findViewById(R.id.rememberme);
		customApiUrlField=(EditText)findViewById(R.id.amcustomApiBaseUrl);

		apiSpinner = (Spinner)findViewById(R.id.api_spinner);
		// The spinner stays hidden, so its selection only moves if code changes it; both the
		// initial base URL and the one saved on click come from that selection.
		findViewById(R.id.api_spinner_label).setVisibility(View.GONE);
		apiSpinner.setVisibility(View.GONE);

        account = new TwitterAccount();

        usernameField.setText(account.getUsername());
        passwordField.setText(account.getPassword());
        // The default checkbox is hidden because the click handler always marks the account as
        // default.
        defaultAccountBox.setVisibility(View.GONE);
        rememberMeBox.setChecked(account.isRememberMe());

        setupAdvancedOptions();
        
        // Gives Arabic locales a fixed width of 300 density-independent pixels, rounded to the
        // nearest pixel. For example, at density 1.5 the width is (int)(450 + 0.5) = 450 px, and
        // the height is kept as it is.
        if(Locale.getDefault().getISO3Language().equals("ara")){
        	final float scale = this.getResources().getDisplayMetrics().density;
        	getWindow().setLayout((int) (300 * scale + 0.5f), getWindow().getAttributes().height);
        }


        //get the UI components:
        Button saveButton = (Button)findViewById(R.id.save);
        saveButton.setText(R.string.button_login);
        
		ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, serviceNameList);
		adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		apiSpinner.setAdapter(adapterSpinner);
		
		// After setAdapter on a non-empty list the selection is normally position 0, so the
		// account starts with the first base URL.
		account.setApiBaseUrl(apiBaseUrls[apiSpinner.getSelectedItemPosition()]);
		
		// Index 2 is the "other" entry, the only case that needs the custom URL box.
		if(UberSocialAccount.findApiIndex(account.getApiBaseUrl(), apiBaseUrls) == 2){
			setCustomUrlBoxVisible(true);
		}else{
			setCustomUrlBoxVisible(false);
		}
		
		//set up custom url entry so user can choose which api to connect to.
		apiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	        	// Position 0 and any position other than 2 both hide the box; only position 2
	        	// shows it.
	        	if(apiSpinner.getSelectedItemPosition() == 0){
	        		setCustomUrlBoxVisible(false);
	        	}else if(apiSpinner.getSelectedItemPosition() == 2){
	        		setCustomUrlBoxVisible(true);
	        	}else{
	        		setCustomUrlBoxVisible(false);
	        	}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
	        	//not used but needed to implement
			}
		});

        saveButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {

	        	// Values are trimmed so stray spaces typed around the credentials do not make
	        	// verification fail.
	        	account.setPassword(passwordField.getText().toString().trim());
	            account.setUsername(usernameField.getText().toString().trim());

	            account.setRememberMe(rememberMeBox.isChecked());

	            account.setDefault(true);

	            //save their choice of api
	            account.setApiBaseUrl(apiBaseUrls[apiSpinner.getSelectedItemPosition()]);

            		// Primary-service accounts use AccountLoginTask; every other service is
            		// verified inline by the thread below.
            		if( account.isPrimaryService() ) {
            			new AccountLoginTask(LoginDialog.this).login(new TwitterAccount[]{account});
            		} else {
	    	        	//show progress dialog
	            		showProgress(getText(R.string.info_verifiying_account));

	    	        	//clear any old tokens
                        account.setTokens((String)null, (String)null);



	    				//verify the account on a background thread
	    				Thread thread = new Thread(new Runnable() {
	    					public void run() {

	    				        	// Done on the worker thread just before verification, so the
	    				        	// custom URL text is read at the moment of login rather than
	    				        	// when the spinner changed.
	    				        	if (apiBaseUrls[apiSpinner.getSelectedItemPosition()].equals("other"))
	    				        		account.setApiBaseUrl(customApiUrlField.getText().toString());
	    				        	else
	    				        		account.setApiBaseUrl(apiBaseUrls[apiSpinner.getSelectedItemPosition()]);

	    				        try {

		    				      	//reset the stored user id
		    				    	account.setUserId(-1L);
		    				    	
		    				        // The client is built after the user id is reset to -1, so a
		    				        // failed check cannot leave an earlier account's id on this
		    				        // object.
		    				        TwitterApiWrapper twit = new TwitterApiWrapper(account, new OAuthClient(LoginDialog.this.getApplicationContext()), prefs.getConsumerKey(), prefs.getConsumerSecret());

	    							try{
	    								/* user names containing the @ symbol are reported as invalid */
	    								if (account.isPrimaryService() && account.getUsername().contains("@"))
	    								{
	    									// This path returns early, so the shared dismiss post
	    									// at the end of the try block never runs here; this
	    									// post dismisses the progress itself.
	    									errorMessage = getText(R.string.invalid_username_with_at).toString();
	    									handler.post(new Runnable() {
	    										public void run() {
	    											try {
	    												dismissProgress();
	    												DialogHelper.show(LoginDialog.this,1);
	    											}
	    											catch (Exception e){
	    												//silently eat this
	    											}
	    										}
	    									});//end handler
	    									return;
	    								}
	    								// Both conditions must hold: verifyCredentials must
	    								// succeed and the value returned by setUserId must be
	    								// positive. A non-positive id counts as a failed login.
	    								if (twit.verifyCredentials() && account.setUserId(twit.getUserId()) > 0) {
		    									SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
	    										account.save(db); //save or update our account list

	    				            			// markActivated is skipped when no preferences
	    				            			// object was obtained.
	    				            			if( prefs !=null ) prefs.markActivated();

	    										setResult(RESULT_OK);

	    										/* Flurry Analytics */
	    										if (account.isPrimaryService() || account.isSecondaryService()) {
	    											// The event name is built from the service name; all
	    											// other services share one "other" event.
	    											FlurryAgent.onEvent("activate/"+account.getServiceName() + "_");
	    							          	} else {
	    							          		FlurryAgent.onEvent("activate/other");
	    							          	}

	    							          	// This is called from the worker thread; the
	    							          	// progress dialog is dismissed afterwards by the
	    							          	// shared post below.
	    							          	launchAskToFollow();

	    								}
	    								else {
	    									int rateLimit = twit.getRateLimitRemaining();
	    									AppLog.info("LoginDialog", "Login Failed: Rate Limit: "+rateLimit);
	    									// A remaining limit of 0 or below means the failure is
	    									// reported as rate limiting; for example, 0 gives
	    									// alert_rate_limit and 5 gives invalid_login.
	    									if (rateLimit < 1 ) {
	    										errorMessage = getText(R.string.alert_rate_limit).toString();
	    									}
	    									else {
	    										errorMessage = getText(R.string.invalid_login).toString();
	    									}
	    									handler.post(new Runnable() {
			      								public void run() {
			      	    							try {
			      	    								dismissProgress();
			      	    								DialogHelper.show(LoginDialog.this, 1);
			      									}
			      			        				catch (Exception e){
		      											//silently eat this
		      										}
			      									
			      					          	}
			      			        		});
	    								}
	    							}
	    							catch (Exception e) {
	    								AppLog.error("LoginDialog", "Cant get User ID");
	    								// Any failure inside the verification block, including a
	    								// TwitterException from verifyCredentials, is re-thrown as
	    								// a new TwitterException with the invalid-login text,
	    								// which the outer catch turns into the error dialog.
	    								throw new TwitterException(LoginDialog.this.getText(R.string.invalid_login).toString());
	    							}
	    							// This post runs whenever no exception escaped and the username
	    							// check passed, on both the success path and the failure path.
	    							handler.post(new Runnable() {
	    								public void run() {
	    									try {
	    										dismissProgress();
	    									}
	    			        				catch (Exception e){
	    										//silently eat this
	    									}
	    								}
	    							});//end handler
	    				        } catch (TwitterException e) {
	    				        	//error code 3 is reported as an invalid login, anything else with the exception text.
	    				        	errorMessage = e.toString();
	    				        	// errorMessage is set before the post, so the dialog built on
	    				        	// the UI thread sees the final text.
	    				        	if (e.getErrorCode() == 3 )
	    				        		errorMessage = getText(R.string.invalid_login).toString();
		      						handler.post(new Runnable() {
			      								public void run() {
			      	    							try {
			      	    								dismissProgress();
			      	    								DialogHelper.show(LoginDialog.this,1);
			      									}
			      			        				catch (Exception e){
		      											//silently eat this
		      										}
			      					          	}
			      			        	});
	    				        	
	    				        }//end try-catch
	    					} //end run
	    				}); //end thread

	    				//run the thread
	    				thread.start();
            		}
	        }
	    });

        //get the navigation buttons
		Button cancelButton = (Button)findViewById(R.id.cancel);
        // The layout may not contain a cancel button, hence the null check; the back key does the
        // leaving instead.
        if(cancelButton!=null) cancelButton.setVisibility(View.GONE);
	}

	private void setupAdvancedOptions() {
        TextView signInAdvancedTextView = (TextView)findViewById(R.id.setup_advanced_options);
        // Fixed opaque ARGB colour that marks the text as a clickable link.
        signInAdvancedTextView.setTextColor(0xFF179CC7);
        signInAdvancedTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	// The link hides itself once clicked, so the advanced options can only be
                	// opened, never collapsed again.
                	findViewById(R.id.setup_advanced_options_holder).setVisibility(View.VISIBLE);

                        view.setVisibility(View.GONE);
                }
        });
	
	}

	private void setCustomUrlBoxVisible(boolean setVisible) {
        // The lookup may return null if the layout has no custom URL box, in which case the call
        // does nothing.
        LinearLayout urlLayoutElement = (LinearLayout)findViewById(R.id.customurlbox);

        if (urlLayoutElement != null)
	        if (setVisible){
	        	urlLayoutElement.setVisibility(View.VISIBLE);
	        } else {
	        	urlLayoutElement.setVisibility(View.GONE);
	        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// Back sets RESULT_OK before finishing, so the caller sees the same result code as after a
		// successful login.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			setResult(RESULT_OK);
			finish();
			b = super.onKeyDown(keyCode, event);
		}
		else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// 100 is the request code used by launchAskToFollow; this screen closes once that one
		// returns, whatever its result.
		if (requestCode == 100) { //returning back from ask to follow.
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	final void launchAskToFollow() {
		//ask user to follow us
		startActivityForResult(new Intent(this,AskToFollow.class),100);
	}
	
	protected void dismissProgress() {
		// Exceptions from dismiss are ignored because posts from the worker thread may arrive
		// after the window has gone.
		if( progressDialog != null ) {
			try {
					progressDialog.dismiss();
			}
		    catch (Exception e){
				//silently eat this
			}
		}
	}

	protected void showProgress( CharSequence message ) {
		// The dialog can be cancelled; cancelling hides it but does not stop the worker thread,
		// which still posts its result.
		progressDialog = new ProgressDialog(LoginDialog.this);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
    
    @Override
	protected Dialog onCreateDialog(final int id) {
        // Only id 1 is built here, as an error alert with a single OK button that just closes it;
        // any other id gets whatever the superclass returns.
        Dialog dialog = super.onCreateDialog(id);

        if (dialog == null) {
                switch (id) {
                		case 1:
                			dialog = new AlertDialog.Builder(LoginDialog.this)
                			.setIcon(R.drawable.appicon_ut)
									.setMessage(errorMessage)
									.setTitle(getText(R.string.dialogtitle_error))
									.setPositiveButton(R.string.alert_dialog_ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).create();
                			break;
                }

        }
        return dialog;
	}


    @Override
    public void onStart()
    {
        super.onStart();
    	// The tracking session is tied to the visible lifetime of the activity and is stopped in
    	// onStop.
    	SessionTracker.start(this, AppConfig.TRACKING_KEY );
    }

    @Override
    public void onStop()
    {
        super.onStop();

    	SessionTracker.stop(this);
    }

}
