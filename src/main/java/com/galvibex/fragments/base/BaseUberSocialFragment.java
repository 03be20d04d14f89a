/*
 * Abstract list fragment that connects each screen to application-wide services, an avatar image
 * loader and a set of local broadcasts. onAttach requires the host activity to be a TaskListener
 * and takes the theme style, tweet service and API from the application, and onCreate builds or
 * reuses the ImageLoader and attaches the application image cache. onStart registers
 * refreshReceiver for three actions; onStop unregisters it and releases resourceReleaser, while
 * onResume and onPause switch the loader's paused state. Subclasses supply loadContent and
 * refresh, and can override onContentReady, showsAccountSpinner and onSelected. Only progressBar
 * is looked up here, so emptyView and retryButton stay null unless a subclass assigns them, and
 * the visibility helpers then do nothing.
 */
package com.galvibex.fragments.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.dialog.UserOptionsDialog;
import com.galvibex.helper.TweetService;
import com.galvibex.net.image.ImageLoader;
import com.galvibex.net.interaction.TaskListener;
import com.galvibex.resource.ResourceReleaser;
import com.galvibex.ui.accounts.ThemeStyle;
import com.solronex.helper.LogHelper;
import com.lantator.R;

public abstract class BaseUberSocialFragment extends ListFragment {

    private final String LOG_TAG = "BaseUberSocialFragment";

    protected TweetService tweetService;
    protected TwitterApiPlus api;
    /**
     * Filled when the field initializers run, from the TwitterApiPlus singleton, before onAttach
     * assigns api.
     */
    protected SQLiteDatabase database = TwitterApiPlus.getInstance().getDatabase();
    protected boolean ready = true;

    protected ImageLoader imageLoader;

    protected ProgressBar progressBar;
    protected Button retryButton;
    protected TextView emptyView;
    protected RelativeLayout containerLayout;
    protected TaskListener listener;
    protected ThemeStyle accountManager;

    private int avatarSize;
    /**
     * Replaced through withColumn; this default stays if that is never called.
     */
    private String column = "UnknownColumn";

    /**
     * While null, getFragmentTag builds a tag from the class name and hash code instead.
     */
    private String tag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UberSocialApplication app = (UberSocialApplication) getActivity().getApplication();
        // The avatar size in pixels comes from a dimension resource and is handed to the loader so
        // it can size the images it loads.
        avatarSize = this.getResources().getDimensionPixelSize(R.dimen.tweet_avatar_size);
        // If an instance already holds a loader, it is kept and only the cache from the current
        // application is attached again.
        if (imageLoader == null) {
            imageLoader = new ImageLoader(this.getActivity(), avatarSize);
            imageLoader.setCache(app.getImageCache());
        } else {
            imageLoader.setCache(app.getImageCache()); // set cache if one
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that is not a TaskListener fails here: the catch rethrows with the activity's
            // description in the message.
            listener = (TaskListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement UIInteractionListener");
        }
        final UberSocialApplication app = (UberSocialApplication) getActivity().getApplication();
        accountManager = app.getThemeStyle();
        tweetService = app.getTweetService();
        api = app.getApi();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener means showDialog would pass null to UserOptionsDialog after
        // detach.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stays null if the layout has no R.id.progress; the show and hide helpers check for that.
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onContentReady is called once the activity exists and does nothing unless a subclass
        // overrides it.
        onContentReady();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart. A failure in release is printed and swallowed so
        // that onStop still completes.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        try {
            resourceReleaser.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void onContentReady() {

    }

    protected final void runOnUi(Runnable pRunnable) {

        // With no activity attached (for example, work that finishes after detach), the action is
        // dropped and logged instead of throwing.
        if (getActivity() == null) {
            LogHelper.logInfo(LOG_TAG, "getActivity()==null -- failed to run action on UI thread");
            return;
        }
        getActivity().runOnUiThread(pRunnable);
    }

    protected abstract void loadContent();

    public void reloadContent() {
        loadContent();
    }

    public abstract void refresh();

    /**
     * Shows the progress bar first, which also hides the empty view and retry button, then asks
     * the subclass to refresh.
     */
    public void reload() {
        showProgressBar();
        refresh();
    }

    public void hideProgressBar() {
        LogHelper.logInfo(getFragmentTag(), "::hideprogressbar");
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void showProgressBar() {
        // Hides the empty view first so that it and the spinner are never visible together.
        hideEmptyView();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void showEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
        if (retryButton != null) {
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (retryButton != null) {
            retryButton.setVisibility(View.GONE);
        }
    }

    public void hideRetryButton() {
        if (retryButton != null) {
            retryButton.setVisibility(View.GONE);
        }
    }

    protected void showDialog(String screenName) {
        if (getActivity() != null) {
            UserOptionsDialog userDialog = new UserOptionsDialog(getActivity(), screenName, listener);
            userDialog.show();
        }
    }

    /**
     * Replaces ListFragment's handling without calling super: the text goes to this class's own
     * emptyView, and nothing happens while that is null.
     */
    @Override
    public void setEmptyText(CharSequence text) {
        if (emptyView != null) {
            emptyView.setText(text);
        }

    }

    public void setEmptyTextResource(int resId) {
        if (emptyView != null) {
            emptyView.setText(resId);
        }
    }

    /**
     * Returns this so the call can be chained onto construction.
     */
    public BaseUberSocialFragment withColumn(String pColumn) {
        column = pColumn;
        return this;
    }

    /**
     * Behaves the same as runOnUi: it logs and returns when no activity is attached.
     */
    protected final void runOnUiSafely(Runnable pRunnable) {
        if (getActivity() == null) {
            LogHelper.logInfo(LOG_TAG, "getActivity()==null -- failed to run action on UI thread");
            return;
        }
        getActivity().runOnUiThread(pRunnable);
    }

    public void onSelected() {

    }

    protected void hideKeyboard(EditText editText) {
        Configuration config = getResources().getConfiguration();
        // The soft keyboard is hidden only when the configuration does not report the hardware
        // keyboard as hidden (HARDKEYBOARDHIDDEN_YES); the flag 0 passes no extra hide options.
        if (config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Same check as the EditText version, using the search view's window token.
     */
    protected void hideKeyboard(FloatingSearchView editText) {
        Configuration config = getResources().getConfiguration();
        if (config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Shared with subclasses through getResourceReleaser; onStop calls release on it.
     */
    private final ResourceReleaser resourceReleaser = new ResourceReleaser();

    public ResourceReleaser getResourceReleaser() {
        return resourceReleaser;
    }

    public String getFragmentTag() {
        if (tag == null) {
            // Example fallback: a HomeTimelineFragment whose hash code is 42 gets the tag
            // "com.galvibex.fragments.uberbarfragments.HomeTimelineFragment@42".
            return getClass().getName() + "@" + hashCode();
        }
        return tag;
    }

    public void setFragmentTag(String tag) {
        this.tag = tag;
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This action is handled whether or not the fragment is visible, but only by the
            // fragment whose tag equals the broadcast's "tag" extra.
            if ("broadcast.init.spinner".equals(intent.getAction())) {
                LogHelper.logDebug(LOG_TAG, "Init spinner requested");
                String tag = intent.getStringExtra("tag");
                if (tag != null && tag.equals(getFragmentTag())) {
                    updateSpinnerVisibility();
                }
            } else {
                // Jump-to-top and refresh are handled only by a fragment that is visible and has
                // the user-visible hint, so hidden pages ignore them.
                if (getUserVisibleHint() && isVisible()) {
                    LogHelper.logDebug(LOG_TAG, "handling action: " + intent.getAction());
                    if ("timelines.jumptotop".equals(intent.getAction())) {
                        LogHelper.logDebug(LOG_TAG, "jumping to top");
                        // Selecting position 0 scrolls the list back to its first row.
                        getListView().setSelection(0);
                    } else if ("timelines.refresh".equals(intent.getAction())) {
                        refresh();
                        LogHelper.logDebug(LOG_TAG, "Update content requested");
                    }
                } else {
                    LogHelper.logDebug(LOG_TAG, "got broadcast, BUT was invisible.");
                }
            }
        }
    };

    public void refreshService() {
        // Reads the service from the application again each time; getService calls this before
        // every return.
        tweetService = ((UberSocialApplication) getActivity().getApplication()).getTweetService();
    }

    public TweetService getService() {
        refreshService();
        return tweetService;
    }

    @Override
    public void onStart() {
        super.onStart();
        // These three actions are the ones refreshReceiver distinguishes.
        IntentFilter filter = new IntentFilter();
        filter.addAction("timelines.refresh");
        filter.addAction("timelines.jumptotop");
        filter.addAction("broadcast.init.spinner");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreate having created imageLoader; there is no null check here.
        imageLoader.setPauseWork(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.logDebug(LOG_TAG, "unregisret broadcast receiver");
        // Pauses loading while the fragment is in the background and flushes the cache.
        imageLoader.setPauseWork(true);
        imageLoader.flushCache();
    }

    protected boolean showsAccountSpinner() {
        // Returns false by default, so updateSpinnerVisibility sets the spinner to INVISIBLE.
        return false;
    }

    protected void updateSpinnerVisibility() {
        // Has an effect only when the host implements AccountSpinnerHost. INVISIBLE keeps the
        // spinner's layout space, unlike GONE.
        if (getActivity() instanceof BaseTweetTimelineWithAccountSelection.AccountSpinnerHost) {
            BaseTweetTimelineWithAccountSelection.AccountSpinnerHost activity = (BaseTweetTimelineWithAccountSelection.AccountSpinnerHost) getActivity();
            if (showsAccountSpinner()) {
                activity.getAccountSpinner().setVisibility(View.VISIBLE);
            } else {
                activity.getAccountSpinner().setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (imageLoader != null) {
            // Guarded because this callback may arrive when no loader exists.
            imageLoader.clearCache();
        }

    }
}
