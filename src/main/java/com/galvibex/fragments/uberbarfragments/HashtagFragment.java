/*
 * Loads the tweets of one Twitter list, named by its URI, into a TweetAdapter and keeps them
 * current. loadData turns the adapter's oldest or latest tweet id into a ListQuery cursor and runs
 * ListLoadTask. That task fetches the tweets in the background and merges them into the adapter on
 * completion. A local broadcast receiver, registered in onAttach and removed in onDetach, only
 * sets listModified; the clear and reload wait until onResume. The list URI survives recreation
 * through the saved-state bundle, or comes from the fragment arguments, under the key mListUri.
 */
package com.galvibex.fragments.uberbarfragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.helper.SafeUiHelper;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.TwitterList;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.helper.LogHelper;
import com.solronex.net.api.twitter.TwitterException;
import com.lantator.R;

import java.util.List;

/**
 * Fragment representing single list provided by twitter account
 */
public class HashtagFragment extends BaseTweetTimelineFragment {

	/**
	 * Set by modifiedReceiver when this list's members change; onResume reads it and clears it.
	 */
	private boolean listModified;
	/**
	 * Identifies the list; it is saved to and restored from the instance-state bundle, and
	 * loadData uses it to rebuild the TwitterList when list is null.
	 */
	private String listUri;
	/**
	 * Only the two-argument constructor assigns this, so after recreation it is null and loadData
	 * builds a TwitterList from listUri instead.
	 */
	private TwitterList list;

	/**
	 * Input for ListLoadTask: cursor is a tweet id, or 0 when the adapter has none, and loadMore
	 * chooses paging to older tweets over refreshing to newer ones.
	 */
	private static class ListQuery {
		TwitterList list;
		boolean loadMore;
		long cursor;
	}

	/**
	 * Output of ListLoadTask; append repeats the query's loadMore so onPostExecute knows whether
	 * to add rows at the end or at the start.
	 */
	private static class ListResult {
		List<Tweet> tweets;
		boolean append;
	}

	private BroadcastReceiver modifiedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("BROADCAST_LIST_USERS_MODIFIED".equals(intent.getAction())) {
				LogHelper.logDebug("SingleListFragment", "List users modified");
				String modifiedUri = "";
				if (intent.hasExtra("EXTRA_LIST_URI")) {
					modifiedUri = intent.getStringExtra("EXTRA_LIST_URI");
				}
				// Marks the list modified only when both URIs are non-empty and equal ignoring
				// case, so "abc" against "ABC" matches; a missing extra leaves modifiedUri empty
				// and changes nothing.
				if (!(TextUtils.isEmpty(modifiedUri) || TextUtils.isEmpty(listUri) || !listUri.equalsIgnoreCase(modifiedUri))) {
					listModified = true;
				}
			}
		}
	};

	/**
	 * Constructor used for fragment instantiation by android
	 */
	public HashtagFragment() {
	}

	/**
	 * Constructor used for fragment contructor where we know account fragment linked to
	 *
	 * @param client
	 */
	public HashtagFragment(TwitterAccount client, String listUri) {
		account = client;
		list = new TwitterList(listUri, true);
		this.listUri = listUri;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins on recreation and the arguments are used on first creation; only
		// listUri is restored, not list.
		restoreListUri((savedInstanceState == null ? getArguments() : savedInstanceState));
	}



	private void restoreListUri(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			listUri = savedInstanceState.getString("mListUri");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is left out when no URI is known, so restoreListUri then reads null.
		if(listUri != null) {
			outState.putString("mListUri", listUri);
		}
	}

	private void refreshAdapter() {
		TweetAdapter adapter = (TweetAdapter) getListAdapter();
		if (adapter != null) {
			try {
				// Empties the adapter before a reload so refreshed tweets are not merged with
				// stale rows; any exception thrown by the adapter is swallowed.
				adapter.clearAndRefresh();
			} catch (Exception e) {
				//do nothing in case bugged adapter
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A broadcast received while paused takes effect once, here; the flag is cleared before
		// the reload so a later resume does not reload again.
		if (listModified) {
			showLoading();

			listModified = false;
			refreshAdapter();

			this.reloadContent();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogHelper.logDebug("SingleListFragment", "Register broadcast receiver for single list");
		IntentFilter listModifiedFilter = new IntentFilter();
		listModifiedFilter.addAction("BROADCAST_LIST_USERS_MODIFIED");

		// Pairs with unregisterReceiver in onDetach, so list-change broadcasts are heard only
		// while the fragment is attached.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(modifiedReceiver, listModifiedFilter);
	}


	@Override
	public void onDetach() {
		super.onDetach();
		LogHelper.logDebug("SingleListFragment", "Unregister broadcast receiver for single list");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(modifiedReceiver);
	}

	@Override
	protected void reloadContent() {
		// Both reloadContent and refreshTimeline end in loadData(false), which asks for tweets
		// newer than the latest one shown.
		refreshTimeline();
	}

	@Override
	public void refreshTimeline() {
		loadData(false);
	}

	@Override
	protected void initList() {
		TweetAdapter adapter = new TweetAdapter(getActivity(), tweetList, true);
		adapter.setImageLoader(imageLoader);
		setListAdapter(adapter);
		showLoading();
		// The first load starts right after the adapter is installed, because loadData reads its
		// ids from that adapter.
		this.reloadContent();
		setLoading(true);
	}

	@Override
	public void loadData(boolean appendToEnd) {
		super.loadData(appendToEnd);

		TweetAdapter adapter = (TweetAdapter) getListAdapter();

		ListQuery query = new ListQuery();
		// Paging starts from the oldest shown tweet and a refresh starts from the newest; an empty
		// adapter gives null ids and therefore cursor 0.
		if (appendToEnd) {
			Long maxId = adapter.getOldestTweetId();
			// The cursor is stored unchanged; doInBackground subtracts one when paging, so oldest
			// id 1000 is requested as 999.
			query.cursor = maxId != null ? maxId : 0;
		} else {
			Long sinceId = adapter.getLatestTweetId();
			query.cursor = sinceId != null ? sinceId : 0;
		}

		try {
			// Wrapped in try so a failure while building the query or starting the task is only
			// logged, and the list stays as it is.
			query.list = list != null ? list : new TwitterList(listUri, true);
			query.loadMore = appendToEnd;
			new ListLoadTask().execute(query);
		} catch (Exception e) {
			String error = e.getMessage();
			if (error != null) {
				LogHelper.logError("SingleListFragment", error);
			}
		}
	}

	private class ListLoadTask extends com.solronex.async.AsyncTask<ListQuery, Void, ListResult> {

		@Override
		protected ListResult doInBackground(ListQuery... params) {

			// With no query no request is made, and the null result makes onPostExecute leave the
			// adapter untouched.
			if (params == null || params.length == 0) {
				return null;
			}
			ListResult result = null;
			try {
				TwitterList list = params[0].list;
				boolean append = params[0].loadMore;

				long cursor = append ? params[0].cursor - 1 : params[0].cursor;

				// When the list's owner is an account known to client, the request goes through
				// that account; otherwise the overload without an account is used.
				TwitterAccount belongs = client.findAccount(list.getListowner());
				result = new ListResult();
				if (belongs == null) {
					result.tweets = client.getApi().getListTweets(list, cursor, append);
				} else {
					result.tweets = client.getApi().getListTweets(belongs, list, cursor, append);
				}
				result.append = append;
			} catch (Exception e) {
				if (getActivity() != null) {
					Exception reported = e;
					// A TwitterException with error code 3 is reported with the localized
					// list-not-found text when that string can be read; other errors are reported
					// unchanged. No report is sent once the fragment has lost its activity.
					if (e instanceof TwitterException && ((TwitterException) e).getErrorCode() == 3) {

						String errmsg = SafeUiHelper.getString(getActivity(), R.string.list_not_found_string);
						if (errmsg != null) {
							reported = new TwitterException(errmsg, 3);
						}
					}
					NetworkManager.sendNetworkError(HashtagFragment.this, reported, getActivity());
				}
				String error = e.getMessage();
				if (error != null) {
					LogHelper.logError("SingleListFragment", error);
				}
				// The null result tells onPostExecute to skip the adapter update, since the error
				// has already been reported.
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ListResult result) {
			super.onPostExecute(result);

			// Loading state is reset on every completion, failures included, so the indicators do
			// not stay up after an error.
			hideLoading();
			hideProgress();
			loading = false;

			if (result != null) {
				showEmptyView();
				TweetAdapter adapter = (TweetAdapter) getListAdapter();

				try {
					// An empty adapter takes the result whole; otherwise paged results go after
					// the existing rows and refreshed ones before them.
					if (adapter.getCount() == 0) {
						adapter.replaceEntities(result.tweets);
					} else {
						if (result.append) {
							adapter.appendEntities(result.tweets);
						} else {
							adapter.prependEntities(result.tweets);
						}
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					String error = e.getMessage();
					if (error != null) {
						LogHelper.logError("SingleListFragment", error);
					}
				}
			}
		}
	}
}
