/*
 * Shows tweets posted near the device's position. Each resume starts a GPSUpdateTask, and its
 * first fix, approximate or precise, stores the coordinates and triggers a refresh on the main
 * thread; later fixes refresh only while the list is empty. onRefresh packs the coordinates, a
 * paging id and a fixed radius into Params and runs a static async task that searches by location
 * in the background and merges the results into the TweetAdapter. Location updates stop on pause,
 * and a location failure shows the empty views and broadcasts a no-location error.
 */
package com.lantator.fragments.uberbarfragments;

import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.lantator.R;
import com.lantator.async.AbsAsyncTask;
import com.lantator.async.LoadMoreResult;
import com.lantator.fragments.base.BaseTweetTimelineFragment;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.ErrorTypes;
import com.lantator.net.NetworkManager;
import com.lantator.net.legacytasks.GPSUpdateTask;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.List;

public class NearbyFragment extends BaseTweetTimelineFragment {

	/**
	 * Coordinates from the latest fix; they stay 0 until setGeoLocation runs, and onRefresh sends
	 * whatever is stored.
	 */
	protected double currentLongitude = 0;

	protected double currentLatitude = 0;

	private static final String TAG = "NearbyFragment";

	private GPSUpdateTask myGPSUpdateTask;

	/**
	 * Set by the first fix and cleared on failure; updateContent reads it to choose between
	 * searching again and asking for a location again.
	 */
	private boolean isLocated = false;

	/**
	 * Passed unchanged as the radius of every search through Params.
	 */
	private static final int SEARCH_RADIUS = 50;

	/**
	 * Latest search task, kept so that a new fix can cancel a search that is still running before
	 * it starts another.
	 */
	private NearbyTweersAsyncTask nearbyTweersAsyncTask;

	public NearbyFragment() {

	}

	public NearbyFragment(TwitterAccount account) {
		this.account = account;
	}

	@Override
	public void onResume() {
		super.onResume();
		hideEmptyViews();
		initLocationUpdates(0, 0);
	}

	/**
	 * Returns early when the fragment has no activity or the application is not set, because the
	 * task needs both the activity and the location provider preference.
	 */
	private void initLocationUpdates(long time, float range) {
		if (getActivity() == null || application == null) {
			return;
		}

		// The progress bar appears only when nothing is listed, so tweets already shown stay
		// visible while a new fix is awaited.
		if (getListAdapter() == null || getListAdapter().isEmpty()) {
			showProgressBar();
		}

		// Stopping the previous task first keeps only one location listener running, e.g. when
		// updateContent runs after onResume has already started one.
		if (myGPSUpdateTask != null) {
			disableLocationUpdates();
		}
		myGPSUpdateTask = new GPSUpdateTask(getActivity(), application.getPrefs().getLocationProvider(),
				new GPSUpdateTask.OnLocationFixListener() {

					// An approximate fix is handled like a precise one, so whichever arrives first
					// starts the search.
					public void onApproxLocationFix(GPSUpdateTask gps_Task, Address location) {
						setGeoLocation(location.getLatitude(), location.getLongitude());
					}

					public void onLocationFix(GPSUpdateTask gps_task, Address location) {
						UCLogger.i(TAG, "::onLocationFix " + location.toString());
						setGeoLocation(location.getLatitude(), location.getLongitude());
					}

					@Override
					public void onLocationFailed(GPSUpdateTask task, CharSequence msg) {
						// Clearing the flag makes the next updateContent retry locating rather
						// than search with the stored coordinates.
						isLocated = false;
						// View changes are posted to the main thread instead of being made in the
						// callback.
						invokeOnMainThread(new Runnable() {

							@Override
							public void run() {
								showEmptyViews();
								hideProgressBar();
							}
						});
						// 701: no coordinates available
						NetworkManager.broadcastError(NearbyFragment.this, ErrorTypes.ERROR_NO_LOCATION, getActivity());
					}
				});
	}

	/**
	 * Cancels only a search that has not yet FINISHED, passing true so a running doInBackground
	 * may be interrupted.
	 */
	private void cancelUpdating() {
		if (nearbyTweersAsyncTask != null && nearbyTweersAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			nearbyTweersAsyncTask.cancel(true);
		}
	}

	private void disableLocationUpdates() {
		if (myGPSUpdateTask != null) {
			myGPSUpdateTask.stopService();
			myGPSUpdateTask = null;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(R.string.no_tweets);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the location provider while the fragment is paused; onResume starts a fresh one.
		disableLocationUpdates();
	}

	@Override
	public void onRefresh(boolean isAppending) {
		super.onRefresh(isAppending);
		TweetAdapter adapter = (TweetAdapter) getListAdapter();
		Params params = new Params();

		// Appending asks for tweets older than the oldest one shown, so the oldest id is lowered
		// by one to avoid fetching it again: oldest 1000 gives id 999. A reload passes the newest
		// id instead, and 0 is sent when the adapter has no id.
		if (isAppending) {
			Long id = adapter.getOldestId();
			if (id != null) {
				id = id - 1;
			}
			params.id = (id != null) ? id : 0;
		} else {
			Long id = adapter.getNewestId();
			params.id = (id != null) ? id : 0;
		}
		try {
			params.latitude = currentLatitude;
			params.longitude = currentLongitude;
			params.isAppending = isAppending;
			// A new task is built on each call because an AsyncTask runs only once, and the field
			// is replaced so cancelUpdating targets the latest search.
			nearbyTweersAsyncTask = new NearbyTweersAsyncTask(this);
			nearbyTweersAsyncTask.execute(params);
		} catch (Exception e) {
			String exMsg = e.getMessage();
			if (exMsg != null) {
				UCLogger.e(TAG, exMsg);
			}
		}
	}

	@Override
	public void updateContent() {
		hideEmptyViews();
		// Once located, the stored coordinates are searched again; otherwise locating starts over
		// and its first fix triggers the search.
		if (isLocated) {
			onRefresh(false);
		} else {
			initLocationUpdates(0, 0);
		}
	}

	protected boolean requireLocationForSearch() {
		return true;
	}

	@Override
	protected void setUpListAdapter() {
		TweetAdapter tweetAdapter = new TweetAdapter(getActivity(), null, true);
		tweetAdapter.setmImageFetcher(mImageFetcher);
		setListAdapter(tweetAdapter);
	}

	@Override
	protected void showContent() {

	}

	/**
	 * Stores the coordinates, then decides on the main thread whether to search. The first fix
	 * cancels any running search and reloads. Later fixes reload only when the adapter is empty,
	 * e.g. after an earlier search listed nothing.
	 */
	private void setGeoLocation(double latitude, double logitude) {
		UCLogger.i(TAG, "setGeoLocation called");
		currentLongitude = logitude;
		currentLatitude = latitude;
		invokeOnMainThread(new Runnable() {

			@Override
			public void run() {
				if (!isLocated) {
					isLocated = true;
					cancelUpdating();
					onRefresh(false);
				} else {
					UCLogger.d(TAG, "only coordinates update?");
					if (getTweetAdapter() != null) {
						if (getTweetAdapter().getCount() == 0) {
							UCLogger.d(TAG, "Adapter was empty.");
							cancelUpdating();
							onRefresh(false);
						}
					}
				}
			}
		});
	}

	@Override
	public String getCaption() {
		return uiInteractionListener.getTxt(R.string.menu_nearby_tweets).toString();
	}

	/**
	 * Being a static nested class, it holds no implicit reference to the fragment and reaches it
	 * through owner.
	 */
	private static class NearbyTweersAsyncTask extends AbsAsyncTask<NearbyFragment, Params, Void, LoadMoreResult<List<Tweet>>> {

		public NearbyTweersAsyncTask(NearbyFragment owner) {
			super(owner);
			UCLogger.i(TAG, "NearbyTweersAsyncTask::loadmore constructor");
		}

		@Override
		protected void onSafePreExecute(NearbyFragment owner) {
			super.onSafePreExecute(owner);
			owner.hideEmptyViews();
		}

		@Override
		protected LoadMoreResult<List<Tweet>> doInBackground(Params... params) {
			// Any exception from the search becomes a failed LoadMoreResult, so onSafePostExecute
			// handles both outcomes.
			LoadMoreResult<List<Tweet>> result = null;
			try {
				UCLogger.i(TAG, "NearbyTweersAsyncTask::loadmore started");
				Params p = params[0];
				List<Tweet> tweets = owner.get().twApiPlus.getTwitterApi()
						.searchTwitterLocation(p.query, p.latitude, p.longitude, p.radius, p.id, p.isAppending);
				result = new LoadMoreResult<List<Tweet>>(tweets, p.isAppending);
			} catch (Exception e) {
				UCLogger.e(TAG, "NearbyTweersAsyncTask", e);
				e.printStackTrace();
				result = new LoadMoreResult<List<Tweet>>(e);
			}
			return result;

		}

		@Override
		protected void onSafePostExecute(NearbyFragment owner, LoadMoreResult<List<Tweet>> result) {
			super.onSafePostExecute(owner, result);
			UCLogger.i(TAG, "NearbyTweersAsyncTask::onSafePostExecute");
			// The result can arrive after the fragment has left its activity, and the view work is
			// skipped in that case.
			if (owner.isDetached() || owner.getActivity() == null) {
				return;
			}
			owner.getPullToRefreshListView().onRefreshComplete();
			TweetAdapter adapter = owner.getTweetAdapter();
			if (result.isSuccess()) {
				if (adapter != null) {
					try {
						// An empty adapter takes the results as they are; otherwise appended pages
						// go to the bottom and reloads to the top, matching the id chosen in
						// onRefresh.
						if (adapter.getCount() == 0) {
							adapter.setTweets(result.result);
						} else {
							if (result.isAppending) {
								adapter.addTweetsToBottom(result.result);
							} else {
								adapter.addTweetsToTop(result.result);
							}
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						String exMsg = e.getMessage();
						if (exMsg != null) {
							UCLogger.e(TAG, exMsg);
						}
					}
				}
			} else {
				// On failure, tweets already listed are kept, and the empty views appear only when
				// the list has nothing.
				if (adapter != null && adapter.isEmpty()) {
					owner.showEmptyViews();
				}
			}

		}

		@Override
		protected void onSafeCancell(NearbyFragment owner) {
			super.onSafeCancell(owner);
			owner.getPullToRefreshListView().onRefreshComplete();
		}

		@Override
		protected boolean needShowProgress() {
			// Progress is shown only while the list is empty, the same rule initLocationUpdates
			// uses.
			return owner.get() != null && isAdapterEmpty(owner.get().getListAdapter());
		}
	}

	/**
	 * Search arguments for one task run. onRefresh fills all fields except query, which stays
	 * null, and radius defaults to SEARCH_RADIUS.
	 */
	private static class Params {
		long id;
		boolean isAppending;
		String query;
		double latitude;
		double longitude;
		int radius = SEARCH_RADIUS;
	}
}
