/*
 * Shows the trending topics for one location as a tappable list and lets the user pick another
 * location from a dialog. Each refresh starts an UpdateTrends task, which fetches the trends for
 * currentWoeid together with the list of trend locations. On success the task installs a new
 * TrendAdapter and keeps the first non-empty location list for the menu dialog. Choosing a
 * location stores its id in prefs and reloads. A task still running on pause is cancelled, and it
 * is started again on resume. Tapping a trend searches for its text, and the secondary action
 * copies that text to the clipboard.
 */
package com.lantator.fragments.uberbarfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lantator.R;
import com.lantator.fragments.base.BaseTweetTimelineFragment;
import com.lantator.helper.ActivityHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.TrendingLocation;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.FlurryLogging;
import com.lantator.ui.adapter.TrendAdapter;

import java.util.List;

public class TrendingTopicsFragment extends BaseTweetTimelineFragment {

    /**
     * Stays null until a load returns a non-empty location list; while it is null the location
     * menu item opens nothing.
     */
    private List<TrendingLocation> locations = null;
    public static final String TAG = TrendingTopicsFragment.class.getName();
    /**
     * Id of the item added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int SELECT_LOCATION_MENU_ITEM = 200;
    /**
     * Holds the latest fetch; onRefresh starts a new one only when this is null, finished or
     * cancelled, so a refresh made during a running load is dropped.
     */
    private UpdateTrends updateTrendsAsyncTask;
    /**
     * Replaced in onAttach by the stored preference before any load can run.
     */
    private long currentWoeid = 1;

    public TrendingTopicsFragment() {     }

    /**
     * The account argument is not kept; this constructor only turns on the options menu, which the
     * empty constructor leaves off.
     */
    public TrendingTopicsFragment(TwitterAccount account) {
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here because onRefresh passes currentWoeid straight into the task.
        currentWoeid = prefs.getTrendingTopicLocation();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only pull-down refresh is offered; every load replaces the whole list and there is no
        // paging.
        getPullToRefreshListView().setPullUpEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) means onPostExecute is not run for this task, so a paused fragment never
        // gets its list updated by a late result; onCancelled clears the progress bar instead.
        if (updateTrendsAsyncTask != null &&
                updateTrendsAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTrendsAsyncTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a task cancelled in onPause is rerun; a task that already finished is not repeated.
        if (updateTrendsAsyncTask != null && updateTrendsAsyncTask.isCancelled()) {
            onRefresh(false);
        }
    }

    @Override
    protected void showContent() {
    }

    @Override
    public String getCaption() {
        return uiInteractionListener.getTxt(R.string.menu_trends).toString();
    }

    @Override
    protected void performPrimaryClickAction(Object object) {
        // Trend rows are delivered as Tweet objects, and a tap hands the row's text to
        // openTweetDialog, which runs a search.
        if (object instanceof Tweet) {
            openTweetDialog((Tweet) object);
        }
    }

    @Override
    protected void performSecondaryClickAction(Object object) {
        // copy to clipboard
        if (object instanceof Tweet) {
            ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
            Tweet tweet = (Tweet) object;
            clipboard.setText(tweet.getText());
            Toast.makeText(getActivity(), getText(R.string.info_copiedtoclipboard), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void openTweetDialog(Tweet tweet) {
        // Overridden so that opening a trend runs a search for its text instead of showing a tweet
        // dialog.
        ActivityHelper.performSearch(getActivity(), tweet.getText());
    }

    @Override
    public void onRefresh(boolean forAppending) {
        super.onRefresh(forAppending);

        // A cancelled task may not yet report FINISHED, so the isCancelled check lets a fresh task
        // replace it right away.
        if (updateTrendsAsyncTask == null ||
                updateTrendsAsyncTask.getStatus() == AsyncTask.Status.FINISHED ||
                updateTrendsAsyncTask.isCancelled()) {
            updateTrendsAsyncTask = new UpdateTrends(this);
            // currentWoeid becomes params[0] in doInBackground.
            updateTrendsAsyncTask.execute(currentWoeid);
        }
    }

    @Override
    public void updateContent() {
        // Updating and setting up the adapter both start a fresh, non-appending load.
        onRefresh(false);
    }

    @Override
    protected void setUpListAdapter() {
        onRefresh(false);
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, SELECT_LOCATION_MENU_ITEM, 0, R.string.trending_topics_select_location);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case SELECT_LOCATION_MENU_ITEM:
                // Locations come only from a finished load, so before that the menu item does
                // nothing.
                if (locations != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setAdapter(new TrendingLocationsAdapter(locations), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Here item is the clicked row position, which shadows the MenuItem
                            // parameter; the chosen id is stored so later attaches load the same
                            // location.
                            currentWoeid = (locations.get(item)).getWoeid();
                            prefs.setTrendingTopicLocation(currentWoeid);
                            updateContent();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
        }
        // The handled item also goes on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows location names as dialog rows and uses each location's id as the row id.
     */
    private class TrendingLocationsAdapter extends BaseAdapter {
        private List<TrendingLocation> locations;

        public TrendingLocationsAdapter(List<TrendingLocation> locations) {
            this.locations = locations;
        }

        @Override
        public int getCount() {
            return locations.size();
        }

        @Override
        public Object getItem(int position) {
            return locations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return locations.get(position).getWoeid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // The platform select_dialog_item layout has a TextView as its root, which is what
                // the cast below relies on.
                convertView = inflater.inflate(android.R.layout.select_dialog_item, null);
            }
            TrendingLocation loc = (TrendingLocation) getItem(position);
            TextView tv = (TextView) convertView;
            tv.setText(loc.getName());
            return convertView;
        }
    }


    /**
     * Static, and holds its fragment in an explicit field that the callbacks read for UI and
     * shared state.
     */
    private static class UpdateTrends extends AsyncTask<Long, Void, RetVal> {
        private final TrendingTopicsFragment owner;

        public UpdateTrends(TrendingTopicsFragment owner) {
            this.owner = owner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            owner.showProgressBar();
        }

        @Override
        protected RetVal doInBackground(Long... params) {
            RetVal retVal = new RetVal();
            try {
                // If the trends call succeeds but the locations call throws, the result keeps the
                // trends and leaves locations null.
                retVal.trends = owner.twApiPlus.getTwitterApi().getTrends(params[0]);
                retVal.locations = owner.twApiPlus.getTwitterApi().getLocationsForTrends();
            } catch (Exception e) {
                NetworkManager.broadcastError(owner, e, owner.getActivity());
                UCLogger.e(TAG, "Update Tends failed " + e.getMessage());
            }
            // Logged after every attempt, including failed ones.
            FlurryLogging.trackPageView("/twittertrends");
            return retVal;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task tidies the UI only while attached and only if it is still the
            // current task, so an old task cannot hide the progress bar of a newer load.
            if (owner.getActivity() != null && owner.updateTrendsAsyncTask == this) {
                owner.getPullToRefreshListView().onRefreshComplete();
                owner.hideProgressBar();
            }
        }

        @Override
        protected void onPostExecute(RetVal result) {
            super.onPostExecute(result);
            if (owner.getActivity() != null) {
                owner.getPullToRefreshListView().onRefreshComplete();
                owner.setEmptyText(R.string.no_trending_topics_found);
                // Later results never replace a non-empty list; a null result list leaves the
                // field as it was.
                if (owner.locations == null || owner.locations.isEmpty()) {
                    owner.locations = result.locations;
                }
                // A new adapter is built on each load, so the previous trends are discarded.
                owner.setListAdapter(
                        new TrendAdapter(owner.getActivity(), result.trends,
                                false, false));
                owner.hideProgressBar();
                // A failed load leaves trends null, which shows the empty views with the text set
                // above.
                if (result.trends == null || result.trends.isEmpty()) {
                    owner.showEmptyViews();
                }
            }
        }
    }

    /**
     * Each field stays null unless its API call returned.
     */
    private static class RetVal {
        List<Tweet> trends;
        List<TrendingLocation> locations;
    }

}
