/*
 * Builds a grid of tweets whose text carries a video link, drawn from two sources: the stored home
 * timeline and a Twitter search. updateContent packs the adapter's newest and oldest tweet IDs
 * into StreamParams and runs VideoStreamTask, which filters both lists off the UI thread into a
 * TweetResults object. onPostExecute stores that object in the results field and calls
 * restoreContent, which copies it into the VideoGridAdapter and sets the scroll position;
 * restoreContent starts a fetch instead when results hold nothing. The fragment is retained, so
 * results outlives view recreation and onCreateView rebuilds the adapter from it. A local
 * broadcast and a menu item both re-attach the adapter to the grid.
 */
package com.galvibex.fragments.uberbarfragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galvibex.UberSocialApplication;
import com.galvibex.fragments.base.BaseListFragment;
import com.galvibex.helper.MediaUtils;
import com.galvibex.helper.Navigator;
import com.galvibex.helper.SafeUiHelper;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsTracker;
import com.galvibex.net.image.ImageLoader;
import com.galvibex.ui.StringUrlSpan;
import com.galvibex.ui.adapter.Toggleable;
import com.galvibex.ui.adapter.VideoGridAdapter;
import com.galvibex.ui.widgets.UberPullToRefreshGridView;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LogHelper;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.ui.StringSpanInfo;
import com.lantator.R;

import java.util.ArrayList;
import java.util.List;

public class VideoStreamFragment extends BaseListFragment implements AdapterView.OnItemClickListener
{
    /**
     * Latest non-null fetch result; because the instance is retained it survives activity
     * recreation, and onCreateView, onStart and restoreContent read it.
     */
    private TweetResults results;
    private UberSocialApplication app;
    private VideoGridAdapter adapter;
    private UberPullToRefreshGridView gridView;
    /**
     * Direction of the latest fetch, set in updateContent and read in restoreContent to pick the
     * scroll target and the last addTweets argument.
     */
    private boolean refreshing = false;
    /**
     * Guards restoreContent against re-entry while it copies results or starts a fetch.
     */
    private boolean loading = false;

     /**
      * Registered in onResume and removed in onPause, so it acts only while the fragment is
      * resumed.
      */
     private BroadcastReceiver jumpToTopReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            if ("timelines.jumptotop".equals(intent.getAction()))
            {
                // Setting the adapter again rebuilds the grid from the adapter's current data.
                gridView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    };

    public VideoStreamFragment()
    {
        // A retained instance keeps its fields, including results and imageLoader, when the
        // activity is recreated; only the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // onAttach precedes onCreate in the fragment lifecycle, so app is ready when onCreate
        // reads its image cache.
        app = UberSocialApplication.from(activity);
    }

	@Override
	protected boolean isPullUpEnabled()
	{
		return false;
	}

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained instance may already hold a loader, in which case only its cache is bound
        // again.
        if (imageLoader == null)
        {
            imageLoader = new ImageLoader(getActivity() , 1000);
            imageLoader.setImageCache(app.getImageCache());
        }
        else
        {
            imageLoader.setImageCache(app.getImageCache());
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        // The string resource ID doubles as the menu item ID, which onPrepareOptionsMenu and
        // onOptionsItemSelected look up.
        menu.add(0, R.string.menu_jump_to_top, 7, R.string.menu_jump_to_top);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        if (menu.findItem(R.string.menu_jump_to_top) != null)
        {
            menu.findItem(R.string.menu_jump_to_top).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result;
        if (item.getItemId() == R.string.menu_jump_to_top)
        {
            // Without a grid the selection is reported as unhandled.
            if (gridView == null)
            {
                result = false;
            }
            else
            {
				gridView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
                result = true;
            }
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

	@Override
	public void onStart()
	{
		super.onStart();

        // Restore content if was stopped
        if (results == null || results.searchTweets.size() == 0)
        {
            // With no search results, restoreContent runs; it fetches only when both lists are
            // empty and otherwise shows the timeline tweets already held.
            restoreContent();
        }
        else
        {
            // onCreateView built the adapter from results, so a redraw is enough.
            adapter.notifyDataSetChanged();
        }
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

    private boolean isSingleColumn()
    {
        // Single column applies only in landscape with the preference on; portrait always gets two
        // columns.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && preferences.useSingleColumnInLandscape();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_grid_layout, null);

        gridView = (UberPullToRefreshGridView) view.findViewById(R.id.grid);
		// With retained results the adapter starts from both lists; on a first creation it starts
		// without data and restoreContent fills it later.
		adapter = new VideoGridAdapter(getActivity(), results == null ? null : results.searchTweets, true);
	    if (results != null)
	    {
		    adapter.setTweets(results.timelineTweets);
	    }
        adapter.setImageLoader(imageLoader);
        adapter.setGridMode(isSingleColumn());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        if (isSingleColumn())
        {
            gridView.setNumColumns(1);
        }
        else
        {
            gridView.setNumColumns(2);
        }

        if (gridView instanceof UberPullToRefreshGridView)
        {
            gridView.setRefreshableListListener(this);
        }

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_videos);
        setupAdapter();
    }

    @Override
    protected void restoreContent()
    {
        if (!loading)
        {
            loading = true;

            if (adapter == null)
            {
                adapter = new VideoGridAdapter(getActivity(), null, true);
                adapter.setImageLoader(imageLoader);
                adapter.setGridMode(isSingleColumn());
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(this);
            }

            // With nothing fetched yet, start a fetch. Its onPostExecute calls back into this
            // method when results were found.
            if (results == null || (results.searchTweets.size() == 0 && results.timelineTweets.size() == 0))
            {
                // Starts an asynchronous fetch and returns at once, so loading is cleared before
                // any results arrive.
                updateContent(false);
                loading = false;
            }
            else
            {
                // Scroll target: -1 for an empty adapter means no scroll, a refresh uses the first
                // visible position plus 2, and any other load goes to position 0. E.g. refreshing
                // with item 10 first visible selects 12.
                int position = adapter.getCount() == 0 ? -1 : (refreshing ? (gridView.getFirstVisiblePosition() + 2) : 0);
                adapter.addTweets(results.searchTweets, false , !refreshing);
                adapter.setTweets(results.timelineTweets);
	            adapter.notifyDataSetChanged();
                final int scrollPosition = position;
				// Posting defers setSelection until the grid has handled the data change just
				// notified.
				gridView.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (scrollPosition > -1)
						{
                            gridView.setSelection(scrollPosition);
						}
					}
				});
                loading = false;
            }
        }
    }

    private boolean hasVideoLink(final StringUrlSpan span)
    {
        boolean result = false;
        for (final URLSpan urlSpan : span.getSpans())
        {
            // Only spans of type StringSpanInfo whose URL MediaUtils accepts as video count; the
            // loop stops at the first match.
            if ((urlSpan instanceof StringSpanInfo) && MediaUtils.isVideoUrl(urlSpan.getURL()))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        final IntentFilter filter = new IntentFilter();
        filter.addAction("timelines.jumptotop");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(jumpToTopReceiver, filter);

		AnalyticsTracker.track("video/view_stream", AnalyticsTracker.getDefaultProperties());
    }

    @Override
    public void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(jumpToTopReceiver);
    }

    @Override
    protected void applyDividerSetting()
    {
        super.applyDividerSetting();
        int colorInt = settings.getBackgroundColor();

        // The transparency setting takes precedence over the stored background color.
        if (settings.isBackgroundTransparent())
        {
            gridView.setBackgroundColor(Color.TRANSPARENT);
        }
        else
        {
            gridView.setBackgroundColor(colorInt);
        }
    }

    @Override
    public void refreshContent()
    {
        // Always a non-refresh fetch, so refreshing becomes false.
        updateContent(false);
    }

    @Override
    public void updateContent(final boolean refresh)
    {
        super.updateContent(refresh);
        refreshing = refresh;
        final StreamParams params = new StreamParams();
        params.refresh = refresh;

        if (results != null)
        {
            // The IDs come from the adapter's first and last tweets; -1 marks a missing tweet and
            // also the case where no results have been received yet.
            Tweet newest = adapter.getFirstTweet();
            Tweet oldest = adapter.getLastTweet();

            params.newestId = newest != null ? newest.getId() : -1L;
            params.oldestId = oldest != null ? oldest.getId() : -1L;
        }
        else
        {
            params.newestId = -1L;
            params.oldestId = -1L;
        }

        new VideoStreamTask().execute(params);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // The item is opened and the view tracked only when the adapter returns a tweet for this
        // position.
        Tweet tweet = (Tweet) adapter.getItem(position);
        if(tweet!=null)
        {
            Navigator.openTweet((Tweet) adapter.getItem(position), getActivity(), getFragmentManager(), true);
	        AnalyticsTracker.track("video/view_video", AnalyticsTracker.getDefaultProperties());
        }
        
    }

    private class VideoStreamTask extends AsyncTask<StreamParams, Void, TweetResults>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The spinner appears only for an empty grid; tweets already shown stay visible during
            // the fetch.
            if (adapter != null && adapter.getCount() == 0)
            {
                showLoadingIndicator();
            }
        }

        @Override
        protected TweetResults doInBackground(final StreamParams... params)
        {
            TweetResults result;
            try
            {
                // Both sources are fetched before any filtering, so an exception from either call
                // discards the whole result.
                final List<Tweet> timelineTweets = app.getDataService().getTimelineTweets(-1, -1);
                // The search boundary depends on the direction: a refresh passes oldestId - 1 and
                // any other fetch newestId + 1, e.g. newest 500 gives 501; with no tweets shown
                // both IDs are -1, giving -2 or 0.
                final List<Tweet> videoTweets = app.getDataService().getTwitterApi().search("youtube filter:links", params[0].refresh ? (params[0].oldestId - 1) : (params[0].newestId + 1),
                        params[0].refresh);
                // The field is replaced in onPostExecute, before restoreContent reads these
                // lists.
                final TweetResults results = new TweetResults();

                if (timelineTweets != null && timelineTweets.size() > 0)
                {
                    for (int i = 0; i < timelineTweets.size(); i++)
                    {
                        final Tweet tweet = timelineTweets.get(i);
						// A tweet is kept only if hasVideoLink finds a video URL among its display
						// text spans.
						if (hasVideoLink(tweet.getDisplayText()))
						{
							results.timelineTweets.add(tweet);
						}
                    }

                    if (results.timelineTweets.size() % 2 != 0)
                    {
                    }
                }

                if (videoTweets != null && videoTweets.size() > 0)
                {
                    for (int i = 0; i < videoTweets.size(); i++)
                    {
                        final Tweet tweet = videoTweets.get(i);
						if (hasVideoLink(tweet.getDisplayText()))
						{
							// E.g. seven matching search tweets are trimmed to six by the check
							// below.
							results.searchTweets.add(tweet);
						}
                    }

                    // Keep an even count for the two-column grid
                    if (results.searchTweets.size() % 2 != 0)
                    {
                        results.searchTweets.remove(results.searchTweets.size() - 1);
                    }
                }

                result = results;
            }
            catch (OutOfMemoryError e)
            {
                // Each failure is reported through NetworkManager and yields null, which
                // onPostExecute treats as no new data.
                NetworkManager.sendNetworkError(VideoStreamFragment.this, new TwitterException("Out Of Memory Error", 0) ,
                        getActivity());
                LogHelper.logErrorWithThrowable("VideoStreamFragment", "Error getting tweets for video stream", e);
                result = null;
            }
            catch (TwitterException e)
            {
                // Error code 2 selects the rate error message; any other Twitter error gets the
                // connection failure message.
                int errorMessageResId = e.getErrorCode() == 2 ? R.string.rate_error_general : R.string.alert_connection_failed_sentence;
                NetworkManager.sendNetworkError(VideoStreamFragment.this, new TwitterException(SafeUiHelper.getString(VideoStreamFragment.this ,
                        errorMessageResId), 1) ,
                        getActivity());
                LogHelper.logErrorWithThrowable("VideoStreamFragment", "Error getting tweets for video stream", e);

                result = null;
            }
            catch (Exception e)
            {
                NetworkManager.sendNetworkError(VideoStreamFragment.this, new TwitterException(SafeUiHelper.getString(VideoStreamFragment.this ,
                        R.string.alert_connection_failed_sentence), 1) ,
                        getActivity());
                LogHelper.logErrorWithThrowable("VideoStreamFragment", "Error getting tweets for video stream", e);

                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final TweetResults result)
        {
            super.onPostExecute(result);

            hideLoadingIndicator();
            onLoadFinished();
            // A failure or an empty result shows the empty state only when the grid is empty, so
            // items already shown stay visible.
            if (result != null)
            {
                results = result;
            }
            if (result != null && (result.searchTweets.size() > 0 || result.timelineTweets.size() > 0))
            {
                // results now holds data, so restoreContent copies it into the adapter rather than
                // fetching again.
                restoreContent();
            }
            else
            {
                if (adapter != null && adapter.getCount() == 0)
                {
                    showEmptyState();
                }
            }
        }
    }

    /**
     * Output of one fetch: the timeline tweets and the search tweets, each already filtered to
     * those with video links.
     */
    private class TweetResults
    {
        public List<Tweet> timelineTweets = new ArrayList<Tweet>();
        public List<Tweet> searchTweets = new ArrayList<Tweet>();
    }

    /**
     * Input to VideoStreamTask; the IDs are -1 when the adapter has no tweet at that end.
     */
    private class StreamParams
    {
        public long newestId;
        public long oldestId;
        public boolean refresh;
    }

    @Override
    public Toggleable getToggleable()
    {
        // Before the grid exists the base class answers; afterwards the grid's adapter is returned
        // only when it implements Toggleable, otherwise null.
        return gridView == null ? super.getToggleable() : (gridView.getAdapter() instanceof Toggleable) ? (Toggleable) gridView.getAdapter() : null;
    }

}
