/*
 * Runs searches and shows their results under a query box with three options: tweets, users, and
 * nearby tweets. An empty query shows the account's saved searches instead. A search goes from
 * performSearch to setSearchTerm and updateContent, then to setupListAdapterInUiThread. That step
 * builds a fresh adapter for the checked option, sets loadMoreMode and calls onRefresh(false),
 * which starts LoadMoreTweetsAsyncTask or LoadMoreUsers. loadMoreMode, tweetlists and the static
 * externalStartSearch flag are shared among these steps and the saved-search tasks. A local
 * broadcast or startSearch can begin a search from outside, and a GPS task keeps the coordinates
 * used by nearby searches.
 */
package com.lantator.fragments.uberbarfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.async.AbsAsyncTask;
import com.lantator.async.LoadMoreResult;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.base.BaseTweetTimelineFragment;
import com.lantator.helper.ActivityHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.SavedSearch;
import com.lantator.model.twitter.SavedSearchCompat;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.ErrorTypes;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.legacytasks.GPSUpdateTask;
import com.lantator.ui.adapter.SearchTweetsAdapter;
import com.lantator.ui.adapter.SearchUsersAdapter;
import com.lantator.ui.adapter.TrendAdapter;
import com.lantator.ui.widgets.MyEditText;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseTweetTimelineFragment {
    static final String TAG = "TwitterSearch";
    /**
     * Menu ids are offsets from Menu.FIRST and act as case labels in onOptionsItemSelected, so
     * every id must differ from the others or the switch will not compile.
     */
    private static final int REFRESHSAVED_MENU_ID = Menu.FIRST + 62;
    private static final int SEARCH_ADD_ID = Menu.FIRST + 5;
    protected MyEditText textMessage;
    protected String current_twitter_search_string = "";
    LinearLayout mMainView;
    RadioGroup mRadioGroup;
    View mSearchButton;
    ImageView mDragHandle;
    View mSearchBox;
    /**
     * Starting coordinates for nearby searches, until a GPSUpdateTask callback overwrites them.
     */
    double current_longitude = -118., current_latitude = 34;
    /**
     * Handle kept so executeExternalSearch can cancel a pending saved-search load before it
     * replaces search results.
     */
    AsyncTask viewSavedSearchAsyncTask;
    /**
     * Handle kept so isRefreshing can see whether a saved-search refresh is still running, and so
     * an external search can cancel it.
     */
    AsyncTask refreshSavedhAsyncTask;
    protected SearchTweetsAdapter searchTweetsAdapter;
    protected SearchUsersAdapter searchUserAdapter;
    /**
     * Action for the local broadcast that searchEventReceiver listens for; the term travels in the
     * "search" extra.
     */
    public static final String BROADCAST_START_SEARCH = "ubersocial.broadcast.start.search";
    /**
     * Static, so it is shared by every instance. While true, showSavedSearches does nothing. The
     * saved-search task and the tweet load task set it back to false when they finish.
     */
    public static boolean externalStartSearch = false;
    /**
     * Term from startSearch, kept here because the text box may not exist yet when the request
     * arrives.
     */
    String externalSearchTerm;
    private GPSUpdateTask myGPSUpdateTask;
    private static final int SEARCH_LIST_ID = Menu.FIRST + 4;
    private static final int NEW_SEARCH_ITEM_ID = Menu.FIRST + 8;
    private static final int SEARCH_ITEM_ID = Menu.FIRST + 6;
    private static final int NEW_TWEET_SEARCHQUERY = Menu.FIRST + 9;

    public SearchFragment() {
    }

    /**
     * Turns on the options menu so onCreateOptionsMenu is called; the no-argument constructor does
     * not.
     */
    public SearchFragment(TwitterAccount account) {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base timeline view is built first and then appended below the search controls, so
        // the list fills the rest of mMainView.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mMainView = (LinearLayout) inflater.inflate(R.layout.fragment_search_fragment_layout, null);
        mRadioGroup = (RadioGroup) mMainView.findViewById(R.id.my_radio_group);
        mSearchButton = mMainView.findViewById(R.id.update);
        // Tweets is checked before onViewCreated attaches the change listener, so this first check
        // starts no search.
        mRadioGroup.check(R.id.option_tweets);
        textMessage = (MyEditText) mMainView.findViewById(R.id.updateText);
        mDragHandle = (ImageView) mMainView.findViewById(R.id.search_pull_down);
        mSearchBox = mMainView.findViewById(R.id.tweetentrybox);
        mMainView.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return mMainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setEmptyText(R.string.no_results_found);

        // The pull-up label signals that pulling from the bottom loads older results, which
        // onRefresh does with isAppending true.
        getPullToRefreshListView().setPullLabel(getText(R.string.p2r_from_bottom_pull_label).toString(), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

        // A change of option starts or stops GPS and then rebuilds the list for the current text.
        // With an empty box, this shows saved searches instead.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.option_nearby) {
                    startGPSListener();
                } else {
                    stopGPSListener();
                }
                updateContent();
            }
        });
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideOnScreenKeyboard();
                String message = getTrimmedQuery();
                // Accepts queries of two or more characters. In Nearby mode it accepts any length,
                // including none; an empty query still ends in the saved-search list through
                // setupListAdapterInUiThread.
                if (message.length() > 1 || mRadioGroup.getCheckedRadioButtonId() == R.id.option_nearby) {
                    performSearch(message);
                }
            }
        });
        textMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideOnScreenKeyboard();
                String message = getTrimmedQuery();
                boolean handled = false;
                // The length check uses the @-stripped query, but the raw trimmed text is passed
                // on. setSearchTerm writes that text back into the box, and onRefresh reads it
                // again through getTrimmedQuery, so the @ is still dropped in Users mode.
                if (actionId == EditorInfo.IME_ACTION_GO && message.length() > 1) {
                    performSearch(textMessage.getText().toString().trim());
                    handled = true;
                }
                // Returning false for other actions leaves them to the default editor handling.
                return handled;
            }
        });

        mDragHandle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeVisibilitySearchbox();
            }
        });
    }

    private void changeVisibilitySearchbox() {
        showSearchBox(mSearchBox.getVisibility() != View.VISIBLE);
    }

    /**
     * The drag handle's icon follows the box state: up while the box is open, down while it is
     * collapsed.
     */
    private void showSearchBox(boolean show) {
        if (show) {
            mSearchBox.setVisibility(View.VISIBLE);
            mDragHandle.setImageResource(R.drawable.ic_grabbar_up);
        } else {
            mSearchBox.setVisibility(View.GONE);
            mDragHandle.setImageResource(R.drawable.ic_grabbar_down);
        }
    }

    private String getTrimmedQuery() {
        String query = textMessage.getText().toString().trim();
        //Remove leading @ if searching for an exact user by user name
        if (query.startsWith("@") && mRadioGroup.getCheckedRadioButtonId() == R.id.option_users) {
            query = query.substring(1);
        }
        return query;
    }

    @Override
    public void onRefresh(boolean isAppending) {
        super.onRefresh(isAppending);
        // loadMoreMode is set by setTweetListAdapter, setUserListAdapter or the saved-search list.
        // MORE_TRENDS and MORE_NONE fall to the default, so pulling loads nothing.
        switch (loadMoreMode) {
            case MORE_TWEETS:
                ListAdapter adapter = getListAdapter();
                // Only a tweet adapter can supply the ids for paging; any other adapter skips
                // loading.
                if (adapter != null && adapter instanceof SearchTweetsAdapter) {
                    adapter = (SearchTweetsAdapter) adapter;
                } else {
                    adapter = null;
                }
                if (adapter != null) {
                    LoadMoreAsyncTask.Params params = new LoadMoreAsyncTask.Params();
                    // Older page: the oldest shown id minus one, so the request starts below
                    // tweets already shown. Example: oldest 1000 gives 999. With no tweets, the id
                    // is 0.
                    if (isAppending) {
                        Long id = ((SearchTweetsAdapter) adapter).getOldestId();
                        if (id != null) {
                            id -= 1;
                        }
                        params.id = id != null ? id : 0;
                    } else {
                        // Newer page: the newest shown id, or 0 when none is known.
                        Long id = ((SearchTweetsAdapter) adapter).getNewestId();
                        params.id = id != null ? id : 0;
                    }
                    try {
                        params.isAppending = isAppending;
                        // The query is read from the text box at this moment, not from
                        // current_twitter_search_string.
                        params.query = getTrimmedQuery();
                        new LoadMoreTweetsAsyncTask(this).execute(params);
                    } catch (Exception e) {
                        final String exMsg = e.getMessage();
                        if (exMsg != null) {
                            UCLogger.e(TAG, exMsg);
                        }
                    }
                }
                break;
            case MORE_USER:
                // The page is the count divided by 20, at least 1. Example: 45 users give page 2,
                // and 10 users give page 1.
                int userPage = Math.max(1, searchUserAdapter.getCount() / 20);
                // The page number travels in Params.id. Non-appending loads pass 0, which
                // LoadMoreUsers treats as a new search and uses to clear the list first.
                LoadMoreAsyncTask.Params usrParam = new LoadMoreAsyncTask.Params(isAppending ? userPage : 0, getTrimmedQuery());
                new LoadMoreUsers(this).execute(usrParam);
                break;
            default:
                break;
        }
    }

    public boolean isNearbySearchEnabled() {
        return mRadioGroup.getCheckedRadioButtonId() == R.id.option_nearby;
    }

    public double getCurrent_latitude() {
        return current_latitude;
    }

    public double getCurrent_longitude() {
        return current_longitude;
    }

    @Override
    public void updateContent() {
        setUpListAdapter();
    }

    /**
     * When the view is not built yet, only the flag and term are recorded; otherwise the search
     * runs now.
     */
    public void startSearch(String searchterm) {
        externalStartSearch = true;
        externalSearchTerm = searchterm;
        if (textMessage != null) {
            executeExternalSearch();
        }
    }

    private void executeExternalSearch() {
        // The term goes into the box before Tweets is checked. If the option changes, the
        // listener's updateContent already sees the new term.
        setSearchTerm(externalSearchTerm);
        mRadioGroup.check(R.id.option_tweets);
        // Cancelling both saved-search tasks stops them from replacing the results of this search
        // when they finish.
        if (viewSavedSearchAsyncTask != null)
            viewSavedSearchAsyncTask.cancel(true);
        if (refreshSavedhAsyncTask != null)
            refreshSavedhAsyncTask.cancel(true);
        performSearch(externalSearchTerm);//don't wait to update the content
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getActivity() != null) {
            boolean hasSavedItems = false;
            menu.add(Menu.NONE, SEARCH_ADD_ID, Menu.FIRST + 4, getText(R.string.menu_save_search)).setIcon(R.drawable.icon_search_save);
            menu.add(Menu.NONE, REFRESHSAVED_MENU_ID, Menu.FIRST + 4, getText(R.string.menu_resfresh_saved_search)).setIcon(R.drawable.ic_menu_refresh);
            // The manage item is added only when at least one saved search is listed.
            if (twApiPlus.listSavedSearch().size() > 0)
                hasSavedItems = true;
            if (hasSavedItems)
                menu.add(1, SEARCH_LIST_ID, Menu.FIRST + 4, getText(R.string.menu_manage_searches)).setIcon(R.drawable.icon_search_delete);

            // The item for tweeting the query appears only when the box holds non-blank text.
            if (textMessage != null) {
                if (textMessage.getText().toString().trim().length() > 0)
                    menu.add(1, NEW_TWEET_SEARCHQUERY, Menu.FIRST, getText(R.string.menu_tweet_searchquery)).setIcon(R.drawable.icon_tweet_new);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case NEW_TWEET_SEARCHQUERY:
                // Opens the tweet composer prefilled with the raw box text.
                ActivityHelper.showTweetBox(getActivity(), textMessage.getText().toString(), -1, -1, -1, null);
                result = super.onOptionsItemSelected(item);
                break;
            case NEW_SEARCH_ITEM_ID:
                textMessage.setText("");
                result = super.onOptionsItemSelected(item);
                break;
            case SEARCH_ITEM_ID:
                // The selected item's title becomes the query, and the list is rebuilt for it.
                textMessage.setText(item.getTitle());
                updateContent();
                break;
            case SEARCH_ADD_ID:
                // Saving needs at least two characters. It uses the plain trimmed text, so a
                // leading @ is kept.
                final String query = textMessage.getText().toString().trim();
                if (query.length() > 1) {
                    // Saving calls the network, so it runs on a new thread and posts its UI work
                    // back through invokeOnMainThread.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The search is saved with a flag telling whether Nearby was
                                // checked.
                                SavedSearch.save(db, twApiPlus.getTwitterApi(), query, 0, mRadioGroup.getCheckedRadioButtonId() == R.id.option_nearby ? true : false);
                                invokeOnMainThread(new Runnable() {
                                    public void run() {
                                        try {
                                            Toast.makeText(getActivity(), getText(R.string.info_saved), Toast.LENGTH_LONG).show();
                                            // tweetlists is cleared first, and
                                            // showSavedSearches(true) then reloads the saved list,
                                            // refreshing from the server if it comes back empty.
                                            if (tweetlists != null)
                                                tweetlists.clear();
                                            showSavedSearches(true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (TwitterException e) {
                                // Only TwitterException is caught here, and it is reported through
                                // NetworkManager.
                                NetworkManager.broadcastError(SearchFragment.this, e, getActivity());
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                break;
            case SEARCH_LIST_ID:
                showManageSearchesDialog();
                break;
            case REFRESHSAVED_MENU_ID:
                // The toast shows at once; the list updates only when refreshSavedSearches
                // finishes.
                Toast.makeText(getActivity(), getText(R.string.info_resfresh_saved_search), Toast.LENGTH_LONG).show();
                refreshSavedSearches();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Left empty so the base class's showContent does nothing here.
     */
    @Override
    protected void showContent() {
    }

    protected void setSearchTerm(String searchterm) {
        // A null term is stored and shown as an empty string, so current_twitter_search_string is
        // never null.
        if (searchterm == null)
            searchterm = "";
        current_twitter_search_string = searchterm;
        textMessage.setText(current_twitter_search_string);
    }

    @Override
    protected void setUpListAdapter() {
        setupListAdapterInUiThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        // GPS stops on every pause; onResume restarts it only if Nearby is still checked.
        stopGPSListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRadioGroup != null && mRadioGroup.getCheckedRadioButtonId() == R.id.option_nearby)
            startGPSListener();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered in onAttach and removed in onDestroy, so broadcasts reach this fragment only
        // between those calls.
        LocalBroadcastManager.getInstance(activity).registerReceiver(searchEventReceiver, new IntentFilter(BROADCAST_START_SEARCH));
    }

    private BroadcastReceiver searchEventReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, which setSearchTerm turns into an empty query.
            String searchTerm = intent.getStringExtra("search");
            externalStartSearch = true;
            startSearch(searchTerm);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchEventReceiver);
    }

    private final void setupListAdapterInUiThread() {
        try {
            // A blank query shows saved searches with reload on. Anything else clears tweetlists
            // and starts a new search.
            if (TextUtils.isEmpty(getTrimmedQuery())) {
                showSavedSearches(true);
            } else {
                tweetlists.clear();
                // Nearby reuses the tweet adapter. LoadMoreTweetsAsyncTask checks
                // isNearbySearchEnabled to choose the location search.
                if (mRadioGroup.getCheckedRadioButtonId() == R.id.option_nearby) {
                    setTweetListAdapter();
                    FlurryLogging.trackEvent("/search", "tweets");
                    FlurryLogging.trackEvent("/search", "nearby");
                } else if (mRadioGroup.getCheckedRadioButtonId() == R.id.option_users) {
                    setUserListAdapter();
                    FlurryLogging.trackEvent("/search", "users");
                } else {
                    setTweetListAdapter();
                    FlurryLogging.trackEvent("/search", "tweets");
                }

                // Starts the first page with isAppending false. Afterwards the search box is
                // collapsed.
                onRefresh(false);
                // The search box is collapsed.
                showSearchBox(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An error whose text contains "You must enter a query." falls back to saved searches
            // without reload. Any other error is broadcast as code 700.
            if (e.toString().contains("You must enter a query.")) {
                try {
                    showSavedSearches(false);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else {
                NetworkManager.broadcastError(700, getActivity());
            }
            // Reopens the collapsed query box after an error so the user can edit the query.
            if (mMainView.findViewById(R.id.tweetentrybox).getVisibility() == View.GONE) {//open the query box in-case there was an error
                changeVisibilitySearchbox();
            }
        }
    }

    private void setTweetListAdapter() {
        // Each search gets a new adapter, so results of earlier searches are dropped.
        searchTweetsAdapter = new SearchTweetsAdapter(getActivity(), true);
        setListAdapter(searchTweetsAdapter);
        loadMoreMode = LoadMoreMode.MORE_TWEETS;
        setRefreshAndLoadingMoreEnabled(true);
    }

    private void setUserListAdapter() {
        // The adapter receives the query as it stands when the adapter is built. Tapping a user
        // opens that profile.
        searchUserAdapter = new SearchUsersAdapter(getActivity(), getTrimmedQuery()) {
            @Override
            public void onUserSelected(String username) {
                ActivityHelper.showProfile(SearchFragment.this.getActivity(), username, -1);
            }
        };
        setListAdapter(searchUserAdapter);
        loadMoreMode = LoadMoreMode.MORE_USER;
        setRefreshAndLoadingMoreEnabled(true);
    }

    @Override
    protected void performPrimaryClickAction(Object object) {
        if (object instanceof User) {
            // Opens the user's profile with the account id of the application's cached API.
            ActivityHelper.showProfile(getActivity(), (User) object, ((UberSocialApplication) getActivity().getApplication()).getCachedApi().getAccount().getAccountId());
        } else if (object instanceof SavedSearchCompat) {
            // A saved-search row runs that search. Any object that is neither a User nor a saved
            // search is cast to Tweet.
            performSearch(((SavedSearchCompat) object).getText());
        } else {
            openTweet((Tweet) object);
        }
    }

    @Override
    protected void performSecondaryClickAction(Object object) {
        if (object instanceof User) {
            openUserDialog(((User) object).screenName);
        } else if (object instanceof SavedSearchCompat) {
            performSearch(((SavedSearchCompat) object).getText());
        } else {
            openTweetDialog((Tweet) object);
        }
    }

    @Override
    protected boolean usesTabnameView() {
        return false;
    }

    protected boolean requireLocationForSearch() {
        return false;
    }

    /**
     * Shows progress, writes the term into the box and rebuilds the list, which starts the load.
     */
    private void performSearch(String searchterm) {
        showProgressBar();
        setSearchTerm(searchterm);
        updateContent();
    }

    private void refreshSavedSearches() {
        UCLogger.e(TAG, "Refresh saved searches");
        refreshSavedhAsyncTask = new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                Exception exception = null;
                try {
                    // Only success or failure matters here. On success, showSavedSearches reads
                    // the list again through getSavedSearches.
                    twApiPlus.getAllSavedSearches();
                } catch (Exception e) {
                    exception = e;
                    e.printStackTrace();
                    UCLogger.e(TAG, e.getMessage());
                }
                return exception;
            }

            @Override
            protected void onPostExecute(Exception exception) {
                super.onPostExecute(exception);
                // Success reloads with reload false. So when showSavedSearches(true) finds an
                // empty list and calls this refresh, the chain ends after one refresh.
                if (exception == null && !isCancelled()) {
                    if (tweetlists != null)
                        tweetlists.clear();
                    showSavedSearches(false);
                } else if (exception != null && exception instanceof TwitterException && ((TwitterException) exception).getReason() == TwitterException.RATE_LIMIT) {
                    NetworkManager.broadcastError(SearchFragment.this, exception, getActivity());
                }
            }
        }.execute();
    }

    private boolean isRefreshing() {
        // True only while the refresh task is running. The saved-search task uses it to keep the
        // progress bar and hold back the empty view.
        return refreshSavedhAsyncTask != null && refreshSavedhAsyncTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private void showSavedSearches(final boolean reload) {
        UCLogger.i(TAG, "Show savedsearch");
        // Nothing happens while an external search is pending, without an activity, or without
        // twApiPlus.
        if (!externalStartSearch && getActivity() != null && twApiPlus != null) {
            viewSavedSearchAsyncTask = new AsyncTask<Void, Void, List<SavedSearchCompat>>() {
                protected void onPreExecute() {
                    // The progress bar shows only when the list has nothing to display.
                    if (getListAdapter() == null || getListAdapter().isEmpty()) {
                        showProgressBar();
                    }
                }

                protected List<SavedSearchCompat> doInBackground(Void... params) {
                    List<SavedSearchCompat> trends = null;
                    try {
                        if (!isCancelled()) {
                            UCLogger.i(TAG, "getSavedSearches from Search ");
                            trends = twApiPlus.getSavedSearches();
                            // An empty saved list with reload on starts a server refresh from this
                            // background thread. Its own result later calls
                            // showSavedSearches(false).
                            if (reload && trends.size() == 0)
                                refreshSavedSearches();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure yields null. onPostExecute then keeps the current adapter
                        // and may show the empty views.
                        trends = null;
                    }
                    return trends;
                }

                protected void onPostExecute(List<SavedSearchCompat> result) {
                    super.onPostExecute(result);
                    if (!isRefreshing()) {
                        hideProgressBar();
                    }
                    // Clearing the flag lets later calls to showSavedSearches run again.
                    externalStartSearch = false;
                    Activity parent = getActivity();
                    if (parent != null) {
                        if (result != null) {
                            // tweetlists now refers to this list, so later clear() calls empty it.
                            // MORE_TRENDS makes onRefresh load nothing, and pulling is disabled.
                            setListAdapter(new TrendAdapter(parent, result, false, true));
                            tweetlists = result;
                            loadMoreMode = LoadMoreMode.MORE_TRENDS;
                            setRefreshAndLoadingMoreEnabled(false);
                        }
                        // The empty view is held back while a refresh is running, because that
                        // refresh will reload the list.
                        if ((result == null || result.isEmpty()) && !isRefreshing()) {
                            showEmptyViews();
                        }
                    }
                }
            }.execute();
        }
    }

    private void setRefreshAndLoadingMoreEnabled(boolean enabled) {
        // Both pull directions are switched together; onRefresh tells them apart through
        // isAppending.
        getPullToRefreshListView().setPullUpEnabled(enabled);
        getPullToRefreshListView().setPullDownEnabled(enabled);
    }

    private void hideOnScreenKeyboard() {
        hideOnScreenKeyboard(textMessage);
    }

    private void showManageSearchesDialog() {
        // Lists saved searches by their text; choosing one deletes it in the background.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_delete_saved_search_title)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setItems(TwitterApiPlus.arrayList2charsequence(twApiPlus.listSavedSearch()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The list is read again at click time and the index is bounds-checked,
                        // because it may have changed since the dialog was built.
                        ArrayList<CharSequence> listSavedSearch = twApiPlus.listSavedSearch();
                        if (which >= 0 && which < listSavedSearch.size()) {
                            CharSequence searchstring = listSavedSearch.get(which);
                            new DeleteSavedSearch(
                                    getActivity(),
                                    searchstring.toString(),
                                    twApiPlus
                            ).execute();
                        }
                    }
                })
                .show();
    }

    public void startGPSListener() {
        if (getActivity() != null) {
            ensureApplication();
            if (application != null) {
                // A running task is stopped first, so only one GPS task exists at a time.
                if (myGPSUpdateTask != null)
                    stopGPSListener();
                myGPSUpdateTask = new GPSUpdateTask(getActivity(), application.getPrefs().getLocationProvider(), new GPSUpdateTask.OnLocationFixListener() {

                    // Both the approximate and the precise fix overwrite the coordinates, so the
                    // latest callback wins.
                    public void onApproxLocationFix(GPSUpdateTask gpsUpdateTask, Address location) {
                        current_longitude = location.getLongitude();
                        current_latitude = location.getLatitude();

                    }

                    public void onLocationFix(GPSUpdateTask gpsUpdateTask, Address location) {
                        current_longitude = location.getLongitude();
                        current_latitude = location.getLatitude();

                    }

                    public void onLocationFailed(GPSUpdateTask gpsUpdateTask, CharSequence errorMsg) {
                        // On failure, a no-location error is broadcast and the coordinates keep
                        // their previous values.
                        NetworkManager.broadcastError(ErrorTypes.ERROR_NO_LOCATION, getActivity());
                    }
                });
            }
        }
    }

    public void stopGPSListener() {
        if (myGPSUpdateTask != null) {
            myGPSUpdateTask.stopService();
            myGPSUpdateTask = null;
        }
    }

    @Override
    public String getCaption() {
        // The caption comes from uiInteractionListener, which must be set by the time this is
        // called.
        return uiInteractionListener.getTxt(R.string.title_search).toString();
    }

    /**
     * An inner class so it can use the fragment's db and call showSavedSearches when it finishes.
     */
    private class DeleteSavedSearch extends AsyncTask<Void, Void, Boolean> {
        private FragmentActivity context;
        private String searchstring;

        private TwitterApiPlus api;

        public DeleteSavedSearch(FragmentActivity context, String searchstring, TwitterApiPlus api) {
            this.context = context;
            this.searchstring = searchstring;
            this.api = api;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The saved search is looked up by its text, and then its owning account by the stored
            // account id.
            SavedSearch s = new SavedSearch(db, searchstring);
            TwitterAccount oldAcc = api.getAccount();
            TwitterAccount searchOwner = api.getAccountsByAccountId(s.getAccountId());
            // The API is switched to the owning account only for the delete and then set back to
            // the account that was active before. When no owner is found, the current account is
            // used.
            if (searchOwner != null)
                api.getTwitterApi().setAccount(searchOwner);
            boolean destroyResult = s.delete(db, api.getTwitterApi());
            if (searchOwner != null) {//switch back to the previously active account
                api.getTwitterApi().setAccount(oldAcc);
            }
            return destroyResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success, the cleared list and showSavedSearches(true) show the saved searches
            // without the deleted one; on failure, only a toast appears.
            if (result) {
                Toast.makeText(context, "'" + searchstring + "' " + context.getText(R.string.info_removed1), Toast.LENGTH_LONG).show();
                if (tweetlists != null)
                    tweetlists.clear();
                showSavedSearches(true);
            } else {
                Toast.makeText(context, context.getText(R.string.savedsearch_failed_to_delete), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Chooses what onRefresh loads when the list is pulled.
     */
    private static enum LoadMoreMode {
        MORE_TWEETS,
        MORE_USER,
        MORE_NEARBY,
        MORE_TRENDS,
        MORE_NONE
    }
    /**
     * Starts at MORE_NONE, so pulls load nothing until an adapter is chosen.
     */
    private LoadMoreMode loadMoreMode = LoadMoreMode.MORE_NONE;
    private long lastId = 0;

    /**
     * Shared base for the paging tasks. owner.get() returns the fragment or null, and the Params
     * type carries one request.
     */
    private static abstract class LoadMoreAsyncTask<T> extends AbsAsyncTask<SearchFragment, LoadMoreAsyncTask.Params, Void, LoadMoreResult<T>> {
        /**
         * Search radius passed to the location search for nearby tweets.
         */
        private static final int SEARCH_RADIUS = 50;

        protected static class Params {
            boolean isAppending;
            int radius = SEARCH_RADIUS;
            long id;
            String query;

            public Params() {
            }

            /**
             * id is a tweet id for tweet searches and a page number for user searches.
             */
            public Params(long id, String query) {
                this.id = id;
                this.query = query;
            }
        }

        public LoadMoreAsyncTask(SearchFragment owner) {
            super(owner);
        }
    }

    private static class LoadMoreTweetsAsyncTask extends LoadMoreAsyncTask<List<Tweet>> {
        /**
         * Direct reference used on the background thread to read the nearby option and the
         * coordinates.
         */
        SearchFragment searchFragment;

        public LoadMoreTweetsAsyncTask(SearchFragment owner) {
            super(owner);
            this.searchFragment = owner;
        }

        protected LoadMoreResult<List<Tweet>> doInBackground(LoadMoreAsyncTask.Params... params) {
            try {
                List<Tweet> tweets;
                // Nearby mode adds the current coordinates and SEARCH_RADIUS; both paths page from
                // params[0].id in the direction given by isAppending.
                if (searchFragment.isNearbySearchEnabled()) {
                    tweets = owner.get().twApiPlus.getTwitterApi().searchTwitterLocation(params[0].query, searchFragment.getCurrent_latitude(), searchFragment.getCurrent_longitude(), LoadMoreAsyncTask.SEARCH_RADIUS, params[0].id, params[0].isAppending);
                } else {
                    tweets = owner.get().twApiPlus.getTwitterApi().searchTwitter(params[0].query, params[0].id, params[0].isAppending);
                }
                // The result carries isAppending so onSafePostExecute knows where to put the
                // tweets.
                return new LoadMoreResult<List<Tweet>>(tweets, params[0].isAppending);
            } catch (Exception e) {
                e.printStackTrace();
                return new LoadMoreResult<List<Tweet>>(e);
            }
        }

        @Override
        protected void onSafePostExecute(SearchFragment owner, LoadMoreResult<List<Tweet>> result) {
            super.onSafePostExecute(owner, result);
            // Clears the external-search flag whether the load succeeded or failed.
            externalStartSearch = false;
            // The result is applied only while the fragment is attached to an activity.
            if (!owner.isDetached() && owner.getActivity() != null) {
                SearchTweetsAdapter adapter = owner.searchTweetsAdapter;
                if (result.isSuccess()) {
                    if (adapter != null) {
                        try {
                            // An empty adapter takes the tweets whole. Otherwise appended pages go
                            // to the bottom and newer pages to the top. Example: a new search uses
                            // setTweets, and a pull-up adds to the bottom.
                            if (adapter.getCount() == 0) {
                                adapter.setTweets(result.result);
                            } else if (result.isAppending) {
                                adapter.addTweetsToBottom(result.result);
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter.addTweetsToTop(result.result);
                                adapter.notifyDataSetChanged();
                            }
                            // If the list is still empty after the update, the box reopens and the
                            // empty view shows.
                            if (adapter.isEmpty()) {
                                owner.showSearchBox(true);
                                owner.showEmptyViews();
                            }
                        } catch (Exception e) {
                            final String exMsg = e.getMessage();
                            if (exMsg != null) {
                                UCLogger.e(TAG, exMsg);
                            }
                        }
                    }
                } else {
                    // On failure, existing results stay; only an empty list reopens the box and
                    // shows the empty view.
                    if (adapter.isEmpty()) {
                        owner.showSearchBox(true);
                        owner.showEmptyViews();
                    }
                }
                // Ends the pull-to-refresh animation on every attached path.
                owner.getPullToRefreshListView().onRefreshComplete();
            }
        }

        @Override
        protected boolean needShowProgress() {
            // The progress bar shows only while the tweet adapter has nothing in it.
            return owner.get() != null && isAdapterEmpty(owner.get().searchTweetsAdapter);
        }
    }

    private static class LoadMoreUsers extends LoadMoreAsyncTask<List<User>> {
        /**
         * Kept from doInBackground so onSafePostExecute can tell whether this load was a new
         * search.
         */
        LoadMoreAsyncTask.Params param;

        public LoadMoreUsers(SearchFragment owner) {
            super(owner);
        }

        protected LoadMoreResult<List<User>> doInBackground(LoadMoreAsyncTask.Params... params) {
            final SearchFragment fragment = owner.get();
            if (fragment == null) {
                // Returns null if the fragment no longer exists.
                return null;
            }
            try {
                param = params[0];
                // params[0].id is the page number here, not a user id.
                List<User> users = fragment.twApiPlus.getTwitterApi().getSearchUsers(params[0].id, params[0].query);
                return new LoadMoreResult<List<User>>(users);
            } catch (Exception e) {
                // Errors are broadcast from the background thread and also returned as a failed
                // result.
                NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                return new LoadMoreResult<List<User>>(e);
            }
        }

        @Override
        protected void onSafePostExecute(SearchFragment owner, LoadMoreResult<List<User>> result) {
            super.onSafePostExecute(owner, result);
            if (result.isSuccess()) {
                // Page 0 marks a new search, so old users are cleared before the new ones are
                // added; appended pages go after the existing ones.
                if (param.id == 0) {
                    UCLogger.i(TAG, "clearing list of users");
                    owner.searchUserAdapter.clear();
                }
                owner.searchUserAdapter.addThreadedList(result.result);
                // An empty page reopens the box and shows the empty view, even when it was
                // appended to earlier results.
                if (result.result.size() == 0) {
                    owner.showSearchBox(true);
                    owner.showEmptyViews();
                } else if (needShowProgress()) {
                }
            } else {
                owner.showSearchBox(true);
                owner.showEmptyViews();
            }
            owner.getPullToRefreshListView().onRefreshComplete();
        }

        @Override
        protected boolean needShowProgress() {
            // Progress is requested whenever the fragment still exists, whatever the list holds.
            return owner.get() != null;
        }
    }

}
