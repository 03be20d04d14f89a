/*
 * Shows tweets posted near the device's current location. initLocation asks for location
 * permission, or, when both coarse and fine are held, starts a GpsLocationTask. Each fix from that
 * task reaches setGeoLocation, which records the coordinates, sets locationReady and triggers
 * loadData. loadData sends a NearbyTweetsTask with the coordinates and an id cursor, and the task
 * merges the tweets into the TweetAdapter; while locationReady is false, loadData restarts the
 * location lookup instead. A local broadcast receiver, registered while attached, updates a shown
 * tweet's favorite flag or reloads after a retweet change.
 */
package com.galvibex.fragments.uberbarfragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.galvibex.UberSocialApplication;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.helper.DialogHelper;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsTracker;
import com.galvibex.net.service.GpsLocationTask;
import com.galvibex.task.FragmentTask;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.helper.LogHelper;
import com.lantator.R;

import java.util.List;

/**
 * Nearby tweets fragment. Used to show nearby tweets using current location as geo criteria
 */
public class ProfileFragment extends BaseTweetTimelineFragment {

    /**
     * Last reported coordinates; 0 until the first fix, and read by loadData only once
     * locationReady is true.
     */
    protected double longitude = 0;
    protected double latitude = 0;

    /**
     * Kept so that a newer location fix can cancel a request still running with older coordinates.
     */
    private NearbyTweetsTask loadTask;
    /**
     * Only one lookup is kept: initLocation stops the previous one before creating another, and
     * onPause stops it.
     */
    private GpsLocationTask locationHelper;

    /**
     * Becomes true on the first fix handled in setGeoLocation and false again when a lookup fails;
     * while it is false, loadData and refreshTimeline start a location lookup instead of querying.
     */
    private boolean locationReady = false;

    /**
     * Constructor used for fragment instantiation by android
     */
    public ProfileFragment() {
    }

    /**
     * Constructor used for fragment contructon where we know account fragment linked to
     *
     * @param client
     */
    public ProfileFragment(TwitterAccount client) {
        account = client;
    }

    /**
     * Finds the first shown entity whose id matches the broadcast tweet, sets its favorite flag
     * and redraws. Nothing happens without an adapter, with an empty list, or when the tweet is
     * not shown.
     */
    private void updateFavorite(Tweet tweet, boolean isLiked) {
        if (getAdapter() == null) return;
        List<CommunicationEntity> currentTweetList = getAdapter().getEntities();
        if (currentTweetList == null || (currentTweetList != null && currentTweetList.isEmpty()))
            return;

        for (int i = 0; i < currentTweetList.size(); i++) {
            if (currentTweetList.get(i).getId() == tweet.getId()) {
                ((Tweet) currentTweetList.get(i)).favorite = isLiked;
                getAdapter().notifyDataSetChanged();
                return;
            }
        }
    }

    private BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A like status marks a favorite change, with the tweet in the "tweet" extra.
                // Without a status, the intent is checked for a retweet change, which reloads the
                // whole timeline instead of patching one row.
                String likeStatus = intent.getStringExtra("FAVORITE_STATE_LIKE_STATUS");
                if (likeStatus != null) {
                    if ("FAVORITE_STATE_LIKED".equals(likeStatus)) {
                        Tweet likedTweet = intent.getParcelableExtra("tweet");
                        if (likedTweet != null) {
                            updateFavorite(likedTweet, true);
                            Log.i("NearbyFragment", "Tweet liked: " + likedTweet.getId());
                        }
                    } else if ("FAVORITE_STATE_UNLIKED".equals(likeStatus)) {
                        Tweet likedTweet = intent.getParcelableExtra("tweet");
                        if (likedTweet != null) {
                            updateFavorite(likedTweet, false);
                            Log.i("NearbyFragment", "Tweet unliked: " + likedTweet.getId());
                        }
                    }
                } else {
                    boolean retweetChanged = intent.getBooleanExtra("RETWEET_STATE_CHANGED", false);
                    if (retweetChanged) {
                        reloadTimeline();
                    }
                }
            }

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered with the application context's manager and unregistered from the same one in
        // onDetach, so the receiver is active only between attach and detach.
        LocalBroadcastManager.getInstance(UberSocialApplication.getInstance().getApplicationContext()).registerReceiver(favoriteReceiver, new IntentFilter(FavoriteFragment.TWEET_STATE_CHANGED_ACTION));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(UberSocialApplication.getInstance().getApplicationContext()).unregisterReceiver(favoriteReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();

        LogHelper.logDebug("NearbyFragment", "onResume");
        if (getUserVisibleHint() && isVisible()) {
            // only start search if fragment is visible in pager
            initLocation(0, 0f);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible with no rows starts a lookup; a list that already has rows is left as
        // it is.
        if (isVisibleToUser && (getListAdapter() == null || getListAdapter().getCount() == 0)) {
            initLocation(0, 0f);
        }
    }

    @Override
    protected boolean isCacheEnabled() {
        // Returning false opts this fragment out of the base class cache.
        return false;
    }

    /**
     * Asks for the location permissions if missing, otherwise starts looking up the current location
     */
    private void initLocation(long minTime, float minDistance) {
        LogHelper.logDebug("NearbyFragment", "initLocation");
        // Both an activity and app are required, because the permission checks and the location
        // settings depend on them.
        if (getActivity() == null || app == null) return;

        int res = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both coarse and fine permission must be granted. If either is missing, the user is asked
        // first and no lookup starts.
        if(res != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext())
                    .setMessage(R.string.location_permission_request)
                    .setTitle(R.string.location_permission_request_title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Request code 1 is the case that onRequestPermissionsResult handles
                            // by retrying initLocation.
                            requestPermissions(
                                    new String[]{
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION},
                                    1);
                            AnalyticsTracker.logEventWithParams("permission/LOCATION", AnalyticsTracker.buildParams("permission", "allow"));
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining shows the location permission error message and starts no
                            // lookup.
                            DialogHelper.showMessageDialog(getContext(), R.string.permission_location_error);
                            AnalyticsTracker.logEventWithParams("permission/LOCATION", AnalyticsTracker.buildParams("permission", "later"));

                        }
                    });
            dialogBuilder.create().show();

        } else {

            // The loading view appears only over an empty list, so existing tweets stay visible
            // while the location is refreshed.
            if (getListAdapter() == null || getListAdapter().isEmpty()) {
                showLoading();
            }

            //first stop if there is one pending
            if (locationHelper != null) {
                // Stopping the old helper first keeps a single lookup active.
                stopLocationUpdates();
            }
            locationHelper = new GpsLocationTask(getActivity(), app.getAppSettings().getLocationSettings(), new Handler(), new GpsLocationTask.LocationCallback() {
                @Override
                public void onApproxLocationFix(GpsLocationTask gpsLocationTask, Address address) {
                    // The approximate and the precise fix both go to setGeoLocation, so whichever
                    // arrives first starts the load, and later fixes reload only an empty list.
                    setGeoLocation(address.getLatitude(), address.getLongitude());
                }

                @Override
                public void onLocationFix(GpsLocationTask task, Address address) {
                    LogHelper.logInfo("NearbyFragment", "::onLocationFix " + address.toString());

                    setGeoLocation(address.getLatitude(), address.getLongitude());
                }

                @Override
                public void onLocationFailed(GpsLocationTask task, final CharSequence error) {
                    // Resetting the flag makes the next loadData or refreshTimeline try the lookup
                    // again.
                    locationReady = false;
                    // Shows the empty view, hides the loading view and, for the LOCATION_DISABLED
                    // error, shows the location dialog, all in one posted runnable; a failure to
                    // show the dialog is only logged.
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            showEmptyView();
                            hideLoading();

                            if (error.equals("LOCATION_DISABLED")) {
                                try {
                                    DialogFactory.locationDialog(getActivity()).show();
                                } catch (Exception e) {
                                    LogHelper.logErrorWithThrowable("NearbyFragment", "error showing location dialog", e);
                                }
                            }

                        }
                    });
                    // Error code 701 is also sent to NetworkManager for this fragment.
                    NetworkManager.sendNetworkErrorCode(ProfileFragment.this, 701, getActivity());
                }
            });
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The request counts as granted when at least two results arrived and either one
                // is granted; initLocation then checks both permissions again itself.
                if (grantResults.length > 1 && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED || grantResults[1] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    initLocation(1000, 500);
                    AnalyticsTracker.logEventWithParams("permission/LOCATION", AnalyticsTracker.buildParams("permission", "granted"));
                } else {
                    DialogHelper.showMessageDialog(getContext(), R.string.permission_location_error);
                    AnalyticsTracker.logEventWithParams("permission/LOCATION", AnalyticsTracker.buildParams("permission", "denied"));
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Cancels only an unfinished task; a finished or absent task is left alone.
     */
    private void cancelLoadTask() {
        if (loadTask == null) return;
        if (loadTask.getStatus() != com.solronex.async.AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    private void stopLocationUpdates() {
        if (locationHelper != null) {
            locationHelper.stop();
            // Nulling the field lets initLocation tell whether a lookup is still running.
            locationHelper = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_tweets);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Location updates stop when the fragment pauses; onResume starts a new lookup if the
        // fragment is visible.
        stopLocationUpdates();
    }

    @Override
    public void loadData(boolean appendToEnd) {
        super.loadData(appendToEnd);
        final TweetAdapter adapter = (TweetAdapter) getListAdapter();

        // No query can be built without a location, so a lookup starts instead, and setGeoLocation
        // calls loadData once a fix arrives.
        if (!locationReady) {
            initLocation(0, 0f);
        } else {
            NearbyQuery query = new NearbyQuery();
            if (appendToEnd) {
                Long maxId = adapter.getOldestTweetId();
                // Paging sends one below the adapter's oldest id: 1000 gives cursor 999, and no id
                // gives 0.
                maxId = (maxId != null ? maxId - 1l : null);

                query.cursor = maxId != null ? maxId : 0;
            } else {
                Long sinceId = adapter.getLatestTweetId();
                // A refresh passes the latest id unchanged, or 0 when the list is empty.
                query.cursor = sinceId != null ? sinceId : 0;
            }
            // The coordinates are copied into the query when it starts, so a later fix does not
            // change a request already sent.
            try {
                query.latitude = latitude;
                query.longitude = longitude;
                query.loadMore = appendToEnd;

                // The new task replaces loadTask, so cancelLoadTask always targets the latest
                // request.
                loadTask = new NearbyTweetsTask(this);
                loadTask.execute(query);
            } catch (Exception e) {
                String error = e.getMessage();
                if (error != null) {
                    LogHelper.logError("NearbyFragment", error);
                }
            }
        }
    }

    @Override
    public void refreshTimeline() {
        // A refresh queries right away when the coordinates are known, and otherwise looks up the
        // location first.
        refreshData();
        if (locationReady) {
            loadData(false);
        } else {
            initLocation(0, 0f);
        }
    }

    @Override
    protected void initList() {
        // The adapter starts with no entities; the first successful load fills it through
        // replaceEntities.
        TweetAdapter adapter = new TweetAdapter(getActivity(), null, true);
        adapter.setImageLoader(imageLoader);
        setListAdapter(adapter);
    }

    @Override
    protected void reloadContent() {
    }

    private static class NearbyQuery {
        String query;
        double latitude;
        double longitude;
        /**
         * Number of tweets requested per query.
         */
        int count = 50;
        long cursor;
        boolean loadMore;
    }

    private void setGeoLocation(final double latitude, final double longitude) {
        LogHelper.logInfo("NearbyFragment", "setGeoLocation called");
        this.longitude = longitude;
        this.latitude = latitude;

        // The flag check and the load run through postRunnable. The first fix cancels any running
        // load and starts a fresh one. Later fixes reload only while the adapter is still empty,
        // so a changed position does not refetch a filled list; the new coordinates are still used
        // by the next loadData.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                if (!locationReady) {
                    locationReady = true;
                    cancelLoadTask();
                    loadData(false);
                } else {
                    LogHelper.logDebug("NearbyFragment", "only coordinates update?");
                    if (getAdapter() != null && getAdapter().getCount() == 0) {
                        LogHelper.logDebug("NearbyFragment", "Adapter was empty.");
                        cancelLoadTask();
                        loadData(false);
                    }
                }
            }
        });
    }

    private static class NearbyTweetsTask extends FragmentTask<ProfileFragment, NearbyQuery, Void, com.solronex.async.AsyncResult<List<Tweet>>> {

        public NearbyTweetsTask(ProfileFragment fragment) {
            super(fragment);
            LogHelper.logInfo("NearbyFragment", "NearbyTweersAsyncTask::loadmore constructor");
        }

        @Override
        protected void onSafePreExecute(ProfileFragment fragment) {
            super.onSafePreExecute(fragment);
            // Calls refreshData on the fragment before the request starts.
            fragment.refreshData();

        }

        @Override
        protected com.solronex.async.AsyncResult<List<Tweet>> doInBackground(NearbyQuery... params) {
            com.solronex.async.AsyncResult<List<Tweet>> result;
            try {
                LogHelper.logInfo("NearbyFragment", "NearbyTweersAsyncTask::loadmore started");
                NearbyQuery q = params[0];
                // The cursor and loadMore from loadData decide whether the request asks for older
                // or newer tweets than those shown, up to count per request.
                List<Tweet> tweets = fragmentRef.get().client.getApi().getNearbyTweets(q.query, q.latitude, q.longitude, q.count, q.cursor, q.loadMore);
                // A success carries the tweets and the query's loadMore flag. A failure carries
                // the exception instead, which onSafePostExecute sees as not a success.
                result = new com.solronex.async.AsyncResult<List<Tweet>>(tweets, q.loadMore);
            } catch (Exception e) {
                LogHelper.logErrorWithThrowable("NearbyFragment", "NearbyTweersAsyncTask", e);
                e.printStackTrace();
                result = new com.solronex.async.AsyncResult<List<Tweet>>(e);
            }
            return result;
        }

        @Override
        protected void onSafePostExecute(ProfileFragment fragment, com.solronex.async.AsyncResult<List<Tweet>> result) {
            super.onSafePostExecute(fragment, result);
            LogHelper.logInfo("NearbyFragment", "NearbyTweersAsyncTask::onSafePostExecute");

            // All UI work is skipped once the fragment is detached or has lost its activity.
            if (!fragment.isDetached() && fragment.getActivity() != null) {

                fragment.hideProgress();

                TweetAdapter adapter = fragment.getAdapter();
                if (result.isSuccess()) {
                    if (adapter != null) {
                        try {
                            // An empty adapter takes the tweets whole. Otherwise result.cached
                            // chooses between appending and prepending; doInBackground passes
                            // loadMore as the second constructor argument of a successful result.
                            if (adapter.getCount() == 0) {
                                adapter.replaceEntities(result.value);
                            } else {
                                if (result.cached) {
                                    adapter.appendEntities(result.value);
                                } else {
                                    adapter.prependEntities(result.value);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            String error = e.getMessage();
                            if (error != null) {
                                LogHelper.logError("NearbyFragment", error);
                            }
                        }
                    }

                } else {
                    // On failure the existing tweets stay; the empty view appears only when
                    // nothing is shown.
                    if (adapter != null) {
                        if (adapter.isEmpty()) {
                            fragment.showEmptyView();
                        }
                    }
                }
            }

        }

        @Override
        protected void onSafeCancelled(ProfileFragment fragment) {
            super.onSafeCancelled(fragment);
            // A cancelled load, such as one replaced after a new location fix, still clears the
            // progress indicator.
            fragment.hideProgress();
        }

        @Override
        protected boolean isFragmentReady() {
            // The task counts as ready only while the fragment is still referenced and its list
            // adapter passes isAdapterReady.
            return fragmentRef.get() != null && isAdapterReady(fragmentRef.get().getListAdapter());
        }
    }


}
