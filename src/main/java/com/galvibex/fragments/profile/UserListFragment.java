/*
 * Shows a list of users for the profile user passed under the "user" argument. User ids are
 * fetched in cursor batches, and user details are then looked up for the current position.
 * loadData builds a UserIdsLoadParams from the fragment's position, cursor and user and runs a
 * LoadUsersTask, whose onPostExecute writes back the advanced position and the cursor it used. A
 * full load resets position to -1 and makes the task fetch ids anew, while an appending load
 * reuses the saved cursor. Clicking or key-selecting a row opens that user's profile under the
 * active account.
 */
package com.galvibex.fragments.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;

import com.galvibex.UberSocialApplication;
import com.galvibex.fragments.base.BaseTimelineFragment;
import com.galvibex.helper.Navigator;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.twitter.TwitterApiWrapper.TwitterCursor;
import com.galvibex.ui.adapter.UserListAdapter;
import com.solronex.async.AsyncResult;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LogHelper;
import com.solronex.net.api.twitter.TwitterException;
import com.lantator.R;

import java.util.ArrayList;
import java.util.List;

public class UserListFragment extends BaseTimelineFragment {
    public static final String TAG = UserListFragment.class.getName();

    /**
     * Restored from saved state when present, otherwise taken from the arguments, and saved again
     * in onSaveInstanceState.
     */
    protected User        user;
    /**
     * The id cursor from the last successful load; reset during adapter setup and reused by
     * appending loads.
     */
    private TwitterCursor cursor;

    private UserListAdapter userAdapter;
    /**
     * Starts at -1 and is set back to -1 by every full load. Each successful load increments it,
     * so the first load sends -1 and the next appending load sends 0. It is passed to both
     * getUserIds and lookupUsers.
     */
    private int             position = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.user = savedInstanceState.getParcelable("user");
        } else
            this.user = this.getArguments().getParcelable("user");
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("user", this.user);
    }

    @Override
    protected void setupListAdapter() {
        // With no user there is nothing to list, so the empty view is shown and no adapter is
        // created.
        if (this.user == null) {
            this.showEmptyView();
            this.hideProgressBar();
            return;
        }
        if (this.cursor != null) {
            // The kept cursor is reset every time the adapter is set up, which happens before
            // loadContent starts a load.
            this.cursor.reset();
        }
        if (this.userAdapter == null) {
            // The first setup creates an adapter; later setups reattach the one captured by
            // setListAdapter.
            this.setListAdapter(new UserListAdapter(this.getActivity(), this.user.screenName) {});
        } else {
            this.setListAdapter(this.userAdapter);
        }
    }

    /**
     * Both key presses and clicks cast the item to User, so every row object must be a User.
     */
    @Override
    protected void handleKeyPress(final Object item) {
        this.showUserProfile((User) item);
    }

    @Override
    protected void handleItemClick(final Object item) {
        super.handleItemClick(item);
        this.showUserProfile((User) item);
    }

    private void showUserProfile(final User user) {
        // The profile opens under the active account's id, which assumes an active account exists.
        Navigator.openProfileOfUser(this.getActivity(), user,
            ((UberSocialApplication) this.getActivity().getApplication()).getAccountManager().getActiveAccount().getAccountId());
    }

    @Override
    protected void loadContent() {
        // The adapter is set up first so that the task finds a list adapter in onPreExecute and
        // onPostExecute. When user is null no adapter is made, but loadData then starts no task
        // either.
        this.setupListAdapter();
        this.loadData(false);
    }

    @Override
    public void refresh() {
        this.loadData(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when an adapter exists but is empty, for example after a failed first load.
        if ((this.userAdapter != null) && (this.userAdapter.getCount() == 0)) {
            this.loadContent();
        }
    }

    @Override
    public void setListAdapter(final ListAdapter adapter) {
        super.setListAdapter(adapter);
        // The cast requires any adapter set on this fragment to be a UserListAdapter.
        this.userAdapter = (UserListAdapter) adapter;
    }

    @Override
    public void loadData(final boolean isAddingResults) {
        super.loadData(isAddingResults);

        if (!isAddingResults) {
            // Only full loads restart at -1; appending loads continue from the position advanced
            // by the previous result.
            this.position = -1;
        }
        if (this.user == null) {
            this.hideProgressBar();
            this.showEmptyView();
        } else {
            // isAddingResults travels as the refresh flag. It decides whether the saved cursor is
            // reused, and it is handed to AsyncResult with the page, where onPostExecute reads
            // result.cached to choose between appending and replacing.
            final LoadUsersTask.UserIdsLoadParams params =
                new LoadUsersTask.UserIdsLoadParams(this.position, this.user.screenName, this.cursor, isAddingResults);
            new LoadUsersTask(this).execute(params);
        }

    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setEmptyTextResource(R.string.no_friends);
    }

    public static Fragment newInstance(final User user){
    	UserListFragment fragment = new UserListFragment();
    	
    	final Bundle args = new Bundle();
        args.putParcelable("user", user);
    	
    	fragment.setArguments(args);
    	
    	return fragment;
    }	
    /**
     * One load's result: the looked-up users and the cursor they came from, which onPostExecute
     * stores back on the fragment.
     */
    private static final class UsersPage {
        private List<User> users;
        private TwitterCursor    cursor;

        public UsersPage(final List<User> users, final TwitterCursor cursor) {
            this.users = users;
            this.cursor = cursor;
        }

        public List<User> getUsers() {
            return this.users;
        }

        public TwitterCursor getCursor() {
            return this.cursor;
        }
    }

    /**
     * Holds a direct reference to its fragment and touches the fragment's views in onPreExecute
     * and onPostExecute.
     */
    public static class LoadUsersTask extends AsyncTask<LoadUsersTask.UserIdsLoadParams, Void, AsyncResult<UsersPage>> {

        private final UserListFragment owner;

        public LoadUsersTask(final UserListFragment owner) {
            this.owner = owner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar shows only for an empty list, so appending loads keep the existing
            // rows visible without it.
            if (this.owner.getListAdapter().isEmpty()) {
                this.owner.showProgressBar();
            }
        }

        @Override
        protected AsyncResult<UsersPage> doInBackground(final UserIdsLoadParams... params) {
            AsyncResult<UsersPage> r = null;
            try {
                TwitterCursor cursor = params[0].cursor;
                // Ids are fetched anew when there is no cursor yet or the load is not appending;
                // an appending load with a saved cursor reuses that cursor.
                if ((cursor == null) || !params[0].refresh) {
                    LogHelper.logDebug(TAG, "no user ids (or this is update), should load some.");
                    cursor = this.owner.api.getTwitterApi().getUserIds(params[0].position, params[0].screenName, true);
                }
                LogHelper.logDebug(TAG, "UserIds position: " + cursor.getPosition());
                // When hasMore is false, the batch size decides the next step: with 1200 ids an
                // empty page is returned with the same cursor, and with 5000 the next batch is
                // fetched from getNextCursor and its users are looked up below.
                if (!cursor.hasMore()) {
                    // a batch smaller than 5000 ids means there are no further ids to fetch
                    if (cursor.getIdCount() < 5000) {
                        LogHelper.logDebug(TAG, "no more users available.");
                        r = new AsyncResult<UsersPage>(new UsersPage(new ArrayList<User>(), cursor), params[0].refresh);
                    } else {
                        LogHelper.logDebug(TAG, "Load next ids");
                        cursor = this.owner.api.getTwitterApi().getUserIds(cursor.getNextCursor(), params[0].screenName, true);
                    }
                }
                // r is still null unless the no-more-users branch set it, so user details are
                // looked up for the cursor's next ids at the given position.
                if (r == null) {
                    final List<User> users = this.owner.api.getTwitterApi().lookupUsers(cursor.getNextIds(), params[0].position);
                    final UsersPage page = new UsersPage(users, cursor);
                    r = new AsyncResult<UsersPage>(page, params[0].refresh);
                }

            } catch (final TwitterException te) {
                switch (te.getErrorCode()) {
                    case 3:
                        // a null result shows the protected timeline message
                        break;
                    // Other error codes are reported, logged and returned as a failed result,
                    // which shows the empty view.
                    default:
                        NetworkManager.sendNetworkError(this.owner, te, this.owner.getActivity());

                        LogHelper.logErrorWithThrowable(TAG, "Loading more followers failed", te);
                        r = new AsyncResult<UsersPage>(te);
                }
            } catch (final Exception e) {
                LogHelper.logException(e);
                r = new AsyncResult<UsersPage>(e);

              // connection failures are not reported
			  if (e.toString().equals("Connection failed. Please try again."))  { 
            		// do nothing 
            	} else {
                	// Other exceptions are reported and logged; every exception leaves a failed
                	// result, which onPostExecute shows as the empty view.
                	NetworkManager.sendNetworkError(this.owner, e, this.owner.getActivity());

                    LogHelper.logErrorWithThrowable(TAG, "Loading more followers failed", e);
                    r = new AsyncResult<UsersPage>(e);
            	
            	}
                
            }

            return r;
        }

        @Override
        protected void onPostExecute(final AsyncResult<UsersPage> result) {
            super.onPostExecute(result);
            // The refresh and progress indicators are cleared before the result is inspected,
            // whatever it turns out to be.
            this.owner.onRefreshComplete();
            this.owner.hideProgressBar();

            // A null result comes only from the code-3 error, so the protected-timeline text is
            // shown and loading is disabled.
            if (result == null) {
                this.owner.showEmptyView();
                this.owner.setEmptyTextResource(R.string.profile_timeline_protected);
                this.owner.disableLoading();
            } else if (result.isSuccess()) {
                final UserListAdapter adapter = (UserListAdapter) this.owner.getListAdapter();

                if (result.cached) {
                    adapter.addUsers(result.value.getUsers());
                } else {
                    adapter.setUsers(result.value.getUsers());
                }

                // setChecked receives true only when this load returned at least one user.
                adapter.setChecked(result.value.getUsers().size() > 0);

                // position and cursor advance on every successful result, including an empty one.
                this.owner.position++;
                this.owner.cursor = result.value.getCursor();
                // The empty view shows only when this load returned no users and the adapter has
                // no rows at all, so an empty appended page keeps the existing rows.
                if (result.value.getUsers().isEmpty() && (adapter.getCount() == 0)) {
                    this.owner.showEmptyView();
                }
            } else {
                this.owner.showEmptyView();
            }
        }

        /**
         * Holds the position, screen name, saved cursor and appending flag (stored as refresh) for
         * one LoadUsersTask run.
         */
        private static final class UserIdsLoadParams {
            public final long          position;
            public final String        screenName;
            public final boolean       refresh;
            public final TwitterCursor cursor;

            public UserIdsLoadParams(final long position, final String screenName, final TwitterCursor cursor, final boolean refresh) {
                this.position = position;
                this.screenName = screenName;
                this.cursor = cursor;
                this.refresh = refresh;
            }
        }
    }
}
