package com.lantator.net.legacytasks;

import android.database.sqlite.SQLiteException;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.DBHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.legacytasks.base.TaskParams;
import com.lantator.net.legacytasks.base.UIBackgroundTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Copies each account's followers, and optionally friends, from Twitter into the followers table.
 * Each account is synced at most once per SYNC_TIMEOUT unless the update is forced.
 */
public class SyncFriendsTask extends UIBackgroundTask {

	final String TAG = "UpdateFollowersTask";
	/**
	 * Number of ids sent in one getMultipleUsers call; both friends and leftover followers are
	 * fetched in pages of this size.
	 */
	private static final int ITEMS_COUNT_PER_PAGE = 100;
	/**
	 * 86,400,000 ms is 24 hours.
	 */
	public final static long SYNC_TIMEOUT = 86400000;
	// Local Flag for checking if this task is currently running
	static boolean amIRunning = false;
	/**
	 * Ids of inner-circle users. insertUser flags them; the set is rebuilt per account whenever
	 * the circle query returns a list.
	 */
	private HashSet<Long> mUsersFromInnerCircleIds;
	
	/*
	 * Progress calculation parameters
	 */
	final private int numSubSteps = 3; // update followers/friends ids - update friends - update followers
	/**
	 * Cumulative progress in percent across all accounts; index counts ids handled in the current
	 * sub-step and is reset to 1 between sub-steps.
	 */
	int progress = 0;
	int index = 1;

	/*
	 * Notifications
	 */
	@Override
	protected void onPreExecute() {
		if (uiInteractionListener != null) {
			uiInteractionListener.showModalLoadingDialog(R.string.updating_list_of_followers, null);
			uiInteractionListener.updateLoadingBarProgress(1);
		}
	}

	@Override
	protected void onCancelled() {
		if (uiInteractionListener != null)
			uiInteractionListener.hideModalLoadingDialog();
		amIRunning = false;
	}

	@Override
	protected void onPostExecute(String result) {
		if (uiInteractionListener != null)
			uiInteractionListener.hideModalLoadingDialog();
		amIRunning = false;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (uiInteractionListener != null)
			uiInteractionListener.updateLoadingBarProgress(progress[0]);
	}

	/*
	 * Main body
	 */

	@Override
	protected String doInBackground(TaskParams... params) {
		String retCode = null;
		UCLogger.i(TAG, "Start UpdateFriendsTask");
		UCLogger.i(TAG, "Sync TWITTERGETURL started");

		// The static flag is shared by every instance. It is cleared in onPostExecute or
		// onCancelled, so a second run started meanwhile does nothing.
		if (amIRunning) {
			UCLogger.i(TAG, "Sync TWITTERGETURL Friends Task Cancelled, because it is already running");
		} else {

			amIRunning = true;
			if (params == null || params.length == 0)
				return retCode;
			TaskParams taskParam = params[0];

			TwitterApiPlus api = taskParam.application.getCachedApi();

			ArrayList<TwitterAccount> accounts = api.getAccounts();
			if (accounts != null) {
				int accountsCount = accounts.size();
				if (accountsCount == 0)
					return retCode;


				// A zero timestamp makes the timeout check in syncForAccount always pass. A null
				// account clears every account.
				if (taskParam.forcedUpdate) {
					TwitterAccount constraintAccount = taskParam.account;
					if (constraintAccount == null)
						synchronized (accounts) {
							for (TwitterAccount ac : accounts)
								clearUpdateTimestampForAccount(taskParam.application, ac);
						}
					else
						clearUpdateTimestampForAccount(taskParam.application, constraintAccount);
				}

				// Holding the list's lock keeps other code that locks the same list from changing
				// it during iteration.
				synchronized (accounts) {
					publishProgress(0);
					for (TwitterAccount ac : accounts) 
						syncForAccount(taskParam.application, ac, accountsCount, taskParam.doSyncFriends);
					publishProgress(100);
				}
			}
		}

		return retCode;
	}

	/*
	 * Actions
	 */

	private void onFailed(Exception e) {

	}

	private void clearUpdateTimestampForAccount(UberSocialApplication application, TwitterAccount ac) {
		if (ac != null)
			application.getPrefs().setLastFriendsSyncTimestamp(ac, 0);
	}

	private void syncForAccount(UberSocialApplication application, TwitterAccount confirmedAccount, int accountsCount, boolean doSyncFriends) {
		TwitterApiPlus api = application.getCachedApi();
		long lastSync = application.getPrefs().getLastSyncFriendsSyncTimestamp(confirmedAccount);

		// Integer division happens before the float conversion: 3 accounts give 100/3 = 33, not
		// 33.33.
		float accountStep = 100/accountsCount;

		if (System.currentTimeMillis()-lastSync < SYNC_TIMEOUT) {
			UCLogger.i(TAG, "Last sync was: " + (System.currentTimeMillis()-lastSync) + " this is less than: " + SYNC_TIMEOUT + " NOT SYNC PERFORMED NOW");
			// The compound assignment truncates the float back to int.
			progress+=accountStep;
			publishProgress(progress);
		} else {

			// Stamped up front so that a cancelled sync, which returns before the final stamp,
			// still counts for the timeout.
			application.getPrefs().setLastFriendsSyncTimestamp(confirmedAccount, System.currentTimeMillis());

			try {
				List<User> inCircles = application.getCachedApi().dbGetFromCircleFollowersIds();
				if (inCircles != null) {
					if (mUsersFromInnerCircleIds == null)
						mUsersFromInnerCircleIds = new HashSet<Long>();
					else mUsersFromInnerCircleIds.clear();
					for (User u : inCircles) mUsersFromInnerCircleIds.add(u.getId());
				}
				// Set all followers for this accont "dirty"
				// in order to have a very easy way to do cleanup when processing AccountUsers finishes.
				String flagAllFollowersAsTobeChecked = "update followers set dirty=1 where " +
						"account="+confirmedAccount.getAccountId() +
						" and is_in_circle=0;";
								
				// Marks this account's non-inner-circle rows dirty. The cleanup step deletes every
				// row still at dirty=1.
				DBHelper.locksafeExecSQL(api.getDB(), flagAllFollowersAsTobeChecked);

				// Initialize followerIds friendIds arrays
				final List<User> friends = new ArrayList<User>();
				// Ids matched to a fetched friend are removed from this list, leaving only
				// followers whose details still need fetching.
				final List<Long> followersIdsList = new ArrayList<Long>();
				// Initialize twitter api adaptor
				TwitterApiWrapper taw = api.getTwitterApi();
				taw.setAccount(confirmedAccount);

				try {
					TwitterApiWrapper.UserIdsResult friendsIds = null;
					TwitterApiWrapper.UserIdsResult followersIds = null;

					// Get followers
					followersIds = taw.getFollowersIds(-1, taw.getAccount().getUsername());

					// If required get also friends
					if (doSyncFriends){
						friendsIds = taw.getFriendsIds(-1, taw.getAccount().getUsername(), true);
					}

					//
					// Collect followers ids to a List
					//
					long[] ids_follower = null;
					if(followersIds!=null){
						ids_follower = followersIds.getAllIds();
					}

					if(ids_follower!=null){
						for(int o=0; o<ids_follower.length; o++) {
							followersIdsList.add(ids_follower[o]);
						}
					}

					// If required get also friends details
					if(doSyncFriends){
						// Get the first page of friend ids
						long ids_friend[] = friendsIds.getIds(ITEMS_COUNT_PER_PAGE);
						int ids_friend_count = ids_friend.length;
						int count_loops=0;
						// Iterate through the batches of ids
						while(ids_friend_count>0 && !isCancelled()){
							friends.addAll(taw.getMultipleUsers(ids_friend, -1));
							ids_friend=friendsIds.getIds(ITEMS_COUNT_PER_PAGE);
							index+=ids_friend_count;
							// Example: accountStep 50, 200 friend ids, index 101 gives
							// floor(101/200 * 16.67) = 8, added to progress.
							publishProgress((int)(progress+Math.floor((float)index/friendsIds.getSize()*(accountStep/numSubSteps))));
							ids_friend_count = ids_friend.length;

							// Cut off infinite loop
							if(count_loops>50) break;
							count_loops++;
						}

						// Progress step
						progress += accountStep/numSubSteps;
						publishProgress(progress);

						// Initialize index
						index = 1;

						// Handle friends, and also handle their status in followers table
						api.getDatabase().beginTransaction();
						
						for(User friend: friends){
							try{	
								// Check if cancelled
								if (isCancelled()) {
									// Ending without setTransactionSuccessful rolls back every
									// friend inserted so far.
									api.getDatabase().endTransaction();
									return;
								}
								
								// A friend who is also a follower is stored as a follower here, so
								// it is not fetched again below.
								boolean isNotDirtyFromFollower = followersIdsList.contains(friend.getId());

								// If yes remove user from followers ids list
								if(isNotDirtyFromFollower) 
									followersIdsList.remove(friend.getId());

								// Insert follower
								insertUser(api, confirmedAccount, friend, isNotDirtyFromFollower);
								
								// Lets other threads reach the database during the long
								// transaction.
								api.getDatabase().yieldIfContendedSafely();

							}catch(Exception e){
								e.printStackTrace();
							}
						}

						api.getDatabase().setTransactionSuccessful();
						api.getDatabase().endTransaction();
					}


					// Progress step
					progress+=accountStep/numSubSteps;
					publishProgress(progress);

					// Initialize index
					index = 1;


					// Handle followers missing in followers table
					// checking if with size > maxSizeForMultipleUsers is needed because 
					// the followers remaining cannot be retreived with multiple users


					// Maximum number of user objects to get from API
					if(followersIdsList.size()>ITEMS_COUNT_PER_PAGE){
						// Example: 250 ids give 3 pages, covering indexes 0-99, 100-199 and
						// 200-249.
						int pages = (int)Math.ceil(followersIdsList.size()/(double)ITEMS_COUNT_PER_PAGE);
						int startIdx = 0;
						int stopIdx = 99;
						for(int i=0; i<pages; i++){
							try{
								UCLogger.i(TAG,"Update FriendsTask: start:"+startIdx+" stop:"+stopIdx+" listsize: "+followersIdsList.size());
								if(startIdx>stopIdx) break;
								// stopIdx is inclusive
								if( !processUsers(followersIdsList.subList(startIdx, stopIdx+1), api, confirmedAccount, new ProgressListener(){
									@Override
									void publishUpdateProgress(int localprogress) {
										publishProgress(progress+localprogress);
									}
								}, (int)accountStep) ) return;
								index+=ITEMS_COUNT_PER_PAGE;
								startIdx=stopIdx+1;
								stopIdx+=ITEMS_COUNT_PER_PAGE;

								// CUT OFF TAIL COND
								if(stopIdx>=followersIdsList.size()) stopIdx = followersIdsList.size()-1;
							}catch(Exception e){
								e.printStackTrace();
								// As with a single page, a failed page skips the cleanup, so its
								// rows are not deleted.
								throw e;
							}
						}
					}else{
						 // Up to 100 ids fit one request; an empty list also takes this path.
						 if (!processUsers(followersIdsList, api, confirmedAccount, new ProgressListener(){
							@Override
							void publishUpdateProgress(int localprogress) {
								index++;
								publishProgress(progress+localprogress);
							}
							
						}, (int)accountStep))
							 return;
					}

					// Progress step
					progress+=accountStep/numSubSteps;
					publishProgress(progress);

					UCLogger.i(TAG,"Followers Database: "+DBHelper.getRowsCount(api.getDB(), "followers"));

					// Cleanup. We should not keep previusly "tagged" data.
					try {
						// Removes this account's rows not rewritten during this sync.
						String deleteAllNotCheckedFromWhiteList = "delete from followers where dirty=1 and account=?;";
						api.getDB().execSQL(deleteAllNotCheckedFromWhiteList, new Object[]{confirmedAccount.getAccountId()});	
					}catch (SQLiteException e) {
						e.printStackTrace();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}finally {
					// Closes any transaction left open by an exception, without marking success;
					// an error from calling this with none open is caught here.
					try {
						api.getDatabase().endTransaction();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				UCLogger.i(TAG,"Followers Database After Cleanup: "+DBHelper.getRowsCount(api.getDB(), "followers"));



			}catch (Exception e) { 
				e.printStackTrace(); 
				if (uiInteractionListener!=null)
					uiInteractionListener.showErrorDialog(R.string.alert_connection_failed, R.string.alert_connection_failed_sentence, null);
			}

			publishProgress((int)accountStep);
			// Also reached after a failure, so a failed account waits the full timeout before
			// retrying.
			application.getPrefs().setLastFriendsSyncTimestamp(confirmedAccount, System.currentTimeMillis());
		} // End else of sync timeout check
	}

	private abstract class ProgressListener {
		abstract void publishUpdateProgress(int localprogress);
	}
	
	/**
	 * Fetches the users for userIds in one call and inserts them as followers in one transaction.
	 * Returns false after rolling back if cancelled. The caller passes its per-account progress
	 * share as accountStep.
	 */
	private boolean processUsers(List<Long> userIds, TwitterApiPlus api, TwitterAccount confirmedAccount, ProgressListener pl, int accountStep) {
		List<User> remainFollowers = api.getTwitterApi().getMultipleUsers(userIds, -1);
		api.getDatabase().beginTransaction();
		for(User follower: remainFollowers){ 
			if (isCancelled()) {
				api.getDatabase().endTransaction();
				return false;
			}
			insertUser(api, confirmedAccount, follower, true);
			api.getDatabase().yieldIfContendedSafely();
		}
		api.getDatabase().setTransactionSuccessful();
		api.getDatabase().endTransaction();
		if (index<userIds.size()) {
			int inc = (index/userIds.size())*(accountStep/numSubSteps);
			pl.publishUpdateProgress(inc);
		}
		return true;
	}

	/**
	 * A null inner-circle set means no user is flagged as inner circle.
	 */
	private void insertUser(TwitterApiPlus api, TwitterAccount confirmedAccount, User u, boolean isFollower) {
		boolean isInnerCircle = mUsersFromInnerCircleIds!=null && mUsersFromInnerCircleIds.contains(u.getId());
		api.insertFollower(u, confirmedAccount.getAccountId(), isFollower, isInnerCircle);
	}

}
