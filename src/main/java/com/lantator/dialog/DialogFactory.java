/*
 * Builds the app's AlertDialogs: error and notice popups, yes/no confirmations that pass
 * retweeting or spam reporting to TwitterHandler, licence prompts, a rate-limit notice, a username
 * search box, and upgrade and recommendation prompts that start activities and log the answer
 * through FlurryLogging. None of the methods shows its dialog, so the caller must call show(). The
 * two public licence methods resolve a message and button labels, then pass them to the private
 * createLicenseDialog, which builds the dialog itself. The rate-limit text is read from static
 * fields on TwitterApiWrapper at the moment the dialog is built.
 */
package com.lantator.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.UberSocialApplication;
import com.lantator.UberSocialCustomization;
import com.lantator.UberSocialProfile;
import com.lantator.activity.SendTweet;
import com.lantator.activity.WhatsNewActivity;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.legacytasks.TwitterHandler;
import com.lantator.net.legacytasks.base.UIInteractionListener;
import com.lantator.ui.adapter.TweetAdapter;

import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * Return various Dialog objects for use in dialogs throughout the app.
 */
public class DialogFactory {

    /**
     * The private constructor means the class is used only through its static methods and is never
     * instantiated.
     */
    private DialogFactory(){}

	/**
	 * 
	 * @param context
	 * @return a Dialog informing the user that the message is too long
	 */
	public static final Dialog createMsgTooLongDialog(Context context){
		// The OK listener is empty because an AlertDialog button closes the dialog after its
		// click, so this button only dismisses.
		return new AlertDialog.Builder(context)
		.setIcon(R.drawable.appicon_ut)
		.setMessage(R.string.dialog_mesage_too_long)
		.setTitle(context.getText(R.string.dialogtitle_error))
		.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create();
	}
	/**
	 * @param context
	 * @param prefs
	 * @return Dialog shown when app is upgraded and user wants to read up on new features
	 */

	public static final Dialog createWhatsNewPopUp(Context context, final UberSocialPreferences prefs){
		// Both buttons call setWhatsNewDialogShown, so either answer counts as having seen the
		// prompt. Both also log a "tour-open" event, with the answer "Yes" or "No".
		return new AlertDialog.Builder(context)
		.setIcon(R.drawable.appicon_ut)
		.setMessage(R.string.changelog_text)
		.setTitle(context.getText(R.string.changelog_title))
		.setPositiveButton(R.string.changelog_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The tour activity is started before the preference is recorded and the dialog is
				// closed.
				context.startActivity(new Intent(context, WhatsNewActivity.class));
				prefs.setWhatsNewDialogShown();
				dialog.dismiss();
				FlurryLogging.trackEvent("tour-open",FlurryLogging.asMap("Answer","Yes"));
			}
		})
		.setNegativeButton(R.string.changelog_button_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				FlurryLogging.trackEvent("tour-open",FlurryLogging.asMap("Answer","No"));
				prefs.setWhatsNewDialogShown();
				dialog.dismiss();
			}
		})
		.create();
	}
	
	/**
	 * Return a generic Error Dialog
	 * @param context
	 * @param popupMessage The message to display in the dialog
	 * @param title
	 * @return
	 */
	public static final Dialog createErrorDialog(Context context, String popupMessage, String title){
		// A trailing newline is added to the message. Because this is string concatenation, a null
		// popupMessage is shown as the text "null" rather than throwing.
		return new AlertDialog.Builder(context)
		.setIcon(R.drawable.appicon_ut)
		.setMessage(popupMessage + "\n")
		.setTitle(title)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create();
	}
	
	/**
	 * Are you sure Dialog before retweeting
	 * @param context
	 * @param currentStatus
	 * @param account
	 * @param uiInteractionListener
	 * @return
	 */
	public static final Dialog createRetweetAreYouSureDialog(final Activity context, final Tweet currentStatus, final TwitterAccount account, final UIInteractionListener uiInteractionListener){
		// Nothing is sent until the user taps yes. The Activity's Application is cast to
		// UberSocialApplication, so a context from any other Application class would throw
		// ClassCastException on that tap.
		return new AlertDialog.Builder(context)
		.setIcon(R.drawable.appicon_ut)
		.setTitle(R.string.dialog_retweet)
		.setMessage(R.string.dialog_are_you_sure)
		.setPositiveButton(R.string.alert_dialog_n_yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					TwitterHandler.reTweet(((UberSocialApplication)context.getApplication()), context, currentStatus, account, uiInteractionListener);
			}
		})
		.setNegativeButton(R.string.alert_dialog_n_no,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Closes the dialog without starting a retweet.
				dialog.dismiss();
			}
		})
		.create();
	}
	
	/**
	 * Returns the message to display to the user if their licence is not valid
	 * @see createLicenseDialog
	 * @param int message
	 * @return The dialog to be shown
	 */
	public static final Dialog createUnlicensedDialog(final Activity context, 
			final int message,
			final DialogInterface.OnClickListener retryListener, 
			final DialogInterface.OnClickListener cancelListener) {
		
		// CrashAvoidanceHelper.getString may return null, as the check shows; in that case
		// formatting is skipped and the dialog gets a null message. Otherwise the string is used
		// as a format pattern with the Twitter name as its one argument, so a pattern such as
		// "Follow %s" becomes "Follow " plus that name. A pattern with no placeholder comes back
		// unchanged.
		String finalMessage = CrashAvoidanceHelper.getString(context, message);
		if (finalMessage != null) {
			finalMessage = String.format(finalMessage, UberSocialCustomization.GALVIBEX_TWITTER_NAME);
		}
		// The positive button is labelled with the buy string but is still wired to retryListener.
		return createLicenseDialog(context, finalMessage, R.string.general_buy, R.string.general_cancel, retryListener, cancelListener);
	}

	/**
	 * Returns the message to display to the user if their licence response is retryable
	 * @see createLicenseDialog
	 * @param int message
	 * @return The dialog to be shown
	 */
	public static final Dialog createLicenseRetryDialog(final Activity context, 
			final int message,
			final DialogInterface.OnClickListener retryListener, 
			final DialogInterface.OnClickListener cancelListener) {
		
		// Unlike the unlicensed variant, no String.format step is applied, so the resolved text is
		// shown as it stands.
		String finalMessage = CrashAvoidanceHelper.getString(context, message);
		return createLicenseDialog(context, finalMessage, R.string.general_retry, R.string.general_cancel, retryListener, cancelListener);
	}

	/**
	 * Returns the licensing dialog
	 * @param context
	 * @param message
	 * @param buttonTextPositive
	 * @param buttonTextNegative
	 * @param retryListener
	 * @param cancelListener
	 * @return The dialog to be shown
	 */
	private static final Dialog createLicenseDialog(final Activity context, 
			final String message,
			final int buttonTextPositive,
			final int buttonTextNegative,
			final DialogInterface.OnClickListener retryListener, 
			final DialogInterface.OnClickListener cancelListener) {
		// The caller's listeners are attached directly. If a listener is null, its button still
		// closes the dialog when clicked.
		return new AlertDialog.Builder(context)
			.setIcon(R.drawable.appicon_ut)
			.setTitle(R.string.dialog_license_title)
			.setMessage(message)
			.setPositiveButton(buttonTextPositive, retryListener)
			.setNegativeButton(buttonTextNegative, cancelListener)
			.create();
		
	}
	
	/**
	 * Reads the static rate counters on TwitterApiWrapper as they stand when this is called. The
	 * field labels are literal English, while the heading comes from resources.
	 */
	public static String getRateLimitMessage(Context context) {
		final Format formatter = new SimpleDateFormat("h:mma");
		String message = context.getText(R.string.alert_rate_limit) + "\n\n";
		message += "Maximum Requests: " + TwitterApiWrapper.server_rate_max + "\n";
		message += "Requests Left: " + TwitterApiWrapper.server_rate_limit + "\n";
		// server_rate_reset is treated as seconds and multiplied by 1000 to get milliseconds; for
		// example, 3600 becomes 3,600,000. The value is boxed because Format.format takes an
		// Object, and SimpleDateFormat reads a Number as epoch milliseconds. The result is shown
		// as "h:mma" in the default time zone.
		message += "Reset at: " + formatter.format(Long.valueOf(TwitterApiWrapper.server_rate_reset * 1000L));
		return message;
	}
	
	/**
	 * 
	 * @param context
	 * @return a Dialog informing user of a rate limit.
	 */
	public static final Dialog createRateLimitDialog(final Context context){
		// The message is built once, here, so a dialog kept and shown again later still shows the
		// old counts.
		return new AlertDialog.Builder(context)
		.setIcon(R.drawable.appicon_ut)
		.setMessage(getRateLimitMessage(context))
		.setTitle(R.string.alert_rate_limit_title)
		.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create();
	}
	
	
	/**
	 * 
	 * @param context
	 * @return Are you sure dialog for reporting spam
	 */
	public static final Dialog createReportSpamDialog(final Activity context, final Tweet currentStatus, final UIInteractionListener uiInteractionListener, final TweetAdapter listadapter){
		// The tweet, the listener and the list adapter are passed unchanged to
		// TwitterHandler.doReportSpam, which only runs after the user taps yes.
		return new AlertDialog.Builder(context)
		.setIcon(R.drawable.appicon_ut)
		.setTitle(R.string.dialog_reportspam)
		.setMessage(R.string.dialog_are_you_sure)
		.setPositiveButton(R.string.alert_dialog_n_yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				TwitterHandler.doReportSpam(((UberSocialApplication)context.getApplication()), context, currentStatus, uiInteractionListener, listadapter);
			}
		})
		.setNegativeButton(R.string.alert_dialog_n_no,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})
		.create();
	}
	
	
	public static final Dialog createSearchUserDialog(final GalvibexClient context){
		// The root is null because the dialog supplies the parent when setView attaches this
		// layout.
		final View textEntryView = LayoutInflater.from(context).inflate(R.layout.simple_text_entry_single_line, null);
		final EditText textEdit = ((EditText)textEntryView.findViewById(R.id.text_edit));
		// The field starts empty, which matches the OK button being disabled when the dialog
		// opens.
		textEdit.setText("");
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setIcon(R.drawable.appicon_ut)
			.setTitle(R.string.dialog_title_search_user)
			.setMessage(R.string.dialog_message_search_user)
			.setView(textEntryView)
			.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							final EditText textEdit = ((EditText)textEntryView.findViewById(R.id.text_edit));
							context.startActivity(new Intent(context, UberSocialProfile.class)
							.setData(Uri.parse("http://twitter.com/" + textEdit.getText().toString())));
						}
					})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { }
			})
			.create();
		
		//Disable the OK button until the user enters something
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// getButton only returns the button once the dialog exists on screen, which is why
				// this work is done in onShow. The null checks cover a dialog without a positive
				// button.
				final Button okButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				if (okButton != null) {
					okButton.setEnabled(false);
				}
				// Only afterTextChanged does any work; the other two callbacks are empty because
				// TextWatcher requires them.
				textEdit.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {

					}
					
					@Override
					public void afterTextChanged(Editable s) {
						if (okButton != null) {
							// The text is trimmed, so input made only of spaces, such as "  ",
							// becomes "" and keeps OK disabled.
							final String username = s.toString().trim();
							if (username.length() > 0) {
								okButton.setEnabled(true);
							} else {
								okButton.setEnabled(false);
							}
						}						
					}
				});
			}
		});
		
		return dialog;
	}
	/**
	 * 
	 * @param context
	 * @return a pop up where the user will be asked to recommend this Twidroyd to his followers.
	 */
	public static Dialog createRecommendationPopUp(final GalvibexClient context, UberSocialApplication application){
		// The preference is recorded as soon as the dialog is built, before it is shown or
		// answered.
		application.getPrefs().setRecommendTwidroydWindowShow();
		return new AlertDialog.Builder(context)
		.setIcon(R.drawable.appicon_ut)
		.setMessage(R.string.recommendation_dialog_text)
		.setTitle(context.getText(R.string.recommendation_dialog_title))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//User wants to send the recommendation.
                Intent intent = new Intent(context, SendTweet.class);
                // Only an exact Build.MODEL of "Kindle Fire" gets the alternative Kindle text;
                // every other model gets the standard recommendation text.
                if(Build.MODEL.equals("Kindle Fire")) {
                	intent.putExtra(Intent.EXTRA_TEXT, context.getText(R.string.recommend_twidroyd_text_alternative_Kindle).toString());
                } else {
                	intent.putExtra(Intent.EXTRA_TEXT, context.getText(R.string.recommend_twidroyd_text_alternative).toString());
                }
                // Besides the prefilled text, the intent carries a display title under
                // "twidroyd_display_message" and a true value under
                // "twidroyd_disable_attach_buttons".
                intent.putExtra("twidroyd_display_message", context.getString(R.string.recommend_twidroyd_title));
                intent.putExtra("twidroyd_disable_attach_buttons", true);
                context.startActivity(intent);
                dialog.dismiss();
                // Both answers log a "shout-out" event, with "Yes" or "No".
                FlurryLogging.trackEvent("shout-out",FlurryLogging.asMap("Answer","Yes"));
            }
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				 FlurryLogging.trackEvent("shout-out",FlurryLogging.asMap("Answer","No"));
                dialog.dismiss();
            }
		})
		.create();
	}
}
