/*
 * Opens app screens and sends app broadcasts from a given Context or Activity, and measures the
 * screen. Profile, compose, direct-message, conversation and single-tweet screens start through
 * explicit Intents, while search and list requests go out as broadcasts for a registered receiver
 * to handle. The direct-message and tweet openers show a fragment in the single_tweet_fragment
 * container when the current layout has one, and start a separate activity otherwise. The
 * screen-size helpers read display metrics and the visible window frame, and the status bar height
 * derived from them is cached in a static field shared by all callers.
 */
package com.lantator.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SingleDirectMessageActivity;
import com.lantator.SingleTweetActivity;
import com.lantator.UberSocialProfile;
import com.lantator.activity.ConversationViewActivity;
import com.lantator.activity.SendTweet;
import com.lantator.fragments.SingleDirectMessageFragment;
import com.lantator.fragments.SingleTweetFragment;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.User;
import com.lantator.net.legacytasks.base.UIInteractionListener;

public class ActivityHelper {

	private static final String TAG = ActivityHelper.class.getSimpleName();
	/**
	 * Cached status bar height; 0 means not yet computed, so getStatusBarHeight measures again on
	 * each call until it gets a nonzero difference.
	 */
	private static int mStatusBarHeight;

	/**
	 * Asks the launcher to add a home-screen shortcut by broadcasting the install-shortcut action;
	 * the wrapped Intent relaunches the GalvibexClient activity.
	 */
	public static void createApplicationShortcut(Activity activity) {

		Intent shortcutIntent = new Intent();
		shortcutIntent.setComponent(new ComponentName(activity,
				GalvibexClient.class));
		// NEW_TASK lets the launcher start the activity from outside the app's task, and CLEAR_TOP
		// below drops activities above an existing GalvibexClient instead of stacking a second
		// one.
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Intent putShortCutIntent = new Intent();
		putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				shortcutIntent);
		// Tells the launcher not to add a second shortcut with the same name.
		putShortCutIntent.putExtra("duplicate", false);
		String shortcutName = CrashAvoidanceHelper.getString(activity, R.string.app_name);
		// The name extra is set only when the lookup gives non-empty text; getString returns null
		// for a null context.
		if (!TextUtils.isEmpty(shortcutName)) {
			putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
		}
		putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity,
						R.drawable.appicon_ut));
		putShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		activity.sendBroadcast(putShortCutIntent);
	}
	
	/**
	 * Sends the query in the search extra with Action set to search; if no receiver is registered
	 * for this action, nothing happens.
	 */
	public static void performSearch(Context context, String search){
		Intent intent = new Intent("Twidroyd.Tabswitch");
		intent.putExtra("Action", "search");
		intent.putExtra("search", search);
		context.sendBroadcast(intent);
	}
	
	
	/**
	 * Passes account id 0 for the account extra.
	 */
	public static void showProfile(Context context, String username){
		showProfile(context, username, 0);
	}
	
	/**
	 * The profile screen gets the user as an http profile URI, made by appending the username to
	 * the Twitter host, plus the account id extra.
	 */
	public static void showProfile(Context context, String username, int account_id){
		Intent intent = new Intent(context, UberSocialProfile.class);
		intent.putExtra("EXTRA_ACCOUNT_ID", account_id);
		intent.setData(Uri.parse("http://twitter.com/" + username));
		context.startActivity(intent);
	}
	
	
	/**
	 * user must be non-null; only its screenName is passed on.
	 */
	public static void showProfile(Context context, User user, int account_id){
		showProfile(context, user.screenName, account_id);
	}
	
	
	public static void showTweetBox(Context context, CharSequence text, long reply_to_status_id, int account_id, int place_id, String plugin){
		Intent intent = new Intent(context, SendTweet.class);
		intent.putExtra(Intent.EXTRA_TEXT,text);
		intent.putExtra("EXTRA_PLACE_ID",place_id);
		intent.putExtra("EXTRA_ACCOUNT_ID",account_id);
		intent.putExtra("EXTRA_REPLY_STATUS_ID",reply_to_status_id);
		context.startActivity(intent);
	}
	
	/**
	 * Shows a direct-message composer for username. If the context is a FragmentActivity whose
	 * single_tweet_fragment container holds a visible fragment, the composer is shown in place.
	 * Otherwise a SingleDirectMessageActivity is started. Every path sets the close-after-send
	 * flag.
	 */
	public static void sendDirectMessage(Context context, String username, UIInteractionListener uiInteractionListener){
		
		Fragment fragment = null;
		if(context instanceof FragmentActivity) {
			fragment = ((FragmentActivity)context).getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
		}
		
		if (fragment != null && fragment.isVisible()) {
			// Any other fragment in the container is replaced by a new message fragment. The
			// transaction goes on the back stack, so Back returns to the previous fragment.
			if (!(fragment instanceof SingleDirectMessageFragment)) {
				FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragment = new SingleDirectMessageFragment(username);
				((SingleDirectMessageFragment)fragment).setCloseAfterSendFlag(true);
				fragmentTransaction.replace(R.id.single_tweet_fragment, fragment);
				fragmentTransaction.addToBackStack(null); 
				fragmentTransaction.commit();
            } else {
                 ((SingleDirectMessageFragment) fragment).setCloseAfterSendFlag(true);
                 ((SingleDirectMessageFragment) fragment).updateContent(username);
            }	
   		} else {    		
			// Used for contexts that are not FragmentActivity, for layouts without the container,
			// and when the fragment is hidden; the extras match the fragment path.
			Intent i = new Intent(context, SingleDirectMessageActivity.class);
			i.putExtra("EXTRA_ACTION_SCREENNAME", username);
			i.putExtra("EXTRA_CLOSE_AFTER_SEND_FLAG", true);
			context.startActivity(i);
   		}
	}
	
	public static void openList(Context context, String listuri){
		// GalvibexClient adds the list as a column.
		Intent intent = new Intent(GalvibexClient.UBERSOCIAL_BROADCAST_ADDLIST);
		intent.putExtra("EXTRA_LIST_URI", listuri);
		context.sendBroadcast(intent);
	}
	
	/**
	 * putExtra only accepts Tweet because it is Parcelable or Serializable; the conversation
	 * screen reads it back under EXTRA_TWEET.
	 */
	public static void showConversation(Context context, Tweet currentStatus){
		Intent intent = new Intent(context, ConversationViewActivity.class);		
		intent.putExtra("EXTRA_TWEET", currentStatus);
		context.startActivity(intent);
	}
	

	/**
	 * Height of the status bar, computed once as the difference between the
	 * screen height and the visible window height.
	 */
	public static int getStatusBarHeight(Activity activity) {
		// Example: a 1280-pixel-high display with a visible frame 1230 pixels high gives 50. A
		// difference of 0 is not cached, so the next call measures again.
		if(mStatusBarHeight == 0) {
			int[] availScreenSize = getAvailableScreenSize(activity);
			int[] realScreenSize = getScreenSize(activity);
			mStatusBarHeight = realScreenSize[1] - availScreenSize[1];
		}
		return mStatusBarHeight;
	}

	
	/**
	 * 
	 * @param activity
	 * @return array with two elements int[0] - width, int[1] - height
	 */
	public static int[] getScreenSize(Activity activity) {
		int[] bounds = new int[2];
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		// getMetrics fills outMetrics in place.
		display.getMetrics(outMetrics);
		bounds[0] = outMetrics.widthPixels;
		bounds[1] = outMetrics.heightPixels;
		return bounds;
	}

	
	/**
	 * 
	 * @param activity
	 * @return array with two elements int[0] - width, int[1] - height
	 */
	public static int[] getAvailableScreenSize(Activity activity) {
		int[] bounds = new int[2];
		Rect rect = new Rect();
		Window window = activity.getWindow();
		// The visible display frame leaves out areas covered by system decoration such as the
		// status bar, so its height can be smaller than getScreenSize's height.
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		bounds[0] = rect.right - rect.left;
		bounds[1] = rect.bottom - rect.top;
		return bounds;
	}

	
	/**
	 * Shows tweet in the single_tweet_fragment container when the layout has one, or else in a new
	 * SingleTweetActivity; does nothing when activity is null.
	 */
	public static void openTweet(Tweet tweet, Activity activity, FragmentManager fragmentManager, boolean hideDetails) {
		if (activity != null) {
			View view = activity.findViewById(R.id.single_tweet_fragment);
			if (view == null) {
				// On this path the tweet and its id travel as extras, and the hide-details extra
				// is passed as true.
				Intent i = new Intent(activity, SingleTweetActivity.class);
				i.putExtra("EXTRA_STATUS_ID", tweet.id);
				i.putExtra("EXTRA_TWEET", tweet);
				i.putExtra("EXTRA_HIDE_DETAILS", true);
				activity.startActivity(i);
			} else {
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				SingleTweetFragment fragment = new SingleTweetFragment();
				// commit only schedules the transaction, so hideDetails and updateTweet reach the
				// new instance before the fragment manager attaches it.
				fragmentTransaction.replace(R.id.single_tweet_fragment, fragment)
						.commit();
				if (hideDetails)
					fragment.hideDetails = true;
				fragment.updateTweet(tweet);
			}
		}
	}

}
