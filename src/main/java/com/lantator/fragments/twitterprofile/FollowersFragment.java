/*
 * Shows a paged list of the accounts that follow a given user, loaded in the background from the
 * Twitter API. onRefresh packs the fragment's cursor and cached id list into a parameter object
 * and starts a LoadMoreFollowersAsyncTask. The task's background step fetches a page of follower
 * ids when none are cached or the list is being replaced, then looks up the users for those ids.
 * On the UI thread, onPostExecute fills the adapter, advances the cursor and stores the returned
 * ids on the fragment, so the next appending refresh continues from them.
 */
package com.lantator.fragments.twitterprofile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.async.LoadMoreResult;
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

public class FollowersFragment extends BaseTimelineFragment {
	
	public static final String TAG = FollowersFragment.class.getName();
	
	/**
	 * Starts at -1. onRefresh resets it to -1 for a replacing load, and each successful load adds
	 * one, so a fresh load followed by two appends leaves it at 2.
	 */
	private int cursor = -1;
	/**
	 * Holds the latest load task so that onRefresh can cancel it if it is still running.
	 */
	private LoadMoreFollowersAsyncTask loadMoreAsyncTask;
	protected User user;
	private FollowersAdapter adapter;
	/**
	 * Id list from the last successful load, with its read position. It is handed to the next task
	 * so that an append can reuse it instead of fetching ids again.
	 */
	private TwitterApiWrapper.UserIdsResult userIds;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The user comes only from the arguments that newInstance sets; saved state is not
		// consulted.
		this.user =(User)getArguments().getParcelable("user");
		
	}
		
	@Override
	protected void setUpListAdapter() {
		if (user == null) {
			// Without a user there is nothing to load, so only the empty views are shown.
			showEmptyViews();
		} else {
			if(this.userIds!= null && this.adapter == null){
				// Rewinds the cached ids only when a new, empty list starts from the first id again.
				this.userIds.resetPosition();
			}
			if(this.adapter == null){
				// The setListAdapter override below stores this new adapter in the adapter field.
				// A tap on a name opens that profile by screen name.
				setListAdapter(new FollowersAdapter(getActivity(), user.screenName) {
					@Override
					public void onUserSelected(final String username) {
						ActivityHelper.showProfile(FollowersFragment.this.getActivity(), username);
						
					}
				});
			}else{
				// Reusing the existing adapter keeps the users already loaded when the list is set
				// up again.
				setListAdapter(adapter);
			}
		}
	}
	
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		// Keeps the field in step with the list; the cast expects a FollowersAdapter.
		this.adapter = (FollowersAdapter)adapter;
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
		onRefresh(false);		
	}
		
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on resume only when an adapter exists but holds no users, so a filled list is
		// not fetched again.
		if(this.adapter != null && this.adapter.getCount() == 0){
			showContent();
		}
			
	}
	
	@Override
	public void updateContent() {
		onRefresh(false);
	}

	/**
	 * Reads the owner's API client, writes its cursor and userIds fields, and drives its views
	 * from the UI-thread callbacks.
	 */
	public static class LoadMoreFollowersAsyncTask extends AsyncTask<LoadMoreFollowersAsyncTask.LoadMoreFollowerParams, Void, LoadMoreResult<FollowersLoadmoreResult>>{
		
		private final FollowersFragment owner;

		public LoadMoreFollowersAsyncTask(FollowersFragment owner) {
			this.owner = owner;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar appears only while the list is empty, so an append onto a filled
			// list does not show it.
			if(owner.getListAdapter().isEmpty()){
				owner.showProgressBar();
			}
		}
		@Override
		protected LoadMoreResult<FollowersLoadmoreResult> doInBackground(LoadMoreFollowerParams... params) {
			LoadMoreResult<FollowersLoadmoreResult> loadMoreResult;
			try {
			    TwitterApiWrapper.UserIdsResult  userIds = params[0].userIds;
				// A replacing load always fetches ids from the passed cursor, even when ids are
				// cached. An append reuses the cached ids.
				if(userIds == null || params[0].isAppending == false){
					UCLogger.d(TAG, "no user ids (or this is update), should load some.");
					userIds = owner.twApiPlus.getTwitterApi().getFollowersIds(params[0].cursor, params[0].slug);
				}
				UCLogger.d(TAG, "UserIds position: " + userIds.getPosition());
				// While the ids still have unread entries, one batch of users is looked up for
				// them.
				if(userIds.hasNext()){
					List<User> users = owner.twApiPlus.getTwitterApi().getMultipleUsers(userIds.getIds(), params[0].cursor);
					loadMoreResult = new LoadMoreResult<FollowersFragment.FollowersLoadmoreResult>(new FollowersLoadmoreResult(users, userIds), params[0].isAppending);
				}else{
					if(userIds.getSize()<5000){ // less than a full page of ids: nothing left to fetch
						UCLogger.d(TAG, "no more users available.");
						List<User> users = new ArrayList<User>();
						loadMoreResult = new LoadMoreResult<FollowersFragment.FollowersLoadmoreResult>(new FollowersLoadmoreResult(users, userIds), params[0].isAppending);
					}else{
						// A full page of ids is used up, so the next id page is fetched with its
						// next cursor and its users are looked up.
						UCLogger.d(TAG, "Load next ids");
						userIds = owner.twApiPlus.getTwitterApi().getFollowersIds(userIds.getNextCursor(), params[0].slug);
						List<User> users = owner.twApiPlus.getTwitterApi().getMultipleUsers(userIds.getIds(), params[0].cursor);
						loadMoreResult = new LoadMoreResult<FollowersFragment.FollowersLoadmoreResult>(new FollowersLoadmoreResult(users, userIds), params[0].isAppending);
					}
				}
			} 
			catch (TwitterException twittex) {
				// NOT_FOUND yields null, which onPostExecute shows as the protected-timeline text
				// with no retry button. Every other reason is broadcast and returned as a failed
				// result.
				switch (twittex.getReason()) {
					case TwitterException.NOT_FOUND:
						loadMoreResult = null;
						break;

					default:
						NetworkManager.broadcastError(owner, twittex, owner.getActivity());
						UCLogger.e(TAG, "Loading more followers failed", twittex);
						loadMoreResult = new LoadMoreResult<FollowersLoadmoreResult>(twittex);
						break;
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				NetworkManager.broadcastError(owner, e, owner.getActivity());
				UCLogger.e(TAG, "Loading more followers failed", e);
				loadMoreResult = new LoadMoreResult<FollowersLoadmoreResult>(e);
			}
			catch(OutOfMemoryError m){
				m.printStackTrace();
				// A memory error is wrapped in an Exception for the broadcast and returned as a
				// failed result, so the UI still clears its indicators.
				System.gc();
				NetworkManager.broadcastError(owner, new Exception(m), owner.getActivity());
				UCLogger.e(TAG, "Loading more followers failed", m);
				loadMoreResult = new LoadMoreResult<FollowersLoadmoreResult>(m);
			}
			
			// Every branch assigns a value; it is null only for NOT_FOUND.
			return loadMoreResult;
		}
		
		@Override
		protected void onPostExecute(LoadMoreResult<FollowersLoadmoreResult> result) {
			super.onPostExecute(result);
			if(result == null){
				owner.showEmptyViews();
				owner.setEmptyText(R.string.profile_timeline_protected);
				owner.hideRetryButton();
			}else{
				if(result.isSuccess()){
					final FollowersAdapter adapter = (FollowersAdapter)owner.getListAdapter();
					// The isAppending flag, carried through the result, decides whether users are
					// added to the list or replace it.
					if(result.isAppending){
						adapter.addThreadedList(result.result.getUsers());
					}else{
						adapter.setUsers(result.result.getUsers());
					}
					
					// More loading stays enabled only while the last load returned users; an empty
					// batch ends paging.
					adapter.setCanLoadMore(((result.result.getUsers().size())) > 0);
					// The cursor and ids change only on success, so a failed load sends the same
					// request next time.
					owner.cursor++;
					owner.userIds = result.result.getUserIds();
					// Empty views appear only when nothing came back and the adapter is still
					// empty, so an empty append keeps the existing list visible.
					if(result.result.getUsers().isEmpty() && adapter.getCount() == 0){
						owner.showEmptyViews();
					}
				}else{
					owner.showEmptyViews();
				}	
				
			}
			// Runs for every outcome, so the pull indicator and progress bar are cleared after
			// errors too.
			owner.getPullToRefreshListView().onRefreshComplete();
			
			owner.hideProgressBar();
			
		}
		
		/**
		 * Snapshot of the request, taken on the UI thread when the task starts. The slug field
		 * holds the screen name.
		 */
		private static final class LoadMoreFollowerParams{
			public final long cursor;
			public final String slug;
			public final TwitterApiWrapper.UserIdsResult userIds;
			public final boolean isAppending;


			public LoadMoreFollowerParams(
					long cursor, String screenName, TwitterApiWrapper.UserIdsResult userIds,boolean isAppending) {
				super();
				this.cursor = cursor;
				this.slug = screenName;
				this.userIds = userIds;
				this.isAppending = isAppending;
			}
			
			
		}
	}

	/**
	 * Pairs the users with the id list that produced them, so onPostExecute can store that list
	 * for the next append.
	 */
	private static final class FollowersLoadmoreResult{
		private List<User> users;
		private TwitterApiWrapper.UserIdsResult userIds;
		
		public FollowersLoadmoreResult(List<User> users, TwitterApiWrapper.UserIdsResult userIds) {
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
	protected boolean usesTabnameView(){
		return false;
	}


	@Override
	public void onRefresh(boolean isAppending) {
		super.onRefresh(isAppending);
		if(!isAppending){
			cursor = -1;
		}
		// user.screenName is read without a null check, so this method expects a user to be
		// present.
		LoadMoreFollowersAsyncTask.LoadMoreFollowerParams params = new LoadMoreFollowersAsyncTask.LoadMoreFollowerParams(cursor,user.screenName, this.userIds,isAppending);
		if(loadMoreAsyncTask == null){
			loadMoreAsyncTask = new LoadMoreFollowersAsyncTask(this);
			loadMoreAsyncTask.execute(params);
		}
		else{
			// A task that is still running is cancelled, with interruption allowed, before a new
			// one starts.
			if(loadMoreAsyncTask.getStatus()!= AsyncTask.Status.FINISHED){
				loadMoreAsyncTask.cancel(true);
			}
			loadMoreAsyncTask = new LoadMoreFollowersAsyncTask(this);
			loadMoreAsyncTask.execute(params);
		}
		
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(R.string.no_followers);
		// The list is labelled for pulling up from the bottom to load more users.
		this.getPullToRefreshListView().setPullLabel(this.getText(R.string.p2r_from_bottom_pull_label_users).toString(), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
	}
	
	public static Fragment newInstance(final User user){
		final FollowersFragment af = new FollowersFragment();
		final Bundle bundle = new Bundle();
		// Stored under "user", the key that onCreate reads.
		bundle.putParcelable("user", user);
		af.setArguments(bundle);
		return af;
	}
	
	@Override
	public String getCaption() {
		// Returns an empty caption while detached, because getText needs an attached activity.
		return getActivity() == null ? "" : getText(R.string.menu_followers).toString();
	}
	
}
