/*
 * Shows a pull-to-refresh grid of tweets whose display text carries a video link. Every refresh
 * (first show with no data, pull down, pull up, updateContent) goes through update, which builds
 * search bounds from the adapter's first and last tweet ids and runs GetVideoTweetsTask. The task
 * searches, keeps only tweets with a video span, and on success replaces the contents of the
 * shared tweets list and calls showContent, which feeds that list to the adapter and restores a
 * scroll position. The lastUpdateBottom flag, set in update, tells showContent whether the batch
 * came from a pull-up. The jump-to-top menu item and a local broadcast both reset the grid's
 * adapter.
 */
package com.lantator.fragments.uberbarfragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.fragments.base.BaseUberSocialFragment;
import com.lantator.helper.ActivityHelper;
import com.lantator.helper.ImagePreviewHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.Tweet;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.image.ImageFetcher;
import com.lantator.ui.StringSpanInfo;
import com.lantator.ui.StringUrlSpan;
import com.lantator.ui.adapter.VideoGridAdapter;
import com.lantator.ui.widgets.UberPullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

public class VideoStreamFragment extends BaseUberSocialFragment implements
		PullToRefreshBase.OnRefreshListener2,
		AdapterView.OnItemClickListener {

	private static final String TAG = "VideoStreamFragment";
	/**
	 * Shared by the adapter built in onCreateView and the fetch task; onPostExecute replaces its
	 * contents rather than the list object, so the adapter keeps the same reference.
	 */
	private List<Tweet> tweets=new ArrayList<Tweet>();
	private UberPullToRefreshGridView gridView;
	private VideoGridAdapter adapter;
	/**
	 * True after a pull-up fetch; showContent reads it to pick the scroll target and the last
	 * addThreadedList flag.
	 */
	private boolean lastUpdateBottom=false;
	
	private UberSocialApplication application;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		application = UberSocialApplication.getApp(activity);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An existing fetcher is reused, but both branches attach the application's shared image
		// cache.
		if (mImageFetcher == null) {
			mImageFetcher = new ImageFetcher(getActivity(), 1000);
			mImageFetcher.setImageCache(application.getImageCache());
		} else {
			mImageFetcher.setImageCache(application.getImageCache());
		}
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The string resource id doubles as the menu item id, which onPrepareOptionsMenu and
		// onOptionsItemSelected look up.
		menu.add(Menu.NONE, R.string.menu_jump_to_top, 7, R.string.menu_jump_to_top).setIcon(
				R.drawable.ic_menu_jump_to_top);
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (menu.findItem(R.string.menu_jump_to_top) != null) {
			menu.findItem(R.string.menu_jump_to_top).setVisible(true);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.string.menu_jump_to_top) {
			if (gridView == null) return false;
			// Re-setting the adapter rebinds the grid from its start, which is how jump-to-top is
			// done here.
			gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		// With no tweets yet, showContent falls through to update(false) and starts a fetch;
		// otherwise the current data is only redrawn.
		if (tweets == null || tweets.size() == 0) {
			showContent();
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_grid_layout, null);
		gridView=(UberPullToRefreshGridView)view.findViewById(R.id.grid);
		gridView.setOnRefreshListener(this);
		adapter=new VideoGridAdapter(getActivity(),tweets,true);
		adapter.setmImageFetcher(mImageFetcher);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		return view;
	}

	@Override
	protected void showContent() {
		// Covers showContent running with no adapter built yet; this adapter starts with a null
		// list.
		if (adapter == null) {
			adapter = new VideoGridAdapter(getActivity(), null, true);
			adapter.setmImageFetcher(mImageFetcher);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(this);
		}
		if (tweets != null && tweets.size() != 0) {
			int old_pos;
			// Scroll target: -1 (no scroll) when the adapter is empty; after a pull-up, two items
			// past the first visible one; otherwise the index of the last tweet in the batch, e.g.
			// 20 results give 19.
			if (adapter.getCount() == 0) {
				old_pos = -1;
			} else if (lastUpdateBottom) {
				old_pos = gridView.getFirstVisiblePosition() + 2;
			} else {
				old_pos = tweets.size() - 1;
			}
			adapter.addThreadedList(tweets, false, lastUpdateBottom ? false : true);
			adapter.notifyDataSetChanged();
			final int selectPos = old_pos;
			// Posted so the selection runs after the grid has processed the data change.
			gridView.post(new Runnable() {
	
				@Override
				public void run() {
					if (selectPos > -1) gridView.setSelection(selectPos);
				}
			});
		} else {
			update(false);
		}
	}
	
	/**
	 * Only StringSpanInfo spans are checked; any one whose URL ImagePreviewHelper treats as video
	 * is enough.
	 */
	private boolean hasVideoLink(StringUrlSpan text) {
		for (URLSpan span : text.getSpans()) {
			if (span instanceof StringSpanInfo) {
				if (ImagePreviewHelper.isVideo(span.getURL())) return true;
			}
		}
		return false;
	}

	/**
	 * Same jump-to-top handling as the menu item; active only between onResume and onPause.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("timelines.jumptotop".equals(intent.getAction())) {
				gridView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
			
	};
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("timelines.jumptotop");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
		FlurryLogging.trackEvent("video/view_stream", FlurryLogging.asMap());
	}
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}
	@Override
	public void updateContent() {
		update(false);
	}
	
	private void update(boolean isAppending) {
		// Set before the task starts, because showContent, reached from onPostExecute, reads it
		// afterwards.
		lastUpdateBottom=isAppending;
		VideoSearchParams params = new VideoSearchParams();
		params.isAppending = isAppending;
		// The bounds come from the adapter's first and last items; with nothing loaded both are
		// -1.
		if ( tweets != null  && tweets.size() > 0) {
			params.firstId = ((Tweet) adapter.getItem(0)).getId();
			params.lastId = ((Tweet) adapter.getItem(adapter.getCount() - 1)).getId();
		} else {
			params.firstId = -1;
			params.lastId = -1;
		}
		GetVideoTweetsTask task = new GetVideoTweetsTask();
		task.execute(params);
	}
	
	private class VideoSearchParams {
		public boolean isAppending;
		public long firstId;
		public long lastId;
	}
	
	private class GetVideoTweetsTask extends AsyncTask<VideoSearchParams, Void, List<Tweet>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressBar();
		}
		
		@Override
		protected List<Tweet> doInBackground(VideoSearchParams... params) {
			List<Tweet> tweets;
			try {
				// Appending passes lastId-1, refreshing passes firstId+1, with the flag telling
				// the API which direction; with no data a refresh passes -1+1 = 0.
				List<Tweet> unfiltered = application.getCachedApi().getTwitterApi().searchTwitter("youtube filter:links", params[0].isAppending? params[0].lastId-1 : params[0].firstId+1, params[0].isAppending);
				tweets = new ArrayList<Tweet>();
				if(unfiltered != null && unfiltered.size() > 0) {
					for (int i=0; i<unfiltered.size(); i++) {
						Tweet tweet = unfiltered.get(i);
						if (hasVideoLink(tweet.getDisplayText())) {
							// the last tweet of the result is skipped
							if (i!=unfiltered.size()-1 || i%1!=0) tweets.add(tweet);
						}
					}
				}
			} catch (Exception e) {
				UCLogger.e(TAG, "Error getting tweets for video stream", e);
				// Null marks a failure, so onPostExecute keeps the tweets already shown.
				tweets = null;
			}
			return tweets;
		};
		
		@Override
		protected void onPostExecute(List<Tweet> result) {
			super.onPostExecute(result);
			hideProgressBar();
			// Ends the refresh indicator even when the result is null or empty.
			gridView.onRefreshComplete();
			if (result != null && result.size() > 0) {
				// The shared list ends up holding only this batch before showContent hands it to
				// the adapter.
				tweets.clear();
				tweets.addAll(result);
				showContent();
			}
		}
		
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		update(false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		update(true);
	}
	
	protected String getSaveTimelinePositionTag() {
		return TAG;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		ActivityHelper.openTweet((Tweet) adapter.getItem(pos), getActivity(), getFragmentManager(), true);
		// Records an analytics event for each opened video tweet.
		FlurryLogging.trackEvent("video/view_video", FlurryLogging.asMap());
	}
	
}
