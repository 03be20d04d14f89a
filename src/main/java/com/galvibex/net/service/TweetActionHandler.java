/*
 * Runs the user's actions on one tweet: report, delete, copy, share, retweet, like and unlike.
 * Network work runs on a plain thread or an AsyncTask through the shared static TwitterApiPlus and
 * its API wrapper. Results come back to a TaskListener on the activity's UI thread through
 * runOnUi. The small helpers notifyDone, runAndRefresh, refreshAfter, showError, dismissDialog and
 * showErrorAndRefresh differ only in which listener methods they call. Account choices made here
 * call selectAccount or setAccount on the shared objects, so the chosen account stays active for
 * later calls. Like and retweet changes are announced with a local broadcast of
 * FavoriteFragment.TWEET_STATE_CHANGED_ACTION.
 */
package com.galvibex.net.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.Toast;

import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.dialog.AccountDialog;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.fragments.uberbarfragments.FavoriteFragment;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.api.AnalyticsTracker;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.interaction.TaskListener;
import com.galvibex.ui.StringUrlSpan;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LogHelper;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.net.api.twitter.TwitterException;
import com.lantator.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class to carry out the most frequently performed actions on Tweets.
 */
public class TweetActionHandler {

    /**
     * Taken once when the class loads; every method shares this store and the one API wrapper it
     * returns, including that wrapper's current account.
     */
    private static final TwitterApiPlus twitterDao = TwitterApiPlus.getInstance();
    private static final TwitterApiWrapper twitterApi = twitterDao.getTwitterApi();

    /**
     * Reports the tweet's sender as spam on a new thread. On success it removes the tweet from
     * storage and the adapter and shows a toast; on failure it shows an alert. With a null
     * activity, runOnUi catches the resulting exception, so no feedback appears.
     */
    public static void reportTweet(final UberSocialApplication application, final Activity activity, final Tweet tweet, final TaskListener listener,
            final TweetAdapter adapter) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // The sender id is passed, not the status id, so the report targets the user.
                    twitterApi.reportSpam(tweet.sender_id);

                    // removeTweet runs on the UI thread here, so its storage delete also happens
                    // there.
                    runOnUi(activity, new Runnable() {
                        @Override
                        public void run() {
                            removeTweet(application, activity, tweet, listener, adapter);
                        }
                    });
                    // The refresh flag is false, so this runnable only shows the toast and does
                    // not refresh.
                    runOnUi(activity, null, new MessageRunnable(application, R.string.info_tweet_reported, false));
                } catch (TwitterException e) {
                    // If building the specific alert throws, this catch still shows the generic
                    // connection alert.
                    try {
                        e.printStackTrace();
                        // Reporting failures are told apart only by this text in the exception's
                        // string; any other TwitterException gets the connection alert.
                        if (e.toString().contains("Reporting failed.")) {
                            showErrorAndRefresh(activity, listener, R.string.alert_reporting_failed, R.string.alert_reporting_failed,
                                    null, new Runnable[0]);
                        } else {
                            showErrorAndRefresh(activity, listener, R.string.alert_connection_failed, R.string.alert_connection_failed_sentence,
                                    null, new Runnable[0]);
                        }
                    } catch (Exception e1) {

                        showErrorAndRefresh(activity, listener, R.string.alert_connection_failed, R.string.alert_connection_failed_sentence,
                                null, new Runnable[0]);
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        showErrorAndRefresh(activity, listener, R.string.alert_connection_failed, R.string.alert_connection_failed_sentence,
                                null, new Runnable[0]);
                    } catch (Exception e1) {
                        showErrorAndRefresh(activity, listener, R.string.alert_connection_failed, R.string.alert_connection_failed_sentence,
                                null, new Runnable[0]);
                    }
                }
            }

        }).start();
    }

    /**
     * Deletes the tweet from local storage by id in every case. It then removes the first adapter
     * entry with the same id on the UI thread and notifies the listener. With a null adapter or
     * activity, only the storage delete happens. tweet must not be null.
     */
    public static void removeTweet(final UberSocialApplication application, final Activity activity, final Tweet tweet, final TaskListener listener,
            final TweetAdapter adapter) {

        // This runs before the adapter check, so callers that pass no adapter still remove the
        // stored copy.
        twitterDao.deleteTweet(new Long(tweet.id));

        if (adapter == null) {
            return;
        }

        List<CommunicationEntity> entities = adapter.getEntities();
        // The loop only finds the entry; the removal is posted to the UI thread and the loop
        // breaks. This way the list is never changed while it is being iterated.
        for (CommunicationEntity entity : entities) {
            if (!(entity instanceof Tweet)) {
                // skip entity if it is not a tweet
                continue;
            }

            final Tweet candidate = (Tweet) entity;
            // Ids are compared, not objects, so a different Tweet instance that holds the same
            // status still matches.
            if (candidate.id == tweet.id) {
                // we found the message
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // This runs later, on the UI thread; any error while removing is
                                // only printed, and the listener is then not notified.
                                adapter.getEntities().remove(candidate);
                                adapter.notifyDataSetChanged();
                                // The listener is told only when a match was found and an activity
                                // was given.
                                notifyDone(activity, listener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Deletes the status on the server in an AsyncTask. doInBackground returns any exception
     * instead of throwing it, so onPostExecute can pick the message on the UI thread. On success
     * the tweet is removed locally through removeTweet.
     */
    public static void deleteTweet(final UberSocialApplication application, final Activity activity, final Tweet tweet, final TaskListener listener,
            final TweetAdapter adapter) {

        new AsyncTask<Void, Void, Exception>() {

            @Override
            protected Exception doInBackground(Void... params) {
                // If the sender is not an active account, the account stored as the tweet's
                // account_id is selected. That choice stays in effect after this task ends.
                if (!twitterDao.isActiveAccount((long) tweet.sender_id)) {
                    // select the account the tweet belongs to
                    int index = twitterDao.getAccountIndex(tweet.account_id);
                    twitterDao.selectAccount(index);

                }

                try {
                    twitterApi.destroyStatus(tweet.id);
                    AnalyticsTracker.trackEvent("tweet", "delete");
                } catch (TwitterException e) {
                    // Both catch blocks return the exception they caught, or one thrown while
                    // printing it. A null return means the delete succeeded.
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return ex;
                    }
                    return e;
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return ex;
                    }
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception exception) {
                // On success removeTweet runs whether or not a listener exists; the result message
                // and notifyDone need a listener.
                if (exception == null) {
                    removeTweet(application, activity, tweet, listener, adapter);
                    if (listener != null) {
                        listener.showResult(R.string.info_tweet_deleted, null);
                        notifyDone(activity, listener);
                    }
                } else {
                    if (listener != null) {
                        // The cause is detected by matching the server's text. Without a listener,
                        // a failed delete shows nothing.
                        if (exception.toString().contains("You may not delete another user's status.")) {
                            showErrorAndRefresh(activity, listener, R.string.dialogtitle_galvibex_error,
                                    R.string.alert_cant_delete_others_tweets, null, new Runnable[0]);
                        } else {
                            showErrorAndRefresh(activity, listener, R.string.dialogtitle_galvibex_error,
                                    R.string.alert_connection_failed, null, new Runnable[0]);
                        }
                    }
                }
            }
        }.execute();
    }

    public static void copyTweet(Context context, Tweet tweet) {
        if (tweet != null) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // String concatenation calls toString on the media links, so their spans do not reach
            // the clipboard.
            clipboard.setText("@" + tweet.user_screenname + ": " + tweet.getTextWithoutShrinking() + buildQuoteLink(tweet)
                    + buildMediaLinks(tweet, tweet.getDisplayText()));
            Toast.makeText(context, context.getText(R.string.info_copiedtoclipboard), Toast.LENGTH_SHORT).show();
            AnalyticsTracker.trackEvent("tweet", "copy_to_clipboard");
        }
    }

    /**
     * Returns an empty string when the quoted id is 0 or less. The link starts with a space so it
     * can be appended straight after the text.
     */
    protected static String buildQuoteLink(Tweet tweet) {

        return tweet.getQuotedId() > 0 ? " https://twitter.com/" + tweet.getQuotedScreenName() + "/status/"
                + String.valueOf(tweet.getQuotedId()) : "";
    }

    /**
     * Appends each distinct media display URL once, each with a leading space, and skips any URL
     * already shown in the display text. For URLs [a, a, b] with b already in the text, the result
     * is " a". tweetDisplayText must not be null when media exist.
     */
    protected static CharSequence buildMediaLinks(final Tweet tweet, StringUrlSpan tweetDisplayText) {
        CharSequence mediaLinks = "";

        MediaEntity[] media = tweet.getMediaEntities();

        List<String> buildLinks = new ArrayList<String>();
        if (media != null && media.length > 0) {
            // append each media url once, unless the displayed text already contains it
            for (MediaEntity mediaEntity : media) {

                // buildLinks records every URL below, even skipped ones, so a repeat is never
                // appended twice.
                if (!buildLinks.contains(mediaEntity.getDisplayUrl()) && !tweetDisplayText.toString().contains(mediaEntity.getDisplayUrl())) {
                    SpannableString link = new SpannableString(" " + mediaEntity.getDisplayUrl());
                    int start = 0;
                    int end = link.length();
                    // The span covers the whole link, leading space included; TextUtils.concat
                    // keeps spans, so the result may be a Spanned.
                    link.setSpan(new StyleSpan(Typeface.NORMAL), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mediaLinks = TextUtils.concat(mediaLinks, link);
                }

                buildLinks.add(mediaEntity.getDisplayUrl());

            }
        }
        return mediaLinks;
    }

    public static void shareTweet(Context context, Tweet tweet, TaskListener listener) {
        // Sends a plain-text ACTION_SEND through a chooser. The body is "@screenname:", a blank
        // line, the full text, a blank line and the share footer. The extra keys below are only
        // useful to receivers that read them.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dialog_button_share_title));
        i.putExtra(Intent.EXTRA_TEXT, "@" + tweet.user_screenname + ":\n\n" + tweet.getTextWithoutShrinking() + "\n\n"
                + context.getString(R.string.dialog_button_share_text1));
        // additional data
        i.putExtra("tweet", tweet.getText());
        i.putExtra("tweet_id", tweet.id);
        i.putExtra("name", tweet.user_name);
        i.putExtra("screenname", tweet.user_screenname);
        i.putExtra("avatar", tweet.getUserAvatarForResolution());
        i.putExtra("latitude", tweet.latitude);
        i.putExtra("longitude", tweet.longitude);

        // construct web link to tweet
        String uri = "http://twitter.com/" + tweet.user_screenname + "/statuses/" + tweet.getId();
        i.putExtra("uri", uri);
        i.setType("text/plain");
        // A null chooser title makes the system use its default title.
        context.startActivity(Intent.createChooser(i, null));
        AnalyticsTracker.trackEvent("tweet", "share");
    }

    /**
     * A null tweet does nothing. With more than one account, the user picks one in a dialog and
     * retweetAs runs with it. With one account, the confirm dialog for the wrapper's current
     * account takes over.
     */
    public static void retweet(final UberSocialApplication application, final Activity activity, final Tweet tweet, final TaskListener listener) {
        if (tweet != null) {
            final ArrayList<TwitterAccount> accounts = twitterDao.getAccounts(); // get all users
            if (accounts.size() > 1) {

                // show a dialog to select the account from which to retweet
                final AccountDialog dialog = new AccountDialog(activity) {
                    @Override
                    public void onAccountSelected(final int account) {
                        // The dialog passes an account identifier; getAccountIndex turns it into a
                        // position in the accounts list fetched above.
                        TwitterAccount selectedAccount = accounts.get(twitterDao.getAccountIndex(account));
                        retweetAs(application, activity, tweet, selectedAccount, listener);

                        dismiss();
                    }

                    @Override
                    public void onCancelled() {
                    }
                };

                dialog.show();
            } else {
                DialogFactory.retweetConfirmDialog(activity, tweet, twitterApi.getAccount(), listener).show();
            }
            // Tracked once a dialog is shown, even if the user then cancels.
            AnalyticsTracker.trackEvent("tweet", "retweet");
        }
    }

    /**
     * Shows a sending status, then on a new thread switches the wrapper to the given account and
     * checks the rate limit. It retweets unless this account already retweeted the tweet, then
     * records the retweet locally, updates the Tweet object, refreshes and broadcasts the change.
     * Every failure ends in an alert through showErrorAndRefresh.
     */
    public static void retweetAs(final UberSocialApplication application, final Activity activity, final Tweet tweet, final TwitterAccount account,
            final TaskListener listener) {

        // The resource id is passed with null html to the listener's setStatus; here it is a
        // progress status, not an error.
        showError(activity, listener, R.string.info_sending, null);

        try {
            Thread sendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // check possible premature exit
                        if (null != tweet) {

                            if (account != null) {
                                // setAccount changes the shared wrapper, so later calls from
                                // anywhere also use this account.
                                twitterApi.setAccount(account);
                            }

                            // The success path makes two requests, retweet then getUser. With
                            // fewer than two calls left, progress is hidden and the rate-limit
                            // dialog is shown instead.
                            if (twitterApi.getRateLimitRemaining() < 2) {
                                dismissDialog(activity, listener, new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogFactory.rateLimitDialog(activity).show();
                                    }
                                });
                            } else {
                                LogHelper.logDebug("TwitterHandler", "rate limit ok - starting send");
                                try {
                                    // A local exception with code 8 sends this case into the same
                                    // "already sent" alert as a server reply with that code.
                                    if (tweet.retweeted_status_id > 0 && tweet.retweeted_screenname.equals(account.getUsername())) {
                                        throw new TwitterException("Already retweeted", 8);
                                    } else {
                                        twitterApi.retweet(account, tweet.id);
                                        User user = twitterApi.getUser(account.getUsername());
                                        twitterDao.markRetweeted(tweet.id, user);

                                        // Setting these on the object makes a second attempt on
                                        // the same Tweet fail the check above without a request.
                                        tweet.retweeted_status_id = tweet.id;
                                        tweet.retweeted_screenname = account.getUsername();

                                        // refreshAfter hides progress and calls the listener's
                                        // onRetry.
                                        if (application.getPreferences().shouldRefreshAfterRetweet()) {
                                            refreshAfter(activity, listener);
                                        }

                                        // The refresh flag is true, so the toast is followed by a
                                        // refresh-controller refresh.
                                        notifyDone(activity, listener, new MessageRunnable(application, R.string.info_retweet_sent, true));

                                        // Receivers can tell a retweet change from a like change
                                        // by the RETWEET_STATE_CHANGED extra.
                                        Intent intent = new Intent(FavoriteFragment.TWEET_STATE_CHANGED_ACTION);
                                        intent.putExtra("RETWEET_STATE_CHANGED", true);
                                        intent.putExtra("tweet", tweet);
                                        LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(intent);

                                    }
                                } catch (TwitterException e) {

                                    // Code 8 shows the already-sent alert, code 10 the
                                    // protected-tweet alert, and any other code the connection
                                    // alert.
                                    if (e.getErrorCode() == 8) {
                                        showErrorAndRefresh(activity, listener, R.string.dialogtitle_galvibex_error,
                                                R.string.alert_retweet_already_sent, null, new Runnable[0]);
                                    } else if (e.getErrorCode() == 10) {
                                        showErrorAndRefresh(activity, listener, R.string.dialog_title_error,
                                                R.string.cant_retweet_protected_tweets, null, new Runnable[0]);

                                    } else {
                                        showErrorAndRefresh(activity, listener, R.string.dialog_title_error, R.string.alert_connection_failed,
                                                null, new Runnable[0]);
                                    }

                                    LogHelper.logDebug("TwitterHandler", "retweet throws twitterexception: " + e.toString());
                                }
                            }
                        } else {
                            // Reached only when tweet is null: an error alert with no request.
                            showErrorAndRefresh(activity, listener, R.string.dialog_title_error, R.string.error_retweeting_tweet_try_again_later_,
                                    null, new Runnable[0]);
                        }
                    } catch (TwitterException e) {
                        // Catches TwitterException from setAccount or the rate-limit check, which
                        // run outside the inner try.
                        LogHelper.logDebug("TwitterHandler", "update message throws twitterexception: " + e.toString());
                        showErrorAndRefresh(activity, listener, R.string.dialog_title_error, R.string.alert_connection_failed, null, new Runnable[0]);
                    }
                }
            });
            sendThread.start();
        } catch (TwitterException e) {
            showErrorAndRefresh(activity, listener, R.string.dialog_title_error, R.string.alert_connection_failed, null, new Runnable[0]);
            LogHelper.logDebug("TwitterHandler", "Twitter Exception while sending" + e.toString());
        }
    }

    /**
     * Gives the refresh controller this activity first. With more than one account, the chosen
     * account is selected for good before addToFavorites runs; otherwise the current account likes
     * it.
     */
    public static void favoriteTweet(final UberSocialApplication application, final Activity activity, final Tweet tweet, final TaskListener listener,
            final TweetAdapter adapter, final Callback callback) {

        application.getRefreshController().setActivity(activity);

        final ArrayList<TwitterAccount> accounts = twitterDao.getAccounts(); // get all users
        if (accounts.size() > 1) {

            // show a dialog to select the account from which to like
            final AccountDialog dialog = new AccountDialog(activity) {
                @Override
                public void onAccountSelected(final int account) {
                    twitterDao.selectAccount(twitterDao.getAccountIndex(account));
                    addToFavorites(application, activity, tweet, listener, adapter, callback);
                    dismiss();
                }

                @Override
                public void onCancelled() {
                }
            };
            dialog.show();
        } else {
            addToFavorites(application, activity, tweet, listener, adapter, callback);
        }
    }

    /**
     * Clears the listener status and shows a toast, then on a new thread selects the tweet's
     * account and unlikes the tweet. The finally block always notifies the listener and calls
     * callback, which must not be null. An unliked broadcast follows unless the tweet is still
     * marked as liked.
     */
    public static void unfavoriteTweet(final UberSocialApplication application, final Activity activity, final Tweet tweet,
            final TaskListener listener, final TweetAdapter adapter, final Callback callback) {

        clearDialog(activity, listener);

        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    runOnUi(activity, null, new Runnable() {
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.info_removing_liked), Toast.LENGTH_SHORT).show();
                        }
                    });

                    // The tweet's own account is selected and stays selected afterwards.
                    int index = twitterDao.getAccountIndex(tweet.account_id);
                    twitterDao.selectAccount(index);
                    twitterDao.unfavorite(tweet.id);

                    // Set only when unfavorite returned normally; after a failure the flag keeps
                    // its old value.
                    tweet.favorite = false;

                } catch (TwitterException e) {
                    e.printStackTrace();
                    LogHelper.logDebug("TwitterHandler", ": " + e.toString());
                    try {
                        boolean showDefaultResponse = true;

                        String message = null;

                        // When no calls are left, the rate-limit text is passed as the extra
                        // message; otherwise it stays null.
                        if (showDefaultResponse && twitterApi.getRemainingHits() < 1) {
                            showDefaultResponse = false;
                            message = DialogFactory.rateLimitMessage(activity);
                        }

                        showErrorAndRefresh(activity, listener, R.string.dialog_title_error, R.string.alert_connection_failed, message);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } finally {
                    // Running in finally means the listener's progress ends and the callback fires
                    // on the UI thread, whether or not the request succeeded.
                    notifyDone(activity, listener, new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete();

                            // A tweet that is still liked, for example after a failed request that
                            // started with the flag true, gets no broadcast.
                            if (tweet.favorite) {
                                return;
                            }

                            try {
                                Intent intent = new Intent(FavoriteFragment.TWEET_STATE_CHANGED_ACTION);
                                intent.putExtra("FAVORITE_STATE_LIKE_STATUS", "FAVORITE_STATE_UNLIKED");
                                intent.putExtra("tweet", tweet);
                                LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(intent);
                            } catch (Exception e) {
                                LogHelper.logErrorWithThrowable("TwitterHandler", "", e);
                            }
                        }
                    });
                }
            }
        });
        sendThread.start();

        AnalyticsTracker.trackEvent("tweet", "unfavorite");
    }

    /**
     * Marks the tweet as liked before the request is sent. On failure the flag is set from the
     * error code, a liked broadcast is sent if the flag ends true, and runAndRefresh then ends
     * progress and calls callback.
     */
    private static void addToFavorites(final UberSocialApplication application, final Activity activity, final Tweet tweet,
            final TaskListener listener, final TweetAdapter adapter, final Callback callback) {

        clearDialog(activity, listener);

        // Toast.makeText needs a Looper thread, so this method must be called from the UI thread.
        Toast.makeText(activity, activity.getString(R.string.info_adding_to_likes), Toast.LENGTH_SHORT).show();

        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    tweet.favorite = true;

                    twitterDao.favorite(tweet);
                } catch (TwitterException e) {
                    e.printStackTrace();
                    LogHelper.logDebug("TwidroydClient", ": " + e.toString());
                    // For example, code 16 keeps favorite true and gives the "Already liked."
                    // alert; any other code sets it false and gives the connection alert.
                    tweet.favorite = e.getErrorCode() == 16;
                    try {
                        if (e.getErrorCode() == 16) {
                            showErrorAndRefresh(activity, listener, R.string.dialog_title_error, R.string.alert_connection_failed,
                                    "Already liked.");
                        } else {
                            boolean showDefaultResponse = true;

                            String message = null;
                            if (showDefaultResponse && twitterApi.getRemainingHits() < 1) {
                                showDefaultResponse = false;
                                message = DialogFactory.rateLimitMessage(activity);
                            }
                            showErrorAndRefresh(activity, listener, R.string.dialog_title_error, R.string.alert_connection_failed, message);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } finally {

                    if (tweet.favorite) {
                        Intent intent = new Intent(FavoriteFragment.TWEET_STATE_CHANGED_ACTION);
                        intent.putExtra("FAVORITE_STATE_LIKE_STATUS", "FAVORITE_STATE_LIKED");
                        // The account extra is the active account's id, which is the one picked in
                        // favoriteTweet's dialog when several accounts exist.
                        intent.putExtra("account", twitterDao.getActiveAccount().getAccountId());
                        intent.putExtra("tweet", tweet);

                        LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(intent);
                    }

                    // The callback runs only if the listener is not null.
                    runAndRefresh(activity, listener, callback);
                }
            }
        });
        sendThread.start();

        AnalyticsTracker.trackEvent("tweet", "favorite");
    }

    /**
     * Hides the progress and notifies the listener.
     */
    private static void notifyDone(final Activity activity, final TaskListener listener, final Runnable... runnables) {
        // A null callback means only hideProgress and onStop2 run; the runnables follow in order.
        runAndRefresh(activity, listener, null, runnables);
    }

    /**
     * Hides the progress and notifies the listener. also invokes the callback.
     * 
     * @param activity
     * @param alertListener
     * @param callback
     * @param runnables
     */
    private static void runAndRefresh(final Activity activity, final TaskListener alertListener, final Callback callback, final Runnable... runnables) {
        // The runnables are posted after this block, so they run after the listener calls and the
        // callback.
        runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                if (alertListener != null) {
                    alertListener.hideProgress();
                    alertListener.onStop2();
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            }
        }, runnables);

    }

    /**
     * Hides the progress and asks the listener to refresh.
     */
    private static void refreshAfter(final Activity activity, final TaskListener listener, final Runnable... runnables) {
        // Any runnables run after hideProgress and onRetry.
        runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.hideProgress();
                    listener.onRetry();
                }
            }
        }, runnables);
    }

    private static void showError(final Activity activity, final TaskListener listener, final int errorId, final String html,
            final Runnable... runnables) {
        // Only updates the listener's status text; clearDialog passes -1 with null html to reset
        // it.
        runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.setStatus(errorId, html);
                }
            }
        }, runnables);
    }

    private static void clearDialog(final Activity activity, final TaskListener listener, final Runnable... runnables) {
        // Passes -1 and null html to setStatus to reset the listener's status.
        showError(activity, listener, -1, null);
    }

    private static void dismissDialog(final Activity activity, final TaskListener alertListener, final Runnable... runnables) {
        // Hides progress only; no status or alert is shown.
        runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                if (alertListener != null) {
                    alertListener.hideProgress();
                }
            }
        }, runnables);
    }

    /**
     * Shows an error through the listener and hides the progress. The given message is passed on along with the title and
     * message resources.
     */
    private static void showErrorAndRefresh(final Activity activity, final TaskListener alertListener, final int errorTitle, final int errorMessage,
            final String message, final Runnable... runnables) {
        // The alert is shown before progress is hidden. Without a listener nothing is shown, but
        // the runnables still run.
        runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                if (alertListener != null) {
                    alertListener.showAlert(errorTitle, errorMessage, message);
                    alertListener.hideProgress();
                }
            }
        }, runnables);
    }

    /**
     * Calls Activity.runOnUiThread wraps and exception handling
     */
    private static void runOnUi(final Activity activity, final Runnable myAction, final Runnable... runnables) {
        // myAction goes first, then the runnables in array order. runOnUiThread runs inline on the
        // UI thread and posts from other threads, so the order holds either way. A null activity,
        // or an inline action that throws, ends the run, and the rest are skipped.
        try {
            if (null != myAction) {
                activity.runOnUiThread(myAction);
            }
            for (Runnable action : runnables) {
                activity.runOnUiThread(action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a long toast through the application context and can also trigger a refresh-controller
     * refresh. Callers post it with runOnUi, so it runs on the UI thread.
     */
    private static class MessageRunnable implements Runnable {

        private int messageId;
        private UberSocialApplication app;
        private boolean refreshOnRun = false;

        public MessageRunnable(final UberSocialApplication app, final int messageId, final boolean refresh) {
            this.messageId = messageId;
            this.app = app;
            this.refreshOnRun = refresh;
        }

        @Override
        public void run() {
            Toast.makeText(app, app.getString(messageId), Toast.LENGTH_LONG).show();
            if (refreshOnRun) {
                app.getRefreshController().refresh(app);
            }
        }
    };

    /**
     * Called on the UI thread when a like or unlike has finished, whether it succeeded or not.
     */
    public interface Callback {
        public void onComplete();
    }
}
