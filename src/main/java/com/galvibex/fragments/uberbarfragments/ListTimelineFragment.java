/*
 * Shows trending topics for one location as a list, and lets the user switch location from the
 * options menu. loadData starts a TrendsTask, one at a time, which fetches the trends for woeid
 * together with the available locations. The task's UI step installs a fresh TweetRowAdapter and
 * keeps the first location list it receives. Picking a location stores its woeid in settings and
 * refreshes the list. Tapping a trend passes its text to a tab search, and an unfinished task is
 * cancelled on pause.
 */
package com.galvibex.fragments.uberbarfragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.helper.Navigator;
import com.galvibex.helper.ThemeUtils;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsTracker;
import com.galvibex.ui.adapter.TweetRowAdapter;
import com.solronex.helper.LogHelper;
import com.solronex.model.twitter.TrendingLocation;
import com.lantator.R;

import java.util.List;

/**
 * Twitter trends fragment
 *
 */
public class ListTimelineFragment extends BaseTweetTimelineFragment {
    public static final String TAG = ListTimelineFragment.class.getName();
	/**
	 * The running or last TrendsTask; loadData checks its status so that requests do not overlap.
	 */
	private TrendsTask trendsTask;

	/**
	 * Filled from the first TrendsTask result that carries locations; while it is null, the
	 * location menu item opens no dialog.
	 */
	private List<TrendingLocation> trendingLocations = null;

	/**
	 * Location id sent with the trends request; onAttach replaces it with the stored setting and
	 * the location dialog replaces it with the user's choice.
	 */
	private long woeid = 1;

	private static class TrendsResult {
		List<Tweet> tweets;
		List<TrendingLocation> locations;
	}


	/**
	 * Constructor for fragment instantiation
	 *
	 * @param account
	 */
	public ListTimelineFragment(TwitterAccount account) {
		// Turns on the options menu so that onCreateOptionsMenu can add the location picker.
		setHasOptionsMenu(true);
	}

	/**
	 * empty constructor used for fragment instantiation
	 */
	public ListTimelineFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Reads the stored location so the next trends request uses it.
		woeid = settings.getWoeid();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setLoading(false);
		setLoading(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (trendsTask == null) return;
		// Only a task that has not finished is cancelled; an absent task returns early above.
		if (trendsTask.getStatus() != com.solronex.async.AsyncTask.Status.FINISHED) {
			trendsTask.cancel(true);
		}

	}




	@Override
	protected void openItem(Object object) {
		if (object instanceof Tweet) {
			openTweet((Tweet) object);
		}

	}

	@Override
	protected void copyItem(Object object) {
		if (object instanceof Tweet) {
			    // Copies the row's text to the clipboard and confirms with a short toast.
			    ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
	            clipboardManager.setText((((Tweet) object).getText()));

				Toast.makeText(getActivity(), getText(R.string.info_copiedtoclipboard), Toast.LENGTH_SHORT).show();

		}
	}

	@Override
	protected void openTweet(Tweet tweet) {
		// Trend rows are held as Tweet objects; their text is broadcast as a tab search rather
		// than opening a tweet.
		Navigator.broadcastTabSearch(getActivity(), tweet.getText());
	}

	@Override
	public void loadData(boolean isPaging) {
		super.loadData(isPaging);
		// A new task starts only when none exists or the previous one has finished, so refreshes
		// requested while a request is in flight are dropped, not queued.
		if (trendsTask == null || trendsTask.getStatus() == com.solronex.async.AsyncTask.Status.FINISHED) {
			trendsTask = new TrendsTask(this);
			trendsTask.execute(woeid);
		}
	}

	@Override
	public void refreshTimeline() {
		loadData(false);
	}

	@Override
	protected void initList() {
		loadData(false);
	}

    @Override
    protected void reloadContent() {
    }

    /**
     * Static nested task that reaches the fragment only through its own field; onPostExecute
     * returns early once the fragment has no activity.
     */
    private static class TrendsTask extends com.solronex.async.AsyncTask<Long, Void, TrendsResult> {
		private final ListTimelineFragment fragment;

		public TrendsTask(ListTimelineFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading view appears only when an adapter exists and is empty, so a refresh over
			// existing trends shows no loading view.
			if (fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == 0) {
				fragment.showLoading();
			}
		}

		@Override
		protected TrendsResult doInBackground(Long... params) {
			TrendsResult result = new TrendsResult();
			try {
				// Both requests share one try. If the trends call throws, locations are not
				// fetched, and the result returns with null fields after the error is reported.
				result.tweets = fragment.client.getApi().getTrends(params[0]);
				result.locations = fragment.client.getApi().getAvailableLocations();
			} catch (Exception e) {
				NetworkManager.sendNetworkError(fragment, e, fragment.getActivity());
				LogHelper.logError(TAG, "Update Tends failed " + e.getMessage());
			}
			// Logged whether or not the requests succeeded.
			AnalyticsTracker.logEvent("/twittertrends");
			return result;
		}

		@Override
		protected void onPostExecute(TrendsResult result) {
			super.onPostExecute(result);

			if (fragment.getActivity() == null)
				return;

			fragment.hideProgress();
			fragment.setEmptyText(R.string.no_trending_topics_found);

			// A location list that is already non-empty is kept, so later results do not replace
			// it.
			if (fragment.trendingLocations == null || fragment.trendingLocations.isEmpty()) {
				fragment.trendingLocations = result.locations;
			}

			// Each result installs a new adapter, which replaces the previous trends instead of
			// merging with them; a null tweet list still gets an adapter, followed by the empty
			// view.
			fragment.setListAdapter(new TweetRowAdapter(fragment.getActivity(), result.tweets, false, false));
			fragment.hideLoading();
			if (result.tweets == null || (result.tweets != null && result.tweets.isEmpty())) {
				fragment.showEmptyView();
			}

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item id 200 is the id that onOptionsItemSelected matches to open the location picker.
		menu.add(0, 200, 0, R.string.trending_topics_select_location);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 200: {
			// Nothing happens until a TrendsTask has delivered locations.
			if (trendingLocations != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setAdapter(new LocationAdapter(trendingLocations, getActivity()), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The clicked index maps to the same position in trendingLocations, which
						// LocationAdapter shows in order. The woeid is stored in settings, then
						// the trends reload.
						woeid = trendingLocations.get(item).getWoeid();
						settings.setWoeid(woeid);
						refreshTimeline();
					}
				});
				builder.create().show();
			}
			break;
		}
		}
		// The superclass receives every item, including the one handled here, and its return value
		// is passed on.
		return super.onOptionsItemSelected(item);
	}

	private class LocationAdapter extends BaseAdapter {
		private List<TrendingLocation> locations;
		private Context context;

		public LocationAdapter(List<TrendingLocation> locations, Context context) {
			this.locations = locations;
			this.context = context;
		}

		@Override
		public int getCount() {
			return locations.size();
		}

		@Override
		public Object getItem(int position) {
			return locations.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The location's woeid serves as the item id.
			return locations.get(position).getWoeid();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView;
			// A recycled row is reused when given; new rows come from the platform
			// select_dialog_item layout, which this code treats as a single TextView.
			if (convertView == null) {
				itemView = LayoutInflater.from(context).inflate(android.R.layout.select_dialog_item, null);
			} else {
				itemView = convertView;
			}
			// The row's text color follows the current theme's primary text color, and its text is
			// the location name.
			TrendingLocation location = (TrendingLocation) getItem(position);

			((TextView) itemView).setTextColor(ThemeUtils.resolveThemeData(context.getTheme(), android.R.attr.textColorPrimary));

			((TextView) itemView).setText(location.getName());
			return itemView;
		}
	}
}
