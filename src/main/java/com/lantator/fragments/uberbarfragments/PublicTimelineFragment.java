/*
 * Shows the public timeline. Each refresh fetches the whole timeline in the background and
 * replaces the adapter's contents with it. The list starts from tweetlists with the progress bar
 * showing. A TwitterException is logged and broadcast, and it leaves the list unchanged.
 */
package com.lantator.fragments.uberbarfragments;

import android.os.AsyncTask;

import com.lantator.fragments.base.BaseTweetTimelineFragment;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.List;

public class PublicTimelineFragment extends BaseTweetTimelineFragment {
	protected static final String TAG = PublicTimelineFragment.class.getName();

	public PublicTimelineFragment() {
		super();
	}

	public PublicTimelineFragment(TwitterAccount account) {
		super();
	}

	@Override
	protected void setUpListAdapter() {
		TweetAdapter listadapter = new TweetAdapter(getActivity(), tweetlists, true);
		setListAdapter(listadapter);
		showProgressBar();
	}

	@Override
	public void onRefresh(boolean isloadMore) {
		super.onRefresh(isloadMore);
		// The result stays null when the request throws, and getActivity is checked before
		// broadcasting because the fragment may have been detached meanwhile.
		new AsyncTask<Void, Void, List>() {
			@Override
			protected List doInBackground(Void... params) {
				List resulttweetlist = null;
				try {
					resulttweetlist = twApiPlus.getTwitterApi().getPublicTimeline();
				} catch (TwitterException e) {
					e.printStackTrace();
					UCLogger.e(TAG, e.getMessage());
					if (getActivity() != null) {
						NetworkManager.broadcastError(PublicTimelineFragment.this, e, getActivity());
					}
				}
				return resulttweetlist;
			}

			@Override
			protected void onPostExecute(List result) {
				// The spinner and the pull-to-refresh state are ended whether or not a list
				// arrived; a null result keeps the current tweets.
				hideProgressBar();
				if (result != null) {
					TweetAdapter adapter = (TweetAdapter) getListAdapter();
					adapter.setTweets(result);
				}
				getPullToRefreshListView().onRefreshComplete();
			}
		}.execute();

	}

	@Override
	public void updateContent() {
		showContent();
	}

	@Override
	protected void showContent() {

	}
}
