/*
 * Shows the tweets a Twitter account has favorited, reading them from the local database and
 * fetching from the API when needed. loadContent shows the stored favorites unless the settings
 * mark the account's favorites as dirty. When nothing is stored and a reload is pending, it calls
 * fetchContent, which goes through onRefresh into a background FavoriteLoadTask. That task fetches
 * a page, saves or trims the stored copy, and then merges the tweets into the adapter and clears
 * the dirty flag. A local broadcast receiver, registered from attach to detach, reloads or removes
 * tweets when like, unlike or retweet state changes elsewhere. reloadPending, hasMorePages and
 * currentAccountId are shared between loadContent and the task.
 */
package com.galvibex.fragments.uberbarfragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.galvibex.UberSocialApplication;
import com.galvibex.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LogHelper;
import com.lantator.R;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends BaseTweetTimelineWithAccountSelection {
    /**
     * Page size used to decide whether the adapter already holds a full page and how many stored
     * favorites to keep when trimming.
     */
    private static int PAGE_SIZE = 100;

    /**
     * Action string built from this class's package name; only local broadcasts with this action
     * reach tweetStateReceiver.
     */
    public static final String TWEET_STATE_CHANGED_ACTION = FavoriteFragment.class.getPackage().getName() + ".TWEET_STATE_CHANGED";

    /**
     * Allows one remote fetch when nothing is stored locally; it is set when the view is created
     * or the account changes and cleared once the fetch starts.
     */
    private boolean reloadPending = false;
    private boolean hasMorePages;
    /**
     * Id of the account whose tweets are held in tweets; -1 means none has been loaded yet.
     */
    private long currentAccountId = -1L;

    //=========================================================================
    // Constructors
    //=========================================================================

    public FavoriteFragment() {
    }

    public FavoriteFragment(TwitterAccount account) {
        setAccount(account);
    }

    //=========================================================================
    // Lifecycle
    //=========================================================================

    @Override
    protected void initListAdapter() {
        // Starts with no entities; loadContent or the load task fills the adapter later.
        TweetAdapter adapter = new TweetAdapter(getActivity(), null, true);
        adapter.setCompactMode(false);
        adapter.setImageLoader(imageLoader);
        setListAdapter(adapter);
    }

    @Override
    protected void onAccountChanged(TwitterAccount account) {
        super.onAccountChanged(account);

        if (getActivity() != null) {
            if (getListAdapter() != null) {
                // Clears the previous account's tweets before loading so they never mix with the
                // new account's list.
                getTweetAdapter().clearEntities();
            }
            loadContent();
        }
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Registered with the application context and removed in onDetach, so state broadcasts are
        // only handled while attached.
        LocalBroadcastManager.getInstance(UberSocialApplication.getInstance().getApplicationContext()).registerReceiver(tweetStateReceiver, new IntentFilter(TWEET_STATE_CHANGED_ACTION));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(UberSocialApplication.getInstance().getApplicationContext()).unregisterReceiver(tweetStateReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Ensures the first loadContent after the view exists may fetch from the network when the
        // database is empty.
        reloadPending = true;
        setEmptyTextResource(R.string.no_tweets);
    }

    @Override
    protected void loadPage(int currentPage) {
        super.loadPage(currentPage);
    }

    @Override
    protected void loadContent() {
        if (account == null) {
            return;
        }

        initApplication();

        if (application == null) {
            return;
        }

        if (account != null) {
            // A new account drops the held tweets and allows a remote reload, since the cached
            // list belongs to the previous account.
            if (currentAccountId != account.getAccountId()) {
                reloadPending = true;
                tweets = new ArrayList<Tweet>();
            }
            currentAccountId = account.getAccountId();
        }

        // When favorites are marked dirty the database is skipped, so tweets keeps its previous
        // value, which is empty after an account switch.
        if (!UberSocialApplication.getInstance().getSettings().isFavoritesDirty(account.getAccountId())) {
            if (account == null) {
                tweets = application.getDatabase().getAllFavorites();
            } else {
                tweets = application.getDatabase().getFavorites(account.getAccountId());
            }
        }

        // The fetch runs only once per pending reload and never while a load is running, so an
        // account with no favorites shows the empty view instead of looping.
        if (reloadPending && (tweets == null || tweets.size() == 0) && !isLoading()) {
            reloadPending = false; // no need to reload forever
            // request remote set
            fetchContent();
        } else {
            if (tweets == null || tweets.size() == 0) {
                showEmptyView();
            } else {
                // More than one page stored, e.g. 150 tweets against 100, marks the store for
                // trimming on the next network load.
                hasMorePages = tweets.size() > PAGE_SIZE;
            }

            // set local set
            boolean hasLocalTweets = getTweetAdapter() != null && tweets != null && !tweets.isEmpty();
            if (hasLocalTweets) {
                getTweetAdapter().replaceEntities(tweets);
                setRefreshing(false);
            }

            hideProgressBar();
        }
    }

    @Override
    public void fetchContent() {
        // Fetches the newest side, because onRefresh(false) uses the adapter's newest id.
        onRefresh(false);
    }

    @Override
    public void onRefresh(boolean refresh) {
        LogHelper.logInfo("FavoriteFragment", "::onRefresh: " + refresh);
        // is not loading more tweets already
        if (isLoading()) {
            return;
        }
        super.onRefresh(refresh);

        TweetAdapter adapter = (TweetAdapter) getListAdapter();
        LoadParams params = new LoadParams();
        // A refresh pages backwards from the oldest shown tweet; otherwise it loads from the
        // newest one. An empty adapter gives null ids, which become 0.
        if (refresh) {
            Long id = adapter.getOldestId();
            params.maxId = id != null ? id : 0L;
        } else {
            Long id = adapter.getNewestId();
            params.maxId = id != null ? id : 0L;
        }
        try {
            params.refresh = refresh;
            // The adapter already holding a full page stops the task from saving the fetched
            // tweets to the database.
            params.fullPage = adapter.getCount() >= PAGE_SIZE;
            new FavoriteLoadTask().execute(params);
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg != null) {
                LogHelper.logError("FavoriteFragment", msg);
            }
        }
    }

    //=========================================================================
    // Local
    //=========================================================================

    private BroadcastReceiver tweetStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String likeStatus = intent.getStringExtra("FAVORITE_STATE_LIKE_STATUS");
                if (likeStatus != null) {
                    // A like reloads the whole list so the new favorite appears; an unlike only
                    // removes that tweet from the adapter.
                    if ("FAVORITE_STATE_LIKED".equals(likeStatus)) {
                        Tweet tweet = intent.getParcelableExtra("tweet");
                        if (tweet != null) {
                            reloadContent();
                            Log.i("FavoriteFragment", "Tweet liked: " + tweet.getId());
                        }
                    } else if ("FAVORITE_STATE_UNLIKED".equals(likeStatus)) {
                        Tweet tweet = intent.getParcelableExtra("tweet");
                        if (tweet != null) {
                            removeTweet(tweet);
                            Log.i("FavoriteFragment", "Tweet unliked: " + tweet.getId());
                        }
                    }
                } else if (intent.getBooleanExtra("RETWEET_STATE_CHANGED", false)) {
                    reloadContent();
                }
            }
        }
    };

    private void removeTweet(Tweet tweet) {
        if (tweet != null && getTweetAdapter() != null) {
            getTweetAdapter().removeEntity(tweet.getId());
        }
    }

    private class FavoriteLoadTask extends AsyncTask<LoadParams, Void, LoadResult> {


        @Override
        protected LoadResult doInBackground(LoadParams... params) {
            LoadResult result = null;
            if (params == null || params.length == 0) {
                return result;
            }
            try {
                boolean refresh = params[0].refresh;
                boolean fullPage = params[0].fullPage;
                // For older pages the oldest id is lowered by one so that tweet is not fetched
                // again, e.g. oldest id 500 gives 499.
                long maxId = refresh ? (params[0].maxId - 1) : params[0].maxId;


                result = new LoadResult();
                result.refresh = refresh;

                // Offline, a running load or a paused sync still return a result, but with null
                // tweets.
                if (!isLoading() && NetworkManager.getInstance().isOnline()
                        && !application.getDatabase().getSyncState().isPaused()) {
                    setRefreshing(true);
                    try {
                        result.tweets = api.getFavoritesApi().fetchFavorites(maxId, refresh);
                        if (account != null) {
                            if (!fullPage) {
                                application.getDatabase().saveFavorites(result.tweets, application.getSettings().getCacheLimit());
                            }
                            // Trims the stored favorites to one page once, then clears the flag so
                            // later loads skip the trim.
                            if (hasMorePages) {
                                hasMorePages = false;
                                application.getDatabase().trimFavorites(account.getAccountId(), PAGE_SIZE);
                            }
                        }
                    } catch (Exception e) {
                        NetworkManager.sendNetworkError(FavoriteFragment.this, e, getActivity());
                    }
                }
            } catch (Exception e) {
                if (getActivity() != null) {
                    NetworkManager.sendNetworkError(FavoriteFragment.this, e, getActivity());
                }
                String msg = e.getMessage();
                if (msg != null) {
                    LogHelper.logError("FavoriteFragment", msg);
                }
                // Any failure outside the fetch gives a null result, so onPostExecute only stops
                // the spinners.
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            super.onPostExecute(result);

            setRefreshing(false);
            hideProgressBar();
            onLoadComplete();

            // An empty adapter takes the tweets as they are; older pages are appended at the end
            // and newer ones prepended at the top.
            if (result != null) {
                tweets = result.tweets;

                showEmptyView();
                // notify adapter
                TweetAdapter tweetAdapter = (TweetAdapter) getListAdapter();
                try {
                    if (tweetAdapter.getCount() == 0) {
                        tweetAdapter.replaceEntities(tweets);
                    } else if (result.refresh) {
                        tweetAdapter.appendEntities(tweets);
                    } else {
                        tweetAdapter.prependEntities(tweets);
                    }
                    tweetAdapter.notifyDataSetChanged();
                    // Clears the dirty flag only when tweets arrived, so an empty or failed fetch
                    // keeps loadContent fetching remotely.
                    if (tweets != null && !tweets.isEmpty()) {
                        UberSocialApplication.getInstance().getSettings().setFavoritesDirty(account.getAccountId(), false);
                    }
                } catch (Exception e) {
                    String msg = e.getMessage();
                    if (msg != null) {
                        LogHelper.logError("FavoriteFragment", msg);
                    }
                }
            }
        }
    }

    /**
     * Inputs the UI thread gives FavoriteLoadTask: direction, the id to page from, and whether the
     * adapter already holds a full page.
     */
    private static class LoadParams {
        boolean refresh;
        long maxId;
        boolean fullPage;
    }

    /**
     * Task output; refresh tells onPostExecute whether to append or prepend, and tweets may be
     * null when nothing was fetched.
     */
    private static class LoadResult {
        boolean refresh;
        List<Tweet> tweets;
    }
}
