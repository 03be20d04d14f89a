/*
 * An Android screen for adding, editing or deleting one microblogging account and checking its
 * login before it is stored. onStart reads an account id from the intent action, loads that
 * account from the shared SQLite database or starts a blank one, and fills the form. The spinner
 * listener switches between the token-based Twitter layout and the username/password layout. The
 * save and authorize buttons copy the form into the shared account field, then check it either in
 * an AsyncTask or, for non-Twitter services, on a plain thread that posts its UI work through the
 * handler. A failed Twitter check starts a token activity, whose result closes this screen.
 */
package com.lantator.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lantator.R;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.oauth.Keys;
import com.lantator.net.oauth.RequestTokenActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Relies on the base activity for mHandler, popupMessage, application, the loading dialogs and
 * DIALOG_ERROR; the empty overrides below fill in base hooks that this screen, which shows no
 * tweets, does not need.
 */
public class UberSocialAccount extends UberSocialBaseActivity {

    private final String TAG = "TwidroydAccount";
    /**
     * Taken from the singleton when the activity is constructed; every save, delete and load in
     * this class goes through this one handle.
     */
    private SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
    /**
     * The account being edited. onStart assigns it, the button handlers change it, and both tasks
     * and deleteAccount read it, so onStart must run before any click reaches this field.
     */
    TwitterAccount account;
    Button authorize_button;
    Button save_login_button;
    /**
     * Index of the "Other" entry in both name and endpoint arrays; getStringPos also falls back to
     * it for any URL not in the list.
     */
    static final int CUSTOM_ACCOUNT_LIST_POS = 3;
    private static final int DELETE_ACCOUNT_MENU_ID = 2;
    /**
     * Package.toString() puts "package " in front of the name, so the action is "package
     * com.lantator.activity.NEED_REFRESH_ACCOUNTS_BROADCAST". Receivers must use this
     * constant, not a hand-written string.
     */
    public static final String NEED_REFRESH_ACCOUNTS_BROADCAST = UberSocialAccount.class.getPackage() + ".NEED_REFRESH_ACCOUNTS_BROADCAST";

    /**
     * Parallel to SmAPIPoints: the same index gives a display name and its API endpoint, so both
     * arrays must keep the same order and length.
     */
    static final String[] SmAPINames = { "Twitter", "Identi.ca","Wozai.cc", "Other"};
    static final String[] SmAPIPoints = { "api.twitter.com/1.1", "identi.ca/api", "api.wozai.cc","other"};

	/**
	 * Holds a copy of the names rather than a view of the array, so onCreate has to rebuild it
	 * after replacing the "Other" label.
	 */
	static ArrayList<String> mAPINames=new ArrayList<String>(Arrays.asList(SmAPINames));
    static final ArrayList<String> mAPIPoints=new ArrayList<String>(Arrays.asList(SmAPIPoints));
    private Spinner mApiSpinner;
    private EditText amUsername;
    private EditText amPassword;
    private EditText amcustomApiBaseUrl;

    private CheckBox mDefaultAccount;
    private CheckBox mRememberme;
    /**
     * Position 3 returns whatever base URL the user typed; any other position returns the fixed
     * endpoint, for example position 1 gives "identi.ca/api".
     */
    private String getCurrentApiUrl(){
    	if (mApiSpinner.getSelectedItemPosition() == CUSTOM_ACCOUNT_LIST_POS) {
            return amcustomApiBaseUrl.getText().toString();
        } else {
            return mAPIPoints.get(mApiSpinner.getSelectedItemPosition());
        }
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The label is replaced before the adapter list is built, so the spinner shows the
        // localized text instead of the built-in "Other".
        SmAPINames[CUSTOM_ACCOUNT_LIST_POS]=getTxt(R.string.other_account).toString();
        mAPINames=new ArrayList<String>(Arrays.asList(SmAPINames));
        setContentView(R.layout.dialog_login);
        setTheme(R.style.SpecialDialog_Notitlebar);
        mHandler = new Handler();

        amUsername = (EditText) findViewById(R.id.username);
        amPassword = (EditText) findViewById(R.id.password);
        amcustomApiBaseUrl = (EditText) findViewById(R.id.amcustomApiBaseUrl);

        mApiSpinner = (Spinner) findViewById(R.id.api_spinner);
        mDefaultAccount = (CheckBox) findViewById(R.id.defaultaccount);
        mRememberme = (CheckBox) findViewById(R.id.rememberme);
        save_login_button = (Button) findViewById(R.id.save);

          // The spinner is hidden but keeps its selection, which still drives getCurrentApiUrl and
          // the layout switching in the item listener.
          findViewById(R.id.api_spinner_label).setVisibility(View.GONE);
          mApiSpinner.setVisibility(View.GONE);

        authorize_button = (Button) findViewById(R.id.authorize);
        authorize_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	boolean account_changed = true;
            	// The comparison must come before the setters below, because afterwards the
            	// account already holds the form values and would always look unchanged.
            	if (account.getUsername().equals(amUsername.getText().toString()) && account.getApiUrl().equals(getCurrentApiUrl())) {
            		//we have not changed any account settings
            		account_changed = false;
            	}
            	amUsername.setEnabled(false);
            	account.setPassword(amPassword.getText().toString());
            	account.setUsername(amUsername.getText().toString());
            	account.setRememberMe(mRememberme.isChecked());
            	account.setDefaultAccount(mDefaultAccount.isChecked());
            	account.setApiUrl(getCurrentApiUrl());
            	// Only accounts that already have a database row are written here; a new account
            	// is stored only after the background check succeeds.
            	if (account.getAccountId() > 0) {
            		account.save(db);
            	}
            	// The task reads the shared account field, so the values copied above are the ones
            	// that get checked.
            	new TransparentGetCredentialsTaskviaWeb().execute(account);
            }
        });
        
        save_login_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	boolean account_changed = true;
            	if (account.getUsername().equals(amUsername.getText().toString()) && account.getApiUrl().equals(getCurrentApiUrl())) {
            		//we have not changed any account settings
            		account_changed = false;
            	}
            	amUsername.setEnabled(false);
            	account.setPassword(amPassword.getText().toString());
            	account.setUsername(amUsername.getText().toString());
            	account.setRememberMe(mRememberme.isChecked());
            	account.setDefaultAccount(mDefaultAccount.isChecked());
            	account.setApiUrl(getCurrentApiUrl());
            	// Twitter accounts take the same web verification path as the authorize button;
            	// other services are checked with username and password on a worker thread.
            	if (account.isTwitter()) {
            		if (account.getAccountId() > 0) {
                		account.save(db);
                	}
                	new TransparentGetCredentialsTaskviaWeb().execute(account);
            	} else {
	            	// A final copy is needed because the anonymous Runnable can capture only final
	            	// locals.
	            	final boolean accountWasChanged = account_changed;
	            	Thread t = new Thread(new Runnable() {
	            		public void run() {
	
	            			//account with the same id = account has been changed			
	            			//and we have to cleanup old account data
	            			if (accountWasChanged) {
	            				UCLogger.i(TAG, "Cleanup account data after account has been changed");
	            				// Removes data stored under the account's previous identity before
	            				// the new login is checked.
	            				account.cleanupAllData(db);
	            			}
	            			// A password-based account keeps no OAuth token, so any token left
	            			// from before is dropped.
	            			account.setOAUTHCredentials(null, null);
	
	            			try {
	            				UCLogger.i(TAG, ">>>>Changed Galvibex Account");
	            				// The id is reset so that only a successful check below can give
	            				// the account a positive user id.
	            				account.setUser_id(-1L);
	            				UberSocialBaseActivity.firstRefresh = true;
	
	
	            				try {
	            					// A username containing "@" is rejected before any network
	            					// call; the thread returns after posting the error dialog.
	            					if (account.getUsername().contains("@")) {
	            						popupMessage = getTxt(R.string.invalid_username_with_at).toString();
	            						// Dialog work is posted to the main thread through
	            						// mHandler, and exceptions are swallowed in case the
	            						// activity has already gone.
	            						mHandler.post(new Runnable() {
	                						public void run() {
	                							try {
	                								showSpinner(false);
	                								CrashAvoidanceHelper.showDialog(UberSocialAccount.this, DIALOG_ERROR);
	                							} catch (Exception e) {}
	                						}
	                					});
	            						return;
	            					}
	                                mHandler.post(new Runnable() {
	                    				public void run() {
	                    					try {
	                    						showLoadingDialog(getTxt(R.string.account_verifying).toString());
	                    					} catch (Exception e) {}
	                    				}
	                				});
	                                application.getCachedApi().getTwitterApi().setAccount(account);
	                                
	                                UCLogger.i(TAG, ">>>>Changed Galvibex Account");
	
	                                application.getCachedApi().getTwitterApi().setAccount(account);
	                                // setUser_id evidently returns the id it stores. Because of
	                                // short-circuit evaluation, getUserId is called only after a
	                                // correct login, and the account is saved only when that id is
	                                // positive.
	                                if (application.getCachedApi().getTwitterApi().isLoginCorrect() && account.setUser_id(application.getCachedApi().getTwitterApi().getUserId())>0L) {
	                            		account.save(db);
	                            		setResult(RESULT_OK);
	                					mHandler.post(new Runnable() {
	                						public void run() {
	                							try {
	                								hideLoadingDialog();
	                							} catch (Exception e) {}
	                						}
	                					});
	                                    application.getPrefs().setSetupComplete();
	            						if (account.isTwitter() || account.isWozai()) {
	                            			FlurryAgent.onEvent("activate/"+account.serviceName()+"_");
	            						} else {
	            							FlurryLogging.trackEvent("activate", "other");
	            						}
	                                    // The accounts are reloaded after finish, and the account
	                                    // list screen is opened in place of this one.
	                                    finish();
	                                    application.getCachedApi().reloadAccounts();
	                                    
	                                    Intent intent=new Intent(UberSocialAccount.this,UberSocialAccounts.class);
	                                    startActivity(intent);
	                                } else {
	            				    	UCLogger.i(TAG, ">>>>>>>>>>>>> Login INCORRECT <<<<<<<<<");
	                                    popupMessage = getTxt(R.string.invalid_login).toString();
	        							mHandler.post(new Runnable() {
	        	    							@Override
	        	    							public void run() {
		                							try {
		                								hideLoadingDialog();
		                								CrashAvoidanceHelper.showDialog(UberSocialAccount.this, DIALOG_ERROR);
		                							} catch (Exception e) {}
	
	        	    							}
	        								});
	                                    
	                                }
	
	            				} catch (TwitterException e) {
	            					// Rethrown so the outer handler below builds the error
	            					// message.
	            					throw e;
	            				}
	
	            			}
							catch (TwitterException e) {
			    				
								// The exception text is the default message; NOT_FOUND and
								// OVER_CAPACITY replace it with friendlier strings.
								popupMessage = e.toString();
								if(e.getReason() == TwitterException.NOT_FOUND){
				    	    		popupMessage = getTxt(R.string.invalid_login).toString();
								}
			    				if( e.getReason() == TwitterException.OVER_CAPACITY)
			    				{
			    					popupMessage = getTxt(R.string.alert_over_capacity).toString();
			    				}	
			    				
								mHandler.post(new Runnable() {
			    					
			    					public void run() {
			    						try {
				    						showSpinner(false);
				    						CrashAvoidanceHelper.showDialog(UberSocialAccount.this, DIALOG_ERROR);
				    					} catch (Exception e) {}
			    					}
			    				});
			    			}
	            		}
					});
	            	t.start();
            	}
            }
        });
    }
    
    @Override
    protected void showTweets(boolean useCurrentPage) {
        // do nothing
    }

    /**
     * Dialogs created by showDialog are reused, so the message is set again each time, from the
     * popupMessage value set just before the dialog was shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ERROR) {
            ((AlertDialog) dialog).setMessage(popupMessage + "\n");
        }
    }
    
    private void showCustomUrl(boolean show){
        LinearLayout l = (LinearLayout) findViewById(R.id.customurlbox);
        if (show) {
            l.setVisibility(View.VISIBLE);
        } else {
            l.setVisibility(View.GONE);
        }
    }
 
    /**
     * Runs each time the activity becomes visible, so the account is reloaded and the form
     * refilled from stored data each time.
     */
    public void onStart(){
    	super.onStart();

    	// the intent action carries the id of the account to edit, if any
    	int account_id=-1;
    	try {
    		// A missing or non-numeric action throws, the exception is ignored, and the id stays
    		// -1, which means a new account.
    		account_id = Integer.parseInt(getIntent().getAction());
    	} catch (Exception e) {
    	}
    	// Starting with a blank account means a failed database read below still leaves a usable
    	// account for the form.
    	account=new TwitterAccount();
    	
    	final UberSocialAccount context = this;
    	// Only an existing account, with an id of 0 or more, gets a visible delete button, which
    	// asks for confirmation before calling deleteAccount.
    	if(account_id > -1){
    		try {
    			account = new TwitterAccount(db,account_id);
        		Button deleteButton = (Button) findViewById(R.id.delete);
        		deleteButton.setVisibility(View.VISIBLE);
        		deleteButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						AlertDialog.Builder ab = new AlertDialog.Builder(context).setIcon(
					    		R.drawable.appicon_ut).setTitle(R.string.dialog_delete).setMessage(
					    		R.string.dialog_are_you_sure).setPositiveButton(
					    		R.string.alert_dialog_n_yes,
					    		new DialogInterface.OnClickListener() {
					    			public void onClick(DialogInterface dialog, int whichButton) {
					    				deleteAccount();
					    			}
					    		});
						    	
						    	ab.setNegativeButton(R.string.alert_dialog_n_no,
					    		new DialogInterface.OnClickListener() {
					    			public void onClick(DialogInterface dialog, int whichButton) {
					    				dialog.dismiss();
					    			}
					    		});

						    	Dialog d = ab.create();
					    	
						    	d.show();
						    	
					}
				});

        	} catch (Exception e) {
        		UCLogger.i(TAG, "Exception read account from db" + e);
        	}
    	}
 
        amUsername.setText(account.getUsername());
    	amPassword.setText(account.getPassword());

    	mDefaultAccount.setChecked(account.isDefaultAccount());
    	mRememberme.setChecked(account.isRememberMe());

    	// For Twitter the username is locked once filled and the password is hidden; the button
    	// text depends on whether credentials are already stored.
    	if (account.isTwitter()) {
    		if (amUsername.getText().toString().length()>0) {
    			amUsername.setEnabled(false);
    		}
        	if (account.has_credentials()) {
        		authorize_button.setText(R.string.re_authorize_twidroyd);
        	} else {
        		authorize_button.setText(R.string.authorize_twidroyd);
        	}
	    	amPassword.setVisibility(View.GONE);
	    	findViewById(R.id.password_label).setVisibility(View.GONE);
    	}
    	if (account.has_credentials()) {
    		mApiSpinner.setVisibility(View.GONE);
    	}

    	ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, mAPINames);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mApiSpinner.setAdapter(adapter2);
		// The stored URL is mapped to a spinner index; any URL that is not in the list maps to 3,
		// which shows the custom box filled with that URL.
		mApiSpinner.setSelection(getStringPos(account.getApiUrl(),SmAPIPoints),false);
		if (getStringPos(account.getApiUrl(),SmAPIPoints) == CUSTOM_ACCOUNT_LIST_POS) {
			amcustomApiBaseUrl.setText(account.getApiUrl());
			showCustomUrl(true);
		} else {
			showCustomUrl(false);
		}
		mApiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Position 0 is the token-based service: the password is hidden, authorize is
                // shown, and save appears only when credentials already exist.
                if (mApiSpinner.getSelectedItemPosition() == 0) {
                	    showCustomUrl(false);
                        amPassword.setVisibility(View.GONE);
                        authorize_button.setVisibility(View.VISIBLE);
                        findViewById(R.id.password_label).setVisibility(View.GONE);
                        if (account.has_credentials()) {save_login_button.setVisibility(View.VISIBLE);}
                        else {save_login_button.setVisibility(View.GONE);}

                } else {
                	
                        // Every other service uses a password and the save button; the custom URL
                        // box appears only for the "Other" position.
                        findViewById(R.id.password_label).setVisibility(View.VISIBLE);
                        amPassword.setVisibility(View.VISIBLE);
                        authorize_button.setVisibility(View.GONE);
                        save_login_button.setVisibility(View.VISIBLE);
                        if (mApiSpinner.getSelectedItemPosition() == CUSTOM_ACCOUNT_LIST_POS) {
                        	showCustomUrl(true);
                        } else {
                        	showCustomUrl(false);
                        } 
                }
        		
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // do nothing
            }
        });    	
		
		UCLogger.i(TAG, "API Spinner:   "+getStringPos(account.getApiUrl(),SmAPIPoints) +" >>"+account.getApiUrl());
		
		
    }
    
    /**
     * Cached rows are removed by account id and user id (cast to int) before the account row
     * itself, then the broadcast tells other screens to reload their account lists.
     */
    public void deleteAccount() {
    	
		application.getCachedApi().cleanupDbByAccountId(account.getAccountId(), (int)account.getUser_id());
		account.delete(db);
		Toast.makeText(this, getTxt(R.string.account_deleted), Toast.LENGTH_LONG).show();
        application.getCachedApi().reloadAccounts();
		sendBroadcast(new Intent(NEED_REFRESH_ACCOUNTS_BROADCAST));
		finish();
    }
    
    
    public void showTweetBox(boolean show) {
        // do nothing
    }
    
    public void updateTweets() {
        // do nothing
    }
    
	/**
	 * A linear search returns the first matching index. With no match the index runs past the end,
	 * the exception is caught, and the result stays 3. For example, "api.twitter.com/1.1" gives 0,
	 * while null or an unknown URL gives 3.
	 */
	public static int getStringPos(String value, String[] options){
		  int p=3;
		  try {
			  int i=0;
			  while (!options[i].equals(value)) {i++;};
			  p=i;
		  } catch (Exception e) {
		  }
		  return p;
	}

    // Called when the token activity returns
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	UCLogger.i(TAG, "onActivityResult.onActivityResult: "+requestCode+ " / "+resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 999 is the token activity started by the web task; this screen finishes
        // whatever the result, but broadcasts a refresh only on RESULT_OK.
        if (requestCode == 999 && resultCode == RESULT_OK) {
        	sendBroadcast(new Intent(NEED_REFRESH_ACCOUNTS_BROADCAST));
        } 
        finish();
    }

    /**
     * Fetches OAuth credentials for the given account, then looks up the user to copy the
     * protected flag. A failed lookup still returns the credentials, marked protected; a failed
     * fetch returns null.
     */
    private class TransparentGetCredentialsTask extends AsyncTask<TwitterAccount, Void, TwitterAccount> {

    	ProgressDialog authDialog;

    	@Override
    	protected void onPreExecute() {
    		showLoadingDialog(getTxt(R.string.account_verifying).toString());
    	}

    	@Override
    	protected TwitterAccount doInBackground(TwitterAccount... accounts) {
			TwitterAccount credentials = null;
    		try {
        		credentials = application.getCachedApi().getTwitterApi().getTransparentOAUTHCredentials(accounts[0]);
        		try {
        			TwitterApiWrapper capi = new TwitterApiWrapper(credentials, new Keys(getApplicationContext()), application.getPrefs().isSolroNexAPIActive(), application.getPrefs().isSolroNexLoggerAPIActive());
					User u = capi.show(credentials.getUsername());
					credentials.setProtected(u.isProtectedUser());
				} catch (Exception e) {
					// When the user cannot be looked up, the account is treated as protected
					// instead of failing the whole task.
					credentials.setProtected(true);
				}
    			
    		} catch (Exception e) {
    			credentials = null;
    		}
			return credentials;
    	}

    	@Override
    	protected void onPostExecute(TwitterAccount account) {
    		hideLoadingDialog();
    		// Success requires both a result and OAuth credentials on it; anything else shows the
    		// invalid-login dialog.
    		if (account != null && account.isOAUTH()) {
    			// The wrapper's static server time is stored as the last direct-message check only
    			// when it has been set to a positive value.
    			if (TwitterApiWrapper.server_time_stamp > 0) {
        			application.getPrefs().setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
    			}
    			application.getPrefs().setSetupComplete();
    			account.save(db);
    			FlurryAgent.onEvent("activate/"+account.serviceName()+"_");
    			finish();
    		} else {
    			popupMessage = getTxt(R.string.invalid_login).toString();
    			CrashAvoidanceHelper.showDialog(UberSocialAccount.this, DIALOG_ERROR);
    		}
    	}
    }
    
    /**
     * Checks the shared account's stored credentials. A null result, from a wrong login or any
     * exception, makes onPostExecute start the OAuth token flow.
     */
    private class TransparentGetCredentialsTaskviaWeb extends AsyncTask<TwitterAccount, Void, TwitterAccount> {

    	ProgressDialog authDialog;

    	@Override
    	protected void onPreExecute() {
    		showLoadingDialog(getTxt(R.string.account_verifying).toString());
    	}

    	@Override
    	protected TwitterAccount doInBackground(TwitterAccount... accounts) {
			TwitterAccount verified = null;
    		try {
        		
        		// Uses the field account rather than accounts[0]; both buttons pass that same
        		// object.
        		TwitterApiWrapper capi = new TwitterApiWrapper(account, new Keys(getApplicationContext()), application.getPrefs().isSolroNexAPIActive(), application.getPrefs().isSolroNexLoggerAPIActive());
        		
        		boolean isLoginCorrect = capi.isLoginCorrect();
				// A wrong login returns null without an exception, which leads to the token
				// activity.
				if (!isLoginCorrect) {
					return verified;
				}
				User u = capi.show(account.getUsername());
				account.setProtected(u.isProtectedUser());
				verified = account;
			 } catch (Exception e) {
				// On an error the account is marked protected, but null is still returned, so the
				// token flow starts.
				try {
					account.setProtected(true);
				} catch (Exception ignored) {
				}
				return verified;
    		}
			return verified;
    	}

    	@Override
    	protected void onPostExecute(TwitterAccount result) {
    		hideLoadingDialog();
    		// A non-null result means the stored credentials passed the login check, so the
    		// account is saved and the screen closes.
    		if (result != null) {
    			if (TwitterApiWrapper.server_time_stamp > 0) {
        			application.getPrefs().setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
    			}
    			application.getPrefs().setSetupComplete();
    			account.save(db);
    			FlurryAgent.onEvent("activate/"+account.serviceName()+"_");
    			finish();
    		} else {
    			
    			//start Oauth Process!
    			
    			
        		Intent tokenActivity =
                    new Intent(UberSocialAccount.this, RequestTokenActivity.class);
        		
        		// the username is passed to the token activity as the intent action
        		tokenActivity.setAction(account.getUsername());
        		// The result comes back to onActivityResult with request code 999.
        		startActivityForResult(tokenActivity, 999);
    		}
    	}
    }
}
