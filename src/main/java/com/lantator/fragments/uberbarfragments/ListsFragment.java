/*
 * Shows the current account's Twitter lists in a pull-to-refresh list, split into lists the
 * account owns and lists it follows from other owners, with lists already pinned to the side menu
 * marked as checked. Account changes, updateContent and showContent all go through onRefresh,
 * which cancels any unfinished load and starts a LoadListsTask for the current account. The task
 * fetches and groups the lists in the background and reads list items from the slide-menu
 * settings. It then hands both results to the TwitterListAdapter on the UI thread. The
 * post-execute step writes to the adapter field that setUpListAdapter creates, so the adapter must
 * exist before a load completes.
 */
package com.lantator.fragments.uberbarfragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.async.AbsAsyncTask;
import com.lantator.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.TwitterList;
import com.lantator.model.twitter.TwitterListArray;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.ui.adapter.TwitterListAdapter;
import com.lantator.ui.uberbar.ListMenuItem;
import com.lantator.ui.uberbar.SlideMenuSettings;
import com.lantator.ui.uberbar.UberBarItem;

import java.util.ArrayList;
import java.util.List;

public class ListsFragment extends BaseTweetTimelineWithAccountSelection {

    private static final String TAG = "ListsFragment";

    private static final int MAX_TITLE_CHARS = 20;

    /**
     * Adapter for the lists screen; getCaption and supportJumpToTop detect this screen by checking
     * whether the list adapter is of this type.
     */
    TwitterListAdapter twitterListsAdapter;

    /**
     * Selected list; while it is null, getCaption falls back to a fixed "Twitter List" caption.
     */
    TwitterList twitterList = null;

    public ListsFragment() {

    }

    public ListsFragment(TwitterAccount account) {
        this.account = account;
    }

    @Override
    protected void onAccountChanged(TwitterAccount twitterAccount) {
        super.onAccountChanged(twitterAccount);

        // The adapter is only rebuilt and reloaded while attached to an activity; when detached,
        // the new account is just stored for the next load.
        account = twitterAccount;

        if (getActivity() != null) {
            setUpListAdapter();
            updateContent();
        }
    }

    @Override
    public void updateContent() {

        onRefresh(false);
    }

    @Override
    public void showContent() {

        onRefresh(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Replaces any account given to the constructor with the account that twApiPlus currently
        // holds.
        account = twApiPlus.getAccount();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setUpListAdapter() {

        if (getActivity() != null) {
            twitterListsAdapter = new TwitterListAdapter(getActivity(), true);
            setListAdapter(twitterListsAdapter);
            getListView().setClickable(false);
        }
    }

    @Override
    public void onRefresh(boolean isAppending) {

        super.onRefresh(isAppending);

        // Only one load runs at a time: an unfinished earlier task is cancelled before a task with
        // the current account starts.
        if (loadListsTask != null && loadListsTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadListsTask.cancel(true);
        }

        Params params = new Params(account, isAppending, application);
        // The cast works because execute returns the task it was called on.
        loadListsTask = (LoadListsTask) new LoadListsTask(this).execute(params);
    }

    @Override
    public String getCaption() {
        // On the lists screen the caption is the manage-lists string; otherwise it is the selected
        // list's name.
        if (getListAdapter() instanceof TwitterListAdapter) {
            return uiInteractionListener.getTxt(R.string.menu_manage_lists).toString();
        }
        else {
            return twitterList == null ? "Twitter List" : twitterList.getListname();
        }

    }

    @Override
    protected boolean supportJumpToTop() {
        // Jump-to-top is offered only when some adapter other than the lists adapter is showing.
        return getListAdapter() != null && !(getListAdapter() instanceof TwitterListAdapter);
    }

    public String getListUrl() {

        return twitterList.getUri();
    }

    /**
     * Snapshot of the inputs handed to LoadListsTask at execute time.
     */
    private class Params {

        public TwitterAccount account;
        public boolean isAppendind;
        public UberSocialApplication app;

        public Params(TwitterAccount acc, boolean isAp, UberSocialApplication app) {
            account = acc;
            isAppendind = isAp;
            this.app = app;
        }
    }

    /**
     * lists holds section header rows and list rows in display order; checkedLists holds the URIs
     * of lists found in the side menu.
     */
    private class LoadListsResult {
        public TwitterListArray lists = new TwitterListArray();
        public List<String> checkedLists = new ArrayList<String>();
    }

    private class LoadListsTask extends
            AbsAsyncTask<ListsFragment, Params, Void, LoadListsResult> {

        public LoadListsTask(ListsFragment owner) {
            super(owner);
        }

        /**
         * Early exits return an empty result, not null, so the adapter is cleared and the empty
         * view shown. A null return happens only when no application object can be found, and then
         * the adapter is left untouched.
         */
        @Override
        protected LoadListsResult doInBackground(Params... params) {
            LoadListsResult result = new LoadListsResult();

            if (params == null || params.length == 0 || params[0].account == null) {

                return result;

            }

            String userName = params[0].account.getUsername();
            if (TextUtils.isEmpty(userName)) {
                return result;
            }
            try {
                // Reads and may set the fragment's application field, falling back to the
                // activity's application.
                if (application == null) {
                    if (getActivity() != null) {
                        application = (UberSocialApplication) getActivity().getApplication();
                    }
                    if (application == null) {
                        return null;
                    }
                }
                TwitterApiWrapper api = application.getCachedApi().getTwitterApi();
                TwitterListArray alllists = new TwitterListArray(api.getUserLists(userName));
                TwitterListArray sublists = new TwitterListArray();
                TwitterListArray mylists = new TwitterListArray();
                if (alllists == null)
                    return result;

                // Lists with no owner are skipped. The owner is compared to the username ignoring
                // case, so owner "Alice" with username "alice" counts as an own list.
                for (TwitterList list : alllists) {
                    if (list == null || TextUtils.isEmpty(list.getListowner())) {
                        continue;
                    }
                    if (list.getListowner().equalsIgnoreCase(userName)) {
                        mylists.add(list);
                    }
                    else {
                        sublists.add(list);
                    }
                }

                // A header row is added only for a non-empty group. For example, two own lists and
                // one followed list give five rows: header, two lists, header, one list.
                if (mylists.size() > 0) {
                    result.lists.add(new TwitterList(getText(R.string.lists_your_lists).toString()));
                    result.lists.addAll(mylists);
                }

                if (sublists.size() > 0) {
                    result.lists.add(new TwitterList(getText(R.string.lists_following).toString()));
                    result.lists.addAll(sublists);
                }
            }

            catch (Exception e) {
                // A failure is broadcast as an error; rows added before it stay in the result, and
                // checked lists are still collected below.
                ListsFragment ownerObj = owner.get();
                if (ownerObj != null) {
                    NetworkManager.broadcastError(ownerObj, e, ownerObj.getActivity());
                }
            }

            // owner.get() can return null, and then no checked lists are collected.
            ListsFragment ownerObj = owner.get();
            if (ownerObj != null && ownerObj.application != null) {
                SlideMenuSettings uberbarSettings = ownerObj.application.getUberbarSettings();
                for (int i = 0; i < uberbarSettings.getItemCount(); ++i) {
                    UberBarItem barItem = uberbarSettings.getItem(i);
                    // type 2 marks a list menu item
                    if (UberBarItem.TYPE_LIST == barItem.getType()) {
                        String selectedListUri = ((ListMenuItem) barItem).getUri();
                        // Side-menu items with the same URI are recorded once.
                        if (!result.checkedLists.contains(selectedListUri)) {
                            result.checkedLists.add(selectedListUri);
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onSafePostExecute(ListsFragment owner, LoadListsResult result) {
            super.onSafePostExecute(owner, result);
            // If the pull-to-refresh view is gone, the result is dropped.
            if (owner != null && owner.getPullToRefreshListView() != null) {
                owner.getPullToRefreshListView().onRefreshComplete();
                if (result == null) {
                    owner.showEmptyViews();
                }
                else {
                    // Checked URIs are set before the list array, which the adapter then shows.
                    twitterListsAdapter.setCheckedItems(result.checkedLists);
                    twitterListsAdapter.setTwitterListArray(result.lists);
                    if (result.lists.isEmpty()) {
                        owner.showEmptyViews();
                    }
                }
            }
        }

        @Override
        protected boolean needShowProgress() {
            // A progress indicator is shown only when nothing is shown yet, so refreshing over
            // existing rows does not block the screen.
            return owner.get() != null
                    && isAdapterEmpty(owner.get().getListAdapter());
        }
    }

    /**
     * Latest load task, kept so onRefresh can cancel it.
     */
    private LoadListsTask loadListsTask;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.dialogtitle_selectlist_no_lists);

        // Pull-up loading is turned off because all lists come back in one request.
        getPullToRefreshListView().setPullUpEnabled(false);

    }

}
