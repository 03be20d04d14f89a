/*
 * Shows the current account's pending incoming follower requests in a list and lets the user
 * accept or deny each one. Loading, accepting and denying each run as an AsyncTask whose
 * onPreExecute calls preTwitterRequest. That method sets the shared Twitter API's account from the
 * account spinner and starts a 12-second watchdog that cancels the task. Loads start from onStart,
 * from spinner selection, from updateTweets and from showTweets. A successful accept or deny
 * starts a fresh load, so the list is rebuilt from the server rather than edited in place. Request
 * errors, a null result and cancellation all set a popup message and show DIALOG_ERROR.
 */
package com.lantator.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialProfile;
import com.lantator.dialog.AccountDialog;
import com.lantator.helper.ActivityHelper;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.ThemeHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.ui.ImageCache;
import com.lantator.ui.widgets.AccountSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Followers request activity
 **/
public class FollowerRequests extends UberSocialBaseListActivity {
    /**
     * Log tag for the UCLogger calls in onCreateDialog and in the tasks' onCancelled methods.
     */
    static final String TAG = "FollowerRequests";

    // Dialog identifiers
    static final int DIALOG_MY_PROFILES = 704;

    protected LayoutInflater mInflater;
    TextView emptyTextView;
    ProgressBar progressbar;
    /**
     * Avatar edge in pixels, computed once in onCreate and passed to ImageCache.getImage for every
     * row.
     */
    int avatar_image_size;
    /**
     * Source of the account for every request: preTwitterRequest reads its selected account before
     * each task runs.
     */
    protected AccountSpinner accountSpinnerView;  

    private static final int MY_PROFILES = 13;

    private void setEmptyTextView (TextView emptyTextView)
    {
		this.emptyTextView = emptyTextView;
	}	

    private TextView getEmptyTextView ()
    {
    	return  emptyTextView;
	}	
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Get avatar image size
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 48 dp to pixels, and the added 0.5 rounds to nearest before the int cast
        // truncates; at density 1.5 this gives 48 * 1.5 + 0.5 = 72.5, stored as 72.
        avatar_image_size = (int) (48 * scale + 0.5f);

        // Must run before onStart, which calls accountSpinnerView.updateAccounts and would
        // otherwise see a null field.
        assignLayout();
    }

    public void assignLayout() {
        setContentView(R.layout.main_followers_requests);
        ThemeHelper.ActionBarStyling(application, this, R.string.menu_follower_requests,
                getSupportActionBar(), true);
        setEmptyTextView((TextView) findViewById(R.id.empty));
        getEmptyTextView().setText(R.string.info_no_pending_requests);
        progressbar = (ProgressBar) findViewById(R.id.progress);
        activityText = (TextView) findViewById(R.id.progresstext);
        accountSpinnerView = (AccountSpinner) findViewById(R.id.account_spinner);
        // Each spinner selection starts a new load; preTwitterRequest reads the spinner, so that
        // load uses the account just picked.
        accountSpinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int itemPos, long itemId) {
                new ShowFollowerRequestsTask().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // With this set, the ListView shows the "no pending requests" text in place of rows
        // whenever its adapter holds no users.
        getListView().setEmptyView(getEmptyTextView());
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemPos,
                                    long itemId) {
                try {
                    // The cast holds because every adapter set here is a UsersAdapter, whose items
                    // are User objects; any exception, including one from the API lookup below, is
                    // printed and the click does nothing else.
                    current_username = ((User)getListView().getAdapter().getItem(itemPos)).screenName;

                    // The profile opens for the API's current account, which the last
                    // preTwitterRequest set from the spinner.
                    ActivityHelper.showProfile(FollowerRequests.this, current_username, application
                            .getCachedApi().getTwitterApi().getAccount().getAccountId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void showLoadingBar(int type, String message) {
        // Both arguments are ignored; only the progress bar's visibility changes.
        progressbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingBar() {
        progressbar.setVisibility(View.GONE);
    }

    @Override
    public void updateLoadingBarProgress(int progress) {
        progressbar.setProgress(progress);
    }

    @Override
    public void showTweets(boolean reload) {
        showSpinner(true);

        // Moves the account spinner to the account just set on the API, so the reload, which takes
        // its account from the spinner, keeps that choice.
        accountSpinnerView.setAccountByAccountId(application.getCachedApi().getTwitterApi().getAccount().getAccountId());
        new ShowFollowerRequestsTask().execute();
    }

    @Override
    public void onStart(){
        super.onStart();
        accountSpinnerView.updateAccounts();
        new ShowFollowerRequestsTask().execute();
    }

    @Override
    public void updateTweets() {
        new ShowFollowerRequestsTask().execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        UCLogger.i(TAG, "TwitterSearch.onCreateDialog: " + id);
        // The base class builds the dialog first; only when it returns null is DIALOG_MY_PROFILES
        // built here, and any other id yields null.
        Dialog dialog = super.onCreateDialog(id);

        if (dialog == null) {
            switch (id) {
                case DIALOG_MY_PROFILES:
                    dialog = new AccountDialog(this) {
                        @Override
                        public void onSelectListener(int accountNumber) {
                            // The dialog reports an account id, which is mapped to the account's
                            // position in getAccounts() before the lookup.
                            TwitterAccount acc = application.getCachedApi().getAccounts().get(
                                    application.getCachedApi().getAccountOrderIdFromAccountId(accountNumber));
                            // The API account is set before showTweets, because showTweets reads
                            // it to move the spinner.
                            application.getCachedApi().getTwitterApi().setAccount(acc);

                            showTweets(true);
                            dismiss();
                        }
                    };
                    break;
                default:
                    dialog = null;
                    break;
            }
        }

        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_MY_PROFILES:
                // Runs every time the dialog is shown, so the title is reapplied even when the
                // dialog instance is reused.
                dialog.setTitle(getTxt(R.string.dialog_complete_action_using));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds one load's User list to rows with accept and decline buttons; each
     * ShowFollowerRequestsTask result gets a new adapter.
     */
    public class UsersAdapter extends BaseAdapter {
        protected List<User> users = new ArrayList<User>();

        /**
         * Text size in dip, applied only when a row view is first inflated.
         */
        private int fontSize = 12;
        /**
         * Reassigned on every getView call, so it only ever refers to the row being bound.
         */
        protected ViewHolder holder;
        protected boolean invertColors = true;
        protected LayoutInflater mInflater;

        public UsersAdapter(List<User> users) {
            mInflater = LayoutInflater.from(FollowerRequests.this);
            this.users = users;
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            long id;
            try {
                // Rows are identified by user id; a position past the end falls back to the
                // position itself, so position 5 in a three-user list gives 5.
                id = users.get(position).id;
            } catch (IndexOutOfBoundsException e) {
                id = position;
            }
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it contains R.id.text, which marks a view inflated
            // from this row layout; any other view is replaced by a fresh inflation.
            if (convertView == null || convertView.findViewById(R.id.text) == null) {
                convertView = mInflater.inflate(R.layout.list_item_user_folowers_requests, null);
                holder = new ViewHolder();

                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.sender = ((TextView) convertView.findViewById(R.id.sender));
                holder.source = ((TextView) convertView.findViewById(R.id.source));
                holder.date = ((TextView) convertView.findViewById(R.id.date));
                holder.accept = (Button) convertView.findViewById(R.id.accept);
                holder.decline = (Button) convertView.findViewById(R.id.decline);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A null entry skips all binding and the view is returned as it is.
            User user = users.get(position);

            if (user != null) {
                // The icon's tag carries the screen name, and the click listener reads the tag
                // rather than a captured value, so a recycled icon always opens the user it
                // currently shows.
                holder.icon.setTag(user.screenName);
                holder.text.setText(user.getDescription() + "\n\nFollowers: " + user.followers_count + " / Following: " + user.friends_count + "\n" + user.website.toString());
                holder.icon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        startActivity(new Intent(FollowerRequests.this, UberSocialProfile.class).setData(Uri
                                .parse("http://twitter.com/" + view.getTag().toString())));
                    }
                });

                // Accept and decline are sent the screen name (the friend_requests URL takes it),
                // captured here so each row's buttons keep their own user.
                final String userName = user.screenName;

                holder.accept.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Each tap starts a new task. When it succeeds, the list is reloaded.
                        new AcceptFolowerUserTask(userName).execute();
                    }
                });

                holder.decline.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new DenyFolowerUserTask(userName).execute();
                    }
                });

                try {
                    // The cache path is the image cache directory plus the user's avatar hash;
                    // when getImage returns false the icon is cleared so a recycled row does not
                    // keep another user's avatar.
                    if (!ImageCache.getImage(this, holder.icon,
                            UberSocialPreferences.getImageCachePath() + user.getAvatarHash(),
                            user.getProfileImageUrl(), avatar_image_size, false, true, true)) {
                        holder.icon.setImageDrawable(null);
                    }

                    holder.sender.setText(user.getName());
                    // The date view shows the screen name, not a date.
                    holder.date.setText(user.getScreenName());
                } catch (Exception e) {
                }

            }
            return convertView;
        }

        /**
         * Holds one row's child views, stored as the row's tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView text;
            ImageView icon;
            TextView sender;
            TextView source;
            TextView date;
            Button accept;
            Button decline;
        }
    }

    /**
     * Denies one user's request. mFailed is written in doInBackground and read in onPostExecute,
     * which AsyncTask runs on the UI thread after the background work ends.
     */
    private class DenyFolowerUserTask extends AsyncTask<Void, Void, Void> {
        private final String mName;
        private boolean mFailed;

        public DenyFolowerUserTask(String name) {
            mName = name;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A TwitterException is recorded so onPostExecute shows the failure dialog; the
                // same dialog appears when the watchdog cancels the task.
                application.getCachedApi().getTwitterApi().denyFollower(mName);
            } catch (TwitterException e) {
                e.printStackTrace();
                mFailed = true;
            }
            return null;
        }

        protected void onPreExecute() {
            // Shows the spinner, points the shared API at the spinner's account and starts the
            // watchdog before doInBackground runs.
            preTwitterRequest(this);
        }

        /**
         * Runs only when the task was not cancelled; success reloads the list so the denied user
         * is no longer shown.
         */
        protected void onPostExecute(Void result) {
            showSpinner(false);
            if (mFailed) {
                setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
                CrashAvoidanceHelper.showDialog(FollowerRequests.this, DIALOG_ERROR);
            } else {
                new ShowFollowerRequestsTask().execute();
            }
        }

        /**
         * Runs in place of onPostExecute when the watchdog cancels the task, so the user gets the
         * same failure dialog as for an error.
         */
        protected void onCancelled() {
            UCLogger.i(TAG, "::DenyFolowerUserTask Cancelled");

            showSpinner(false);
            setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
            CrashAvoidanceHelper.showDialog(FollowerRequests.this, DIALOG_ERROR);
        }
    }

    /**
     * Accepts one user's request, with the same failure, cancel and reload handling as
     * DenyFolowerUserTask.
     */
    private class AcceptFolowerUserTask extends AsyncTask<Void, Void, Void> {
        private final String mName;
        private boolean mFailed;

        public AcceptFolowerUserTask(String name) {
            mName = name;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                application.getCachedApi().getTwitterApi().acceptFollower(mName);
            } catch (TwitterException e) {
                e.printStackTrace();
                mFailed = true;
            }
            return null;
        }

        protected void onPreExecute() {
            preTwitterRequest(this);
        }

        protected void onPostExecute(Void result) {
            // On success the reload drops the accepted user from the pending list.
            showSpinner(false);
            if (mFailed) {
                setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
                CrashAvoidanceHelper.showDialog(FollowerRequests.this, DIALOG_ERROR);
            } else {
                new ShowFollowerRequestsTask().execute();
            }
        }

        protected void onCancelled() {
            UCLogger.i(TAG, "::AcceptFolowerUserTask Cancelled");

            showSpinner(false);
            setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
            CrashAvoidanceHelper.showDialog(FollowerRequests.this, DIALOG_ERROR);
        }
    }

    /**
     * Must be called from onPreExecute, on the UI thread and before doInBackground, so the account
     * is set on the API that every task shares before the request is sent.
     */
    private void preTwitterRequest(final AsyncTask twitterTask) {
        showSpinner(true);
        application.getCachedApi().getTwitterApi().setAccount(accountSpinnerView.getSelectedAccount());

        //Monitor operation and cancel it if it hangs
        Thread monitorThread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(12000); // give the task 12s before we cancel it
                    // cancel(true) may interrupt the background thread; on a task that has already
                    // completed it does nothing and onCancelled is not called, so a finished task
                    // keeps its normal result.
                    twitterTask.cancel(true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        // A new watchdog thread is started for each task and is never joined.
        monitorThread.start();
    }

    private void showContent() {
        // The list and the empty text are shown together; the ListView's empty-view handling then
        // decides which one is actually visible.
        getEmptyTextView().setVisibility(View.VISIBLE);
        getListView().setVisibility(View.VISIBLE);
    }

    private void hideContent() {
        // Hidden while a load runs so rows from the previous load are not shown.
        getEmptyTextView().setVisibility(View.GONE);
        getListView().setVisibility(View.GONE);
    }

    /**
     * Fetches the incoming requests for the spinner's account and replaces the list adapter with
     * the result.
     */
    private class ShowFollowerRequestsTask extends AsyncTask<Void, Void, List<User>> {
        @Override
        protected List<User> doInBackground(Void... params) {
            // Stays null when getIncomingFriendRequests throws, and onPostExecute treats null as a
            // failure.
            List<User> friend_requests = null;
            try {
                friend_requests = application.getCachedApi().getTwitterApi().getIncomingFriendRequests();
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            return friend_requests;
        }

        protected void onPreExecute() {
            // The -1 and null are ignored by this class's showLoadingBar.
            showLoadingBar(-1, null);
            hideContent();
            preTwitterRequest(this);
        }

        protected void onPostExecute(List<User> friend_requests) {
            hideLoadingBar();
            showContent();
            // A non-null list gets a new adapter even when it is empty, in which case the empty
            // text shows.
            if (friend_requests != null) {
                getListView().setAdapter(new UsersAdapter(friend_requests));
            } else {
                setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
                CrashAvoidanceHelper.showDialog(FollowerRequests.this, DIALOG_ERROR);
            }
        }

        /**
         * When the watchdog fires, the loading bar is hidden and the previous content is shown
         * again along with the failure dialog.
         */
        protected void onCancelled() {
            UCLogger.i(TAG, "::ShowFollowerRequestsTask Cancelled");

            hideLoadingBar();
            showContent();
            setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
            CrashAvoidanceHelper.showDialog(FollowerRequests.this, DIALOG_ERROR);
        }
    }
}
