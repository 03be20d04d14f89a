/*
 * Shared base for tweet timeline screens: it tracks the scroll position, marks visible rows as
 * read once scrolling stops, warns once past the tweet cache size, and saves the reading position
 * on pause. Position is saved two ways: a timeline state (created time, item id, account id, pixel
 * offset) sent to twApiPlus, and a last-seen timestamp kept in prefs. jumpToTimelinePosition later
 * reads both back to restore the list. Subclasses turn features on by overriding hooks that return
 * false here (position saving, auto refresh, unread marks) and choose a storage key with
 * getSaveTimelinePositionTag. Taps open a tweet in its own activity or in a side pane, and
 * dismissing the tweet dialog rechecks whether the list became empty.
 */
package com.lantator.fragments.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lantator.R;
import com.lantator.SingleTweetActivity;
import com.lantator.UberSocialApplication;
import com.lantator.dialog.TweetDialog;
import com.lantator.fragments.SingleTweetFragment;
import com.lantator.helper.MessageHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseTweetTimelineFragment extends BaseTimelineFragment implements DialogInterface.OnDismissListener{
    private static final String TAG = "BaseTweetTimelineFragment" ;
    /**
     * Reset by onScroll whenever the top row is back under the cache size, so the warning toast
     * appears once each time the user scrolls past the limit.
     */
    private boolean cacheLimitMessageShown ;
    /**
     * Searched by jumpToTimelinePosition to find the row matching the saved last-seen timestamp.
     */
    protected List tweetlists = new ArrayList();
    protected UberSocialApplication application = UberSocialApplication.getApp();
    /**
     * Must be set through setTwitterAccount before jumpToTimelinePosition runs, since that method
     * reads the account id with no null check; in saveTimelineposition a missing account only
     * makes the timeline-state save fall into its catch.
     */
    protected TwitterAccount account;
    /**
     * Holds the firstVisibleItem value reported by onScroll, counted with header views, not the
     * last row on screen.
     */
    private int lastVisibleItemPosition;

    @Override
    public void onPause() {
        super.onPause();
        // Saving here, before the fragment leaves the screen, lets jumpToTimelinePosition restore
        // the spot on return.
        saveTimelineposition(false);
        saveAutoUpdateTag();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener reads adapter positions, so it can only be installed once the view exists.
        getPullToRefreshListView().setOnScrollListener(new AbsListView.OnScrollListener() {


            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleItemPosition = firstVisibleItem;
                if (prefs != null && lastVisibleItemPosition < prefs.getCacheSizeForTweets())
                    cacheLimitMessageShown = false;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                if (state == SCROLL_STATE_IDLE && getListAdapter() instanceof TweetAdapter) {
                    // Header views are subtracted so indices match adapter positions: with one
                    // header, list position 1 is adapter item 0, and a visible header gives -1,
                    // which handleUnreadMarks clamps.
                    int first = absListView.getFirstVisiblePosition() - getListView().getHeaderViewsCount();
                    int last = absListView.getLastVisiblePosition() - getListView().getHeaderViewsCount();
                    handleUnreadMarks(first, last);
                    // Runs only when scrolling settles, so unread marks, the message counter and
                    // the cache check are not redone on every scroll frame.
                    resetMessageCounterForCurrentTimeline();
                    no_user_scroll_interaction = false;
                    checkForCacheLimit(lastVisibleItemPosition);
                }
            }
        });
    }

    private void checkForCacheLimit(int lastVisibleItemPosition) {
        if (!cacheLimitMessageShown) {
            // Strictly greater: with a cache size of 200, position 201 shows the toast and
            // position 200 does not.
            if (getActivity() != null && prefs != null && lastVisibleItemPosition > prefs.getCacheSizeForTweets()) {
                Toast.makeText(getActivity(), String.format(getText(R.string.timeline_cache_limit_reached).toString(), String.valueOf(prefs.getCacheSizeForTweets()))
                        , Toast.LENGTH_LONG).show();
                cacheLimitMessageShown = true;
            }
        }
    }

    public void setTwitterAccount(final TwitterAccount account) {
        this.account = account;
    }

    /**
     * Clamps the range to [0, count): for first = -1 and last = 9 with 5 items, it walks items 0
     * to 4. Gap rows are skipped, and items that are not tweets are handled as direct messages.
     */
    private void handleUnreadMarks(int firstVisiblePosition, int lastVisiblePosition) {
        if (isUnreadMarksEnabled() && prefs.isUnreadAutomanaged() && getListAdapter() != null) {
            ArrayList<Long> statusIds = new ArrayList<Long>();
            ArrayList<Long> messageIds = new ArrayList<Long>();

            ListAdapter adapter = getListAdapter();
            int begin = Math.max(0, firstVisiblePosition);
            int end = Math.min(lastVisiblePosition + 1, adapter.getCount());

            for (int x = begin; x < end; x++) {
                Object item = adapter.getItem(x);
                if (item != null && !(item instanceof TimelineGap)) {
                    if (item instanceof Tweet) {
                        Tweet tweet = (Tweet) item;
                        statusIds.add(tweet.id);
                        tweet.isRead = true;
                    } else {
                        DirectMessage message = (DirectMessage) item;
                        messageIds.add(message.getId());
                        message.isRead = true;
                    }
                }
            }

            ((TweetAdapter) getListAdapter()).notifyDataSetChanged();
            twApiPlus.setTweetRead(statusIds);
            twApiPlus.setDirectsRead(messageIds);
        }
    }

    protected void saveAutoUpdateTag() {
        // Two minutes in milliseconds (60 * 2 * 1000 = 120000). The stamp moves only if that much
        // time has passed since it was last set, and onResume compares against the same stamp to
        // decide on an auto refresh.
        final long ts = 60 * 2 * 1000;
        if (System.currentTimeMillis() - prefs.getFragmentAutoUpdateTag(getSaveTimelinePositionTag()) >= ts) {
            prefs.setFragmentAutoUpdateTag(getSaveTimelinePositionTag(), System.currentTimeMillis());
        }
    }

    /**
     * Key for the saved timeline state, the last-seen timestamp and the auto-update stamp, so
     * subclasses must override it or they will share one stored position.
     */
    protected String getSaveTimelinePositionTag() {
        return "BaseTweetTimelineFragment";
    }

    protected boolean supportSaveTimeLinePosition(){
        return  false;
    }

    /**
     * Everything below is skipped unless a subclass enables supportSaveTimeLinePosition.
     */
    protected void saveTimelineposition(boolean iscalledfromupdatefunction) {

        if(supportSaveTimeLinePosition()){
        PullToRefreshListView listView = getPullToRefreshListView();
        ListView lv = (listView != null) ? getListView(): null;

        ListAdapter la = getListAdapter();

        if (lv != null) {
            int pos = lv.getFirstVisiblePosition();
            if (la != null && la.getCount() > 0 && pos >= 0) {
                try {
                    Object firstObject;
                    // If reading the first visible item throws, for example because the position
                    // counts header views and runs past the data, the last adapter item is used
                    // instead.
                    try {
                       // from first visible item
                        firstObject = la.getItem(pos);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // last item
                         firstObject = la.getItem(la.getCount() - 1);
                    }
                    long createdTimeStamp = MessageHelper.getCreatedAtTimeStamp(firstObject);
                    // A failed cast or a null account is caught by the outer try, which skips only
                    // the timeline-state save; the last-seen save below still runs.
                    CommunicationEntity mostOldTweet = (CommunicationEntity) firstObject;
                    long id = mostOldTweet.id;

                    long accountId = account.getAccountId();
                    int yPos=0;
                    // The first child is the first visible row; its top is the pixel offset of
                    // that row, negative when it is partly scrolled off, and is restored later
                    // with scrollBy.
                    View view = getItemView(lv, pos);
                    if(view!=null){
                        yPos = view.getTop();
                        UCLogger.d(TAG, "yPos = "+yPos);
                    }
                    twApiPlus.saveTimelineState(getSaveTimelinePositionTag(), createdTimeStamp, id, accountId,yPos);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else {
            UCLogger.e(TAG, "P2r view was null. Skipping new save position method.");

        }
            // Old method
            String timeline_tag = getSaveTimelinePositionTag();


            // The database handle is refreshed from the cached API when closed, because
            // setLastSeenTweetTimeStamp writes through it.
            if (!db.isOpen())
                db = application.getCachedApi().getDB();

            // Old timeline method

                if (lastVisibleItemPosition > 0 && lastVisibleItemPosition < getListAdapter().getCount()) {
                    // Taken only when the tracked position lies from 1 to count - 1; the created
                    // time of that row becomes the last-seen timestamp.
                    Object lastTweet = getListAdapter().getItem(lastVisibleItemPosition);
                    if (lastTweet == null) {

                        UCLogger.i(getSaveTimelinePositionTag(), "TPOS::NO OBJECT FOUND!!!!!!!! Position not saved");
                        // Returning here also skips setting no_user_scroll_interaction below.
                        return;
                    }
                    UCLogger.i(getSaveTimelinePositionTag(), "TPOS::Position saved for lastVisibleItemPosition " + lastVisibleItemPosition + " Date: " + new Date(MessageHelper.getCreatedAtTimeStamp(lastTweet)));

                    prefs.setLastSeenTweetTimeStamp(
                            db,
                            timeline_tag,
                            MessageHelper.getCreatedAtTimeStamp(lastTweet));
                } else if (getListAdapter() != null && getListAdapter().getCount() > 0) {
                    // Position 0 or an out-of-range position falls back to the first adapter item.
                    prefs.setLastSeenTweetTimeStamp(
                            db,
                            timeline_tag,
                            MessageHelper.getCreatedAtTimeStamp(getListAdapter().getItem(0)));
                    UCLogger.i(getSaveTimelinePositionTag(), "TPOS::Position using first object in list " + lastVisibleItemPosition + " Date: " + new Date(MessageHelper.getCreatedAtTimeStamp(getListAdapter().getItem(0))));

                } else {
                    UCLogger.i(getSaveTimelinePositionTag(), "TPOS::NO OBJECT FOUND!!!!!!!! ListAdapter does not have any objects");
                }



            // Set true after a save and set false again by the scroll listener when the user next
            // stops scrolling.
            no_user_scroll_interaction = true;
        }

    }

    /**
     * The position argument is not consulted; the first child always corresponds to
     * getFirstVisiblePosition.
     */
    private View getItemView(ListView lv, int position) {
        final int wantedChild = 0;
        return lv.getChildAt(wantedChild);
    }

    protected int getLastVisibleItemPosition(){
        return  lastVisibleItemPosition;
    }

    @Override
    protected void performPrimaryClickAction(Object object) {
        if (object instanceof Tweet) {
            openTweet((Tweet) object);
        }
    }

    @Override
    protected void performSecondaryClickAction(Object object) {
        if (object instanceof Tweet) {
            openTweetDialog((Tweet) object);
        }
    }

    @Override
    protected void performDPadClickAction(Object object) {
        if (object instanceof Tweet) {
            openTweetDialog((Tweet) object);
        }
    }

    protected void openTweet(Tweet tweet) {
        if (getActivity() != null) {

// check if is tablet

            View isTablet = getActivity().findViewById(R.id.single_tweet_fragment);

            if(isTablet==null){
                Intent intent = new Intent(getActivity(), SingleTweetActivity.class);
                // Both the id and the whole tweet are passed as extras.
                intent.putExtra("EXTRA_STATUS_ID", tweet.id);
                intent.putExtra("EXTRA_TWEET", tweet);
                getActivity().startActivity(intent);
            }else{

                FragmentManager fm;
                FragmentTransaction ft;
                fm = getFragmentManager();
                ft = fm.beginTransaction();
                SingleTweetFragment singleTweetFragment = new SingleTweetFragment();
                ft.replace(R.id.single_tweet_fragment, singleTweetFragment).commit();
                // commit() is asynchronous, so updateTweet is called on the new fragment before
                // the transaction has attached it.
                singleTweetFragment.updateTweet(tweet);

            }

        }
    }

    protected void openTweetDialog(Tweet tweet) {
        if (getActivity() != null) {
            // The dialog is shown only when the adapter is a TweetAdapter, since the dialog is
            // handed getTweetAdapter().
            if (getListAdapter() instanceof TweetAdapter) {
                TweetDialog dialog = new TweetDialog(getActivity(), tweet, uiInteractionListener);
                dialog.setTweetAdapter(getTweetAdapter());
                dialog.setOnDismissListener(this);
                dialog.show();
            }
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (dialog instanceof TweetDialog) {
            int ia = ((TweetDialog) dialog).performedAction;
            onTweetDialogResult(ia);
        }

    }

    protected void onTweetDialogResult(int interaction) {
        // The callback serves as a local routine and is called directly with a null message, not
        // posted to a Handler.
        Handler.Callback checkViewForEmptiness = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                ListAdapter adapter = getListAdapter();
                if (adapter != null && adapter.isEmpty()) {
                    showEmptyViews();
                }
                return true;
            }
        };
        switch (interaction) {
            // No break here, so an unfavourite falls through and runs the emptiness check again
            // under the deletion case.
            case TweetDialog.PERFORMED_UNFAVOURITE:
                checkViewForEmptiness.handleMessage(null);
            case TweetDialog.PERFORMED_ITEM_DELETION:
                checkViewForEmptiness.handleMessage(null);
                break;
            default:
                break;

        }
    }

    protected boolean isAutoRefreshSupported(){
        return  false;
    }

    @Override
    public void onResume() {
        super.onResume();
        final long ts = 60 * 2 * 1000;
        // Auto refresh needs three things: a subclass that supports it, at least two minutes since
        // the stamp saved by saveAutoUpdateTag, and the user preference turned on.
        if (isAutoRefreshSupported() && System.currentTimeMillis() - prefs.getFragmentAutoUpdateTag(getSaveTimelinePositionTag()) >= ts) {

            if (prefs.isAutoRefresh()) {
                onRefresh(false);
            }
        }
    }

    public void jumpToTimelinePosition()
    {
        if ( prefs != null && prefs.isEnableRememberTimeline()){
            // Jump to last remembered timeline position
            final String timeline_tag = getSaveTimelinePositionTag();
            if (tweetlists.size() != 0) {
                int first = 0;
                final long lastseen_tweet_timestamp = prefs.getLastSeenTweetTimeStamp(db, timeline_tag);
                // Scans from the end down to index 1 and keeps the highest index whose created
                // time is at or after the saved timestamp. For times [500, 400, 300, 200] and a
                // saved time of 300, index 3 fails and index 2 matches, so the first is 2. Index 0
                // is never tested and is the default when nothing matches.
                for (int i = tweetlists.size() - 1; i > 0; i--) {

                    Object msg = tweetlists.get(i);

                    if (MessageHelper.getCreatedAtTimeStamp(msg) >= lastseen_tweet_timestamp) {
                        first = i;
                        break;
                    }
                }

                if (first < 0) {
                    first = 0;
                }
                // The tracked position is updated as well, so a pause before the user scrolls
                // saves the same row again.
                lastVisibleItemPosition = first;
                final int selectable_item = first;
                final TimelineState state = twApiPlus.getTimelineState(timeline_tag,account.getAccountId());

                // The Handler binds to the calling thread's looper. Selection is applied three
                // times, at 100, 220 and 340 ms, so it still lands while the list is being laid
                // out; the last pass also adds the saved pixel offset from the timeline state.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getListView().setSelection(selectable_item);
                    }
                }, 100);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getListView().setSelection(selectable_item);
                    }
                }, 220);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getListView().setSelection(selectable_item);
                        if(state!=null)
                        getListView().scrollBy(0,state.getyPos());
                    }
                }, 340);
            }
        }


    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The string resource id doubles as the menu item id, and onOptionsItemSelected matches on
        // it.
        menu.add(-1, R.string.menu_mark_all_read, 2, R.string.menu_mark_all_read)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, R.string.menu_jump_to_top, 7, R.string.menu_jump_to_top)
                .setIcon(R.drawable.ic_menu_jump_to_top);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Visibility follows the subclass hooks each time the menu is prepared.
        if (menu.findItem(R.string.menu_mark_all_read) != null) {
            menu.findItem(R.string.menu_mark_all_read).setVisible(isUnreadMarksEnabled());
        }

        if (menu.findItem(R.string.menu_jump_to_top) != null) {
            menu.findItem(R.string.menu_jump_to_top).setVisible(supportJumpToTop());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isResolved = true;

        if (item.getItemId() == R.string.menu_mark_all_read) {
            markAllTweetsRead();
        } else if (item.getItemId() == R.string.menu_jump_to_top) {
            PullToRefreshListView refreshList = getPullToRefreshListView();
            if(refreshList == null){
                // With no pull-to-refresh view the item is reported as unhandled.
                isResolved = false;
            }else{
                getListView().setSelection(0);
            }

        } else {
            isResolved = super.onOptionsItemSelected(item);
        }
        return isResolved;
    }

    protected boolean isUnreadMarksEnabled() {
        return false;
    }


    protected boolean supportJumpToTop(){
        return true;
    }

    // use this method instead of application cause it may be null
    protected boolean ensureApplicationContext() {
        // Returns true whenever an activity is attached, first filling application from it if the
        // field is null; returns false with no activity.
        if (getActivity() != null && application == null) {
            application = (UberSocialApplication) getActivity().getApplication();
            return true;
        } else if(getActivity() != null){
            return true;
        }
        return false;
    }

    protected void ensureApplication(){
        // Same fill-in as ensureApplicationContext, without reporting whether an activity was
        // attached.
        if (application == null && getActivity() != null) {
            application = (UberSocialApplication) getActivity().getApplication();
        }
    }
}
