/*
 * Runs Twitter actions (report, delete, retweet, favorite, unfavorite, copy, share) off the UI
 * thread and reports back through a UIInteractionListener. Each network action runs on a new
 * Thread or an AsyncTask and then posts its UI work through the private ui* helpers. Those helpers
 * all end in invokeOnUI, which posts a main runnable and then any extra runnables through
 * Activity.runOnUiThread. The static apiPlus and api are shared by every call here, so the account
 * one action selects stays selected for later calls. With more than one account, retweet and
 * favorite first show an AccountDialog and run the real action from its selection callback.
 */
package com.lantator.net.legacytasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.dialog.AccountDialog;
import com.lantator.dialog.DialogFactory;
import com.lantator.fragments.uberbarfragments.FavoriteFragment;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.legacytasks.base.UIInteractionListener;
import com.lantator.ui.StringUrlSpan;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.ArrayList;

/**
 * Class that holds the logic to do a lot of things with the Twitter API in a non blocking manner.
 */
public class TwitterHandler {
    /**
     * Log tag used by the UCLogger calls below.
     */
    static final String TAG = "TwitterHandler";
    /**
     * Singleton taken once at class load. Its account selection (setAccountById,
     * setAccountByUserId) is process-wide state that every method here reads.
     */
    private static final TwitterApiPlus apiPlus = TwitterApiPlus.getInstance();
    /**
     * API object taken from apiPlus at class load. Calls such as api.setAccount change the account
     * that later apiPlus and api calls use.
     */
    private static final TwitterApiWrapper api = apiPlus.getTwitterApi();

    /**
     * Callback interface for actions.
     */
    public interface ActionListener {
        /**
         * Called after a favorite or unfavorite finishes, from a runnable posted to the UI thread.
         */
        public void onDone();
    }

    /**
     * Reports the tweet's sender by id on a new thread, then removes the tweet locally and shows a
     * toast. Failures end in an error dialog through the listener. The method returns at once, and
     * all results arrive later on the UI thread.
     */
    public static void doReportSpam(final UberSocialApplication application,
                                    final Activity context,
                                    final Tweet currentStatus,
                                    final UIInteractionListener uiInteractionListener,
                                    final TweetAdapter listadapter) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    api.reportTweet(currentStatus.sender_id);
                    // Runs on the UI thread, where the adapter's list is changed.
                    invokeOnUI(context, new Runnable() {
                        public void run() {
                            deleteCachedTweet(application, context, currentStatus, uiInteractionListener, listadapter);
                        }
                    });
                    // Passes no main runnable and the toast as the extra task. Both go to the same
                    // UI queue after the removal runnable, so the toast runs after the tweet is
                    // removed.
                    invokeOnUI(context,
                            null,
                            new ShowToastRunnable(application, R.string.info_tweet_reported, false));
                } catch (TwitterException te) {
                    // Inspecting the exception is wrapped again so that any failure while reading
                    // it still ends in the connection error dialog.
                    try {
                        te.printStackTrace();

                        // The error is recognised only by its message text. Any other
                        // TwitterException shows the connection error.
                        if (te.toString().contains("Reporting failed.")) {
                            uiShowError(context,
                                    uiInteractionListener,
                                    R.string.alert_reporting_failed,
                                    R.string.alert_reporting_failed,
                                    null);
                        } else {
                            uiShowError(context,
                                    uiInteractionListener,
                                    R.string.alert_connection_failed,
                                    R.string.alert_connection_failed_sentence,
                                    null);
                        }
                    } catch (Exception e) {
                        uiShowError(context,
                                uiInteractionListener,
                                R.string.alert_connection_failed,
                                R.string.alert_connection_failed_sentence,
                                null);
                    }
                } catch (Exception e) {
                    // Catches anything else thrown on this thread, including a failure before the
                    // report call, so the user always gets a dialog.
                    e.printStackTrace();
                    uiShowError(context,
                            uiInteractionListener,
                            R.string.alert_connection_failed,
                            R.string.alert_connection_failed_sentence,
                            null);
                }
            }
        });
        thread.start();
    }

    /**
     * Removes the tweet from the local store first, then from at most one adapter entry. If the
     * context is null the store is still updated but the list is left as is. Callers run this on
     * the UI thread, where the list is changed.
     */
    public static void deleteCachedTweet(UberSocialApplication application, final Activity context, final Tweet currentStatus, final UIInteractionListener uiInteractionListener, final TweetAdapter tweetAdapter) {
        // The store entry is removed whether or not an adapter is given or holds the tweet.
        apiPlus.deleteTweet(Long.valueOf(currentStatus.id));
        if (tweetAdapter != null) {
            for (CommunicationEntity communicationEntity : tweetAdapter.getTweets()) {
                if (communicationEntity instanceof Tweet) {
                    final Tweet tweet = (Tweet) communicationEntity;
                    // Tweets are matched by id; entries in the list that are not Tweet instances
                    // are skipped.
                    if (tweet.id == currentStatus.id) {
                        if (context != null) {
                            // The removal is posted as a runnable instead of being done here, so
                            // the list is not changed while this for-each loop is still iterating
                            // over it. The return below ends the loop before the runnable runs.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        tweetAdapter.getTweets().remove(tweet);
                                        tweetAdapter.notifyDataSetChanged();
                                        uiRedrawTimeline(context, uiInteractionListener);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // Stops at the first match, even when no activity was given and nothing
                        // was posted, so at most one entry is ever removed.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Deletes the tweet on the server in an AsyncTask and then, on the UI thread, removes it
     * locally and reports the result. The server call uses the shared account selection, which is
     * changed first.
     */
    public static void deleteTweet(final UberSocialApplication application, final Activity context, final Tweet currentStatus, final UIInteractionListener uiInteractionListener, final TweetAdapter tweetAdapter) {
        
        new AsyncTask<Void,Void,Exception>() {

            @Override
            protected Exception doInBackground(Void... params) {
                // Selects the account whose user id is the tweet's sender. If no account matches,
                // it falls back to the account the tweet was stored under, mapped from account id
                // to order id.
                if(!apiPlus.setAccountByUserId(currentStatus.sender_id)){
                    int order_id = apiPlus.getAccountOrderIdFromAccountId(currentStatus.account_id);
                    apiPlus.setAccountById(order_id);
                }
                
                // Null means success. The exception is returned instead of thrown so that
                // onPostExecute, on the UI thread, can pick the message.
                Exception ex = null;
                try {
                    api.destroyTweet(currentStatus.id);
                    FlurryLogging.trackEvent("tweet", "delete");
                } catch (TwitterException e) {
                    e.printStackTrace();
                    ex = e;
                } catch (Exception e) {
                    e.printStackTrace();
                    ex = e;
                }
                return ex;
            }
            
            @Override
            protected void onPostExecute(Exception ex) {
                // On success the local copy is removed and a message is shown. The redraw here
                // also runs when no adapter entry matched, which deleteCachedTweet skips.
                if (ex == null) {
                    deleteCachedTweet(application, context, currentStatus, uiInteractionListener, tweetAdapter);
                    if (uiInteractionListener != null) {
                        uiInteractionListener.showMessage(R.string.info_tweet_deleted, null);
                        uiRedrawTimeline(context, uiInteractionListener);
                    }
                } else {
                    // Without a listener a failure produces no feedback beyond the stack trace.
                    if (uiInteractionListener != null) {
                        // The error is recognised only by its message text. Any other failure
                        // shows the connection error.
                        if (ex.toString().contains("You may not delete another user's status.")) {
                            uiShowError(context, uiInteractionListener, R.string.dialogtitle_galvibex_error, R.string.alert_cant_delete_others_tweets, null);
                        } else {
                            uiShowError(context, uiInteractionListener, R.string.dialogtitle_galvibex_error, R.string.alert_connection_failed, null);
                        }
                    }
                }
            }
        }.execute();
        
    }

    /**
     * Copies a tweet to the clipboard.
     */
    public static void tweetCopyToClipBoard(Context context, Tweet currentStatus) {
        // With a null status nothing is copied and no toast appears. For screen name "bob" and
        // text "hi" the clipboard gets "@bob: hi".
        if (currentStatus != null) {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText("@" + currentStatus.user_screenname + ": " + currentStatus.getText());
            Toast.makeText(context, context.getText(R.string.info_copiedtoclipboard), Toast.LENGTH_SHORT).show();
            FlurryLogging.trackEvent("tweet", "copy_to_clipboard");
        }
    }

    /**
     * Shares a tweet.
     */
    public static void tweetShare(final Context context, final Tweet currentStatus, final UIInteractionListener uiInteractionListener) {
        // Builds a plain-text ACTION_SEND intent. Apps that read only the standard extras get the
        // subject and text. The named extras after them carry the tweet's fields for receivers
        // that look for those keys.
        Intent shareintent = new Intent(Intent.ACTION_SEND);

        shareintent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dialog_button_share_title));
        // The text is "@" plus screen name, a blank line, the full text produced by StringUrlSpan,
        // another blank line and a fixed suffix string. The raw text field is used here, while the
        // "tweet" extra uses getText().
        shareintent.putExtra(Intent.EXTRA_TEXT, "" +
                "@" + currentStatus.user_screenname + ":\n\n" +
                StringUrlSpan.fullString(currentStatus.text) +
                "\n\n" + context.getString(R.string.dialog_button_share_text1));

        shareintent.putExtra("tweet", currentStatus.getText());
        shareintent.putExtra("tweet_id", currentStatus.id);
        shareintent.putExtra("name", currentStatus.user_name);
        shareintent.putExtra("screenname", currentStatus.user_screenname);
        shareintent.putExtra("avatar", currentStatus.getUserAvatarForResolution());
        shareintent.putExtra("latitude", currentStatus.latitude);
        shareintent.putExtra("longitude", currentStatus.longitude);
        // A status link built from the screen name and getId().
        shareintent.putExtra("uri",  "http://twitter.com/"+currentStatus.user_screenname+"/statuses/"+currentStatus.getId());
        shareintent.setType("text/plain");

        // A null chooser title still shows the system chooser, so the user picks the receiving app
        // every time.
        context.startActivity(Intent.createChooser(shareintent, null));

        FlurryLogging.trackEvent("tweet", "share");
    }

    /**
     * Initiates a retweet.
     */
    public static void tweetRetweet(final UberSocialApplication application,
                                    final Activity context,
                                    final Tweet currentStatus,
                                    final UIInteractionListener uiInteractionListener) {
        if (currentStatus != null) {
            final ArrayList<TwitterAccount> accounts = apiPlus.getAccounts();

            // With several accounts the user picks one. The chosen account id is turned into an
            // order id, and that order id is used as the index into the list from getAccounts().
            if (accounts.size() > 1) {
                AccountDialog accountDialog = new AccountDialog(context) {
                    @Override
                    public void onSelectListener(int account_id) {
                        TwitterAccount acc = accounts.get(apiPlus.getAccountOrderIdFromAccountId(account_id));
                        TwitterHandler.reTweet(application,
                                               context,
                                               currentStatus,
                                               acc,
                                               uiInteractionListener);
                        dismiss();
                    }
                };
                accountDialog.show();

            } else {
                // With one account a confirmation dialog is shown for the account currently set on
                // api.
                DialogFactory.createRetweetAreYouSureDialog(context,
                                                            currentStatus,
                                                            api.getAccount(),
                                                            uiInteractionListener).show();
            }
            // Logged when the dialog opens, before the user confirms or any retweet is sent.
            FlurryLogging.trackEvent("tweet", "retweet");
        }
    }

    /**
     * Sends a retweet on a background thread, checking the rate limit first.
     */
    public static void reTweet(final UberSocialApplication application,
                               final Activity context,
                               final Tweet currentStatus,
                               final TwitterAccount acc,
                               final UIInteractionListener uiInteractionListener) {
        // The loading bar is posted before the thread starts. Every path below either hides it or
        // shows an error, which also hides it.
        uiShowLoadingBar(context, uiInteractionListener, R.string.info_sending, null);
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // A null account keeps whatever account is currently selected on the
                        // shared api.
                        if (acc != null) api.setAccount(acc);
                        // Fewer than 2 remaining calls stops the send. For example, 1 remaining
                        // shows the rate limit dialog, while 2 proceeds.
                        if (api.getRateLimitStatusUncaught() < 2) {
                            uiHideLoadingBar(context, uiInteractionListener, new Runnable() {
                                public void run() {
                                    DialogFactory.createRateLimitDialog(context).show();
                                }
                            });
                        } else {
                            UCLogger.i(TAG, "rate limit ok - starting send");
                            try {
                                // A status that is itself a retweet counts as already retweeted
                                if(currentStatus.retweeted_status_id>0){
                                    // Thrown into the catch just below, so this case shows the
                                    // same dialog as the server's already-sent reason.
                                    throw new TwitterException("Already retweeted", TwitterException.RETWEET_ALREADY_SENT);
                                }
                                // The local retweeted mark is set only after the send returned
                                // without an exception.
                                api.sendReTweet(acc,currentStatus.id);
                                // Marking current status as retweeted 
                                apiPlus.markAsRetweeted(currentStatus.id);

                                // When the preference is on, the timeline is refreshed from the
                                // server. The redraw and the toast with the retweet sound are
                                // queued after that refresh.
                                if (application.getPrefs().isUpdateAfterTweet()) {
                                    uiUpdateTimeline(context, uiInteractionListener);
                                }
                                uiRedrawTimeline(context,
                                        uiInteractionListener,
                                        new ShowToastRunnable(application, R.string.info_retweet_sent, true)
                                );
                            } catch (TwitterException te) {
                                // Maps the exception's reason code to a message: already sent,
                                // protected tweet, or the connection error for any other reason.
                                if (te.getReason() == TwitterException.RETWEET_ALREADY_SENT) {
                                    uiShowError(context, uiInteractionListener, R.string.dialogtitle_galvibex_error, R.string.alert_retweet_already_sent, null);
                                } else if (te.getReason() == TwitterException.CANT_RETWEET_PROTECTED) {
                                    uiShowError(context, uiInteractionListener, R.string.dialog_title_error, R.string.cant_retweet_protected_tweets, null);
                                } else {
                                    uiShowError(context, uiInteractionListener, R.string.dialog_title_error, R.string.alert_connection_failed, null);
                                }
                                UCLogger.i(TAG, "retweet throws twitterexception: " + te.toString());
                            }
                        }
                    } catch (TwitterException e1) {
                        // Reached by a TwitterException thrown outside the inner try, for example
                        // by the rate limit query.
                        UCLogger.i(TAG, "update message throws twitterexception: " + e1.toString());
                        uiShowError(context, uiInteractionListener, R.string.dialog_title_error, R.string.alert_connection_failed, null);
                    }
                }
            }).start();
        } catch (TwitterException e) {
            uiShowError(context, uiInteractionListener, R.string.dialog_title_error, R.string.alert_connection_failed, null);
            UCLogger.i(TAG, "Twitter Exception while sending" + e.toString());
        }
    }

    /**
     * Plays the favorite sound, then marks the tweet as a favorite, asking first which account to
     * use when there are several.
     */
    public static void makeFavorite(final UberSocialApplication application,
                                    final Activity context,
                                    final Tweet tweet,
                                    final UIInteractionListener uiInteractionListener,
                                    final TweetAdapter tweetAdapter,
                                    final ActionListener l) {

        // The sound plays before the account choice, even if the dialog is then dismissed without
        // a choice.
        application.getUberSocialTheme().playFavoriteSound(context);

        if (apiPlus.getAccounts().size() > 1) {
            AccountDialog accountDialog = new AccountDialog(context) {
                @Override
                public void onSelectListener(int account_id) {
                    // Changes the shared account selection before the favorite is created, so
                    // later calls keep using this account.
                    apiPlus.setAccountById(apiPlus.getAccountOrderIdFromAccountId(account_id));
                    makeFavoriteReal(application, context, tweet, uiInteractionListener, tweetAdapter, l);
                    dismiss();
                }
            };
            accountDialog.show();
        } else {
            makeFavoriteReal(application, context, tweet, uiInteractionListener, tweetAdapter, l);
        }
    }

    /**
     * Removes the tweet from favorites on a new thread. The finally block always redraws and then
     * calls back, so the ActionListener must not be null because its onDone is called outside any
     * try.
     */
    public static void destroyFavorite(final UberSocialApplication application,
                                       final Activity context,
                                       final Tweet tweet,
                                       final UIInteractionListener uiInteractionListener,
                                       final TweetAdapter tweetAdapter,
                                       final ActionListener l) {
        uiShowLoadingBar(context, uiInteractionListener);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The toast has to be posted because this code runs on the background thread.
                    invokeOnUI(context, null, new Runnable() {
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.info_removing_favorites), Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Unfavoriting uses the account the tweet was stored under, not the account
                    // currently selected.
                    apiPlus.setAccountById(apiPlus.getAccountOrderIdFromAccountId(tweet.account_id));
                    apiPlus.destroyFavorite(tweet.id);
                    // The flag is cleared only on success. On failure it stays true, so the
                    // finally block leaves the adapter alone.
                    tweet.favorite = false;
                } catch (TwitterException e) {
                    e.printStackTrace();
                    UCLogger.i(TAG, ": " + e.toString());
                    try {
                        String extraText = null;
                        // With no remaining calls (less than 1) the rate limit message is added as
                        // extra text to the error dialog.
                        boolean rateLimitExceeded = api.getRateLimitStatus() < 1;
                        if (rateLimitExceeded) {
                            extraText = DialogFactory.getRateLimitMessage(context);
                        }
                        uiShowError(context, uiInteractionListener, R.string.dialog_title_error, R.string.alert_connection_failed, extraText);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } finally {
                    // Runs after success or failure. The redraw runs first, then this extra task
                    // calls onDone and may remove the entry.
                    uiRedrawTimeline(context, uiInteractionListener, new Runnable() {
                        public void run() {
                            l.onDone();
                            try {
                                // The entry leaves the list only when the unfavorite succeeded and
                                // the current fragment shows favorites. The cast to GalvibexClient
                                // sits inside the try, so any other activity only causes a log
                                // entry.
                                if (tweetAdapter != null && !tweet.favorite
                                        && ((GalvibexClient) context).getCurrentFragment() instanceof FavoriteFragment) {
                                    tweetAdapter.removeTweet(tweet);
                                }
                            } catch (Exception eve) {
                                UCLogger.e(TAG, "", eve);
                            }
                        }
                    });
                }
            }
        }).start();
        // Logged when the thread starts, before the outcome is known.
        FlurryLogging.trackEvent("tweet", "unfavorite");
    }

    /**
     * Creates the favorite on a new thread under the currently selected account, then redraws and
     * calls back. It is called on the UI thread, which is why the toast below is shown directly.
     */
    private static void makeFavoriteReal(final UberSocialApplication application,
                                         final Activity context,
                                         final Tweet tweet,
                                         final UIInteractionListener uiInteractionListener,
                                         final TweetAdapter tweetAdapter,
                                         final ActionListener l) {
        uiShowLoadingBar(context, uiInteractionListener);

        Toast.makeText(context, context.getString(R.string.info_adding_to_favorites), Toast.LENGTH_SHORT).show();
        
        new Thread(new Runnable() {
            public void run() {
                try {
                    apiPlus.createFavorite(tweet.id);
                    // Set only after createFavorite returned without an exception.
                    tweet.favorite = true;
                } catch (TwitterException e) {
                    e.printStackTrace();
                    // Logged under its own literal tag instead of TAG.
                    UCLogger.i("TwidroydClient", ": " + e.toString());
                    try {
                        boolean rateLimitExceeded = api.getRateLimitStatus() < 1;
                        String msg = null;
                        if (rateLimitExceeded) {
                            msg = DialogFactory.getRateLimitMessage(context);
                        }
                        uiShowError(context, uiInteractionListener, R.string.dialog_title_error, R.string.alert_connection_failed, msg);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } finally {
                    // The ActionListener goes to the four-argument overload, so onDone runs only
                    // when a UIInteractionListener exists, unlike destroyFavorite, which always
                    // calls it.
                    uiRedrawTimeline(context, uiInteractionListener, l);
                }
            }
        }).start();
        FlurryLogging.trackEvent("tweet", "favorite");
    }

    /**
     * Forwards with no ActionListener. Calls that pass runnables, such as the retweet toast,
     * resolve to this overload.
     */
    private static void uiRedrawTimeline(final Activity context, final UIInteractionListener uiListener, final Runnable... additionalTasks) {
        uiRedrawTimeline(context, uiListener, null, additionalTasks);
    }
    
    /**
     * Hides the loading bar, redraws, then calls onDone, all only when uiListener is non-null. The
     * additional tasks are posted after this runnable and run even without a listener.
     */
    private static void uiRedrawTimeline(final Activity context, final UIInteractionListener uiListener, final ActionListener l, final Runnable... additionalTasks) {
        Runnable r = new Runnable() {
            public void run() {
                if (uiListener != null) {
                    uiListener.hideLoadingBar();
                    uiListener.redrawTimeline();
                    if (l != null ) l.onDone();
                }
            }
        };
        invokeOnUI(context, r, additionalTasks);
    }

    /**
     * Like uiRedrawTimeline, but asks the listener to reload the timeline instead of redrawing it.
     * Any extra tasks are queued behind that runnable.
     */
    private static void uiUpdateTimeline(final Activity activity, final UIInteractionListener uiListener, final Runnable... additionalTasks) {
        Runnable r = new Runnable() {
            public void run() {
                if (uiListener != null) {
                    uiListener.hideLoadingBar();
                    uiListener.updateTimeline();
                }
            }
        };
        invokeOnUI(activity, r, additionalTasks);
    }

    /**
     * Shows the loading bar with a string resource id and a text. The other overload passes -1 and
     * null for these.
     */
    private static void uiShowLoadingBar(final Activity activity, final UIInteractionListener uiListener, final int rStr, final String text, final Runnable... additionalTasks) {
        Runnable r = new Runnable() {
            public void run() {
                if (uiListener != null) {
                    uiListener.showLoadingBar(rStr, text);
                }
            }
        };
        invokeOnUI(activity, r, additionalTasks);
    }

    private static void uiShowLoadingBar(final Activity activity, final UIInteractionListener uiListener, final Runnable... additionalTasks) {
        // The extra runnables given to this overload are not passed on; an empty array is passed
        // instead.
        uiShowLoadingBar(activity, uiListener, -1, null, new Runnable[0]);
    }

    /**
     * Hides the loading bar; the rate limit path passes its dialog as an extra task so that it
     * opens after the bar is hidden.
     */
    private static void uiHideLoadingBar(final Activity activity, final UIInteractionListener uiListener, final Runnable... additionalTasks) {
        Runnable r = new Runnable() {
            public void run() {
                if (uiListener != null) {
                    uiListener.hideLoadingBar();
                }
            }
        };
        invokeOnUI(activity, r, additionalTasks);
    }

    /**
     * Shows the dialog, then hides the loading bar, so a failed action does not leave the bar
     * visible. The extra text is appended by the listener and may be null.
     */
    private static void uiShowError(final Activity activity, final UIInteractionListener uiListener, final int title, final int text, final String extraText, final Runnable... additionalTasks) {
        Runnable r = new Runnable() {
            public void run() {
                if (uiListener != null) {
                    uiListener.showErrorDialog(title, text, extraText);
                    uiListener.hideLoadingBar();
                }
            }
        };
        invokeOnUI(activity, r, additionalTasks);
    }

    /**
     * Posts r first, then each extra runnable in order. runOnUiThread runs a task at once when
     * already on the UI thread and queues it otherwise. A null activity throws here, and the
     * exception is only printed, so nothing is shown.
     */
    private static void invokeOnUI(final Activity activity, Runnable r, Runnable... runnables) {
        try {

            if (r != null) activity.runOnUiThread(r);
            for (Runnable runnable : runnables) {
                activity.runOnUiThread(runnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a long toast of a string resource through the application context, optionally followed
     * by the retweet sound. It runs as a task posted after a redraw.
     */
    private static class ShowToastRunnable implements Runnable {
        /**
         * When true, the retweet sound plays after the toast. This is the case only for the
         * retweet-sent toast.
         */
        private boolean playTweetSound = false;
        private int rStr;
        private UberSocialApplication context;

        public ShowToastRunnable(UberSocialApplication context, int rStr, boolean playSound) {
            this.rStr = rStr;
            this.context = context;
            this.playTweetSound = playSound;
        }

        public void run() {
            Toast.makeText(context, context.getString(rStr), Toast.LENGTH_LONG).show();
            if (playTweetSound) {
                context.getUberSocialTheme().playRetweetSound(context);
            }
        }
    }
}
