/*
 * Shows the home timeline for one selected account or for all accounts together, building the list
 * from the local database and fetching newer or older tweets in background tasks. showContent
 * reads stored rows, adds placeholder rows for stored gaps and, when the merge preference is on,
 * inserts direct messages by creation time. updateContentonTop fetches newer items and then calls
 * showContent, while loadmoreTweetsOnBottom and loadmoreTweetsGap add older tweets straight into
 * the adapter. A streaming listener stores pushed tweets and shows those of the current account,
 * and two broadcast receivers react to a mute action and an update-timeline action. The isUpdating
 * flag blocks a second top refresh while one runs, and the shared task field lets an account
 * change cancel the running load before reloading.
 */
package com.lantator.fragments.uberbarfragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.UberSocialApplication;
import com.lantator.activity.UberSocialBaseActivity;
import com.lantator.async.AbsAsyncTask;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.lantator.fragments.base.TimelineGap;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.Gap;
import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.streaming.SimpleTwitterStreamListener;
import com.lantator.net.api.twitter.streaming.TwitterStreamListener;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Home timeline fragment showing the tweets of the selected account,
 * optionally merged with direct messages.
 */
public class HomeTimelineFragment extends BaseTweetTimelineWithAccountSelection {
    
    /**
     * Log tag used by most log calls here; it is also the prefix of the saved timeline position
     * tag.
     */
    private static final String TAG="HomeTimeline";

    protected static final int MENU_ITEM_MARK_TWEETS_READ = 1126;
    public static final int REQUEST_ASK_TO_FOLLOW = 2121;

    private AccountChangedType accountChanged = AccountChangedType.NONE;
    
    /**
     * The action is the package name plus ".MUTE", for example
     * "com.lantator.fragments.uberbarfragments.MUTE".
     */
    public static final String MUTE_BRODCAST_RECEIVER = HomeTimelineFragment.class.getPackage().getName() + ".MUTE";
    /**
     * Filled by getDMsToShow in showContent and read by mergeTimeline, so merging relies on
     * showContent having run at least once.
     */
    private ArrayList<DirectMessage> directMessages;
    /**
     * Created in onCreate and registered with addListener; onDestroy removes it and drops the
     * reference.
     */
    private TwitterStreamListener listener;
    /**
     * Key passed to twApiPlus.resetCounter when this timeline's unread counters are cleared.
     */
    public static final String COUNTER_TAG = "HomeTimeline";
    
    public enum AccountChangedType {
        TO_ANOTHER, TO_MERGED_VIEW, NONE;
    }
    
    private static class LoadMoreSettings {

        AccountChangedType accountType;

        boolean isAppending;

        Long id;

        Long directMessageId;

        boolean isMergeDM;
        
        public LoadMoreSettings(AccountChangedType type, boolean isAppending,
                Long id, Long directMessageId, boolean isMergeDM) {
            super();
            accountType = type;
            this.isAppending = isAppending;
            this.id = id;
            this.directMessageId = directMessageId;
            this.isMergeDM = isMergeDM;
        }
        
    }
    
    /**
     * Every instance enables its options menu, including those built through the account
     * constructor.
     */
    public HomeTimelineFragment() {
    	setHasOptionsMenu(true);
    }
    
    /**
     * Presets the account, so showContent uses it instead of asking the account spinner.
     */
    public HomeTimelineFragment(TwitterAccount account) {
    	this();
    	this.account=account;
    }

    /**
     * Registers both receivers on attach; onDetach unregisters the same two objects, so each
     * attach is paired with one detach.
     */
    @Override
    public void onAttach(Activity activity) {
     super.onAttach(activity);
     
     // The mute receiver goes through the activity, while the timeline-update receiver goes
     // through LocalBroadcastManager, so each is unregistered through the same route.
     activity.registerReceiver(muteBroadcastReceiver, new IntentFilter(MUTE_BRODCAST_RECEIVER));
     LocalBroadcastManager.getInstance(
             getActivity()).registerReceiver(updateReceiver,
                     new IntentFilter(GalvibexClient.UBERSOCIAL_UPDATE_TIMELINE));
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(muteBroadcastReceiver);
        LocalBroadcastManager.getInstance(
                getActivity()).unregisterReceiver(updateReceiver);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_tweets);
    }
    
    @Override
    public boolean canShowAll() {
        return true;
    }
    
    @Override
    protected boolean supportSaveTimeLinePosition() {
        return true;
    }
    
    /**
     * The adapter starts with a null list; showContent fills it through setTweets.
     */
    @Override
    protected void setUpListAdapter() {
        TweetAdapter tweetAdapter = new TweetAdapter(getActivity(), null, true);
        tweetAdapter.setUnreadMarksEnabled(true);
        tweetAdapter.setmImageFetcher(mImageFetcher);
        setListAdapter(tweetAdapter);
    }
    
    public void onResume() {
        super.onResume();
    	UCLogger.i("HomeTimeline", "::onResume");
    }

    // appending loads older tweets at the bottom, otherwise newer ones at the top
    public void onRefresh(boolean isAppending) {
    	UCLogger.i("HomeTimeline", "::onRefresh");
        // A refresh reaches the loaders only when handleStreamingCheck returns false.
        if (!handleStreamingCheck(isAppending)) {
            if (isAppending) {
                loadmoreTweetsOnBottom();
            } else {
                updateContentonTop();
            }
        }

    }

    /**
     * Loads one page of older tweets and adds it to the adapter without a progress indicator; it
     * does not check or set isUpdating.
     */
    public void loadmoreTweetsOnBottom() {
        task = new AbsAsyncTask<HomeTimelineFragment,Void,Void,List<Tweet>>(this){

            @Override
            protected boolean needShowProgress() {
                return false;
            }

            @Override
            protected List<Tweet> doInBackground(Void... params) {
                List<Tweet> tweets = null;
                try {
                	// The API account is set before the request so it runs with the selected
                	// account.
                	if (account!=null) application.getCachedApi().getTwitterApi().setAccount(account);
                	// An account id of -1 takes the cached multi-account load-more path; any other
                	// account asks for up to MAX_LOAD_MORE tweets older than getMaxId().
                	if (account!=null &&account.getAccountId()==-1)
                		tweets = application.getCachedApi().loadMoreTweets(prefs);
                	else
                		tweets = application.getCachedApi().getUserTimelineBefore(account.getUsername(),UberSocialBaseActivity.MAX_LOAD_MORE,getMaxId(),prefs.isEnableTwitlongerAutoExpand());

                	// Direct messages are merged into the fetched page on the background thread,
                	// using the messages loaded by the last showContent.
                	if(application.getPrefs().isMergeDmIntoTimeline())
                        mergeTimeline(tweets, true);
                } catch (Exception e) {
                	// A failure is broadcast as an error and the result becomes null, so the
                	// post-execute step adds nothing.
                	NetworkManager.broadcastError(HomeTimelineFragment.this,e,getActivity());
                	tweets = null;
                }
                return tweets;
            }
            
            @Override
            protected void onSafePostExecute(HomeTimelineFragment owner, List<Tweet> result) {
                super.onSafePostExecute(owner, result);
                if (result != null) {
                    // The list position is saved before the new rows are added, so it can be
                    // restored after the list grows.
                    saveTimelineposition(true);
                    owner.getTweetAdapter().addThreadedList(result,false,true);
                    owner.getTweetAdapter().notifyDataSetChanged();
                }
                // Runs for both success and failure, so the pull-to-refresh spinner always stops.
                getPullToRefreshListView().onRefreshComplete();
            }
            
            // On cancel the spinner and progress bar are cleared and isUpdating is reset, so a
            // later top refresh is not blocked.
            @Override
            protected void onSafeCancell(HomeTimelineFragment owner) {
                super.onSafeCancell(owner);                
                hideProgressBar();
                getPullToRefreshListView().onRefreshComplete();
                isUpdating = false;
            }
            
        };
        task.execute();
    }

    /*
     * cancel of existing tasks, in order to prevent unnecessary api calls
     */
    
    private void cancelPotentialTask() {
        // Cancelling with interruption and dropping the reference lets a new load start at once;
        // isUpdating is cleared even when no task exists.
        UCLogger.i(TAG, "Cancelling task to prevent unnecessary update");
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        isUpdating = false;

    }
    
    protected boolean isAutoRefreshSupported() {
        return true;
    }

    
    /**
     * Fetches newer items for the selected account, or for all accounts, then rebuilds the list
     * through showContent.
     */
    public void updateContentonTop() {
    	UCLogger.i(TAG, "updating....");
        // The update time is recorded before the guards below, so it changes even when no request
        // is made.
        lastUpdateTime = System.currentTimeMillis();

        // when activity recreated, recreate the service too
        ensureApplication();
        // Nothing is fetched without an application object or with no stored accounts.
        if (application == null
                || TwitterAccount.getAccounts(application.getCachedApi().getDB()).size() == 0) {
            return;
        }

        // A running top refresh blocks a new one only while both the flag is set and a task
        // reference exists; cancelPotentialTask clears both.
        if (isUpdating && task !=null) {
            UCLogger
                    .i(TAG, "Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
            return;
        }
        // Set before the task starts, so showContent returns early until the task clears it.
        isUpdating = true;
        task = new AbsAsyncTask<HomeTimelineFragment,Void,Void,List<Tweet>>(this){

            @Override
            protected boolean needShowProgress() {
                return false;
            }

            // Set in the background step and read in the post-execute step; it stays false when
            // the request throws.
            boolean invalidate;
            
            @Override
            protected List<Tweet> doInBackground(Void... params) {
                try {
                    // invalidate_shown_tweets gets its value from the fetched count further down;
                    // invalidate_shown_directs starts false.
                    boolean invalidate_shown_tweets, invalidate_shown_directs = false;

                    // With merging enabled, direct messages are fetched only when the list already
                    // holds items, and any new message forces a redraw.
                    if(application.getPrefs().isMergeDmIntoTimeline())
                      {
                        if(firstTimeDirectsShow)
                        {
                            invalidate_shown_directs = true;
                            firstTimeDirectsShow = false;
                        }
                        else
                        {
                            if(tweetlists.size() > 0) {
                                List<DirectMessage> directs =
                                application.getCachedApi().UpdateAllDirectMessages(
                                        application.getPrefs().getLastDirectMessageCheck(
                                                application.getCachedApi().getDB()));
                                
                                if(directs.size() > 0)
                                    invalidate_shown_directs = true;
                                else
                                    invalidate_shown_directs = false;
                            }
                        }
                        
                    }
                    List<Tweet> tweets;

                    // A user id of -1 marks the all-accounts selection, which takes the merged
                    // branch.
                    if(account != null && account.getUser_id() !=-1)
                    {
                        // get messages for this account
                        twApiPlus.getTwitterApi().setAccount(account);
                        
                        // when we already have data, we update status from latest known,
                        //   otherwise all available statuses are loaded
                        long lastUpdateId = getTweetAdapter().getCount() > 0 ? getTweetAdapter()
                                .getTweets().get(0)
                                .getId()
                                : 0;
                        // lastUpdateId is the id of the first adapter row, or 0 for an empty
                        // adapter, so an empty timeline asks for all available statuses.
                        tweets = twApiPlus.UpdateMessages(false, account.getUser_id(), lastUpdateId,
                                account.getUsername(),prefs.isEnableTwitlongerAutoExpand(),false,getSaveTimelinePositionTag());
                    } else {
                        // merges messages from all existing accounts
                        tweets= application
                                .getCachedApi().updateAllMessages(false,application.getPrefs(),false,-1,getSaveTimelinePositionTag());
                    }
                    
                    // Any newly fetched tweet forces a redraw.
                    invalidate_shown_tweets = (tweets.size() > 0);

                    
                    UCLogger.i(TAG, "Rate Limit Status: max:"
                            +TwitterApiWrapper.server_rate_max
                            +" remaining: "+TwitterApiWrapper.server_rate_limit
                            +" reset: "+TwitterApiWrapper.server_rate_reset*1000L);

                    // Cleared here, before the post-execute step, because showContent returns at
                    // once while isUpdating is true.
                    isUpdating = false;
                    
                    // invalidate screen with tweet if shown and either tweets or directs are updated
                    // or we have no tweets to show and there are some available
                    invalidate = invalidate_shown_tweets
                               || invalidate_shown_directs
                               || ((tweetlists == null || tweetlists.size() == 0));
                } catch (Exception e) {
                	// Errors are broadcast; invalidate keeps its false default, so the screen is
                	// not rebuilt.
                	NetworkManager.broadcastError(HomeTimelineFragment.this,e,HomeTimelineFragment.this.getActivity());
                }
                // The result is always null; the post-execute step reads the invalidate field
                // instead.
                return null;
            }
            
            @Override
            protected void onSafePostExecute(HomeTimelineFragment owner, List<Tweet> result) {
                super.onSafePostExecute(owner, result);
                UCLogger.i(TAG,"TPOS ::onSafePostExecute+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                /*
                 * invalidate our views if activity is visible
                 */
                if (getActivity() != null) {
                    hideProgressBar();

                    // showContent is called only when invalidate is true; otherwise the current
                    // rows stay as they are.
                    if (invalidate) {
                    	UCLogger.i(TAG, "TPOS Show Tweets from ::invalidate_shown_tweets");
                        saveTimelineposition(true);
                        no_user_scroll_interaction = true;
                        showContent();
                    } else {
                    	UCLogger.i(TAG, "TPOS nothing changed thru update");
                    }
                    // Cleared again here because the error path in the background step never
                    // reaches the earlier reset.
                    isUpdating = false;
                    showEmptyViews();                    
                    checkMessageIndicators();
                    getPullToRefreshListView().onRefreshComplete();
                    
                    // The static firstRun flag is cleared before the extra task starts, so
                    // mentions are fetched once per process on the first completed refresh.
                    if (GalvibexClient.firstRun) {
                        GalvibexClient.firstRun = false;
                        new AbsAsyncTask<HomeTimelineFragment,Void,Void,List<Tweet>>(HomeTimelineFragment.this){

                            @Override
                            protected boolean needShowProgress() {
                                return false;
                            }

                            @Override
                            protected List<Tweet> doInBackground(Void... arg0) {
                                try {
                                    // Mention errors are printed and dropped; nothing reaches the
                                    // UI from this task.
                                    application
                                            .getCachedApi()
                                            .updateAllMentions(true,application.getPrefs(),false,-1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                        }.execute();
                    }
                }
            }
            
            // Cancellation clears the spinner, the progress bar and isUpdating, so later refreshes
            // are allowed again.
            @Override
            protected void onSafeCancell(HomeTimelineFragment owner) {
                super.onSafeCancell(owner);                
                getPullToRefreshListView().onRefreshComplete();
                hideProgressBar();
                isUpdating = false;
            }
            
        };
        task.execute();

    }

    /**
     * Receives the package-based mute action registered in onAttach; it only sets the
     * recreateAdapter flag.
     */
    private BroadcastReceiver muteBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreateAdapter = true;
        }
    };

    private boolean recreateAdapter = false;

    /*
     * Inserts the loaded direct messages into the tweet list by creation time.
     */
    private void mergeTimeline(List destination, boolean loadMore) {
        // A null or empty list gets no direct messages.
        if(destination == null || destination.size() == 0)
            return;

        // The list is ordered newest first, so index 0 holds the newest item and the last item the
        // oldest.
        Tweet newestTweet = (Tweet) destination.get(0);
        CommunicationEntity item = (CommunicationEntity) destination.get(destination.size() - 1);
        Tweet oldestTweet;
        // A gap placeholder at the end is skipped, so the entry before it serves as the oldest
        // tweet.
        if(item instanceof TimelineGap) {
            oldestTweet = (Tweet) destination.get(destination.size() - 2);
        } else {
            oldestTweet = (Tweet) item;
        }
        // directMessages is sorted oldest first by getDMsToShow, so messages are visited in rising
        // creation time.
        for (DirectMessage dm : directMessages) {
            // A message inside the list's time span goes before the first entry that is not newer
            // than it; for times 100, 80, 60 and a message at 90, the loop stops at index 1 and
            // the list becomes 100, 90, 80, 60.
            if (dm.getCreatedAt() <= newestTweet.getCreatedAt()
                    && dm.getCreatedAt() >= oldestTweet.getCreatedAt()) {
                // The scan covers every entry except the last one.
                for (int i = 0; i < destination.size() - 1; i++) {
                    long createdAt;
                    if(destination.get(i) instanceof Tweet) {
                        createdAt = ((Tweet) destination.get(i)).getCreatedAt();
                    } else if(destination.get(i) instanceof DirectMessage) {
                        createdAt = ((DirectMessage) destination.get(i)).getCreatedAt();
                    } else {
                        createdAt = ((TimelineGap) destination.get(i)).getCreatedAt();
                    }
                    // A message with the same time as an entry is placed above that entry.
                    if (createdAt <= dm.getCreatedAt()) {
                        destination.add(i, dm);
                        break;
                    }
                }
            } else if (dm.getCreatedAt() > newestTweet.getCreatedAt()) {
                // With a load-more page, a message newer than the page is only added when the last
                // shown row is newer than it, and the break then ends the whole message loop after
                // one insert.
                if (loadMore) {
                    // tweetlists is the list from the last showContent, so this compares with the
                    // oldest row shown on screen.
                    Object obj = tweetlists.get(tweetlists.size() - 1);
                    long createdAt;
                    if(obj instanceof Tweet) {
                        createdAt = ((Tweet) obj).getCreatedAt();
                    } else if(obj instanceof DirectMessage) {
                        createdAt = ((DirectMessage) obj).getCreatedAt();
                    } else {
                        createdAt = ((TimelineGap) obj).getCreatedAt();
                    }
                    if (createdAt > dm.getCreatedAt()) {
                        destination.add(0, dm);
                        break;
                    }
                } else {
                    // Without load-more, each newer message goes to index 0; since messages arrive
                    // oldest first, the newest ends up on top.
                    destination.add(0, dm);

                }
            }
        }
    }
    
	/**
	 * Rebuilds the whole list from the database, adds gap placeholders and merged direct messages,
	 * and starts a fetch when nothing is stored.
	 */
	@Override
	protected void showContent() {
	    // when activity recreated, recreate the service too
	    ensureApplication();
	    // Returns while a top refresh is running; that refresh calls this method again when it
	    // finishes.
	    if (isUpdating || application == null) {
	    	UCLogger.i(TAG, "::showContent - still updating - returning");
	        return;
	    }

		// With no preset account, the account currently selected in the spinner is used.
		if(account == null && mAccountSpinner!=null)
		{
		    account = mAccountSpinner.getSelectedAccount();
		}

		// Direct messages are loaded from the database before the timeline, so mergeTimeline below
		// has the current set.
		if(application.getPrefs().isMergeDmIntoTimeline())
		    getDMsToShow();
		
        // An account without credentials, or no account, reads the timeline with id -1, which the
        // cached API uses for all accounts.
        tweetlists = 
              (account != null && account.has_credentials()) ?
    			application.getCachedApi().DBgetTimeline(account.getAccountId(),-1) :
    			application.getCachedApi().DBgetTimeline(-1,-1);

        // Gaps are stored per account; with no account there are none to check.
        ArrayList<Gap> gaps = account == null ? new ArrayList<Gap>() : twApiPlus.getGaps(account.getAccountId());
        for (Gap gap:gaps) {
            UCLogger.d(TAG,"Checking for gap in timeline");
            if(tweetlists == null || tweetlists.size() <= 0 )
                continue;
            
            CommunicationEntity firstobj = (CommunicationEntity) tweetlists.get(0);
            CommunicationEntity lastobj = (CommunicationEntity) tweetlists.get(tweetlists.size()-1);
            // A gap is kept only when its previous id lies inside the shown id range; with ids 500
            // down to 100, a gap at 300 is kept and one at 80 is deleted.
            boolean valid = (gap.getPrevId() > lastobj.id) &&
            (gap.getPrevId() <= firstobj.id);
            // An invalid gap is removed from the database and gets no placeholder.
            if (!valid) {
                UCLogger.d(TAG,"Gap is no longer valid. Deleting.");
                twApiPlus.deleteGap(gap.getTimeline(), account.getAccountId());
            } else {
                UCLogger.d(TAG,"Gap is present and valid, adding it to the list");
                
                // The placeholder gets the gap's next timestamp plus one, so after sorting it sits
                // just above the tweet where the gap ends.
                TimelineGap timelineGap = new TimelineGap(-1,gap.getTimeline(),gap.getNextTimestamp()+1,account.getAccountId());
                
                tweetlists.add(timelineGap);

                // Sorting after each insert keeps the list in the order the rest of this method
                // expects.
                Collections.sort(tweetlists);

            }
        }

		// The adapter is created lazily here when the view has none yet.
		if(getTweetAdapter() == null) {
            setUpListAdapter();
		}
		
        // An empty database gives an empty list, a progress bar and a top refresh, which calls
        // this method again when it ends.
        if(tweetlists.size() == 0) {
            getTweetAdapter().setTweets(tweetlists);
            showProgressBar();
            updateContent();
        } else {
	        // Direct messages are merged into the database list before it is handed to the
	        // adapter.
	        if (application.getPrefs().isMergeDmIntoTimeline()) {
	            mergeTimeline(tweetlists, false);
	            getTweetAdapter().notifyDataSetChanged();
	        }
	        getTweetAdapter().setTweets(tweetlists);

            // The last adapter row is the oldest; stored gaps older than it are deleted, since no
            // placeholder can be shown for them.
            List<? extends CommunicationEntity> tweets = getTweetAdapter().getTweets();
            CommunicationEntity object = tweets.get(tweets.size()-1);
            // A gap placeholder or direct message at the end leaves the stored gaps as they are.
            if (object instanceof Tweet && account != null) {
                twApiPlus.deleteGapsBeforeId(((Tweet)object).getId(), account.getAccountId());
            }
	        // The refresh spinner is stopped and the saved scroll position restored after the new
	        // list is set.
	        getPullToRefreshListView().onRefreshComplete();
	        jump_to_timeline_position();
        }

	}

    /**
     * Loads all stored direct messages into the shared field, using an empty list when the
     * database returns null.
     */
    private void getDMsToShow() {
        directMessages = application.getCachedApi()
                .DBgetAllDirectMessages();
        if (directMessages == null)
            directMessages = new ArrayList<DirectMessage>();
        else
            Collections.sort(directMessages, new Comparator<DirectMessage>() {

                // Orders messages by rising creation time: a later message sorts after an earlier
                // one and equal times compare as 0.
                public int compare(DirectMessage object1, DirectMessage object2) {
                    return object1.getCreatedAt() > object2.getCreatedAt() ? 1 : object1.getCreatedAt() == object2.getCreatedAt() ? 0 : -1;
                }

            });
    }
	
	/**
	 * Delegates to onRefresh(false), the newer-items path; called when the list is empty and by
	 * the update broadcast.
	 */
	public void updateContent() {
	    // update timeline
		UCLogger.i(TAG, "::updateContent");
        onRefresh(false);
	}
	
	
	@Override
	protected void resetMessageCounterForCurrentTimeline() {
	    // Counters are reset only when the stored tweet count is above zero, so a zero count
	    // causes no writes or indicator refresh.
	    if(getActivity()!=null && UberSocialPreferences.getTweetsCount(getActivity()) >0)
	    {
            prefs.resetTweetCounters(getActivity());
            twApiPlus.resetCounter(COUNTER_TAG);
            checkMessageIndicators();
	    }
	}
	
    @Override
    public String getCaption() {
        return uiInteractionListener.getTxt(R.string.activity_title_timeline).toString();
    }
    
    public void markAllTweetsRead()
    {
        UCLogger.i(TAG,"Marking all Tweets as read");
        // Every tweet and direct message row in the adapter is marked read in memory, while only
        // ids that were unread go into the database batches.
        if(getListAdapter() != null)
        {
            ArrayList<Long> batchIds = new ArrayList<Long>();
            ArrayList<Long> dmBatchIds = new ArrayList<Long>();
            Object tweet;
            int count = getListAdapter().getCount();
            for(int i = 0;i<count;i++)
            {
                // Just set object to read here, and db will be updated in
                // bulk later
                if(getListAdapter().getItem(i) instanceof TimelineGap)
                    continue;
                
                // Rows that are neither gap nor tweet are treated as direct messages.
                if(getListAdapter().getItem(i) instanceof Tweet)
                {
                    tweet = (Tweet) getListAdapter().getItem(i);
                    Tweet t = (Tweet)tweet;
                    if (t != null) {
                        if(!t.isRead)
                            batchIds.add(t.id);
                        t.isRead = true;
                    }
                }
                else
                {
                    tweet = (DirectMessage) getListAdapter().getItem(i);
                    DirectMessage dm = (DirectMessage)tweet;
                    if (dm != null) {
                        if(!dm.isRead)
                            dmBatchIds.add(dm.getId());
                        dm.isRead = true;
                    }
                }
            }
            ((TweetAdapter) getListAdapter()).notifyDataSetChanged();
            // The database is updated after the view refresh, with one batch for tweets and one
            // for direct messages; batches may be empty.
            twApiPlus.setTweetRead(batchIds);
            twApiPlus.setDirectsRead(dmBatchIds);
        }
    }


	@Override
	protected void onAccountChanged(TwitterAccount twitterAccount) {
	    cancelPotentialTask();   //prevent potential task from updating tweets, when they shouldn't be here
	    
	    // The comparison uses the account as it was before the base-class handling below; choosing
	    // the same account keeps the shown rows.
	    boolean needsClearing = true;

	    if(account != null) {
	        if(account.equals(twitterAccount)) {
	            needsClearing = false;
	            UCLogger.d(TAG, "No need to clear data since it is the same account");
	        }
	    }


	    // The base handling runs after the task is cancelled, so a cancelled task cannot add rows
	    // from the previous account.
	    super.onAccountChanged(twitterAccount);
	    
	    if(twApiPlus != null) {

	        if (getListAdapter() instanceof TweetAdapter) {
	            // The adapter is cleared only for a different account, then showContent reloads
	            // from the database.
	            if(needsClearing)
	                ((TweetAdapter) getListAdapter()).clearWithNotify();
	        }
	        
    		showContent();
	    }
	}

	/**
	 * Reads the stored tweet count and returns 0 while the fragment has no activity.
	 */
	@Override
	public int getUnreadItemsCount() {
		return getActivity()==null?0:UberSocialPreferences.getTweetsCount(getActivity());
	}
	

	@Override
	protected boolean isUnreadMarksEnabled() {
	    // Unread marks are on for any unread option except "none".
	    return !prefs.getUnreadOptions().equals("none");
	}
	
	public void onStop() {
	    super.onStop();
	}

    boolean firstTimeDirectsShow;

    /**
     * Holds the latest load task; each of the three loaders replaces it, and cancelPotentialTask
     * cancels whichever one it holds.
     */
    private AbsAsyncTask<HomeTimelineFragment,Void,Void,List<Tweet>> task=null;

    @Override
    protected String getSaveTimelinePositionTag() {
        // The tag is "HomeTimeline" plus the account id, e.g. "HomeTimeline42" for account 42, or
        // just "HomeTimeline" with no account.
        String out_string="HomeTimeline";
        if (account==null)
            UCLogger.i(TAG,"TPOS:: getSaveTimelinePositionTag account is NULL!!!!!!!!!!");
        else
            out_string+=String.valueOf(account.getAccountId());
        return out_string;
    }
    
    /**
     * Builds a gap tag from the position tag and the two ids, e.g. "HomeTimeline42_900_850" for
     * ids 900 and 850.
     */
    public String buildTimelineGapTag(long prevId, long nextId) {
        return getSaveTimelinePositionTag()+"_" + String.valueOf(prevId) +"_" + String.valueOf(nextId);
    }

    
    @Override
    protected void performPrimaryClickAction(Object object) {
        // Clicks on gap placeholders load tweets into the gap; any other row uses the base click
        // handling.
        if (object instanceof TimelineGap) {
            TimelineGap timelineGap = (TimelineGap) object;
            Gap savedGap = twApiPlus.getGap(timelineGap.getTag(),account.getAccountId());
            // A gap loads only when it is still stored and not already loading, so repeated taps
            // start one request.
            if (savedGap != null && !timelineGap.isLoading()) {
                timelineGap.setLoading(true);
                getTweetAdapter().notifyDataSetChanged();                
                UCLogger.d(TAG, "Loading tweets into gap");
                loadmoreTweetsGap(savedGap,timelineGap);
            }
        } else {
            super.performPrimaryClickAction(object);
        }
    }

    
    /**
     * Fetches the page of tweets older than the gap's previous id and either closes the gap or
     * moves it down past the new tweets.
     */
    public void loadmoreTweetsGap(final Gap gap, final TimelineGap gapListItem) {
        task = new AbsAsyncTask<HomeTimelineFragment,Void,Void,List<Tweet>>(this){

            @Override
            protected boolean needShowProgress() {
                return false;
            }

            @Override
            protected List<Tweet> doInBackground(Void... params) {
                List<Tweet> tweets = null;
                try {
                    if (account!=null) application.getCachedApi().getTwitterApi().setAccount(account);
                    // Requests up to MAX_LOAD_MORE tweets older than the gap's previous id for the
                    // selected account.
                    tweets = application.getCachedApi().getUserTimelineBefore(account.getUsername(),UberSocialBaseActivity.MAX_LOAD_MORE,gap.getPrevId(),prefs.isEnableTwitlongerAutoExpand());
                } catch (Exception e) {
                    NetworkManager.broadcastError(HomeTimelineFragment.this,e,getActivity());
                    tweets = null;
                }
                return tweets;
            }
            
            @Override
            protected void onSafePostExecute(HomeTimelineFragment owner, List<Tweet> result) {
                super.onSafePostExecute(owner, result);
                // A null result means the request failed; an empty result only refreshes the
                // adapter.
                if (result != null) {
                    if (result.size() > 0) {
                        // newId is the newest fetched id, while lastNewId and lastNewTimestamp
                        // describe the oldest fetched tweet.
                        long newId = result.get(0).id;
                        
                        long lastNewId = result.get(result.size()-1).id;
                        long lastNewTimestamp = result
                                .get(result.size() - 1).createdAt;

                        List tweets = owner.getTweetAdapter().getTweets();
                        // The clicked placeholder is found in the adapter's list by object
                        // identity and removed after its database record is deleted.
                        int gap_list_item_index = tweets.indexOf(gapListItem);
                        
                        // get timeline gaps id's and delete this one
                        twApiPlus.deleteGap(gapListItem.getTag(),account.getAccountId());
                        // The index check skips the removal when the placeholder is no longer in
                        // the list.
                        if (gap_list_item_index != -1 && tweets.size() > gap_list_item_index )
                            tweets.remove(gap_list_item_index);

                        // When the oldest fetched tweet is at or before the gap's next timestamp,
                        // the page reaches the tweets below the gap and the gap is closed.
                        if (lastNewTimestamp <= gap.getNextTimestamp()) {
                            // if new tweets overlap until it merges with 
                            //  next timeline item: delete gap from db
                            //  if new tweets overlap previous timeline
                            //  we only keep the new ones
                            twApiPlus.deleteGap(buildTimelineGapTag(newId,lastNewId), account.getAccountId());
                            
                            // The page is cut at the first tweet whose id is not above the gap's
                            // next id; with next id 500 and ids 620, 560, 500, 470 it becomes 620,
                            // 560 and the loop ends because the shorter list is exhausted.
                            for (int i=0; i< result.size(); i++) {
                                if (result.get(i).getId() <= gap.getNextId()) {
                                    result = result.subList(0,i);
                                }
                            }
                        } else {
                            // create gap
                            gap.setTimeline(buildTimelineGapTag(newId,lastNewId));
                            // Otherwise the gap is shrunk: its tag, previous timestamp and
                            // previous id move to the oldest fetched tweet and it is saved again.
                            gap.setPrevTimestamp(lastNewTimestamp);
                            gap.setPrevId(lastNewId);
                            twApiPlus.saveGap(gap);
                            // A new placeholder for the remaining gap is added to the list, using
                            // the gap's next timestamp plus one like showContent.
                            TimelineGap nTg = new TimelineGap(-1, buildTimelineGapTag(newId,lastNewId),gap.getNextTimestamp()+1, account.getAccountId());
                            
                            tweets.add(nTg);
                        }
                    }
                    // The fetched tweets are added in both cases, after any cut-off above.
                    owner.getTweetAdapter().addThreadedList(result,false,true);
                    owner.getTweetAdapter().notifyDataSetChanged();

                } else if (result == null){
                    // reset the gap's loading state after 3 seconds
                    AsyncTask<Void,Void,Void> bgTask = new AsyncTask<Void,Void,Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            // The three-second wait runs on a background thread; the loading flag
                            // is then cleared on the main thread, so the gap can be tapped again.
                            try {Thread.sleep(3000);} catch (Exception e) {}
                            return null;
                        }
                        
                        protected void onPostExecute(Void result) {
                            List<? extends CommunicationEntity> tweets1 = owner.getTweetAdapter().getTweets();
                            int gapIndex = tweets1.indexOf(gapListItem);
                            // The placeholder is looked up again because the list may have changed
                            // during the wait.
                            if (gapIndex != -1) {
                                ((TimelineGap)tweets1.get(gapIndex)).setLoading(false);
                            }
                            owner.getTweetAdapter().notifyDataSetChanged();                 
                        };
                    };
                    bgTask.execute();
                }
                getPullToRefreshListView().onRefreshComplete();
            }
            
            @Override
            protected void onSafeCancell(HomeTimelineFragment owner) {
                super.onSafeCancell(owner);                
                hideProgressBar();
                getPullToRefreshListView().onRefreshComplete();
                isUpdating = false;
            }
            
        };
        task.execute();
    }
    
    /**
     * Creates the streaming listener and registers it; the auto-expand preference is read once
     * here and kept for the listener's lifetime.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean expand_twitlonger = prefs.isEnableTwitlongerAutoExpand();
        
        // For each pushed tweet the listener filters, updates counters, stores the tweet and shows
        // it when it belongs to the current account.
        listener = new SimpleTwitterStreamListener() {
            
            @Override
            public void onNewTweet(final Tweet newTweet) {
                super.onNewTweet(newTweet);
                UCLogger.d(TAG,"New tweet!!!!");

                // A retweet whose screen name equals the owning account's username is dropped; a
                // missing owner account is only logged.
                TwitterAccount tweetOwnerAccount = twApiPlus.getAccountsByAccountId(newTweet.account_id);
                if(tweetOwnerAccount != null) {
                    if(newTweet.user_screenname.equals(tweetOwnerAccount.getUsername()) && newTweet.isRetweet()) {
                        UCLogger.d(TAG,"Ignoring tweet since this is retweet of MY tweet!!!");
                        return;
                    }
                } else {
                    UCLogger.e(TAG, "Cant find account that owns a tweet!!!!");
                }

                // In the all-accounts view the tweet is dropped here, before counters are updated
                // or it is stored.
                if(account.getUser_id() == -1) {
                    UCLogger.i(TAG,"Not notifying anyone because all accounts was selected");
                    return;
                }

                // Muting compares the author, the retweeted user and keyword matches through
                // twApiPlus.isMutedTweet.
                String mutedUserList = twApiPlus.getMutedUsersList();
                ArrayList<String> mutedKeywordList = twApiPlus.getMutedKeywordList();
                
                // The muted user list is comma separated with a leading "@" per name, so a name
                // matches only between "@" and a comma.
                if(mutedUserList.contains("@" + newTweet.user_screenname + ",")
                        || mutedUserList.contains("@" + newTweet.retweeted_username + ",")
                        || twApiPlus.isMutedTweet(newTweet, mutedKeywordList))
                {
                    UCLogger.d(TAG, "This tweet is muted, doing nothing;");
                    return;
                }

                // Wrapped in a list because the adapter's threaded insert takes a list.
                final ArrayList<Tweet> toadd = new ArrayList<Tweet>();
                toadd.add(newTweet);
                
                
                //TODO: maybe put prefs update and UI update in separate thread
                prefs.addTweetsCount(application, 1);

                // The tweet counter always rises; the mention and inner-circle counters rise only
                // for matching tweets.
                if(newTweet.isMention)
                    prefs.addMentionsCount(application, 1);
                
                // The inner-circle check also sets the tweet's inner-circle flag as a side effect.
                if(isInnercircleTweet(newTweet)) {
                    prefs.addInnerCircleCount(application, 1);
                }

                // Expansion happens before the database insert, so the stored tweet already holds
                // the expanded text.
                if (expand_twitlonger) {
                    newTweet.expand();
                }

                // wait until the database is no longer locked by other threads
                while (twApiPlus.getDatabase().isDbLockedByOtherThreads()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The busy-wait loop above polls every 10 ms until the database reports no lock by
                // other threads; if the insert still fails, a background task retries it.
                try {
                    twApiPlus.insertTweet(newTweet,-1,expand_twitlonger);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    UCLogger.e(TAG, "Database was locked. going with retries");
                    // The retry task uses -1 for the mention value, the same value as the direct
                    // insert above.
                    new TweetInserter().execute(new TweetInserterParams(twApiPlus, newTweet, -1, expand_twitlonger));
                }

                //add it to the adapter and list control
                
                checkMessageIndicators();
                // to prevent multiple accounts pushing streaming data into same view
                if (newTweet.account_id != account.getAccountId()) {
                    // Tweets of another account are stored and counted but never shown in this
                    // view.
                    UCLogger.d(TAG,"wrong acount, doing nothing(TODO: should write to db and skip UI)");
                    return;
                }
     
                // Adapter and list changes must run on the main thread, while the stream callback
                // does not assume it is there.
                runOnUiThread(new Runnable() {
                    public void run() {
                    	// The first visible row is read before the insert so the view can keep the
                    	// reader's place afterwards.
                    	int firstVisiblePosition = getListView().getFirstVisiblePosition();
                        getTweetAdapter().addThreadedList(toadd);
                        getTweetAdapter().notifyDataSetChanged();
                        
                        // Unless the reader is at the top with pin-to-top on, the row one below
                        // the old first visible row is selected so the view stays where the reader
                        // was.
                        if(firstVisiblePosition != 0 || !prefs.pinToTop())
                        {
                        	getListView().setSelectionFromTop(firstVisiblePosition+1,0);
                        }
                    }
                });
            }
            
            // Stream start and stop switch the pull-to-refresh setup for the account that owns the
            // stream.
            @Override
            public void streamingStarted(TwitterAccount streamOwner) {
                super.streamingStarted(streamOwner);
                setupP2RForStreaming(true,streamOwner);
            }
            @Override
            public void streamingStopped(TwitterAccount streamOwner) {
                super.streamingStopped(streamOwner);
                setupP2RForStreaming(false,streamOwner);
            }
        };
        
        addListener(listener);
    }
    
    /**
     * Tries the insert up to three times, waiting 15 ms after each SQLiteException; after the
     * third failure the tweet is dropped without further notice.
     */
    private void locksafeInsertTweet(TwitterApiPlus twApiPlus,
            Tweet tweet, int isMention, boolean expand_twitlonger) {
        int retry = 3;
        while(retry > 0) {
            try {
                twApiPlus.insertTweet(tweet,isMention,expand_twitlonger);
            } catch(SQLiteException e) {
                e.printStackTrace();
                retry--;
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }
            // Reached only after a successful insert, ending the retry loop.
            break;
        }
    }

    /**
     * Removes the stream listener so pushed tweets no longer reach this fragment after it is
     * destroyed.
     */
    public void onDestroy() {
        super.onDestroy();
        removeListener(listener);
        listener = null;
    }
    
    private  boolean isInnercircleMessage(CommunicationEntity message) 
    {
        UberSocialApplication
        .getApp()
        .getCachedApi().
        dbGetFromCircleFollowersIds();
        // Tweets and direct messages use their own checks; any other entity counts as not inner
        // circle.
        if(message instanceof Tweet) {
            return isInnercircleTweet((Tweet) message);
        } else if(message instanceof DirectMessage) {
            return isInnercircleDM((DirectMessage) message);
        } else {
            return false;
        }
    }


    /**
     * Returns true as soon as the sender or the replied-to user is in the stored inner-circle
     * list, and marks the tweet with the inner-circle flag.
     */
    private boolean isInnercircleTweet(Tweet message) {
        boolean isInnerCircle = true;                                        
        List<User> usersInnerCircle = UberSocialApplication.getApp().getCachedApi().dbGetFromCircleFollowersIds();
        
        for (User u : usersInnerCircle) {
            // The list is read from the database on every call, so each pushed tweet costs one
            // query.
            if (message.sender_id == u.id || message.in_reply_to_user_id == u.id) {
                message.isInnerCircleFlag = true;
                return isInnerCircle;
            }
        }
        isInnerCircle = false;
        return isInnerCircle;
    }
    
    /**
     * Direct messages match on the sender only and are flagged the same way as tweets.
     */
    private boolean isInnercircleDM(DirectMessage message) {
        boolean isInnerCircle = true;                                        
        List<User> usersInnerCircle = UberSocialApplication.getApp().getCachedApi().dbGetFromCircleFollowersIds();
        
        for (User u : usersInnerCircle) {
            if (message.sender_id == u.id) {
                message.isInnerCircleFlag = true;
                return isInnerCircle;
            }
        }
        isInnerCircle = false;
        return isInnerCircle;
    }
    
    /**
     * Runs the retrying insert off the main thread; only the first parameter object is used.
     */
    private class TweetInserter extends AsyncTask<TweetInserterParams,Void,Void> {

        @Override
        protected Void doInBackground(TweetInserterParams... params) {
            UCLogger.d(TAG,"Starting background tweet inserter");
            // Called with no parameters, the task does nothing.
            if(params.length == 0)
                return null;

            locksafeInsertTweet(params[0].twApiPlus,params[0].tweet,params[0].isMention,params[0].autoexpandTwitlonger);
            UCLogger.d(TAG, "Bg tweet inserter finished!");
            return null;
        }
        
    }
    
    /**
     * Bundles the insert arguments, since the task takes a single parameter type.
     */
    private class TweetInserterParams {
        TwitterApiPlus twApiPlus;
        Tweet tweet;
        int isMention;
        boolean autoexpandTwitlonger;
        public TweetInserterParams(TwitterApiPlus twApiPlus, Tweet tweet, int isMention,
                boolean autoexpandTwitlonger) {
            super();
            this.tweet = tweet;
            this.isMention = isMention;
            this.autoexpandTwitlonger = autoexpandTwitlonger;
            this.twApiPlus = twApiPlus;
        }
        
        
    }
    
    /**
     * Registered through LocalBroadcastManager in onAttach; it starts a top refresh for the
     * update-timeline action.
     */
    private class UpdateTimelineBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is ignored while the fragment is not visible, so hidden timelines make
            // no requests.
            if (GalvibexClient.UBERSOCIAL_UPDATE_TIMELINE.equals(intent
                    .getAction())
                    && isVisible()) {
                UCLogger.d(TAG,"Update tl broadcast received");
                updateContent();
            }
        }

    }


    /**
     * Created with the fragment so the same object can be registered in onAttach and unregistered
     * in onDetach.
     */
    private UpdateTimelineBroadcastReceiver updateReceiver = new UpdateTimelineBroadcastReceiver();

    
}
