/*
 * Shows a user's tweet timeline on a profile in a pull-to-refresh list backed by a
 * FavoritesAdapter. A refresh passes the newest shown tweet id (0 when the list is empty) to
 * FillBufferAsyncTask. That task fetches up to MAX_TWEETS_COUNT tweets through
 * getUserTimelineforProfile and adds them to the adapter without clearing it. An append passes the
 * oldest shown id to LoadMoreTweetsAsyncTask, which calls getUserTimelineBeforeProfile. Each
 * refresh or append first cancels the unfinished task of the same kind, and onStop cancels both;
 * user is kept in the arguments and also written to the saved state.
 */
package com.lantator.fragments.twitterprofile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;

import com.lantator.R;
import com.lantator.activity.UberSocialBaseActivity;
import com.lantator.async.AbsAsyncTask;
import com.lantator.async.LoadMoreResult;
import com.lantator.fragments.base.BaseTweetTimelineFragment;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.User;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.ui.adapter.FavoritesAdapter;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.List;

public class TweetFragment extends BaseTweetTimelineFragment {

    /**
     * Used as the tweet count for both the refresh fetch and the load-more fetch.
     */
    private static final int MAX_TWEETS_COUNT = UberSocialBaseActivity.MAX_LOAD_MORE;
    public static final String TAG = TweetFragment.class.getName();
    private TweetAdapter adapter;

    private LoadMoreTweetsAsyncTask loadingMoreAsyncTask;
    private FillBufferAsyncTask updateAsyncTask;
    public int page = 1;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            user = savedInstanceState.getParcelable("user");
        }
        // The arguments written by newInstance are read last, so they decide the value of user.
        user = getArguments().getParcelable("user");
        loadingMoreAsyncTask = new LoadMoreTweetsAsyncTask(this);
    }

    @Override
    protected void setUpListAdapter() {
        if (user != null) {
            if (adapter == null) {
                // Passes null as the initial list; setListAdapter stores the adapter so later
                // calls reuse it.
                FavoritesAdapter fAdapter = new FavoritesAdapter(getActivity(), user.screenName, null, false);

                fAdapter.setmImageFetcher(mImageFetcher);
                setListAdapter(fAdapter);
            } else {
                setListAdapter(adapter);
            }
            setEmptyText(R.string.no_tweets);
        }

    }

    @Override
    protected void showContent() {
        onRefresh(false);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches only when the list is empty, so resuming over loaded tweets costs no request.
        if (adapter != null && adapter.getCount() == 0) {
            showContent();
        }
    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    @Override
    public void onRefresh(boolean isAppending) {
        super.onRefresh(isAppending);
        // Stays 0 when the list is empty; for example, the first refresh sends 0L to the fill
        // task.
        long tweetId = 0;
        // Without an adapter or a user nothing is fetched, and the empty views are shown instead
        // of a spinner.
        if (adapter != null && user != null) {

            if (isAppending) {
                // Cancels an unfinished append so two pages are not appended for one scroll.
                if (loadingMoreAsyncTask != null && loadingMoreAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
                    loadingMoreAsyncTask.cancel(true);

                loadingMoreAsyncTask = new LoadMoreTweetsAsyncTask(this);
                if (adapter.getCount() > 0) {
                    // The oldest shown id is passed on unchanged as tweetMaxId.
                    tweetId = adapter.getOldestId();
                }
                String screenName = user.screenName;
                LoadMoreTweetsAsyncTask.Params p = new LoadMoreTweetsAsyncTask.Params(tweetId, screenName);
                loadingMoreAsyncTask.execute(p);
            } else {
                if (adapter.getCount() > 0) {
                    // The newest shown id lets the fill task fetch only tweets after what is
                    // already listed.
                    tweetId = adapter.getNewestId();
                }
                // Not append so update tweets
                if (updateAsyncTask != null && updateAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
                    updateAsyncTask.cancel(true);
                updateAsyncTask = new FillBufferAsyncTask(this);
                // The long tweetId is boxed to Long here, which matches the (Long) cast in
                // doInBackground.
                updateAsyncTask.execute(user.screenName, tweetId);
            }
        } else {
            hideProgressBar();
            showEmptyViews();
        }
    }

    @Override
    public String getCaption() {
        return "Tweets";
    }

    @Override
    protected boolean usesTabnameView() {
        return false;
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        this.adapter = (TweetAdapter) adapter;
    }

    @Override
    protected boolean isUnreadMarksEnabled() {
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling both tasks stops any fetch still running once the fragment is no longer
        // visible.
        if (loadingMoreAsyncTask != null && loadingMoreAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
            loadingMoreAsyncTask.cancel(true);
        if (updateAsyncTask != null && updateAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
            updateAsyncTask.cancel(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Restores user before the base class sets up the view, which may call setUpListAdapter
        // and read user.
        if (savedInstanceState != null) {
            user = savedInstanceState.getParcelable("user");
        }
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_tweets);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "user" key that onCreate and onViewCreated read back.
        outState.putParcelable("user", user);
    }

    public static Fragment newInstance(User user) {
        TweetFragment fragment = new TweetFragment();

        Bundle args = new Bundle();
        args.putParcelable("user", user);
        fragment.setArguments(args);

        return fragment;
    }

    private static class FillBufferAsyncTask extends
            AbsAsyncTask<TweetFragment, Object, Void, LoadMoreResult<List<Tweet>>> {

        public FillBufferAsyncTask(TweetFragment owner) {
            super(owner);
        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Object... params) {
            final TweetFragment fragment = owner.get();
            if (fragment == null) {
                return null;
            }
            LoadMoreResult<List<Tweet>> result;
            List<Tweet> newtweets = null;
            // A null screen name is not sent to the API; a generic error is broadcast and the
            // failed result shows the empty views.
            if (params[0] == null) {
                Exception e = new Exception("Error loading user tweets");
                NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                result = new LoadMoreResult<List<Tweet>>(e);
            } else {
                String username = params[0].toString();
                Long tweetId = (Long) params[1];
                try {
                    newtweets = fragment.twApiPlus.getTwitterApi()
                            .getUserTimelineforProfile(username, Integer.valueOf(MAX_TWEETS_COUNT),
                                    tweetId.longValue());
                    result = new LoadMoreResult<List<Tweet>>(newtweets);

                } catch (TwitterException e) {
                    // NOT_FOUND returns null so the list shows the protected-timeline message; any
                    // other reason is broadcast and wrapped.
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
                    // Only this exact message returns null and shows the protected-timeline text;
                    // every other exception is broadcast.
                    if (e.toString().equals("Connection failed. Please try again.")) {
                        return null;
                    } else {
                        NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                        result = new LoadMoreResult<List<Tweet>>(e);
                    }
                }

            }
            return result;
        }

        @Override
        protected void onSafePostExecute(TweetFragment owner, LoadMoreResult<List<Tweet>> result) {
            super.onSafePostExecute(owner, result);
            owner.getPullToRefreshListView().onRefreshComplete();
            if (result == null) {
                owner.showEmptyViews();
                owner.setEmptyText(R.string.profile_timeline_protected);
                owner.hideRetryButton();
            } else {
                if (result.isSuccess()) {
                    List<Tweet> tweets = result.result;
                    // Checked before adding so that scrolling happens only when tweets already
                    // existed.
                    boolean hadItems = (owner.adapter != null) && owner.adapter.getCount() > 0;
                    owner.adapter.addThreadedList(tweets);
                    owner.adapter.notifyDataSetChanged();
                    if (tweets != null && !tweets.isEmpty()) {
                        if (hadItems) {
                            int pos = tweets.size();
                            // Scrolls so that row tweets.size() is at the top; for example, 5
                            // fetched tweets put row 5 at the top edge.
                            owner.getListView().setSelectionFromTop(pos + 0, 0);
                        }
                    }
                } else {
                    // A failed fetch leaves the existing rows in place and only shows the empty
                    // views.
                    owner.showEmptyViews();
                }
            }
        }

        @Override
        protected void onSafeCancell(TweetFragment owner) {
            super.onSafeCancell(owner);
            owner.getPullToRefreshListView().onRefreshComplete();
        }

        @Override
        protected boolean needShowProgress() {
            return owner.get() != null && isAdapterEmpty(owner.get().getTweetAdapter());
        }
    }

    private static class LoadMoreTweetsAsyncTask extends
            AbsAsyncTask<TweetFragment, LoadMoreTweetsAsyncTask.Params, Void, LoadMoreResult<List<Tweet>>> {

        private static class Params {
            final long tweetMaxId;
            final String screenName;

            public Params(long tweetMaxId, String screenName) {
                this.tweetMaxId = tweetMaxId;
                this.screenName = screenName;
            }
        }

        public LoadMoreTweetsAsyncTask(TweetFragment owner) {
            super(owner);
        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Params... params) {
            final TweetFragment fragment = owner.get();
            if (fragment == null) {
                return null;
            }
            LoadMoreResult<List<Tweet>> result;
            try {
                // Fetches up to MAX_TWEETS_COUNT tweets below tweetMaxId; any exception is
                // broadcast and wrapped in a failed result.
                List<Tweet> tweets = fragment.twApiPlus.getTwitterApi()
                        .getUserTimelineBeforeProfile(params[0].screenName, Integer.valueOf(MAX_TWEETS_COUNT),
                                params[0].tweetMaxId);
                result = new LoadMoreResult<List<Tweet>>(tweets);
            } catch (Exception e) {
                NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                result = new LoadMoreResult<List<Tweet>>(e);
            }
            return result;
        }

        @Override
        protected void onSafePostExecute(TweetFragment owner, LoadMoreResult<List<Tweet>> result) {
            super.onSafePostExecute(owner, result);
            owner.getPullToRefreshListView().onRefreshComplete();

            // Rows are appended after the current ones; a failed result only ends the pull
            // indicator.
            if (result.isSuccess()) {
                owner.adapter.addThreadedList(result.result);
                owner.adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected boolean needShowProgress() {
            return owner.get() != null && isAdapterEmpty(owner.get().getTweetAdapter());
        }

        @Override
        protected void onSafeCancell(TweetFragment owner) {
            super.onSafeCancell(owner);
            // Checks the owner and list view first, because the task may be cancelled from onStop
            // while the view is being torn down.
            if (owner != null && owner.getPullToRefreshListView() != null)
                owner.getPullToRefreshListView().onRefreshComplete();
        }
    }
}
