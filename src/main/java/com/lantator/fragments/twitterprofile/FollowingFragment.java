/*
 * Shows a paged list of the accounts a given user follows, loaded in the background from the
 * Twitter API. onRefresh sends the cursor, screen name and cached id list to a
 * LoadMoreFollowingAsyncTask. In the background the task fetches ids through getFriendsIds when
 * needed, then looks up the users for them. onPostExecute fills the adapter and writes the cursor
 * and ids back to the fragment. No reference to the running task is kept, so overlapping refreshes
 * each write those fields as they finish.
 */
package com.lantator.fragments.twitterprofile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lantator.R;
import com.lantator.async.LoadMoreResult;
import com.lantator.UberSocialApplication;
import com.lantator.fragments.base.BaseTimelineFragment;
import com.lantator.helper.ActivityHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.User;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.ui.adapter.FollowersAdapter;

import java.util.ArrayList;
import java.util.List;

public class FollowingFragment extends BaseTimelineFragment {
	
	public static final String TAG = FollowingFragment.class.getName();

	/**
	 * Starts at -1 and is reset to -1 for a replacing load. Each successful load adds one: one
	 * fresh load plus one append leaves it at 1.
	 */
	private int cursor = -1;
	protected User user = null;
	private FollowersAdapter adapter;
	/**
	 * Id list from the last successful load, reused by appending refreshes.
	 */
	private TwitterApiWrapper.UserIdsResult userIds;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A user saved by onSaveInstanceState takes priority over the original arguments; both use
		// the "user" key.
		if (savedInstanceState != null) {
			this.user = (User)savedInstanceState.getParcelable("user");
		} else {
			this.user=(User)getArguments().getParcelable("user");
		}
	}
	
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("user", this.user);
	}



	@Override
	protected void setUpListAdapter() {
		if (user == null) {
			showEmptyViews();
			// Also hides the progress bar, since no load will run to clear it.
			hideProgressBar();
		} else {
		
			// Rewinds the cached ids when a new, empty adapter starts from the first id again.
			if(this.userIds != null && this.adapter == null){
				// Rewinds the cached ids only when a new, empty list starts from the first id again.
				this.userIds.resetPosition();
			}
			if(this.adapter == null){
				setListAdapter(new FollowersAdapter(getActivity(), FollowingFragment.this.user.screenName){
					@Override
					public void onUserSelected(final String username) {
						ActivityHelper.showProfile(FollowingFragment.this.getActivity(), username);
					}
				});
			}else{
				// Reusing the existing adapter keeps the users already loaded.
				setListAdapter(adapter);
			}
		}
	}	
	
	@Override
	protected void performDPadClickAction(Object object) {
		openUserProfile((User)object);
	}
	@Override
	protected void performPrimaryClickAction(Object object) {
		super.performPrimaryClickAction(object);
		openUserProfile((User)object);
	}
	
	private void openUserProfile(User user){
		// Opens the profile together with the account id of the application's cached API account.
		ActivityHelper.showProfile(getActivity(), user, ((UberSocialApplication)this.getActivity().getApplication()).getCachedApi().getAccount().getAccountId());
	}

	@Override
	protected void showContent() {
		// The adapter is set up first because the task's callbacks read the list adapter.
		setUpListAdapter();
		onRefresh(false);
		
	}
		
	@Override
	public void updateContent() {
		onRefresh(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on resume only when the adapter exists but is empty.
		if(this.adapter != null && this.adapter.getCount() == 0){
			showContent();
		}		
	}
	
	public static class LoadMoreFollowingAsyncTask extends AsyncTask<LoadMoreFollowingAsyncTask.LoadMoreFollowingParams, Void, LoadMoreResult<FollowingLoadmoreResult>>{
		
		private final FollowingFragment owner;
	
		public LoadMoreFollowingAsyncTask(FollowingFragment owner) {
			this.owner = owner;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar is shown only for the first fill of an empty list.
			if(owner.getListAdapter().isEmpty()){
				owner.showProgressBar();
			}
		}
		
		@Override
		protected LoadMoreResult<FollowingLoadmoreResult> doInBackground(LoadMoreFollowingParams... params) {
			LoadMoreResult<FollowingLoadmoreResult> loadMoreResult;
			try {
				TwitterApiWrapper.UserIdsResult userIds = params[0].userIds;
				// A replacing load always fetches ids again from the passed cursor; an append
				// reuses the cached ids.
				if(userIds == null || params[0].isAppending == false){
					UCLogger.d(TAG, "no user ids (or this is update), should load some.");
					userIds = owner.twApiPlus.getTwitterApi().getFriendsIds(params[0].cursor, params[0].slug, true);
				}
				UCLogger.d(TAG, "UserIds position: " + userIds.getPosition());
				if(userIds.hasNext()){
					List<User> users = owner.twApiPlus.getTwitterApi().getMultipleUsers(userIds.getIds(), params[0].cursor);
					loadMoreResult = new LoadMoreResult<FollowingFragment.FollowingLoadmoreResult>(new FollowingLoadmoreResult(users, userIds), params[0].isAppending);
				}else{
					if(userIds.getSize()<5000){ // less than a full page of ids: nothing left to fetch
						UCLogger.d(TAG, "no more users available.");
						List<User> users = new ArrayList<User>();
						loadMoreResult = new LoadMoreResult<FollowingFragment.FollowingLoadmoreResult>(new FollowingLoadmoreResult(users, userIds), params[0].isAppending);
					}else{
						UCLogger.d(TAG, "Load next ids");
						// A full page is used up, so the next id page is fetched from its next
						// cursor and its users are looked up.
						userIds = owner.twApiPlus.getTwitterApi().getFriendsIds(userIds.getNextCursor(), params[0].slug, true);
						List<User> users = owner.twApiPlus.getTwitterApi().getMultipleUsers(userIds.getIds(), params[0].cursor);
						loadMoreResult = new LoadMoreResult<FollowingFragment.FollowingLoadmoreResult>(new FollowingLoadmoreResult(users, userIds), params[0].isAppending);
					}
				}
			} 
			catch (TwitterException twittex) {
				// NOT_FOUND gives null, which is shown as the protected-timeline text without a
				// retry button. Other reasons are broadcast as errors.
				switch (twittex.getReason()) {
					case TwitterException.NOT_FOUND:
						loadMoreResult = null;
						break;

					default:
						NetworkManager.broadcastError(owner, twittex, owner.getActivity());
						UCLogger.e(TAG, "Loading more followers failed", twittex);
						loadMoreResult = new LoadMoreResult<FollowingLoadmoreResult>(twittex);
						break;
				}
			} 
			catch (Exception e) {
				UCLogger.printStackTrace(e);
				// An exception whose toString equals exactly this text also yields null, with the
				// same protected-timeline display. Any other exception is broadcast and returned
				// as a failed result.
				if(e.toString().equals("Connection failed. Please try again.")){
					loadMoreResult = null;	
				}else{
					NetworkManager.broadcastError(owner, e, owner.getActivity());
					UCLogger.e(TAG, "Loading more followers failed", e);
					loadMoreResult = new LoadMoreResult<FollowingLoadmoreResult>(e);
		
				}
				
			}
			// The result is null only in the NOT_FOUND case and the matched-message case.
			return loadMoreResult;
		}
		
		@Override
		protected void onPostExecute(LoadMoreResult<FollowingLoadmoreResult> result) {
			super.onPostExecute(result);
			// The indicators are cleared before the result is examined, so they end in the same
			// state for every outcome.
			owner.getPullToRefreshListView().onRefreshComplete();
			owner.hideProgressBar();
			if(result == null){
				owner.showEmptyViews();
				owner.setEmptyText(R.string.profile_timeline_protected);
				owner.hideRetryButton();
			}else{
				if(result.isSuccess()){
					final FollowersAdapter adapter = (FollowersAdapter)owner.getListAdapter();
					if(result.isAppending){
						adapter.addThreadedList(result.result.getUsers());
					}else{
						adapter.setUsers(result.result.getUsers());
					}
					
					
					// Paging continues only while the last batch contained users.
					adapter.setCanLoadMore(((result.result.getUsers().size())) > 0);
					// The cursor and ids advance only on success, so a failed load repeats the
					// same request.
					owner.cursor++;
					owner.userIds = result.result.getUserIds();
					// Empty views are shown only when nothing arrived and the list holds no users.
					if(result.result.getUsers().isEmpty() && adapter.getCount() == 0){
						owner.showEmptyViews();
					}
				}else{
					owner.showEmptyViews();
				}	
				
			}
		}
		
		/**
		 * Request snapshot taken on the UI thread; slug holds the screen name.
		 */
		private static final class LoadMoreFollowingParams{
			public final long cursor;
			public final String slug;
			public final TwitterApiWrapper.UserIdsResult userIds;
			public final boolean isAppending;

			public LoadMoreFollowingParams(
					long cursor, String screenName, TwitterApiWrapper.UserIdsResult userIds,boolean isAppending) {
				super();
				this.cursor = cursor;
				this.slug = screenName;
				this.userIds = userIds;
				this.isAppending = isAppending;
			}
		}
	} 

	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		// Keeps the adapter field in step with the list; the cast expects a FollowersAdapter.
		this.adapter = (FollowersAdapter)adapter;
	}

	@Override
	protected boolean usesTabnameView(){
		return false;
	}
	
	@Override
	public void onRefresh(boolean isAppending) {
		super.onRefresh(isAppending);
		if(!isAppending){
			cursor = -1;
		}
		// Guards the screenName read below; without a user the empty views are shown and nothing
		// loads.
		if(user == null){
			hideProgressBar();
			showEmptyViews();
		}else{
			LoadMoreFollowingAsyncTask.LoadMoreFollowingParams params = new LoadMoreFollowingAsyncTask.LoadMoreFollowingParams(cursor, user.screenName, this.userIds,isAppending);
			// Each call starts a new task; earlier tasks are not cancelled.
			new LoadMoreFollowingAsyncTask(this).execute(params);
		}
	}
	
	/**
	 * Carries the users along with the id list that produced them, for storing on the fragment.
	 */
	private static final class FollowingLoadmoreResult{
		private List<User> users;
		private TwitterApiWrapper.UserIdsResult userIds;
		
		public FollowingLoadmoreResult(List<User> users, TwitterApiWrapper.UserIdsResult userIds) {
			super();
			this.users = users;
			this.userIds = userIds;
		}
		public List<User> getUsers(){
			return users;
		}
		public TwitterApiWrapper.UserIdsResult getUserIds() {
			return userIds;
		}
	}

	@Override
	public String getCaption() {
		// Returns an empty caption while detached, because getText needs an activity.
		return getActivity() == null ? "" : getText(R.string.menu_friends).toString();
	}
	
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(R.string.no_friends);
		this.getPullToRefreshListView().setPullLabel(this.getText(R.string.p2r_from_bottom_pull_label_users).toString(), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
	}
	
	public static Fragment newInstance(final User user){
		final FollowingFragment af = new FollowingFragment();
		final Bundle bundle = new Bundle();
		// Stored under "user", the key that onCreate and onSaveInstanceState use.
		bundle.putParcelable("user", user);
		af.setArguments(bundle);
		return af;
	}
}
