/*
 * Shows the signed-in user's Facebook news feed in a list, or a login panel in its place when
 * there is no unexpired access token. loadNewsfeed first fills the list from posts cached through
 * api. If that cache is empty, or the user pulls the list, requestFeed runs a FacebookRequestTask,
 * and its result either replaces or extends the adapter and is written back to the cache. The
 * paging fields limit and untilCursor are shared by both paths: each response updates them for the
 * next older-page request. The scroll position is saved in onPause and restored by matching a
 * post's created time on the next cached load. Login results come back through onActivityResult
 * into the CallbackManager, and token changes trigger a reload.
 */
package com.galvibex.fragments.uberbarfragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.galvibex.AdConfig;
import com.galvibex.SingleFacebookViewActivity;
import com.galvibex.UberSocialApplication;
import com.galvibex.fragments.base.BaseTimelineFragment;
import com.galvibex.fragments.base.TimelineState;
import com.galvibex.fragments.FacebookSinglePostFragment;
import com.galvibex.helper.FacebookLoginHelper;
import com.galvibex.model.facebook.FacebookNewsModel;
import com.galvibex.net.FacebookRequestTask;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsTracker;
import com.galvibex.ui.adapter.FacebookNewsAdapter;
import com.galvibex.ui.widgets.CachedImageView;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LogHelper;
import com.lantator.R;

import java.util.Arrays;
import java.util.List;

/**
 * Timeline fragment for the Facebook feed that also listens for images loaded by CachedImageView
 * rows, which it ignores.
 */
public class FacebookNewsfeedFragment extends BaseTimelineFragment implements CachedImageView.ImageListener {


    /**
     * Only one feed request runs at a time; a new request, onStop or a lost login cancels any task
     * that is still running.
     */
    private AsyncTask<Bundle, Void, Bundle> loadTask;

    /**
     * Seconds value sent as the "until" parameter for the next older page; it is seeded from the
     * cache and then replaced by the value each response returns.
     */
    private String untilCursor;
    private String limit = "25";
    private String selectedPostId;


    private View loginView;
    private View contentView;

    AccessTokenTracker accessTokenTracker;

    private CallbackManager callbackManager;

    /**
     * Retaining the instance keeps the running task, the cursors and the callback manager alive
     * across configuration changes.
     */
    public FacebookNewsfeedFragment() {
        setRetainInstance(true);
    }

    private void setupViews() {
    }

    /**
     * Does nothing without an activity; when logged out it only shows the login panel, and with an
     * empty cache it clears the list and starts a fresh network load.
     */
    private void loadNewsfeed() {

        if (getActivity() != null) {
            UberSocialApplication app = (UberSocialApplication) getActivity().getApplication();
            boolean loggedIn = AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
            setLoginVisible(!loggedIn);

            if (loggedIn) {
                final List<FacebookNewsModel> newsList = api.getFacebookNews();
                if (newsList.size() > 0) {

                    FacebookNewsAdapter adapter = new FacebookNewsAdapter(getActivity(),
                            newsList, app, this);

                    setListAdapter(adapter);

                    // Cursor for the next older page: the oldest cached post's created time,
                    // divided by 1000 to get seconds, minus one so that post is not fetched again,
                    // e.g. 5000 gives "4".
                    this.untilCursor = String.valueOf((newsList.get(newsList.size() - 1).getCreatedTime() / 1000) - 1);


                    // Restores the position saved by saveScrollPosition under the same key and -2
                    // argument; the stored item id is a created time, not a post id.
                    TimelineState state = api.getTimelineState("FacebookNewsfeed", -2);
                    if (state != null) {

                        long pos = state.getItemId();
                        for (int i = 0; i < newsList.size(); i++) {
                            FacebookNewsModel model = newsList.get(i);
                            if (model.getCreatedTime() == pos) {
                                try {
                                    // The restore is best-effort: any failure to move the list is
                                    // ignored.
                                    getListView().setSelectionFromTop(i, state.getOffset());
                                } catch (Exception e) {
                                }
                                break;
                            }
                        }
                    }

                } else {
                    setListAdapter(null);
                    fetchContent();
                }
            }
        }
    }

    /**
     * Login panel and feed share one frame and are never shown together.
     */
    private void setLoginVisible(boolean visible) {
        if (visible) {
            loginView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);

        } else {
            if (loginView != null) {
                loginView.setVisibility(View.GONE);
            }
            if (contentView != null) {
                contentView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stacks the login panel and the base class's list view in one FrameLayout, both filling
        // it, so setLoginVisible only switches visibility.
        FrameLayout frame = new FrameLayout(getActivity());

        // Inflate the layout for this fragment
        View imageView = inflater.inflate(R.layout.fragment_facebook_login, null);
        TextView infoText = (TextView) imageView.findViewById(R.id.facebook_login_text);
        infoText.setTextColor(accountManager.getTextColor());
        setupViews();

        frame.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loginView = imageView;


        contentView = super.onCreateView(inflater, container, savedInstanceState);
        frame.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LoginButton authButton = (LoginButton) imageView.findViewById(R.id.authButton);
        // Binding the button to this fragment sends the login activity's result to this fragment's
        // onActivityResult, which passes it to the callback manager.
        authButton.setFragment(this);

        authButton.registerCallback(getCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            public void handleLoginResult(LoginResult loginResult) {
                Log.d("FacebookNewsfeedFrag", String.valueOf(loginResult != null));
                // Only a result with a token leads to a profile fetch; the feed itself reloads
                // through the access-token tracker when the token changes.
                if (loginResult != null && loginResult.getAccessToken() != null) {

                    FacebookLoginHelper.fetchFacebookProfile(loginResult.getAccessToken());

                }

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        });
        authButton.setReadPermissions(Arrays.asList(AdConfig.FACEBOOK_READ_PERMISSIONS));


        return frame;
    }

    private CallbackManager getCallbackManager() {
        return callbackManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback manager must exist before onCreateView registers the login callback on it.
        callbackManager = CallbackManager.Factory.create();

        // Every token change, including logout, re-runs loadNewsfeed so the view follows the login
        // state; the tracker is stopped in onDestroy.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken
                    currentAccessToken){
                onAccessTokenChanged(currentAccessToken, null);
            }
        };

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The string resource id doubles as the menu item id, and the lookup keeps a rebuilt menu
        // from getting a second "jump to top" item.
        if (menu.findItem(R.string.menu_jump_to_top) == null) {
            menu.add(Menu.NONE, R.string.menu_jump_to_top, 7, R.string.menu_jump_to_top);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Consumes the jump-to-top item only when a list view exists; every other item goes to the
        // base class.
        if (item.getItemId() == R.string.menu_jump_to_top) {
            if (getListView() != null) {
                getListView().setSelection(0);
                result = true;
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyTextResource(R.string.no_news_found);
    }

    @Override
    public void onImageLoaded(CachedImageView civ) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Must run on every result so the login button's callback receives Facebook login results.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Request code 1011 matches the one openPost uses, so a post returned from the single-post
        // screen is saved and the feed reloads.
        if (requestCode == 1011) {

            if (data != null) {
                FacebookNewsModel selectedItem = data.getParcelableExtra("EXTRA_FACEBOOK_POST");
                saveNewsModel(selectedItem);
            }
        }
    }

    @Override
    protected void handleItemClick(Object item) {
        if (item instanceof FacebookNewsModel) {
            FacebookNewsModel model = (FacebookNewsModel) item;
            selectedPostId = model.getId();
            openPost(model);

        }
    }

    @Override
    protected void handleItemLongClick(Object item) {
        if (item instanceof FacebookNewsModel) {
        }
    }


    /**
     * With no single_tweet_fragment container in the activity layout the post opens in its own
     * activity; otherwise it replaces the fragment in that pane.
     */
    private void openPost(final FacebookNewsModel model) {
        if (getActivity() != null) {
            if (getActivity().findViewById(R.id.single_tweet_fragment) == null) {
                Intent intent = new Intent(UberSocialApplication.getInstance().getApplicationContext(),
                        SingleFacebookViewActivity.class);
                intent.putExtra("EXTRA_FACEBOOK_POST",
                        model);

                startActivityForResult(intent, 1011);
            } else {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                FacebookSinglePostFragment fragment = new FacebookSinglePostFragment();

                transaction.replace(R.id.single_tweet_fragment, fragment);
                transaction.commit();
                // The model is handed over right after commit, so the new fragment is given its
                // post and this fragment before the transaction runs.
                fragment.setNewsFromFragment(this, model);
            }
        }

    }


    /**
     * With refresh true, limit and until are left out, so the newest posts come back and replace
     * the list; with false the cursor asks for the next older page, which is appended.
     */
    private void requestFeed(String request, final boolean refresh) {

        // The progress bar appears only when there is nothing on screen yet; a list that already
        // has posts keeps showing them during the load.
        if (getListAdapter() == null || getListAdapter().isEmpty()) {
            showProgressBar();
        }

        Bundle params = new Bundle();
        params.putString("paramRequestString", request);
        params.putString("summary", "true");

        if (!refresh) {
            if (!TextUtils.isEmpty(limit)) {
                params.putString("limit", limit);
            }
            if (!TextUtils.isEmpty(untilCursor)) {
                params.putString("until", untilCursor);
            }
        }

        getActivity();
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }


        if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {

            GraphRequest request2 = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/home");
            request2.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    LogHelper.logDebug("FacebookNewsfeedFrag", "got something from FB!!!!"+response.toString());
                }
            });

            loadTask = new FacebookRequestTask(FacebookNewsfeedFragment.this, "YOUR_FACEBOOK_APP_ID",
                    1, new FacebookRequestTask
                    .BooleanResultListener() {

                @Override
                public void onBooleanResult(Bundle bundle) {
                    // A bundle without the news list key is treated as a load with no result and
                    // shows the empty view.
                    if (bundle.containsKey("newsListResult")) {

                        final FacebookNewsAdapter adapter = (FacebookNewsAdapter) getListAdapter();

                        List<FacebookNewsModel> newsList = bundle.getParcelableArrayList
                                ("newsListResult");

                        if (newsList.isEmpty()) {
                            showEmptyView();
                        }
                        //update cursors for the next task
                        String newLimit = bundle.getString("limit");
                        // Missing limit or until values keep the previous cursor, so the next page
                        // request reuses it.
                        if (newLimit != null) {
                            limit = newLimit;
                        }
                        String newUntil = bundle.getString("until");
                        if (newUntil != null) {
                            untilCursor = newUntil;
                        }

                        // The cursors are updated before this check so they survive even if the
                        // fragment has lost its activity by the time the result arrives.
                        if (getActivity() == null) {
                            return;
                        }

                        // A refresh drops the cached posts and builds a new adapter; a paged load
                        // appends to the existing adapter, and is dropped from the list if there
                        // is none.
                        if (refresh) {
                            //clear the Facebook state
                            api.clearFacebookNews();

                            UberSocialApplication app = (UberSocialApplication) getActivity()
                                    .getApplication();

                            FacebookNewsAdapter newsAdapter = new FacebookNewsAdapter(getActivity
                                    (), newsList, app, FacebookNewsfeedFragment.this);
                            setListAdapter(newsAdapter);
                        } else if (adapter != null) {
                            adapter.addNews(newsList);
                        }
                        // Whichever branch ran, the fetched posts are stored so the next
                        // loadNewsfeed can show them without a network call.
                        api.saveFacebookNews(newsList);
                        AnalyticsTracker.trackEvent("facebook_integration", "news_loaded");
                        onLoadComplete();

                    } else {
                        showEmptyView();
                    }
                    hideProgressBar();
                }

                @Override
                public void onError(com.galvibex.net.api.facebook.FacebookException e) {
                    hideProgressBar();
                    onLoadComplete();

                    NetworkManager.sendNetworkError(FacebookNewsfeedFragment.this, e,
                            getActivity());
                    LogHelper.logError("FacebookNewsfeedFrag", "onDownloadingFailed reaason=" + e.getReason
                            () + " error=" + e);

                    // Error reason 5 falls back to loadNewsfeed, which re-checks the token and
                    // shows the cache or the login panel; any other reason shows the empty view.
                    if (e.getReason() == 5) {

                        loadNewsfeed();
                    } else {
                        showEmptyView();
                    }
                }
            });

            loadTask.execute(new Bundle[]{params});
        } else {
            // Without a valid token the feed falls back to loadNewsfeed, which shows the login
            // panel, and any request still running is cancelled.
            loadNewsfeed();

            if (loadTask != null && loadTask.getStatus() != AsyncTask
                    .Status.FINISHED) {
                loadTask.cancel(true);
            }
        }
    }

    /**
     * Stores a post edited elsewhere in the database and reloads the list from the cache.
     */
    public void saveNewsModel(FacebookNewsModel model) {
        UberSocialApplication.getInstance().getDatabase().saveFacebookPost(model);
        loadContent();

    }


    /**
     * Records the id of a visible post under "lastSeenPostId"; onDestroy resets it to an empty
     * string.
     */
    private void saveLastSeenPost() {
        FacebookNewsAdapter adapter = (FacebookNewsAdapter) getListAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // Index is the last visible position minus header and footer counts, and one more for a
        // loading footer, e.g. 12 - 1 - 0 - 1 = 10; values below zero become 0.
        int firstCompletelyVisibleItemIndex = getListView().getLastVisiblePosition() - getListView
                ().getHeaderViewsCount() - getListView().getFooterViewsCount();
        int totalItemCount = getListView().getCount();
        if (hasLoadingFooter()) {
            firstCompletelyVisibleItemIndex -= 1;
        }
        if (firstCompletelyVisibleItemIndex < 0) {
            firstCompletelyVisibleItemIndex = 0;
        } else if (firstCompletelyVisibleItemIndex > totalItemCount) {
            firstCompletelyVisibleItemIndex = totalItemCount - 1;
        }
        tweetService.putString("lastSeenPostId",
                adapter.getNews(firstCompletelyVisibleItemIndex).getId());
    }

    //=========================================================================
    // Lifecycle
    //=========================================================================

    @Override
    public void onResume() {
        super.onResume();

        // An expired token is treated like a token change, then loadContent runs, so in that case
        // loadNewsfeed runs twice.
        if (AccessToken.getCurrentAccessToken() != null && AccessToken
                .getCurrentAccessToken().isExpired()) {
            onAccessTokenChanged(AccessToken.getCurrentAccessToken(), null);
        }
        loadContent();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loadTask != null && loadTask.getStatus() != AsyncTask
                .Status.FINISHED) {
            loadTask.cancel(true);
        }
        // Cancels the load before saving, so a late response cannot change the list after the
        // position is recorded.
        saveLastSeenPost();
        LogHelper.logDebug("FacebookNewsfeedFrag", "onStop");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        accessTokenTracker.stopTracking();
        tweetService.putString("lastSeenPostId", "");

        LogHelper.logDebug("FacebookNewsfeedFrag", "onDestroy");
    }


    @Override
    protected void initListAdapter() {
    }

    @Override
    protected void loadContent() {
        loadNewsfeed();
    }

    /**
     * Both a forced fetch and a refresh request "me/feed" with refresh true, so only
     * onRefresh(true) pages backwards.
     */
    @Override
    public void fetchContent() {
        requestFeed("me/feed", true);
    }

    @Override
    public void onRefresh(boolean down) {
        super.onRefresh(down);

        if (down) {
            requestFeed("me/feed", false);
        } else {
            requestFeed("me/feed", true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogHelper.logDebug("FacebookNewsfeedFrag", "onSaveInstanceState");

    }

    private void onAccessTokenChanged(AccessToken sessionState, Exception exception) {
        LogHelper.logInfo("FacebookNewsfeedFrag","closed: "+(sessionState==null || sessionState.isExpired()));

        loadNewsfeed();
    }

    /**
     * Saves the first visible post's created time and its row's top offset, which is negative when
     * the row is partly scrolled off, for loadNewsfeed to restore with setSelectionFromTop.
     */
    protected void saveScrollPosition() {
        ListView listView = getListView();
        ListAdapter adapter = getListAdapter();
        int firstPos = listView.getFirstVisiblePosition();

        // Nothing is saved when the list is empty, so an earlier saved position is kept.
        if (adapter != null && adapter.getCount() > 0 && firstPos >= 0) {
            FacebookNewsModel firstInList = (FacebookNewsModel) adapter.getItem(firstPos);
            long tweetId = firstInList.getCreatedTime();
            int yPos = 0;
            View firstVisible = listView.getChildAt(0);
            if (firstVisible != null) {
                yPos = firstVisible.getTop();
                LogHelper.logDebug("FacebookNewsfeedFrag", "yPos = " + yPos);
            }
            api.saveTimelineState("FacebookNewsfeed", tweetId, 0, -2, yPos);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
    }


    @Override
    public void onUpdate() {
        super.onUpdate();
    }
}
