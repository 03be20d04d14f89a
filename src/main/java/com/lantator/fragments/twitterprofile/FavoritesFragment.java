/*
 * Lists a user's favourited tweets in a pull-to-refresh list and pages through them with a 1-based
 * page counter. A plain refresh resets page to 1 and runs FillBufferAsyncTask, which replaces the
 * adapter contents. An appending refresh runs LoadMoreTweetsAsyncTask, which adds to them. Both
 * tasks fetch through twApiPlus in the background, reach the fragment through owner.get(), which
 * may return null, and increment page after each successful load, so the next load asks for the
 * following page. The setListAdapter override keeps the adapter field in step with the list, and
 * both tasks rely on that field.
 */
package com.lantator.fragments.twitterprofile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;

import com.lantator.R;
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

/**
 * Favorites
 */
public class FavoritesFragment extends BaseTweetTimelineFragment {
    public static final String TAG = FavoritesFragment.class.getName();
    private static final int MAX_TWEETS_COUNT = UberSocialBaseActivity.MAX_LOAD_MORE;
    private TweetAdapter adapter;
    private User user;
    /**
     * The next page to request. It is reset to 1 on a full refresh and increased after each
     * successful load.
     */
    public int page = 1;

    @Override
    protected void setUpListAdapter() {
        // Without a user, only the empty views are shown and no adapter is set.
        if (user == null) {
            showEmptyViews();
        } else {
            if (adapter == null) {
                // Starts with an empty list of capacity 10. Passing it to setListAdapter stores it
                // in the adapter field, so later calls reuse it.
                FavoritesAdapter fAdapter = new FavoritesAdapter(
                        getActivity(),
                        user.screenName,
                        new ArrayList<Tweet>(10),
                        false
                );
                fAdapter.setmImageFetcher(mImageFetcher);
                setListAdapter(fAdapter);
            } else {
                setListAdapter(adapter);
            }
            // Clears the inherited tweetlists each time an adapter is attached.
            tweetlists.clear();
            setEmptyText(R.string.no_tweets);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = getArguments().getParcelable("user");
    }

    /**
     * Show content for adapter
     */
    @Override
    protected void showContent() {
        // Showing content and updating it both run a full, non-appending refresh.
        onRefresh(false);
    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    @Override
    public void onRefresh(boolean isAppending) {
        super.onRefresh(isAppending);
        if (isAppending) {
            LoadMoreTweetsAsyncTask loadingMoreAsyncTask = new LoadMoreTweetsAsyncTask(this);
            long pageId = adapter.getCount() > 0 ? adapter.getOldestId() : -1;
            final String screenName = user.screenName;
            // Params gets the page counter as its first value, and doInBackground passes that to
            // getFavorites as the page. After one successful full load page is 2, so "load more"
            // asks for page 2.
            LoadMoreTweetsAsyncTask.Params p = new LoadMoreTweetsAsyncTask.Params(page, screenName);
            loadingMoreAsyncTask.execute(p);
        } else {
            page = 1;
            FillBufferAsyncTask updateAsyncTask = new FillBufferAsyncTask(this);
            // The varargs are screenName, then page boxed as an Integer. doInBackground reads them
            // by position in that order.
            updateAsyncTask.execute(user.screenName, page);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on resume only when an adapter exists and holds nothing.
        if (adapter != null && adapter.getCount() == 0) {
            showContent();
        }
    }

    @Override
    public String getCaption() {
        return getActivity() == null ? "" : getText(R.string.menu_favorites).toString();
    }

    @Override
    protected boolean usesTabnameView() {
        return false;
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        // Every adapter set here must be a TweetAdapter or the cast fails.
        this.adapter = (TweetAdapter) adapter;
    }

    @Override
    protected boolean isUnreadMarksEnabled() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_tweets);
    }

    /**
     * Create an instance of this fragment.
     *
     * @return new fragment
     */
    public static Fragment newInstance(User user) {
        FavoritesFragment af = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        af.setArguments(args);
        return af;
    }

    /**
     * Async task used for fetching favorites.
     */
    private static class FillBufferAsyncTask extends AbsAsyncTask<FavoritesFragment, Object, Void, LoadMoreResult<List<Tweet>>> {
        public FillBufferAsyncTask(FavoritesFragment owner) {
            super(owner);
        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Object... params) {
            // Returns null when the fragment is gone.
            final FavoritesFragment fragment = owner.get();
            if (fragment == null) {
                return null;
            }
            LoadMoreResult<List<Tweet>> result;
            Object param = params[0];
            // A null screen name broadcasts an error and returns a failed result instead of
            // calling the API.
            if (param == null) {
                Exception e = new Exception("Loading user favorites failed.");
                NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                result = new LoadMoreResult<List<Tweet>>(e);
            } else {
                String username = param.toString();
                int page = (Integer) params[1];
                try {
                    UCLogger.i(TAG, "Loading favorites page  " + page);
                    List<Tweet> newtweets = fragment.twApiPlus.getTwitterApi().getFavorites(username, page);
                    result = new LoadMoreResult<List<Tweet>>(newtweets);
                } catch (TwitterException e) {
                    // NOT_FOUND gives a null result, which onSafePostExecute shows as the
                    // protected-timeline message. Any other reason is broadcast and returned as a
                    // failure.
                    switch (e.getReason()) {
                        case TwitterException.NOT_FOUND: // protected timeline
                            result = null;
                            break;
                        default:
                            NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                            result = new LoadMoreResult<List<Tweet>>(e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception whose string form equals this text returns null without a
                    // broadcast, so it also ends in the protected-timeline message.
                    if (e.toString().equals("Connection failed. Please try again.")) {
                        result = null;
                    } else {
                        NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                        result = new LoadMoreResult<List<Tweet>>(e);
                    }
                }
            }
            return result;
        }

        @Override
        protected void onSafePostExecute(FavoritesFragment owner, LoadMoreResult<List<Tweet>> result) {
            super.onSafePostExecute(owner, result);

            // The refresh indicator is stopped whatever the outcome.
            owner.getPullToRefreshListView().onRefreshComplete();
            // For a null result the protected message replaces the empty text and the retry button
            // is hidden.
            if (result == null) {
                owner.showEmptyViews();
                owner.setEmptyText(R.string.profile_timeline_protected);
                owner.hideRetryButton();
            } else if (result.isSuccess()) {
                // Success replaces the list. An empty page still increments page and shows the
                // empty views.
                owner.adapter.clear();
                owner.adapter.addThreadedList(result.result);
                ++owner.page;
                owner.adapter.notifyDataSetChanged();
                if (result.result.isEmpty()) owner.showEmptyViews();
            } else {
                // On failure the error has already been broadcast in the background, so only the
                // empty views are shown here.
                owner.showEmptyViews();
            }
        }

        @Override
        protected void onSafeCancell(FavoritesFragment owner) {
            super.onSafeCancell(owner);
            //We need to stop refreshing
            owner.getPullToRefreshListView().onRefreshComplete();
        }

        @Override
        protected boolean needShowProgress() {
            // Progress is shown only when the owner is alive and its adapter is empty, so a reload
            // over existing tweets shows none.
            return owner.get() != null && isAdapterEmpty(owner.get().getTweetAdapter());
        }
    }

    /**
     * Async task used for fetching old favorites.
     */
    private static class LoadMoreTweetsAsyncTask extends AbsAsyncTask<FavoritesFragment, LoadMoreTweetsAsyncTask.Params, Void, LoadMoreResult<List<Tweet>>> {
        public LoadMoreTweetsAsyncTask(FavoritesFragment owner) {
            super(owner);
        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Params... params) {
            final FavoritesFragment fragment = owner.get();
            if (fragment == null) {
                return null;
            }
            LoadMoreResult<List<Tweet>> result;
            try {
                // Only the first Params is used. Its pageId holds the page counter.
                final List<Tweet> tweets = fragment.twApiPlus.getTwitterApi().getFavorites(params[0].screenName, params[0].pageId);
                result = new LoadMoreResult<List<Tweet>>(tweets);
            } catch (Exception e) {
                e.printStackTrace();
                // A null result only stops the refresh indicator.
                if (e.toString().equals("Connection failed. Please try again.")) {
                    result = null;
                } else {
                    NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                    result = new LoadMoreResult<List<Tweet>>(e);
                }
            }
            return result;
        }

        @Override
        protected void onSafePostExecute(FavoritesFragment owner, LoadMoreResult<List<Tweet>> result) {
            super.onSafePostExecute(owner, result);
            owner.getPullToRefreshListView().onRefreshComplete();
            // Appends on success. A null or failed result leaves both the list and page unchanged.
            if (result != null && result.isSuccess()) {
                owner.adapter.addThreadedList(result.result);
                owner.adapter.notifyDataSetChanged();
                ++owner.page;
            }
        }

        @Override
        protected void onSafeCancell(FavoritesFragment owner) {
            super.onSafeCancell(owner);
            owner.getPullToRefreshListView().onRefreshComplete();
        }

        @Override
        protected boolean needShowProgress() {
            return owner.get() != null && isAdapterEmpty(owner.get().getTweetAdapter());
        }

        /**
         * Async task parameter
         */
        private static class Params {
            /**
             * Holds the page counter that onRefresh passes in.
             */
            final long pageId;
            final String screenName;

            public Params(long pageId, String screenName) {
                this.pageId = pageId;
                this.screenName = screenName;
            }
        }

    }
}
