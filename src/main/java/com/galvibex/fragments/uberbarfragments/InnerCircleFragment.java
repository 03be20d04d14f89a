/*
 * Shows a combined timeline of tweets and direct messages for the user's inner circle, with an
 * info panel laid over the list while the circle has no members. loadContent installs a fresh
 * TweetAdapter and fetches the circle members in the background. When setCircleUsers has stored a
 * non-empty list, loadTimeline packs the paging cursors into a TimelineParams and hands it to
 * TimelineLoader. The loader fetches tweets and then direct messages and passes both through a
 * MentionFilter built from the circle users and the account user ids. On completion it merges the
 * results into the adapter and records tweetMaxId and dmMaxId for the next newer load. Opening the
 * management screen sets reloadOnResume, so the circle is reset and reloaded when the fragment
 * resumes.
 */
package com.galvibex.fragments.uberbarfragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.activity.InnerCircleManagementActivity;
import com.galvibex.task.FragmentTask;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.fragments.paging.TimelinePaging;
import com.galvibex.helper.AppPreferences;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncResult;
import com.lantator.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InnerCircleFragment extends BaseTweetTimelineFragment {

	/**
	 * timelineView is the list view built by the base class; infoView sits over it in the same
	 * FrameLayout, and infoButton opens the management screen.
	 */
	private View timelineView;
	private View infoView;
	private Button infoButton;
	private List<User> circleUsers;

	/**
	 * Both cursors are written only from a successful TimelineLoader result and stay 0 until then;
	 * loadTimeline(true) uses them as the starting ids for newer items.
	 */
	private long tweetMaxId;
	private long dmMaxId;

	/**
	 * Every older (non-newer) loadTimeline sets this flag, and the loader's first tweet attempt
	 * clears it, so a full timeline fetch runs at most once per call even when the tweet step
	 * retries.
	 */
	private boolean reloadPending;
	private boolean reloadOnResume = false;

	public InnerCircleFragment() {
		super();
		// A retained instance keeps circleUsers and the id cursors when the activity is recreated.
		this.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// infoView is added after timelineView and fills the same area, so while it is visible it
		// covers the list.
		FrameLayout frame = new FrameLayout(getActivity());
		timelineView = super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		frame.addView(timelineView, params);

		infoView = inflater.inflate(R.layout.inner_circle_info, null);
		// The panel starts hidden; setCircleUsers decides whether it is shown once the members are
		// known.
		infoView.setVisibility(View.GONE);

		infoButton = (Button) infoView.findViewById(R.id.inner_circle_info_btn);
		// emptyView is taken from the timeline layout so that onViewCreated can resize its text.
		emptyView = (TextView) timelineView.findViewById(R.id.empty);

		frame.addView(infoView, params);

		setHasOptionsMenu(true);

		setupListeners();

		return frame;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (reloadOnResume) {
			// The API's inner-circle state is cleared before loadContent fetches the members
			// again, after they may have been edited on the management screen.
			api.resetInnerCircle();

			loadContent();

			reloadOnResume = false;
		}

		showContent();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Text is sized one step below the font preference, and the header two above that. For
		// example, a preference of 14 gives body and empty text at 13 dip and the header at 15
		// dip.
		final int fontSize = appPrefs.getFontSize() - 1;
		int textSize = getResources().getDimensionPixelSize(R.dimen.username_text);
		int textSizeSmall = getResources().getDimensionPixelSize(R.dimen.tweet_text_normal);

		emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		((TextView) infoView.findViewById(R.id.inner_circle_info_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((TextView) infoView.findViewById(R.id.inner_circle_info_header)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize + 2);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 102 is the value onOptionsItemSelected matches to open the management screen.
		menu.add(0, 102, 0, getString(R.string.manage_inner_circle_title))
				.setIcon(android.R.drawable.ic_menu_add);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case 102:
				openManagement();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void loadContent() {
		// Each load installs a new, empty adapter, so items shown before are dropped until the
		// loader merges fresh results.
		TweetAdapter adapter = new TweetAdapter(getActivity(), null, true);
		adapter.setImageLoader(imageLoader);
		setListAdapter(adapter);

		loadInnerCircle();
	}

	@Override
	protected void showContent() {

	}

	@Override
	public void refreshContent() {
		loadTimeline(false);
	}

	/**
	 * This always reports true, so every load passes includeDms as true and asks for
	 * direct-message cursors.
	 */
	private boolean hasDirectMessages() {
		return true;
	}

	@Override
	public void loadTimeline(boolean newer) {
		super.loadTimeline(newer);

		Long tweetId;
		Long dmId;
		Long mentionId;

		TweetAdapter adapter = getTimelineAdapter();

		// Without an adapter, all cursors are null and the loader fetches without a starting id.
		if (adapter == null) {
			tweetId = null;
			dmId = null;
			mentionId = null;
		} else if (newer) {
			tweetId = this.tweetMaxId;
			mentionId = adapter.findLatestMentionId(Tweet.class, true);
			dmId = hasDirectMessages() ? Long.valueOf(this.dmMaxId) : null;
		} else {
			tweetId = adapter.getOldestTweetId();
			mentionId = adapter.findOldestMentionId(Tweet.class, true);
			dmId = hasDirectMessages() ? adapter.findOldestId(DirectMessage.class) : null;
		}

		if (!newer) {
			reloadPending = true;
		}

		TimelineParams params = new TimelineParams(newer, tweetId, dmId, mentionId, circleUsers, hasDirectMessages());

		new TimelineLoader(this).execute(params);
	}

	/**
	 * users must not be null. An empty list shows the info panel and clears the status text; a
	 * non-empty list hides the panel and sets the message shown when the timeline returns nothing.
	 */
	public void setCircleUsers(List<User> users) {
		circleUsers = users;

		if (circleUsers.isEmpty()) {
			infoView.setVisibility(View.VISIBLE);
			setStatusText(null);
		} else {
			infoView.setVisibility(View.GONE);
			setStatusMessage(R.string.no_results_in_inner_circle);
		}
	}

	private void setupListeners() {
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openManagement();
				// The panel is hidden at once; because openManagement set reloadOnResume, onResume
				// reloads the circle when the user returns.
				infoView.setVisibility(View.GONE);
			}
		});
	}

	private void openManagement() {
		// The flag is set before the activity starts, so onResume sees it on the way back.
		reloadOnResume = true;

		Intent i = new Intent(getActivity(), InnerCircleManagementActivity.class);
		getActivity().startActivity(i);
	}

	private void loadInnerCircle() {
		// The members are fetched off the UI thread and stored through setCircleUsers. An
		// older-timeline load starts only when at least one member exists; otherwise the info
		// panel stays up.
		new FragmentTask<InnerCircleFragment, Void, Void, List<User>>(this) {

			@Override
			protected List<User> doInBackground(Void... params) {
				return UberSocialApplication.getInstance().getApi().getInnerCircleUsers();
			}

			@Override
			protected void onSafePostExecute(InnerCircleFragment fragment, List<User> result) {
				super.onSafePostExecute(fragment, result);

				fragment.setCircleUsers(result);

				if (result.size() > 0) {
					fragment.loadTimeline(false);
				}
			}

		}.execute();
	}

	@Override
	protected void onVisibleDelayed() {
		if (getActivity() != null) {
			// A positive new-item counter is cleared before reloadTimeline runs, so the same count
			// does not trigger another reload.
			long recentCount = AppPreferences.getNewInnerCircleCount(getActivity());
			if (recentCount > 0) {
				appPrefs.clearNewInnerCircleCount(getActivity());
				reloadTimeline();
			}
		}
	}

	/**
	 * Snapshot of one load request, taken on the UI thread before the loader runs in the
	 * background.
	 */
	private class TimelineParams {
		boolean newer;
		Long tweetMaxId;
		Long dmMaxId;
		Long latestMentionId;
		List<User> circleUsers;

		boolean includeDms;

		public TimelineParams(boolean newer, Long tweetMaxId, Long dmMaxId, Long latestMentionId, List<User> users, boolean includeDms) {
			this.newer = newer;
			this.tweetMaxId = tweetMaxId;
			this.dmMaxId = dmMaxId;
			this.latestMentionId = latestMentionId;
			this.circleUsers = users;
			this.includeDms = includeDms;
		}
	}

	private class TimelineLoader extends FragmentTask<InnerCircleFragment, TimelineParams, Void, TimelinePaging> {
		TimelineParams params;

		public TimelineLoader(InnerCircleFragment fragment) {
			super(fragment);
		}

		@Override
		protected TimelinePaging doInBackground(TimelineParams... t) {
			// The params are kept in a field so that onSafePostExecute can check params.newer.
			params = t[0];
			int attempt;

			TwitterApiPlus api = fragmentRef.get().api;

			List<TwitterAccount> twitterAccounts = api.getAccounts();

			// Collects the user id of every configured account; these ids go into the
			// MentionFilter together with the circle users.
			ArrayList<Long> innerCircleIds = new ArrayList<Long>();
			for (TwitterAccount account : twitterAccounts) {
				innerCircleIds.add(account.getUser_id());
			}

			TimelinePaging latestResult = new TimelinePaging(new TimelinePaging.MentionFilter(params.circleUsers, innerCircleIds));

			//tweets
			attempt = 1;
			// Up to two attempts are made. attempt starts at 1, and the check after the first pass
			// raises it to 2 and loops only if no tweet data arrived; the second pass raises it to
			// 3 and stops. A failed pass reports a network error and stores the exception as the
			// tweet result.
			do {
				try {

					// A newer load fetches up to 200 new tweets. An older load does a full
					// fetchTimeline only while reloadPending is set, so a retry just reads the
					// stored timeline again.
					if (params.newer) {
						api.fetchNewTweets(appPrefs, 200);
					} else if (reloadPending) {
						reloadPending = false;
						api.fetchTimeline(false, appPrefs, false, -1L, getTimelinePositionTag());
					}

					// Tweets are always read back from the API store rather than taken from the
					// fetch call.
					final List<Tweet> data = api.getTimelineTweets(-1, -1);
					latestResult.setTweetResultFiltered(new AsyncResult<List<Tweet>>(data), false);
				} catch (Exception e) {
					e.printStackTrace();
					NetworkManager.sendNetworkError(fragmentRef.get(), e, fragmentRef.get().getActivity());
					latestResult.setTweetResult(new AsyncResult<List<Tweet>>(e));
				}
			} while (++attempt != 3 && !latestResult.hasTweetData());

			//dm load
			attempt = 1;
			do {
				try {

					// With a message cursor, a newer load fetches messages using dmMaxId as both
					// bounds, and an older load syncs from the account's last friends sync time.
					// The list kept always comes from the read below, keyed on the tweet max id.
					if (params.dmMaxId != null) {
						if (params.newer) {
							InnerCircleFragment.this.api.fetchDirectMessages(params.dmMaxId, params.dmMaxId, true, 200);
						} else {
							api.syncDirectMessages(appPrefs.getLastFriendsSync(currentAccount));
						}
					} else if (params.includeDms) {
						app.getApi().getDirectMessages(latestResult.getTweetMaxId());
					}

					List<DirectMessage> dmMessages = app.getApi().getDirectMessages(latestResult.getTweetMaxId());
					// A null read becomes an empty list, so the step counts as a success with no
					// messages.
					if (dmMessages == null) {
						dmMessages = Collections.emptyList();
					}

					latestResult.setDmResultFiltered(new AsyncResult<List<DirectMessage>>(dmMessages), false);
				} catch (Exception e) {
					e.printStackTrace();
					NetworkManager.sendNetworkError(fragmentRef.get(), e, fragmentRef.get().getActivity());
					latestResult.setDmResult(new AsyncResult<List<DirectMessage>>(e));
				}
			} while (++attempt != 3 && !latestResult.hasDmData());

			return latestResult;

		}

		@Override
		protected boolean canRun() {
			// The loader runs only while the fragment exists, its adapter is ready and the circle
			// has at least one member.
			return fragmentRef.get() != null
					&& isReady(fragmentRef.get().getTimelineAdapter())
					&& fragmentRef.get().getCircleUsers() != null
					&& !fragmentRef.get().getCircleUsers().isEmpty();
		}

		;

		@Override
		protected void onSafePostExecute(InnerCircleFragment fragment, TimelinePaging result) {
			super.onSafePostExecute(fragment, result);
			fragment.hideProgress();

			// The adapter is cleared on every successful tweet load, newer or older, so each such
			// load replaces the shown list.
			if (result.getTweetResult().isSuccess()) {
				fragment.getTimelineAdapter().clearEntities();
			}

			// Tweets and messages are merged separately, each only if its own step succeeded, so a
			// failed message step still shows the tweets.
			if (result.hasAnyData()) {
				if (result.getTweetResult().isSuccess()) {
					if (!params.newer) {
						fragment.getTimelineAdapter().clearEntities();
					}

					final List<Tweet> tweetResult = result.getTweetResult().value;
					Log.e(getClass().getName(), "RESULT COUNT: " + tweetResult.size());

					fragment.getTimelineAdapter().mergeEntities(tweetResult, false, true);
					fragment.tweetMaxId = result.getTweetMaxId();
				}

				if (result.getDmResult().isSuccess()) {
					final List<DirectMessage> dmResult = result.getDmResult().value;

					fragment.getTimelineAdapter().mergeEntities(dmResult, false, true);
					fragment.dmMaxId = result.getDmMaxId();
				}
			} else {
				// With an empty circle the info panel is shown instead, so the empty message is
				// skipped.
				if (!fragment.getCircleUsers().isEmpty()) {
					//no data, so show the empty message
					fragment.showEmptyMessage();
				}
			}

			// The adapter is notified once, after all merges.
			fragment.getTimelineAdapter().notifyDataSetChanged();
		}

		;
	}

	public List<User> getCircleUsers() {
		return circleUsers;
	}

	/**
	 * This timeline shows no unread markers.
	 */
	@Override
	protected boolean showUnreadMarkers() {
		return false;
	}
}
