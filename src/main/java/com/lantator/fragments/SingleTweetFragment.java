package com.lantator.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.dialog.TweetActionsDialog;
import com.lantator.fragments.base.BaseUberSocialFragment;
import com.lantator.helper.UCLogger;
import com.lantator.helper.util.TimeFormatUtils;
import com.lantator.model.twitter.Tweet;
import com.lantator.net.NetworkManager;
import com.lantator.ui.adapter.ConversationAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows one tweet with its time and source and, in conversation mode, the tweets it replies to,
 * newest first. A click on the tweet opens its actions. Hosts pass the tweet through updateTweet
 * or as the arguments EXTRA_TWEET / EXTRA_STATUS_ID / EXTRA_HIDE_DETAILS.
 */
public class SingleTweetFragment extends BaseUberSocialFragment {

    private static final String TAG = "SingleTweetFragment";

    /**
     * Hides the time and source line above the tweet.
     */
    public boolean hideDetails;

    private Tweet currentStatus;

    /**
     * When above 0, the tweet is read fresh from the server by this id.
     */
    private long statusId = -1;

    private boolean conversationMode;

    private boolean isBlocked;

    private ConversationAdapter adapter;

    private TextView detailsView;

    public SingleTweetFragment() {
        super();
        this.setRetainInstance(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (currentStatus == null)
                currentStatus = (Tweet) args.getParcelable("EXTRA_TWEET");
            statusId = args.getLong("EXTRA_STATUS_ID", -1);
            hideDetails = hideDetails || args.getBoolean("EXTRA_HIDE_DETAILS");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        detailsView = new TextView(getActivity());
        detailsView.setPadding(10, 10, 10, 10);
        // The header goes in before the adapter, as older ListViews require.
        getListView().addHeaderView(detailsView, null, false);
        adapter = new ConversationAdapter(getActivity(), currentStatus, true);
        adapter.setmImageFetcher(mImageFetcher);
        setListAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showContent();
    }

    @Override
    protected void handleColorThemeing() {
        super.handleColorThemeing();
        detailsView.setTextColor(theme.getSmallTextColor());
    }

    public void updateTweet(Tweet tweet) {
        currentStatus = tweet;
        // Before the view exists, onActivityCreated shows the tweet.
        if (adapter != null) {
            showContent();
        }
    }

    public void enableConversationViewMode() {
        conversationMode = true;
    }

    public boolean isUserBlocked() {
        return isBlocked;
    }

    public boolean isUserMe() {
        return currentStatus != null && twApiPlus.isMyUserId(currentStatus.sender_id);
    }

    public void blockuser(String screenName, long id) {
        theme.playMuteSound(getActivity());
        changeBlock(screenName, true);
    }

    public void unblockuser(String screenName, long id) {
        changeBlock(screenName, false);
    }

    @Override
    public void updateContent() {
        showContent();
    }

    @Override
    protected void showContent() {
        if (currentStatus != null) {
            adapter.setTweets(Collections.singletonList(currentStatus));
            showDetails();
        }
        if (currentStatus != null || statusId > 0) {
            loadTweets();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (currentStatus != null && l.getItemAtPosition(position) == currentStatus) {
            new TweetActionsDialog(this, currentStatus, uiInteractionListener).show();
        }
    }

    private void showDetails() {
        detailsView.setText(TimeFormatUtils.getCreatedAsTimestamp(currentStatus.getCreatedAt()) + " "
                + getText(R.string.tweet_label_from) + " " + currentStatus.source);
        detailsView.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the tweet (by its id from the server), in conversation mode the tweets
     * it replies to, and whether its author is blocked.
     */
    private void loadTweets() {
        final Tweet given = currentStatus;
        final long id = statusId;
        AsyncTask<Void, Void, List<Tweet>> task = new AsyncTask<Void, Void, List<Tweet>>() {

            @Override
            protected List<Tweet> doInBackground(Void... params) {
                List<Tweet> tweets = new ArrayList<Tweet>();
                try {
                    // A handed-over tweet is read again too, so that it holds its author.
                    Tweet tweet = twApiPlus.getTwitterApi().getTweet(id > 0 ? id : given.id);
                    tweets.add(tweet);
                    if (!twApiPlus.isMyUserId(tweet.sender_id)) {
                        isBlocked = twApiPlus.getTwitterApi().isBlocked(String.valueOf(tweet.sender_id), tweet.user_screenname);
                    }
                    while (conversationMode && tweet.in_reply_to_status_id > 0) {
                        Tweet parent = twApiPlus.getTweet(tweet.in_reply_to_status_id);
                        tweet = parent != null ? parent : twApiPlus.getTwitterApi().getTweet(tweet.in_reply_to_status_id);
                        tweets.add(tweet);
                    }
                } catch (Exception e) {
                    // What was read before the failure is still shown.
                    UCLogger.e(TAG, "loading tweet failed", e);
                    NetworkManager.broadcastError(SingleTweetFragment.this, e, getActivity());
                }
                return tweets;
            }

            @Override
            protected void onPostExecute(List<Tweet> tweets) {
                if (getActivity() == null || tweets.isEmpty()) {
                    return;
                }
                currentStatus = tweets.get(0);
                adapter.setTweets(tweets);
                showDetails();
            }
        };
        getAsyncTaskManager().manageAsynkTask(task);
        task.execute();
    }

    private void changeBlock(final String screenName, final boolean block) {
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {

            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    if (block) {
                        twApiPlus.getTwitterApi().blockUser(screenName);
                        // Cached tweets of the user go only after the block succeeded.
                        twApiPlus.removeAllTweetsByUsername(screenName);
                    } else {
                        twApiPlus.getTwitterApi().unblockUser(screenName);
                    }
                } catch (Exception e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception e) {
                if (e != null) {
                    NetworkManager.broadcastError(SingleTweetFragment.this, e, getActivity());
                } else {
                    isBlocked = block;
                    if (getActivity() != null) {
                        showToast(getText(block ? R.string.info_user_blocked_1 : R.string.info_user_unblocked_1) + " " + screenName
                                + " " + getText(block ? R.string.info_user_blocked_2 : R.string.info_user_unblocked_2));
                    }
                }
            }
        };
        task.execute();
    }
}
