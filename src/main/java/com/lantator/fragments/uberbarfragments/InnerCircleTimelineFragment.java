/*
 * Shows the inner circle timeline, which is tweets and direct messages from a chosen set of users,
 * read from the database after optional network updates. setUpListAdapter creates the adapter and
 * starts initFollowers, which loads the circle's users. setFollowersIds toggles the info overlay
 * and, when the set is non-empty, triggers onRefresh. onRefresh packs adapter ids and the user
 * list into LoadMoreParameters for TimelineAsyncTask, which updates and reads tweets and then
 * messages, trying each step up to twice. Opening the management screen sets needUpdate, so
 * onResume rebuilds the circle tweets and the adapter.
 */
package com.lantator.fragments.uberbarfragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.activity.InnerCircleManagementActivity;
import com.lantator.async.AbsAsyncTask;
import com.lantator.async.LoadMoreResult;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.base.BaseTweetTimelineFragment;
import com.lantator.fragments.resulttype.LoadTimelineResults;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.NetworkManager;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InnerCircleTimelineFragment extends BaseTweetTimelineFragment {

    /**
     * Set by the pull-down gesture and consumed by the background task. Only a pull-down makes a
     * non-appending load update all messages from the network; other refreshes only reread the
     * database.
     */
    private boolean isPullDown;

    private static final int MENU_MANAGE_ID = 102;

    /**
     * Taken from the last loaded result and used as the tweet cursor when appending. It is 0 until
     * the first load completes.
     */
    private long lastTweetId;

    private long lastDMId;

    /**
     * Null until initFollowers finishes. An empty list means the circle has no members, and the
     * info overlay is shown.
     */
    private List<User> followersIds;

    /**
     * Set when the management screen opens, so the next onResume recomputes the circle tweets and
     * reloads the adapter.
     */
    private boolean needUpdate = false;

    private Button mInfoButton;

    private View mInfoView;

    private View mListLayoutView;

    public InnerCircleTimelineFragment() {
        // The retained instance keeps the cursors, the follower list and needUpdate across
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base list view and the info overlay are stacked in a FrameLayout. The overlay is
        // added later, so it draws above the list, and it starts hidden.
        FrameLayout root = new FrameLayout(getActivity());

        mListLayoutView = super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(mListLayoutView, params);
        mInfoView = inflater.inflate(R.layout.inner_circle_info, null);
        mInfoView.setVisibility(View.GONE);
        mInfoButton = (Button) mInfoView.findViewById(R.id.inner_circle_info_btn);

        mEmptyView = (TextView) mListLayoutView.findViewById(R.id.empty);
        root.addView(mInfoView, params);
        setHasOptionsMenu(true);
        initListeners();
        // The theme color is applied only when an application context is available.
        if (ensureApplicationContext()) {
            mEmptyView.setTextColor(application.getUberSocialTheme().getSmallTextColor());
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needUpdate) {
            twApiPlus.UpdateInnerCircleTweets();
            setUpListAdapter();
            needUpdate = false;
        }
        // showContent is empty here, so content appears only through the asynchronous loads.
        showContent();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_MANAGE_ID, Menu.NONE, getString(R.string.manage_inner_circle_title)).setIcon
                (android.R.drawable.ic_menu_add);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case MENU_MANAGE_ID:
                openManagementActivity();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    @Override
    protected void setUpListAdapter() {
        TweetAdapter adapter = new TweetAdapter(getActivity(), null, true);
        adapter.setmImageFetcher(mImageFetcher);
        setListAdapter(adapter);
        // Each adapter setup reloads the circle users, which in turn starts a refresh when any
        // exist.
        initFollowers();
    }

    @Override
    protected void showContent() {

    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    private boolean mergeDMIntoInnerCircle() {
        // Always true, so onRefresh fills the message cursor whenever the adapter exists.
        return true;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        super.onPullDownToRefresh(refreshView);

        // The flag must be set before onRefresh so the task sees it.
        isPullDown = true;
        onRefresh(false);
    }

    @Override
    public void onRefresh(boolean isAppending) {
        super.onRefresh(isAppending);

        // If the adapter is null, all three cursors stay null.
        Long tweetId = null;
        Long dmId = null;
        Long mentionsId = null;

        TweetAdapter adapter = getTweetAdapter();
        if (adapter != null) {
            if (isAppending) {
                // Appending uses the stored cursors rather than the adapter's oldest items, with
                // mentions as the exception.
                tweetId = lastTweetId;
                mentionsId = adapter.getOldestId(Tweet.class, true);
                if (mergeDMIntoInnerCircle()) {
                    dmId = lastDMId;
                }
            } else {
                tweetId = adapter.getNewestId();
                mentionsId = adapter.getNewestId(Tweet.class, true);
                if (mergeDMIntoInnerCircle()) {
                    dmId = adapter.getNewestId(DirectMessage.class);
                }
            }
        }

        // The user list is passed by reference and may still be null if initFollowers has not
        // finished.
        LoadMoreParameters params = new LoadMoreParameters(isAppending, tweetId, dmId, mentionsId, followersIds,
                mergeDMIntoInnerCircle());
        new TimelineAsyncTask(this).execute(params);
    }

    /**
     * The list must be non-null, and onCreateView must have run so that mInfoView exists. An empty
     * list shows the overlay and clears the empty text.
     */
    public void setFollowersIds(List<User> followersIds) {
        this.followersIds = followersIds;
        if (this.followersIds.isEmpty()) {
            mInfoView.setVisibility(View.VISIBLE);
            setEmptyText(null);
        } else {
            mInfoView.setVisibility(View.GONE);
            setEmptyText(R.string.no_results_in_inner_circle);
        }
    }

    private class LoadMoreParameters {

        boolean isAppending;
        Long tweetId;
        Long dmId;
        List<User> users;
        Long mentionId;
        boolean isMergeDM;

        public LoadMoreParameters(boolean isAppending, Long id, Long dmId, Long mentionId, List<User> users,
                boolean isMergeDM) {
            this.isAppending = isAppending;
            this.tweetId = id;
            this.dmId = dmId;
            this.mentionId = mentionId;
            this.users = users;
            this.isMergeDM = isMergeDM;

        }
    }

    private void initListeners() {
        // The overlay is hidden right away, and onResume later reloads with the updated circle.
        mInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openManagementActivity();
                mInfoView.setVisibility(View.GONE);
            }
        });
    }

    private void openManagementActivity() {
        // The flag is set before the activity starts, so the following onResume triggers the
        // rebuild.
        needUpdate = true;
        Intent intent = new Intent(getActivity(), InnerCircleManagementActivity.class);
        startActivity(intent);
    }

    private class TimelineAsyncTask extends
            AbsAsyncTask<InnerCircleTimelineFragment, LoadMoreParameters, Void, LoadTimelineResults> {

        /**
         * Kept so onSafePostExecute knows whether the load was appending.
         */
        LoadMoreParameters param;

        public TimelineAsyncTask(InnerCircleTimelineFragment owner) {
            super(owner);
        }

        @Override
        protected LoadTimelineResults doInBackground(LoadMoreParameters... params) {
            param = params[0];
            InnerCircleTimelineFragment fragment = owner.get();
            TwitterApiPlus twApiPlusI = fragment.twApiPlus;
            // The filter combines the circle's users with the user ids of every signed-in account.
            ArrayList<Long> accountsUsersIds = new ArrayList<Long>();
            for (TwitterAccount account : twApiPlusI.getAccounts()) {
                accountsUsersIds.add(account.getUser_id());
            }

            LoadTimelineResults results = new LoadTimelineResults(new LoadTimelineResults.InnerCircleFilter(param.users,
                    accountsUsersIds));

            // Each loop runs at most twice: the counter goes 1 to 2, and it repeats only if the
            // result is empty, then stops at 3.
            int replayNumber = 1;

            // up to two attempts until tweets are loaded
            do {
                try {
                    List<Tweet> moreTweets;
                    if (param.isAppending) {
                        // Appending asks for 200 more tweets to be loaded. Non-appending loads hit
                        // the network only after a pull-down, and both then reread the full inner
                        // circle timeline with -1 bounds.
                        twApiPlusI.loadMoreTweets(prefs, 200);
                    } else {
                        if (isPullDown) {
                            isPullDown = false;
                            twApiPlusI.updateAllMessages(false, prefs, false, -1, getSaveTimelinePositionTag());
                        }
                    }
                    moreTweets = twApiPlusI.DBgetTimelineInnerCircle(-1, -1);
                    results.setTweets(new LoadMoreResult<List<Tweet>>(moreTweets), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    NetworkManager.broadcastError(owner.get(), e, owner.get().getActivity());
                    results.setTweets(new LoadMoreResult<List<Tweet>>(e));
                }
                replayNumber++;
            } while (replayNumber != 3 && !results.isTweetsNotEmpty());

            replayNumber = 1;
            do {
                try {

                    // A non-null message cursor means the adapter existed. Appending requests 200
                    // older messages using the cursor as both bounds, and refreshing updates
                    // everything since the last check stored in preferences.
                    if (param.dmId != null) {
                        if (param.isAppending) {
                            twApiPlus.UpdateDirectMessages(param.dmId, param.dmId, true, 200);
                        } else {
                            final long lastCheck = prefs.getLastDirectMessageCheck(db);
                            twApiPlusI.UpdateAllDirectMessages(lastCheck);
                        }
                    } else if (param.isMergeDM) {
                        application.getCachedApi().DBgetDirectMessagesInnerCircleSinceId(results.getLastTweetId());
                    }
                    List<DirectMessage> directMessages;

                    // Messages are read starting from the last tweet id of this result.
                    directMessages = application.getCachedApi().DBgetDirectMessagesInnerCircleSinceId
                            (results.getLastTweetId());
                    if (directMessages == null) {
                        // A null read becomes an empty list, so a successful result always carries
                        // a list.
                        directMessages = Collections.emptyList();
                    }
                    results.setDirectMessages(new LoadMoreResult<List<DirectMessage>>(directMessages), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    NetworkManager.broadcastError(owner.get(), e, owner.get().getActivity());
                    // The failure is stored in the result, so onSafePostExecute can tell it apart
                    // from an empty success.
                    results.setDirectMessages(new LoadMoreResult<List<DirectMessage>>(e));
                }
                replayNumber++;
            } while (replayNumber != 3 && !results.isDirectMessagesNotEmpty());

            return results;
        }

        @Override
        protected void onSafePostExecute(InnerCircleTimelineFragment owner, LoadTimelineResults result) {
            super.onSafePostExecute(owner, result);

            owner.getPullToRefreshListView().onRefreshComplete();
            // The adapter is emptied whenever tweets load. Each such result therefore rebuilds the
            // whole list from the database read, in either direction.
            if (result.existResult() && result.getTweets().isSuccess()) {
                owner.getTweetAdapter().clear();
            }

            if (result.existResult()) {
                if (result.getTweets().isSuccess()) {
                    if (!param.isAppending) {
                        owner.getTweetAdapter().clear();
                    }
                    List<Tweet> tweets = result.getTweets().result;
                    Log.e(getClass().getName(), "RESULT COUNT: " + tweets.size());
                    owner.getTweetAdapter().addThreadedList(tweets, false, true);
                    owner.lastTweetId = result.getLastTweetId();
                }
                // Messages are added after the tweets, and their last id becomes the next append
                // cursor.
                if (result.getDirectMessages().isSuccess()) {
                    List<DirectMessage> directMessages = result.getDirectMessages().result;
                    owner.getTweetAdapter().addThreadedList(directMessages, false, true);
                    owner.lastDMId = result.getLastDMId();
                }

            } else {
                // The empty views are shown only when the circle has members, because an empty
                // circle already shows the info overlay.
                if (owner.getFollowers() != null && !owner.getFollowers().isEmpty()) {
                    owner.showEmptyViews();
                }
            }

            owner.getTweetAdapter().notifyDataSetChanged();
        }

        @Override
        protected boolean needShowProgress() {
            // The progress indicator is shown only for a first load, when the adapter is empty and
            // the circle has members.
            return owner.get() != null && isAdapterEmpty(owner.get().getTweetAdapter()) && owner.get().getFollowers()
                    != null && !owner.get().getFollowers().isEmpty();
        }
    }

    /**
     * The circle users are read from the database off the UI thread. The result must be non-null,
     * because setFollowersIds and the size check both dereference it.
     */
    private void initFollowers() {
        new AbsAsyncTask<InnerCircleTimelineFragment, Void, Void, List<User>>(this) {

            @Override
            protected List<User> doInBackground(Void... params) {

                return UberSocialApplication.getApp().getCachedApi().dbGetFromCircleFollowersIds();
            }

            @Override
            protected void onSafePostExecute(InnerCircleTimelineFragment owner, List<User> result) {
                super.onSafePostExecute(owner, result);
                owner.setFollowersIds(result);
                if (result.size() > 0) {
                    owner.onRefresh(false);
                }
            }

        }.execute();
    }

    @Override
    protected void resetMessageCounterForCurrentTimeline() {
        // The stored count is reset only when it is positive, and the indicators are refreshed
        // afterward.
        if (getActivity() != null && UberSocialPreferences.getInnerCircleCount(getActivity()) > 0) {
            prefs.resetInnerCircleCount(getActivity());
            checkMessageIndicators();
        }
    }

    @Override
    public int getUnreadItemsCount() {
        // Reports 0 when detached, because the count needs an activity context.
        return getActivity() == null ? 0 : UberSocialPreferences.getInnerCircleCount(getActivity());
    }

    @Override
    public String getCaption() {
        return uiInteractionListener.getTxt(R.string.inner_circle_header).toString();
    }

    public List<User> getFollowers() {
        return followersIds;
    }

    @Override
    protected boolean isUnreadMarksEnabled() {
        return false;
    }
}
