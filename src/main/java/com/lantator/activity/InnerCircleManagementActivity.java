/*
 * Lets the user manage an inner-circle list of followers: a list view shows the users already in
 * the circle, and an autocomplete field offers known followers to add. At start two LoadUsersTask
 * runs fill the list and the autocomplete from the local database. The add button and the Done key
 * both end in the same add steps; when no suggestion is picked and the suggestion count is not
 * exactly one, the typed name is first looked up in the background with each stored account. The
 * picked suggestion index is shared by the field's listeners and the add button and is reset
 * whenever the text changes. Tapping a listed user asks for confirmation before removing them, and
 * the reload menu refreshes friends and reloads the autocomplete.
 */
package com.lantator.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.async.AsyncTaskManager;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.AutoCompleteHelper;
import com.lantator.helper.ThemeHelper;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.image.ImageFetcher;
import com.lantator.net.legacytasks.base.UIInteractionListener;
import com.lantator.ui.adapter.AutoCompleteFriendsAdapter;
import com.lantator.ui.adapter.SimpleUserAdapter;
import com.lantator.ui.drawable.TwoColorDividerLine;
import com.lantator.ui.themes.UberSocialTheme;

import java.lang.ref.WeakReference;
import java.util.List;

public class InnerCircleManagementActivity extends UberSocialBaseListActivity implements UIInteractionListener
{
	private AutoCompleteTextView usernameText;
	private ImageButton addToListBtn;

	// loading bar
	private FrameLayout progressIndicator;
	private ProgressBar progressbar;

	/**
	 * Index of the suggestion last clicked in the autocomplete dropdown, or -1 when none is
	 * picked; afterTextChanged resets it to -1, so it only holds until the text is next edited.
	 */
	private int selectedItemPosition = -1;

	private AsyncTaskManager taskManager;
	private TwitterApiPlus apiPlus;

	/**
	 * Two fetchers, one per avatar size (dropdown rows and list rows); initCache gives both the
	 * application's shared image cache.
	 */
	private ImageFetcher mAutocompleteAvatarFetcher;
	private ImageFetcher mUsersAvatarFetcher;
	private int mAutocompleteAvatarSize;
	private int mAvatarSize;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inner_circle_management_view);
        // Shared API object whose active account the background lookup below switches, so other
        // users of it see that change.
        apiPlus = ((UberSocialApplication) this.getApplication()).getCachedApi();

		usernameText = (AutoCompleteTextView) findViewById(R.id.username_text);
		addToListBtn = (ImageButton) findViewById(R.id.add_btn);

		progressIndicator = (FrameLayout) findViewById(R.id.progress_layout);
		progressbar = (ProgressBar) findViewById(R.id.activityspinner);
		progressbar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_1));
        progressbar.setIndeterminate(false);
		TextView progresstext = (TextView) findViewById(R.id.progresstext);
		progresstext.setText(R.string.updating_followers);

		taskManager = new AsyncTaskManager();
        // Stays disabled until afterTextChanged sees non-empty text.
        addToListBtn.setEnabled(false);
		handleColorThemeing();
		ThemeHelper.ActionBarStyling( this.application, this, R.string.inner_circle_management_title, getSupportActionBar(), true);

		// initCache must run before initAdapters, because the adapter setters called when the load
		// tasks finish hand these fetchers to the adapters.
		initCache();
		initListeners();
		initAdapters();

	}

	/**
	 * Reads both avatar sizes in pixels, then creates each fetcher on first use or reuses the
	 * existing one; in both branches the fetcher is pointed at the application's image cache and
	 * given its placeholder image.
	 */
	private void initCache() {
		mAutocompleteAvatarSize = getResources().getDimensionPixelSize(R.dimen.autocomplete_item_height);
		mAvatarSize = getResources().getDimensionPixelSize(R.dimen.innercircle_manage_avatar_size);

		if (mAutocompleteAvatarFetcher == null) {
			mAutocompleteAvatarFetcher = new ImageFetcher(this, mAutocompleteAvatarSize);
			mAutocompleteAvatarFetcher.setImageCache(application.getImageCache());
		} else {
			mAutocompleteAvatarFetcher.setImageCache(application.getImageCache());
		}
		mAutocompleteAvatarFetcher.setLoadingImage(R.drawable.default_profile_normal);

		if (mUsersAvatarFetcher == null) {
			mUsersAvatarFetcher = new ImageFetcher(this, mAvatarSize);
			mUsersAvatarFetcher.setImageCache(application.getImageCache());
		} else {
			mUsersAvatarFetcher.setImageCache(application.getImageCache());
		}
		mUsersAvatarFetcher.setLoadingImage(R.drawable.ic_avatar_loading);
	}

	private void initListeners() {
		addToListBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Null until the follower load for the autocomplete has finished.
				AutoCompleteFriendsAdapter adapter = (AutoCompleteFriendsAdapter) usernameText.getAdapter();
				Log.e("UberSocialBaseListActivity", "adapter has " +(adapter != null ? adapter.getCount() : 0) +" proposions");
				// Takes the network path when no suggestion was clicked and the dropdown does not
				// hold exactly one entry; for example, typing a name that shows three suggestions
				// without clicking one goes to the lookup, while a single suggestion is added
				// directly in the else branch.
				if ( selectedItemPosition == -1 && (adapter == null || adapter.getCount()!=1))
				{
					Log.e("UberSocialBaseListActivity", "selectedItemPosition = -1");
					new AsyncTask<Void, Void, FollowUserResponse>()
					{
						@Override
						protected FollowUserResponse doInBackground(final Void... params)
						{
							try
							{
								// Kept so the active account can be put back after the loop
								// switches accounts.
								TwitterAccount currentAccount = apiPlus.getAccount();
								User concurrentUser = null;
								List<TwitterAccount> accounts = apiPlus.getAccounts();
								try {
								// Looks the typed name up with each stored account in turn, making
								// each one active; the first account whose result has following
								// equal to 1 ends the loop, otherwise the first account's result
								// is kept. For accounts A and B where A's result has following 0
								// and B's has 1, the result is B's and B stays active.
								for( TwitterAccount account : accounts ) {
									apiPlus.setAccountById(account.getAccountId());
									TwitterApiWrapper apiWrapper = apiPlus.getTwitterApi();
									if( concurrentUser == null ) {
										Log.e("UberSocialBaseListActivity", "concurrentUser null");
										concurrentUser = apiWrapper.show(usernameText.getText().toString());
										if( concurrentUser != null && concurrentUser.following == 1) {
											break;
										}
									} else {
										Log.e("UberSocialBaseListActivity", "concurrentUser not null " + concurrentUser.getScreenName());
										User currentUser = apiWrapper.show(usernameText.getText().toString());
										if( currentUser != null && currentUser.following == 1) {
											concurrentUser = currentUser;
											break;
										}
									}
								}
								} catch (TwitterException e) {
									// Restores the original account before rethrowing, so a failed
									// lookup does not leave another account active.
									apiPlus.setAccountById(currentAccount.getAccountId());
									throw e;
								}
								// On a match the account that found it stays active, because
								// onPostExecute stores the follower under apiPlus.getAccount().
								if( concurrentUser == null || concurrentUser.following == 0) {
									apiPlus.setAccountById(currentAccount.getAccountId());
								}

								return new FollowUserResponse(concurrentUser);
							}
							catch (TwitterException e)
							{
								e.printStackTrace();
								// Errors are packed into the response so they are reported on the
								// UI thread in onPostExecute.
								return new FollowUserResponse(e);
							}
						}

						@Override
						protected void onPostExecute(final FollowUserResponse response)
						{
							// A null user with no exception shows nothing.
							if (response.user == null)
							{
								if (response.e != null)
								{
									// Not-found reasons mark the field with an error; any other
									// reason shows a connection-failure toast.
									switch (response.e.getReason())
									{
										case TwitterException.NOT_FOUND:
										case TwitterException.USER_NOT_FOUND_ERROR:
											usernameText.setError(usernameText.getText().toString() + " " + getString(R.string.info_user_not_found_2));
											break;
										default:

											Toast.makeText(InnerCircleManagementActivity.this, getText(R.string.alert_connection_failed), Toast.LENGTH_SHORT).show();
											break;
									}

								}
							}
							else
							{
								// A found user with following other than 1 is rejected with an
								// error on the field.
								if (response.user != null && response.user.following == 1)
								{
									// Saves the user as a follower of the account left active by
									// the loop, then adds them to the circle list.
									apiPlus.insertFollower(response.user, apiPlus.getAccount().getAccountId());
									addUserToInnerCircle(response.user, v);
								}
								else
								{
									usernameText.setError(getString(R.string.user_not_following) + " " + usernameText.getText().toString());
								}
							}
						}
					}.execute();
				}
				else
				{
					Log.e("UberSocialBaseListActivity", "selectedItemPosition "+selectedItemPosition);
					// The picked index is checked against the current suggestion count before it
					// is used.
					if( selectedItemPosition >= 0 && selectedItemPosition < adapter.getCount()){
						User user = (User) adapter.getItem(selectedItemPosition);
						addUserToInnerCircle(user, v);
					}
					else if( selectedItemPosition == -1 && adapter.getCount()==1){
						User user = (User) adapter.getItem(0);
						addUserToInnerCircle(user, v);
					}
				}

			}
		});

		usernameText.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				selectedItemPosition = position;
			}

		});

		usernameText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
			{
				// Done only acts when a suggestion was picked, and returns true to consume the
				// key; otherwise false leaves the event to default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE && selectedItemPosition >= 0)
				{

					AutoCompleteFriendsAdapter adapter = (AutoCompleteFriendsAdapter) usernameText.getAdapter();
					SimpleUserAdapter listAdapter = (SimpleUserAdapter) getListAdapter();
					// The circle list is not there until its load task finishes.
					if (listAdapter == null)
					{
						return true;
					}
							User user = (User) adapter.getItem(selectedItemPosition);

							// A user already in the list is reported on the field instead of being
							// added twice.
							if (listAdapter.isContain(user))
							{
								usernameText.setError(String.format(getString(R.string.error_user_in_list), user));
							}
							else
							{
								apiPlus.toggleUserInCircle(user, -1);
								user.setInCircle(true);
								listAdapter.add(user);
								usernameText.setText("");
								addToListBtn.setEnabled(false);
								InputMethodManager imm = ((InputMethodManager) usernameText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
								imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
							}
							return true;

				}
				return false;
			}
		});

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				// Tapping a circle member opens the removal confirmation rather than removing at
				// once.
				buildAlertDialogDeleteUser((User) parent.getItemAtPosition(position));
			}
		});

		usernameText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
			}

			@Override
			public void afterTextChanged(final Editable s)
			{
				if (TextUtils.isEmpty(s.toString()))
				{
					addToListBtn.setEnabled(false);
				}
				else
				{
					addToListBtn.setEnabled(true);
				}
				// Any edit drops the picked suggestion so an old index is not applied to changed
				// text.
				selectedItemPosition = -1;
			}
		});
	}

	/**
	 * Shared by both add-button paths: does nothing while the list adapter is not loaded, reports
	 * duplicates on the field, and otherwise updates the database, marks the user in circle,
	 * appends them, clears the field and selection and hides the keyboard using v's window token.
	 */
	private void addUserToInnerCircle(User user, View v ) {
		SimpleUserAdapter listAdapter = (SimpleUserAdapter) getListAdapter();

		if (listAdapter != null )
		{
			if (listAdapter.isContain(user))
			{
				usernameText.setError(String.format(getString(R.string.error_user_in_list), user));
			}
			else
			{
				apiPlus.toggleUserInCircle(user, -1);
				user.setInCircle(true);
				listAdapter.add(user);
				usernameText.setText("");
				selectedItemPosition = -1;
				InputMethodManager imm = ((InputMethodManager) usernameText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
			}

		}
	}

	/**
	 * Starts two separate loads: true fills the circle list, false fills the autocomplete; both
	 * are registered with taskManager so onStop can release them, and either may finish first.
	 */
	private void initAdapters() {
		LoadUsersTask loadUsersTask = new LoadUsersTask(this);
		taskManager.manageAsynkTask(loadUsersTask);
		loadUsersTask.execute(new Boolean(true));

		loadUsersTask = new LoadUsersTask(this);
		taskManager.manageAsynkTask(loadUsersTask);
		loadUsersTask.execute(new Boolean(false));
	}

	/**
	 * Holds the activity through a WeakReference so a running task does not keep a finished
	 * activity alive; the Boolean parameter picks both the query and which adapter receives the
	 * result.
	 */
	private static class LoadUsersTask extends AsyncTask<Boolean, Void, List<User>> {

		private boolean isLoadFromCircle = false;
		private WeakReference<InnerCircleManagementActivity> activity;

		/**
		 * CONSTRUCTORS
		 */
		public LoadUsersTask(InnerCircleManagementActivity activity) {
			this.activity = new WeakReference<InnerCircleManagementActivity>(activity);
		}

		@Override
		protected List<User> doInBackground(Boolean... params) {
			// Stored in a field so onPostExecute, running later on the UI thread, knows which
			// adapter to set; execute must be called with one Boolean.
			isLoadFromCircle = params[0];
			TwitterApiPlus twitterApi = UberSocialApplication.getApp().getCachedApi();

			if (isLoadFromCircle) {
				return twitterApi.DBgetFollowersFromCircle();
			} else {
				return twitterApi.DBgetFollowers();
			}
		}

		@Override
		protected void onPostExecute(List<User> result) {
			super.onPostExecute(result);

			// Drops the result if the activity has already been collected.
			if (activity.get() != null) {
				if (isLoadFromCircle) {
					activity.get().setUsersListAdapter(result);
				} else {
					activity.get().setAutoCompleteAdapter(result);
				}
			}
		}

	}

	/**
	 * Builds the dropdown adapter with the real-name preference, account filtering turned off and
	 * the dropdown-sized avatar fetcher.
	 */
	private void setAutoCompleteAdapter(List<User> users) {
		AutoCompleteFriendsAdapter friendsAdapter = new AutoCompleteFriendsAdapter(this);
		friendsAdapter.setShowRealName(application.getPrefs().isEnableRealNames());
		friendsAdapter.setAccountFilterEnabled(false);
		friendsAdapter.setmImageFetcher(mAutocompleteAvatarFetcher);

		usernameText.setAdapter(friendsAdapter);
	}

	private void setUsersListAdapter(List<User> users) {
		SimpleUserAdapter adapter = new SimpleUserAdapter(this, users);
		adapter.setmImageFetcher(mUsersAvatarFetcher);

		setListAdapter(adapter);
	}

	/**
	 * The dialog is not cancelable, so only its buttons close it; OK updates the database, clears
	 * the user's in-circle flag and removes them from the list.
	 */
	private void buildAlertDialogDeleteUser(final User user)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.inner_circle_dialog_remove1) + " " + user.getName() + " " + getString(R.string.inner_circle_dialog_remove2)).setIcon(R.drawable.appicon_ut).setCancelable(false)
				.setPositiveButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int id)
					{
						apiPlus.toggleUserInCircle(user, -1);
						SimpleUserAdapter adapter = (SimpleUserAdapter) getListAdapter();
						user.setInCircle(false);
						adapter.remove(user);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int id)
					{
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Releases the load tasks registered with the manager when the screen stops.
		taskManager.release();
	}


	/**
	 * Updates the theme in this listview.
	 */
	protected void handleColorThemeing()
	{
		UberSocialTheme theme = UberSocialApplication.getApp().getUberSocialTheme();

		TwoColorDividerLine dividerLine = new TwoColorDividerLine(theme.linePairs);
		getListView().setDivider(dividerLine);
		getListView().setDividerHeight(1);

		if (theme.hasBackgroundImage())
		{
			getListView().setCacheColorHint(Color.TRANSPARENT);
			getListView().setBackgroundColor(Color.TRANSPARENT);
		}
		else
		{
			int bgColor = theme.getBackgroundColor();
			getListView().setCacheColorHint(bgColor);
			getListView().setBackgroundColor(bgColor);
			getListView().setSelector(theme.getSelectorDrawable());
		}
	}

	/**
	 * Carries either the found user or the lookup exception from the background thread to
	 * onPostExecute; each single-argument constructor sets the other field to null.
	 */
	private static class FollowUserResponse
	{
		public User user;
		public TwitterException e;

		public FollowUserResponse(final User user, final TwitterException e)
		{
			this.user = user;
			this.e = e;
		}

		public FollowUserResponse(final User user)
		{
			this(user, null);
		}

		public FollowUserResponse(final TwitterException e)
		{
			this(null, e);
		}
	}

	@Override
	public void updateTimeline()
	{
	}

	@Override
	public void redrawTimeline()
	{
	}

	@Override
	public void updateLoadingBarProgress(final int value)
	{
		progressbar.setProgress(value);
	}

	/**
	 * Only shows the overlay; the percent and title arguments are not used.
	 */
	@Override
	public void showLoadingBar(final int percentValue, final String title)
	{
		progressIndicator.setVisibility(View.VISIBLE);
	}

	@Override
	public void showErrorDialog(final int title, final int question, final String error)
	{
	}

	@Override
	public void hideLoadingBar()
	{
		progressIndicator.setVisibility(View.GONE);
	}

	@Override
	public void showModalLoadingDialog(int messageResource, String message)
	{
	}

	@Override
	public void hideModalLoadingDialog()
	{
	}

	@Override
	public void showMessage(int msgId, String url)
	{
	}

	@Override
	public CharSequence getTxt(int tag)
	{
		return null;
	}

	// -----------------------------------------------------------------------------------////
	// Menu
	// -----------------------------------------------------------------------------------////

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Uses the string resource id as the item id, which onOptionsItemSelected matches on.
		MenuItem itemRefresh = menu.add(-1, R.string.general_reload, Menu.NONE, R.string.general_reload);
		itemRefresh.setShowAsAction( com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		ThemeHelper.setThemeUberIcon( itemRefresh, "ic_menu_navigation_refresh", application, this );

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean toReturn;

		switch (item.getItemId())
		{
			case R.string.general_reload:
				refreshFriends();
				toReturn = true;
				break;
			default:
				toReturn = super.onOptionsItemSelected(item);

		}

		return toReturn;
	}

	/**
	 * Shows the overlay while friends are updated; on success only the autocomplete list is
	 * reloaded (false), and the overlay is hidden on success and failure alike.
	 */
	private void refreshFriends() {
		showLoadingBar(0, null);
		AutoCompleteHelper.updateFriends(this, null, new AutoCompleteHelper.OnUpdateCompletedListener() {
			@Override
			public void onSuccess() {
				LoadUsersTask loadUsersTask = new LoadUsersTask(InnerCircleManagementActivity.this);
				taskManager.manageAsynkTask(loadUsersTask);
				loadUsersTask.execute(new Boolean(false));

				hideLoadingBar();
			}

			@Override
			public void onFailed(Exception e) {
				hideLoadingBar();
			}
		});
	}

	// -----------------------------------------------------------------------------------////
	// Other
	// -----------------------------------------------------------------------------------////

	/********************************************************************************************************************************************************************************************************************
	 * Hides the softKeyboard
	 */
	private void hideKeyBoard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);
	}

	/**
	 * Hides the soft keyboard opened for the username field before the activity closes.
	 */
	@Override
	public void finish()
	{
		hideKeyBoard();
		super.finish();
	}

	/**
	 * Frees the in-memory avatar bitmaps of both fetchers; the null checks cover a call before
	 * initCache has run.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

		if (mUsersAvatarFetcher != null)
		{
			mUsersAvatarFetcher.clearMemoryCache();
		}

		if (mAutocompleteAvatarFetcher != null)
		{
			mAutocompleteAvatarFetcher.clearMemoryCache();
		}
	}
}
