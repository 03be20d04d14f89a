/*
 * Shows one Twitter account's mention timeline: it reads stored mentions from the cached database
 * and fetches newer or older ones over the network. showContent fills the TweetAdapter from the
 * database; if nothing is stored and no update is running, it calls updateContent, whose
 * background task refreshes mentions and then calls showContent again. onRefresh either pages
 * older tweets through loadmoreTweetsOnBottom or calls updateContent, unless handleStreamingCheck
 * handles the refresh. A stream listener, registered in onCreate and removed in onDestroy, adds
 * live mentions for the current account on the UI thread.
 */
package com.lantator.fragments.uberbarfragments;

import android.os.Bundle;

import com.lantator.R;
import com.lantator.activity.UberSocialBaseActivity;
import com.lantator.async.AbsAsyncTask;
import com.lantator.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.lantator.helper.NotificationHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.twitter.streaming.SimpleTwitterStreamListener;
import com.lantator.net.api.twitter.streaming.TwitterStreamListener;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.ArrayList;
import java.util.List;

public class MentionsFragment extends BaseTweetTimelineWithAccountSelection {
    /**
     * Counter key passed to twApiPlus.resetCounter when the mention counters are cleared.
     */
    public static final String COUNTER_TAG = "MentionsTimeline";

    private static final String TAG = "MentionsFragment";

    public MentionsFragment() {

    }

    public MentionsFragment(TwitterAccount account) {
        this.account = account;
    }

    @Override
    public boolean canShowAll() {
        return true;
    }

    @Override
    protected boolean supportSaveTimeLinePosition() {
        return true;
    }

    @Override
    protected void setUpListAdapter() {
        // The adapter starts with no tweets; showContent and the stream listener fill it later.
        adapter = new TweetAdapter(getActivity(), null, true);
        adapter.setUnreadMarksEnabled(true);
        adapter.setmImageFetcher(mImageFetcher);

        setListAdapter(adapter);

    }

    @Override
    protected boolean isAutoRefreshSupported() {

        return true;
    }

    @Override
    public void onRefresh(boolean isAppending) {
        super.onRefresh(isAppending);
        // When handleStreamingCheck returns true, no network request is made for this refresh.
        if (handleStreamingCheck(isAppending))
            return;

        if (isAppending) {
            loadmoreTweetsOnBottom();
        }
        else {
            updateContent();
        }
    }

    @Override
    protected void showContent() {

        // ensureApplication may still leave application null, so the method stops here rather than
        // querying the cache.
        ensureApplication();
        if (application == null) {
            UCLogger.i(TAG, "::application context is null");
            return;
        }

        setEmptyText(R.string.no_mentions);

        // A null account or account id -1 uses the DBMentions query without an account id;
        // otherwise mentions are filtered by the account's id.
        if (account == null || account.getAccountId() == -1) {
            UCLogger.i(TAG, "showContent NULL");

            tweetlists = application.getCachedApi().DBMentions();
        }
        else {
            UCLogger.i(TAG, "showContent" + account.toString());

            tweetlists = application.getCachedApi().DBMentions(account.getAccountId());
        }

        UCLogger.i(TAG, "showContent showMentions Number: " + tweetlists.size());
        // An empty database with no update running starts a network fetch instead. The fetch's
        // completion calls showContent again to display what it stored.
        if (tweetlists.size() == 0 && !isUpdating) {
            updateContent();
            return;
        }
        ((TweetAdapter) getListAdapter()).setTweets(tweetlists);
        setStatusOfRefreshing(false);
        // Failures while restoring position or clearing notifications and counters are only
        // printed, and the finally block hides the progress bar either way.
        try {
            jump_to_timeline_position();
            NotificationHelper.clearNotification(getActivity(), new int[]{R.string.info_new_mentions});
            application.getPrefs().resetMentionCounters(getActivity());
            checkMessageIndicators();

            setEmptyText(R.string.no_mentions);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            hideProgressBar();
        }
    }

    @Override
    public void updateContent() {

        ensureApplication();
        if (application.getCachedApi().getTwitterApi().isRateLimited()) {
            NetworkManager.broadcastError(
                    this,
                    new Exception(application.getString(R.string.alert_rate_limit_title)),
                    getActivity());
        }
        // The refresh ends early when one is already running, the network is down, application is
        // null or the API is rate limited. The pull-to-refresh animation is still completed so the
        // list does not stay in its refreshing state.
        if (getStatusOfRefreshing() || !NetworkManager.getInstance().isNetworkAvailable()
                || application == null || application.getCachedApi().getTwitterApi().isRateLimited()) {
            getPullToRefreshListView().onRefreshComplete();
            return;
        }
        // Setting the flag before starting the task makes a second call return early until
        // showContent clears it.
        setStatusOfRefreshing(true);

        new AbsAsyncTask<MentionsFragment, Void, Void, String>(this) {

            @Override
            protected String doInBackground(Void... arg0) {

                try {
                    // An account with credentials is set on the API directly; otherwise the cache
                    // switches to the default account.
                    if (account != null && account.has_credentials()) {
                        application.getCachedApi().getTwitterApi().setAccount(account);
                    }
                    else {
                        application.getCachedApi().setAccountsByAccountId(
                                application.getCachedApi().getDefaultAccount().getAccountId());
                    }
                    application.getCachedApi().updateAllMentions(false, application.getPrefs(),
                            false, -1L);
                }
                catch (Exception e) {
                    NetworkManager.broadcastError(MentionsFragment.this, e, getActivity());
                    // The error string is returned, but onSafePostExecute ignores the result and
                    // always reloads from the database.
                    return e.toString();
                }
                return null;
            }

            @Override
            protected void onSafePostExecute(MentionsFragment owner, String result) {
                super.onSafePostExecute(owner, result);
                UCLogger.i(TAG, "onSafePostExecute");
                showEmptyViews();
                // The position is saved before showContent, which restores it through
                // jump_to_timeline_position, so new mentions do not move the reading position.
                saveTimelineposition(true);
                showContent();

                getPullToRefreshListView().onRefreshComplete();
            }

        }.execute();

    }

    /**
     * Fetches up to MAX_LOAD_MORE mentions older than getMaxId() and adds them to the adapter.
     */
    public void loadmoreTweetsOnBottom() {

        UCLogger.i(TAG, "loadmoreTweetsOnBottom");

        new AbsAsyncTask<MentionsFragment, Void, Void, List<Tweet>>(this) {
            @Override
            protected boolean needShowProgress() {
                // Paging from the bottom runs without the progress indicator.
                return false;
            }

            @Override
            protected List<Tweet> doInBackground(Void... arg0) {
                List<Tweet> mentionsouput;
                try {
                    if (account != null && account.has_credentials()) {
                        application.getCachedApi().getTwitterApi().setAccount(account);
                    }
                    else {
                        application.getCachedApi().setAccountsByAccountId(
                                application.getCachedApi().getDefaultAccount().getAccountId());
                    }

                    mentionsouput = application.getCachedApi().getMentionsBefore(
                            UberSocialBaseActivity.MAX_LOAD_MORE, getMaxId(),
                            prefs.isEnableTwitlongerAutoExpand());
                }
                catch (Exception e) {
                    if (getActivity() != null) {
                        NetworkManager.broadcastError(MentionsFragment.this, e, getActivity());
                    }
                    // A failed request yields an empty list, so the post-execute step adds nothing
                    // but still ends the refresh.
                    mentionsouput = new ArrayList<Tweet>(0);
                }
                return mentionsouput;
            }

            @Override
            protected void onSafePostExecute(MentionsFragment owner, List<Tweet> result) {
                super.onSafePostExecute(owner, result);

                saveTimelineposition(true);
                owner.getTweetAdapter().addThreadedList(result, false, true);
                owner.getTweetAdapter().notifyDataSetChanged();
                getPullToRefreshListView().onRefreshComplete();
                hideProgressBar();
            }

        }.execute();

    }

    @Override
    protected void resetMessageCounterForCurrentTimeline() {
        if (getActivity() == null)
            return;
        if (UberSocialPreferences.getMentionsCount(getActivity()) > 0) {
            prefs.resetMentionCounters(getActivity());
            twApiPlus.resetCounter(COUNTER_TAG);
            checkMessageIndicators();
        }
    }

    private TweetAdapter adapter;

    private TwitterStreamListener listener;

    private class LoadMentionsTaskParams {

        public LoadMentionsTaskParams(Long id, boolean isAppending) {
            this.id = id;
            this.isAppending = isAppending;
        }

        private Long id;

        private boolean isAppending;

        public Long getId() {
            return id;
        }

        public boolean isAppending() {
            return isAppending;
        }
    }

    @Override
    protected void onAccountChanged(TwitterAccount twitterAccount) {
        super.onAccountChanged(twitterAccount);
        // Nothing is reloaded while detached or before twApiPlus exists.
        if (twApiPlus == null || getActivity() == null) {
            return;
        }
        if (getListAdapter() != null) {
            // Clears the previous account's mentions before showContent loads the new account's.
            getTweetAdapter().clearWithNotify();
        }
        showContent();
    }

    @Override
    public int getUnreadItemsCount() {
        return getActivity() == null ? 0 : UberSocialPreferences.getMentionsCount(getActivity());
    }

    @Override
    protected String getSaveTimelinePositionTag() {
        // The tag is per account, so each account keeps its own position: account id 42 gives
        // "MentionsFragment42", and a null account gives "MentionsFragment".
        String ret;
        if (account == null) {
            UCLogger.i(TAG, "TPOS:: getSaveTimelinePositionTag account is NULL!!!!!!!!!!");
            ret = TAG;
        }
        else {
            UCLogger.i(TAG,
                    "TPOS:: getSaveTimelinePositionTag is: TAG: " + TAG
                            + String.valueOf(account.getAccountId()));
            ret = TAG + String.valueOf(account.getAccountId());
        }

        return ret;
    }

    @Override
    protected boolean isUnreadMarksEnabled() {
        // Unread marks are off only when the unread option is exactly "none".
        return !prefs.getUnreadOptions().equals("none");
    }

    @Override
    public void markAllTweetsRead() {
        UCLogger.i(TAG, "Marking all Tweets as read");
        if (getListAdapter() == null)
            return;
        // Only ids of tweets that were still unread go into the batch, but every Tweet item is
        // marked read locally before the batch is sent.
        ArrayList<Long> batchIds = new ArrayList<Long>();
        for (int i = 0, count = getListAdapter().getCount(); i < count; i++) {
            if (getListAdapter().getItem(i) instanceof Tweet) {
                Tweet t = (Tweet) getListAdapter().getItem(i);
                if (t != null) {
                    if (!t.isRead) {
                        batchIds.add(t.id);
                    }
                    t.isRead = true;
                }
            }
        }
        ((TweetAdapter) getListAdapter()).notifyDataSetChanged();
        twApiPlus.setTweetRead(batchIds);

    }

    @Override
    public String getCaption() {
        return uiInteractionListener.getTxt(R.string.activity_title_mentions).toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Stream callbacks are dropped when there is no account or the tweet belongs to another
        // account; only mentions are added.
        listener = new SimpleTwitterStreamListener() {

            @Override
            public void onNewTweet(Tweet newTweet) {
                super.onNewTweet(newTweet);
                UCLogger.d(TAG, "New tweet!!!!");
                if (account == null) {
                    UCLogger.e(TAG, "Account is null. Can't proceed with check.");
                    return;
                }

                if (newTweet.account_id != account.getAccountId()) {
                    UCLogger.d(TAG,
                            "wrong acount, doing nothing(TODO: should write to db and skip UI)");
                    return;
                }
                if (newTweet.isMention) {
                    final ArrayList<Tweet> toadd = new ArrayList<Tweet>();

                    toadd.add(newTweet);

                    // The adapter is changed inside runOnUiThread because Android list adapters
                    // must be updated on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getTweetAdapter().addThreadedList(toadd);
                            getTweetAdapter().notifyDataSetChanged();
                        }
                    });

                }
            }

            @Override
            public void streamingStarted(TwitterAccount streamOwner) {
                super.streamingStarted(streamOwner);
                // Pull-to-refresh is reconfigured when streaming starts or stops for the given
                // account.
                setupP2RForStreaming(true, streamOwner);
            }

            @Override
            public void streamingStopped(TwitterAccount streamOwner) {
                super.streamingStopped(streamOwner);
                setupP2RForStreaming(false, streamOwner);
            }
        };

        addListener(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops stream callbacks from reaching the destroyed fragment.
        removeListener(listener);
        listener = null;
    }
}
