/*
 * Abstract list-fragment base that wires each screen to app-wide services and handles shared
 * loading, empty-state, keyboard, toast and broadcast behaviour. onAttach caches the
 * UIInteractionListener activity plus the theme, preferences and cached API from the Application;
 * onCreate builds the ImageFetcher on the shared image cache; onViewCreated finds the progress
 * bar; onActivityCreated applies theme colours. Between onResume and onPause a local broadcast
 * receiver turns refresh, jump-to-top and spinner-init intents into calls to the abstract
 * updateContent, the list view and setupAccountSpinner. onStop releases the task manager's async
 * tasks.
 */
package com.lantator.fragments.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.async.AsyncTaskManager;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.dialog.TweetUserDialog;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.net.image.ImageFetcher;
import com.lantator.net.legacytasks.base.UIInteractionListener;
import com.lantator.ui.themes.UberSocialTheme;

public abstract class BaseUberSocialFragment extends SherlockListFragment {
	public static final String BROADCAST_JUMP_TO_TOP = "timelines.jumptotop";

	public static final String BROADCAST_REFRESH = "timelines.refresh";
	public static final String BROADCAST_INIT_SPINNER = "broadcast.init.spinner";

	protected final static int POSITION_OFFSET = 0;
	protected ProgressBar mProgressBar;
	protected RelativeLayout mEmptyHolder;
	protected Button mRetryButton;
	protected TextView mEmptyView;
	private final String TAG = "BaseUberSocialFragment";
	/**
	 * Taken from the TwitterApiPlus singleton when the object is constructed, before any lifecycle
	 * method runs.
	 */
	protected SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
	protected UberSocialPreferences prefs;
	protected TwitterApiPlus twApiPlus;
	protected UberSocialTheme theme;
	protected boolean no_user_scroll_interaction = true;
	/**
	 * Placeholder shown until setCaption is called.
	 */
	private String caption = "UnknownColumn";
	private int position;
	protected ImageFetcher mImageFetcher;
	private int mAvatarSize;

	/**
	 * One manager per fragment instance; onStop releases its tasks, and subclasses reach it
	 * through getAsyncTaskManager.
	 */
	private final AsyncTaskManager asyncTaskManager = new AsyncTaskManager();

	/**
	 * When null, getUniqueTag falls back to class name plus hash code; the spinner-init broadcast
	 * is matched against this value.
	 */
	private String uniqueTag;

	protected UIInteractionListener uiInteractionListener;

	public BaseUberSocialFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs an attached activity; onAttach has already run at this point.
		UberSocialApplication application = (UberSocialApplication) getActivity().getApplication();

		mAvatarSize = getResources().getDimensionPixelSize(R.dimen.tweet_avatar_size);
		// Initialize the ImageFetcher if it's null
		if (this.mImageFetcher == null) {
			mImageFetcher = new ImageFetcher(getActivity(), mAvatarSize);
			mImageFetcher.setImageCache(application.getImageCache());
		} else {
			mImageFetcher.setImageCache(application.getImageCache());
		}

	}

	public abstract void updateContent();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Attaching to an activity that does not implement UIInteractionListener fails here
			// with a ClassCastException naming that activity.
			uiInteractionListener = (UIInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement UIInteractionListener");
		}
		UberSocialApplication app = (UberSocialApplication) getActivity().getApplication();
		theme = app.getUberSocialTheme();
		prefs = app.getPrefs();
		twApiPlus = app.getCachedApi();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Stays null if the layout has no R.id.progress, which the show and hide methods tolerate.
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Runs here because it needs both the view from onCreateView and the theme cached in
		// onAttach.
		handleColorThemeing();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Exceptions from release are only printed, so onStop always completes.
		try {
			// clear all async tasks
			asyncTaskManager.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void manualUpdateContent() {
		showProgressBar();
		updateContent();
	}

	protected void handleColorThemeing() {
		// This class never assigns mEmptyView, mEmptyHolder or mRetryButton, so each stays null
		// unless a subclass sets it.
		if (mEmptyView != null) {
			mEmptyView.setTextColor(theme.getTweetPlainTextColor());
		}
		// A transparent background lets whatever is drawn behind the view show through; otherwise
		// the theme's solid colour is used.
		if (theme.hasBackgroundImage()) {
			getView().setBackgroundColor(Color.TRANSPARENT);
		} else {
			final int bgColor = theme.getBackgroundColor();
			getView().setBackgroundColor(bgColor);
		}
	}

	/**
	 * Makes sure we don't crash our UI thread by calling getActivity() on a fragment that is detached or destroyed
	 */
	protected final void runOnUiThread(final Runnable r) {
		// When the fragment is detached the runnable is dropped with a log line, not queued for
		// later.
		if (getActivity() == null) {
			UCLogger.i(TAG, "getActivity()==null -- failed to run action on UI thread");
		} else {
			getActivity().runOnUiThread(r);
		}
	}

	protected abstract void showContent();

	public void hideProgressBar() {
		UCLogger.i(getUniqueTag(), "::hideprogressbar");
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	public void showProgressBar() {
		// Hides the empty text and retry button first, so a spinner never appears over an error
		// state.
		hideEmptyViews();
		if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
	}

	public void setEmptyView() {
		hideEmptyViews();
		if (mEmptyHolder != null) {
			// The holder becomes the list's empty view, and the progress bar is shown while
			// content is expected.
			getListView().setEmptyView(mEmptyHolder);
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	public void showEmptyViews() {
		if (mEmptyView != null) mEmptyView.setVisibility(View.VISIBLE);
		if (mRetryButton != null) mRetryButton.setVisibility(View.VISIBLE);
	}

	public void hideEmptyViews() {
		if (mEmptyView != null) mEmptyView.setVisibility(View.GONE);
		if (mRetryButton != null) mRetryButton.setVisibility(View.GONE);
	}

	public void hideRetryButton() {
		if (mRetryButton != null) {
			mRetryButton.setVisibility(View.GONE);
		}
	}

	protected void openUserDialog(final String username) {
		// Does nothing when detached, since the dialog needs an activity context.
		if (getActivity() != null) {
			final TweetUserDialog fragment = new TweetUserDialog(getActivity(), username, uiInteractionListener);
			fragment.show();
		}
	}

	@Override
	public void setEmptyText(CharSequence text) {
		// Writes into this class's own empty TextView rather than the superclass's; with no view
		// set the text is discarded.
		if (mEmptyView != null) mEmptyView.setText(text);
	}

	public void setEmptyText(final int resource_id) {
		if (mEmptyView != null) mEmptyView.setText(resource_id);
	}

	public  BaseUberSocialFragment setCaption(String caption) {
		this.caption = caption;
		// Returns this so a caption can be set while creating or configuring the fragment in one
		// expression.
		return this;
	}

	public void setUiInteractionListener(UIInteractionListener uiInteractionListener) {
		this.uiInteractionListener = uiInteractionListener;
	}
	
	public String getCaption() {
		return this.caption;
	}

	/**
	 * Invoke a {@link Runnable} on the main {@link android.os.Looper} thread. Convenience method.
	 */
	protected final void invokeOnMainThread(final Runnable r) {
		// Same guard as runOnUiThread: with no activity the runnable is logged and dropped.
		if (getActivity() == null) {
			UCLogger.i(TAG, "getActivity()==null -- failed to run action on UI thread");
		} else {
			getActivity().runOnUiThread(r);
		}

	}

	/**
	 * Empty by default; fragments that track read state override it.
	 */
	public void markAllTweetsRead() {
	};

	protected void showToast(final String message) {
		// isDetached covers a removed fragment; invokeOnMainThread still covers a null activity.
		if (!isDetached()) {
			invokeOnMainThread(new Runnable() {

				@Override
				public void run() {
					CrashAvoidanceHelper.showToast(getActivity(), message, Toast.LENGTH_LONG);
				}

			});
		}
	}

	protected void showOnScreenKeyboard(EditText textMessage) {
		// Acts only when the hardware keyboard is hidden or its state is undefined; with a
		// physical keyboard open, nothing happens.
		if (getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				imm.showSoftInput(textMessage, 0);
			}
		}
	}

	protected void hideOnScreenKeyboard(EditText textMessage) {
		if (getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				// The soft keyboard is hidden for the window that holds this EditText.
				IBinder mBinder = textMessage.getWindowToken();
				imm.hideSoftInputFromWindow(mBinder, 0);
			}
		}
	}

	public AsyncTaskManager getAsyncTaskManager() {
		return asyncTaskManager;
	}

	public String getUniqueTag() {
		// Example: a subclass named Foo whose hashCode is 42 gets "…Foo@42", since the int is
		// appended in decimal.
		return uniqueTag == null ? getClass().getName() + "@" + hashCode() : uniqueTag;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setUniqueTag(String uniqueTag) {
		this.uniqueTag = uniqueTag;
	}

	/**
	 * Always query the {@link android.app.Application} class for a fresh instance of {@link UberSocialPreferences}.
	 * This is called via {@link #getPrefs()}
	 */
	public void ensurePrefs() {
		// Reads the Application again on each call, so it needs an attached activity.
		UberSocialApplication app = (UberSocialApplication) getActivity().getApplication();
		prefs = app.getPrefs();
	}

	/**
	 * @return a fresh instance of {@link UberSocialPreferences} as stored in the {@link android.app.Application}
	 */
	public UberSocialPreferences getPrefs() {
		// Refreshes the field before returning it, so callers see the Application's current
		// preferences, not the copy taken in onAttach.
		ensurePrefs();
		return prefs;
	}

	@Override
	public void onResume() {
		super.onResume();
		UCLogger.d(TAG, "regisret broadcast receiver");
		// register broadcastreceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_REFRESH);
		filter.addAction(BROADCAST_JUMP_TO_TOP);
		filter.addAction(BROADCAST_INIT_SPINNER);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
		// Paired with the true value set in onPause.
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		UCLogger.d(TAG, "unregisret broadcast receiver");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		mImageFetcher.setExitTasksEarly(true);
		// Flushing on pause writes pending cache data before the fragment may be stopped or
		// destroyed.
		mImageFetcher.flushCache();
	}

	/**
	 * Field initialised once, so the same instance is registered and unregistered.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			// Spinner init ignores visibility but acts only when the intent's "tag" extra equals
			// this fragment's unique tag; a missing tag is ignored.
			if (BROADCAST_INIT_SPINNER.equals(intent.getAction())) {
				UCLogger.d(TAG, "Init spinner requested");
				String tag = intent.getStringExtra("tag");
				if (tag != null && tag.equals(getUniqueTag())) {
					setupAccountSpinner();
				}
			} else if (getUserVisibleHint() && isVisible()) {
				UCLogger.d(TAG, "handling action: " + intent.getAction());
				if (BROADCAST_JUMP_TO_TOP.equals(intent.getAction())) {
					UCLogger.d(TAG, "jumping to top");
					getListView().setSelection(0);
				} else if (BROADCAST_REFRESH.equals(intent.getAction())) {
					updateContent();
					UCLogger.d(TAG, "Update content requested");
				}
			} else {
				UCLogger.d(TAG, "got broadcast, BUT was invisible.");
			}
		}
	};

	/**
	 * Default false hides the account spinner; subclasses return true to show it.
	 */
	protected boolean needsAccountSpinner() {
		return false;
	}

	protected void setupAccountSpinner() {
		// Does nothing when the activity does not implement AccountSwitcher.
		if (getActivity() instanceof BaseTweetTimelineWithAccountSelection.AccountSwitcher) {
			BaseTweetTimelineWithAccountSelection.AccountSwitcher switcher = (BaseTweetTimelineWithAccountSelection.AccountSwitcher) getActivity();
			if (needsAccountSpinner()) {
				switcher.getAccountSpinner().setVisibility(View.VISIBLE);
			} else {
				switcher.getAccountSpinner().setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Clears the image memory cache when the system runs low on memory.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mImageFetcher != null) {
			mImageFetcher.clearMemoryCache();
		}
	}
}
