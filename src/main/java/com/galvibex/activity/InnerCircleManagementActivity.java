/*
 * Lets the user maintain an inner-circle list: the list view shows current members, and an
 * autocomplete field offers followers to add. On creation, two UserListLoader tasks are queued in
 * taskQueue. One fetches inner-circle users and installs the list adapter; the other fetches
 * followers and installs the suggestion adapter. A user is added either from a picked suggestion,
 * tracked in selectedPosition, or by looking up the typed name through each stored account until
 * one reports being followed by that user. Tapping a list row asks for confirmation before
 * removal. selectedPosition is shared by the listeners and reset to -1 on every text change,
 * onStop releases the queued tasks, and the reload menu item refreshes the followers.
 */
package com.galvibex.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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

import com.galvibex.UberSocialApplication;
import com.galvibex.async.ResourceReleaser;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.MentionTextHelper;
import com.galvibex.helper.ThemeUtils;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.image.ImageLoader;
import com.galvibex.net.interaction.TaskListener;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.ui.adapter.UserListAdapter2;
import com.galvibex.ui.adapter.UserSearchAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.net.api.twitter.TwitterException;
import com.lantator.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class InnerCircleManagementActivity extends UberSocialBaseListActivity implements TaskListener {

    private AutoCompleteTextView usernameInput;
    private ImageButton addButton;
    private FrameLayout progressLayout;
    private ProgressBar spinner;
    /**
     * Collects the background loaders so onStop can release them all with one release call.
     */
    private ResourceReleaser taskQueue;
    private TwitterApiPlus api;
    /**
     * Index of the suggestion picked from the autocomplete drop-down, or -1 when none is picked;
     * the add button and the Done action both branch on it.
     */
    private int selectedPosition = -1;
    /**
     * Draws suggestion rows at the autocomplete item height, while avatarImageLoader draws list
     * rows at the avatar size; both share the application's image cache.
     */
    private ImageLoader smallImageLoader;
    private ImageLoader avatarImageLoader;
    private int avatarSize;
    private int itemHeight;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inner_circle_management_view);
        api = ((UberSocialApplication) getApplication()).getTwitterApi();
        usernameInput = (AutoCompleteTextView) findViewById(R.id.username_text);
        addButton = (ImageButton) findViewById(R.id.add_btn);
        progressLayout = (FrameLayout) findViewById(R.id.progress_layout);
        spinner = (ProgressBar) findViewById(R.id.activityspinner);

        // Switched to a determinate bar so that the values passed to onProgress fill it.
        spinner.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_1));
        spinner.setIndeterminate(false);
        TextView textView = (TextView) findViewById(R.id.progresstext);
        textView.setText(R.string.updating_followers);

        taskQueue = new ResourceReleaser();

        // Starts disabled because the field is empty; from then on the TextWatcher in
        // setupListeners enables it only while there is text.
        addButton.setEnabled(false);
        applyIconTint();

        ThemeUtils.setupActionBar(application, this, R.string.inner_circle_management_title, getSupportActionBar(), true);

        initImageLoaders();
        setupListeners();
        // Runs after the image loaders and listeners exist, because the loaders' results are shown
        // through adapters that use those image loaders.
        loadFollowers();
    }

    /**
     * Reads both pixel sizes, creates each loader only if it is not yet present, and in either
     * case rebinds the application's image cache and sets the placeholder, so a second call reuses
     * the existing loaders.
     */
    private void initImageLoaders() {
        itemHeight = getResources().getDimensionPixelSize(R.dimen.autocomplete_item_height);
        avatarSize = getResources().getDimensionPixelSize(R.dimen.innercircle_manage_avatar_size);

        if (smallImageLoader == null) {
            smallImageLoader = new ImageLoader(this, itemHeight);
            smallImageLoader.setImageCache(application.getImageCache());

        } else {
            smallImageLoader.setImageCache(application.getImageCache());
        }
        smallImageLoader.setDefaultImage(R.drawable.default_profile_normal);

        if (avatarImageLoader == null) {
            avatarImageLoader = new ImageLoader(this, avatarSize);
            avatarImageLoader.setImageCache(application.getImageCache());
        } else {
            avatarImageLoader.setImageCache(application.getImageCache());
        }
        avatarImageLoader.setDefaultImage(R.drawable.ic_avatar_loading);
    }

    private void setupListeners() {
        addButton.setOnClickListener(new View.OnClickListener() {

            // Picks one of the paths by selectedPosition: with no pick it resolves the typed name
            // online, and with a pick inside the adapter's range it adds that suggestion directly.
            public void onClick(final View view) {
                final UserSearchAdapter adapter = (UserSearchAdapter) usernameInput.getAdapter();

                if (selectedPosition == -1) {
                    new AsyncTask<Void, Void, LookupResult>() {

                        @Override
                        protected LookupResult doInBackground(Void... arg0) {
                            TwitterAccount currentAccount = null;
                            try {
                                User foundUser = null;
                                // Remembered so that the selected account can be restored when no
                                // account is followed by the user or a lookup fails.
                                currentAccount = api.getCurrentAccount();
                                final List<TwitterAccount> accounts = api.getAccounts();
                                for (TwitterAccount account : accounts) {
                                    api.selectAccount(account.getAccountId());
                                    TwitterApiWrapper twitter = api.getApiWrapper();
                                    if (foundUser == null) {
                                        foundUser = twitter.lookupUser(usernameInput.getText().toString());
                                        if (foundUser != null && foundUser.following == 1)
                                            break;
                                    } else {
                                        User user = twitter.lookupUser(usernameInput.getText().toString());
                                        if (user != null && user.following == 1) {
                                            foundUser = user;
                                            break;
                                        }
                                    }
                                }
                                //make sure to leave the api in a valid state
                                if (foundUser == null || foundUser.following == 0) {
                                    api.selectAccount(currentAccount.getAccountId());
                                }
                                // When a followed match was found, the matching account stays
                                // selected, and onPostExecute reads it back through
                                // getCurrentAccount to save the follower.
                                return new LookupResult(foundUser);
                            } catch (TwitterException e) {
                                e.printStackTrace();
                                if (currentAccount != null) {
                                    api.selectAccount(currentAccount.getAccountId());
                                }
                                return new LookupResult(e);
                            }

                        }

                        @Override
                        protected void onPostExecute(LookupResult result) {

                            if (result.user == null) {
                                if (result.error != null) {
                                    switch (result.error.getErrorCode()) {
                                        case 3:
                                        case 5:
                                            usernameInput.setError(usernameInput.getText().toString() + " " + getString(R.string.info_user_not_found_2));
                                            break;
                                        default:
                                            Toast.makeText(InnerCircleManagementActivity.this, getText(R.string.alert_connection_failed), Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }
                            } else if (result.user != null && result.user.following == 1) {
                                api.saveFollower(result.user, api.getCurrentAccount().getAccountId());
                                addUserToCircle(result.user, view);
                            } else {
                                usernameInput.setError(getString(R.string.user_not_following) + " " + usernameInput.getText().toString());
                            }
                        }

                    }.execute();

                } else if (selectedPosition >= 0 && selectedPosition < adapter.getCount()) {

                    User user = (User) adapter.getItem(selectedPosition);
                    addUserToCircle(user, view);
                } else if (selectedPosition == -1 && adapter.getCount() == 1) {
                    User user = (User) adapter.getItem(0);
                    addUserToCircle(user, view);
                }

            }
        });
        // Records which suggestion was picked; the add button and the Done action read it.
        usernameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(final AdapterView<?> adapterview, final View view, final int position, final long id) {
                selectedPosition = position;
            }
        });

        usernameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
                boolean handled = false;
                // Done is consumed only when a suggestion is
                // picked; otherwise false is returned and the default handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (selectedPosition >= 0) {
                        final UserSearchAdapter adapter = (UserSearchAdapter) usernameInput.getAdapter();
                        UserListAdapter2 inCircleAdapter = (UserListAdapter2) getListAdapter();
                        final User user = (User) adapter.getItem(selectedPosition);
                        // The duplicate check is against the current list adapter, so a user
                        // already shown in the list is reported on the field instead of being
                        // stored again.
                        if (inCircleAdapter.contains(user)) {
                            usernameInput.setError(String.format(getString(R.string.error_user_in_list), user));

                        } else {
                            api.updateInnerCircle(user, -1);
                            user.setInCircle(true);
                            inCircleAdapter.addUser(user);
                            // Clearing the text fires the TextWatcher, which disables the add
                            // button and resets selectedPosition to -1.
                            usernameInput.setText("");
                            addButton.setEnabled(false);

                            InputMethodManager imm = (InputMethodManager) usernameInput.getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        handled = true;
                    }
                }
                return handled;
            }
        });
        // Tapping a member row asks for confirmation before the user is removed from the circle.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final User user = (User) parent.getItemAtPosition(position);
                confirmRemove(user);
            }

        });

        usernameInput.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            // Enables adding only for non-empty text and forgets any picked suggestion, since the
            // edited text may no longer match it.
            public void afterTextChanged(final Editable text) {
                if (TextUtils.isEmpty(text.toString())) {
                    addButton.setEnabled(false);
                } else {
                    addButton.setEnabled(true);
                }
                selectedPosition = -1;
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

        });
    }

    /**
     * Shared by both add-button paths and does nothing until the inner-circle loader has installed
     * the list adapter. A duplicate is reported as a field error; otherwise the user is stored
     * through updateInnerCircle, flagged, and appended to the list. view supplies the window token
     * for hiding the keyboard.
     */
    private void addUserToCircle(User user, View view) {
        UserListAdapter2 inCircleAdapter = (UserListAdapter2) getListAdapter();

        if (inCircleAdapter != null) {
            if (inCircleAdapter.contains(user)) {
                usernameInput.setError(String.format(
                        getString(R.string.error_user_in_list), user));
            } else {
                api.updateInnerCircle(user, -1);
                user.setInCircle(true);
                inCircleAdapter.addUser(user);
                // Clearing the text also fires the TextWatcher, which disables the add button.
                usernameInput.setText("");
                selectedPosition = -1;
                InputMethodManager imm = (InputMethodManager) usernameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * The two loaders are independent and may finish in either order, because each one installs
     * its own adapter: true fills the list with inner-circle users, and false fills the
     * suggestions with followers.
     */
    private void loadFollowers() {
        UserListLoader followingOnlyLoader = new UserListLoader(this);
        taskQueue.add(followingOnlyLoader);
        followingOnlyLoader.execute(true);

        UserListLoader allFollowersLoader = new UserListLoader(this);
        taskQueue.add(allFollowersLoader);
        allFollowersLoader.execute(false);

    }

    /**
     * Builds a fresh suggestion adapter using the font size from prefs and the small image loader,
     * replacing any earlier adapter on the field.
     */
    private void showSearchAdapter(List<User> users) {
        UserSearchAdapter adapter = new UserSearchAdapter(this);
        adapter.setFontSize(application.getPrefs().getFontSize());
        adapter.setShowDetails(false);
        adapter.setImageLoader(smallImageLoader);
        usernameInput.setAdapter(adapter);
    }

    /**
     * Replaces the list adapter with one over users that draws avatars with avatarImageLoader; the
     * add and remove paths later change this adapter in place.
     */
    private void showInCircleAdapter(List<User> users) {
        UserListAdapter2 adapter = new UserListAdapter2(this, users);
        adapter.setImageLoader(avatarImageLoader);
        setListAdapter(adapter);
    }

    /**
     * Builds a non-cancelable dialog. On OK it updates the inner-circle store, clears the user's
     * flag and removes the user from the list; Cancel only closes the dialog.
     */
    private void confirmRemove(final User user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.inner_circle_dialog_remove1) + " " + user.getName() + " " + getString(R.string.inner_circle_dialog_remove2)).setIcon(R.drawable.appicon_ut).setCancelable(false).setPositiveButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int which) {
                api.updateInnerCircle(user, -1);
                UserListAdapter2 adapter = (UserListAdapter2) getListAdapter();
                user.setInCircle(false);
                adapter.removeUser(user);
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }

        });
        builder.create().show();
    }

    /**
     * Releases the queued loaders on every stop.
     */
    protected void onStop() {
        super.onStop();
        taskQueue.release();
    }

    /**
     * Tints the add button's icon with the color held in the theme's iconTintColor attribute.
     */
    protected void applyIconTint() {
        DrawableCompat.setTint(addButton.getDrawable(), ThemeUtils.resolveThemeData(getTheme(), R.attr.iconTintColor));
    }

    /**
     * Shows the progress layout and clears the input, then runs MentionTextHelper's request. On
     * success only the followers loader is rerun, so the inner-circle list stays as it is; the
     * progress layout is hidden on either outcome.
     */
    private void reloadFollowers() {
        setStatus(0, null);
        usernameInput.setText("");
        MentionTextHelper.startRequest(this, null, new MentionTextHelper.Callback() {
            @Override
            public void onSuccess() {

                UserListLoader allFollowersLoader = new UserListLoader(InnerCircleManagementActivity.this);
                taskQueue.add(allFollowersLoader);
                allFollowersLoader.execute(false);
                hideProgress();
            }

            @Override
            public void onError(Exception ex) {
                hideProgress();
            }
        });
    }

    /**
     * Carries either the looked-up user or the lookup failure from the background thread to
     * onPostExecute; each one-argument constructor leaves the other field null.
     */
    private static class LookupResult {

        public User user;
        public TwitterException error;

        public LookupResult(User user) {
            this(user, null);
        }

        public LookupResult(TwitterException error) {
            this(null, error);
        }

        public LookupResult(User u, TwitterException e) {
            user = u;
            error = e;
        }
    }

    /**
     * Holds the activity weakly, so a load that finishes after the activity has been collected is
     * dropped. The boolean parameter selects inner-circle users or followers and is kept in
     * followingOnly, so onPostExecute knows which adapter to fill.
     */
    private static class UserListLoader extends AsyncTask<Boolean, Void, List<User>> {

        private WeakReference<InnerCircleManagementActivity> activityRef;
        private boolean followingOnly = false;

        public UserListLoader(InnerCircleManagementActivity activity) {
            this.activityRef = new WeakReference<InnerCircleManagementActivity>(activity);
        }

        @Override
        protected List<User> doInBackground(Boolean... params) {
            followingOnly = params[0];
            // Gets the API from the application singleton, so the background work needs no
            // activity reference.
            TwitterApiPlus api = UberSocialApplication.getInstance().getTwitterApi();
            return followingOnly ? api.getInnerCircleUsers() : api.getFollowers();
        }

        @Override
        protected void onPostExecute(List<User> users) {
            super.onPostExecute(users);
            if (activityRef.get() != null) {
                if (followingOnly)
                    activityRef.get().showInCircleAdapter(users);
                else
                    activityRef.get().showSearchAdapter(users);
            }
        }
    }

    /***
     * Method declaration to satisfy interface
     */
    @Override
    public void onTaskStart() {
        //This method is implemented just to satisfy TaskListener.  Not used in this activity.
    }

    /**
     * Moves the determinate spinner that onCreate set up.
     */
    @Override
    public void onProgress(int progress) {
        spinner.setProgress(progress);
    }

    /**
     * Method declaration to satisfy interface
     */
    @Override
    public void showAlert(int percentage, int id, String message) {
        //This method is implemented just to satisfy TaskListener.  Not used in this activity.
    }

    /**
     * Method declaration to satisfy interface
     */
    @Override
    public void showMessage(int percentage, final String message) {
        //This method is implemented just to satisfy TaskListener.  Not used in this activity.
    }

    /**
     * Method declaration to satisfy interface
     */
    @Override
    public void showResult(int percentage, String message) {
        //This method is implemented just to satisfy TaskListener.  Not used in this activity.
    }

    /**
     * Shows the progress layout.
     */
    @Override
    public void setStatus(final int percent, final String message) {
        // Both arguments are ignored; reloadFollowers calls this with 0 and null.
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Method declaration to satisfy interface
     */
    @Override
    public void onRetry() {
        //This method is implemented just to satisfy TaskListener.  Not used in this activity.
    }

    /**
     * Method declaration to satisfy interface
     */
    @Override
    public void onStop2() {
        //This method is implemented just to satisfy TaskListener.  Not used in this activity.
    }

    /**
     * Method declaration to satisfy interface
     */
    @Override
    public void hideProgress() {
        // Paired with setStatus: reloadFollowers calls it when the request ends, whether it
        // succeeded or failed.
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Method declaration to satisfy interface
     */
    @Override
    public CharSequence getString2(final int resId) {
        // Returns null whatever resId is passed.
        return null;
    }

    // ACTIONBAR STUFF
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        //add reload button
        MenuItem reloadItem = menu.add(-1, R.string.general_reload, Menu.NONE, R.string.general_reload);
        MenuItemCompat.setShowAsAction(reloadItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        ThemeUtils.setMenuIcon(reloadItem, "ic_menu_navigation_refresh", application, this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.string.general_reload: {
                reloadFollowers();
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard through the input field's window token before the activity closes.
     */
    public void finish() {
        hideKeyboard();
        super.finish();
    }

    /**
     * Clears the in-memory cache of each image loader that has been created.
     */
    public void onLowMemory() {
        super.onLowMemory();
        if (avatarImageLoader != null) {
            avatarImageLoader.clearCache();
        }
        if (smallImageLoader != null) {
            smallImageLoader.clearCache();
        }
    }

}
