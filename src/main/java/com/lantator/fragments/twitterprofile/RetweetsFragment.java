/*
 * Shows the retweets timeline on a profile in a pull-to-refresh list, but only when the hosting
 * UberSocialProfile activity reports the account as the user's own. Otherwise it shows an
 * unsupported-feature message and disables pulling. A full refresh resets page to 1, cancels any
 * unfinished FillBufferAsyncTask and starts a new one that replaces the adapter contents. An
 * append starts a LoadMoreTweetsAsyncTask that adds rows to the existing ones. Both tasks fetch on
 * a background thread through twApiPlus and stop early when owner.get() yields no fragment. isMe
 * is set in onAttach and user in onCreate, and setUpListAdapter and onRefresh read both.
 */
package com.lantator.fragments.twitterprofile;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;

import com.lantator.R;
import com.lantator.UberSocialProfile;
import com.lantator.activity.UberSocialBaseActivity;
import com.lantator.async.AbsAsyncTask;
import com.lantator.async.LoadMoreResult;
import com.lantator.fragments.base.BaseTweetTimelineFragment;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.User;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.ui.adapter.FavoritesAdapter;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.ArrayList;
import java.util.List;

public class RetweetsFragment extends BaseTweetTimelineFragment {

    public static final String TAG = RetweetsFragment.class.getName();
    private static final int MAX_TWEETS_COUNT = UberSocialBaseActivity.MAX_LOAD_MORE;
    /**
     * Set only through setListAdapter, which casts whatever adapter is installed; both tasks read
     * and change it when they complete.
     */
    private TweetAdapter adapter;

    private LoadMoreTweetsAsyncTask loadingMoreAsyncTask;
    private FillBufferAsyncTask updateAsyncTask;
    /**
     * One-based page number sent to the tasks. Each full refresh resets it to 1, and a successful
     * fill increments it, so the next append passes page 2 to getRetweeted_by_user.
     */
    public int page = 1;
    private User user;
    /**
     * Chooses the API endpoint used by both tasks and whether the list is usable at all; it stays
     * false unless the fragment is attached to an UberSocialProfile.
     */
    private boolean isMe = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof UberSocialProfile) {
            isMe = ((UberSocialProfile) activity).isMyAccount();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the user that newInstance stored under the "user" key; there is no saved-state
        // fallback here.
        user = getArguments().getParcelable("user");
        loadingMoreAsyncTask = new LoadMoreTweetsAsyncTask(this);
    }

    @Override
    protected void setUpListAdapter() {
        // For another person's account no adapter is installed, so adapter stays null and the fill
        // task's result handling skips the list update.
        if (!isMe) {
            setEmptyText(getSherlockActivity().getString(R.string.twitter_unsupported_sunctionality));
            showEmptyViews();
            hideRetryButton();
        } else {
            if (adapter == null) {
                // A new, empty FavoritesAdapter with initial capacity 10; setListAdapter stores it
                // in adapter, so later calls reuse it instead of building a new one.
                FavoritesAdapter rAdapter = new FavoritesAdapter(getActivity(), user.screenName, new ArrayList<Tweet>(
                        10), false);

                rAdapter.setmImageFetcher(mImageFetcher);
                setListAdapter(rAdapter);
                tweetlists.clear();
                setEmptyText(R.string.no_tweets);
            } else {
                setListAdapter(adapter);
            }
        }
    }

    @Override
    protected void showContent() {
        onRefresh(false);

    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when an adapter exists but holds no rows, so coming back to a filled list
        // does not fetch again.
        if (adapter != null && adapter.getCount() == 0) {
            showContent();
        }
    }

    @Override
    public void onRefresh(boolean isAppending) {
        super.onRefresh(isAppending);

        if (user != null) {
            if (isAppending) {
                // A fresh task is needed for every append because an Android AsyncTask instance
                // can be executed only once.
                loadingMoreAsyncTask = new LoadMoreTweetsAsyncTask(this);
                // For the own account the task pages by the oldest shown tweet id instead; page is
                // used only on the other branch.
                LoadMoreTweetsAsyncTask.Params p = new LoadMoreTweetsAsyncTask.Params(page, user.screenName);
                loadingMoreAsyncTask.execute(p);
            } else {
                page = 1;
                // Cancels an unfinished earlier fill so its result cannot clear the adapter after
                // the newer one has filled it.
                if (updateAsyncTask != null && updateAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                    updateAsyncTask.cancel(true);
                }
                
                updateAsyncTask = new FillBufferAsyncTask(this);
                // Arguments travel as Object varargs, screen name first and Integer page second;
                // doInBackground casts them in that order.
                updateAsyncTask.execute(user.screenName, page);
            }
        }

    }

    @Override
    protected boolean usesTabnameView() {
        return false;
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        // The cast throws ClassCastException for any adapter that is not a TweetAdapter.
        this.adapter = (TweetAdapter) adapter;
    }

    @Override
    public String getCaption() {
        // Returns an empty caption while detached, because getText needs the fragment to be
        // attached to an activity.
        return getActivity() == null ? "" : getText(R.string.menu_retweets).toString();
    }

    @Override
    protected boolean isUnreadMarksEnabled() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!isMe) {
            setEmptyText(R.string.twitter_unsupported_sunctionality);
            showEmptyViews();
            hideRetryButton();
            // Disables both pull directions so a non-own profile cannot start onRefresh from the
            // list.
            getPullToRefreshListView().setPullDownEnabled(false);
            getPullToRefreshListView().setPullUpEnabled(false);
        } else {
            setEmptyText(R.string.no_retweets);
        }
    }

    public static Fragment newInstance(User user) {
        RetweetsFragment fragment = new RetweetsFragment();

        Bundle args = new Bundle();
        args.putParcelable("user", user);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Loads the first batch and replaces everything in the adapter with it.
     */
    private static class FillBufferAsyncTask extends
            AbsAsyncTask<RetweetsFragment, Object, Void, LoadMoreResult<List<Tweet>>> {

        public FillBufferAsyncTask(RetweetsFragment owner) {
            super(owner);
        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Object... params) {
            // Both parameters are required; any failure while reading them returns null, which
            // onSafePostExecute shows as the protected-timeline message.
            if (params == null || params.length == 0) {
                return null;
            }
            LoadMoreResult<List<Tweet>> result;
            final RetweetsFragment fragment = owner.get();
            if (fragment == null) {
                return null;
            }
            List<Tweet> newtweets = null;
            String username;
            int page;
            try {
                username = params[0].toString();
                page = (Integer) params[1];
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                UCLogger.i(TAG, "Loading favorites page  " + page);
                if (fragment.isMe) {
                    // For the own account it passes 0L for both id arguments; page and username
                    // are used only on the other branch.
                    newtweets = fragment.twApiPlus.getTwitterApi()
                            .getRetweets_of_me(fragment.twApiPlus.getTwitterApi().getAccount(), 0L, 0L);
                } else {
                    newtweets = fragment.twApiPlus.getTwitterApi().getRetweeted_by_user(page, username);
                }
                result = new LoadMoreResult<List<Tweet>>(newtweets);

            } catch (TwitterException e) {
                // NOT_FOUND returns null, which shows the protected-timeline message; any other
                // reason is broadcast and wrapped in a failed result.
                switch (e.getReason()) {
                case TwitterException.NOT_FOUND:
                    return null;
                default:
                    NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                    result = new LoadMoreResult<List<Tweet>>(e);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Only an exception whose text exactly matches this message is treated like
                // NOT_FOUND; every other exception is broadcast.
                if (e.toString().equals("Connection failed. Please try again.")) {
                    return null;
                } else {
                    NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                    result = new LoadMoreResult<List<Tweet>>(e);
                }
            }
            return result;
        }

        @Override
        protected void onSafePostExecute(RetweetsFragment owner, LoadMoreResult<List<Tweet>> result) {
            super.onSafePostExecute(owner, result);
            owner.getPullToRefreshListView().onRefreshComplete();

            // A null result means the owner was missing, the arguments were bad, the timeline was
            // NOT_FOUND or the connection failed; all of these show the same message with retry
            // hidden.
            if (result == null) {
                owner.showEmptyViews();
                owner.setEmptyText(R.string.profile_timeline_protected);
                owner.hideRetryButton();

            } else if (owner.adapter != null) {
                // Clearing first makes the fill a replacement, not a merge.
                owner.adapter.clear();
                if (result != null && result.isSuccess() && result.result != null) {
                    owner.adapter.addThreadedList(result.result);
                    // Incremented only on success, so after a failed fill the next append asks for
                    // the same page again.
                    owner.page++;
                    owner.adapter.notifyDataSetChanged();
                    if (result.result.isEmpty()) {
                        owner.showEmptyViews();
                    }
                } else {
                    owner.adapter.notifyDataSetChanged();
                    owner.showEmptyViews();
                }
            }
        }

        @Override
        protected void onSafeCancell(RetweetsFragment owner) {
            super.onSafeCancell(owner);
            owner.getPullToRefreshListView().onRefreshComplete();
        }

        @Override
        protected boolean needShowProgress() {
            // A spinner is shown only while the list is empty; refreshing a filled list relies on
            // the pull indicator.
            return owner.get() != null && isAdapterEmpty(owner.get().getTweetAdapter());
        }
    }

    private static class LoadMoreTweetsAsyncTask extends
            AbsAsyncTask<RetweetsFragment, LoadMoreTweetsAsyncTask.Params, Void, LoadMoreResult<List<Tweet>>> {

        private static class Params {
            final long page;
            final String screenName;

            public Params(long page, String screenName) {
                this.page = page;
                this.screenName = screenName;
            }
        }

        public LoadMoreTweetsAsyncTask(RetweetsFragment owner) {
            super(owner);
        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Params... params) {
            final RetweetsFragment fragment = owner.get();
            if (fragment == null) {
                return null;
            }
            LoadMoreResult<List<Tweet>> result = null;
            try {
                if (params == null || params.length == 0) {
                    return null;
                }

                List<Tweet> tweets = null;
                if (fragment.isMe) {
                    // Older than the last row shown: oldest id 1000 asks for max_id 999.
                    Long oldestId = fragment.adapter.getOldestId();
                    tweets = fragment.twApiPlus.getTwitterApi()
                            .getRetweets_of_me(fragment.twApiPlus.getTwitterApi().getAccount(), 0L, oldestId != null ? oldestId - 1 : 0L);
                } else {
                    tweets = fragment.twApiPlus.getTwitterApi().getRetweeted_by_user(params[0].page,
                            params[0].screenName);
                }
                result = new LoadMoreResult<List<Tweet>>(tweets);
            } catch (Exception e) {
                // Every failure is broadcast and wrapped, so onSafePostExecute receives a non-null
                // result unless the owner or parameters were missing.
                NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                result = new LoadMoreResult<List<Tweet>>(e);
            }
            return result;
        }

        @Override
        protected void onSafePostExecute(RetweetsFragment owner, LoadMoreResult<List<Tweet>> result) {
            super.onSafePostExecute(owner, result);
            owner.getPullToRefreshListView().onRefreshComplete();

            // Successful rows are appended without clearing; a null or failed result only ends the
            // pull indicator.
            if (result != null && result.isSuccess()) {
                owner.adapter.addThreadedList(result.result);
                owner.adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onSafeCancell(RetweetsFragment owner) {
            super.onSafeCancell(owner);
            // Guards against a missing owner or list view and logs a warning in that case instead
            // of ending the refresh.
            if (owner != null && owner.getPullToRefreshListView() != null) {
                owner.getPullToRefreshListView().onRefreshComplete();
            } else {
                UCLogger.w(TAG, "owner or PullToRefreshListView is null!");
            }
        }

        @Override
        protected boolean needShowProgress() {
            return owner.get() != null && isAdapterEmpty(owner.get().getTweetAdapter());
        }
    }

}
