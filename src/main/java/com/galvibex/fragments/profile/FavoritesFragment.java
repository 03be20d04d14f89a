/*
 * Shows a profile user's favorite tweets in a timeline list, loading them in the background and
 * switching to a protected view when the API reports error code 3. newInstance packs the User into
 * the arguments, onCreate reads it back, and setupAdapter builds or reuses a TweetListAdapter,
 * which the overridden setListAdapter also stores in the adapter field. refresh and reload both
 * start FavoritesLoadTask, which fetches page 1, replaces the adapter's rows and advances page. A
 * loadTweets(true) call runs TweetsLoadTask instead, which appends the page the counter points to.
 * The page counter is state shared by both tasks, and each one increments it only after a
 * successful load.
 */
package com.galvibex.fragments.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;

import com.galvibex.activity.UberSocialBaseActivity;
import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.fragments.base.BaseUberSocialFragment;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.task.FragmentTask;
import com.galvibex.ui.adapter.TweetAdapter;
import com.galvibex.ui.adapter.TweetListAdapter;
import com.solronex.async.AsyncResult;
import com.solronex.helper.LogHelper;
import com.solronex.net.api.twitter.TwitterException;
import com.lantator.R;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends BaseTweetTimelineFragment {

    private static final int pageSize = UberSocialBaseActivity.PAGE_SIZE;
	public static final String TAG = FavoritesFragment.class.getName();
	
    private TweetAdapter adapter;
    /**
     * Next favorites page to request; a non-refresh load resets it to 1 and each successful load
     * adds one, so after the first full load it holds 2.
     */
    public int page = 1;
    private User user;

    @Override
    protected void setupAdapter()
    {
    	
    	// With no user in the arguments there is nothing to fetch, so only the empty view shows
    	// and no adapter is set.
    	if (user == null)
    	{
    		showEmptyView();
    		
    		return;
    	}
    		
    if (adapter == null)
    {
        // The new adapter reaches the adapter field through the overridden setListAdapter, not
        // through this local variable.
        TweetListAdapter adapter = new TweetListAdapter(getActivity(), user.screenName, new ArrayList<Tweet>(10), false);
        adapter.setImageLoader(imageLoader);
        setListAdapter(adapter);
    }
    else
    {
        setListAdapter(adapter);
    }

    items.clear();
    setEmptyTextResource(R.string.no_tweets);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        user = getArguments().getParcelable("user");
    }
    
    @Override
    protected void refresh() {
        loadTweets(false);
    }

    @Override
    public void reload() {
    	loadTweets(false);
    }

    @Override
    public void loadTweets(boolean refresh) {
		super.loadTweets( refresh );
    	
        if (refresh) {
            TweetsLoadTask loadTweetsTask = new TweetsLoadTask(this);
            long sinceId = adapter.getCount() > 0 ? adapter.getLatestTweetId() : -1;
            
            String screen_name = user.screenName;
            	
            // Requests the page the counter points to; TweetsLoadTask adds the result to the
            // existing rows rather than replacing them.
            loadTweetsTask.execute(new TweetsLoadTask.PageRequest[]{new TweetsLoadTask.PageRequest(page, screen_name)});
        }
        else
        {
            // A full load always starts over at page 1, and FavoritesLoadTask clears the adapter
            // before adding what it fetched.
            page = 1;
            new FavoritesLoadTask(this).execute(user.screenName, page);
        }        

    }

    @Override
    public void onResume() {
        super.onResume(); 
        // Reloads on resume only when an adapter exists and holds no rows, so returning to a
        // filled list makes no network call.
        if (adapter != null && adapter.getCount() == 0) 
            refresh();
        
        
    }
    
    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        // The cast means any adapter passed here must be a TweetAdapter, or a ClassCastException
        // is thrown.
        this.adapter = (TweetAdapter) adapter;
    }

    @Override
    protected boolean isPagingEnabled() {
        // Paging is off in the base timeline, so more pages arrive only through explicit
        // loadTweets(true) calls.
        return false;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    
        setEmptyTextResource(R.string.no_tweets);
    }
    
    public static Fragment newInstance(User user) {
    	
    	FavoritesFragment fragment = new FavoritesFragment();
    	Bundle args = new Bundle();
    	args.putParcelable("user", user);
        
    	fragment.setArguments(args);
    	return fragment;

    }
    
	@Override
	protected void onUserChanged(User user) {
		// Avatar updates are skipped until setupAdapter has created an adapter.
		if(adapter != null)
			adapter.updateAvatars(user);
	}
    
    /**
     * Loads one favorites page for appending; it reaches the fragment through fragmentRef and
     * hands results back through FragmentTask's deliverResult and onStop hooks.
     */
    private static class TweetsLoadTask extends FragmentTask
    {
        public TweetsLoadTask(FavoritesFragment fragment) {
            super(fragment);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadTweets((PageRequest[])objects);
        }

        @Override
        protected void deliverResult(BaseUberSocialFragment fragment, Object result) {
            onResultDelivered((FavoritesFragment)fragment, (AsyncResult<List<Tweet>>)result);
        }

        @Override
        protected void onStop(BaseUberSocialFragment fragment) {
            onStopped((FavoritesFragment)fragment);
        }

        protected static class PageRequest
        {
            final long page;
            final String screenName;

            public PageRequest(long page, String screenName) {
                this.page = page;
                this.screenName = screenName;
            }
        }

        protected AsyncResult<List<Tweet>> loadTweets(PageRequest... request)
        {
        	AsyncResult<List<Tweet>> result = null;

        	try
        	{
        		// Only the first request in the array is read.
        		List<Tweet> favorites =  fragmentRef.get().api.getTwitter().getFavorites(request[0].screenName,request[0].page);
        		result = new AsyncResult<List<Tweet>>(favorites);
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();

        		// When the exception's string form equals this exact text, no network error is
        		// reported and null is returned, so onResultDelivered adds nothing.
        		if(e.toString().equals("Connection failed. Please try again."))
        		{
        			result = null;
        		}
        		else

        		{
        			NetworkManager.sendNetworkError(fragmentRef.get(), e, fragmentRef.get().getActivity());
        			result = new AsyncResult<List<Tweet>>(e);
        		}
        	}

        	return result;		
        }

        protected void onResultDelivered(FavoritesFragment fragment, AsyncResult<List<Tweet>> result)
        {
            super.deliverResult(fragment, result);
            // onLoadFinished runs before the success check, so the loading state ends on failure
            // or null as well.
            fragment.onLoadFinished();
            if(result != null && result.isSuccess())
            {
                fragment.adapter.addEntities(result.value);
                fragment.adapter.notifyDataSetChanged();
                // Only a successful page moves the counter, so a failed append asks for the same
                // page next time.
                fragment.page++;
            }
        }

        protected void onStopped(FavoritesFragment fragment)
        {
            super.onStop(fragment);
            fragment.onLoadFinished();
        }

        @Override
        protected boolean isReady()
        {
            // Delivery waits until the fragment is still referenced and its timeline adapter
            // passes isValid.
            return fragmentRef.get() != null && isValid(fragmentRef.get().getTimelineAdapter());
        }
    }
    
    /**
     * Loads the first favorites page and replaces the list with it; the fragment's loadTweets
     * passes the screen name and page as the two params.
     */
    private static class FavoritesLoadTask extends FragmentTask
    {

		@Override
		protected Object doInBackground(Object[] params)
		{
			return loadFavorites( params );
		}

		@Override
		protected void deliverResult(BaseUberSocialFragment fragment,
				Object result)
		{
			onResultDelivered( (FavoritesFragment)fragment, (AsyncResult<List<Tweet>>)result );
			
		}

		@Override
		protected void onStop(BaseUberSocialFragment fragment) 
		{
            onStopped((FavoritesFragment)fragment);	
		}
		
		public FavoritesLoadTask(FavoritesFragment fragment) {
            super(fragment);
		}	
		
        protected AsyncResult<List<Tweet>> loadFavorites(Object...params)
        {
        	// A null screen name becomes a failure result and a network error report instead of an
        	// API call.
        	if(params[0] == null)
        	{
        		Exception ex = new Exception("Loading user favorites failed.");
        		NetworkManager.sendNetworkError(fragmentRef.get(), ex, fragmentRef.get().getActivity());
        		return new AsyncResult<List<Tweet>>(ex);
        	}
            String screenName = params[0].toString();
            // The page arrives boxed as an Integer and is widened to long for getFavorites.
            int page = (Integer)params[1];
            AsyncResult<List<Tweet>> result;
            try
            {
            	LogHelper.logInfo(TAG, "Loading favorites page  " + page);
            	
                List<Tweet> favorites = fragmentRef.get().api.getTwitter().getFavorites(screenName, (long) page);
                result = new AsyncResult<List<Tweet>>(favorites);
            }
            catch (TwitterException e)
            {
                switch (e.getErrorCode())
                {
                    case 3:
                        result = null;
                        break;
                    default:
                        NetworkManager.sendNetworkError(fragmentRef.get(), e, fragmentRef.get().getActivity());
                        result = new AsyncResult<List<Tweet>>(e);
                        break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

                // Both branches return a failure result; they differ only in whether the error is
                // reported through NetworkManager.
                if(e.toString().equals("Connection failed. Please try again."))
                {
                    result = new AsyncResult<List<Tweet>>(e);
                }
                else
                {
                    NetworkManager.sendNetworkError(fragmentRef.get(), e, fragmentRef.get().getActivity());
                    result = new AsyncResult<List<Tweet>>(e);
                }
            }

            return result;
        }
        
        
        protected void onResultDelivered(FavoritesFragment fragment, AsyncResult<List<Tweet>> result)
        {
            super.deliverResult(fragment, result);
            fragment.onLoadFinished();

            // Null comes only from error code 3 in loadFavorites, which shows the protected view.
            if (result == null)
            {
                //Set the protected text
            	fragment.showEmptyView();
                fragment.setEmptyTextResource(R.string.profile_timeline_protected);
                fragment.showProtectedView();
            }
            else if(result.isSuccess())
            {
                // Clearing first makes each full load replace earlier rows, so after a reload the
                // list holds only page 1.
                fragment.adapter.clearEntities();
                fragment.adapter.addEntities(result.value);
                fragment.page++;
                fragment.adapter.notifyDataSetChanged();                
                // An empty successful page still advances page, then shows the empty view.
                if(result.value.isEmpty())
                {
                	
                    fragment.showEmptyView();
                }
            }
            else
            {
                // A failure result, including one from a null screen name, ends in the empty view.
                fragment.showEmptyView();
            }
        }
        
        protected void onStopped(FavoritesFragment fragment)
        {
            super.onStop(fragment);
            fragment.onLoadFinished();
        }
        
        @Override
        protected boolean isReady()
        {
            return fragmentRef.get() != null && isValid(fragmentRef.get().getTimelineAdapter());
        }
    }    
    
}
