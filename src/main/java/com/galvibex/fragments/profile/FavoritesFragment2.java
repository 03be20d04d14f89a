/*
 * Shows a paged list of favorited tweets for the user passed under the "user" argument. Tweets are
 * loaded on background FragmentTask subclasses and then pushed into a TweetAdapter. onAttach
 * records whether the hosting activity shows the signed-in account's own profile; for any other
 * profile, setupListAdapter and onViewCreated show the unsupported-functionality message and turn
 * loading off. A full load resets page to 1, cancels any running FavoritesPageTask and starts a
 * new one that replaces the list. An appending load starts a FavoritesUpdateTask keyed on the id
 * of the last row, and both tasks reach the fragment's adapter, page and isOwnProfile through
 * fragmentRef.
 */
package com.galvibex.fragments.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;

import com.galvibex.UberSocialProfile;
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
import com.solronex.helper.LogHelper;
import com.solronex.net.api.twitter.TwitterException;
import com.lantator.R;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment2 extends BaseTweetTimelineFragment {
    public static final String TAG = FavoritesFragment2.class.getName();
    private static final int   PAGE_SIZE        = UberSocialBaseActivity.TWEETS_PER_PAGE;
    private User        user;
    private TweetAdapter        adapter;
    /**
     * Created in onCreate and replaced by a new instance on every appending load in loadData.
     */
    private FavoritesUpdateTask updateTask;
    /**
     * Kept so that an unfinished full load can be cancelled before the next one starts; it stays
     * null until the first full load.
     */
    private FavoritesPageTask   pageTask;
    /**
     * Set back to 1 on each full load and advanced by applyFavorites after a successful page; the
     * own-profile request path does not send it.
     */
    public int                  page            = 1;
    /**
     * Defaults to false, so a host activity that is not a UberSocialProfile gets the unsupported
     * view; both tasks also read it to choose which request to send.
     */
    private boolean             isOwnProfile    = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This must run before setupListAdapter and onViewCreated, because both branch on the flag
        // set here.
        if(activity instanceof UberSocialProfile) 
            isOwnProfile = ((UberSocialProfile)activity).isOwnProfile();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = getArguments().getParcelable("user");
        updateTask = new FavoritesUpdateTask(this);
    }

    @Override
    protected void setupListAdapter() {
        // For another user's profile no adapter is ever set, so adapter stays null and onResume
        // never triggers a reload.
        if(!isOwnProfile) {
            setStatusText(getActivity().getString(R.string.twitter_unsupported_sunctionality));
            showEmptyView();
            disableLoading();
            return;
        }
        // The first setup builds an empty adapter with initial capacity 10 and clears the
        // inherited cachedItems; later setups reattach the adapter captured by setListAdapter, so
        // the rows already loaded are kept.
        if (adapter == null) {
            TweetListAdapter newAdapter = new TweetListAdapter(getActivity(), user.screenName, new ArrayList<Tweet>(10), false);
            newAdapter.setImageLoader(imageLoader);
            setListAdapter(newAdapter);
            cachedItems.clear();
            setEmptyTextResource(R.string.no_tweets);
        } else {
            setListAdapter(adapter);
        }

    }

    /**
     * Initial loading and refresh both perform a full reload that replaces the list rather than
     * appending to it.
     */
    @Override
    protected void loadContent() {
        loadData(false);
    }

    @Override
    public void refresh() {
        loadData(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when an adapter exists but holds no rows, for example after a failed or
        // cancelled first load; a populated list is left alone.
        if (adapter != null && adapter.getCount() == 0)
            loadContent();
    }

    @Override
    public void loadData(boolean isAddingResults) {
        super.loadData(isAddingResults);
        // Without a user there is no screen name for either request, so no task is started.
        if (user == null) return;
        if (isAddingResults) {
            updateTask = new FavoritesUpdateTask(this);
            // The id of the last row in the list becomes maxId; the own-profile request subtracts
            // one from it, so a last id of 500 asks for favorites up to 499 and that row is not
            // fetched again.
            final FavoritesUpdateTask.FavoritesLoadParams params = new FavoritesUpdateTask.FavoritesLoadParams(
                    ((Tweet) adapter.getItem(adapter.getCount() - 1)).getId(), user.screenName);
            updateTask.execute(params);
        } else {
            this.page = 1;
            // An unfinished earlier full load is cancelled so that two full loads do not run side
            // by side.
            if (pageTask != null && pageTask.getStatus() != AsyncTask.Status.FINISHED)
                pageTask.cancel(true);
            pageTask = new FavoritesPageTask(this);
            // Parameters are positional: the screen name first, then page autoboxed to Integer,
            // which is the order and type that loadFavorites reads.
            pageTask.execute(user.screenName, page);
        }

    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        // Every adapter assignment passes through here and keeps the adapter field in step; the
        // cast requires any adapter set on this fragment to be a TweetAdapter.
        this.adapter = (TweetAdapter) adapter;
    }

    @Override
    protected boolean isCachingEnabled() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Repeats the unsupported-profile setup on the new view and also disables pull-down and
        // pull-up, so no gesture can start a load.
        if(!isOwnProfile) {
            setEmptyTextResource(R.string.twitter_unsupported_sunctionality);
            showEmptyView();
            disableLoading();
            setPullDownEnabled(false);
            setPullUpEnabled2(false);
        } else {
        setEmptyTextResource(R.string.no_tweets);
        }
    }

    /**
     * Stores the user under the "user" key, the only place onCreate reads it from.
     */
    public static Fragment newInstance(User user) {
        FavoritesFragment2 fragment = new FavoritesFragment2();

        final Bundle args = new Bundle();
        args.putParcelable("user", user);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void onUserUpdated(User user) {
        // Updates the avatars in rows already shown; before an adapter exists there is nothing to
        // update.
        if (adapter != null)
            adapter.updateAvatars(user);
    }

    /**
     * Appending load: fetches favorites bounded by a max id and adds them to the existing rows
     * without clearing them.
     */
    private static class FavoritesUpdateTask extends FragmentTask {

        /**
         * Carries the max id and screen name from loadData to loadTweets.
         */
        protected static class FavoritesLoadParams {
            final long   maxId;
            final String screenName;

            public FavoritesLoadParams(final long maxId, final String screenName) {
                this.maxId = maxId;
                this.screenName = screenName;
            }
        }

        public FavoritesUpdateTask(FavoritesFragment2 fragment) {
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
            return loadTweets((FavoritesLoadParams[]) params);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void deliverResult(BaseUberSocialFragment fragment, Object result) {
            applyTweets(((FavoritesFragment2) fragment), (AsyncResult<List<Tweet>>) result);
        }

        @Override
        protected void onStop(BaseUberSocialFragment fragment) {
            onCancelledUi((FavoritesFragment2) fragment);
        }

        protected AsyncResult<List<Tweet>> loadTweets(FavoritesLoadParams... params) {
            AsyncResult<List<Tweet>> r = null;
            try {
                    
                // A missing or empty parameter array yields a null result, and applyTweets then
                // adds nothing.
                if(params == null || params.length == 0)
                    return null;
                
                List<Tweet> tweets;
                // For the own profile, the current account's favorites are requested with maxId
                // minus one, and a maxId of 0 or less is sent as 0. For other profiles, maxId and
                // the screen name are passed unchanged.
                if(((FavoritesFragment2)fragmentRef.get()).isOwnProfile)
                    tweets = fragmentRef.get().api.getTwitterApi().getOwnFavorites(fragmentRef.get().api.getTwitterApi().getCurrentUser(), 0, params[0].maxId > 0 ? (params[0].maxId - 1) : 0);
                else
                    tweets = fragmentRef.get().api.getTwitterApi().getFavorites(params[0].maxId, params[0].screenName);
                r = new AsyncResult<List<Tweet>>(tweets);
            } catch (Exception te) {
                // Every failure is reported through NetworkManager and also returned as a failed
                // result, so applyTweets leaves the list as it was.
                NetworkManager.sendNetworkError(fragmentRef.get(), te, fragmentRef.get().getActivity());
                r = new AsyncResult<List<Tweet>>(te);

            }
            return r;
        }

        protected void applyTweets(FavoritesFragment2 owner, AsyncResult<List<Tweet>> result) {
            // Runs the base delivery first, then ends the refresh indicator whatever the outcome.
            super.deliverResult(owner, result);
            owner.onRefreshComplete();
            if (result != null && result.isSuccess()) {
                // A successful page is appended to the existing rows; a failure adds nothing and
                // does not switch to the empty view.
                owner.adapter.addEntities(result.value);
                owner.adapter.notifyDataSetChanged();
            }

        }

        protected void onCancelledUi(FavoritesFragment2 owner) {
            super.onStop(owner);
            // The view or list may already be gone when the task stops; in that case only a
            // warning is logged and the refresh control is not touched.
            if (owner != null && owner.getView() != null && owner.getListView() != null) {
                owner.onRefreshComplete();
            } else {
                LogHelper.logWarning(TAG, "owner or PullToRefreshListView is null!");
            }
        }

    }

    /**
     * Full load: fetches one page of favorites and replaces the adapter contents with it.
     */
    private static class FavoritesPageTask extends FragmentTask {

        public FavoritesPageTask(FavoritesFragment2 fragment) {
            super(fragment);
        }

        @Override
        protected boolean isReady() {
            return fragmentRef.get() != null && isAdapterReady(fragmentRef.get().getTimelineAdapter());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFavorites(params);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void deliverResult(BaseUberSocialFragment fragment, Object result) {
            applyFavorites(((FavoritesFragment2) fragment), (AsyncResult<List<Tweet>>) result);
        }

        @Override
        protected void onStop(BaseUberSocialFragment fragment) {
            finishLoading((FavoritesFragment2) fragment);
        }

        protected AsyncResult<List<Tweet>> loadFavorites(Object... params) {
            AsyncResult<List<Tweet>> r = null;
            
            // With no parameters the result is null, which applyFavorites treats as the
            // protected-timeline case.
            if(params == null || params.length == 0)
                return null;
            
            String screenName;
            int page;
            // Expects params[0] to be the screen name and params[1] an Integer page. A missing or
            // wrongly typed value also returns null and so shows the protected-timeline message.
            try {
                screenName = params[0].toString();
                page = ((Integer) params[1]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            
            try {
                LogHelper.logInfo(TAG, "Loading favorites page  " + page);
                
                List<Tweet> tweets;
                // The own-profile request ignores page and screen name and sends 0 for both
                // numeric bounds; other profiles request the given page by screen name.
                if(((FavoritesFragment2)fragmentRef.get()).isOwnProfile)
                    tweets = fragmentRef.get().api.getTwitterApi().getOwnFavorites(fragmentRef.get().api.getTwitterApi().getCurrentUser(), 0, 0);
                else
                    tweets = fragmentRef.get().api.getTwitterApi().getFavorites(page, screenName);
                
                r = new AsyncResult<List<Tweet>>(tweets);

            } catch (final TwitterException e) {
                switch (e.getErrorCode()) {
                    case 3:
                        // a null result shows the protected timeline message
                        break;
                    // Any other error code is reported and returned as a failed result, which
                    // clears the list and shows the empty view.
                    default:
                        NetworkManager.sendNetworkError(fragmentRef.get(), e, fragmentRef.get().getActivity());

                        r = new AsyncResult<List<Tweet>>(e);
                }

            } catch (final Exception e) {
                e.printStackTrace();
                
              // connection failures are not reported
           	  if (e.toString().equals("Connection failed. Please try again."))  {
            		// not reported, only returned as a failed result
            		r = new AsyncResult<List<Tweet>>(e);
            	} else {                
                    // Other exceptions are both reported and returned as failed results; in either
                    // branch applyFavorites clears the list and shows the empty view.
                    NetworkManager.sendNetworkError(fragmentRef.get(), e, fragmentRef.get().getActivity());
            	
                    r = new AsyncResult<List<Tweet>>(e);
            	
            	}
            }
            return r;
        }

        protected void applyFavorites(FavoritesFragment2 fr, AsyncResult<List<Tweet>> result) {
            super.deliverResult(fr, result);
            fr.onRefreshComplete();
            // A null result comes from the code-3 error or from missing or badly typed parameters;
            // the protected-timeline text is shown and further loading is disabled.
            if (result == null) {
                fr.showEmptyView();
                fr.setEmptyTextResource(R.string.profile_timeline_protected);
                fr.disableLoading();
            } else {
                // Clearing happens before the success check, so a failed full load also leaves the
                // list empty.
                fr.adapter.clearEntities();
                if (result == null || !result.isSuccess() || result.value == null) {
                    fr.adapter.notifyDataSetChanged();
                    fr.showEmptyView();
                } else {
                    fr.adapter.addEntities(result.value);
                    // page advances only after a successful page, for example from 1 to 2 after
                    // the first load.
                    fr.page++;
                    fr.adapter.notifyDataSetChanged();
                    // An empty successful page still advances page, and the empty view then shows
                    // the no_tweets text set during setup.
                    if (result.value.isEmpty()) {
                        fr.showEmptyView();
                    }
                }
            }

        }

        protected void finishLoading(FavoritesFragment2 owner) {
            // Ends the refresh indicator after the base stop handling.
            super.onStop(owner);
            owner.onRefreshComplete();
        }

    }

}
