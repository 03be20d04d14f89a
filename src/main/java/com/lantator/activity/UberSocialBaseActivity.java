/*
 * Base screen that other activities extend to share error reporting, loading dialogs and account
 * actions against the cached API held by the application object. onCreate caches the application,
 * the API and a main-thread Handler. Between onStart and onStop a receiver turns network error and
 * info broadcasts into text in the error_bar or info_bar view. Follow, block, unblock and profile
 * updates run on plain threads and post their UI work back through mHandler, guarded by the shared
 * isUpdating flag. Error dialogs read the shared popupMessage field, so every path sets it before
 * it shows DIALOG_ERROR.
 */
package com.lantator.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.dialog.AccountDialog;
import com.lantator.dialog.DialogFactory;
import com.lantator.fragments.uberbarfragments.HomeTimelineFragment;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.util.StringUtils;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.BroadcastHelper;
import com.lantator.net.ErrorTypes;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.legacytasks.UnFollowTask;
import com.lantator.net.legacytasks.base.TaskParamsUsername;
import com.lantator.net.legacytasks.base.UIInteractionListener;
import com.lantator.net.oauth.RequestTokenActivity;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Subclasses supply the visible behaviour by overriding the empty hooks showSpinner, showTweets,
 * setupViews, redrawTimeline, updateTimeline and checkMessageIndicators. Tasks reach this screen
 * through the UIInteractionListener methods.
 */
public class UberSocialBaseActivity extends SherlockFragmentActivity
        implements UIInteractionListener {
    private static final String TAG = "UberSocialBaseActivity";
    /**
     * Dialog ids passed to CrashAvoidanceHelper.showDialog. Only DIALOG_ERROR is built in this
     * class's onCreateDialog; every other id goes to super.onCreateDialog.
     */
    public final static int DIALOG_ERROR = 1;
    public final static int DIALOG_REAUTHORIZE = 17652;
    public final static int DIALOG_RATELIMIT = 10;
    protected final static int DIALOG_GPS_ERROR = 34;
    protected final static int DIALOG_CONNECTION_TIMEDOUT = 391;
    public static int MAX_LOAD_MORE = 50;
    public static Tweet currentStatus;
    /**
     * Written by handleTwitterException_is_recoverable, always to the same value that method
     * returns.
     */
    public boolean recoverable_error = true;
    protected ProgressBar activitySpinner;
    protected TextView activityText;
    /**
     * Guard for follow, blockuser and unblockuser, which do nothing while it is true. It is
     * cleared on both the success and failure paths, sometimes from the worker thread and
     * sometimes from a Runnable posted to the UI thread.
     */
    protected boolean isUpdating = false;
    protected UberSocialApplication application;
    protected TwitterApiPlus twApiPlus;
    /**
     * Text that onCreateDialog puts into the DIALOG_ERROR dialog. It keeps its last value until
     * setPopUpMessage or a direct assignment replaces it.
     */
    protected String popupMessage = "Connection failed.";
    protected String current_username;
    /**
     * Created in onCreate on the main thread, so every Runnable posted to it runs on the UI
     * thread. Background threads rely on this to touch views safely.
     */
    protected Handler mHandler;
    /**
     * May be null. When set, its title switches between mute and unmute as the mute state changes.
     */
    protected MenuItem mMuteMenuItem;
    ProgressDialog mProgressDialog;
    /**
     * Static, so one value is shared by every instance. This class only reads it, in the
     * connection-failure check of handleTwitterException_is_recoverable.
     */
    protected static boolean firstRefresh = true;
    /**
     * Stored by myShowDialog before the dialog id is shown.
     */
    String customDialogTitle = "UberSocial";
    /**
     * Set to 1 once follow succeeds for a user who was not already followed.
     */
    public int isFollowing = 0;
    /**
     * Holds the one progress dialog this screen shows at a time. Showing a new one dismisses the
     * current one first, and both hide methods set the field back to null.
     */
    private ProgressDialog dialogLoading;
    protected boolean isMuted = false;
    /**
     * onStart registers it for four actions, but it reacts only to the network-error and info
     * actions; the other two are ignored here.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Some broadcasts have no action, so it is checked for null before any string
            // comparison.
            if (action != null) {
                if (action.equals("com.ubersocial.networkerror")) {
                    // A ready-made message string takes priority over a numeric code. With no
                    // code, -1 is passed to ErrorTypes.getErrorDescription, and its result is used
                    // as a string resource id for getText.
                    if (intent.hasExtra("NETWORK_ERROR_STRING")) {
                        showError(intent.getStringExtra("NETWORK_ERROR_STRING"),
                                UberSocialBaseActivity.this.findViewById(R.id.error_bar));
                        // The analytics event records the message and whether it came from a
                        // string extra or from a code.
                        FlurryLogging.trackEvent("show_error",
                                FlurryLogging.asMap("Message", intent.getStringExtra("NETWORK_ERROR_STRING"),
                                        "Type", "string"));
                    } else {
                        showError(getText(ErrorTypes.getErrorDescription(
                                        intent.getIntExtra("NETWORK_ERROR", -1))).toString(),
                                UberSocialBaseActivity.this.findViewById(R.id.error_bar));
                        FlurryLogging.trackEvent("show_error",
                                FlurryLogging.asMap("Message", getText(ErrorTypes.getErrorDescription(
                                                intent.getIntExtra("NETWORK_ERROR", -1))).toString(),
                                        "Type", "code"));
                    }
                }

                // This is a separate if, not an else, but one action can match at most one of the
                // two checks. Info messages go to info_bar instead of error_bar.
                if (action.equals("com.ubersocial.info")) {
                    showError(getText(ErrorTypes.getErrorDescription(intent.getIntExtra("NETWORK_ERROR", -1))).toString(),
                            UberSocialBaseActivity.this.findViewById(R.id.info_bar));
                }

            }

        }
    };
    /**
     * super.onCreate must run first. The handler is created here on the main thread, so its posts
     * land on the UI thread.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        application = (UberSocialApplication) this.getApplication();
        mHandler = new Handler();
        // Cached once for subclasses; the methods in this class call application.getCachedApi()
        // again each time.
        twApiPlus = application.getCachedApi();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registration is tied to onStart and undone in onStop, so messages only appear in the
        // bars while the screen is visible.
        BroadcastHelper.registerReceiver(this, receiver, new
                String[]{"com.ubersocial.networkerror", "com.ubersocial.info",
                "com.solronex.wax.action.chime_posted", "com.solronex.wax.action.chime_hidden"}
        );

    }

    /**
     * Hook with no behaviour here; subclasses override it.
     */
    protected void setupViews(Bundle savedInstanceState) {

    }

    /**
     * Supplies the listener handed to tasks such as UnFollowTask. Subclasses can return a
     * different listener.
     */
    protected UIInteractionListener getUiInteractionListener() {
        return this;
    }

    @Override
    protected void onStop() {
        super.onStop();

        BroadcastHelper.unregisterReceiver(this, receiver);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// UI Interaction Listener Impl.                                                          ///////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    public void showErrorDialog(int title_resource_id, int text_resource_id, String text) {
        // A non-null text wins over the resource id, so the resource is looked up only when text
        // is null.
        final String message = text == null ? getString(text_resource_id) : text;
        // Posted to the UI thread so background task threads can call it. Any exception while
        // building or showing the dialog is printed, not thrown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Dialog dialog = DialogFactory.createErrorDialog(UberSocialBaseActivity.this, message, getString(title_resource_id));
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void showModalLoadingDialog(int resource_id, String text) {
        // Unlike showErrorDialog this does not post to the UI thread, so it must be called from
        // the UI thread. Any dialog already showing is dismissed and replaced rather than stacked.
        try {
            if (dialogLoading != null && dialogLoading.isShowing()) {
                dialogLoading.dismiss();
                dialogLoading = null;
            }
            dialogLoading = new ProgressDialog(this);
            // A null text falls back to the string resource, the same rule showErrorDialog uses.
            dialogLoading.setMessage(text == null ? getTxt(resource_id) : text);
            dialogLoading.setIndeterminate(true);
            dialogLoading.setCancelable(true);
            dialogLoading.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both arguments are ignored; the bar is only the spinner hook.
     */
    @Override
    public void showLoadingBar(int resource_id, String text) {
        showSpinner(true);
    }

    /**
     * Progress is only logged; no visual progress is shown.
     */
    @Override
    public void updateLoadingBarProgress(int progress) {
        UCLogger.i(TAG, "Progress " + progress);
    }

    @Override
    public void hideModalLoadingDialog() {
        // Closes the same dialogLoading that hideLoadingDialog closes, so either method hides
        // dialogs opened by either show method.
        if (dialogLoading != null)
            try {
                dialogLoading.dismiss();
                dialogLoading = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Hook with no behaviour here; subclasses override it.
     */
    @Override
    public void redrawTimeline() {

    }

    /**
     * Hook with no behaviour here; subclasses override it.
     */
    @Override
    public void updateTimeline() {

    }

    @Override
    public void hideLoadingBar() {
        showSpinner(false);
    }

    @Override
    public void showMessage(final int resource_id, final String text) {

        // Posted to the UI thread so tasks can call it from any thread. A null text selects the
        // resource-id overload of Toast.makeText.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (text == null)
                    Toast.makeText(UberSocialBaseActivity.this, resource_id, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(UberSocialBaseActivity.this, text, Toast.LENGTH_LONG).show();

            }
        });

    }

    @Override
    public CharSequence getTxt(int resourceId) {
        // Thin wrapper so tasks can read resource text through the listener interface.
        return getText(resourceId);
    }

    /**
     * Every spinner change in this class goes through this hook, which does nothing unless a
     * subclass overrides it.
     */
    protected void showSpinner(boolean b) {
    }

    protected void checkMessageIndicators() {

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// End UI Interaction Listener Impl.                                                      ///////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////
    ///// start dialogs
    ////////////////////////////////////////////////////////////////////////////////
    protected void showLoadingDialog(final String text) {
        // Uses this activity as the dialog's context.
        showLoadingDialog(text, UberSocialBaseActivity.this);

    }

    /**
     * The context parameter lets a caller build the dialog on a different context. It follows the
     * same dismiss-then-replace rule as showModalLoadingDialog.
     */
    protected void showLoadingDialog(final String text, Context context) {
        try {
            if (dialogLoading != null && dialogLoading.isShowing()) {
                dialogLoading.dismiss();
                dialogLoading = null;
            }
            dialogLoading = new ProgressDialog(context);
            dialogLoading.setMessage(text);
            dialogLoading.setIndeterminate(true);
            dialogLoading.setCancelable(true);
            dialogLoading.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideLoadingDialog() {
        // Safe to call when nothing is showing: a null field is skipped, and dismiss failures are
        // printed.
        if (dialogLoading != null)
            try {
                dialogLoading.dismiss();
                dialogLoading = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public void myShowDialog(int id, String title) {
        // The title is stored before the dialog is requested, so it is already set when the dialog
        // is created.
        customDialogTitle = title;
        CrashAvoidanceHelper.showDialog(this, id);
    }


    public void showUnMuteDialog(final String unMuteThis, final String calledFrom, final MuteListener listener) {

        // Confirms the unmute. Cancel has a null listener, so MuteListener.onMuteCancelled is
        // never called from this dialog.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.mute_user_dialog_unmute_title)
                .setMessage(getTxt(R.string.mute_user_dialog_unmute1) + " " + unMuteThis + getTxt(R.string.mute_user_dialog_ummute2))
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Runs synchronously on the UI thread, unlike muting, which goes through
                        // MuteUserTask.
                        application.getCachedApi().unMuteUser(unMuteThis);
                        // The broadcast lets receivers of the MUTE_BRODCAST_RECEIVER action
                        // refresh after the mute list changes.
                        sendBroadcast(new Intent(HomeTimelineFragment.MUTE_BRODCAST_RECEIVER));
                        isMuted = false;
                        if (mMuteMenuItem != null)
                            mMuteMenuItem.setTitle(R.string.mute);
                        showTweets(false);
                        if (listener != null)
                            listener.onMuteUnmuteFinished();
                        // Per the event keys below, getMutesCount(false) is the user count and
                        // getMutesCount(true) the hashtag count.
                        int mutes = application.getCachedApi().getMutesCount(false);
                        int hashtags = application.getCachedApi().getMutesCount(true);

                        // The type is "user" for an "@" prefix and "hashtag" otherwise. For
                        // example, "@bob" logs user and "#news" logs hashtag.
                        FlurryLogging.trackEvent("Unmute", FlurryLogging
                                        .asMap("source", calledFrom,
                                                "type", unMuteThis.startsWith("@") ? "user" : "hashtag",
                                                "total mutes", mutes + hashtags,
                                                "total hashtags", hashtags,
                                                "total users", mutes
                                        )
                        );

                    }
                }).show();
    }

    /**
     * Hook with no behaviour here. This class passes false after an unmute and true after a mute
     * task or a profile update.
     */
    protected void showTweets(boolean b) {

    }

    /**
     * Builds the dialog content in code: a spinner of mute durations above a checkbox that asks
     * whether to notify the user. On OK it fills a MuteUserTaskHolder and runs MuteUserTask, first
     * asking which account to send from when more than one account exists.
     */
    public void showUserToMute(final String muteThis, final String calledFrom, final MuteListener listener) {

        LinearLayout lv = new LinearLayout(this);
        lv.setOrientation(LinearLayout.VERTICAL);


        final Spinner timeSelectionSpinner = new Spinner(this);
        lv.addView(timeSelectionSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final CheckBox shouldReplyToFollower = new CheckBox(this);


        // The checkbox starts unchecked in both branches. It is hidden for keywords, so
        // send_notification stays false for them.
        final boolean isAboutUser = muteThis.startsWith("@");
        if (isAboutUser) {
            shouldReplyToFollower.setChecked(false);
            shouldReplyToFollower.setVisibility(View.VISIBLE);
        } else {
            shouldReplyToFollower.setChecked(false);
            shouldReplyToFollower.setVisibility(View.GONE);
        }
        shouldReplyToFollower.setText(R.string.mute_question_send_notification);

        lv.addView(shouldReplyToFollower, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Two parallel arrays: names are shown in the spinner, and values hold the matching
        // durations in seconds. The spinner position indexes both, so they must have the same
        // length and order.
        final String[] intervals_names = getResources().getStringArray(R.array.mute_interval_list);
        final String[] intervals = getResources().getStringArray(R.array.mute_interval_values);


        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, Arrays.asList(intervals_names));
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSelectionSpinner.setAdapter(adapter2);

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.appicon_ut)
                .setTitle(isAboutUser ? R.string.mute_user_dialog_title : R.string.mute_keyword_dialog_title)
                .setMessage(getString(R.string.mute_user_dialog_description) + " " + muteThis + ".")
                .setView(lv)
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onMuteCancelled();
                    }
                })
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The menu title changes before the task runs, so it shows unmute even if
                        // the mute later fails.
                        if (isAboutUser) {
                            isMuted = true;
                            if (mMuteMenuItem != null)
                                mMuteMenuItem.setTitle(R.string.unmute);
                        }
                        final MuteUserTaskHolder taskHolder = new MuteUserTaskHolder();
                        // The selected value in seconds is turned into an absolute time in
                        // milliseconds. For example, "3600" gives now + 3,600,000 ms. A value that
                        // is not a number makes Long.parseLong throw.
                        taskHolder.muted_until = System.currentTimeMillis() + 1000 * Long.parseLong(intervals[timeSelectionSpinner.getSelectedItemPosition()]);
                        taskHolder.username = muteThis;
                        // -1 tells MuteUserTask to keep whatever account the API is already set
                        // to.
                        taskHolder.send_from_account_id = -1;
                        taskHolder.send_notification = shouldReplyToFollower.isChecked();
                        taskHolder.listener = listener;
                        // With exactly one account the task runs at once; any other count opens
                        // the AccountDialog chooser.
                        if (application.getCachedApi().getAccounts().size() == 1) {
                            new MuteUserTask().execute(taskHolder);

                            int mutes = application.getCachedApi().getMutesCount(false);
                            int hashtags = application.getCachedApi().getMutesCount(true);

                            FlurryLogging.trackEvent("Mute", FlurryLogging
                                            .asMap("source", calledFrom,
                                                    "type", taskHolder.username.startsWith("@") ? "user" : "hashtag",
                                                    "total mutes", mutes + hashtags,
                                                    "total hashtags", hashtags,
                                                    "total users", mutes
                                            )
                            );

                        } else {


                            // The chosen account id replaces the -1 in the holder before the task
                            // runs. The same analytics are then logged, and the chooser is
                            // dismissed.
                            new AccountDialog(UberSocialBaseActivity.this) {
                                @Override
                                public void onSelectListener(int account_id) {
                                    taskHolder.send_from_account_id = account_id;
                                    new MuteUserTask().execute(taskHolder);

                                    int mutes = UberSocialBaseActivity.this.application.getCachedApi().getMutesCount(false);
                                    int hashtags = UberSocialBaseActivity.this.application.getCachedApi().getMutesCount(true);

                                    FlurryLogging.trackEvent("Mute", FlurryLogging
                                                    .asMap("source", calledFrom,
                                                            "type", taskHolder.username.startsWith("@") ? "user" : "hashtag",
                                                            "total mutes", mutes + hashtags,
                                                            "total hashtags", hashtags,
                                                            "total users", mutes
                                                    )
                                    );
                                    dismiss();
                                }
                            }.show();
                        }
                    }
                })
                .show();
    }


    /**
     * Carries the mute parameters from the dialog into MuteUserTask. Only the first element of the
     * task's varargs is read.
     */
    static class MuteUserTaskHolder {
        public long muted_until;
        public String username;
        public int send_from_account_id;
        boolean send_notification;
        MuteListener listener;
    }

    /**
     * onMuteUnmuteFinished follows an unmute or a successful mute; onMuteCancelled follows the
     * mute dialog's Cancel button.
     */
    public interface MuteListener {
        public void onMuteUnmuteFinished();

        public void onMuteCancelled();
    }

    /**
     * Stores the mute and may tweet a notice from a background thread. It returns "OK" on success
     * and null when a TwitterException is thrown, and onPostExecute reports the result.
     * onPreExecute starts a 12 s watchdog that cancels it.
     */
    class MuteUserTask extends AsyncTask<MuteUserTaskHolder, Void, String> {


        private MuteListener listener;

        @Override
        protected String doInBackground(final MuteUserTaskHolder... params) {
            String response = null;
            try {
                application.getSoundThemePlayer().playMute();
                // Kept in a field because onPostExecute gets only the result string, not the
                // holder.
                listener = params[0].listener;


                // If the profile lookup fails, the failure is logged and the mute is still stored,
                // with the empty avatar URL.
                String avatar_url = "";
                try {
                    User user = application.getCachedApi().getTwitterApi().show(params[0].username);
                    avatar_url = user.getProfileImageUrl();
                } catch (Exception e) {
                    UCLogger.e(TAG, "cant get user for blocking", e);
                }
                // The local mute is stored before any network notification is tried, so it stands
                // even if the tweet below fails.
                application.getCachedApi().muteUser(params[0].username, params[0].muted_until, avatar_url);
                // For an account id other than -1, the id is mapped to its position in the account
                // list, and the shared API object is switched to that account. The notification
                // tweet is then sent from that account.
                if (params[0].send_from_account_id != -1) {
                    TwitterAccount acc = application.getCachedApi().getAccounts().get(application.getCachedApi().getAccountOrderIdFromAccountId(params[0].send_from_account_id));
                    application.getCachedApi().getTwitterApi().setAccount(acc);
                }
                final Date mutedUntilDate = new Date(params[0].muted_until);
                if (params[0].send_notification) {
                    // Remaining seconds are compared with the fixed threshold 26297430. Shorter
                    // mutes get a message with the end date; longer ones get the forever message.
                    // For example, a 3600-second mute sends the dated text.
                    if ((params[0].muted_until - System.currentTimeMillis()) / 1000 < 26297430L) {
                        // "@" is always prepended, and replace collapses a doubled sign. For
                        // example, "@bob" becomes "@@bob …" and then "@bob …".
                        application.getCachedApi().getTwitterApi().sendTweet(
                                application.getCachedApi().getTwitterApi().getAccount(),
                                ("@" + params[0].username + " " + getTxt(R.string.mute_messsage_to_user1) + " " + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(mutedUntilDate) + " " + getTxt(R.string.mute_messsage_to_user2)).replace("@@", "@"),
                                false,
                                0, 0,
                                0
                        );
                    } else {
                        application.getCachedApi().getTwitterApi().sendTweet(
                                application.getCachedApi().getTwitterApi().getAccount(),
                                ("@" + params[0].username + " " + getTxt(R.string.mute_messsage_forever)).replace("@@", "@"),
                                false,
                                0, 0,
                                0
                        );
                    }
                }
                // Reached only if every earlier call returned normally.
                response = "OK";

            } catch (TwitterException e) {
            }
            // Stays null when a TwitterException was thrown, which onPostExecute treats as a
            // connection failure.
            return response;
        }

        @Override
        protected void onPreExecute() {
            // The watchdog sleeps 12000 ms and then calls cancel(true). If the task has already
            // finished, the cancel has no effect; if it is still running, onCancelled runs instead
            // of onPostExecute.
            showSpinner(true);
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(12000L);
                        MuteUserTask.this.cancel(true);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner, sound, broadcast and showTweets(true) run whether the result is success
            // or failure.
            showSpinner(false);
            application.getUberSocialTheme().playMuteSound(UberSocialBaseActivity.this);
            sendBroadcast(new Intent(HomeTimelineFragment.MUTE_BRODCAST_RECEIVER));

            if (result != null) {
                UCLogger.i(TAG, "" + result);
                if (listener != null)
                    listener.onMuteUnmuteFinished();
            } else {
                // popupMessage is set before the dialog is requested, because onCreateDialog reads
                // it when building DIALOG_ERROR.
                setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
                CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
            }
            showTweets(true);
        }

        @Override
        protected void onCancelled() {
            // Runs when the watchdog cancels the task, showing the timeout dialog instead of the
            // normal result.
            UCLogger.i(TAG, "::FlagAbuseTask Cancelled");
            showSpinner(false);
            CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_CONNECTION_TIMEDOUT);
        }

    }


    /**
     * Maps a TwitterException to a user message and a dialog. Checks run in order and the first
     * match wins; most match on substrings of e.toString(). Dialogs are posted through mHandler,
     * so this can be called from a worker thread. It returns true only for a first-refresh
     * connection failure, over-capacity errors and the fallback case.
     */
    protected boolean handleTwitterException_is_recoverable(TwitterException e, final int default_error_dialog) {
        boolean result = false;
        e.printStackTrace();
        recoverable_error = true;

        isUpdating = false;

        // This OAuth text is checked before the broader "Could not authenticate you" branch, so
        // expired-token errors lead to the reauthorize dialog rather than the generic
        // authentication message.
        if (e.toString().contains("Incorrect signature") || e.toString().contains("Could not authenticate with OAuth")) {
            isUpdating = false;
            mHandler.post(new Runnable() {
                public void run() {
                    hideLoadingDialog();
                    showSpinner(false);
                    CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_REAUTHORIZE);
                }
            });
            recoverable_error = false;

        } else if (e.getReason() == TwitterException.DM_NOT_FOLLOWING) {
            // The exception's own message is placed between the two resource strings.
            setPopUpMessage(getTxt(R.string.dm_message_cantsend1).toString() + " " + e.getMessage() + " " + getTxt(R.string.dm_message_cantsend2).toString());
            isUpdating = false;

            mHandler.post(new Runnable() {
                public void run() {
                    showSpinner(false);
                    CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
                }
            });
            recoverable_error = false;
        } else if (e.toString().contains("Status is a duplicate")) {
            setPopUpMessage(getTxt(R.string.alert_duplicate_message).toString());
            isUpdating = false;

            mHandler.post(new Runnable() {
                public void run() {
                    showSpinner(false);
                    CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
                }
            });
            recoverable_error = false;
        } else if (e.toString().contains("There was an error creating your search")) {
            setPopUpMessage(getTxt(R.string.alert_cant_create_search).toString());
            isUpdating = false;

            mHandler.post(new Runnable() {
                public void run() {
                    showSpinner(false);
                    CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
                }
            });
            recoverable_error = false;
        } else if (e.getReason() == TwitterException.USER_NOT_FOUND_ERROR) {
            // Uses the current_username field, which must already hold the name being looked up
            // for the message to be meaningful.
            setPopUpMessage(getTxt(R.string.info_user_not_found_1) + " " + StringUtils.wrapHTMLString(current_username, 28) + " " + getTxt(R.string.info_user_not_found_2));
            isUpdating = false;

            mHandler.post(new Runnable() {
                public void run() {
                    hideLoadingDialog();
                    showSpinner(false);
                    CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
                }
            });
            recoverable_error = false;
        } else if (e.toString().contains("Could not authenticate you")) {
            setPopUpMessage(getTxt(R.string.alert_authentication_failed).toString());
            isUpdating = false;
            mHandler.post(new Runnable() {
                public void run() {
                    setPopUpMessage(getTxt(R.string.alert_authentication_failed).toString());
                    hideLoadingDialog();
                    CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
                }
            });
            recoverable_error = false;
        } else if (firstRefresh && e.getReason() == TwitterException.CONNECTION_FAILED) {
            isUpdating = false;
            mHandler.post(new Runnable() {
                public void run() {
                    showSpinner(false);
                    setPopUpMessage(getTxt(R.string.alert_connection_failed).toString());
                    // This branch and the over-capacity branch show the caller's
                    // default_error_dialog instead of DIALOG_ERROR.
                    CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, default_error_dialog);
                    hideLoadingDialog();
                }
            });
            recoverable_error = true;

            result = true;
        } else if (e.toString().contains("Not found")) {
            setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
            isUpdating = false;
            mHandler.post(new Runnable() {
                public void run() {
                    showSpinner(false);
                    CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
                }
            });
            recoverable_error = false;
        } else if (e.toString().contains("Twitter is over capacity.")) {
            isUpdating = false;
            setPopUpMessage(getTxt(R.string.alert_over_capacity).toString());
            mHandler.post(new Runnable() {
                public void run() {
                    CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, default_error_dialog);
                }
            });
            recoverable_error = true;

            result = true;
        } else {
            // Fallback: rate-limit errors are broadcast through NetworkManager. If
            // TwitterApiWrapper.server_rate_limit is 0, the rate-limit message is shown in the
            // caller's default dialog. Any exception raised here is only logged.
            try {
                isUpdating = false;
                application.getCachedApi().getTwitterApi();
                if (e != null)
                    if (e.getReason() == TwitterException.RATE_LIMIT) {
                        NetworkManager.broadcastError(null, e, this);
                    }
                if (TwitterApiWrapper.server_rate_limit == 0) {
                    setPopUpMessage(DialogFactory.getRateLimitMessage(this).toString());
                    mHandler.post(new Runnable() {
                        public void run() {
                            isUpdating = false;
                            CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, default_error_dialog);
                        }
                    });
                }
            } catch (Exception excep) {
                UCLogger.i(TAG, "Exception " + e.toString() + " / " + excep.toString());
            }
            recoverable_error = true;

            result = true;
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// REST CALLS
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    //follow a user
    public void follow(final String the_username, boolean showUnfollowDialog) {

    	 // A call made while another action is running is dropped, not queued.
    	 if (!isUpdating) {
             showSpinner(true);

             isUpdating = true;

             // The sound plays before the request, so it plays even if the follow fails.
             application.getUberSocialTheme().playFollowSound(this);
             new Thread(new Runnable() {
                 public void run() {
                     try {
                         // Runs on the worker thread; followUser is read inside the posted
                         // Runnable on the UI thread.
                         User followUser = application.getCachedApi().getTwitterApi().befriend(the_username);

                         mHandler.post(new Runnable() {
                             public void run() {
                                 // A returned user with a null name is reported with the
                                 // already-following text, where %s is replaced by the username.
                                 if (followUser.name == null) {
                                     Toast.makeText(UberSocialBaseActivity.this, getTxt(R.string.suggested_users_already_follwing).toString().replaceAll("%s", the_username), Toast.LENGTH_LONG).show();
                                     showSpinner(false);
                                     isUpdating = false;
                                 } else {
                                     try {
                                         Toast.makeText(UberSocialBaseActivity.this, getTxt(R.string.info_now_following) + " " + the_username, Toast.LENGTH_LONG).show();
                                         isFollowing = 1;
                                         showSpinner(false);
                                         isUpdating = false;
                                     } catch (Exception e) {
                                         isUpdating = false;
                                         showSpinner(false);
                                     }
                                 }
                             }
                         });
                     } catch (Exception e) {
                         // Any exception, not only network ones, ends in the over-capacity
                         // message. popupMessage is set before DIALOG_ERROR is posted.
                         UCLogger.i("BeFriend EXEPTION", ": " + e.toString());
                         popupMessage = getTxt(R.string.alert_over_capacity_message).toString();
                         mHandler.post(new Runnable() {
                             public void run() {
                                 try {
                                     CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
                                     showSpinner(false);
                                 } catch (Exception e) {
                                 }
                             }
                         });
                         isUpdating = false;
                         e.printStackTrace();
                     }
                 }
             }).start();
         }
    }

    //unfollow a user
    public void unfollow(final String the_username, TwitterAccount account) {

        // Unlike follow, this has no isUpdating guard. The work and its UI feedback are handed to
        // UnFollowTask through getUiInteractionListener.
        application.getUberSocialTheme().playUnfollowSound(this);
        new UnFollowTask().execute(getUiInteractionListener(), new TaskParamsUsername(application, the_username, account));

    }

    //block user
    public void blockuser(final String the_username) {
        // Same guard and threading pattern as follow.
        if (!isUpdating) {

            application.getUberSocialTheme().playMuteSound(this);

            showSpinner(true);

            isUpdating = true;

            new Thread(new Runnable() {
                public void run() {
                    try {
                        application.getCachedApi().getTwitterApi().blockUser(the_username);
                        // Runs only if blockUser returned normally, so cached tweets by the user
                        // are removed only after the block succeeds.
                        application.getCachedApi().removeAllTweetsByUsername(the_username);
                        mHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    showSpinner(false);
                                    isUpdating = false;
                                    Toast.makeText(UberSocialBaseActivity.this, getTxt(R.string.info_user_blocked_1) + " " + the_username + " " + getTxt(R.string.info_user_blocked_2), Toast.LENGTH_LONG).show();

                                } catch (Exception e) {
                                    isUpdating = false;
                                }
                            }
                        });
                    } catch (Exception e) {
                        UCLogger.i("Block user EXEPTION", ": " + e.toString());
                        // The message names the active account's service, taken from the cached
                        // API's current account.
                        popupMessage = application.getCachedApi().getAccount().serviceName() + " Error. Please try again later.";
                        mHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
                                    showSpinner(false);
                                } catch (Exception e) {
                                }
                            }
                        });
                        isUpdating = false;
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    //unblock user
    public void unblockuser(final String the_username) {
        // Same guard and threading as blockuser, but with no sound and no change to cached tweets.
        if (!isUpdating) {

            showSpinner(true);
            isUpdating = true;

            new Thread(new Runnable() {
                public void run() {
                    try {
                        application.getCachedApi().getTwitterApi().unblockUser(the_username);
                        mHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    showSpinner(false);
                                    isUpdating = false;
                                    Toast.makeText(UberSocialBaseActivity.this, getTxt(R.string.info_user_unblocked_1) + " " + the_username + " " + getTxt(R.string.info_user_unblocked_2), Toast.LENGTH_LONG).show();

                                } catch (Exception e) {
                                    isUpdating = false;
                                }
                            }
                        });
                    } catch (Exception e) {
                        UCLogger.i("Unblock EXEPTION", ": " + e.toString());
                        popupMessage = application.getCachedApi().getAccount().serviceName() + " Error. Please try again later.";
                        mHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
                                    showSpinner(false);
                                } catch (Exception e) {
                                }
                            }
                        });
                        isUpdating = false;
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// END REST CALLS
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void setPopUpMessage(String message) {
        // The error title is looked up, but the two-argument form only logs and stores the
        // message.
        setPopUpMessage(message, getTxt(R.string.dialog_title_error).toString());
    }

    public void setPopUpMessage(String message, String title) {
        UCLogger.i(TAG, "PopUp Message " + message);
        popupMessage = message;
    }

    public void updateBio(final String description) {
        // Toast.makeText here is not posted, so this method must be called on the UI thread.
        Toast.makeText(UberSocialBaseActivity.this, getTxt(R.string.info_updating_profile), Toast.LENGTH_SHORT).show();

        showSpinner(true);
        // No isUpdating guard is checked first, but the flag is cleared on this thread when the
        // work ends.
        new Thread(new Runnable() {
            public void run() {
                try {
                    application.getCachedApi().getTwitterApi().updateBio(description);
                    mHandler.post(new Runnable() {
                        public void run() {

                            // The nested post delays hiding the spinner and showing tweets by one
                            // more pass through the UI message queue.
                            mHandler.post(new Runnable() {
                                public void run() {

                                    showSpinner(false);
                                    showTweets(true);

                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    UCLogger.i(TAG, ": " + e.toString());
                    // Called on the worker thread; it only logs and stores the message, and the
                    // dialog itself is posted.
                    setPopUpMessage(getTxt(R.string.alert_profile_update_failed).toString());
                    mHandler.post(new Runnable() {
                        public void run() {
                            CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
                            showSpinner(false);
                        }
                    });
                    e.printStackTrace();
                }
                // Runs after both the success and the failure path, while the posted UI work may
                // still be pending.
                isUpdating = false;
            }
        }).start();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the action-bar home button and item id 0 close the screen.
        if (item.getItemId() == android.R.id.home || item.getItemId() == 0) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateTweets() {
    }


    /**
     * errorView is cast to TextView, so the view passed in must be a TextView. It slides open over
     * 500 ms, stays for 5000 ms, then collapses over 500 ms and becomes GONE. A null view only
     * logs.
     */
    public void showError(String msg, View errorView) {
        UCLogger.i(TAG, "Show error.");

        if (errorView == null) {
            UCLogger.i(TAG, "Error no error view component found");

        } else {
            final TextView errorHolder = (TextView) errorView;
            errorHolder.setText(msg);
            // OAuth failures replace the raw text with the authentication-failed string and post a
            // dialog offering to re-authenticate.
            if (msg.contains("Could not authenticate with OAuth")) {
                errorHolder.setText(R.string.alert_authentication_failed);
                mHandler.post(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(UberSocialBaseActivity.this)
                                .setIcon(R.drawable.alerticon)
                                .setMessage("Authentication token expired. Please re-authenticate your Twitter account.")
                                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The intent action carries the default account's
                                        // username. Request code 999 identifies the result in
                                        // onActivityResult.
                                        Intent i = new Intent(UberSocialBaseActivity.this, RequestTokenActivity.class);
                                        i.setAction(application.getCachedApi().getDefaultAccount().getUsername());
                                        startActivityForResult(i, 999);

                                    }
                                }).show();
                    }
                });

            }
            errorHolder.setVisibility(View.VISIBLE);
            // Only the vertical scale changes, from 0 to 1, so the bar grows downward while its
            // width stays the same.
            ScaleAnimation scale = new ScaleAnimation((float) 1.0, (float) 1.0, (float) 0.0, (float) 1.0);
            scale.setDuration(500);
            errorHolder.setAnimation(scale);
            errorHolder.startAnimation(scale);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScaleAnimation scale = new ScaleAnimation((float) 1.0, (float) 1.0, (float) 1.0, (float) 0.0);
                    scale.setDuration(500);
                    errorHolder.setAnimation(scale);
                    errorHolder.startAnimation(scale);
                    // The listener is attached just after the animation starts but before it ends,
                    // so onAnimationEnd still fires and hides the bar.
                    scale.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            errorHolder.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });

                }
            }, 5000);
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case DIALOG_ERROR: {
                // The dialog text comes from popupMessage at the time it is created, so callers
                // set that field first.
                dialog = DialogFactory.createErrorDialog(this, popupMessage, "Error");
                break;
            }
            default:
                // Ids not handled here, including DIALOG_REAUTHORIZE and
                // DIALOG_CONNECTION_TIMEDOUT, go to the superclass.
                return super.onCreateDialog(id);

        }
        return dialog;
    }

    protected void showApiSwitchDialog() {
        // Not cancelable and with a single button, so the only way out is the restart in onClick.
        Dialog alert_dialog = new AlertDialog.Builder(UberSocialBaseActivity.this)
                .setIcon(R.drawable.appicon_ut)
                .setCancelable(false)
                .setTitle(R.string.info_change_restart_needed_title)
                .setMessage("Twitter has just turned off API v1.")
                .setPositiveButton(R.string.info_change_restart_restart_now, new DialogInterface.OnClickListener() {

                    // The restart alarm must be set before System.exit. AlarmManager holds the
                    // PendingIntent outside the process, so GalvibexClient launches about 1 s
                    // after the process ends. ELAPSED_REALTIME does not wake a sleeping device.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                        Intent i = new Intent(UberSocialBaseActivity.this, GalvibexClient.class);
                        AlarmManager alarmMgr;
                        alarmMgr = (AlarmManager) UberSocialBaseActivity.this.getSystemService(Context.ALARM_SERVICE);
                        alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, PendingIntent.getActivity(UberSocialBaseActivity.this.getApplicationContext(), 0, new Intent(UberSocialBaseActivity.this, GalvibexClient.class), 0));
                        System.exit(0);
                    }
                }).create();

        // Shown at once from the calling thread, so callers must be on the UI thread.
        alert_dialog.show();
    }


}
