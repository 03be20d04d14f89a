/*
 * Shows the first-run splash screen that leads a new user into account setup. The setup button,
 * Enter, key code 0 and D-pad down all call handleClick, which starts RequestTokenActivity with
 * request code 100 and stores the follow-checkbox choice in preferences. When premium is enabled
 * in preferences, the setup button is gated by a license check: onCreate either starts
 * LicenseHelper.check with a callback or replays the stored result. The callback enables or
 * disables the button and shows the retry or market dialogs built in onCreateDialog. An OK result
 * for request 100 marks setup complete and closes the splash.
 */
package com.lantator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.UberSocialCustomization;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.dialog.DialogFactory;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.LicenseHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.oauth.RequestTokenActivity;

public class UberSocialSplash extends Activity {

	static final int DIALOG_ERROR = 1;

	Handler mHandler;
	Button button = null;
	final String TAG = "TwidroydSplash";

	protected SQLiteDatabase db;

	private CheckBox mFollowUberSocTwitterUser;

	private UberSocialPreferences prefs;

	private UberSocialApplication application;

	/**
	 * Dialog ids for showDialog; onCreateDialog switches on them, so they only need to differ from
	 * DIALOG_ERROR and from each other.
	 */
	private static final int DIALOG_GOTO_MARKET = 0x474F544F;
	private static final int DIALOG_RETRY = 0x52455452;
	/**
	 * Holds the checker started in onCreate; it stays null when premium is off or a stored result
	 * exists, so onDestroy and the retry dialog check it before use.
	 */
	private LicenseHelper.LicenseCheckerData mLicenseCheckerData;
	private LicenseHelper.LicenseCallback mLicenseHelperCallback;

	/**
	 * Takes the shared database handle when the activity object is built, before onCreate runs.
	 */
	public UberSocialSplash() {
		db = TwitterApiPlus.getInstance().getDB();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the license checker only when this instance actually started a check.
		if (this.mLicenseCheckerData != null
				&& this.mLicenseCheckerData.getLicenseChecker() != null) {
			this.mLicenseCheckerData.getLicenseChecker().onDestroy();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		this.application = UberSocialApplication.getApp(this);
		this.prefs = this.application.getPrefs();
		// Callback for LicenseHelper.check. onAllow and onGoToMarket persist the outcome so later
		// launches skip the check, while onRetry stores nothing and re-enables the button.
		mLicenseHelperCallback = new LicenseHelper.LicenseCallback() {

			@Override
			public void onAllow() {
				FlurryLogging.trackEvent("license", "successful");

				// Should allow user access.
				if (button != null) {
					button.setEnabled(true);
				}
				if (prefs != null) {
					prefs.setLicenseAlreadyChecked(true);
					prefs.setLicensedVersion(true);
				}
			}

			@Override
			public void onRetry() {
				FlurryLogging.trackEvent("license", "retry");
				// Should show "retry" dialog and then retry again
				CrashAvoidanceHelper.showDialog(UberSocialSplash.this,
						DIALOG_RETRY);
				if (button != null) {
					button.setEnabled(true);
				}
			}

			@Override
			public void onGoToMarket() {
				FlurryLogging.trackEvent("license", "unsuccessful");
				// Unlicensed: remember the result, show the "Go to Market"
				// dialog and block the setup button
				if (prefs != null) {
					prefs.setLicenseAlreadyChecked(true);
					prefs.setLicensedVersion(false);
				}
				// The market dialog's dismiss listener finishes this activity, so an unlicensed
				// user cannot stay on the splash.
				CrashAvoidanceHelper
						.showDialog(UberSocialSplash.this, DIALOG_GOTO_MARKET);
				if (button != null) {
					button.setEnabled(false);

				}
			}

			@Override
			public void onError() {
				FlurryLogging.trackEvent("license", "error");
			}

		};
		mHandler = new Handler();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_splash2);
		ImageView logo = (ImageView) findViewById(R.id.logo);
		button = (Button) findViewById(R.id.setup);
		mFollowUberSocTwitterUser = (CheckBox) findViewById(R.id.follow_ubersocial);
		// The follow option starts checked, so handleClick stores setDoFollow(true) unless the
		// user unticks it.
		mFollowUberSocTwitterUser.setChecked(true);
		// With no stored result, the button stays disabled until the callback answers. A stored
		// negative result shows the market dialog again. Otherwise the button is enabled, and that
		// includes null prefs or premium being off.
		if (this.prefs != null && this.prefs.isEnablePremium()) {
			if (!this.prefs.isLicenseAlreadyChecked()) {
				button.setEnabled(false);
				mLicenseCheckerData = LicenseHelper.check(this,
						mLicenseHelperCallback);
			} else {
				if (!this.prefs.isLicensedVersion()) {
					button.setEnabled(false);
					CrashAvoidanceHelper.showDialog(this, DIALOG_GOTO_MARKET);
				} else {
					button.setEnabled(true);
				}
			}
		} else {
			button.setEnabled(true);
		}
		initSignUpLink();
		logo.setImageResource(R.drawable.ui_launch_free);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClick();

			}
		});

		FlurryLogging.trackEvent("splash", FlurryLogging.asMap());
	}

	/**
	 * Standard dialog creation method for use with showDialog.
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */

	@Override
	protected Dialog onCreateDialog(int id) {
		// An id matching no case falls through the switch and null is returned.
		Dialog result = null;
		switch (id) {
		case DIALOG_ERROR:

			result = new AlertDialog.Builder(this).setIcon(
					R.drawable.appicon_ut)
					.setMessage(getText(R.string.alert_connection_failed))
					.setTitle(getText(R.string.dialog_title_error))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_GOTO_MARKET:
			result = DialogFactory.createUnlicensedDialog(this,
					R.string.dialog_license_market_message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=com.lantator"));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							dialog.dismiss();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			// Finishes the splash however the dialog is dismissed, which includes both of its
			// buttons.
			result.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					UberSocialSplash.this.finish();
				}
			});
			break;
		case DIALOG_RETRY:
			result = DialogFactory.createLicenseRetryDialog(this,
					R.string.dialog_license_retry_message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// mLicenseCheckerData is set only when onCreate started a check;
							// otherwise the retry is skipped and the dialog just closes.
							if (mLicenseCheckerData != null) {
								LicenseHelper.retry(mLicenseCheckerData);
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		UCLogger.i(TAG, "onActivityResult");
		// Request code 100 is used by both handleClick and the alternate login link. Only an OK
		// result marks setup complete and passes RESULT_OK back to whoever started the splash.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			this.application.getPrefs().setSetupComplete();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UCLogger.i(TAG, "onResume called");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handled keys return true so the system skips its default handling; every other key
		// returns false.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 0
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			handleClick();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the splash and broadcasts the Twidroyd.Tabswitch action with
			// Action=exit to any registered receiver.
			finish();
			Intent i = new Intent("Twidroyd.Tabswitch");
			i.putExtra("Action", "exit");
			sendBroadcast(i);
		} else {
			result = false;
		}
		return result;
	}

	private void handleClick() {
		// The token activity is started before the checkbox is read. Both branches record the
		// answer in preferences and send tracking events.
		Intent intent = (new Intent(this, RequestTokenActivity.class));
		startActivityForResult(intent, 100);
		if (!mFollowUberSocTwitterUser.isChecked()) {
			this.application.getPrefs().setDoFollow(false);
			FlurryLogging.trackEvent("follow_ubersocial",
					FlurryLogging.asMap("Answer", "No"));
		} else {
			FlurryLogging.trackEvent("follow-ubersocial",
					UberSocialCustomization.GALVIBEX_TWITTER_NAME);
			FlurryLogging.trackEvent("follow_ubersocial",
					FlurryLogging.asMap("Answer", "Yes"));
			FlurryLogging.trackEvent("follow_ubersocial", "from_splash", "Yes");
			this.application.getPrefs().setDoFollow(true);
		}
	}

	private void initSignUpLink() {
		TextView tView = (TextView) findViewById(R.id.login_sign_up_here);
		if (tView != null) {
			tView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://mobile.twitter.com/signup"));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			});
			Spannable content = new SpannableString(
					getText(R.string.login_sign_up_here));
			// Colors the text after the first question mark. indexOf > 0 skips text with no '?'
			// (-1) and text starting with '?'. For example, in "New here? Sign up" the '?' is at
			// 8, so the span covers " Sign up" from index 9 to 17.
			if (content.toString().indexOf("?") > 0) {
				content.setSpan(new ForegroundColorSpan(0xFF0099FF), content
						.toString().indexOf("?") + 1, content.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			tView.setText(content);
		}
		tView = (TextView) findViewById(R.id.use_other_login_service);
		tView.setTextColor(0xFFB0B7BC);
		tView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The alternate login screen is started with the same request code 100, and the
				// splash finishes right away.
				startActivityForResult(new Intent(UberSocialSplash.this,
						LoginDialog.class), 100);
				finish();
			}
		});
	}

}
