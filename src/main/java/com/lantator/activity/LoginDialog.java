/*
 * An Android activity that collects a username, password and service endpoint, checks the login
 * away from the UI thread, saves the account and then opens the AskToFollow screen. When
 * account.isTwitter() is true, the login goes through TransparentGetCredentialsTask, which fetches
 * OAuth credentials and the user's protected flag. Otherwise a plain Thread checks the login with
 * TwitterApiWrapper and reports back through mHandler. Both paths share the account field, the
 * dialogLoading progress dialog and popupMessage, which must be set before DIALOG_ERROR is shown
 * because onPrepareDialog copies it into the alert. AskToFollow is started with request code 100,
 * and its result finishes this activity.
 */
package com.lantator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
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
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.UberSocialCustomization;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.HockeyAppHelper;
import com.lantator.helper.ThemeHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.oauth.Keys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LoginDialog extends Activity {

    static final int DIALOG_ERROR = 1;
    final static String TAG = "LoginDialog";
    /**
     * SmAPINames and SmAPIPoints are parallel arrays: the spinner position picks the label in one
     * and the endpoint in the other, so both must keep the same length and order.
     */
    final static String[] SmAPINames = {"Identi.ca", "Wozai.cc", "Other"};
    final static String[] SmAPIPoints = {"identi.ca/api", "api.wozai.cc", "other"};
    /**
     * Not final because onCreate rebuilds this list after the custom entry's label has been
     * localized.
     */
    static ArrayList<String> mAPINames = new ArrayList<String>(Arrays.asList(SmAPINames));
    static final ArrayList<String> mAPIPoints = new ArrayList<String>(Arrays.asList(SmAPIPoints));
    /**
     * Index 2 is the custom-URL entry in both SmAPINames and SmAPIPoints.
     */
    static final int CUSTOM_ACCOUNT_LIST_POS = 2; //the position of the custom service in the listbox...
    TwitterAccount account;
    Handler mHandler;
    UberSocialPreferences prefs;
    String popupMessage;
    private ProgressDialog dialogLoading;
    private EditText amUsername;
    private EditText amPassword;
    private CheckBox mDefaultAccount;
    private CheckBox mRememberme;
    private EditText amcustomApiBaseUrl;
    private Spinner mApiSpinner;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UberSocialApplication app = UberSocialApplication.getApp(this);
        // Writes into the static array itself, so the localized label stays for every later
        // instance and for anything else that reads SmAPINames.
        SmAPINames[CUSTOM_ACCOUNT_LIST_POS] = getText(R.string.other_account).toString();
        mAPINames = new ArrayList<String>(Arrays.asList(SmAPINames));
        setContentView(R.layout.main_login);
        HockeyAppHelper.setup(this, app);
        ThemeHelper.ActionBarStyling(app, this, R.string.account_twitter_login, null, true);
        prefs = app.getPrefs();
        mHandler = new Handler();

        // UI
        amUsername = (EditText) findViewById(R.id.username);
        amPassword = (EditText) findViewById(R.id.password);
        mDefaultAccount = (CheckBox) findViewById(R.id.defaultaccount);
        // The default-account box is hidden, and the click handler always marks the new account as
        // default instead of reading this box.
        mDefaultAccount.setVisibility(View.GONE);
        mRememberme = (CheckBox) findViewById(R.id.rememberme);
        amcustomApiBaseUrl = (EditText) findViewById(R.id.amcustomApiBaseUrl);
        mApiSpinner = (Spinner) findViewById(R.id.api_spinner);
        findViewById(R.id.api_spinner_label).setVisibility(View.GONE);
        // With the spinner hidden, the user cannot change its selection, so it stays at whatever
        // position the adapter gives it by default.
        mApiSpinner.setVisibility(View.GONE);
        account = new TwitterAccount();
        amUsername.setText(account.getUsername());
        amPassword.setText(account.getPassword());
        mRememberme.setChecked(account.isRememberMe());

        initSignUpLink();

        Locale current = Locale.getDefault();
        String ISO3Language = current.getISO3Language();
        // getISO3Language returns a three-letter language code, so this matches Arabic in any
        // region.
        if (ISO3Language.equals("ara")) {
            //extend the width so that the dialog shows nicer....
            final float scale = this.getResources().getDisplayMetrics().density;
            // Converts 300 density-independent units to pixels, rounding to the nearest pixel: at
            // density 2.0 this gives (int)(600 + 0.5) = 600. The height is kept as it is.
            this.getWindow().setLayout((int) (300 * scale + 0.5f), getWindow().getAttributes().height);
        }

        final Button save_login_button = (Button) findViewById(R.id.save);
        save_login_button.setText(R.string.button_login);
        final ArrayAdapter<String> serviceSpinnerAdapter = new ArrayAdapter<String>(
                LoginDialog.this,
                R.layout.simple_spinner_item,
                mAPINames);
        serviceSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mApiSpinner.setAdapter(serviceSpinnerAdapter);
        // Sets the starting endpoint from the spinner's current position, so the custom-URL box
        // below starts visible only if that position maps to the custom entry.
        account.setApiUrl(SmAPIPoints[mApiSpinner.getSelectedItemPosition()]);
        if (UberSocialAccount.getStringPos(account.getApiUrl(), SmAPIPoints) == CUSTOM_ACCOUNT_LIST_POS)
            showCustomUrl(true);
        else {
            showCustomUrl(false);
        }

        mApiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Positions 0 and 1 both hide the custom box; only CUSTOM_ACCOUNT_LIST_POS shows
                // it.
                if (mApiSpinner.getSelectedItemPosition() == 0) { //identi.ca
                    showCustomUrl(false);
                }
                else if (mApiSpinner.getSelectedItemPosition() == CUSTOM_ACCOUNT_LIST_POS) { //custom
                    showCustomUrl(true);
                }
                else { //any other
                    showCustomUrl(false);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        save_login_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // fill in credentials and keys so they can be verified
                account.setPassword(amPassword.getText().toString().trim());
                account.setUsername(amUsername.getText().toString().trim());
                account.setRememberMe(mRememberme.isChecked());
                account.setDefaultAccount(true);
                account.setApiUrl(SmAPIPoints[mApiSpinner.getSelectedItemPosition()]);

                /* Do it in a background thread */
                if (account.isTwitter()) {
                    new TransparentGetCredentialsTask().execute(account);
                } else {
                    showLoadingDialog(getText(R.string.info_verifiying_account));
                    // Passes null for both OAuth values so none are left over when the username
                    // and password are checked on this path.
                    account.setOAUTHCredentials(null, null);
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            // The "other" entry means the base URL the user typed is used instead
                            // of a fixed endpoint.
                            if (SmAPIPoints[mApiSpinner.getSelectedItemPosition()].equals("other"))
                                account.setApiUrl(amcustomApiBaseUrl.getText().toString());
                            else
                                account.setApiUrl(SmAPIPoints[mApiSpinner.getSelectedItemPosition()]);
                            try {
                                // Resets the id so the check below can only pass with an id
                                // returned by the server in this attempt.
                                account.setUser_id(-1);
                                TwitterApiWrapper capi = new TwitterApiWrapper(account, new Keys(getApplicationContext()), prefs.isSolroNexAPIActive(), prefs.isSolroNexLoggerAPIActive());
                                try {
                                    if (account.isTwitter()) {
                                        // On this path, a username containing "@" is rejected
                                        // before any network call, and the return ends the thread
                                        // without trying the login.
                                        if (account.getUsername().contains("@")) {
                                            popupMessage = getText(R.string.invalid_username_with_at).toString();
                                            mHandler.post(new Runnable() {
                                                public void run() {
                                                    try {
                                                        hideLoadingDialog();
                                                        CrashAvoidanceHelper.showDialog(LoginDialog.this, DIALOG_ERROR);
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            });
                                            return;
                                        }
                                    }
                                    // Short-circuit order matters: getUserId is only asked for
                                    // after isLoginCorrect succeeds, and the id that setUser_id
                                    // returns must be positive before the account is saved.
                                    if (capi.isLoginCorrect() && account.setUser_id(capi.getUserId()) > 0) {
                                        final SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
                                        account.save(db);
                                        if (prefs != null) {
                                            prefs.setSetupComplete();
                                        }

                                        // Only the result is set here; the activity itself
                                        // finishes later, when AskToFollow returns with request
                                        // code 100.
                                        setResult(Activity.RESULT_OK);
                                        if (account.isTwitter() || account.isWozai())
                                            FlurryAgent.onEvent("activate/" + account.serviceName() + "_");
                                        else
                                            FlurryAgent.onEvent("activate/other");
                                        startAskToFollow();
                                    } else {
                                        // Queried after a failed login so the message can say
                                        // whether the failure came from the rate limit: a status
                                        // of 0 shows alert_rate_limit, while 150 shows
                                        // invalid_login.
                                        int ratelimit = capi.getRateLimitStatus();
                                        UCLogger.d(TAG,"Login Failed: Rate Limit: " + ratelimit);
                                        if (ratelimit < 1) {
                                            popupMessage = getText(R.string.alert_rate_limit).toString();
                                        } else {
                                            popupMessage = getText(R.string.invalid_login).toString();
                                        }
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                try {
                                                    hideLoadingDialog();
                                                    CrashAvoidanceHelper.showDialog(LoginDialog.this, DIALOG_ERROR);
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    UCLogger.i(TAG, "Cant get User ID");
                                    // Any exception from the block above, including one from a
                                    // network call, is turned into a TwitterException carrying the
                                    // invalid-login text, which the outer catch then shows in the
                                    // error dialog.
                                    throw new TwitterException(getText(R.string.invalid_login).toString());
                                }
                                // Runs after both the success branch and the failure branch above.
                                // Hiding the dialog twice does no harm because hideLoadingDialog
                                // ignores dismiss errors.
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            hideLoadingDialog();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });
                            } catch (TwitterException te) {
                                // Uses the exception text by default; a NOT_FOUND reason is shown
                                // as the ordinary invalid-login message instead.
                                popupMessage = te.toString();
                                if (te.getReason() == TwitterException.NOT_FOUND)
                                    popupMessage = getText(R.string.invalid_login).toString();
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            hideLoadingDialog();
                                            CrashAvoidanceHelper.showDialog(LoginDialog.this, DIALOG_ERROR);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });
                            }
                        }
                    });
                    t.start();
                }
            }
        });

        Button cancel_button = (Button) findViewById(R.id.cancel);
        if (cancel_button != null) {
            // The layout's cancel button is hidden, which leaves the back key as the only way out
            // of this screen.
            cancel_button.setVisibility(View.GONE);
        }

    }

    /**
     * Wires a one-shot link: tapping it reveals the advanced-options holder and hides the link
     * itself, so it cannot be tapped again.
     */
    private void initSignUpLink() {
        TextView advancedOptionsLink = (TextView) findViewById(R.id.setup_advanced_options);
        // ARGB literal whose leading FF byte makes the color fully opaque.
        advancedOptionsLink.setTextColor(0xFF179CC7);
        advancedOptionsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.setup_advanced_options_holder).setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
            }
        });
    }

    private void showCustomUrl(boolean custom) {
        // The null check lets this run on layouts that have no custom URL box.
        LinearLayout customurl = (LinearLayout) findViewById(R.id.customurlbox);
        if (customurl != null) {
            if (custom) {
                customurl.setVisibility(View.VISIBLE);
            } else {
                customurl.setVisibility(View.GONE);
            }
        }
    }

    /*
      * Back key closes the dialog with RESULT_OK
      */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is reported as RESULT_OK even when no account was saved, and the activity
            // finishes before the key is passed on to super.
            setResult(RESULT_OK);
            finish();
            handled = super.onKeyDown(keyCode, event);
        } else
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    /*
      * Loading dialog
      */
    protected void hideLoadingDialog() {
        if (dialogLoading != null) {
            try {
                // Errors from dismiss are swallowed, so calling this after the window is gone, or
                // more than once, does not crash.
                dialogLoading.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    protected void showLoadingDialog(CharSequence message) {
        // Each call builds a new dialog and replaces the reference, so only the newest one can be
        // dismissed by hideLoadingDialog.
        dialogLoading = new ProgressDialog(this);
        dialogLoading.setMessage(message);
        dialogLoading.setIndeterminate(true);
        dialogLoading.setCancelable(true);
        dialogLoading.show();
    }

    /*
      * Pop up Error dialog
      */
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused, so the message set here is only
        // the first one; onPrepareDialog refreshes it on every later show.
        Dialog dialog = super.onCreateDialog(id);
        if (dialog == null) {
            switch (id) {
                case DIALOG_ERROR:
                    dialog = new AlertDialog.Builder(this)
                            .setIcon(R.drawable.appicon_ut)
                            .setMessage(popupMessage)
                            .setTitle(getText(R.string.dialogtitle_error))
                            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create();
                    break;
                default:
                    dialog = null;
                    break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ERROR) {
            ((AlertDialog) dialog).setMessage(popupMessage);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryLogging.startSession(this, UberSocialCustomization.FLURRY_APP_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryLogging.endSession(this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 matches the request code in startAskToFollow; the activity finishes whatever result
        // AskToFollow returns.
        if (requestCode == 100) {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startAskToFollow() {
        Intent i = new Intent(LoginDialog.this, AskToFollow.class);
        startActivityForResult(i, 100);
    }

    private class TransparentGetCredentialsTask extends
            AsyncTask<TwitterAccount, Void, TwitterAccount> {
        /**
         * Set in doInBackground and read in onPostExecute to choose between the connection-failure
         * message and the invalid-login message.
         */
        boolean error_is_connection_error = false;

        @Override
        protected void onPreExecute() {
            showLoadingDialog(getText(R.string.account_verifying).toString());
        }

        @Override
        protected TwitterAccount doInBackground(TwitterAccount... params) {

            TwitterAccount account = null;
            try {
                TwitterApiWrapper capi = new TwitterApiWrapper(params[0], new Keys(getApplicationContext()), prefs.isSolroNexAPIActive(), prefs.isSolroNexLoggerAPIActive());
                // The first wrapper is built from the typed username and password. The account it
                // returns holds the OAuth credentials used for the second wrapper.
                account = capi.getTransparentOAUTHCredentials(params[0]);

                try {
                    TwitterApiWrapper accountApi = new TwitterApiWrapper(account, new Keys(getApplicationContext()), prefs.isSolroNexAPIActive(), prefs.isSolroNexLoggerAPIActive());
                    // Looks up the account's own user record only to copy its protected flag.
                    User u = accountApi.show(account.getUsername());
                    account.setProtected(u.isProtectedUser());
                } catch (Exception e) {
                    e.printStackTrace();
                    account.setProtected(true); //assume the safer route
                }
            } catch (TwitterException e) {
                UCLogger.i(TAG, "TwitterException");
                // Only CONNECTION_FAILED sets the flag; any other failure falls through to the
                // invalid-login message.
                if (e.getReason() == TwitterException.CONNECTION_FAILED) {
                    UCLogger.i(TAG, "TwitterException Connection failed");
                    error_is_connection_error = true;
                }
                e.printStackTrace();
                account = null;
            } catch (Exception e) {
                UCLogger.i(TAG, "GeneralException");
                account = null;
            }

            /* Return account or null */
            return account;
        }

        @Override
        protected void onPostExecute(TwitterAccount account) {
            hideLoadingDialog();
            // A non-null account that is not OAuth still counts as a failure and shows the
            // invalid-login message.
            if (account != null
                    && account.isOAUTH()) {

                final SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();

                /* Initialize LastDM */
                if (TwitterApiWrapper.server_time_stamp > 0 && prefs != null) {
                    prefs.setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
                }
                // The account is saved before the setup-complete flag is written, so setup is
                // never marked complete without a stored account.
                account.save(db);
                FlurryAgent.onEvent("activate/" + account.serviceName() + "_");
                if (prefs != null) {
                    prefs.setSetupComplete();
                }
                startAskToFollow();

            } else {
                // Repeats the hide at the start of this method; this is harmless because dismiss
                // errors are ignored.
                hideLoadingDialog();
                if (error_is_connection_error)
                    popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
                else
                    popupMessage = getText(R.string.invalid_login).toString();
                // popupMessage is set on the line before the dialog is shown, so onPrepareDialog
                // picks up this message.
                CrashAvoidanceHelper.showDialog(LoginDialog.this, DIALOG_ERROR);
            }
        }

    }
}
