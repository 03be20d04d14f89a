/*
 * Shows a dialog where the user types or picks a hashtag, and passes the text to the subclass
 * through onUserSelect. Suggestions come from an adapter over the TwitterApiPlus database. The
 * refresh button runs a background task that rebuilds the stored hashtag table from the cached
 * timeline and then shows a toast. onCreate sets up the views and handlers once, and onStart fills
 * in the preloaded text on each show; the refresh task depends on an application supplied through
 * setApplication.
 */
package com.lantator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.HashtagHelper;
import com.lantator.ui.adapter.AutoCompleteHashTagsAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AutocompleteHashtagsDialog extends Dialog {

	AutoCompleteTextView textRecipient;
	boolean showrealname = false;
	String preloadtext = "";
	/**
	 * Starts as true. In this class it only decides the Done button's label in onCreate.
	 */
	boolean disableRefresh = true;
	Context ctx;
	private UberSocialApplication application;

	public AutocompleteHashtagsDialog(Context context) {
		super(context);
		this.ctx = context;
	}

	public void setApplication(UberSocialApplication app) {
		this.application = app;
	}

	public void setText(String text) {
		preloadtext = text;
	}

	public void setShowRealName(boolean showrealname) {
		this.showrealname = showrealname;
	}

	/**
	 * On each show, the preloaded text is placed with the cursor at its end, and errors from
	 * setSelection are ignored.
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
				// The keyboard's Done, Go and Next actions all submit and close, so whichever
				// action label the keyboard shows ends the dialog.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
					acceptAndClose();
					handled = true;
				}
				return handled;
			}
		});

	}

	/**
	 * The raw typed text reaches the subclass before dismiss, so onUserSelect runs while the
	 * dialog is still showing.
	 */
	public void acceptAndClose() {
		onUserSelect(textRecipient.getText().toString());
		dismiss();
	}

	/**
	 * Enter submits without closing, Back only closes, and other keys fall through to default
	 * handling.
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

	public abstract void onRefreshClick();

	public abstract void onUserSelect(String user);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_autocomplete);
		setTitle(ctx.getText(R.string.dialogtitle_autocompletehashtag));
		textRecipient = (AutoCompleteTextView) findViewById(R.id.recipient);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// The adapter reads from the singleton's database, not from the application set through
		// setApplication.
		final AutoCompleteHashTagsAdapter hashtagsAdapter = new AutoCompleteHashTagsAdapter(ctx, TwitterApiPlus.getInstance().getDB());
		textRecipient.setAdapter(hashtagsAdapter);
		textRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Adapter items are hashtag strings and are passed on unchanged.
				onUserSelect((String) hashtagsAdapter.getItem(position));
				dismiss();
			}
		});
		Button buttonDone = (Button) findViewById(R.id.buttonDone);
		// With disableRefresh at its default of true, the Done button is relabelled OK.
		if (disableRefresh) {
			buttonDone.setText(R.string.general_ok);
		}
		buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onUserSelect(textRecipient.getText().toString());
				dismiss();
			}
		});

		Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);

		buttonRefresh.setText(R.string.dialog_update_hashtags);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click starts a separate task off the UI thread, and only onPostExecute
				// touches the UI.
				new AsyncTask<Void, Void, List>() {

					@Override
					protected List doInBackground(Void... params) {
						// The tags are read from the timeline before the table is cleared, so it
						// holds only tags from the current timeline. If an insert fails, it stays
						// partly filled. Without setApplication, the null application throws here
						// and is caught.
						try {
							ArrayList<String> hashtags = HashtagHelper.extractHashtagsFromTimeline(application.getCachedApi().DBgetTimeline(-1, 0));
							application.getCachedApi().clearHashTags();

							for (String hashtag : hashtags) {
								application.getCachedApi().insertHashTag(hashtag);
							}
							return hashtags;

						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(List hashtags) {
						// Shown only when doInBackground completed the update.
						if (hashtags != null) {
							CrashAvoidanceHelper.showToast(ctx, CrashAvoidanceHelper.getText(ctx, R.string.dialog_hashtags_updated), Toast.LENGTH_LONG);
						}
					}
				}.execute();
			}
		});

		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	public void disableUpdateFollowers() {
		disableRefresh = true;
	}
}
