/*
 * Shows mentions for one account, or for all accounts when none is set. Mentions are read from the
 * API's local store and refreshed from the network. loadTimeline first tries the streaming
 * connection and otherwise calls refreshContent or loadMoreTweets. refreshContent fetches mentions
 * in the background, adds to the new-mentions counter, and then calls showContent, which reads the
 * stored mentions into the adapter and clears the mention notification. A stream listener,
 * registered in onCreate and when streaming turns on, appends incoming mentions for the current
 * account on the UI thread. It is unregistered when streaming stops or the fragment is destroyed.
 */
package com.galvibex.fragments.uberbarfragments;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.galvibex.activity.UberSocialBaseActivity;
import com.galvibex.task.FragmentTask;
import com.galvibex.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.galvibex.helper.AppPreferences;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.twitter.streaming.StreamListenerAdapter;
import com.galvibex.service.TwitterStreamListener;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.helper.LogHelper;
import com.lantator.R;

import java.util.ArrayList;
import java.util.List;

public class MentionsFragment extends BaseTweetTimelineWithAccountSelection {

	private TweetAdapter adapter;
	private TwitterStreamListener streamListener;

	public MentionsFragment() {
		super();
		// A retained instance keeps the adapter, account and stream listener when the activity is
		// recreated.
		this.setRetainInstance(true);
	}

	public MentionsFragment(TwitterAccount account) {
		super();
		this.account = account;
		this.setRetainInstance(true);
	}

	@Override
	public boolean hasAccountHeader() {
		return true;
	}

	@Override
	protected boolean hasAutoRefresh() {
		return true;
	}

	@Override
	protected void loadContent() {
		adapter = new TweetAdapter(getActivity(), null, true);
		// Replies are hidden in this adapter.
		adapter.setHideReplies(true);
		adapter.setImageLoader(imageLoader);

		setListAdapter(adapter);
	}

	@Override
	protected boolean usesStreaming() {
		return true;
	}

	@Override
	public void loadTimeline(boolean newer) {
		super.loadTimeline(newer);

		try {
			// When the stream can serve the load, no network fetch is made; a RemoteException is
			// logged and the network path is used instead.
			if (tryLoadFromStream(newer)) {
				return;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// newer true calls loadMoreTweets, which fetches mentions older than the oldest shown;
		// false runs a full refreshContent.
		if (newer) {
			loadMoreTweets();
		} else {
			refreshContent();
		}
	}

	@Override
	protected void onAccountChanged(TwitterAccount account) {
		super.onAccountChanged(account);
		loadTimeline(false);
	}

	@Override
	protected void showContent() {
		if (getListAdapter() == null)
			return;

		if (app == null) {
			LogHelper.logInfo("MentionsFragment", "::application context is null");
			return;
		}

		setStatusMessage(R.string.no_mentions);

		// An account id of -1, or no account, reads the mentions of all accounts.
		if (account != null && account.getAccountId() != -1) {
			LogHelper.logInfo("MentionsFragment", "showContent" + account.toString());
            tweets = app.getApi().getMentions(account.getAccountId());
        } else {
			LogHelper.logInfo("MentionsFragment", "showContent NULL");
			tweets = app.getApi().getAllMentions();
		}

		LogHelper.logInfo("MentionsFragment", "showContent showMentions Number: " + tweets.size());

		// With an empty store before any fetch, refreshContent runs, and its callback sets loaded
		// and calls showContent again. The flag stops the loop when the network also returns
		// nothing: the second pass goes on to display the empty list.
		if (tweets.size() == 0 && !loaded) {
			refreshContent();
			return;
		}

		clearLoadedState();

		((TweetAdapter) getListAdapter()).replaceEntities(tweets);
		setRefreshing(false);

		// After display, the unread state is updated, the new-mentions notification cleared and
		// the timeline reloaded; finishLoading in finally runs even if one of these throws.
		try {
			updateUnreadState();
			NotificationHelper.clearNotifications(getActivity(), new int[]{R.string.info_new_mentions});
			reloadTimeline();
			setStatusMessage(R.string.no_mentions);

		} catch (Exception e) {
            e.printStackTrace();
		} finally {
			finishLoading();
		}
	}

	/**
	 * Get or Update mentions
	 */
	@Override
	public void refreshContent() {
		clearLoadedState();

		// A rate limit is reported here, and the check below then stops the refresh.
		if (app != null && app.getApi().getApiWrapper().isRateLimited()) {
			NetworkManager.sendNetworkError(this, new Exception(app.getString(R.string.alert_rate_limit_title)), getActivity());
		}

		// The refresh is skipped while a load is running, offline, without an application or while
		// rate limited; hideProgress ensures no spinner is left showing.
		if (isLoadingInProgress()
				|| !NetworkManager.getInstance().isConnected()
				|| app == null
				|| app.getApi().getApiWrapper().isRateLimited()) {
			hideProgress();
			return;
		}

		setRefreshing(true);
		new FragmentTask<MentionsFragment, Void, Void, String>(this) {
			@Override
			protected String doInBackground(Void... arg0) {

				try {
					// An account with credentials is set on the wrapper directly; otherwise the
					// default account is selected.
					if (account != null && account.has_credentials()) {
						app.getApi().getApiWrapper().setAccount(account);
					} else {
						app.getApi().selectAccount(app.getApi().getDefaultAccount().getAccountId());
					}

					List<Tweet> mentions = app.getApi().fetchMentions(false, app.getPreferences(), false, -1L);
					// The fetched count is added to the new-mentions counter, which
					// onVisibleDelayed later reads and clears.
					if (mentions != null && mentions.size() > 0) {
						appPrefs.addNewMentionsCount(app, mentions.size());
					}

				} catch (Exception e) {
					NetworkManager.sendNetworkError(MentionsFragment.this, e, getActivity());
					// The error string is not read by the callback, which runs the same steps
					// after failure as after success.
					return e.toString();
				}

				return null;
			}

			@Override
			protected void onSafePostExecute(MentionsFragment fragment, String result) {
				super.onSafePostExecute(fragment, result);

				LogHelper.logInfo("MentionsFragment", "onSafePostExecute");

				showEmptyMessage();
				setHasMorePages(true);
				// loaded is set before showContent, so an empty store does not start another
				// refresh.
				loaded = true;
				showContent();
				hideProgress();
			}

			@Override
			protected boolean canRun() {
				// The task runs only when the adapter exists and holds no items.
				return adapter != null && adapter.getCount() == 0;
			}

		}.execute();
	}

	/**
	 * Load more mentions (in case we scroll down)
	 */
	public void loadMoreTweets() {
		LogHelper.logInfo("MentionsFragment", "loadmoreTweetsOnBottom");

		new FragmentTask<MentionsFragment, Void, Void, List<Tweet>>(this) {

			@Override
			protected List<Tweet> doInBackground(Void... arg0) {

				List<Tweet> mentions;

				try {
					if (account != null && account.has_credentials()) {
						app.getApi().getApiWrapper().setAccount(account);
					} else {
						app.getApi().selectAccount(app.getApi().getDefaultAccount().getAccountId());
					}

					// Fetches one page of mentions older than the oldest shown id. A failure
					// yields an empty list, so the callback merges nothing.
					mentions = app.getApi().fetchOlderMentions(UberSocialBaseActivity.pageSize, getOldestId(), appPrefs.isTwitlongerAutoExpand());
				} catch (Exception e) {
					if (getActivity() != null) {
						NetworkManager.sendNetworkError(MentionsFragment.this, e, getActivity());
					}
					mentions = new ArrayList<Tweet>(0);
				}

				return mentions;
			}

			@Override
			protected void onSafePostExecute(MentionsFragment fragment, List<Tweet> result) {
				super.onSafePostExecute(fragment, result);

				setHasMorePages(true);
				fragment.getTimelineAdapter().mergeEntities(result, false, true);
				fragment.getTimelineAdapter().notifyDataSetChanged();
				hideProgress();
				finishLoading();
			}

			@Override
			protected boolean canRun() {
				return false;
			}

		}.execute();
	}

	@Override
	protected void onVisibleDelayed() {
		if (getActivity() != null) {
			// A positive counter is cleared, and the stored mentions timeline invalidated, before
			// the reload.
			long recentCount = AppPreferences.getNewMentionsCount(getActivity());
			if (recentCount > 0) {
				appPrefs.clearNewMentionsCount(getActivity());
				api.invalidateTimeline("MentionsTimeline");
				reloadTimeline();
			}
		}
	}

	@Override
	protected void onAccountSwitched(TwitterAccount account) {
		super.onAccountSwitched(account);

		// Does nothing without an API or an attached activity; otherwise the adapter is cleared
		// before the new account's mentions are shown.
		if (api == null || getActivity() == null)
			return;

		if (getListAdapter() != null) {
			getTimelineAdapter().clearAndRefresh();
		}

		showContent();
	}

	@Override
	protected String getTimelinePositionTag() {
		// The position is saved per account: account id 42 gives "MentionsFragment42", and no
		// account gives "MentionsFragment".
		String position;
		if (account == null) {
			LogHelper.logInfo("MentionsFragment", "TPOS:: getSaveTimelinePositionTag account is NULL!!!!!!!!!!");
            position = "MentionsFragment";
		} else {
            position = "MentionsFragment" + account.getAccountId();
			LogHelper.logInfo("MentionsFragment", "TPOS:: getSaveTimelinePositionTag is: TAG: "+position);
		}

		return position;
	}

	@Override
	protected void onRefreshRequested() {
		super.onRefreshRequested();
		loadTimeline(false);
	}

	@Override
	protected boolean showUnreadMarkers() {
		// Unread markers appear unless the unread option is "none".
		return !appPrefs.getUnreadOptions().equals("none");
	}

	@Override
	public void markAllAsRead() {
		LogHelper.logInfo("MentionsFragment", "Marking all Tweets as read");
		if (getListAdapter() == null)
			return;

		// Every shown tweet is marked read in memory, but only the ids that were unread before go
		// to the API; non-tweet items are skipped.
		ArrayList<Long> unreadMentions = new ArrayList<Long>();
		Tweet curTweet;
		int total = getListAdapter().getCount();
		for (int i = 0; i < total; i++) {
			if (getListAdapter().getItem(i) instanceof Tweet) {
				curTweet = (Tweet) getListAdapter().getItem(i);
				if (curTweet != null) {
					if (!curTweet.isRead) {
						unreadMentions.add(curTweet.id);
					}
					curTweet.isRead = true;
				}
			}
		}

		((TweetAdapter) getListAdapter()).notifyDataSetChanged();

		api.markMentionsAsRead(unreadMentions);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		streamListener = new StreamListenerAdapter() {
			@Override
			public void onTweet(TwitterAccount account, final Tweet s) throws RemoteException {
				super.onTweet(account, s);
				LogHelper.logDebug("MentionsFragment", "New tweet!!!!");
				// Incoming tweets are ignored unless an account is set, the tweet's account id
				// matches it and the tweet is a mention.
				if (MentionsFragment.this.account == null) {
					LogHelper.logError("MentionsFragment", "Account is null. Can't proceed with check.");
				} else if (s.account_id != MentionsFragment.this.account.getAccountId()) {
					LogHelper.logDebug("MentionsFragment", "wrong acount, doing nothing(TODO: should write to db and skip UI)");
				} else {
					if (s.isMention) {
						final ArrayList<Tweet> result = new ArrayList<Tweet>();
						result.add(s);

						// The adapter is changed and notified only on the UI thread.
						postToUiThread(new Runnable() {
							@Override
							public void run() {
								getTimelineAdapter().addEntities(result);
								getTimelineAdapter().notifyDataSetChanged();
							}
						});
					}
				}
			}

			@Override
			public void onStreamConnected(TwitterAccount account) throws RemoteException {
				super.onStreamConnected(account);
			}

			@Override
			public void onStreamDisconnected(TwitterAccount account) throws RemoteException {
				super.onStreamDisconnected(account);
			}
		};

		try {
			// The listener is registered on creation and again whenever setStreamingActive turns
			// streaming on.
			registerStreamListener(streamListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void setStreamingActive(boolean active) throws RemoteException {
		super.setStreamingActive(active);
		if (active) {
			registerStreamListener(streamListener);
		} else {
			unregisterStreamListener(streamListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			unregisterStreamListener(streamListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// The listener is cleared after it is unregistered.
		streamListener = null;
	}

	@Override
	public void onSwipeRefresh(SwipyRefreshLayoutDirection direction) {
		try {
			// If the stream serves the refresh, a hint toast is shown and the normal swipe refresh
			// is skipped.
			if (tryLoadFromStream(false)) {
				Toast.makeText(getActivity(), R.string.streaming_hint_toast, Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		super.onSwipeRefresh(direction);
	}
}
