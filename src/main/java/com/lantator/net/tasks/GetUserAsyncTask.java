/*
 * Loads one user profile off the main thread and delivers it to a listener on the main thread.
 * doInBackground asks the application's cached API to show the requested name and wraps the user
 * or the caught exception in a GetUserResult. onPostExecute then calls userLoaded or loadFailed
 * and clears the listener. The username field carries the requested name from the background step
 * to the failure callback. The listener must be set before execute for the result to be delivered.
 */
package com.lantator.net.tasks;

import android.os.AsyncTask;

import com.lantator.UberSocialApplication;
import com.lantator.model.twitter.User;
import com.lantator.net.api.twitter.TwitterException;

public class GetUserAsyncTask extends AsyncTask<GetUserAsyncTask.GetUserAsyncTaskParams, Void, GetUserAsyncTask.GetUserResult> {

	private UserLoadedListener listener;
	private String username;
	
	public void setUserLoadedListener(UserLoadedListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected GetUserResult doInBackground(GetUserAsyncTaskParams... params) {
		// Only the first element is read, and any extra params are ignored; an empty array throws
		// before the try is entered.
		GetUserAsyncTaskParams param = params[0];
		try {
			username = param.username;
			User u = param.application.getCachedApi().getTwitterApi().show(param.username);
			if (u != null) {
				return new GetUserResult(u, null);
			} else {
				// A null user is turned into an exception so that it reaches loadFailed through
				// the same catch path as a network error.
				throw new TwitterException("Error getting user profile", TwitterException.OTHER);
			}
		} catch (TwitterException e) {
			e.printStackTrace();
			return new GetUserResult(null, e);
		} catch (Exception e) {
			e.printStackTrace();
			return new GetUserResult(null, e);
		}		
	}
	
	@Override
	protected void onPostExecute(GetUserResult result) {
		super.onPostExecute(result);
		
		if (listener != null) {
			if (result.user != null) {
				listener.userLoaded(result.user);
			} else {
				// e is non-null here, because every result built with a null user carries the
				// caught exception.
				listener.loadFailed(result.e, username);
			}
			
			// Clearing the listener drops the reference after a single delivery.
			listener = null;
		}
	}
	
	public static interface UserLoadedListener {
		void userLoaded(User user);
		void loadFailed(Exception e, String screenname);
	} 

	public static class GetUserAsyncTaskParams {
		public GetUserAsyncTaskParams(UberSocialApplication application, String username) {
			this.application = application;
			this.username = username;
		}
		
		UberSocialApplication application;
		String username;
	}
	
	public static class GetUserResult {
		public GetUserResult(User user, Exception e) {
			this.user = user;
			this.e = e;
		}
		
		User user;
		Exception e;
	}
}
