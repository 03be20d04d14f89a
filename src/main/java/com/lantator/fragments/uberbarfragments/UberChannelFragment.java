/*
 * Shows the tweets of one channel, loaded page by page through a support Loader whose id is the
 * channel id. onRefresh builds the loader arguments, channel id and page, and either creates or
 * restarts the loader. ChannelLoader fetches that page in the background, caches it, and hands it
 * back to onLoadFinished. New tweets are merged into channelTweets, the list is sorted and given
 * to the adapter, and the page counter moves on. InterestingConfigChanges tells the loader when a
 * configuration change should force a reload.
 */
package com.lantator.fragments.uberbarfragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.lantator.fragments.base.BaseTweetTimelineFragment;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.FlurryLogging;
import com.lantator.uberchannels.api.UberChannelsAPI;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class UberChannelFragment extends BaseTweetTimelineFragment
        implements LoaderManager.LoaderCallbacks<List<Tweet>> {

    /**
     * Both keys serve for saved state and for loader arguments.
     */
    private static final String CHANNEL_KEY = UberChannelFragment.class.getPackage() + ".channelId";
    private static final String PAGE_KEY = UberChannelFragment.class.getPackage() + ".page";

    private int channelId;
    private TweetAdapter adapter;

    /**
     * Page sent with the next append; a refresh sends -1, which the loader passes to the API
     * unchanged.
     */
    private int nextPageToLoad = 1;

    public UberChannelFragment(){}

    public int getChannelId() {
        return channelId;
    }

    /**
     * The channel id doubles as the loader id, so each channel has its own loader in the
     * activity's LoaderManager.
     */
    public UberChannelFragment(TwitterAccount account, int channelId) {
        this.account = account;
        this.channelId = channelId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated by the system comes back through the empty constructor.
        if (savedInstanceState != null) {
            channelId = savedInstanceState.getInt(CHANNEL_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the channel id survives recreation; the account and the loaded tweets do not.
        outState.putInt(CHANNEL_KEY, channelId);
    }

    @Override
    public void onResume() {
        super.onResume();
        FlurryLogging.trackEvent("uberchannel", "view", String.valueOf(channelId));
    }

    @Override
    protected void setUpListAdapter() {
        // The adapter is built over channelTweets, the list that processNewTweets fills.
        adapter = new TweetAdapter(getActivity(), channelTweets, true);
        setListAdapter(adapter);
        showProgressBar();
        onRefresh(false);
    }

    @Override
    public void onRefresh(boolean forAppending) {
        super.onRefresh(forAppending);

        final Bundle args = new Bundle(2);
        args.putInt(CHANNEL_KEY, channelId);
        args.putInt(PAGE_KEY, forAppending ? nextPageToLoad : -1);
        if (!forAppending) {
            // A fresh load is the first page again, so the next append asks for page 2.
            nextPageToLoad = 1;
        }

        LoaderManager lm = getActivity().getSupportLoaderManager();
        // initLoader reuses an existing loader and ignores new arguments, so an existing loader is
        // restarted to make the new page take effect.
        Loader<List<Tweet>> loader = lm.getLoader(channelId);
        if (loader == null) {
            lm.initLoader(channelId, args, this);
        } else {
            lm.restartLoader(channelId, args, this);
        }

    }

    @Override
    protected void showContent() {
    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    private final List<Tweet> channelTweets = new LinkedList<Tweet>();

    @Override
    public Loader<List<Tweet>> onCreateLoader(int id, Bundle args) {
        // args are the bundle built in onRefresh for this channel and page.
        return new ChannelLoader(getActivity(), args.getInt(CHANNEL_KEY), args.getInt(PAGE_KEY));
    }

    @Override
    public void onLoadFinished(Loader<List<Tweet>> listLoader, List<Tweet> data) {
        hideProgressBar();
        processNewTweets(data);
        getPullToRefreshListView().onRefreshComplete();
        // This runs after every finished load, including refreshes and failed or empty loads. For
        // example: a refresh sets the counter to 1, it is 2 after that load, and so the next append
        // asks for page 2.
        nextPageToLoad++;
    }

    @Override
    public void onLoaderReset(Loader<List<Tweet>> listLoader) {
        // A reset drops every merged tweet, so the next append starts again at page 1.
        channelTweets.clear();
        nextPageToLoad = 1;
    }

    /**
     * Merges a loaded page into channelTweets; a null or empty page returns before the sort and
     * the adapter update.
     */
    private void processNewTweets(List<Tweet> result) {
        if (result == null || result.isEmpty()) {
            return;
        }
        if (channelTweets.isEmpty()) {
            channelTweets.addAll(result);
        } else {
            // we need to sort list into ascending order
            List<Tweet> ascSortedTwits = new ArrayList<Tweet>(channelTweets);
            Collections.reverse(ascSortedTwits);

            for(Tweet newTweet : result) {
                // A tweet already in the list by equals() is never added a second time, whatever
                // the binary search over the reversed copy returns.
                if (Collections.binarySearch(ascSortedTwits, newTweet) < 0 && !channelTweets.contains(newTweet)) {
                    channelTweets.add(newTweet);
                }
            }
        }
        // The whole list is ordered by Tweet's natural order before the adapter gets it.
        Collections.sort(channelTweets);
        adapter.setTweets(channelTweets);
    }

    private static class ChannelLoader extends AsyncTaskLoader<List<Tweet>> {
        /**
         * Caches the last result so onStartLoading can deliver it again without a new request.
         */
        private List<Tweet> tweets;
        private final int channelId;
        private final int page;
        final InterestingConfigChanges lastConfig = new InterestingConfigChanges();

        public ChannelLoader(Context context, int channelId, int page) {
            super(context);
            this.channelId = channelId;
            this.page = page;
        }

        @Override
        public List<Tweet> loadInBackground() {
            List<Tweet> retVal;
            try {
                retVal = UberChannelsAPI.getReadOnlyListTimeline(channelId, page);
            } catch (Exception e) {
                NetworkManager.broadcastError(null, e, getContext());
                e.printStackTrace();
                // A failure yields an empty list, so onLoadFinished still runs and still moves the
                // page counter on.
                retVal = new ArrayList<Tweet>();
            }
            tweets = retVal;
            return retVal;
        }

        @Override
        protected void onStartLoading() {
            if (tweets != null) {
                // If we currently have a result available, deliver it
                // immediately.
                deliverResult(tweets);
            }
            // Called before the check below so the stored configuration is always brought up to
            // date.
            boolean configChange = lastConfig.applyNewConfig(getContext().getResources());
            // Reloads when content was marked changed, when nothing is cached yet, or when an
            // interesting configuration change happened.
            if (takeContentChanged() || tweets == null || configChange) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }
    }

    /**
     * Reports whether the density or the locale, UI mode or screen layout changed since the last
     * call; mLastDensity starts at 0, so the first call returns true for any nonzero density.
     */
    public static class InterestingConfigChanges {
        final Configuration mLastConfiguration = new Configuration();
        int mLastDensity;

        boolean applyNewConfig(Resources res) {
            // updateFrom copies the new values into mLastConfiguration and returns a bit mask of
            // the fields that changed.
            int configChanges = mLastConfiguration.updateFrom(res.getConfiguration());
            boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
            if (densityChanged || (configChanges&(ActivityInfo.CONFIG_LOCALE
                    |ActivityInfo.CONFIG_UI_MODE|ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
                mLastDensity = res.getDisplayMetrics().densityDpi;
                return true;
            }
            return false;
        }
    }

}
