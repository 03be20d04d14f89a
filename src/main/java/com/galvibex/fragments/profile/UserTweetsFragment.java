/*
 * Shows the tweet timeline of the user passed under the "user" argument, requesting PAGE_SIZE
 * tweets at a time. A full load passes the screen name and the oldest tweet id in the adapter (0
 * when empty) to UserTweetsPageTask, which adds the result and keeps the scroll position when rows
 * were already shown. An appending load passes the latest tweet id to UserTweetsUpdateTask, which
 * asks for tweets since that id. loadData cancels any unfinished task of the same kind before
 * starting a new one, and onStop cancels both.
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
import com.solronex.async.AsyncTask;
import com.solronex.net.api.twitter.TwitterException;
import com.lantator.R;

import java.util.List;

public class UserTweetsFragment extends BaseTweetTimelineFragment {

    /**
     * The count requested by both tasks, taken from the activity's per-page constant.
     */
    private static final int PAGE_SIZE = UberSocialBaseActivity.TWEETS_PER_PAGE;
    public static final String TAG = UserTweetsFragment.class.getName();

    private User user;
    private TweetAdapter adapter;
    private UserTweetsUpdateTask updateTask;
    private UserTweetsPageTask pageTask;
    public int page = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null)
            user = savedInstanceState.getParcelable("user");
        // The argument value is assigned last, so it is the one kept even when saved state held a
        // user.
        user = getArguments().getParcelable("user");
        updateTask = new UserTweetsUpdateTask(this);

    }

    @Override
    protected void setupListAdapter() {
        // Without a user no adapter is set, which later makes loadData show the empty view.
        if (user == null)
            return;
        
        // The first setup creates the adapter with a null initial list; later setups reattach the
        // kept adapter. The empty text is set in both cases.
        if (adapter == null) {
            TweetListAdapter newAdapter = new TweetListAdapter(getActivity(), user.screenName, null, false);
            newAdapter.setImageLoader(imageLoader);
            setListAdapter(newAdapter);
        } else {
            setListAdapter(adapter);
        }
        setEmptyTextResource(R.string.no_tweets);

    }

    @Override
    protected void loadContent() {
        loadData(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when an adapter exists but holds no rows.
        if(adapter != null && adapter.getCount() == 0) 
            loadContent();

    }
    
    @Override
    public void refresh() {
        loadData(false);
    }

    @Override
    public void loadData(boolean isAddingResults) {
        super.loadData(isAddingResults);
        
        // Loading needs both the adapter and the user; if either is missing, the empty view is
        // shown and no task starts.
        if(adapter == null|| user == null) {
            hideProgressBar();
            showEmptyView();
            return;
        }
        
        if (isAddingResults) {
            // An unfinished update task is cancelled before it is replaced, so only the newest
            // appending request keeps running.
            if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED)
                updateTask.cancel(true);
            updateTask = new UserTweetsUpdateTask(this);
            // With an empty adapter the latest id is 0; otherwise getLatestTweetId supplies the
            // bound for the since-request.
            long latestId = adapter.getCount() > 0 ? adapter.getLatestTweetId() : 0;
            String screenName = user.screenName;
            final UserTweetsUpdateTask.UserTweetsLoadParams params = new UserTweetsUpdateTask.UserTweetsLoadParams(latestId, screenName);
            updateTask.execute(params);
        } else {
            // A full load uses the oldest id already shown as its bound, or 0 when the list is
            // empty, so the first load sends 0.
            long oldestId =  adapter.getCount() > 0 ? adapter.getOldestTweetId() : 0;
            if (pageTask != null && pageTask.getStatus() != AsyncTask.Status.FINISHED)
                pageTask.cancel(true);
            pageTask = new UserTweetsPageTask(this);
            // Parameters are positional: the screen name, then oldestId autoboxed to Long, because
            // loadUserTweets casts params[1] to Long.
            pageTask.execute(user.screenName, oldestId);
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        // The cast requires any adapter set on this fragment to be a TweetAdapter.
        this.adapter = (TweetAdapter) adapter;
    }

    @Override
    protected boolean isCachingEnabled() {
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unfinished tasks are cancelled when the fragment stops; if the list is still empty on
        // resume, onResume starts a new load.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED)
            updateTask.cancel(true);
        if (pageTask != null && pageTask.getStatus() != AsyncTask.Status.FINISHED)
            pageTask.cancel(true);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Reads the user from saved state before the base view setup runs.
        if(savedInstanceState != null)
            user = savedInstanceState.getParcelable("user");
        super.onViewCreated(view, savedInstanceState);
        setEmptyTextResource(R.string.no_tweets);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("user", user);
    }
    public static Fragment newInstance(User user){
    	UserTweetsFragment fragment = new UserTweetsFragment();
    	
    	final Bundle args = new Bundle();
        args.putParcelable("user", user);
    	
    	fragment.setArguments(args);
    	
    	return fragment;
    }
    @Override
    protected void onUserUpdated(User user) {
        if(adapter != null)
            adapter.updateAvatars(user);
    }

    /**
     * Full-load task: fetches PAGE_SIZE tweets, using the oldest shown id as the bound, and adds
     * them to the adapter.
     */
    private static class UserTweetsPageTask extends FragmentTask {

        public UserTweetsPageTask(UserTweetsFragment fragment) {
            super(fragment);
        }

        @Override
        protected boolean isReady() {
            // Reports ready only while the fragment is still referenced and its timeline adapter
            // passes isAdapterReady.
            return fragmentRef.get() != null && isAdapterReady(fragmentRef.get().getTimelineAdapter());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadUserTweets(params);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void deliverResult(BaseUberSocialFragment fragment, Object result) {
            applyUserTweets(((UserTweetsFragment) fragment), (AsyncResult<List<Tweet>>) result);

        }

        @Override
        protected void onStop(BaseUberSocialFragment fragment) {
            finishLoading((UserTweetsFragment) fragment);
        }

        protected AsyncResult<List<Tweet>> loadUserTweets(Object... params) {
            AsyncResult<List<Tweet>> r = null;
            // A null screen-name parameter is reported and returned as a failed result without
            // sending any request.
            if(params[0] == null) {
                Exception e = new Exception("Error loading user tweets");
                NetworkManager.sendNetworkError(fragmentRef.get(), e, fragmentRef.get().getActivity());

                r = new AsyncResult<List<Tweet>>(e);
            } else {
                final String screenName = params[0].toString();
                // params[1] must be a Long, which is why loadData autoboxes its long id.
                final Long oldestTweetId = (Long) params[1];
                try {
                    final List<Tweet> tweets = fragmentRef.get().api.getTwitterApi().getUserTimeline(screenName, PAGE_SIZE, oldestTweetId);

                    r = new AsyncResult<List<Tweet>>(tweets);
                } catch (final TwitterException e) {
                    switch (e.getErrorCode()) {
                        case 3:
                            // a null result shows the protected timeline message
                            break;
                        // Other error codes are reported and returned as a failed result, which
                        // shows the empty view.
                        default:
                            NetworkManager.sendNetworkError(fragmentRef.get(), e, fragmentRef.get().getActivity());

                            r = new AsyncResult<List<Tweet>>(e);
                    }

                } catch (final Exception e) {
                	e.printStackTrace();
                	
                  // connection failures are not reported, but are returned as a failed result
           		  if (e.toString().equals("Connection failed. Please try again."))  {
                		r = new AsyncResult<List<Tweet>>(e);
               	} else {
                        // Exceptions other than the connection-failure one are reported as well;
                        // both branches return a failed result.
                        NetworkManager.sendNetworkError(fragmentRef.get(), e, fragmentRef.get().getActivity());
                    
                        r = new AsyncResult<List<Tweet>>(e);
               	}
                    
                }
            }

            return r;
        }

        protected void applyUserTweets(UserTweetsFragment fr, AsyncResult<List<Tweet>> result) {
            super.deliverResult(fr, result);
            fr.onRefreshComplete();

            // A null result comes only from the code-3 error, so the protected-timeline text is
            // shown and loading is disabled.
            if (result == null) {
                fr.showEmptyView();
                fr.setEmptyTextResource(R.string.profile_timeline_protected);
                fr.disableLoading();
            } else {
                if (result.isSuccess()) {
                    List<Tweet> tweets = result.value;
                    int newCount = 0;

                    // The scroll position is restored only when rows existed before this load; on
                    // a first load the list stays where it is.
                    boolean shouldRestorePosition = false;
                    if (fr.adapter != null && fr.adapter.getCount() > 0)
                        shouldRestorePosition = true;

                    fr.adapter.addEntities(tweets);
                    fr.adapter.notifyDataSetChanged();

                    if (tweets != null && !tweets.isEmpty() && shouldRestorePosition) {
                        newCount = tweets.size();
                        // Places row newCount at the top, so with 20 returned tweets row 20 is
                        // shown first; the added 0 changes nothing.
                        fr.getListView().setSelectionFromTop(newCount + 0, 0);
                    }
                } else
                    fr.showEmptyView();

            }

        }

        protected void finishLoading(UserTweetsFragment owner) {
            // Ends the refresh indicator after the base stop handling.
            super.onStop(owner);
            owner.onRefreshComplete();
        }

    }

    /**
     * Appending task: asks for up to PAGE_SIZE tweets since the latest shown id and adds them,
     * with no position handling.
     */
    private static class UserTweetsUpdateTask extends FragmentTask {

        /**
         * maxId here carries the latest tweet id chosen in loadData.
         */
        private static class UserTweetsLoadParams {
            final long   maxId;
            final String screenName;

            public UserTweetsLoadParams(final long maxId, final String screenName) {
                this.maxId = maxId;
                this.screenName = screenName;
            }
        }

        public UserTweetsUpdateTask(UserTweetsFragment fragment) {
            super(fragment);
        }

        @Override
        protected boolean isReady() {
            return fragmentRef.get() != null && isAdapterReady(fragmentRef.get().getTimelineAdapter());
        }
        @Override
        protected Object doInBackground(Object[] params) {
            // Only the first parameter is read; loadData passes exactly one.
            return loadTweets((UserTweetsLoadParams) params[0]);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void deliverResult(BaseUberSocialFragment fragment, Object result) {
            applyTweets(((UserTweetsFragment) fragment), (AsyncResult<List<Tweet>>) result);

        }

        @Override
        protected void onStop(BaseUberSocialFragment fragment) {
            onCancelledUi((UserTweetsFragment) fragment);
        }

        protected AsyncResult<List<Tweet>> loadTweets(UserTweetsLoadParams... params) {
            AsyncResult<List<Tweet>> r = null;

            try {
                final List<Tweet> tweets = fragmentRef.get().api.getTwitterApi().getUserTimelineSince(params[0].screenName, PAGE_SIZE, params[0].maxId);
                r = new AsyncResult<List<Tweet>>(tweets);

            } catch (Exception te) {
                // Every failure is reported and returned as a failed result, so applyTweets leaves
                // the rows unchanged.
                NetworkManager.sendNetworkError(fragmentRef.get(), te, fragmentRef.get().getActivity());

                r = new AsyncResult<List<Tweet>>(te);

            }
            return r;
        }

        protected void applyTweets(UserTweetsFragment fr, AsyncResult<List<Tweet>> result) {
            super.deliverResult(fr, result);
            fr.onRefreshComplete();

            // Only a successful result changes the list; a failed one adds nothing and does not
            // show the empty view.
            if (result.isSuccess()) {
                fr.adapter.addEntities(result.value);
                fr.adapter.notifyDataSetChanged();
            }
        }

        protected void onCancelledUi(UserTweetsFragment owner) {
            super.onStop(owner);
            // The refresh indicator is ended only while the view and list still exist.
            if (owner != null && owner.getView() != null && owner.getListView() != null)
                owner.onRefreshComplete();
        }

    }

}
