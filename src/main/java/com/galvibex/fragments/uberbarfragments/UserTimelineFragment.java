/*
 * Shows one user's tweets in a list and pages them in from the Twitter API on a background task.
 * The screen name comes from the two-argument constructor, or in onCreate from the saved state or
 * the fragment arguments, and onSaveInstanceState writes it back. loadContent attaches a
 * TweetAdapter and, while that adapter is empty, calls updateContent. updateContent reads the
 * adapter's newest and oldest tweet IDs and starts UserTimelineTask. The task picks the account to
 * query with, fetches newer or older tweets, then appends them to the adapter and clears the
 * loading indicator.
 */
package com.galvibex.fragments.uberbarfragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.galvibex.activity.UberSocialBaseActivity;
import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LogHelper;
import com.solronex.net.api.twitter.TwitterException;

import java.util.List;

public class UserTimelineFragment extends BaseTweetTimelineFragment
{
	/**
	 * Number of tweets requested per page, in both the since and the before calls of fetchTweets.
	 */
	private static final int pageSize = UberSocialBaseActivity.PAGE_SIZE;

	/**
	 * Set whenever a screen name arrives through the constructor or a non-null restored bundle;
	 * while true, fetchTweets re-resolves the account on every fetch instead of only when none is
	 * cached.
	 */
	private boolean screenNameSet;
	/**
	 * Account used for the API calls; fetchTweets resolves it on the worker thread and it is kept
	 * between fetches.
	 */
	private TwitterAccount account;
	private TweetAdapter adapter;
	private String screenName = "";

	public UserTimelineFragment()
	{
	}

	/**
	 * Creates an user timeline fragment with a Twitter account and screen name as a parameter
	 * @param timelineAccount the Twitter account to use
	 * @param screenName the screen name to look the timeline for
	 */
	public UserTimelineFragment(final TwitterAccount timelineAccount, final String screenName)
	{
        this.timelineAccount = timelineAccount;
		this.screenName = screenName;
		screenNameSet = true;

        LogHelper.logInfo("UserTimelineFragment", "ACCOUNT: " + (timelineAccount != null ? timelineAccount.getUsername() : "") + " , SCREENNAME: " + (TextUtils.isEmpty(
                screenName) ? "" : screenName));
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A null name is not stored, so restoreState reads null back and fetchTweets then makes no
		// request.
		if (screenName != null)
		{
			outState.putString("screenname", screenName);
    	}
	}

	@Override
    protected void restoreContent()
    {
        refreshContent();
    }

	@Override
	public void refreshContent()
	{
	}

	@Override
	protected void loadContent()
	{
		// The adapter is created once and reused when the view is rebuilt, so tweets already
		// loaded stay in it.
		if (adapter == null)
		{
			adapter = new TweetAdapter(getActivity(), tweets, true);
			adapter.setImageLoader(imageLoader);
		}
		setListAdapter(adapter);

		// If empty adapter show loading indicator
		if (adapter.getCount() == 0)
		{
			// A first load asks for older tweets; with no IDs available, updateContent sends 0 as
			// the boundary.
			updateContent(false);
			showLoadingIndicator();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		// A fresh fragment has no saved state, so its arguments bundle supplies the screen name
		// instead.
		restoreState(savedInstanceState == null ? getArguments() : savedInstanceState);
	}

	private void restoreState(final Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			screenName = savedInstanceState.getString("screenname");
			screenNameSet = true;
		}
	}

	@Override
	public void updateContent(final boolean refresh)
	{
		super.updateContent(refresh);

        Long latestTweetId = adapter.getLatestTweetId();
		Long oldestTweetId = adapter.getOldestTweetId();

		// A null ID becomes 0, so the task always receives a Long at index 1.
		latestTweetId = latestTweetId == null ? 0 : latestTweetId;
		oldestTweetId = oldestTweetId == null ? 0 : oldestTweetId;

        LogHelper.logInfo("UserTimelineFragment" , "USERNAME FOR UPDATE: " +(screenName != null ? screenName : ""));

		// Parameters are positional: index 0 is the screen name, 1 the boundary tweet ID, 2 the
		// direction flag. A refresh pairs the newest ID with getUserTimelineSince, and paging
		// pairs the oldest ID with getUserTimelineBefore; e.g. holding IDs 100 to 200, a refresh
		// passes 200 and paging passes 100.
		new UserTimelineTask().execute(screenName , (refresh ? latestTweetId : oldestTweetId) , refresh);
    }

	private class UserTimelineTask extends AsyncTask
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Runs on the worker thread; its list, or null after a failure or a null screen name,
			// reaches onPostExecute.
			return fetchTweets(params);
		}

        @Override
		protected void onPostExecute(Object result)
		{
			onTweetsLoaded((List<Tweet>) result);
		}

        protected List<Tweet> fetchTweets(final Object... params)
        {
            List<Tweet> result = null;
            try
            {
                if (params[0] != null)
                {
	                final String screenName = params[0].toString();

	                if ((screenNameSet || account == null))
	                {
		                // Defaults to the current account; the loop below replaces it only when
		                // the screen name matches a user linked to one of the app's accounts.
		                account = dataService.getCurrentAccount();

		                // Let's get the account related to current screen name
		                if (!TextUtils.isEmpty(screenName))
		                {
			                final List<User> users = dataService.getAccountUsers();
			                if (users != null)
			                {
				                for (User user : users)
				                {
					                if (user != null)
					                {
						                // A user counts only if it is linked to an account ID
						                // above 0 and its screen name equals the requested one,
						                // ignoring case; the first such match wins.
						                if (user.belongsToAccountId() > 0 && !TextUtils.isEmpty(user
								                .getScreenName()) && user.getScreenName().equalsIgnoreCase(
								                screenName))
						                {
							                // If current user is in the accounts list, he's the account for timeline
							                account = dataService.getAccountById(user.belongsToAccountId());
							                break;
						                }
					                }
				                }
			                }
		                }
	                }

                    // Index 2 chooses the direction and index 1 is the boundary ID set by
                    // updateContent.
                    if ((Boolean) params[2])
                    {
                        result = dataService.getTwitterApi().getUserTimelineSince(account, screenName, pageSize, (Long)params[1]);
                    }
                    else
                    {
                        result = dataService.getTwitterApi().getUserTimelineBefore(account, screenName, pageSize, (Long)params[1]);
                    }
                }
            }
            catch (TwitterException e)
            {
                // fetchTweets runs on the worker thread, so the view changes for error code 3 are
                // posted to the UI thread.
                if (e.getErrorCode() == 3)
                {
                    // Protected user: show the message inside the list
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setStatusText("User is protected");
                            showEmptyState();
                            disablePullToRefresh();
                        }
                    });
                }
                else
                {
                    // The error is reported only while the fragment is attached to an activity.
                    if (getActivity() != null)
                    {
                        NetworkManager.sendNetworkError(UserTimelineFragment.this, e, getActivity());
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                if (getActivity() != null)
                {
                    NetworkManager.sendNetworkError(UserTimelineFragment.this, e, getActivity());
                }
            }

            return result;
        }

        protected void onTweetsLoaded(final List<Tweet> loadedTweets)
		{
			// The base onPostExecute is called here because the overriding onPostExecute only
			// forwards to this method.
			super.onPostExecute(loadedTweets);

            // A null list leaves the adapter unchanged, but the indicator is still hidden and
            // onLoadFinished still runs.
            if (loadedTweets != null)
            {
                adapter.addEntities(loadedTweets);
                adapter.notifyDataSetChanged();
            }

            hideLoadingIndicator();
            onLoadFinished();
		}
	}
}
