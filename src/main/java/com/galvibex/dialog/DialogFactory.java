/*
 * Static methods build the app's common dialogs from string and drawable resources and anonymous
 * click listeners, plus one method that composes the rate limit text. Confirmation dialogs hand
 * the real work to TweetActionHandler. The changelog and recommend dialogs start activities and
 * send AnalyticsTracker events. The buy and retry dialogs both go through one private helper that
 * takes the caller's listeners. The rate limit text reads the request counters kept as static
 * fields on TwitterApiWrapper, and searchUserDialog adds a show listener that gates its OK button
 * on the entered text.
 */
package com.galvibex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.c;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galvibex.AdConfig;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.UberSocialProfile;
import com.galvibex.activity.SendTweet;
import com.galvibex.activity.WhatsNewActivity;
import com.galvibex.helper.AppPreferences;
import com.galvibex.helper.SafeUiHelper;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.AnalyticsTracker;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.service.TweetActionHandler;
import com.galvibex.net.interaction.TaskListener;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.helper.LogHelper;
import com.lantator.R;

import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * The factory that creates common dialogs for different types of actions
 *
 */
public class DialogFactory 
{
	/**
	 * Error dialog for an over-long message; its OK listener has an empty body, so a click runs no
	 * code of its own.
	 */
	public static final Dialog tooLongDialog(Context context)
    {
    	return new c.a(context)
    	.c(R.drawable.appicon_ut)
    	.b(R.string.dialog_mesage_too_long)
    	.a(context.getText(R.string.dialogtitle_error))
    	.a(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			;
    		}
    	}).b();
    }
    
	 /**
	  * Asks whether to open the What's New screen. Both answers call markWhatsNewShown before
	  * dismissing, so the preference is recorded whichever button is chosen. Each answer is logged
	  * as a "tour-open" event with Answer set to Yes or No.
	  */
	 public static final Dialog changelogDialog(Context context, final AppPreferences prefs)
	 {
	    	return new c.a(context)
	    	.c(R.drawable.appicon_ut)
	    	.b(R.string.changelog_text)
	    	.a(context.getText(R.string.changelog_title))
	    	.a(R.string.changelog_button_ok, new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int whichButton) 
	    		{
	    			// open new What's New activity, close the dialog
	    			context.startActivity(new Intent(context, WhatsNewActivity.class));
	    			prefs.markWhatsNewShown();
	    			dialog.dismiss();
					
					AnalyticsTracker.trackEvent("tour-open", AnalyticsTracker.createParams("Answer", "Yes"));
	    		}
	    	})
	    	.b(R.string.changelog_button_no, new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int whichButton) 
	    		{
					AnalyticsTracker.trackEvent("tour-open", AnalyticsTracker.createParams("Answer", "No"));
	    			prefs.markWhatsNewShown();
	    			dialog.dismiss();
	    		}
	    	})
	    	
	    	.b();
	    }
    
    /**
     * The title argument gets a trailing newline before it is passed on, and both strings are used
     * as given, with no resource lookup.
     */
    public static final Dialog messageDialog(Context context, String title, String msg)
    {
    	return new c.a(context)
    	.c(R.drawable.appicon_ut)
    	.b(title+"\n")
    	.a(msg)
    	.a(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			;
    		}
    	}).b();
    }
    
    /**
     * Confirms a retweet as the given account: Yes passes the tweet, account and listener to
     * TweetActionHandler.retweetAs, and No only dismisses. The Yes handler casts the activity's
     * Application to UberSocialApplication, so any other Application class throws
     * ClassCastException on click.
     */
    public static final Dialog retweetConfirmDialog(final Activity activity, final Tweet tweet, final TwitterAccount account, final TaskListener listener)
    {
        return new c.a(activity)
        .c(R.drawable.appicon_ut)
        .a(R.string.dialog_retweet)
        .b(R.string.dialog_are_you_sure)
        .a(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener()
        {
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			TweetActionHandler.retweetAs((UberSocialApplication)activity.getApplication(), activity, tweet, account, listener);
    		}
    	})
        .b(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() 
        {
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			dialog.dismiss();
    		}
        })
        .b();
    }

    /**
     * Purchase prompt: the message resource is used as a format pattern filled with
     * AdConfig.buyMessageArgument, so a pattern such as "Remove ads for %s" gets the argument
     * inserted at %s. The buttons use the buy and cancel labels with the caller's listeners.
     */
    public static final Dialog buyDialog(Activity activity, int messageId, DialogInterface.OnClickListener OkListener, DialogInterface.OnClickListener CancelListener)
    {
    	String msg = SafeUiHelper.getString(activity, messageId);
    	// String.format throws NullPointerException for a null pattern, so formatting is skipped
    	// when the lookup yields null and null is passed on as the message.
    	if (msg != null) msg = String.format(msg, AdConfig.buyMessageArgument);
    	return licenseDialog(activity, msg, R.string.general_buy, R.string.general_cancel, OkListener, CancelListener);
    }
    
    /**
     * Same shape as buyDialog, but with retry and cancel labels and the message used without
     * formatting.
     */
    public static final Dialog retryDialog(Activity activity, int messageId, DialogInterface.OnClickListener OkListener, DialogInterface.OnClickListener CancelListener)
    {
    	return licenseDialog(activity, SafeUiHelper.getString(activity, messageId), R.string.general_retry, R.string.general_cancel, OkListener, CancelListener);
    }
    
    private static final Dialog licenseDialog(Activity activity, String message, int okText, int cancelText, DialogInterface.OnClickListener OkListener, DialogInterface.OnClickListener CancelListener)
    {
        return new c.a(activity)
        .c(R.drawable.appicon_ut)
        .a(R.string.dialog_license_title)
        .b(message)
        .a(okText, OkListener)
        .b(cancelText, CancelListener)
        .b();
    }

    
    /**
     * Appends three lines read from TwitterApiWrapper's static counters to the localized alert.
     * resetAt is multiplied by 1000 because the formatter takes milliseconds, which makes resetAt
     * seconds: 1,700,000,000 becomes 1,700,000,000,000 ms and prints as a local time such as
     * 3:05PM. The long literal keeps the product in long arithmetic, and SimpleDateFormat uses the
     * default locale and time zone.
     */
    public static String rateLimitMessage(Context context) 
    {
    	Format format = new SimpleDateFormat("h:mma");
    	
    	return context.getText(R.string.alert_rate_limit)+
		"\n\nMaximum Requests: "+TwitterApiWrapper.maxRequests+
		"\nRequests Left: "+TwitterApiWrapper.requestsLeft+"\nReset at: "+format.format(TwitterApiWrapper.resetAt*1000L);
	}

	/**
	 * The message is built once here, so the counters shown stay as they were when the dialog was
	 * created.
	 */
	public static final Dialog rateLimitDialog(Context context)
    {
    	return new c.a(context)
    	.c(R.drawable.appicon_ut)
    	.b(rateLimitMessage(context))
    	.a(R.string.alert_rate_limit_title)
    	.a(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			;
    		}
    	}).b();
    }

    /**
     * Same confirm pattern as the retweet dialog: Yes hands the tweet, listener and adapter to
     * TweetActionHandler.reportTweet with the same UberSocialApplication cast, and No only
     * dismisses.
     */
    public static final Dialog reportSpamDialog(final Activity activity, final Tweet tweet, final TaskListener listener, final TweetAdapter adapter)
    {
        return new c.a(activity)
        .c(R.drawable.appicon_ut)
        .a(R.string.dialog_reportspam)
        .b(R.string.dialog_are_you_sure)
        .a(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener()
        {
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			TweetActionHandler.reportTweet((UberSocialApplication)activity.getApplication(), activity, tweet, listener, adapter);
    		}
    	})
        .b(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() 
        {
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			dialog.dismiss();
    		}
        })
        .b();
    }

    /**
     * The modal dialog that allows the user to search user by username. If clicked ok, open profile page.
     */
    public static final Dialog searchUserDialog(final GalvibexClient client)
    {
        LayoutInflater factory = LayoutInflater.from(client);
        final View view = factory.inflate(R.layout.simple_text_entry_single_line, null);
        final EditText text = (EditText) view.findViewById(R.id.text_edit);
        // Starting empty matters because the show listener disables OK, and only a later text
        // change can enable it again.
        text.setText("");

        final c dialog = new c.a(client)
        .c(R.drawable.appicon_ut)
        .a(R.string.dialog_title_search_user)
        .b(R.string.dialog_message_search_user)
        .b(view)
        .a(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
        {
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			EditText text = (EditText) view.findViewById(R.id.text_edit);
                client.startActivity(new Intent(client, UberSocialProfile.class).setData(Uri.parse("http://twitter.com/"+text.getText().toString())));
    		}
    	})
        .b(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() 
        {
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			;
    		}
        })
        .b();

        // OK button stays disabled until a non-blank name is entered
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // Runs on every show, so OK starts disabled; the null checks skip all gating if no
                // positive button is returned.
                final Button button = ((c) dialogInterface).a(DialogInterface.BUTTON_POSITIVE);
                if (button != null)
                    button.setEnabled(false);

                text.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        if (button != null)
                        {
                            // Trimming keeps OK disabled for whitespace-only input: "  " trims to
                            // length 0, while " amy " trims to "amy" and enables it.
                            if (editable.toString().trim().length() > 0) button.setEnabled(true);
                            else button.setEnabled(false);
                        }
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Setting's "recommend to friend" dialog
     */
    public static Dialog recommendDialog(final GalvibexClient client, UberSocialApplication app)
    {
        // Marked as soon as the dialog is built, before and regardless of any answer.
        app.getPreferences().markRecommendShown();

        return new c.a(client)
        .c(R.drawable.appicon_ut)
        .b(R.string.recommendation_dialog_text)
        .a(client.getText(R.string.recommendation_dialog_title))
        .a(android.R.string.yes, new DialogInterface.OnClickListener() 
        {
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    	    	Intent intent = new Intent(client, SendTweet.class);
 	              
    	    	// Build.MODEL must equal the string exactly to pick the alternative text; every
    	    	// other device gets the default recommendation text.
    	    	if (Build.MODEL.equals("Kindle Fire"))
	              {
	            	  intent.putExtra(Intent.EXTRA_TEXT, client.getText(R.string.recommend_twidroyd_text_alternative_Kindle).toString());
	              }
	              else
	              {
	            	  intent.putExtra(Intent.EXTRA_TEXT, client.getText(R.string.recommend_twidroyd_text_alternative).toString());
	              }
	              
 	              intent.putExtra("twidroyd_display_message", client.getString(R.string.recommend_twidroyd_title));
 	              intent.putExtra("twidroyd_disable_attach_buttons", true);
 	              client.startActivity(intent);
 	             
 	              dialog.dismiss();
 	              AnalyticsTracker.trackEvent("shout-out", AnalyticsTracker.createParams("Answer", "Yes"));
    		}
    	})
        .b(android.R.string.no, new DialogInterface.OnClickListener() 
        {
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			AnalyticsTracker.trackEvent("shout-out", AnalyticsTracker.createParams("Answer", "No"));
    			dialog.dismiss();
    		}
    	}).b();
    }

    /**
     * OK opens the system location source settings with startActivityForResult and request code 1,
     * so the result comes back to this activity's onActivityResult with that code. The negative
     * button gets a null listener.
     */
    public static c locationDialog(final Activity activity)
    {
    	return new c.a(activity)
		.a(android.R.string.dialog_alert_title)
		.b(R.string.dialog_enable_location)
		.a(android.R.string.ok,  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				 try
                 {
                     Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                     activity.startActivityForResult(myIntent, 1);
                 }
                 catch (ActivityNotFoundException e)
                 {
                     // Thrown when no activity handles the settings action; it is only logged, and
                     // nothing else happens.
                     LogHelper.logInfo("LocationDialog", "Activity not exists");
                 }
			}
		})
		.b(android.R.string.no, null)
		.b();
    }
}
