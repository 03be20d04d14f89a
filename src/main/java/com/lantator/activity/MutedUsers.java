/*
 * Lists the muted accounts and keywords held by the cached API and lets the user add or remove
 * entries. A checkbox switches the autocomplete box between two modes. Friend names get an "@"
 * prefix and may be looked up remotely; keywords come from a hashtag adapter and are used as
 * typed. Entries are added through handleMuteUserClick or an autocomplete pick, and removed by
 * tapping a row, which opens the unmute dialog. showTweets replaces the shared mutedUsers list and
 * posts a fresh adapter that reads it; resume, pull-to-refresh and each add trigger it.
 */
package com.lantator.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.async.LoadAvatarImageTask;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.ThemeHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.MutedUser;
import com.lantator.model.twitter.User;
import com.lantator.net.tasks.GetUserAsyncTask;
import com.lantator.ui.adapter.AutoCompleteFriendsAdapter;
import com.lantator.ui.adapter.AutoCompleteHashTagsAdapter;
import com.lantator.ui.widgets.CachedImageView;
import com.lantator.ui.widgets.UberPullToRefreshListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MutedUsers extends UberSocialBaseListActivity implements PullToRefreshBase.OnRefreshListener2 {

	private static final String TAG = "MutedUsers";
	CheckBox mMuteSelection;
	AutoCompleteTextView userNameBox;
	/**
	 * Built when the activity instance is created, from the singleton's database, so the same
	 * keyword adapter is reused each time the checkbox is ticked.
	 */
	final AutoCompleteHashTagsAdapter hastagAdapter = new AutoCompleteHashTagsAdapter(this, TwitterApiPlus.getInstance().getDB());
	/**
	 * Replaced wholesale by showTweets. The list adapter reads it live, so its positions must
	 * match the adapter currently shown.
	 */
	ArrayList<MutedUser> mutedUsers = new ArrayList<MutedUser>();
	LayoutInflater mInflater;
	private TwitterApiPlus apiPlus;
	private UberPullToRefreshListView pullToRefreshListView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		apiPlus = ((UberSocialApplication) getApplication()).getCachedApi();
		mInflater = LayoutInflater.from(this);
		setContentView(R.layout.main_mutedusers);
		pullToRefreshListView = (UberPullToRefreshListView) findViewById(R.id.list);

		ThemeHelper.ActionBarStyling(application, this, R.string.menu_mute_users, this.getSupportActionBar(), true);

		// The empty view shows the no-muted-users text in white whenever the list has no rows.
		getListView().setEmptyView(findViewById(R.id.empty));
		((TextView) findViewById(R.id.empty)).setTextColor(getResources().getColor(R.color.solid_white));
		((TextView) findViewById(R.id.empty)).setText(R.string.no_muted_users);

		userNameBox = ((AutoCompleteTextView) findViewById(R.id.autocomplete));
		mMuteSelection = ((CheckBox) findViewById(R.id.mute_selection));

		final AutoCompleteFriendsAdapter followersAdapter = new AutoCompleteFriendsAdapter(this);
		// A negative account id turns off account filtering of suggestions.
		if (application.getCachedApi().getAccount().getAccountId() < 0) {
			followersAdapter.setAccountFilterEnabled(false);
		}
		followersAdapter.setShowRealName(application.getPrefs().isEnableRealNames());
		userNameBox.setAdapter(followersAdapter);

		mMuteSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				// Checked means keyword mode, with hashtag suggestions and the keyword hint;
				// unchecked restores friend suggestions.
				if (checked) {
					userNameBox.setHint(R.string.mute_hint_keyword);
					userNameBox.setAdapter(hastagAdapter);
				} else {
					userNameBox.setAdapter(followersAdapter);
					userNameBox.setHint(R.string.mute_hint);
				}

			}
		});
		findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleMuteUserClick();
			}
		});
		userNameBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Keywords are passed as picked, while users are prefixed with "@". Only the user
				// path clears the box when the mute is cancelled.
				if (mMuteSelection.isChecked())
					showUserToMute((String) hastagAdapter.getItem(position), "mute screen", null);
				else
					showUserToMute("@" + ((User) parent.getItemAtPosition(position)).screenName, "mute screen", new UberSocialBaseActivity.MuteListener() {

						@Override
						public void onMuteUnmuteFinished() {
						}

						@Override
						public void onMuteCancelled() {
							userNameBox.setText("");

						}
					});
				// Runs right after the dialog is requested, not after the user confirms it.
				updateTweets();
			}
		});

		userNameBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action is handled; it hides the keyboard and then behaves like the
				// update button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(userNameBox.getWindowToken(), 0);
					handleMuteUserClick();
					handled = true;
				}
				return handled;
			}
		});

		getListView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions include pull-to-refresh header rows: with one header, position 1
				// maps to mutedUsers index 0.
				int real_position = position - getListView().getHeaderViewsCount();
				final String username = mutedUsers.get(real_position).screen_name;
				showUnMuteDialog(username, "mute screen", null);
			}
		});

		activitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);

		// The intro box shows until it is tapped once; the tap stores the flag so it does not
		// appear again.
		if (!application.getPrefs().isMuteIntroShown()) {
			this.findViewById(R.id.hover_info_box).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.hover_info_box)).setText(R.string.mute_user_introduction);
			findViewById(R.id.hover_info_box).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					findViewById(R.id.hover_info_box).setVisibility(View.GONE);
					application.getPrefs().setMuteIntroShown();
				}
			});
		}
		pullToRefreshListView.setOnRefreshListener(this);
	}

	private void handleMuteUserClick() {
		// Whitespace-only input counts as empty and only shows a hint toast.
		if (userNameBox.getText().toString().trim().length() == 0)
			Toast.makeText(this, R.string.mute_hint_display, Toast.LENGTH_LONG).show();
		else {
			String username = userNameBox.getText().toString().trim();
			if (mMuteSelection.isChecked()) {
				showUserToMute(username, "mute screen", null);
			} else {

				// A typed name is first resolved through an async lookup. The mute dialog opens
				// only if the lookup succeeds, using the returned screen name with "@".
				final GetUserAsyncTask task = new GetUserAsyncTask();
				task.setUserLoadedListener(new GetUserAsyncTask.UserLoadedListener() {

					@Override
					public void userLoaded(User user) {
						MutedUsers.this.showUserToMute("@" + user.screenName, "mute screen", null);
					}

					@Override
					public void loadFailed(Exception e, String requested_user) {
						// The "@name" part is left out when the failed request carries no name.
						Toast.makeText(
								MutedUsers.this.getApplicationContext(),
								MutedUsers.this.getTxt(R.string.info_user_not_found_1) + " "
								+ (requested_user != null ? "@" + requested_user : "") + " " + MutedUsers.this.getTxt(R.string.info_user_not_found_2),
								Toast.LENGTH_LONG).show();
					}
				});
				task.execute(new GetUserAsyncTask.GetUserAsyncTaskParams(application, username));
			}
			// Clearing and refreshing happen at once, while the lookup or dialog may still be
			// pending.
			userNameBox.setText("");
			updateTweets();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showTweets(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean handled = false;

		// Back closes the screen; every other key returns false without reaching the default
		// handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UCLogger.i(TAG, "Back pressed");
			this.finish();
			handled = true;
		}
		return handled;
	}

	@Override
	public void showTweets(final boolean jump_to_timeline) {
		// The list is reloaded on the calling thread. Only the adapter swap and the end of the
		// refresh animation are posted through mHandler.
		mutedUsers = application.getCachedApi().getMutedUsers();
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// A new adapter is set on each refresh rather than notifying the old one.
				setListAdapter(new MutedUsersListAdapter(MutedUsers.this));
				pullToRefreshListView.onRefreshComplete();
			}
		});
	}

	@Override
	public void updateTweets() {
		showTweets(true);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(userNameBox.getWindowToken(), 0);
	}

	@Override
	public void onPause() {
		hideKeyboard();
		super.onPause();
	}

	public void onNewThemeLoadedDuringRuntime() {

	}

	@Override
	public final void onPullUpToRefresh(PullToRefreshBase refreshView) {
		updateTweets();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		updateTweets();
	}

	private class MutedUsersListAdapter extends BaseAdapter {

		/**
		 * Overwritten by every getView call; it holds only the row being bound.
		 */
		MutedUser currentItem;

		public MutedUsersListAdapter(Context context) {

		}

		@Override
		public int getCount() {
			return mutedUsers.size();

		}

		@Override
		public Object getItem(int position) {
			return mutedUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids come from the MutedUser id.
			return mutedUsers.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows get a ViewHolder and the preference font size once; recycled rows reuse
			// both.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.list_item_2line, null);

				ViewHolder holder = new ViewHolder();
				holder.screenName = ((TextView) convertView.findViewById(R.id.text1));
				holder.mAvatar = ((CachedImageView) convertView.findViewById(R.id.icon));
				holder.mutedUntil = ((TextView) convertView.findViewById(R.id.text2));
				holder.mutedUntil.setTextSize(TypedValue.COMPLEX_UNIT_DIP, application.getPrefs().getFontSize());

				convertView.setTag(holder);
			}

			currentItem = (MutedUser) getItem(position);

			final ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.screenName.setText(currentItem.screen_name);
			// mutes longer than about ten months (in seconds) count as forever
			if ((currentItem.muted_until - System.currentTimeMillis()) / 1000 < 26297430L) {
				// Example: a mute ending in 30 days gives 2,592,000 s and shows its date, while
				// one ending in a year gives about 31,536,000 s and shows "forever". An expired
				// mute gives a negative value and still shows a date.
				holder.mutedUntil.setText(getTxt(R.string.muted_until) + " "
						+ DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(currentItem.muted_until)));
			} else {
				holder.mutedUntil.setText(getTxt(R.string.profile_user_muted_forever));
			}

			// Cleared first so a recycled row never keeps the previous entry's avatar. Only
			// entries starting with "@" (users, not keywords) load one.
			holder.mAvatar.setImageDrawable(null);

			if (currentItem.screen_name.startsWith("@")) {
				new LoadAvatarImageTask(holder.mAvatar, null, currentItem).execute();
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's child views in its tag so getView skips repeated lookups.
	 */
	static class ViewHolder {
		CachedImageView mAvatar;
		TextView screenName;
		TextView mutedUntil;
	}

}
