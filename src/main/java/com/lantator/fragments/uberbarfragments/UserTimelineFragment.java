/*
 * Shows the tweets of one user, loaded in pages with an async task. A refresh asks for tweets
 * relative to the newest id in the adapter, and an append asks relative to the oldest id. The task
 * first chooses the account to make the request with: the stored account that holds a follower
 * with this screen name, or else the current account. It then calls the profile timeline API, and
 * the results are merged into the adapter.
 */
package com.lantator.fragments.uberbarfragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.lantator.activity.UberSocialBaseActivity;
import com.lantator.fragments.base.BaseTweetTimelineFragment;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.NetworkManager;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.List;

public class UserTimelineFragment extends BaseTweetTimelineFragment {

    /**
     * Restored in onCreate from the "screenname" key of the saved state or of the arguments.
     */
    private String screenname = "";
    private TweetAdapter adapter;

    public static final String EXTRA_USERNAME = "EXTRA_USERNAME";
    public static final String EXTRA_USER = "EXTRA_USER";

    private TwitterAccount mRequestAccount;
    /**
     * While true, each load looks up the request account again instead of reusing mRequestAccount.
     */
    private boolean mUpdateRequestAccount;

    private static final String TAG = "UserTimelineFragment";

    /**
     * Page size passed to both timeline calls.
     */
    private static final int MAX_TWEETS_COUNT = UberSocialBaseActivity.MAX_LOAD_MORE;

    public UserTimelineFragment() {
    }

    public UserTimelineFragment(final TwitterAccount account, final String screenname) {

        super();

        this.account = account;

        this.screenname = screenname;

        mUpdateRequestAccount = true;

        UCLogger.i(TAG,"ACCOUNT: " + (account != null ? account.getUsername() : "")
                + " , SCREENNAME: " + (TextUtils.isEmpty(screenname) ? "" : screenname));
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        // A null screen name is not saved, so after recreation getString returns null and loads
        // stop at the null check in doInBackground.
        if (screenname != null) {

            outState.putString("screenname", screenname);
        }
    }

    @Override
    protected void showContent() {

        // updateContent has an empty body, so showing the content starts no load.
        updateContent();
    }

    @Override
    public void updateContent() {

    }

    @Override
    protected void setUpListAdapter() {

        // The adapter is kept across calls, so tweets already loaded survive view recreation and a
        // load starts only while it is empty.
        if (adapter == null) {

            adapter = new TweetAdapter(getActivity(), tweetlists, true);
        }

        setListAdapter(adapter);

        if (adapter.getCount() == 0) {

            onRefresh(false);

            showProgressBar();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments.
        final Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();

        handleArgs(arguments);
    }

    private void handleArgs(final Bundle args) {

        if (args != null) {

            screenname = args.getString("screenname");

            mUpdateRequestAccount = true;
        }
    }

    @Override
    public void onRefresh(final boolean forAppending) {

        super.onRefresh(forAppending);

        // Both ids are null while the adapter is empty and then become 0 below, so the first load
        // sends 0 as its anchor.
        Long oldestId = adapter.getOldestId();
        Long newestId = adapter.getNewestId();

        if (oldestId == null) { oldestId = 0L; }

        if (newestId == null) { newestId = 0L; }

        UCLogger.i(TAG, "USERNAME FOR UPDATE: " + (screenname != null ? screenname : ""));

        // doInBackground reads these by position: name, anchor id, then the append flag.
        new UpdateContentAsyncTask().execute(screenname, forAppending ? oldestId : newestId, forAppending);
    }

    private class UpdateContentAsyncTask extends AsyncTask<Object, Void, List<Tweet>> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected List<Tweet> doInBackground(final Object... params) {

            List<Tweet> result = null;

            try {

                final String username;

                if (params[0] != null) {

                    username = params[0].toString();
                }
                else {

                    // A null name ends the task with no result; onPostExecute then only clears the
                    // progress UI.
                    return null;
                }

                if (mUpdateRequestAccount || mRequestAccount == null) {

                    mRequestAccount = twApiPlus.getAccount();

                    if (!TextUtils.isEmpty(username)) {

                        final List<User> followersList = twApiPlus.DBgetFollowers();

                        if (followersList != null) {

                            for (final User follower : followersList) {

                                // The first stored follower with an owning account id above 0
                                // whose screen name matches, ignoring case, chooses the account;
                                // if there is no match the current account stays.
                                if (follower != null && follower.belongsToAccountId() > 0 &&
                                        !TextUtils.isEmpty(follower.getScreenName()) && follower.getScreenName().equalsIgnoreCase(username)) {

                                    mRequestAccount = twApiPlus.getAccountsByAccountId(follower.belongsToAccountId());

                                    break;
                                }
                            }
                        }
                    }
                }

                final long statusId = (Long) params[1];

                final boolean belowStatus = (Boolean) params[2];

                // Appending fetches tweets older than the oldest id; otherwise the newest id is
                // the anchor.
                if (belowStatus) {

                    result = twApiPlus
                            .getTwitterApi()
                            .getUserTimelineBeforeProfile(mRequestAccount, username, MAX_TWEETS_COUNT, statusId);

                } else {

                    result = twApiPlus
                            .getTwitterApi()
                            .getUserTimelineforProfile(mRequestAccount, username, MAX_TWEETS_COUNT, statusId);
                }
            } catch (final Exception e) {

                e.printStackTrace();

                // Any failure leaves result null; the error is broadcast only while the fragment
                // is still attached.
                if (getActivity() != null) {

                    NetworkManager.broadcastError(UserTimelineFragment.this, e, getActivity());
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final List<Tweet> result) {

            super.onPostExecute(result);

            if (result != null) {

                // A null result adds nothing, but the progress bar is hidden and the
                // pull-to-refresh finished in every case.
                adapter.addThreadedList(result);
                adapter.notifyDataSetChanged();
            }

            hideProgressBar();

            getPullToRefreshListView().onRefreshComplete();

        }
    }
}
