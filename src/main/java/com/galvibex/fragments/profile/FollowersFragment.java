/*
 * Lists the followers of a profile user by paging through follower ids with a TwitterCursor and
 * looking up the users for each batch. newInstance and onCreate pass the User through the
 * arguments, and setupAdapter resets any saved cursor and sets a UserListAdapter. loadTweets
 * builds a LoadRequest from the page counter, screen name, cursor and refresh flag, then runs a
 * new FollowersLoadTask after cancelling one still running. On the UI thread, onPageLoaded appends
 * or replaces users, stores the returned cursor and bumps page, and the next load sends both back.
 * Clicking a row or pressing a key on it opens that user's profile.
 */
package com.galvibex.fragments.profile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;

import com.galvibex.UberSocialApplication;
import com.galvibex.fragments.base.BaseTimelineFragment;
import com.galvibex.helper.Navigator;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.twitter.TwitterApiWrapper.TwitterCursor;
import com.galvibex.ui.adapter.UserListAdapter;
import com.solronex.async.AsyncResult;
import com.solronex.helper.LogHelper;
import com.solronex.net.api.twitter.TwitterException;
import com.lantator.R;

import java.util.ArrayList;
import java.util.List;

public class FollowersFragment extends BaseTimelineFragment
{
    private UserListAdapter	adapter;
    protected User			user;
    /**
     * Starts at -1 and is set back to -1 by every non-refresh load; each successful page adds one,
     * so the request after the first success sends 0.
     */
    private int				page				= -1;
    /**
     * Cursor from the last successful page; a refresh load reuses it instead of fetching ids
     * again.
     */
    private TwitterCursor	cursor;
    
    public static final	String TAG = FollowersFragment.class.getName();
   
    /**
     * The most recently started load, kept so that a newer load can cancel it.
     */
    private	FollowersLoadTask	loader;
    
    public static Fragment newInstance(User user) {
    
    	FollowersFragment fragment = new FollowersFragment();
    	Bundle args = new Bundle();
    	args.putParcelable("user", user);
    	
    	fragment.setArguments(args);
    	return fragment;
    	
    }

    @Override 
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
        user = getArguments().getParcelable("user");
    }    

    @Override 
    protected void setupAdapter()
    {
    	if (user == null)
    	{
    		showEmptyView();
    		
    		return;
    	}
    	
        if (cursor != null)
            cursor.reset();

        if (adapter == null)
        {
            // The empty braces create an anonymous subclass; setListAdapter then stores it in the
            // adapter field.
            setListAdapter(new UserListAdapter(getActivity(), user.screenName) {});
        }
        else
        {
            setListAdapter(adapter);
        }

    }

    @Override    
    public void setListAdapter(ListAdapter adapter)
    {
        super.setListAdapter(adapter);
        this.adapter = (UserListAdapter) adapter;
    }

    @Override 
    protected void handleKeyPress(Object entity)
    {
        User user = (User) entity;
        showUserOptions(user);
    }

    @Override 
    protected void handleItemClick(Object entity)
    {
        super.handleItemClick(entity);
        User user = (User) entity;
        showUserOptions(user);
    }

    private void showUserOptions(User user)
    {
    	// Opens the chosen user's profile for the account of the current session.
    	Navigator.openProfileOfUser( getActivity(), user, ((UberSocialApplication) getActivity().getApplication()).getSession().getAccount().getAccountId() );
        
    }

    @Override
    protected void refresh()
    {
        loadTweets(false);
    }

    @Override 
    public void onResume()
    {
        super.onResume();
        if(adapter != null && adapter.getCount() == 0)
            refresh();
    }

    @Override 
    public void reload()
    {
        loadTweets(false); 
    }

    @Override 
    public void loadTweets(boolean refresh)
    { 
        super.loadTweets( refresh );
        // A non-refresh load restarts from -1, and since loadPage refetches ids whenever refresh
        // is false, the saved cursor is not used.
        if (!refresh)
        {
            page = -1;
        } 
        FollowersLoadTask.LoadRequest request = new FollowersLoadTask.LoadRequest(page, user.screenName, cursor, refresh);
        if (loader == null)
        {
            loader = new FollowersLoadTask(this);
            loader.execute(new FollowersLoadTask.LoadRequest[]{request});
        }
        else
        {
            // Cancelling a running task keeps its result from reaching onPostExecute, so only the
            // newest request updates the list; a finished task is simply replaced.
            if (loader.getStatus() != AsyncTask.Status.FINISHED)
                loader.cancel(true);
            loader = new FollowersLoadTask(this);
            loader.execute(new FollowersLoadTask.LoadRequest[]{request});
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyTextResource(R.string.no_followers);
    }


    /**
     * Pairs a batch of users with the cursor they came from, so onPageLoaded can keep that cursor
     * for the next load.
     */
    private static final class FollowerPage
    {
        private List<User> users;
        private TwitterCursor cursor;
        public FollowerPage(List<User> users, TwitterCursor cursor)
        {
            this.users = users;
            this.cursor = cursor;
        }

        public List<User> getUsers()
        {
            return users;
        }

        public TwitterCursor getCursor()
        {
            return cursor;
        }
    }

    
    /**
     * A plain AsyncTask holding the fragment itself; loadPage runs on a background thread and uses
     * the fragment's api there, while onPageLoaded runs on the UI thread.
     */
    public static class FollowersLoadTask extends AsyncTask
    {
        
        private final FollowersFragment fragment;
        
        private static final class LoadRequest
        {
            public  final long page;
            public final String screenName;
            public final TwitterCursor   cursor;
            public final boolean refresh;

            public LoadRequest(long page, String screenName, TwitterCursor cursor, boolean refresh) {
                this.page = page;
                this.screenName = screenName;
                this.cursor = cursor;
                this.refresh = refresh;
            }
        }
        
        public  FollowersLoadTask(FollowersFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return loadPage((LoadRequest[] )objects);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            onPageLoaded((AsyncResult<FollowerPage>)o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // The progress bar shows only when the list is empty, so appending keeps the current
            // rows visible; onPageLoaded hides it again.
            if(fragment.getListAdapter().isEmpty())
                fragment.showProgressBar();
        }

        /**
         * Ids are refetched from request.page when there is no cursor or the load is not a
         * refresh. With empty ids, fewer than 5000 remaining ends the list. For example, 4999
         * returns an empty page that keeps the cursor, while 5000 fetches the next ids before
         * looking up users.
         */
        protected AsyncResult<FollowerPage> loadPage(LoadRequest... request)
        {
            List<User> users;
            AsyncResult<FollowerPage> result = null;
            try
            {
                TwitterCursor uIds = request[0].cursor;
                if(uIds == null || !request[0].refresh)
                {
                    LogHelper.logDebug(TAG, "no user ids (or this is update), should load some.");
                    uIds = fragment.api.getTwitter().getFollowerIds(request[0].page,request[0].screenName);
                }
                LogHelper.logDebug(TAG, "UserIds position: " + uIds.getPosition());
                if(uIds.isEmpty())
                {
                    if(uIds.getRemaining() < 5000)
                    {
                        LogHelper.logDebug(TAG, "no more users available.");
                        users = new ArrayList<User>();
                        FollowerPage page = new FollowerPage(users, uIds);
                        return new AsyncResult<FollowerPage>(page, request[0].refresh);
                    }
                    else
                    {
                        LogHelper.logDebug(TAG, "Load next ids");
                        uIds = fragment.api.getTwitter().getFollowerIds(uIds.getNextCursor(),request[0].screenName);
                    }
                }

                // The page value is passed to lookupUsers along with the ids.
                users = fragment.api.getTwitter().lookupUsers(uIds.getIds(), request[0].page);
                FollowerPage page = new FollowerPage(users, uIds);
                result = new AsyncResult<FollowerPage>(page, request[0].refresh);
            }
            catch (TwitterException e)
            {
                switch (e.getErrorCode())
                {
                    case 3:
                        // Error code 3 yields null, which onPageLoaded turns into the protected
                        // view.
                        result = null;
                        break;
                    default:
                        NetworkManager.sendNetworkError(fragment, e, fragment.getActivity());
                        LogHelper.logErrorWithThrowable(TAG, "Loading more followers failed", e);
                        result = new AsyncResult<FollowerPage>(e);
                        break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                NetworkManager.sendNetworkError(fragment, e, fragment.getActivity());
                LogHelper.logErrorWithThrowable(TAG, "Loading more followers failed", e);
                result = new AsyncResult<FollowerPage>(e);
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                System.gc();
                NetworkManager.sendNetworkError(fragment, new Exception(e), fragment.getActivity());
                LogHelper.logErrorWithThrowable(TAG, "Loading more followers failed", e);
                result = new AsyncResult<FollowerPage>(e);
            }
            
            return result;
        }


        protected void onPageLoaded(AsyncResult<FollowerPage> result)
        {
            super.onPostExecute(result);
            if (result == null)
            {
                //Set the protected text
            	fragment.showEmptyView();
                fragment.setEmptyTextResource(R.string.profile_timeline_protected);
                fragment.showProtectedView();


            }
            else if(result.isSuccess())
            {
                UserListAdapter adapter = (UserListAdapter) fragment.getListAdapter();
                // Cached results are appended and all others replace the list; loadPage passes
                // request.refresh as the second AsyncResult argument.
                if(result.cached)
                {
                    adapter.addUsers(result.value.getUsers());
                }
                else
                {
                    adapter.setUsers(result.value.getUsers());
                }
                
                // setChecked receives whether this batch held any users.
                adapter.setChecked( result.value.getUsers().size() > 0 );
                fragment.page++;
                // The stored cursor goes into the next LoadRequest, and a refresh load that gets
                // it skips the first id fetch.
                fragment.cursor = result.value.getCursor();

                // The empty view shows only when both the batch and the adapter are empty, so an
                // empty last batch after earlier pages keeps the existing list.
                if(result.value.getUsers().isEmpty() && adapter.getCount() == 0)
                {
                    fragment.showEmptyView();


                }
            }
            else
            {
                fragment.showEmptyView();
            }

            // Both calls run for every outcome, including the protected and failure cases.
            fragment.onLoadFinished();
            fragment.hideProgressBar();
        }
    }
}
