/*
 * Runs the two-step OAuth sign-in in an embedded WebView and stores the resulting account.
 * onCreate first fetches a request token and loads the authorization page. When the page redirects
 * to CALLBACK_URL, the WebViewClient exchanges the verifier for an access token, saves or updates
 * the account, then starts TransparentGetCredentialsTaskViaWeb to fill in profile details. Each
 * step runs as an AsyncFinishTask whose Finisher acts on whichever activity instance is current.
 * That task survives rotation through onRetainNonConfigurationInstance and is reattached in
 * onCreate. Request signing uses a static clock offset that correctTimestamp sets after a rejected
 * request.
 */
package com.lantator.net.oauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.twitter.TwitterApiWrapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import oauth.signpost.http.HttpParameters;

public class RequestTokenActivity extends Activity {
	private static final String TAG = "RewuestTokenActivity";

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; both must match the
	 * branches there or onCreateDialog returns null.
	 */
	private static final int DIALOG_INCOMPLETE = 0;
	private static final int DIALOG_NETWORK_ERROR = 1;
	private static final String CALLBACK_URL = "https://auth.app.example/success";
	/**
	 * Server-minus-local clock offset in milliseconds, used by getCorrectedCurrentTimestamp. It is
	 * static, so it is shared by every instance in the process and survives activity recreation.
	 */
	private static long timeDifference = -1;

	/**
	 * Parses HTTP Date headers; Locale.ENGLISH keeps day and month names parsing regardless of the
	 * device locale.
	 */
	private static final SimpleDateFormat serverTimestampFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

	protected UberSocialApplication application;

	/**
	 * Pending step of the flow, retained across configuration changes; null once the authorization
	 * page has been handed to the WebView.
	 */
	private AsyncFinishTask<RequestTokenActivity> task = null;

	public static CommonsHttpOAuthProvider getOAuthProvider() {
		CommonsHttpOAuthProvider provider = new CommonsHttpOAuthProvider("https://api.twitter.com/oauth/request_token", "https://api.twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize");

		return provider;
	}

	/**
	 * Builds a signer from the app keys plus any token already stored under oauth_token and
	 * oauth_token_secret in the private "UberSocialPrefs" file; a missing entry yields null for
	 * that value.
	 */
	public ReqestSigner getOAuthConsumer(Context mContext) {
		Keys Keys = new Keys(getApplicationContext());
		ReqestSigner consumer = new ReqestSigner(Keys.getConsumerKey(), Keys.getConsumerSecret());
		SharedPreferences mPrefs = mContext.getSharedPreferences("UberSocialPrefs", 0);
		consumer.setTokenWithSecret(mPrefs.getString("oauth_token", null), mPrefs.getString("oauth_token_secret", null));

		return consumer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_oauth);
		application = (UberSocialApplication) getApplication();

		final OAuthProvider provider = getOAuthProvider();
		final OAuthConsumer consumer = getOAuthConsumer(this);

		final WebView webview = (WebView) findViewById(R.id.browser);

		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);

		settings.setSavePassword(false);
		settings.setSaveFormData(false);

		// Intercepts navigation so that arrival at CALLBACK_URL triggers the access-token step
		// instead of loading the callback page.
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// After authentication, twitter will forward to our callback URL:
				shouldOverrideUrlLoading(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				if (url.startsWith(CALLBACK_URL)) {
					// Hides and stops the WebView so the callback page is never shown while the
					// token exchange runs.
					webview.setVisibility(View.INVISIBLE);
					webview.stopLoading();

					task = new AsyncFinishTask<RequestTokenActivity>(RequestTokenActivity.this) {

						@Override
						protected ProgressDialog makeProgressDialog(final RequestTokenActivity activity) {
							ProgressDialog pd = new ProgressDialog(activity);
							pd.setMessage(activity.getString(R.string.oauth_logging_in_twitter));
							pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									CrashAvoidanceHelper.showDialog(activity, DIALOG_INCOMPLETE);
								}
							});
							return pd;
						}

						@Override
						protected void run() {
							try {
								// The verifier comes from the callback URL's oauth_verifier query
								// parameter; on success the provider writes the access token and
								// secret into the consumer, which are read back below.
								provider.retrieveAccessToken(consumer, (Uri.parse(url)).getQueryParameter("oauth_verifier"));
							}
							catch (OAuthMessageSignerException e1) {
								// Failure events are logged only while no account exists yet, so
								// they count failed first logins rather than failures to add
								// another account.
								if (application.getCachedApi().getAccounts().size() == 0) {
									FlurryLogging.trackEvent("login_unsuccessful", FlurryLogging.asMap("reason", "OAuth Message Signer"));
								}
								// Signing, authorization and expectation failures close the
								// activity without setting a result; only the communication
								// failure below shows the network error dialog.
								finish(new AsyncFinishTask.Finisher<RequestTokenActivity>() {
									public void finish(RequestTokenActivity activity) {
										activity.finish();
									}
								});
								return;
							}
							catch (OAuthNotAuthorizedException e1) {
								if (application.getCachedApi().getAccounts().size() == 0) {
									FlurryLogging.trackEvent("login_unsuccessful", FlurryLogging.asMap("reason", "OAuth Not Authorized"));
								}
								finish(new AsyncFinishTask.Finisher<RequestTokenActivity>() {
									public void finish(RequestTokenActivity activity) {
										activity.finish();
									}
								});
								return;
							}
							catch (OAuthExpectationFailedException e1) {
								if (application.getCachedApi().getAccounts().size() == 0) {
									FlurryLogging.trackEvent("login_unsuccessful", FlurryLogging.asMap("reason", "OAuth Expectation Failed"));
								}
								finish(new AsyncFinishTask.Finisher<RequestTokenActivity>() {
									public void finish(RequestTokenActivity activity) {
										activity.finish();
									}
								});
								return;
							}
							catch (OAuthCommunicationException e1) {
								if (application.getCachedApi().getAccounts().size() == 0) {
									FlurryLogging.trackEvent("login_unsuccessful", FlurryLogging.asMap("reason", "Network error"));
								}
								finish(new AsyncFinishTask.Finisher<RequestTokenActivity>() {
									public void finish(RequestTokenActivity activity) {
										CrashAvoidanceHelper.showDialog(activity, DIALOG_NETWORK_ERROR);
									}
								});
								return;
							}

							HttpParameters responseParameters = provider.getResponseParameters();

							final UberSocialApplication application = (UberSocialApplication) getApplication();

							// user_id from the access-token response identifies the account; a
							// missing value would make parseLong throw.
							long user_id = Long.parseLong(responseParameters.getFirst("user_id"));

							TwitterAccount account = application.getCachedApi().getAccountByUserId(user_id);
							// An existing account for this user is updated in place, keeping its
							// row; a new one gets a placeholder password because only OAuth
							// credentials are used.
							if (account == null) {
								account = new TwitterAccount();
								account.setUser_id(user_id);
								account.setPassword("NO STORED");
							}
							account.setUsername(responseParameters.getFirst("screen_name"));
							account.setOAUTHCredentials(consumer.getToken(), consumer.getTokenSecret());
							account.save(application.getCachedApi().getDB());
							final TwitterAccount finalAccount = account;
							// Reloading after the save makes the account count below include this
							// account.
							application.getCachedApi().reloadAccounts();
							application.getCachedApi().reloadDefaultAccount();

							// A count of exactly 1 after reload means this was the first account,
							// so only first logins are logged as successful.
							if (application.getCachedApi().getAccounts().size() == 1) {
								FlurryLogging.trackEvent("login_successful", FlurryLogging.asMap());
							}
							finish(new AsyncFinishTask.Finisher<RequestTokenActivity>() {
								public void finish(RequestTokenActivity activity) {
									// Profile lookup is started from the finisher so it runs even
									// though this activity finishes right after.
									new TransparentGetCredentialsTaskViaWeb().execute(finalAccount);

									activity.setResult(RESULT_OK);
									activity.finish();
								}
							});
						}

					};
					return true;
				}
				return false;
			}

		});

		// Three start paths: a retained task from a configuration change is reattached; otherwise
		// a saved WebView state is restored; otherwise a fresh request-token task starts the flow.
		task = (AsyncFinishTask<RequestTokenActivity>) getLastNonConfigurationInstance();
		if (task != null) {
			task.newActivity(this);
		}
		else if (savedInstanceState != null) {
			webview.restoreState(savedInstanceState);
			webview.setVisibility(View.VISIBLE);
		}
		else {
			task = new AsyncFinishTask<RequestTokenActivity>(this) {
				@Override
				protected ProgressDialog makeProgressDialog(final RequestTokenActivity activity) {
					ProgressDialog pd = new ProgressDialog(activity);
					pd.setMessage(activity.getString(R.string.oauth_redirect_to_twitter));
					pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							CrashAvoidanceHelper.showDialog(activity, DIALOG_INCOMPLETE);
						}
					});
					return pd;
				}

				@Override
				protected void run() {
					String authorizationURL = null;
					try {
						try {
							// The provider returns the authorization page URL and keeps the
							// request token secret in the consumer for the later access-token
							// exchange.
							authorizationURL = provider.retrieveRequestToken(consumer, CALLBACK_URL);
						}
						catch (OAuthNotAuthorizedException e) {
							// The request may have been rejected because of clock skew; retry with the server's time
							RequestTokenActivity.this.correctTimestamp();
							authorizationURL = provider.retrieveRequestToken(consumer, CALLBACK_URL);
						}
						// A non-null intent action is treated as a screen name and appended with
						// force_login=true, so the page asks for that specific account.
						if (getIntent().getAction() != null) {
							authorizationURL = authorizationURL + "&force_login=true&screen_name=" + getIntent().getAction();
						}
					}
					catch (OAuthNotAuthorizedException e) {
						e.printStackTrace();
						if (application.getCachedApi().getAccounts().size() == 0) {
							FlurryLogging.trackEvent("login_unsuccessful", FlurryLogging.asMap("reason", "OAuth Not Authorized"));
						}
						finish(new AsyncFinishTask.Finisher<RequestTokenActivity>() {
							public void finish(RequestTokenActivity activity) {
								CrashAvoidanceHelper.showDialog(activity, DIALOG_NETWORK_ERROR);
							}
						});
						return;
					}
					catch (OAuthMessageSignerException e) {
						e.printStackTrace();
						if (application.getCachedApi().getAccounts().size() == 0) {
							FlurryLogging.trackEvent("login_unsuccessful", FlurryLogging.asMap("reason", "OAuth Message Signer"));
						}
						finish(new AsyncFinishTask.Finisher<RequestTokenActivity>() {
							public void finish(RequestTokenActivity activity) {
								CrashAvoidanceHelper.showDialog(activity, DIALOG_NETWORK_ERROR);
							}
						});
						return;
					}
					catch (OAuthExpectationFailedException e) {
						e.printStackTrace();
						if (application.getCachedApi().getAccounts().size() == 0) {
							FlurryLogging.trackEvent("login_unsuccessful", FlurryLogging.asMap("reason", "OAuth Expectation Failed"));
						}
						finish(new AsyncFinishTask.Finisher<RequestTokenActivity>() {
							public void finish(RequestTokenActivity activity) {
								CrashAvoidanceHelper.showDialog(activity, DIALOG_NETWORK_ERROR);
							}
						});
						return;
					}
					catch (OAuthCommunicationException e) {
						if (application.getCachedApi().getAccounts().size() == 0) {
							FlurryLogging.trackEvent("login_unsuccessful", FlurryLogging.asMap("reason", "Network error"));
						}
						finish(new AsyncFinishTask.Finisher<RequestTokenActivity>() {
							public void finish(RequestTokenActivity activity) {
								CrashAvoidanceHelper.showDialog(activity, DIALOG_NETWORK_ERROR);
							}
						});
						return;
					}
					// Every catch above returns, so reaching here means retrieveRequestToken
					// returned a value.
					assert authorizationURL != null;
					final String fAuthorizationURL = authorizationURL;
					finish(new AsyncFinishTask.Finisher<RequestTokenActivity>() {

						public void finish(RequestTokenActivity activity) {
							WebView wv = (WebView) activity.findViewById(R.id.browser);
							wv.loadUrl(fAuthorizationURL);
							wv.setVisibility(View.VISIBLE);
							// Clearing task after loading the page means a later rotation takes
							// the saved-state path and restores the WebView instead of
							// re-requesting a token.
							activity.task = null;
						}
					});
				}
			};
		}
	}

	// Measures the offset between the local clock and the server's Date header
	protected void correctTimestamp() {
		// On any parse or I/O failure the offset is left as it was and the caller retries with it
		// unchanged.
		URL url;
		try {
			url = new URL("https://api.twitter.com/1.1/application/rate_limit_status.json");
			HttpsURLConnection testConnection = (HttpsURLConnection) url.openConnection();
			testConnection.connect();
			testConnection.getHeaderFields();
			String header = testConnection.getHeaderField("Date");
			if (!TextUtils.isEmpty(header)) {
				try {
					// A trailing GMT or UTC is rewritten to +0000 so the Z zone pattern accepts
					// it.
					Date d = serverTimestampFormat.parse(header.replace("GMT", "+0000").replace("UTC", "+0000"));
					// Example: a server clock 90,000 ms ahead of the device gives timeDifference =
					// 90,000, which later signing adds to the local time.
					timeDifference = d.getTime() - System.currentTimeMillis();
					UCLogger.d(TAG, "Corrected timestamp successfuly");
					// Publishing the offset to TwitterApiWrapper lets later API requests use the
					// same corrected clock.
					TwitterApiWrapper.server_timestamp_difference = timeDifference;
				}
				catch (ParseException e) {
					e.printStackTrace();
				}
			}
			testConnection.disconnect();
		}
		catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the new credentials and copies the protected flag and avatar URL from the user
	 * profile onto the account; the account is only saved if the lookup throws.
	 */
	private class TransparentGetCredentialsTaskViaWeb extends AsyncTask<TwitterAccount, Void, TwitterAccount> {

		public TransparentGetCredentialsTaskViaWeb() {
		}

		@Override
		protected TwitterAccount doInBackground(TwitterAccount... params) {
			TwitterAccount account = null;
			if (params.length > 0) {
				account = params[0];
			}
			try {
				if (account != null) {
					TwitterApiWrapper capi = new TwitterApiWrapper(account, new Keys(getApplicationContext()), application.getPrefs().isSolroNexAPIActive(), application.getPrefs().isSolroNexLoggerAPIActive());
					// A failed login check turns the result into null, which makes onPostExecute
					// do nothing.
					if (capi.isLoginCorrect()) {
						User u = capi.show(account.getUsername());
						account.setProtected(u.isProtectedUser());
						account.setAvatarUrl(u.getProfileImageUrl());
					}
					else {
						account = null;
					}
				}
			}
			catch (Exception e) {
				account.setProtected(true);
				account.save(((UberSocialApplication) getApplication()).getCachedApi().getDB());
			}
			return account;
		}

		@Override
		protected void onPostExecute(TwitterAccount result) {
			if (result != null) {
				// Uses the shared database instance because this can complete after the activity
				// has finished.
				SQLiteDatabase db_ = TwitterApiPlus.getInstance().getDB();
				result.updateProtectionStatus(db_);
			}
		}

	}

	/**
	 * OAuth consumer whose oauth_timestamp comes from the corrected clock instead of the raw
	 * device time.
	 */
	protected class ReqestSigner extends DefaultOAuthConsumer {

		public ReqestSigner(String consumerKey, String consumerSecret) {
			super(consumerKey, consumerSecret);
		}

		/**
		 * Serial version UID for Serializable class
		 */
		private static final long serialVersionUID = -7874485419605525319L;

		@Override
		protected String generateTimestamp() {
			return String.valueOf(getCorrectedCurrentTimestamp());
		}
	}

	/**
	 * Converts to whole seconds after applying the offset; for example a local 5,000,000 ms plus
	 * an offset of 90,000 gives 5090.
	 */
	private long getCorrectedCurrentTimestamp() {
		return (System.currentTimeMillis() + timeDifference) / 1000;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		WebView webview = (WebView) findViewById(R.id.browser);
		// Stored WebView state is what the saved-state branch in onCreate restores.
		webview.saveState(outState);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the running task to the next instance, which picks it up through
		// getLastNonConfigurationInstance in onCreate.
		return task;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of leaving, so the flow is abandoned only through the
		// dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(DIALOG_INCOMPLETE);
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		if (id == DIALOG_INCOMPLETE) {
			// Not cancelable, so the user must choose; confirming finishes with RESULT_CANCELED,
			// while the negative button has no listener and just closes the dialog.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.auth_not_completed).setPositiveButton(R.string.cancel_auth, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (application.getCachedApi().getAccounts().size() == 0) {
						FlurryLogging.trackEvent("login_unsuccessful", FlurryLogging.asMap("reason", "Cancelled by user"));
					}
					RequestTokenActivity.this.setResult(RESULT_CANCELED);
					RequestTokenActivity.this.finish();
				}
			}).setNegativeButton(R.string.dont_cancel_auth, null).setCancelable(false).create();
		}
		else if (id == DIALOG_NETWORK_ERROR) {
			dialog = new AlertDialog.Builder(this).setMessage(R.string.auth_network_error).setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					RequestTokenActivity.this.setResult(RESULT_CANCELED);
					RequestTokenActivity.this.finish();
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Dismissing with back finishes without an explicit result, unlike the OK
					// button, which sets RESULT_CANCELED first.
					RequestTokenActivity.this.finish();
				}
			}).create();
		}
		else {
			assert false;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (task != null) {
			// Tells the task this instance is gone; when the task is retained, onCreate of the
			// next instance reattaches it through newActivity.
			task.activityDestroyed();
		}
	}
}
