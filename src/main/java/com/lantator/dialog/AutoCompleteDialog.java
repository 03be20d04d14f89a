/*
 * Shows a dialog where the user types or picks a friend's screen name, and hands the choice to the
 * subclass through onUserSelect. onCreate inflates the layout, wires the suggestion adapter and
 * the buttons, and builds a listener that a friends-sync task uses to report its progress. onStart
 * then fills in the preloaded text. The refresh button toggles between starting that sync task and
 * cancelling it, with updateFriendsTask holding the running one. setText and
 * disableUpdateFollowers only take effect if called before the dialog is shown.
 */
package com.lantator.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.AutoCompleteHelper;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.legacytasks.SyncFriendsTask;
import com.lantator.net.legacytasks.base.UIInteractionListener;
import com.lantator.ui.adapter.AutoCompleteFriendsAdapter;

public abstract class AutoCompleteDialog extends Dialog {
	AutoCompleteFriendsAdapter followersAdapter;
	AutoCompleteTextView textRecipient;
	UIInteractionListener uiInteractionListener;
	Context ctx;
	String preloadtext = "";
	boolean disableRefresh = false;
	Button buttonDone, buttonRefresh, buttonCancel;
	FrameLayout progressLayout;
	TextView progressText;
	ProgressBar progressBar;
	/**
	 * Non-null while a sync started from the refresh button is running. The refresh handlers use
	 * it to choose between starting and cancelling, and hideModalLoadingDialog clears it.
	 */
	SyncFriendsTask updateFriendsTask;

	private UberSocialApplication application;

	public AutoCompleteDialog(Context context) {
		super(context);
		this.ctx = context;
	}

	/**
	 * A lone "@" counts as no text, so the field opens empty. Any other value, including one that
	 * starts with "@", is kept as given. A null text throws here.
	 */
	public void setText(String text) {
		if (!text.equals("@"))
			preloadtext = text;
		else
			preloadtext = "";
	}

	public void setShowRealName(boolean showrealname) {
		if (followersAdapter != null)
			followersAdapter.setShowRealName(showrealname);
	}

	/**
	 * Runs on each show after onCreate, which must already have found textRecipient. The preloaded
	 * text is written and the cursor is placed after its last character, so typing continues the
	 * name. Any error from setSelection is ignored.
	 */
	@Override
	public void onStart() {
		textRecipient.setText(preloadtext);
		textRecipient.requestFocus();
		try {
			textRecipient.setSelection(preloadtext.length(), preloadtext.length());
		} catch (Exception e) {

		}

		textRecipient.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The keyboard's Done action submits whatever is typed, even text matching no
				// suggestion, and then closes.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onUserSelect(textRecipient.getText().toString());
					dismiss();
					handled = true;
				}
				return handled;
			}
		});

	}

	/**
	 * Enter submits the typed text but leaves the dialog open, and Back closes without a
	 * selection. Every other key returns false, so default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			onUserSelect(textRecipient.getText().toString());
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
		} else {
			result = false;
		}
		return result;
	}

	public void setApplication(UberSocialApplication app) {
		this.application = app;
	}

	public abstract void onUserSelect(String user);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// This overwrites any application passed in earlier through setApplication.
		application = UberSocialApplication.getApp();
		application.getCachedApi();

		setContentView(R.layout.dialog_autocomplete);

		// Building the listener before the views are looked up works because its methods read the
		// view fields only when called. That happens once a sync started by the refresh button
		// reports back.
		setupUIInteractionListener();

		setTitle(ctx.getText(R.string.dialogtitle_autocomplete));
		textRecipient = (AutoCompleteTextView) findViewById(R.id.recipient);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		progressLayout = (FrameLayout) findViewById(R.id.progress_layout);
		progressText = (TextView) findViewById(R.id.progresstext);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		final AutoCompleteFriendsAdapter followersAdapter = new AutoCompleteFriendsAdapter(getContext());
		// Whether real names are shown follows the user preference at the time the dialog is
		// created.
		followersAdapter.setShowRealName(application.getPrefs().isEnableRealNames());
		textRecipient.setAdapter(followersAdapter);
		textRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Skips positions with no item. The selected User's screenName, not the displayed
				// row text, is passed to onUserSelect.
				if (followersAdapter != null && followersAdapter.getItem(position) != null) {

					onUserSelect(((User) followersAdapter.getItem(position)).screenName);
					dismiss();
				}
			}
		});

		buttonDone = (Button) findViewById(R.id.buttonDone);
		buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onUserSelect(textRecipient.getText().toString());
				dismiss();
			}
		});

		buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
		// disableRefresh is read only here, so disableUpdateFollowers must be called before the
		// dialog is first shown to hide the button.
		if (disableRefresh)
			buttonRefresh.setVisibility(View.GONE);
		else
			buttonRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If a task is running, it is cancelled and the label goes back to refresh.
					// Otherwise a new sync starts and the label offers stop.
					if (updateFriendsTask != null) {
						updateFriendsTask.cancel(true);
						updateFriendsTask = null;
						buttonRefresh.setText(R.string.refresh_list_of_followers);
					} else {
						onRefreshClick();
						buttonRefresh.setText(R.string.dialogtitle_autocomplete_stop);
					}
				}
			});
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	/**
	 * When there is no application or cached API, the account passed on is null.
	 */
	private void onRefreshClick() {
		TwitterApiPlus twitter = null;
		if (application != null) {
			twitter = application.getCachedApi();
		}

		TwitterAccount account = twitter != null ? twitter.getAccount() : null;
		updateFriendsTask = AutoCompleteHelper.updateFriends(uiInteractionListener, null, null, account);
	}

	public void disableUpdateFollowers() {
		disableRefresh = true;
	}

	private void setupUIInteractionListener() {
		uiInteractionListener = new UIInteractionListener() {

			ProgressDialog dialogLoading = null;

			@Override
			public void updateTimeline() {
			}

			// Hides Done and Cancel and disables typing, so no selection can be made while the
			// friends list is being rebuilt.
			@Override
			public void showModalLoadingDialog(int message_resource_id, String message_custom_text) {
				progressLayout.setVisibility(View.VISIBLE);
				buttonDone.setVisibility(View.GONE);
				buttonCancel.setVisibility(View.GONE);
				textRecipient.setEnabled(false);
			}

			@Override
			public void showMessage(int message_resource_id, String message_custom_text) {
			}

			@Override
			public void showLoadingBar(int message_resource_id, String message_custom_text) {
			}

			@Override
			public void showErrorDialog(int title_resource_id, int text_resource_id, String exception_custom_text) {
			}

			// The value goes straight to both the bar and the label, so 40 sets the bar to 40 and
			// the text to "40%".
			@Override
			public void updateLoadingBarProgress(int progress) {
				Log.i("AutoCompleteDialog", "Progess " + progress);
				progressBar.setProgress(progress);
				progressText.setText(progress + "%");
			}

			@Override
			public void hideModalLoadingDialog() {
				// Restores the controls and clears updateFriendsTask so the next refresh click
				// starts a new sync. The click handler is set again here, which also gives the
				// button one when onCreate skipped it because of disableRefresh.
				progressLayout.setVisibility(View.GONE);
				buttonDone.setVisibility(View.VISIBLE);
				buttonCancel.setVisibility(View.VISIBLE);
				disableRefresh = false;
				updateFriendsTask = null;
				buttonRefresh.setText(R.string.refresh_list_of_followers);
				buttonRefresh.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (updateFriendsTask != null) {
							updateFriendsTask.cancel(true);
							updateFriendsTask = null;
							buttonRefresh.setText(R.string.refresh_list_of_followers);
						} else {
							onRefreshClick();
							buttonRefresh.setText(R.string.dialogtitle_autocomplete_stop);
						}
					}
				});
				textRecipient.setEnabled(true);
			}

			@Override
			public void hideLoadingBar() {
			}

			@Override
			public void redrawTimeline() {
			}

			@Override
			public CharSequence getTxt(int resource_id) {
				return ctx.getText(resource_id);
			}
		};
	}
}
