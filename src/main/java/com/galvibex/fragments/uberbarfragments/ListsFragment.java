/*
 * Lists the Twitter lists of the selected account, split into the account's own lists and lists
 * owned by others, with each group preceded by a heading entry. loadContent installs a
 * TwitterListAdapter. loadTimeline cancels any unfinished ListsLoader and starts a new one. The
 * loader fetches the lists through the API wrapper, groups them by owner and also gathers URIs
 * from the list tabs in the tab manager. The adapter receives both the URIs and the lists.
 */
package com.galvibex.fragments.uberbarfragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvibex.UberSocialApplication;
import com.galvibex.task.FragmentTask;
import com.galvibex.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.TwitterList;
import com.galvibex.model.twitter.TwitterListArray;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.ui.adapter.TwitterListAdapter;
import com.galvibex.ui.screens.ListTab;
import com.galvibex.ui.screens.Tab;
import com.galvibex.ui.screens.TabManager;
import com.solronex.async.AsyncTask;
import com.lantator.R;

import java.util.ArrayList;
import java.util.List;

public class ListsFragment extends BaseTweetTimelineWithAccountSelection {

	TwitterListAdapter listAdapter;
	private ListsLoader loadTask;
	TwitterList selectedList = null;

	public ListsFragment() {

	}

	public ListsFragment(TwitterAccount account) {
		super();

		this.account = account;
	}

	@Override
	protected void onAccountSwitched(TwitterAccount account) {
		super.onAccountSwitched(account);

		this.account = account;
		// After an account switch, the adapter is rebuilt and the lists reloaded, but only while
		// the fragment is attached.
		if (getActivity() != null) {
			loadContent();
			refreshContent();
		}
	}

	@Override
	public void refreshContent() {
		loadTimeline(false);
	}

	@Override
	public void showContent() {
		// Showing the fragment always starts a new fetch; the lists are not cached here.
		loadTimeline(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The active API account replaces any account passed to the constructor each time the view
		// is created.
		account = api.getActiveAccount();

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void loadContent() {

		if (getActivity() != null) {
			listAdapter = new TwitterListAdapter(getActivity(), true);
			setListAdapter(listAdapter);

			// List rows are not clickable.
			getListView().setClickable(false);
		}
	}

	@Override
	public void loadTimeline(boolean newer) {
		super.loadTimeline(newer);

		// Only one load runs at a time; a running or pending loader is cancelled before the next
		// starts.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}

		ListsParams params = new ListsParams(account, newer, app);
		loadTask = (ListsLoader) new ListsLoader(this).execute(params);
	}

	@Override
	protected boolean isAdapterReady() {
		return getListAdapter() != null && !(getListAdapter() instanceof TwitterListAdapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setStatusMessage(R.string.dialogtitle_selectlist_no_lists);
		// Pull-up loading is turned off; each load fetches the whole set of lists.
		setPullUpEnabled2(false);

	}

	private class ListsParams {
		public TwitterAccount account;
		public boolean refresh;
		public UberSocialApplication app;

		public ListsParams(TwitterAccount account, boolean refresh, UberSocialApplication app) {
			this.account = account;
			this.refresh = refresh;
			this.app = app;
		}
	}

	private class ListsResult {
		/**
		 * Both collections start empty, so the early returns below still yield a usable result
		 * that leads to the empty message.
		 */
		public TwitterListArray lists = new TwitterListArray();
		public List<String> uberbarUris = new ArrayList<String>();
	}

	private class ListsLoader extends FragmentTask<ListsFragment, ListsParams, Void, ListsResult> {

		public ListsLoader(ListsFragment fragment) {
			super(fragment);
		}

		@Override
		protected ListsResult doInBackground(ListsParams... params) {
			ListsResult result = new ListsResult();

			// A missing account or an empty username returns the empty result without any network
			// call.
			if (params == null || params.length == 0 || params[0].account == null)
				return result;

			String username = params[0].account.getUsername();
			if (TextUtils.isEmpty(username))
				return result;

			try {
				// If the fragment's app field is unset, it is taken from the activity. With no
				// application at all the loader returns null, which onSafePostExecute turns into
				// the empty message.
				if (app == null) {
					if (getActivity() != null) {
						app = (UberSocialApplication) getActivity().getApplication();
					}

					if (app == null) {
						return null;
					}
				}

				TwitterApiWrapper wrapper = app.getApi().getApiWrapper();
				TwitterListArray userArray = null;
				TwitterListArray othersList = new TwitterListArray();
				TwitterListArray usersList = new TwitterListArray();
				userArray = new TwitterListArray(wrapper.getUserLists(username));

				if (userArray == null)
					return result;

				// Entries with no owner are skipped. The owner is compared with the username
				// ignoring case, so owner "Alice" with username "alice" goes into the user's own
				// group.
				for (TwitterList list : userArray) {
					if (list == null || TextUtils.isEmpty(list.getListowner()))
						continue;

					if (list.getListowner().equalsIgnoreCase(username))
						usersList.add(list);
					else
						othersList.add(list);
				}

				// A heading TwitterList comes before each group, and a group with no lists is left
				// out along with its heading.
				if (usersList.size() > 0) {
					result.lists.add(new TwitterList(getText(R.string.lists_your_lists).toString()));
					result.lists.addAll(usersList);
				}

				if (othersList.size() > 0) {
					result.lists.add(new TwitterList(getText(R.string.lists_following).toString()));
					result.lists.addAll(othersList);
				}

			} catch (Exception e) {
				// On failure the error is reported and the lists stay as collected so far; the tab
				// URIs are still gathered below.
				final ListsFragment fragment = fragmentRef.get();
				if (fragment != null)
					NetworkManager.sendNetworkError(fragment, e, fragment.getActivity());
			}

			// get uberbar uris
			final ListsFragment fragment = fragmentRef.get();

			if (fragment != null && fragment.app != null) {
				TabManager tabs = fragment.app.getTabManager();
				for (int i = 0; i < tabs.size(); i++) {
					Tab tab = tabs.getTab(i);
					// Tabs whose type is 2 are cast to ListTab. The value clearIcon returns is
					// kept as a URI, and duplicates are added once.
					if (2 == tab.getType()) {
						final ListTab list = (ListTab) tab;
						String uri = list.clearIcon();
						if (!result.uberbarUris.contains(uri))
							result.uberbarUris.add(uri);
					}
				}
			}

			return result;
		};

		@Override
		protected void onSafePostExecute(ListsFragment fragment, ListsResult result) {
			super.onSafePostExecute(fragment, result);
			// Nothing is updated once the fragment or its list view is gone.
			if (fragment == null || fragment.getListView() == null) {
				return;
			}
			fragment.hideProgress();

			if (result == null) {
				fragment.showEmptyMessage();
				return;
			}

			// The URIs are set before the lists, so they are in place when the lists are handed
			// over.
			listAdapter.setUberbarUris(result.uberbarUris);
			listAdapter.setLists(result.lists);

			if (result.lists.isEmpty()) {
				fragment.showEmptyMessage();
			}
		};

		@Override
		protected boolean canRun() {
			// The loader runs only while the fragment exists and its list adapter passes isReady.
			return fragmentRef.get() != null && isReady(fragmentRef.get().getListAdapter());
		}
	}
}
