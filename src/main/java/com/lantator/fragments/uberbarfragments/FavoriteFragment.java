/*
 * Shows the selected account's favorite tweets, read first from the local database cache and
 * refreshed from the network on demand. showContent fills the adapter from the cache, and on the
 * first view with an empty cache it calls updateContent instead, which goes through onRefresh.
 * onRefresh builds a RequestParams cursor from the adapter and starts LoadMoreItemsAsyncTask. That
 * task fetches favorites, may cache them and may trim the cache, and onPostExecute merges the page
 * into the adapter. The refreshing flag, tweetlists and mNeedOptimization are shared between the
 * UI-thread methods and the task.
 */
package com.lantator.fragments.uberbarfragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.lantator.R;
import com.lantator.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.NetworkManager;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.List;

public class FavoriteFragment extends BaseTweetTimelineWithAccountSelection {

    public final static String TAG = "FavoriteFragment";

    /**
     * Serves as a threshold in two places. onRefresh skips caching once the adapter holds at least
     * this many tweets. showContent requests a trim when the cache holds more than this, and the
     * trim keeps this count.
     */
    private static int CACHEABLE_FAVORITES_COUNT = 100;

    /**
     * Set on every onViewCreated and cleared by the first showContent that finds an empty cache,
     * so only one automatic network load happens per created view.
     */
    private boolean mFirstInit;
    /**
     * Set in showContent when the cache exceeds the limit, then read and cleared by the background
     * task after a fetch for a non-null account, so the trim runs once per request.
     */
    private boolean mNeedOptimization;

    public FavoriteFragment() {

    }

    /**
     * Binds the account before the fragment is attached, so showContent can use the
     * account-specific cache query.
     */
    public FavoriteFragment(TwitterAccount account) {
        setTwitterAccount(account);
    }

    @Override
    public void onRefresh(boolean isAppending) {
        UCLogger.i(TAG, "::onRefresh: " + isAppending);
        // Skips the request while a refresh is in progress; doInBackground checks the same flag
        // again before it sets it.
        if (!getStatusOfRefreshing()) {
            super.onRefresh(isAppending);
            TweetAdapter adapter = (TweetAdapter) getListAdapter();
            Long id;
            RequestParams params = new RequestParams();
            // Appending pages backward from the oldest shown id, and refreshing pages forward from
            // the newest. An empty adapter yields null ids, which become 0.
            if (isAppending) {
                id = adapter.getOldestId();
                params.id = id == null ? 0 : id;
            } else {
                id = adapter.getNewestId();
                params.id = id == null ? 0 : id;
            }
            try {
                params.isAppending = isAppending;
                // Example: an adapter with 100 tweets gives skipCaching true, and one with 99
                // gives false.
                params.skipCaching = adapter.getCount() >= CACHEABLE_FAVORITES_COUNT;
                new LoadMoreItemsAsyncTask().execute(params);
            } catch (Exception e) {
                String exMsg = e.getMessage();
                if (exMsg != null) {
                    UCLogger.e(TAG, exMsg);
                }
            }
        }
    }

    @Override
    protected void setUpListAdapter() {
        TweetAdapter adapter = new TweetAdapter(getActivity(), null, true);
        adapter.setUnreadMarksEnabled(false);
        adapter.setmImageFetcher(mImageFetcher);
        setListAdapter(adapter);
    }

    @Override
    protected void onAccountChanged(TwitterAccount account) {
        // The adapter is cleared first, so tweets of the previous account do not stay visible
        // while showContent reloads the cache for the new one.
        super.onAccountChanged(account);
        if (this.getActivity() != null) {
            if (getListAdapter() != null)
                getTweetAdapter().clearWithNotify();
            showContent();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFirstInit = true;
        setEmptyText(R.string.no_tweets);
    }

    @Override
    protected void onTweetDialogResult(int performedAction) {
        super.onTweetDialogResult(performedAction);

    }

    @Override
    protected void showContent() {
        ensureApplication();
        if (application != null) {
            // The no-argument cache query is used when no account is selected.
            if (account == null) {
                tweetlists = application.getCachedApi().DBgetFavorites();
            } else {
                tweetlists = application.getCachedApi().DBgetFavorites(account.getAccountId());
            }
            // Example: the first display after onViewCreated with 0 cached tweets and no refresh
            // running calls updateContent, which is onRefresh(false) with id 0. Any later empty
            // result shows the empty views instead.
            if (mFirstInit && tweetlists.size() == 0 && !getStatusOfRefreshing()) {
                mFirstInit = false;
                updateContent();
            } else {
                if (tweetlists.size() == 0) {
                    showEmptyViews();
                } else {
                    // Example: 150 cached favorites set the flag, and the next successful fetch
                    // trims the cache back to 100.
                    mNeedOptimization = tweetlists.size() > CACHEABLE_FAVORITES_COUNT;
                }
                getTweetAdapter().setTweets(tweetlists);

                // The list came from the cache, so any refreshing state and the progress bar are
                // reset here.
                setStatusOfRefreshing(false);
                hideProgressBar();
            }
        }


    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    @Override
    public String getCaption() {
        return uiInteractionListener.getTxt(R.string.activity_title_favorites).toString();
    }

    private static class RequestParams {
        long id;
        boolean isAppending;
        boolean skipCaching;
    }

    private static class ResponseParams {
        List<Tweet> tweets;
        boolean isAppending;
    }

    private class LoadMoreItemsAsyncTask extends AsyncTask<RequestParams, Void, ResponseParams> {

        @Override
        protected ResponseParams doInBackground(RequestParams... params) {
            ResponseParams result = null;
            if (params != null && params.length != 0) {
                try {

                    boolean isAppending = params[0].isAppending;
                    boolean skipCaching = params[0].skipCaching;

                    // Appending passes one less than the oldest shown id, for example 500 becomes
                    // 499. A refresh passes the newest id unchanged.
                    long id = isAppending ? params[0].id - 1 : params[0].id;

                    result = new ResponseParams();
                    result.isAppending = isAppending;
                    // If any condition fails, no fetch is made and the result keeps null tweets
                    // with only isAppending set.
                    if (!getStatusOfRefreshing() && NetworkManager.getInstance().isNetworkAvailable() &&
                            !application.getCachedApi().getTwitterApi().isRateLimited()) {
                        setStatusOfRefreshing(true);
                        try {
                            result.tweets = twApiPlus.getTwitterApi().getFavorites(id, isAppending);
                            // Caching and trimming happen only when an account is bound.
                            if (account != null) {
                                if (!skipCaching) application.getCachedApi().
                                        cacheFavorites(result.tweets, application.getPrefs().isEnableTwitlongerAutoExpand());
                                if (mNeedOptimization) {
                                    mNeedOptimization = false;
                                    application.getCachedApi().trimFavoritesCacheForAccount(account.getAccountId(),
                                            CACHEABLE_FAVORITES_COUNT);
                                }
                            }
                        } catch (Exception e) {
                            NetworkManager.broadcastError(FavoriteFragment.this, e, getActivity());
                        }
                    }
                } catch (Exception e) {
                    if (getActivity() != null) {
                        NetworkManager.broadcastError(FavoriteFragment.this, e, getActivity());
                    }
                    String exMsg = e.getMessage();
                    if (exMsg != null) {
                        UCLogger.e(TAG, exMsg);
                    }
                    result = null;
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(ResponseParams responseParams) {
            super.onPostExecute(responseParams);
            // These resets run for every outcome, including a null result.
            setStatusOfRefreshing(false);
            hideProgressBar();
            getPullToRefreshListView().onRefreshComplete();
            if (responseParams != null) {
                tweetlists = responseParams.tweets;
                showEmptyViews();
                TweetAdapter adapter = (TweetAdapter) getListAdapter();
                try {
                    // An empty adapter is replaced outright. Otherwise older pages go to the
                    // bottom and newer ones to the top.
                    if (adapter.getCount() == 0) {
                        adapter.setTweets(tweetlists);
                    } else if (responseParams.isAppending) {
                        adapter.addTweetsToBottom(tweetlists);
                    } else {
                        adapter.addTweetsToTop(tweetlists);
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    String exMsg = e.getMessage();
                    if (exMsg != null) {
                        UCLogger.e(TAG, exMsg);
                    }
                }
            }

        }

    }

}
