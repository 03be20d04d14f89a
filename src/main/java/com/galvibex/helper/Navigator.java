/*
 * Moves between the app's screens. It builds Intents with named extras for the tweet composer, the
 * reply service, profiles, conversations, direct messages and single tweets, and starts them on
 * the given Context. openDirectMessage and openTweet reuse a fragment container when the current
 * layout has one, and otherwise launch a dedicated activity. The screen measurements at the end
 * derive the status bar height from the display and the window's visible frame, and cache it in a
 * static field.
 */
package com.galvibex.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.galvibex.SingleDirectMessageActivity;
import com.galvibex.SingleTweetActivity;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialProfile;
import com.galvibex.activity.ConversationViewActivity;
import com.galvibex.activity.SendTweet;
import com.galvibex.fragments.SingleDirectMessageFragment;
import com.galvibex.fragments.SingleTweetFragment;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.User;
import com.galvibex.net.interaction.TaskListener;
import com.galvibex.service.ReplyService;
import com.solronex.model.twitter.MentionEntity;
import com.lantator.R;

import java.util.ArrayList;
import java.util.Arrays;

public class Navigator {

    /**
     * Set by getStatusBarHeight; 0 means not yet measured.
     */
    private static int statusBarHeight;

    /**
     * Asks listeners for the "Twidroyd.Tabswitch" action to switch to search with this query; with
     * no receiver registered, the broadcast has no effect.
     */
    public static void broadcastTabSearch(Context ctx, String query) {
        Intent intent = new Intent("Twidroyd.Tabswitch");
        intent.putExtra("Action", "search");
        intent.putExtra("search", query);
        ctx.sendBroadcast(intent);
    }

    public static void openSearch (Context ctx) {
        Intent intent = new Intent(ctx, GalvibexClient.class);
        intent.putExtra("Action", "search");
        // NEW_TASK lets this start from a non-Activity Context such as a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Account id 0 is passed when no account is chosen.
     */
    public static void openProfileByName(Context ctx, String screenName) {
        openProfile(ctx, screenName, 0);
    }

    public static void openProfile(Context ctx, String screenName, long accountId) {
        Intent intent = new Intent(ctx, UberSocialProfile.class);
        intent.putExtra("EXTRA_ACCOUNT_ID", accountId);
        // The profile is identified by a profile web address built from screenName, carried as the
        // intent data rather than as an extra.
        intent.setData(Uri.parse("http://twitter.com/" + screenName ));
        // No NEW_TASK flag is set here, so ctx needs to be an Activity.
        ctx.startActivity(intent);
    }

    public static void openProfileOfUser(Context ctx, User user, int accountId) {
        openProfile(ctx, user.screenName, accountId);
    }

    /**
     * Starts SendTweet with the extras from buildComposeIntent and no mentions. Like openProfile
     * it sets no NEW_TASK flag, so ctx needs to be an Activity.
     */
    public static void startTweetComposer(Context ctx, CharSequence selectedText, long replyId, int accountId, int previewId, String tweetText, String originalText, String exclusion) {
        ctx.startActivity(buildComposeIntent(ctx, selectedText, replyId, accountId, previewId, originalText, exclusion, null));
    }

    /**
     * Passes leaveMentions through to the EXTRA_LEAVE_MENTIONS extra.
     */
    public static void startTweetComposer(Context ctx, CharSequence selectedText, long replyId, int accountId, int previewId, String tweetText, String originalText, String exclusion, boolean leaveMentions) {
        ctx.startActivity(buildComposeIntent(ctx, selectedText, replyId, accountId, previewId, originalText, exclusion, null, leaveMentions));
    }

    /**
     * The mentions are attached as a parcelable list, but only when the array is non-empty.
     */
    public static void startTweetComposer(Context ctx, CharSequence selectedText, long replyId, int accountId, int previewId, String tweetText, String originalText, String exclusion, MentionEntity[] mentions) {
        ctx.startActivity(buildComposeIntent(ctx, selectedText, replyId, accountId, previewId, originalText, exclusion, mentions));
    }

    /**
     * Builds its own SendTweet intent carrying the quote id, quoted screen name, quote text and
     * sender, alongside the place and account ids. The preview metadata extra is added only when
     * it is present.
     */
    public static void startQuoteComposer(Context ctx, CharSequence selectedText, long replyId, int accountId, int previewId, String tweetText, String avatarUrl, String quoteText, long quoteId, String sender, String quoteScreenName, TweetMetadata.PreviewMetaData metadata) {
            Intent intent= new Intent(ctx, SendTweet.class);
            intent.putExtra("EXTRA_PLACE_ID", previewId);
            intent.putExtra("EXTRA_ACCOUNT_ID", accountId);
            intent.putExtra("EXTRA_QUOTE_ID", quoteId);
            intent.putExtra("EXTRA_QUOTE_SCREENNAME", quoteScreenName);
            intent.putExtra("EXTRA_QUOTE_TEXT", quoteText);
            if(null != metadata) {
                intent.putExtra("EXTRA_PREVIEW_METADATA", metadata);
            }
            intent.putExtra("EXTRA_QUOTE_USERNAME", sender);
            ctx.startActivity(intent);
    }

    /**
     * Unlike startTweetComposer, this sets NEW_TASK, so a non-Activity Context can open the reply
     * screen.
     */
    public static void startReplyComposer(Context ctx, CharSequence selectedText, long replyId, int accountId, int previewId, String originalText) {
        Intent intent = buildReplyIntent(ctx, selectedText, replyId, accountId, previewId, originalText, null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Sends the reply through ReplyService without opening a screen. replyText travels under
     * extra_text, and selectedText and originalText travel as their own extras.
     */
    public static void startReplyInBackground(Context ctx, CharSequence selectedText, long replyId, int accountId, int previewId, String originalText, String replyText) {
        Intent intent = buildReplyServiceIntent(ctx, selectedText, replyId, accountId, previewId, originalText, replyText);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startService(intent);
    }

    /**
     * Asks ReplyService to send a direct message with action reply_dm; the screen name travels
     * under EXTRA_ACTION_RECIPIENT_ID.
     */
    public static void startDirectMessageInBackground (Context ctx, CharSequence selectedText, String screenName, int accountId) {
        Intent intent = buildDirectMessageIntent(ctx, selectedText, screenName, accountId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startService(intent);
    }

    /**
     * A reply is a compose intent with the reply id set and no mentions.
     */
    private static Intent buildReplyIntent(Context ctx, CharSequence selectedText, long replyId, int accountId, int previewId, String originalText, String exclusion) {
        return buildComposeIntent(ctx, selectedText, replyId, accountId, previewId, originalText, exclusion, null);
    }

    private static Intent buildComposeIntent(Context ctx, CharSequence selectedText, long replyId, int accountId, int previewId, String originalText, String exclusion, MentionEntity[] mentions) {
        return buildComposeIntent(ctx, selectedText, replyId, accountId, previewId, originalText, exclusion, mentions, false);
    }

    /**
     * Every composer path ends here. The service intents use their own key names (account_id,
     * extra_text), so the two sets of keys are not interchangeable.
     */
    private static Intent buildComposeIntent(Context ctx, CharSequence selectedText, long replyId, int accountId, int previewId, String originalText, String exclusion, MentionEntity[] mentions, boolean leaveMentions) {
        Intent intent = new Intent(ctx, SendTweet.class);
        intent.putExtra(Intent.EXTRA_TEXT, selectedText);
        intent.putExtra("EXTRA_PLACE_ID", previewId);
        intent.putExtra("EXTRA_ACCOUNT_ID", accountId);
        intent.putExtra("EXTRA_REPLY_STATUS_ID", replyId);
        intent.putExtra("EXTRA_ORIGINAL_TEXT", originalText);
        intent.putExtra("EXTRA_EXCLUDE_REPLY_USER_IDS", exclusion);
        intent.putExtra("EXTRA_LEAVE_MENTIONS", leaveMentions);
        // Arrays.asList is copied into an ArrayList because putParcelableArrayListExtra takes an
        // ArrayList. Null or empty mentions leave the extra unset.
        if (mentions != null && mentions.length > 0) {
            intent.putParcelableArrayListExtra("EXTRA_MENTIONS", new ArrayList<>(Arrays.asList(mentions)));
        }
        return intent;
    }

    private static Intent buildDirectMessageIntent(Context ctx, CharSequence selectedText, String screenName, int accountId) {
        Intent intent = new Intent(ctx, ReplyService.class);
        intent.putExtra("extra_action", "reply_dm");
        intent.putExtra("extra_text", selectedText);
        intent.putExtra("account_id", accountId);
        intent.putExtra("EXTRA_ACTION_RECIPIENT_ID", screenName);
        return intent;
    }

    private static Intent buildReplyServiceIntent(Context ctx, CharSequence selectedText, long replyId, int accountId, int previewId, String originalText, String replyText) {
        Intent intent = new Intent(ctx, ReplyService.class);
        intent.putExtra("extra_action", "reply_tweet");
        intent.putExtra(Intent.EXTRA_TEXT, selectedText);
        intent.putExtra("EXTRA_PLACE_ID", previewId);
        intent.putExtra("account_id", accountId);
        intent.putExtra("EXTRA_REPLY_STATUS_ID", replyId);
        intent.putExtra("EXTRA_ORIGINAL_TEXT", originalText);
        intent.putExtra("extra_text", replyText);
        return intent;
    }

    /**
     * Shows the conversation with screenName in place when the current activity has a visible
     * fragment in R.id.single_tweet_fragment; otherwise it opens SingleDirectMessageActivity.
     */
    public static void openDirectMessage(Context ctx, String screenName, long recipientId, TaskListener listener) {
        Fragment fragment;
        if (ctx instanceof FragmentActivity) {
            fragment = ((FragmentActivity) ctx).getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
        } else {
            fragment = null;
        }

        // A fragment that is present but not visible is treated like no fragment, so the activity
        // is launched instead.
        if (null != fragment && fragment.isVisible()) {
            // A fragment of another type in the container is replaced; addToBackStack lets Back
            // return to it.
            if (!(fragment instanceof SingleDirectMessageFragment)) {
                FragmentTransaction t = ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction();
                SingleDirectMessageFragment messageFragment = new SingleDirectMessageFragment(screenName);
                messageFragment.onServiceBound(true);
                t.replace(R.id.single_tweet_fragment, messageFragment);
                t.addToBackStack(null);
                t.commit();
            } else {
                ((SingleDirectMessageFragment) fragment).onServiceBound(true);
                ((SingleDirectMessageFragment) fragment).setFilterUserId(recipientId);
                ((SingleDirectMessageFragment) fragment).loadMessageById(screenName);
            }
        } else {
            Intent intent = new Intent(ctx, SingleDirectMessageActivity.class);
            intent.putExtra("EXTRA_ACTION_SCREENNAME", screenName);
            // The recipient id extra is left out unless it is positive, so receivers see no id for
            // 0 or negative values.
            if (recipientId > 0) {
                intent.putExtra("EXTRA_ACTION_RECIPIENT_ID", recipientId);
            }
            intent.putExtra("EXTRA_CLOSE_AFTER_SEND_FLAG", true);
            ctx.startActivity(intent);
        }
   }

    public static void doNothing(Context ctx, String screenName) { }

    /**
     * The Tweet is passed whole as an extra, so it has to be Parcelable or Serializable.
     */
    public static void openConversation( Context ctx, Tweet tweet) {
        Intent intent = new Intent(ctx, ConversationViewActivity.class);
        intent.putExtra("EXTRA_TWEET", tweet);
        ctx.startActivity(intent);
    }

    /**
     * Get the height of the system status bar.
     *
     * @return The height of the status bar (in pixels).
     */
    public static int getStatusBarHeight(Activity activity) {
        // Measured once per process. Example: a display 1920 pixels high and a visible frame 1857
        // pixels high give 63. A difference of 0 is measured again on every call.
        if (statusBarHeight == 0) {
            int frameSize[] = getVisibleFrameSize(activity);
            int displaySize[] = getDisplaySize(activity);
            statusBarHeight = displaySize[1] - frameSize[1];
        }
        return statusBarHeight;
    }

    /**
     * Returns {width, height} in pixels from the default display's metrics.
     */
    public static int[] getDisplaySize(Activity activity) {
        int displaySize[] = new int[2];
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        displaySize[0] = metrics.widthPixels;
        displaySize[1] = metrics.heightPixels;
        return displaySize;
    }

    /**
     * This variant reaches the display through WINDOW_SERVICE, for callers that have no Activity.
     */
    public static int[] getDisplaySize(Context ctx) {
        int displaySize[] = new int[2];
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        displaySize[0] = metrics.widthPixels;
        displaySize[1] = metrics.heightPixels;
        return displaySize;
    }

    /**
     * Returns {width, height} of the part of the window that system decorations such as the status
     * bar leave visible.
     */
    public static int[] getVisibleFrameSize(Activity activity) {
        int[] frameSize = new int[2];
        // Determine the screen width and height visible to the user
        Rect rectgle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        frameSize[0] = rectgle.right - rectgle.left;
        frameSize[1] = rectgle.bottom - rectgle.top;
        return frameSize;
    }

    /**
     * Passes -1 as the id; the activity branch sends the tweet's own id whenever tweet is
     * non-null.
     */
    public static void openTweet(Tweet tweet, Activity activity, FragmentManager fm, boolean justText) {
        openTweet(tweet, -1, activity, fm, justText);
    }

    public static void openTweet(Tweet tweet, long id, Activity activity, FragmentManager fm, boolean justText) {
        if (null != activity) {
            // If the current layout has no container, the tweet opens in its own activity; if it
            // has one, a fragment is swapped in place.
            if ( activity.findViewById(R.id.single_tweet_fragment) == null) {
                Intent intent = new Intent(activity, SingleTweetActivity.class);
                // A null tweet sends only the id, for the activity to load.
                if (tweet!=null){
                    intent.putExtra("EXTRA_TWEET", tweet);
                    intent.putExtra("EXTRA_STATUS_ID", tweet.id);
                } else {
                    intent.putExtra("EXTRA_STATUS_ID", id);
                }
                intent.putExtra("EXTRA_HIDE_DETAILS", false);

                activity.startActivity(intent);
            } else {
                FragmentTransaction t = fm.beginTransaction();
                SingleTweetFragment details = new SingleTweetFragment();
                // commit schedules the transaction instead of running it at once, which is why the
                // new fragment can still be configured on the next lines.
                t.replace(R.id.single_tweet_fragment, details ).commit();;

                if (justText){
                    // Each call creates a new fragment, so hideDetails starts at its default value
                    // unless justText sets it.
                    details.hideDetails = true;
                }

                details.setTweet(tweet);

            }
        }
    }

}
