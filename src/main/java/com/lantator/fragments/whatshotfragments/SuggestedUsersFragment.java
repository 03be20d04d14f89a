/*
 * Fetches the "staff-picks" suggested users on a background task and shows them in a list with a
 * custom rule for showing the list, empty view and progress bar, and lets callers follow or
 * unfollow a user through two more background tasks. The load task is kept in loadTask, and its
 * status drives isLoading() and so setListShown(). Every task reaches the fragment through
 * owner.get() and gives up when that returns null. Follow and unfollow first read the relationship
 * into a Bundle, then change it on the network, then show a toast on the UI side. Only a
 * successful unfollow or a new follow schedules a delayed local broadcast asking timelines to
 * update.
 */
package com.lantator.fragments.whatshotfragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.UberSocialApplication;
import com.lantator.async.AbsAsyncTask;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.dialog.AccountDialog;
import com.lantator.fragments.base.BaseTimelineFragment;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.User;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.legacytasks.base.UIInteractionListener;
import com.lantator.ui.adapter.SuggestedUsersAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows Twitter's suggested users ("staff-picks") and lets the user follow or unfollow them.
 */
public class SuggestedUsersFragment extends BaseTimelineFragment {
	private final String TAG = "SuggestedUsersFragment";
    /**
     * Created by setUpListAdapter(); while it is null, as before the first load, isLoading()
     * reports false.
     */
    private LoadSuggestedUsersTask loadTask;
    /**
     * Created with the fragment, so it posts to the thread that built the fragment; used only to
     * delay the update broadcast.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by the two-argument constructor and then overwritten in onAttach() from the host
     * activity, so it is set again whenever the fragment attaches.
     */
    private UberSocialApplication application;

    public SuggestedUsersFragment() {
    }

    public SuggestedUsersFragment(final UberSocialApplication application, UIInteractionListener listener) {
        this.application = application;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance across configuration changes, so loadTask and running tasks keep
        // referring to the same fragment.
        setRetainInstance(true);
        getListView().setBackgroundColor(Color.BLACK);
        // A cache color hint equal to the solid background lets the ListView draw its scroll fade
        // against black.
        getListView().setCacheColorHint(Color.BLACK);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        application = (UberSocialApplication) activity.getApplication();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /*
     * Overrides method and changes logic for handling progress bar and EmptyHolder view.
     * The empty holder is shown only when there are no items and nothing is loading;
     * the progress bar is shown while loading.
     */

    @Override
    public void setListShown(boolean shown) {
        final ListView list = getListView();
        // Counts the adapter rows; before any adapter is set this is zero.
        final boolean hasItems = list.getCount() > 0;
        // Example: shown is true, no rows and the task is running, so the list is gone, the empty
        // holder is gone and the progress bar shows; once the task finishes with zero users the
        // empty holder becomes visible.
        list.setVisibility((shown && hasItems) ? View.VISIBLE : View.GONE);
        mEmptyHolder.setVisibility((!hasItems && !isLoading()) ? View.VISIBLE : View.GONE);

        if (shown && isLoading()) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
    }

    private boolean isLoading() {
        // A task that is PENDING or RUNNING counts as loading.
        return loadTask != null && (loadTask.getStatus() != AsyncTask.Status.FINISHED);
    }

    @Override
    protected void setUpListAdapter() {
        // Pull-to-refresh is turned off, so this is the only place that starts a load.
        getPullToRefreshListView().setPullEnabled(false);
        // An AsyncTask can run only once, so a fresh task is built on each call.
        loadTask = new LoadSuggestedUsersTask(this);
        loadTask.execute();
    }

    @Override
    protected void showContent() {
    }

    @Override
    public void updateContent() {
    }

    @Override
    public String getCaption() {
        // getText needs an attached activity, so an empty caption is returned before attach or
        // after detach.
        return getActivity() == null ? "" : getText(R.string.title_suggestedUsers).toString();
    }

    /**
     * Starts follower users task.
     *
     * @param username username
     * @param userId   user id
     */
    public void follow(String username, long userId, final AccountDialog.AccountDialogCallbackListener unfollowDialogListener) {
        // Show the dialog only if there are more than one account
        if (application.getCachedApi().getAccounts().size() > 1) {
            // With several accounts the user picks one first; if the fragment has no activity,
            // nothing happens at all, neither the callback nor the follow.
            if (this.getActivity() != null) {
                AccountDialog dialog = new AccountDialog(getActivity()) {
                    @Override
                    public void onSelectListener(int account_id) {
                        // The dialog hands back an account id, which is turned into an order id
                        // before it becomes the active account for the follow.
                        application.getCachedApi().setAccountById(application.getCachedApi().getAccountOrderIdFromAccountId(account_id));
                        // onSuccess runs before the task starts, so it marks that the follow
                        // began, not that it worked.
                        unfollowDialogListener.onSuccess();
                        // The id goes in as a String because the task's parameter type is String.
                        new FollowAsyncTask(SuggestedUsersFragment.this).execute(username, String.valueOf(userId));
                        dismiss();
                    }
                };
                dialog.show();
            }
        } else {
            // With one account or none, the follow runs at once with the current account.
            unfollowDialogListener.onSuccess();
            new FollowAsyncTask(this).execute(username, String.valueOf(userId));
        }
    }

    /**
     * Starts unfollow user task.
     *
     * @param username username
     * @param userId   user id
     */
    public void unfollow(String username, long userId) {
        // Always uses the currently active account, with no account choice.
        new UnfolowAsyncTask(this).execute(username, String.valueOf(userId));
    }

    void sendUpdateBroadcast() {
        // Waits 2 * 1000 = 2000 ms; by then the fragment may be detached, so getActivity() can be
        // null and the resulting exception is caught and only logged.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    final Intent intent = new Intent();
                    intent.setAction(GalvibexClient.UBERSOCIAL_UPDATE_TIMELINE);
                    // LocalBroadcastManager delivers the intent only to receivers registered in
                    // this app's process.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                } catch (Exception e) {
                    UCLogger.i(TAG, "Switched on/off very fast? View was not visible any more");
                }
            }
        }, 2 * 1000);
    }

    /**
     * Loads suggested users.
     */
    private static class LoadSuggestedUsersTask extends AbsAsyncTask<SuggestedUsersFragment, Void, Void, List<User>> {
        private static final String BUNDLE_USERNAME = "username";

        public LoadSuggestedUsersTask(SuggestedUsersFragment owner) {
            super(owner);
        }

        @Override
        protected void onSafePreExecute(SuggestedUsersFragment owner) {
            super.onSafePreExecute(owner);
        }

        @Override
        protected List<User> doInBackground(Void... args) {
            List<User> suggestedUsers = null;
            // A missing fragment yields null, which makes onSafePostExecute leave the list
            // untouched.
            final SuggestedUsersFragment fragment = owner.get();
            if (fragment == null) {
                return null;
            }
            try {
                // "staff-picks" is the suggestion category requested from the API.
                suggestedUsers = fragment.twApiPlus.getTwitterApi().getSuggestedUsers("staff-picks");
                if (suggestedUsers == null) {
                    // An empty list instead of null still lets post-execute install an adapter, so
                    // the empty holder can appear.
                    suggestedUsers =  new ArrayList<User>(0);
                }
            } catch (Exception e) {
				UCLogger.i("SuggestedUsers EXCEPTION" , ": " + e.toString());
				e.printStackTrace();
                NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                // Null marks failure; the error has already been broadcast above.
                suggestedUsers = null;
            }
            return suggestedUsers;
        }

        @Override
        protected void onSafePostExecute(SuggestedUsersFragment owner, List<User> results) {
            super.onSafePostExecute(owner, results);
            if (results != null) {
                // The adapter is replaced only when results exist and the fragment is still
                // attached.
                if(owner.getActivity()!=null)
                {
	                final SuggestedUsersAdapter adapter = new SuggestedUsersAdapter(owner, results);
	                owner.setListAdapter(adapter);
                }
            }
        }
    }

    private static class UnfolowAsyncTask extends BaseAsyncTask<String, Bundle> {
        private static final String BUNDLE_USERNAME = "username";

        public UnfolowAsyncTask(SuggestedUsersFragment owner) {
            super(owner);
        }

        @Override
        protected void onSafePreExecute(SuggestedUsersFragment owner) {
            super.onSafePreExecute(owner);
            // Runs on the UI thread before the network work, so the sound plays even if the
            // unfollow fails.
            owner.theme.playUnfollowSound(owner.getActivity());
        }

        @Override
        protected Bundle doInBackground(String... params) {
            Bundle res = null;
            final SuggestedUsersFragment fragment = owner.get();
            if (fragment == null) {
                return null;
            }
            try {
                // params[0] = username, params[1] = userid
                res = getUserConnection(params[0], params[1]);
                // This local removal runs before breakFriendship, so it has already happened if
                // the network call throws.
                fragment.twApiPlus.removeAllTweetsByUsername(params[0]);
                fragment.twApiPlus.getTwitterApi().breakFriendship(params[0]);
                res.putString(BUNDLE_USERNAME, params[0]);
            } catch (final Exception e) {
				UCLogger.i("UnFollowTask EXCEPTION" , ": " + e.toString());
				e.printStackTrace();
                NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                // Null makes onSafePostExecute show the error toast instead of the success
                // message.
                res = null;
            }
            return res;
        }

        @Override
        protected void onSafePostExecute(SuggestedUsersFragment owner, Bundle res) {
            super.onSafePostExecute(owner, res);
            if (res != null) {
                // The helper can return null, in which case no success toast is shown but the
                // broadcast is still sent.
                final CharSequence infoMsg = CrashAvoidanceHelper.getText(owner, R.string.info_unfollow);
                if (infoMsg != null) {
                    // Example: the info_unfollow text, a space, the username and a full stop, such
                    // as "<text> alice.".
                    super.showToast(infoMsg.toString() + " " + res.getString(BUNDLE_USERNAME) + ".");
                }
                owner.sendUpdateBroadcast();
            } else {
                super.showToast("Some error occured while following!");
            }
        }
    }

    private static class FollowAsyncTask extends BaseAsyncTask<String, Bundle> {
        private static final String BUNDLE_USER = "user";

        public FollowAsyncTask(SuggestedUsersFragment owner) {
            super(owner);
        }

        @Override
        protected void onSafePreExecute(SuggestedUsersFragment owner) {
            super.onSafePreExecute(owner);
            owner.theme.playFollowSound(owner.getActivity());
        }

        @Override
        protected Bundle doInBackground(String... params) {
            Bundle res = null;
            String username = params[0];
            final SuggestedUsersFragment fragment = owner.get();
            if (fragment == null) {
                return null;
            }
            try {
                // The relationship bundle doubles as the result carrier; the befriended User is
                // added to it under BUNDLE_USER.
                res = getUserConnection(username, params[1]);
                User friend = fragment.twApiPlus.getTwitterApi().befriend(username);
                res.putParcelable(BUNDLE_USER, friend);
            } catch (final Exception e) {
                e.printStackTrace();
                NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                res = null;
            }
            return res;
        }

        @Override
        protected void onSafePostExecute(SuggestedUsersFragment owner, Bundle res) {
            super.onSafePostExecute(owner, res);
            if (res == null) {
                super.showToast("Some error occured while following!");
            } else {
                final User followUser = (User) res.getParcelable(BUNDLE_USER);
                // User already followed
                if (followUser.name == null) {
                    final CharSequence retVal = CrashAvoidanceHelper.getText(owner, R.string.suggested_users_already_follwing);
                    if (retVal != null) {
                        // replaceAll swaps every "%s" in the resource text for the screen name,
                        // such as "%s" becoming "bob".
                        super.showToast(retVal.toString().replaceAll("%s", followUser.screenName));
                    }
                } else {
                    final CharSequence infoMsg = CrashAvoidanceHelper.getText(owner, R.string.info_now_following);
                    if (infoMsg != null) {
                        super.showToast(infoMsg + " " + followUser.screenName);
                    }
                    // Only a new follow triggers the delayed timeline update.
                    owner.sendUpdateBroadcast();
                }
            }
        }
    }

    /**
     * Shares the relationship lookup and toast helpers between the follow and unfollow tasks; the
     * progress type is Void since no progress is published.
     */
    private static abstract class BaseAsyncTask<Params, Result> extends AbsAsyncTask<SuggestedUsersFragment, Params, Void, Result> {
        protected static final String BUNDLE_IS_BLOCKED = "is_blocked";
        protected static final String BUNDLE_IS_FOLLOWING = "is_following";

        public BaseAsyncTask(SuggestedUsersFragment owner) {
            super(owner);
        }

        /**
         * Checks the passed user relationship with the current logged in user/account.
         *
         * @param userscreenname screen name
         * @param userId         user id
         * @return bundle containing the user relationship
         */
        protected Bundle getUserConnection(String userscreenname, String userId) {
            Bundle retVal = null;
            // When the fragment is gone, Bundle.EMPTY is returned instead of a filled bundle.
            if (owner.get() != null) {
                final TwitterApiPlus twApiPlus = owner.get().twApiPlus;
                final TwitterApiWrapper twApi = twApiPlus.getTwitterApi();
                final String username = twApiPlus.getAccount().getUsername();
                retVal = new Bundle();
                // is_blocked holds a boolean and is_following holds the int that isFriendship
                // returns for the active account's username and the target screen name.
                retVal.putBoolean(BUNDLE_IS_BLOCKED, twApi.isBlocked(userId, userscreenname));
                retVal.putInt(BUNDLE_IS_FOLLOWING, twApi.isFriendship(username, userscreenname));
            }
            return retVal != null ? retVal : Bundle.EMPTY;
        }

        protected void showToast(String str) {
            // The toast is skipped when the fragment or its activity is gone, so tasks finishing
            // after detach do not touch the UI.
            if (owner.get() != null && owner.get().getActivity() != null) {
                CrashAvoidanceHelper.showToast(owner.get().getActivity(), str);
            }
        }

        protected String getText(int resId) {
            CharSequence retVal = null;
            if (owner.get() != null && owner.get().getActivity() != null) {
                retVal = owner.get().getActivity().getText(resId);
            }
            // Returns "" instead of null when detached or when no text is found.
            return retVal != null ? retVal.toString() : "";
        }
    }

}
