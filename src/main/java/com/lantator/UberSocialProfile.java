/*
 * Shows one user's profile screen. handleIntentData works out which user to show from the
 * launching intent and which account to act as, then takes the user from a parcelable extra or
 * loads it by name with GetUserAsyncTask. Once the user is known, FillUserInfoTask starts the
 * avatar download, checks whether the profile is one of the user's own accounts and reads the
 * friendship state off the main thread, then builds the fragment pager and the menu titles. Menu
 * actions cover follow, block, mute, list membership and, on one's own profile, edits of image,
 * location, bio and website; most report back through mHandler. Fields such as user, isMe,
 * isFollowing, isBlocked and current_username carry state between these paths.
 */
package com.lantator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lantator.activity.SendTweet.MediaModel;
import com.lantator.activity.UberSocialBaseActivity;
import com.lantator.dialog.AccountDialog;
import com.lantator.dialog.AttachedMediaDialog;
import com.lantator.fragments.adapter.ProfileFragmentsAdapter;
import com.lantator.fragments.twitterprofile.AboutFragment;
import com.lantator.helper.ActivityHelper;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.ImagePreviewHelper;
import com.lantator.helper.PreviewImageHelper;
import com.lantator.helper.ThemeHelper;
import com.lantator.helper.ThumbnailUtilsHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.helper.util.GeoFormatting;
import com.lantator.model.twitter.FriendshipStatus;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.TwitterList;
import com.lantator.model.twitter.TwitterListArray;
import com.lantator.model.twitter.User;
import com.lantator.net.HttpTransport;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.twitter.TwitterAccountManager;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.oauth.Keys;
import com.lantator.net.tasks.GetUserAsyncTask;
import com.lantator.ui.ImageCache;
import com.lantator.ui.adapter.TwitterListAdapter;
import com.lantator.ui.drawable.RoundedCornerInvertedDrawable;
import com.lantator.ui.drawable.RoundedCornerRectDrawable;
import com.lantator.ui.themes.UberSocialTheme;
import com.lantator.ui.uberbar.SlideMenuSettings;
import com.lantator.ui.uberbar.UserMenuItem;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements AboutFragment.PagerInteractionListener so the profile fragments can call back into
 * setCurrentItem, showTweets and updateTweets.
 */
public class UberSocialProfile extends
		UberSocialBaseActivity implements
		AboutFragment.PagerInteractionListener {
	/**
	 * Menu item ids that onPrepareOptionsMenu adds and onOptionsItemSelected switches on; within
	 * that switch the case values must differ, because Java rejects duplicate case labels.
	 */
	private static final int UPDATE_PROFILE_LOCATION_GPS = 8;
	private static final int SEND_DIRECT_MESSAGE_MENU_ID = 7;
	public static final int ACTIVITY_SELECT_PICTURE = 8;
	private static final int UPDATE_PROFILE_LOCATION_MANUAL = 9;
	private static final int UPDATE_PROFILE_BIO = 10;
	private static final int UPDATE_PROFILE_URL = 11;
	private static final int UPDATE_PROFILE_IMAGE_MENU_ID = 2;
	private final static int SEND_TWEET_MENU_ID = 17;
	private final static int MY_PROFILES = 13;

	/**
	 * Pixel size passed to PreviewImageHelper.getImagePreview when decoding a picked avatar for
	 * the filter dialog.
	 */
	private final int DEFAULT_ATTACHMENT_IMAGE_SIZE = 360;

	/**
	 * Filter dialog that is currently open, or null; the back key closes it through
	 * closeAttachmentsDialog before the activity handles the key.
	 */
	private AttachedMediaDialog mAttachmentsDialog;

	private int mStatusBarHeight;

	public TwitterAccountManager accountSpinner;
	TwitterListAdapter twitterListAdapter;
	/**
	 * Account id taken from EXTRA_ACCOUNT_ID; setReply passes it to the tweet box, and choosing
	 * another of one's own profiles replaces it.
	 */
	int user_account_id;

	private ProfileFragmentsAdapter pagerAdapter;
	ViewPager viewPager;
	PageIndicator mIndicator;

	/**
	 * Static, so one flag is shared by every instance of this activity; UpdateProfileImageTask
	 * sets it while an upload runs and clears it when the upload ends or is cancelled.
	 */
	protected static boolean is_sending = false;

	/**
	 * EXTRA_USER carries a parcelable User, which lets handleIntentData skip the lookup by name;
	 * EXTRA_ACCOUNT_ID chooses the account to act as.
	 */
	public static final String EXTRA_USER = "EXTRA_USER";
	public static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";

	private void setAttachmentsDialog(AttachedMediaDialog dialog) {
		mAttachmentsDialog = dialog;
	}

	private AttachedMediaDialog getAttachmentsDialog() {
		return mAttachmentsDialog;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// 48dp converted to pixels with rounding: at density 1.5 this gives (int)(72 + 0.5) = 72
		// px, and the corner radius is one eighth of that, 9 px.
		float density = (getResources().getDisplayMetrics().density);
		int round = (int) ((48.0f * density) + 0.5f);
		int corner_radius = round / 8;
		setContentView(R.layout.main_profile);
		ThemeHelper.ActionBarStyling((UberSocialApplication) getApplication(),
				this, R.string.menu_profile, getSupportActionBar(), true);
		activitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);
		ubSettings = application.getUberbarSettings();
		findViewById(R.id.rounded_corner_overlay).setBackgroundDrawable(
				new RoundedCornerInvertedDrawable(((UberSocialApplication) getApplication())
						.getUberSocialTheme().bodyBackgroundColor,
						corner_radius));
		// initControls and handleColorTheming look up views from main_profile, so they must run
		// after setContentView.
		initControls();
		handleColorTheming();

		// Runs last because it may finish the activity, and because it starts loading data into
		// the views prepared above.
		handleIntentData(getIntent());
	}

	/**
	 * Starts the analytics session that onStop ends, so one session spans each visible period.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryLogging.startSession(this,
				UberSocialCustomization.FLURRY_APP_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryLogging.endSession(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.i(TAG, "Resume: " + getIntent().getAction());
	}

	/**
	 * Delegates to showUser, which clears the view and loads the named user afresh.
	 */
	public void showProfile(String username, int account_id) {
		showUser(username);

	}

	/**
	 * The listener saves a loaded user into the user field and goes on with fillUserInfo. If
	 * loading fails with a TwitterException whose reason is GONE, the API switch dialog opens; any
	 * other TwitterException shows the not-found alert. Other exceptions only hide the spinner.
	 */
	private void showUser(String username) {
		GetUserAsyncTask task = new GetUserAsyncTask();
		task.setUserLoadedListener(new GetUserAsyncTask.UserLoadedListener() {

			@Override
			public void userLoaded(User user) {
				UberSocialProfile.this.user = user;
				fillUserInfo();
			}

			@Override
			public void loadFailed(Exception e, String username) {

				if (e instanceof TwitterException) {
					if (((TwitterException) e).getReason() == TwitterException.GONE)
						showApiSwitchDialog();
					else
						showUserNotFoundAlert();
				}
				showSpinner(false);
			}
		});
		// The trimmed name is stored before clearUserView, because that method shows
		// current_username in the screen-name view while loading runs.
		current_username = username.trim();
		clearUserView();
		// Cleared so the own-account flag from an earlier profile does not carry over;
		// detectMyAccounts sets it again once the user has loaded.
		isMe = false;
		showSpinner(true);
		task.execute(new GetUserAsyncTask.GetUserAsyncTaskParams(application, current_username));
	}

	/**
	 * Name, verified and protected icons are filled at once on the UI thread; the rest goes
	 * through FillUserInfoTask. updateInterface still runs after the background part has returned
	 * early on an error, because onPostExecute follows every finished doInBackground, so the pager
	 * and the spinner are always handled.
	 */
	private void fillUserInfo() {
		fillUserName(user);
		FillUserInfoTask task = new FillUserInfoTask();
		task.setListener(new FillUserInfoTaskListener() {

			@Override
			public void updateInterface() {
				setUpFragmentPager(user);
				assignFollowStatus();
				fillProfileNavigation();
				showSpinner(false);
			}

			@Override
			public void performActionsInBackground() {
				try {
					// Builds a UserMenuItem titled with the screen name only to ask ubSettings
					// whether it already holds this user; if it does, the add-to-uberbar menu
					// entry is left out.
					UserMenuItem item = new UserMenuItem();
					item.setThemeItem(false);
					item.setTitle(user.getScreenName());
					if (ubSettings.contains(item)) {
						showAddToUberbar = false;
					}

					loadProfileImage();

					// detectMyAccounts must come before checkFollowStatus, because
					// checkFollowStatus skips the friendship lookup when isMe is true.
					detectMyAccounts();
					checkFollowStatus();
				} catch (TwitterException e) {
					// TwitterExceptions go to the base class handler with DIALOG_ERROR; the return
					// still reaches the finally block below.
					e.printStackTrace();
					handleTwitterException_is_recoverable(e,
							DIALOG_ERROR);
					return;
				} catch (Exception e) {
					e.printStackTrace();

					// A remaining rate limit below 2 is taken to mean the failure came from rate
					// limiting, so the rate-limit dialog is shown instead of the connection error.
					if (application.getCachedApi().getTwitterApi()
							.getRateLimitStatus() < 2) {
						is_sending = false;
						// This code runs on the task's worker thread, so dialogs and spinner
						// changes are posted to mHandler.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								hideLoadingDialog();
								showSpinner(false);
								CrashAvoidanceHelper.showDialog(
										UberSocialProfile.this,
										DIALOG_RATELIMIT);
							}
						});
						return;
					}
					// popupMessage is set before the posted runnable shows DIALOG_ERROR, so the
					// dialog picks up this text.
					popupMessage = getTxt(
							R.string.alert_connection_failed_sentence)
							.toString();
					if (mHandler != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								hideLoadingDialog();
								CrashAvoidanceHelper.showDialog(
										UberSocialProfile.this,
										DIALOG_ERROR);
								showSpinner(false);

							}
						});
					}

					e.printStackTrace();
				} finally {
					// Clears isUpdating on every exit path, including both early returns above.
					isUpdating = false;
				}
				
			}
		});
		task.execute();
	}

	/**
	 * Refreshing does not reload the user from the network; it only reapplies menu titles and
	 * passes the cached user on through showTweets.
	 */
	@Override
	public void updateTweets() {
		showTweets(false);
	}

	@Override
	public void showTweets(boolean jump_to_timeline) {
		fillProfileNavigation();
		// The cast expects the page at index 1 to be an AboutFragment, the same page
		// setUpFragmentPager opens first. While the pager is not built yet, only the menu titles
		// are refreshed.
		if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
			AboutFragment fragment = (AboutFragment) pagerAdapter.getItem(1);
			fragment.updateUser(user);
		}
	}

	private void handleIntentData(Intent intent) {

		if (intent.getData() != null) {
			// The path's leading slash is dropped, e.g. a path of "/jack" gives "jack".
			current_username = intent.getData().getPath();
			current_username = current_username.substring(1);
		} else if (intent.getAction() != null) {
			// The action string is also cut by its first character, e.g. "/jack" becomes "jack".
			current_username = intent.getAction();
			current_username = current_username.substring(1);
		} else { // default is current account
			// Without data or an action, the default account's own profile is shown.
			current_username = application.getCachedApi()
					.getDefaultAccount().getUsername();
		}

		// check if we need to direct intercept the username
		if (current_username.contains("//")) {
			Uri uri = Uri.parse(current_username); // parse the string with the
													// Uri class
			current_username = uri.getPath(); // get the path component
			current_username = current_username.substring(1);
		}

		// finish() only schedules closing the activity, so the method returns here.
		if (application.getCachedApi().getAccounts().size() == 0) {
			finish();
			return;
		}
		user_account_id = intent.getIntExtra(EXTRA_ACCOUNT_ID, 0);
		if (application.getCachedApi().getAccounts().size() == 0) {
			application.getCachedApi().reloadAccounts();
		}
		// The default extra value is 0, so the first branch is taken unless a caller passes a
		// negative id or the user is anonymous. In the else branch the first account shows the
		// requested name.
		if (user_account_id > -1 && !application.isAnonymousUser()) {
			// The account id is turned into an index into the account list through
			// getAccountOrderIdFromAccountId; that account then becomes the one the API acts as.
			application.getCachedApi().getTwitterApi()
					.setAccount(application.getCachedApi().getAccounts()
							.get((application.getCachedApi()
									.getAccountOrderIdFromAccountId(user_account_id))));
		} else {
			application.getCachedApi().getTwitterApi()
					.setAccount(application.getCachedApi().getAccounts().get(0));
		}
		// check if the user is cached, else use the default method of loading
		// user by name
		user = null;
		if (intent.hasExtra(EXTRA_USER)) {
			user = (User) intent.getParcelableExtra(EXTRA_USER);
		}
		// Here the fill task runs asynchronously, so pagerAdapter is still null when showTweets
		// runs, and that call only refreshes the menu titles.
		if (user != null) {
			fillUserInfo();
			showTweets(true);
		} else {
			showUser(current_username);
		}
	}

	// toggles the own following state: 0 <-> 1 and 2 <-> 3
	private int calculateCurrentFollowingState(int followingstatusOld) {

		// Starts at 1 so that any value not listed below maps to 1: 1 gives 0, 2 gives 3, 3 gives
		// 2, and 0 or an unexpected value such as 5 gives 1.
		int followingstatusNew = 1;

		switch (followingstatusOld) {
		case 1:
			followingstatusNew = 0;
			break;
		case 2:
			followingstatusNew = 3;
			break;
		case 3:
			followingstatusNew = 2;
			break;

		}
		return followingstatusNew;

	}

	/**
	 * A tap on the outer container closes the profile screen.
	 */
	private void initControls() {

		findViewById(R.id.container).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i(TAG, "Container clicked");
						UberSocialProfile.this.finish();
					}
				});
		// With a listener set, container1 becomes clickable, so taps on it are handled here and
		// only logged.
		findViewById(R.id.container1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i(TAG, "UserContainer clicked");
					}
				});

	}

	/**
	 * Creates a new adapter on each call, which is how a mute or unmute rebuilds the pages, and
	 * attaches the TitlePageIndicator to the pager.
	 */
	private void setUpFragmentPager(User user) {
		viewPager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new ProfileFragmentsAdapter(getSupportFragmentManager(),
				user, this);
		viewPager.setAdapter(pagerAdapter);

		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);

		indicator.setViewPager(viewPager);
		indicator.setFooterColor(Color.TRANSPARENT);
		// The footer is made transparent and has no indicator style, so only the page titles show.
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.None);
		mIndicator = indicator;
		// Opens page 1 without animation, the index that showTweets treats as the AboutFragment.
		viewPager.setCurrentItem(1, false);
	}

	/**
	 * Compares the user id of each configured account with the displayed user's id. On a match it
	 * sets isMe and makes that account the active one through setAccountsByAccountId, so profile
	 * edits go to the right account. If several accounts match, the last one in the list stays
	 * active.
	 */
	public void detectMyAccounts() {
		ArrayList<TwitterAccount> accounts = application.getCachedApi()
				.getAccounts();
		for (TwitterAccount acc : accounts) {
			Log.i(TAG, acc.toString() + " user_id: " + acc.getUser_id()
					+ " show user_id: " + user.id);
			if (acc.getUser_id() == user.id) {
				isMe = true;
				application.getCachedApi().setAccountsByAccountId(
						acc.getAccountId());
			}
		}

		Log.i(TAG, ">>>>Is this my account? " + isMe);
	}

	/**
	 * Items are not added here but in onPrepareOptionsMenu, which runs before each display and so
	 * sees isMe, user and the friendship flags after loading.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		UCLogger.i(TAG, "::onCreateOptionsMenu");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		UCLogger.i(TAG, "::onPrepareOptionsMenu");
		// The whole menu is rebuilt on each call, so it is cleared first to avoid duplicate items.
		menu.clear();

		// For another user's profile, three always-visible action items are added with group -1, a
		// string resource id as item id and an empty title. fillProfileNavigation then gives them
		// titles from isBlocked, isFollowing and isMuted, and onOptionsItemSelected matches them
		// by those resource ids.
		if (!isMe) {
			// unfollow

			mUnfollowMenuItem = menu.add(-1, R.string.unfollow, 0, "");

			mUnfollowMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			mMuteMenuItem = menu.add(-1, R.string.mute, 0, "");
			mMuteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			mBlockMenuItem = menu.add(-1, R.string.block, 0, "");
			mBlockMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			fillProfileNavigation();

		}
		// Until a user has loaded, only the action items above exist.
		if (user == null) {
			return super.onPrepareOptionsMenu(menu);
		}

		// Anonymous users get no further items.
		if (!application.isAnonymousUser()) {

			if (isMe) {
				menu.add(1, UPDATE_PROFILE_IMAGE_MENU_ID, 1,
						getTxt(R.string.menu_profile_image)).setIcon(
						R.drawable.icon_profile_photo);

				menu.add(1, UPDATE_PROFILE_LOCATION_GPS, 2,
						getTxt(R.string.menu_profile_gpsupdate))
						.setIcon(R.drawable.icon_geo);
				menu.add(1, UPDATE_PROFILE_LOCATION_MANUAL, 3,
						getTxt(R.string.menu_profile_editlocation))
						.setIcon(R.drawable.icon_profile_location);
				menu.add(1, UPDATE_PROFILE_BIO, 3,
						getTxt(R.string.menu_profile_editbio)).setIcon(
						R.drawable.icon_profile_bio);
				menu.add(1, UPDATE_PROFILE_URL, 3,
						getTxt(R.string.menu_profile_editwebiste)).setIcon(
						R.drawable.icon_profile_website);
			} else {
				menu.add(1, SEND_TWEET_MENU_ID, 1,
						getTxt(R.string.general_sent_tweet)).setIcon(
						R.drawable.icon_tweet_new);
				// isDMSendingAvail comes from the friendship status read in checkFollowStatus.
				if (isDMSendingAvail) {
					menu.add(
							1,
							SEND_DIRECT_MESSAGE_MENU_ID,
							2,
							getTxt(R.string.menu_profile_send_direct)).setIcon(
							R.drawable.icon_direct_new);
				}

				// Cleared in fillUserInfo when the user is already in the uberbar settings.
				if (showAddToUberbar) {
					menu.add(1, ADD_USER_TO_UBERBAR, 5,
							R.string.add_to_uberbar).setIcon(
							android.R.drawable.ic_menu_add);
				}
			}

			// Offered only on one's own profile and only when more than one account is configured.
			if (isMe && application.getCachedApi().getAccounts().size() > 1) {
				menu.add(1, MY_PROFILES, 6,
						getTxt(R.string.menu_profile_myprofiles)).setIcon(
						R.drawable.icon_account_list);
			}

			// Depends on the account the API is acting as, which detectMyAccounts or an account
			// dialog may have changed.
			if (application.getCachedApi().getTwitterApi().getAccount()
					.isTwitter()) {
				menu.add(1, ADD_TO_LIST_MENU_ID, 6,
						getTxt(R.string.menu_profile_add_to_lists)).setIcon(
						R.drawable.icon_list_add);
			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles item selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Read up front because handleBlock needs the account list for its account choice.
		ArrayList<TwitterAccount> accounts = twApiPlus
				.getAccounts();
		switch (item.getItemId()) {
		case UPDATE_PROFILE_IMAGE_MENU_ID:
			startPluginChooser();
			break;
		case UPDATE_PROFILE_LOCATION_MANUAL:
			CrashAvoidanceHelper.showDialog(UberSocialProfile.this,
					DIALOG_LOCATION_UPDATE);
			break;
		case UPDATE_PROFILE_BIO:
			CrashAvoidanceHelper.showDialog(UberSocialProfile.this,
					DIALOG_BIO_UPDATE);

			break;

		case UPDATE_PROFILE_URL:
			CrashAvoidanceHelper.showDialog(UberSocialProfile.this,
					DIALOG_URL_UPDATE);

			break;
		case SEND_TWEET_MENU_ID:
			setReply();
			// Returns through super, so the base class also handles this item after the reply box
			// opens.
			return super.onOptionsItemSelected(item);
		case SEND_DIRECT_MESSAGE_MENU_ID:
			sendDirect();
			break;
		case MY_PROFILES:
			CrashAvoidanceHelper.showDialog(UberSocialProfile.this,
					DIALOG_MY_PROFILES);

			break;
		case REFRESH_MENU_ID:
			updateTweets();
			break;
		case UPDATE_PROFILE_LOCATION_GPS:
			// The spinner comes on before the location lookup; updateLocation turns it on again
			// and later hides it.
			showSpinner(true);
			updateLocationProfileGPS();
			break;

		case ADD_TO_LIST_MENU_ID:
			showLoadMembershipsDialog();
			break;
		case ADD_USER_TO_UBERBAR:
			// The tweet attached to the user is cleared before the user is put into the broadcast,
			// so only the profile data goes with it.
			user.tweet = null;

			Intent userIntent = new Intent()
					.putExtra(EXTRA_USER, user).setAction(
							"ubersocial.broadcast.uberbar.adduser");
			// Broadcast under the action string that the uberbar listens for; the client screen is
			// then brought forward and this screen closes.
			sendBroadcast(userIntent);
			Intent i = new Intent(this, GalvibexClient.class);
			// Brings an existing GalvibexClient to the top and closes the activities above it.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

			finish();
			return super.onOptionsItemSelected(item);

		case R.string.block:
			handleBlock(accounts);

			return super.onOptionsItemSelected(item);
		case R.string.unfollow:
			handleFollowUnfollow();
			return super.onOptionsItemSelected(item);

		case R.string.mute:
			// isMuted, read in checkFollowStatus, chooses between the unmute and mute dialogs;
			// both rebuild the pager once the change has finished.
			if (isMuted) {

				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The dialogs get the name with an "@" prefix, e.g. "@jack".
						String username = "@" + current_username;
						showUnMuteDialog(username, "profile",
								new MuteListener() {
									@Override
									public void onMuteUnmuteFinished() {
										setUpFragmentPager(user);
									}

									@Override
									public void onMuteCancelled() {

									}
								});
					}
				});
			} else {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String username = "@" + current_username;
						showUserToMute(username, "profile", new MuteListener() {
							@Override
							public void onMuteUnmuteFinished() {
								setUpFragmentPager(user);
							}

							@Override
							public void onMuteCancelled() {

							}
						});
					}
				});
			}

			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Asks for confirmation with a title that follows isBlocked. On yes, the work runs on a
	 * NetworkManager thread: unblocking calls the API and then updates the title and flag on the
	 * UI thread. Blocking with more than one account first opens an AccountDialog on the UI thread
	 * to pick the blocking account; with one account, blockUserCallback is posted at once.
	 */
	private void handleBlock(final ArrayList<TwitterAccount> accounts) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		if (isBlocked) {
			b.setTitle(R.string.menu_profile_unblock);
		} else {
			b.setTitle(R.string.menu_profile_block);
		}
		b.setPositiveButton(R.string.alert_dialog_n_yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						NetworkManager.getInstance().executeTask(
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											if (isBlocked) {
												unblockuser(user.screenName);
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														mBlockMenuItem
																.setTitle(R.string.block);
														isBlocked = false;
													}
												});

											} else {

												// accounts is the list captured when the menu item
												// was chosen, and it is also used to turn the picked
												// id into an account.
												if (accounts.size() > 1) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															new AccountDialog(
																	UberSocialProfile.this) {
																@Override
																public void onSelectListener(
																		int account_id) {
																	// The picked account becomes the active API account
																	// before blockUserCallback runs, so the block is
																	// sent from that account.
																	final TwitterAccount acc = accounts
																			.get(twApiPlus
																					.getAccountOrderIdFromAccountId(account_id));
																	twApiPlus
																			.getTwitterApi()
																			.setAccount(
																					acc);
																	mHandler.post(blockUserCallback);

																	dismiss();
																}
															}.show();
														}
													});
												} else {
													mHandler.post(blockUserCallback);
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}));

					}
				});
		b.setNegativeButton(R.string.alert_dialog_n_no, null);
		b.setMessage(getString(R.string.dialog_are_you_sure));
		b.create().show();
	}

	/**
	 * States 1 and 3 mean the active account follows the user, as in assignFollowStatus, so those
	 * two get the unfollow title; 0 and 2 get follow.
	 */
	private void handleFollowUnfollow() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		if (!(isFollowing == 1 || isFollowing == 3)) {
			b.setTitle(R.string.menu_profile_follow);
		} else {
			b.setTitle(R.string.menu_profile_unfollow);
		}
		b.setPositiveButton(R.string.alert_dialog_n_yes,
				new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NetworkManager.getInstance().executeTask(
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {

											// isFollowing is read again inside the thread, so the
											// choice uses the value at the moment the work runs.
											if (isFollowing == 1
													|| isFollowing == 3) {

												unfollow(
														user.screenName,
														application
																.getCachedApi()
																.getAccount());
											} else {

												follow(user.screenName, true);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}));
						// Runs right after the work is queued, not after the network call has
						// finished.
						showSpinner(false);
					}
				});
		b.setNegativeButton(R.string.alert_dialog_n_no, null);
		b.setMessage(getString(R.string.dialog_are_you_sure));
		b.create().show();
	}

	/**
	 * Unfollows the displayed user from the active account through the base class, then on the UI
	 * thread sets the item title to follow and toggles isFollowing, e.g. 3 becomes 2 and 1 becomes
	 * 0, before the label is refreshed.
	 */
	@Override
	public void unfollow(String the_username,
			TwitterAccount UnfollowingFromAccount) {
		super.unfollow(user.screenName, application.getCachedApi()
				.getAccount());

		application.getSoundThemePlayer().playFollow();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mUnfollowMenuItem.setTitle(R.string.follow);
			}
		});

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isFollowing = calculateCurrentFollowingState(isFollowing);
				assignFollowStatus();
			}
		});
	}

	/**
	 * With more than one account and the flag set, an AccountDialog lets the user pick the
	 * following account; the pick is applied on a NetworkManager thread, which then posts
	 * followUserCallback. With a single account the callback is posted at once.
	 */
	@Override
	public void follow(final String the_username, final boolean showUnfollowDialog) {

		application.getSoundThemePlayer().playFollow();
		if (application.getCachedApi().getAccounts().size() > 1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (showUnfollowDialog) {
						new AccountDialog(UberSocialProfile.this) {
							@Override
							public void onSelectListener(int account_id) {
								final int accid = account_id;
								NetworkManager.getInstance().executeTask(
										new Thread(new Runnable() {
											@Override
											public void run() {
												final TwitterAccount acc = application
														.getCachedApi()
														.getAccounts()
														.get(application
																.getCachedApi()
																.getAccountOrderIdFromAccountId(
																		accid));
												application.getCachedApi()
														.getTwitterApi()
														.setAccount(acc);
												mHandler.post(followUserCallback);
												dismiss();
											}
										}));

							}
						}.show();
					}
				}
			});
		} else {
			mHandler.post(followUserCallback);
		}
	}

	/**
	 * Runs on mHandler's thread.
	 */
	private final Runnable followUserCallback = new Runnable() {
		@Override
		public void run() {
			// Calls the base class follow directly; calling this class's follow would open the
			// account dialog again. The state then toggles, e.g. 0 becomes 1 and 2 becomes 3.
			UberSocialProfile.super.follow(user.screenName, false);
			isFollowing = calculateCurrentFollowingState(isFollowing);
			assignFollowStatus();
		}
	};

	/**
	 * Blocks the displayed user with the active account, then sets the menu title to unblock and
	 * flips isBlocked.
	 */
	private final Runnable blockUserCallback = new Runnable() {
		@Override
		public void run() {
			blockuser(user.screenName);
			mBlockMenuItem.setTitle(R.string.unblock);
			isBlocked = !isBlocked;
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "TwidroydProfile.onCreateDialog: " + id);
		Dialog d = super.onCreateDialog(id);

		// Only ids that the base class does not build, and so returns null for, are handled here.
		if (d == null) {
			switch (id) {

			case DIALOG_LOCATION_UPDATE:
				// The location, bio and website dialogs share the simple_text_entry layout. OK
				// passes the edited text to the matching update method; cancel does nothing.
				final View textEntryView = LayoutInflater.from(this).inflate(
						R.layout.simple_text_entry, null);

				EditText e = (EditText) textEntryView
						.findViewById(R.id.text_edit);
				// A null location, bio or website, or no user yet when the dialog is restored, is shown as
				// empty text.
				e.setText(user == null || user.location == null ? "" : user.location);
				d = new AlertDialog.Builder(this)
						.setIcon(R.drawable.appicon_ut)
						.setTitle(R.string.dialogtitle_location)
						.setView(textEntryView)
						.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The EditText is looked up again in the inflated view so
										// the text is read when OK is pressed.
										EditText e = (EditText) textEntryView
												.findViewById(R.id.text_edit);
										updateManualLocation(e.getText()
												.toString());
									}
								})
						.setNegativeButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				break;
			// OK passes the text to updateBio, which the base class provides.
			case DIALOG_BIO_UPDATE:
				final View textEntryView2 = LayoutInflater.from(this).inflate(
						R.layout.simple_text_entry, null);

				EditText e2 = (EditText) textEntryView2
						.findViewById(R.id.text_edit);
				e2.setText(user == null || user.description == null ? "" : user.description);
				d = new AlertDialog.Builder(this)
						.setIcon(R.drawable.appicon_ut)
						.setTitle(R.string.dialogtitle_bio)
						.setView(textEntryView2)
						.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										EditText e = (EditText) textEntryView2
												.findViewById(R.id.text_edit);
										updateBio(e.getText().toString());
									}
								})
						.setNegativeButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				break;
			// The website field holds an object, so toString is used to fill the box.
			case DIALOG_URL_UPDATE:
				final View textEntryView3 = LayoutInflater.from(this).inflate(
						R.layout.simple_text_entry, null);

				EditText e3 = (EditText) textEntryView3
						.findViewById(R.id.text_edit);
				e3.setText(user == null || user.website == null ? "" : user.website.toString());
				d = new AlertDialog.Builder(this)
						.setIcon(R.drawable.appicon_ut)
						.setTitle(R.string.dialogtitle_url)
						.setView(textEntryView3)
						.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										EditText e = (EditText) textEntryView3
												.findViewById(R.id.text_edit);
										updateUrl(e.getText().toString());
									}
								})
						.setNegativeButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				break;

			// Choosing an account makes it the active one, opens that account's profile as a new
			// screen and closes this one.
			case DIALOG_MY_PROFILES:
				d = new AccountDialog(this) {
					@Override
					public void onSelectListener(int account_id) {
						final TwitterAccount acc = application
								.getCachedApi()
								.getAccounts()
								.get(application.getCachedApi()
										.getAccountOrderIdFromAccountId(
												account_id));

						current_username = acc.getUsername();
						user_account_id = account_id;
						application.getCachedApi().getTwitterApi()
								.setAccount(acc);
						// current_username now holds the chosen account's name, so the new screen
						// shows that account.
						ActivityHelper.showProfile(UberSocialProfile.this,
								current_username);
						UberSocialProfile.this.finish();
						dismiss();
					}
				};

				break;
			// Makes the chosen account active and follows the displayed user from it.
			case DIALOG_FOLLOW_PROFILES:
				d = new AccountDialog(this) {
					@Override
					public void onSelectListener(int account_id) {
						final TwitterAccount acc = application
								.getCachedApi()
								.getAccounts()
								.get(application.getCachedApi()
										.getAccountOrderIdFromAccountId(
												account_id));
						application.getCachedApi().getTwitterApi()
								.setAccount(acc);
						follow(user.screenName, false);
						dismiss();
					}
				};

				break;
			// Needs current_lists and users_list_memberships, which showLoadMembershipsDialog
			// fills before it asks for this dialog.
			case DIALOG_LISTMEMBER:
				d = new ListMemberDialog(this);

				break;
			}

		}
		return d;

	}

	public void sendDirect() {
		sendDirectMessage(current_username);
	}

	/**
	 * Logs the given name, then opens the direct message screen for current_username through
	 * ActivityHelper.
	 */
	public void sendDirectMessage(String username) {
		Log.i(TAG, "Send Direct Message to " + username);
		ActivityHelper.sendDirectMessage(this, current_username, getUiInteractionListener());
	}

	public void setReply() {
		if (current_username != null) {
			ActivityHelper.showTweetBox(this, "@" + current_username, -1,
					user_account_id, -1, null);

		}
	}

	/**
	 * First asks the best enabled provider for its last known location, then replaces that with
	 * the GPS fix. A GPS accuracy of 0 switches to the "network" provider when one exists. If the
	 * GPS step throws, the best provider is asked again, and a toast appears only when that retry
	 * throws too.
	 */
	private void updateLocationProfileGPS() {
		Location currentLocation = null;
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {

			currentLocation = lm.getLastKnownLocation(lm.getBestProvider(

			new Criteria(), true));

		} catch (Exception e) {
			Log.i(TAG, "can get last known location");
			e.printStackTrace();
		}

		try {
			// Whenever this call returns, it overwrites the best-provider result. A null GPS fix
			// throws on getAccuracy and goes to the catch below, which retries the best provider.
			currentLocation = lm.getLastKnownLocation(lm.GPS_PROVIDER);
			Log.i(TAG, "Accurancy: " + currentLocation.getAccuracy());
			if (currentLocation.getAccuracy() == 0
					&& lm.getAllProviders().contains("network")) {
				try {
					currentLocation = lm
							.getLastKnownLocation(lm.NETWORK_PROVIDER);
				} catch (Exception e) {
					Log.i(TAG, "Location just doesnt work: " + e.toString());
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			Log.i(TAG, "Get Location failed: " + e.toString());
			Log.i(TAG,
					"best provider: "
							+ lm.getBestProvider(

							new Criteria(), true));
			e.printStackTrace();
			try {
				currentLocation = lm.getLastKnownLocation(lm
						.getBestProvider(new Criteria(), true));
			} catch (Exception e1) {
				Log.i(TAG, "Location just doesnt work: " + e1.toString());
				e1.printStackTrace();

				Toast.makeText(
						this,
						getTxt(R.string.alert_location_service_na).toString(),
						Toast.LENGTH_LONG).show();
			}
		}
		// No location from any attempt gives the no-signal toast; otherwise the coordinates go to
		// updateLocation.
		if (currentLocation == null) {
			Toast.makeText(this,
					getTxt(R.string.info_gps_no_signal_title).toString(),
					Toast.LENGTH_LONG).show();
		} else {
			updateLocation(new Double(currentLocation.getLatitude()), new Double(
					currentLocation.getLongitude()));
		}

	}

	/**
	 * Opens a chooser to pick a new profile image.
	 */
	void startPluginChooser() {
		// create new Intent
		Intent sendIntent = new Intent(
				Intent.ACTION_GET_CONTENT);

		if(Build.MODEL.equals("Kindle Fire")){
			sendIntent.setType("image/*");
		}else{
			sendIntent
					.setType("application/ubersocial-plugin.get.photo");
		}
		// The result comes back in onActivityResult under GalvibexClient.ACTIVITY_PLUGIN_GET.
		startActivityForResult(
				Intent.createChooser(sendIntent, null), GalvibexClient.ACTIVITY_PLUGIN_GET);

	}

	/**
	 * The same preference decides the toast here and the kind of lookup on the worker thread: the
	 * nearest intersection, or the nearest place name. If the lookup throws, the text falls back
	 * to degrees-minutes-seconds coordinates. If that also fails, the error dialog shows and the
	 * thread stops. The resulting text is then sent to the profile's location.
	 */
	public void updateLocation(final Double latitude, final Double longitude) {

		showSpinner(true);
		if (application.getPrefs().isEnableIntersection())
			Toast.makeText(this,
					getTxt(R.string.info_location_intersection).toString(),
					Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, getTxt(R.string.info_location_search)
					.toString(), Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// The field is shared with the runnables posted below.
					if (application.getPrefs().isEnableIntersection())
						locationText = application.getCachedApi()
								.getNearestIntersection(latitude, longitude);
					else
						locationText = application.getCachedApi()
								.getNearestPlaceName(latitude, longitude);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									UberSocialProfile.this,
									getTxt(R.string.info_setting_location)
											.toString() + locationText,
									Toast.LENGTH_SHORT).show();
						}

					});

				} catch (Exception e) {
					try {
						e.printStackTrace();
						// The fallback text joins latitude and longitude with " / ".
						locationText = GeoFormatting.getDMSLat(latitude) + " / "
								+ GeoFormatting.getDMSLon(longitude);

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										UberSocialProfile.this,
										getTxt(
												R.string.info_setting_unknownlocation)
												.toString()
												+ locationText,
										Toast.LENGTH_SHORT).show();
							}

						});
					} catch (Exception e2) {
						Log.i(TAG, ": " + e2.toString());
						e2.printStackTrace();

						setPopUpMessage(getTxt(R.string.alert_geonames_failed)
								.toString());

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								CrashAvoidanceHelper.showDialog(
										UberSocialProfile.this,
										DIALOG_ERROR);
								showSpinner(false);
							}
						});
						e2.printStackTrace();
						// isUpdating is cleared here because this return skips the reset at the
						// end of run.
						isUpdating = false;
						return;
					}
				}

				// Reached with locationText set by either the lookup or the fallback above.
				try {
					application.getCachedApi().getTwitterApi()
							.updateLocation(locationText);

					// The outer post queues a second post, so updateTweets and hiding the spinner
					// run one turn of the message loop later on mHandler's thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									updateTweets();
									showSpinner(false);
								}
							});

						}
					});

				} catch (Exception e) {
					Log.i(TAG, ": " + e.toString());
					e.printStackTrace();

					setPopUpMessage(getTxt(R.string.alert_geonames_failed)
							.toString());

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							CrashAvoidanceHelper.showDialog(
									UberSocialProfile.this,
									DIALOG_ERROR);
							showSpinner(false);
						}
					});
					e.printStackTrace();
				}
				// Cleared after both success and failure of the update call.
				isUpdating = false;
			}
		}).start();
	}

	/**
	 * Handles the image returned by the chooser.
	 * 
	 * @param requestCode
	 *            The request code that we passed to start the Intent
	 * @param resultCode
	 *            The result code (hopefully RESULT_OK)
	 * @param data
	 *            The Intent containing the return data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* check which request we're responding to */
		try {
			// Only results for the plugin request that finished with RESULT_OK are handled. The
			// returned URI must use the content scheme; anything else shows the upload-failed
			// dialog.
			if (requestCode == GalvibexClient.ACTIVITY_PLUGIN_GET) {
				// make sure the request was successful
				if (resultCode == RESULT_OK) {

					Uri returnUri = data.getData();
					if (returnUri != null
							&& returnUri.getScheme().equals("content")) {

						Log.i(TAG, "Got Filename + " + returnUri.getPath());

						// With filters enabled the image first goes through the filter dialog;
						// otherwise a MediaModel is built straight from the URI and uploaded.
						if (application.getPrefs().isFiltersEnabled()) {
							addFilterForSelectedProfileAvatar(returnUri);
						} else {
							MediaModel media = new MediaModel(returnUri,
									returnUri.toString(), null,
									returnUri.toString(), true, false);
							updateProfileImage(application.getCachedApi()
									.getAccount(), media, user);
						}

					} else {

						popupMessage = getTxt(
								R.string.alert_profileimageupload_failed)
								.toString();

						CrashAvoidanceHelper.showDialog(UberSocialProfile.this,
								DIALOG_ERROR);
					}
				}
			}
		} catch (Exception e) {
			// Any exception while handling the result is only logged.
			Log.i(TAG, "uploading photo extension " + e);
			e.printStackTrace();
		}

	}

	/**
	 * Asks the content resolver for the MIME type column and returns true only when the first
	 * row's value starts with "image/", e.g. "image/png" gives true and "video/mp4" gives false. A
	 * null or closed cursor, no rows or a missing column give false, and every path that opened
	 * the cursor closes it.
	 */
	private boolean isImageUri(Uri contentUri) {
		final String[] proj = { MediaStore.Files.FileColumns.MIME_TYPE };
		Cursor cursor = getContentResolver().query(contentUri, proj, null,
				null, null);
		if (cursor == null || cursor.isClosed())
			return false;

		String mimeType = null;
		if (!cursor.moveToFirst()) {
			cursor.close();
			return false;
		}
		int column;
		column = cursor.getColumnIndex(proj[0]);
		if (column >= 0) {
			mimeType = cursor.getString(column);
		}
		if (mimeType != null && mimeType.startsWith("image/")) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	/**
	 * Reads the file path, MediaStore id and orientation of a picked image, makes a preview for
	 * the filter dialog and uploads whatever the dialog returns. Nothing happens for a non-image
	 * URI, an unreadable cursor or a preview that fails to decode.
	 */
	private void addFilterForSelectedProfileAvatar(Uri originUri) {
		if (isImageUri(originUri)) {
			String[] projection = new String[] {
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Files.FileColumns.MIME_TYPE,
					BaseColumns._ID,
					MediaStore.Images.ImageColumns.ORIENTATION };
			Cursor cursor = getContentResolver().query(originUri, projection,
					null, null, null);
			if (cursor == null || cursor.isClosed())
				return;

			String originImagePath = null;
			int id = -1;
			int orientation = 0;
			cursor.moveToFirst();
			int column;
			if (projection.length > 0) {
				column = cursor.getColumnIndex(projection[0]);
				if (column >= 0) {
					originImagePath = cursor.getString(column);
				}
			}
			if (projection.length > 2) {
				column = cursor.getColumnIndex(projection[2]);
				if (column >= 0) {
					id = cursor.getInt(column);
				}
			}
			if (projection.length > 3) {
				column = cursor.getColumnIndex(projection[3]);
				if (column >= 0) {
					orientation = cursor.getInt(column);
				}
			}

			cursor.close();

			// The preview is decoded at DEFAULT_ATTACHMENT_IMAGE_SIZE, 360.
			int prevImageSize = DEFAULT_ATTACHMENT_IMAGE_SIZE;

			Bitmap origin = PreviewImageHelper.getImagePreview(this,
					originImagePath, prevImageSize);
			if (origin == null) {
				return;
			}

			// Any nonzero stored orientation is corrected by the stored number of degrees.
			if (orientation != 0) {
				origin = PreviewImageHelper.correctOrientation(origin, orientation);
			}

			// The temporary file name is a hash of the source path, so the same source image maps
			// to the same temporary file.
			String tmpFileName = ImageCache.getStringHash(originImagePath);
			String outStoreFilePath = PreviewImageHelper
					.saveBitmapInTemporaryStorage(origin, tmpFileName,
							Bitmap.CompressFormat.PNG);
			// A null path from saving means the temporary copy could not be written.
			boolean bFailed = outStoreFilePath == null ? true : false;
			Bitmap bitmap = null;

			// On failure the preview is recycled. With a known MediaStore id, the micro thumbnail
			// becomes the preview and the original file path stands in as the stored path; with id
			// -1, both stay null.
			if (bFailed) {
				origin.recycle();
				origin = null;
				outStoreFilePath = null;
				if (id != -1) {
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(
							getContentResolver(), id,
							MediaStore.Images.Thumbnails.MICRO_KIND, null);
					outStoreFilePath = originImagePath;
				}
			} else {
				// On success a proportional thumbnail is made at filter_preview_height. The full
				// preview is recycled once a thumbnail exists; otherwise the preview itself is
				// kept as the bitmap.
				int dim = getResources().getDimensionPixelSize(
						R.dimen.filter_preview_height);
				bitmap = ThumbnailUtilsHelper.createProportionalThumbnail(
						origin, dim);
				if (bitmap != null) {
					origin.recycle();
				} else {
					bitmap = origin;
				}
			}

			MediaModel media = new MediaModel(originUri, originImagePath,
					bitmap, outStoreFilePath, bFailed, false);
			// Removes any filtered preview left from an earlier pass over the same media before
			// the dialog opens.
			ImagePreviewHelper.deleteFilteredPreviewFromStorage(media);

			showAttachmentsDialog(media, new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					// A close message with arg2 equal to 1 uploads nothing; any other value
					// uploads the MediaModel in msg.obj when there is one.
					if (msg.arg2 != 1) {
						MediaModel media = null;
						if (msg != null && msg.obj != null
								&& msg.obj instanceof MediaModel) {
							media = (MediaModel) msg.obj;
						}
						if (media != null) {
							updateProfileImage(application.getCachedApi()
									.getAccount(), media, user);
						}
					}
					return true;
				}
			});
		}
	}

	private void showAttachmentsDialog(MediaModel media, Handler.Callback closeCallback) {
		View layout = getLayoutInflater().inflate(R.layout.dialog_filters,
				null);

		setAttachmentsDialog(new AttachedMediaDialog(this, layout, media,
				!media.isOrigin(), true, true));
		getAttachmentsDialog().setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		int screenSize[] = ActivityHelper.getScreenSize(this);
		// Height is the screen height minus the status bar, e.g. a 1920 px screen with a 75 px bar
		// gives 1845 px.
		getAttachmentsDialog().setHeight(
				screenSize[1] - ActivityHelper.getStatusBarHeight(this));
		getAttachmentsDialog().setOnCloseListener(closeCallback);
		// Placed at the top centre, shifted down by the status bar height, so the dialog fills the
		// area below it.
		getAttachmentsDialog().showAtLocation(
				(View) getWindow().getDecorView().findViewById(android.R.id.content),
				Gravity.CENTER_HORIZONTAL,
				0, ActivityHelper.getStatusBarHeight(this));
	}

	/**
	 * Removes the attachment, dismisses the dialog while ignoring dismiss errors and clears the
	 * field; returns true only when a dialog was open.
	 */
	private boolean closeAttachmentsDialog() {
		boolean closed = false;
		if (getAttachmentsDialog() != null) {
			getAttachmentsDialog().performAttachmentRemove();
			try {
				getAttachmentsDialog().dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			setAttachmentsDialog(null);
			closed = true;
		}
		return closed;
	}

	/**
	 * Back first closes an open filter dialog and consumes the key; only without one does the
	 * default back handling run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean closed = closeAttachmentsDialog();
			if (closed) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends the new website on a worker thread. Success hides the spinner and refreshes the
	 * profile view; failure shows DIALOG_ERROR with the profile-update message. isUpdating is
	 * cleared either way.
	 */
	public void updateUrl(final String url) {
		Toast.makeText(this, getTxt(R.string.info_updating_profile).toString(),
				Toast.LENGTH_SHORT).show();
		showSpinner(true);
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					application.getCachedApi().getTwitterApi()
							.updateUrl(url);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mHandler.post(new Runnable() {
								@Override
								public void run() {

									showSpinner(false);

									showTweets(true);
								}
							});
						}
					});

				} catch (Exception e) {
					Log.i(TAG, ": " + e.toString());

					setPopUpMessage(getTxt(R.string.alert_profile_update_failed)
							.toString());

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							CrashAvoidanceHelper.showDialog(
									UberSocialProfile.this,
									DIALOG_ERROR);
							showSpinner(false);
						}
					});
					e.printStackTrace();
				}
				isUpdating = false;
			}
		}).start();
	}

	/*
	 * AddToList method
	 */
	TwitterListArray current_lists;
	LayoutInflater factory2;
	/**
	 * Maps each list URI to whether the displayed user was a member when loaded; ListMemberDialog
	 * uses it to tick its boxes and to find which boxes changed on save.
	 */
	HashMap<String, Boolean> users_list_memberships = new HashMap<String, Boolean>();
	/**
	 * These are final instance fields with constant initializers, so Java treats them as constants
	 * and they can serve as case labels in onOptionsItemSelected.
	 */
	private final int REFRESH_MENU_ID = 61;

	private final int ADD_TO_LIST_MENU_ID = 63;

	/**
	 * Clears the old membership map, then on a worker thread loads all of the user's own lists and
	 * asks for each whether the displayed user is a member. The list-member dialog opens only
	 * after every list has been checked. Only a TwitterException is caught; it closes the loading
	 * dialog.
	 */
	public void showLoadMembershipsDialog() {
		showLoadingDialog(getTxt(R.string.info_dialog_loading_userlists)
				.toString());
		users_list_memberships.clear();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					current_lists = application.getCachedApi()
							.getAllMyLists();

					for (TwitterList current_twitterlist : current_lists) {
						// Membership is asked with the account that owns the list; when the owner
						// is not a configured account, the active account is used.
						TwitterAccount requestAccount = application
								.getCachedApi().getAccountByUserName(
										current_twitterlist.getListowner());
						if (requestAccount == null) {
							requestAccount = application.getCachedApi()
									.getAccount();
						}
						users_list_memberships
								.put(current_twitterlist.getUri(),
										application
												.getCachedApi()
												.getTwitterApi()
												.showListMember(requestAccount,
														current_twitterlist,
														user.id));
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							hideLoadingDialog();

							CrashAvoidanceHelper.showDialog(
									UberSocialProfile.this, DIALOG_LISTMEMBER);

						}
					});

				} catch (TwitterException e) {
					e.printStackTrace();

					handleTwitterException_is_recoverable(e,
							DIALOG_ERROR);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							hideLoadingDialog();
						}
					});

				}

			}
		});
		t.start();

	}

	static final int DIALOG_LISTMEMBER = 707;

	/**
	 * The layout and title are set once in onCreate; onStart rebuilds the checkboxes each time the
	 * dialog shows, from current_lists and users_list_memberships.
	 */
	public class ListMemberDialog extends Dialog {
		LinearLayout buttonbox;

		public ListMemberDialog(Context context) {
			super(context);
		}

		@Override
		public void onStart() {

			Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			buttonbox = (LinearLayout) findViewById(R.id.buttonBox);
			// Cleared first so that showing the dialog again does not duplicate the boxes.
			buttonbox.removeAllViews();
			for (TwitterList twitterList : current_lists) {
				CheckBox b = new CheckBox(UberSocialProfile.this
						.getBaseContext());
				// The list URI is stored as the tag, so saving can find the list again through
				// current_lists.getByUri.
				b.setTag(twitterList.getUri());
				b.setText(twitterList.toString());
				b.setChecked(users_list_memberships.get(twitterList.getUri()));
				Log.i(TAG, "ListMemberDialog ::onStart >> " + twitterList.toString());

				// Inserted at index 0, so the boxes appear in the reverse of the list order.
				buttonbox.addView(b, 0);
			}

			Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
			buttonRefresh.setText(getTxt(R.string.info_lists_savesubscriptions));
			// Saving runs on a worker thread behind a loading dialog, and this dialog closes right
			// away. For each box, the owning account is made active and the API is called only
			// when the ticked state differs from the loaded one.
			buttonRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLoadingDialog(getTxt(
							R.string.info_lists_savingmemberships).toString());
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								int child_count = buttonbox.getChildCount();
								for (int i = 0; i < child_count; i++) {
									TwitterList current_list = current_lists
											.getByUri((String) buttonbox
													.getChildAt(i).getTag());
									application.getCachedApi()
											.setAccountByUserName(current_list
													.getListowner());
									boolean new_value = ((CheckBox) buttonbox
											.getChildAt(i)).isChecked();
									boolean old_value = users_list_memberships
											.get(current_list.getUri());
									// For example, a box loaded as false and now ticked adds the
									// member; one loaded as true and now unticked removes it;
									// unchanged boxes send nothing.
									if (new_value != old_value) {
										if (new_value) {
											application.getCachedApi()
													.getTwitterApi()
													.addListMember(current_list,
															user.id);
											FlurryLogging.trackEvent("list",
													"addmember");
										} else {
											application.getCachedApi()
													.getTwitterApi()
													.removeListMember(
															current_list,
															user.id);

											FlurryLogging.trackEvent("list",
													"removemember");
										}
										// Other screens showing this list's members learn of the
										// change through a local broadcast that carries the list
										// URI.
										Intent intent = new Intent(
												"BROADCAST_LIST_USERS_MODIFIED");
										intent.putExtra("EXTRA_LIST_URI",
												current_list.getUri());
										LocalBroadcastManager.getInstance(
												getApplicationContext())
												.sendBroadcast(intent);
									}

								}
								mHandler.post(new Runnable() {
									public void run() {
										try {
											hideLoadingDialog();
											isUpdating = false;
										} catch (Exception e) {
											e.printStackTrace();
											isUpdating = false;
										}

									}
								});

								// The subscribed lists are synced on the worker thread after the
								// loading dialog has been queued to close.
								application.getCachedApi().syncSubscribedLists();

							} catch (Exception e) {
								Log.i("SaveSubscription EXEPTION",
										": " + e.toString());
								// The error text is the active account's service name followed by
								// " Error".
								popupMessage = application.getCachedApi().getAccount()
										.serviceName() + " Error";
								mHandler.post(new Runnable() {
									public void run() {
										try {
											CrashAvoidanceHelper
													.showDialog(
															UberSocialProfile.this,
															DIALOG_ERROR);
											hideLoadingDialog();
										} catch (Exception e) {
											e.printStackTrace();
										}

									}
								});
								isUpdating = false;
								e.printStackTrace();
							}

						}
					});
					t.start();

					dismiss();
				}
			});

		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_subscribedlists);
			setTitle(getTxt(R.string.dialog_list_memberships_title));

			TextView desc = (TextView) findViewById(R.id.dialog_description);
			desc.setText(getTxt(R.string.dialog_list_memberships_description));
		}
	}

	static final int DIALOG_MY_PROFILES = 704;

	static final int DIALOG_LOCATION_UPDATE = 701;
	static final int DIALOG_BIO_UPDATE = 702;
	static final int DIALOG_URL_UPDATE = 703;

	static final int DIALOG_FOLLOW_PROFILES = 705;
	public final static int DIALOG_ERROR = 1;

	protected boolean isBlocked = false;
	protected boolean isMe = false;
	int current_twitter_list_count = 0;
	static final String TAG = "com.lantator.activity.UberSocialProfile";

	/**
	 * Milliseconds, 24 seconds: the timer thread in onPreExecute cancels the upload after this
	 * long.
	 */
	public static final int PROFILE_IMAGE_UPLOAD_OPERATION_TIMEOUT = 24000;

	/**
	 * Downloads a larger copy of the avatar into the image cache as "bigger_" plus the avatar
	 * hash; "normal" becomes "bigger" and "-48-" becomes "-96-", e.g. "abc_normal.png" turns into
	 * "abc_bigger.png". When the download completes, the avatar view shows the file and a tap
	 * opens the full-size image in a viewer.
	 */
	private void loadProfileImage() {
		if (user.getProfileImageUrl() != null) {
			HttpTransport.SaveResourceToLocalStorageTask task = new HttpTransport.SaveResourceToLocalStorageTask(
					user.profileImageUrl.replaceFirst("normal", "bigger")
							.replaceFirst("-48-", "-96-"),
					UberSocialPreferences.getImageCachePath() + "bigger_"
							+ user.getAvatarHash(), null) {
				@Override
				public void onDownloadComplete(String targetFileLocation) {
					// The URI is set to null first, because ImageView ignores a URI equal to the
					// one it already has, and the cached file may have new content under the same
					// name.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((ImageView) findViewById(R.id.user_avatar))
									.setImageURI(null);
							((ImageView) findViewById(R.id.user_avatar))
									.setImageURI(Uri
											.parse(UberSocialPreferences
													.getImageCachePath()
													+ "bigger_"
													+ user.getAvatarHash()));
							findViewById(R.id.user_avatar)
									.setOnClickListener(
											new View.OnClickListener() {

												@Override
												public void onClick(View arg0) {
													// The full-size address drops "_normal" or
													// "_reasonably_small" and turns "-48-" into "-96-",
													// e.g. "abc_normal.png" becomes "abc.png".
													Intent i = new Intent(
															Intent.ACTION_VIEW,
															Uri.parse(user
																	.getProfileImageUrl()
																	.toString()
																	.replaceFirst(
																			"_normal",
																			"")
																	.replaceFirst(
																			"_reasonably_small",
																			"")
																	.replaceFirst(
																			"-48-",
																			"-96-")));
													i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													i.putExtra(
															"com.android.browser.application_id",
															getPackageName());
													startActivity(i);
												}
											});
						}
					});
				}
			};
			task.start();
		}
	}

	TextView userFollowingLabel;
	MenuItem mUnfollowMenuItem;
	MenuItem mBlockMenuItem;
	/**
	 * The displayed user; null until loaded. Many callbacks on worker and UI threads read it.
	 */
	User user;
	/**
	 * Written on the location worker thread and read by the runnables it posts.
	 */
	String locationText;

	/**
	 * While loading, shows the requested name without "@" and hides the icons and the following
	 * label.
	 */
	private void clearUserView() {
		((ImageView) findViewById(R.id.user_avatar)).setImageDrawable(null);
		((TextView) findViewById(R.id.user_fullname)).setText("");
		((TextView) findViewById(R.id.user_screen_name)).setText(current_username);
		findViewById(R.id.ic_stat_verified).setVisibility(View.GONE);
		findViewById(R.id.ic_stat_protected).setVisibility(View.GONE);
		userFollowingLabel = (TextView) findViewById(R.id.user_following);
		userFollowingLabel.setText("");
	}

	/**
	 * Sets the relationship label and the follow item's title from isFollowing.
	 */
	private void assignFollowStatus() {
		// Assign Follows names
		userFollowingLabel = (TextView) findViewById(R.id.user_following);
		// Does nothing until onPrepareOptionsMenu has created the follow item, which it only does
		// for another user's profile.
		if (mUnfollowMenuItem != null) {
			if (isMe) {
				userFollowingLabel.setText("");
				userFollowingLabel
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else {
				// 1 means the active account follows the user, 2 that the user follows it, 3 that
				// they follow each other; any other value is shown as strangers.
				switch (isFollowing) {
				case 1:
					userFollowingLabel
							.setText(String.format(
									getTxt(R.string.profile_you_follow)
											.toString(), current_username));
					mUnfollowMenuItem.setTitle(R.string.unfollow);
					break;
				case 2:
					userFollowingLabel
							.setText(String.format(
									getTxt(R.string.profile_user_is_following_you)
											.toString(), current_username));
					mUnfollowMenuItem.setTitle(R.string.follow);
					break;
				case 3:
					userFollowingLabel
							.setText(R.string.profile_following_each_other);
					mUnfollowMenuItem.setTitle(R.string.unfollow);
					break;
				default:
					userFollowingLabel.setText(R.string.profile_strangers);
					mUnfollowMenuItem.setTitle(R.string.follow);
					break;
				}
			}
		}
	}

	/**
	 * Follow state from FriendshipStatus.getFollowStatus, toggled locally after follow or
	 * unfollow.
	 */
	public int isFollowing = 0;

	/**
	 * Runs on FillUserInfoTask's worker thread. For another user's profile it reads follow state,
	 * blocking, muting and whether a direct message is allowed; for one's own profile the flags
	 * keep their values.
	 */
	private void checkFollowStatus() {
		
		// check follow status
		if (!isMe) {
			FriendshipStatus status = application.getCachedApi()
					.getTwitterApi()
					.isFriendship(user.getScreenName());
			isFollowing = status.getFollowStatus();
			isBlocked = status.isBlocking();
			isMuted = application.getCachedApi().isMutedU(current_username);
			Log.i(TAG, " Is Friend? "
					+ application.getCachedApi().getAccount().getUsername()
					+ " <> " + user.getScreenName());
			isDMSendingAvail = status.isCanDm();
			// isDM becomes false when autocomplete is off or the active account already follows
			// this user id; otherwise it is true.
			if(!application.getPrefs().isEnableAutocomplete() ||  application.getCachedApi()
					.isFollowing(user.getId()))
			{
				isDM=false;
			}else{
				isDM=true;
			}
		}
	}

	public boolean isDM = true;
	public boolean isDMSendingAvail = false;

	/**
	 * Two seconds later sends a local broadcast asking the timeline to update; exceptions are only
	 * logged.
	 */
	void sendUpdateBroadcast() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Intent i = new Intent();
					i.setAction(GalvibexClient.UBERSOCIAL_UPDATE_TIMELINE);

					LocalBroadcastManager.getInstance(
							UberSocialProfile.this).sendBroadcast(i);
					
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG,
							"Switched on/off very fast? View was not visible any more");
				}
			}
		}, 2000);
	}

	/**
	 * Starts UpdateProfileImageTask with the media, the user whose cached avatar it replaces and
	 * the account that uploads.
	 */
	protected void updateProfileImage(TwitterAccount account,
			MediaModel media, User user) {
		new UpdateProfileImageTask().execute(new UpdateProfileImageParams(
				media, user, account));
	}

	/**
	 * Same flow as updateUrl, but it sends the typed location and uses the location-update error
	 * text.
	 */
	public void updateManualLocation(final String location) {
		Toast.makeText(this, getTxt(R.string.info_updating_profile).toString(),
				Toast.LENGTH_SHORT).show();
		showSpinner(true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					application.getCachedApi().getTwitterApi()
							.updateLocation(location);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mHandler.post(new Runnable() {
								@Override
								public void run() {

									showSpinner(false);
									showTweets(true);
								}
							});
						}
					});

				} catch (Exception e) {
					Log.i(TAG, ": " + e.toString());
					setPopUpMessage(getTxt(
							R.string.alert_location_update_failed).toString());

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							CrashAvoidanceHelper.showDialog(
									UberSocialProfile.this,
									DIALOG_ERROR);
							showSpinner(false);
						}
					});
					e.printStackTrace();
				}
				isUpdating = false;
			}
		}).start();
	}

	/**
	 * Shows the full name and "@" plus the screen name; a tap on either opens the user's web
	 * profile. The verified and protected icons follow the user's flags.
	 */
	private void fillUserName(User user) {
		TextView userNameView = (TextView) findViewById(R.id.user_fullname);
		userNameView.setText(user.name);

		TextView userScreeNameView = (TextView) findViewById(R.id.user_screen_name);
		userScreeNameView.setText("@" + user.screenName);

		UserNameClickListener userClickListener = new UserNameClickListener(
				user.screenName);
		userNameView.setOnClickListener(userClickListener);
		userScreeNameView.setOnClickListener(userClickListener);

		findViewById(R.id.ic_stat_verified).setVisibility(
				user.verified ? View.VISIBLE : View.GONE);
		findViewById(R.id.ic_stat_protected).setVisibility(
				user.protectedUser ? View.VISIBLE : View.GONE);
	}

	/**
	 * Being a static nested class, it holds no hidden reference to the activity; only the listener
	 * does, and onPostExecute clears that after the UI step.
	 */
	private static class FillUserInfoTask extends
			AsyncTask<Void, Void, Void> {
		private FillUserInfoTaskListener listener;

		public void setListener(FillUserInfoTaskListener listener) {
			this.listener = listener;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (listener != null) {
				listener.performActionsInBackground();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (listener != null) {
				listener.updateInterface();
			}
			// Dropping the listener releases the activity the anonymous listener holds.
			listener = null;
		}
	};

	/**
	 * performActionsInBackground runs on the task's worker thread; updateInterface runs afterwards
	 * on the UI thread.
	 */
	interface FillUserInfoTaskListener {
		void performActionsInBackground();

		void updateInterface();
	}

	/**
	 * Titles change only for another user's profile, once the user and all three action items
	 * exist. Block follows isBlocked, follow follows isFollowing (1 or 3 means unfollow), and mute
	 * follows isMuted.
	 */
	private void fillProfileNavigation() {
		if (!isMe && user != null && mBlockMenuItem != null
				&& mUnfollowMenuItem != null && mMuteMenuItem != null) {

			// block
			if (isBlocked) {
				mBlockMenuItem.setTitle(R.string.unblock);
			} else {
				mBlockMenuItem.setTitle(R.string.block);
			}

			// follow
			if (!(isFollowing == 1 || isFollowing == 3)) {
				mUnfollowMenuItem.setTitle(R.string.follow);
			} else {
				mUnfollowMenuItem.setTitle(R.string.unfollow);
			}

			// mute
			if (isMuted) {
				mMuteMenuItem.setTitle(R.string.unmute);
			} else {
				mMuteMenuItem.setTitle(R.string.mute);
			}
		}
	}

	private final static int ADD_USER_TO_UBERBAR = 65;
	SlideMenuSettings ubSettings;
	/**
	 * Starts true; fillUserInfo clears it when the user is already in the uberbar.
	 */
	boolean showAddToUberbar = true;

	/**
	 * Applies the current theme's colours to the card, the name labels and the page indicator.
	 */
	private void handleColorTheming() {
		if (application != null) {
			UberSocialTheme theme = application.getUberSocialTheme();

			findViewById(R.id.container1).setBackgroundColor(
					theme.getBackgroundColor());

			((TextView) findViewById(R.id.user_fullname)).setTextColor(theme
					.getTweetNameColor());
			((TextView) findViewById(R.id.user_screen_name))
					.setTextColor(theme.getTweetNameColor());
			((TextView) findViewById(R.id.user_following))
					.setTextColor(theme.getGlobalTextColor());
			TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
			indicator.setTextColor(theme.getGlobalTextColor());
			indicator.setSelectedColor(theme.getGlobalTextColor());
			// The indicator gets a rounded background made from the theme's plain text colour and
			// background colour, with the corner radius from resources.
			indicator.setBackgroundDrawable(new RoundedCornerRectDrawable(
					getResources().getDimensionPixelSize(
							R.dimen.viewpagerindicator_corner_radius), theme
							.getTweetPlainTextColor(), theme
							.getBackgroundColor()));
			indicator.setTextSize(getResources().getDimensionPixelSize(
					R.dimen.viewpagerindicator_text));
		}
	}

	/**
	 * Posts to the UI thread, so worker threads can call it. true shows the indeterminate spinner,
	 * false removes it from the layout.
	 */
	@Override
	protected void showSpinner(final boolean b) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (b) {
					activitySpinner.setIndeterminate(true);
					activitySpinner.setVisibility(View.VISIBLE);
				} else {
					activitySpinner.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * The message reads part one, the name, then part two; OK closes the screen.
	 */
	private void showUserNotFoundAlert() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String message = getTxt(
						com.lantator.R.string.info_user_not_found_1)
						.toString()
						+ " "
						+ current_username
						+ " "
						+ getTxt(
								com.lantator.R.string.info_user_not_found_2)
								.toString();
				// Skipped when the activity is already finishing, since a dialog cannot be shown
				// then.
				if (!isFinishing()) // show if the site is in the foreground only
				{
					new AlertDialog.Builder(UberSocialProfile.this)
							.setIcon(R.drawable.appicon_ut)
							.setMessage(message + "\n")
							.setTitle(
									com.lantator.R.string.dialogtitle_galvibex_error)
							.setPositiveButton(
									com.lantator.R.string.alert_dialog_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											UberSocialProfile.this.finish();
										}
									}).create().show();
				}

			}
		});
	}

	static class FillUserInfoTaskParams {
		SlideMenuSettings ubSettings;
		UberSocialApplication application;
		User user;
	}

	static class UserInfoResult {
		User user;
		boolean showAddToUberbar;
		Exception e;
	}

	/**
	 * Once media that is not the original has been uploaded, its filtered preview and the file at
	 * its full path are deleted; errors are ignored.
	 */
	private void onAvatarUploaded(MediaModel media) {
		try {
			if (media != null && !media.isOrigin()) {
				ImagePreviewHelper
						.deleteFilteredPreviewFromStorage(media);
				File dstFile = new File(media.getFullPath());
				if (dstFile.exists()) {
					dstFile.delete();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds left padding only on displays that are at least 600 px wide and no taller than wide,
	 * e.g. 1024x600 is padded and 600x1024 is not.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		WindowManager w = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		Display d = w.getDefaultDisplay();
		LinearLayout layout = (LinearLayout) findViewById(R.id.container);
		if (d.getWidth() >= 600 && d.getHeight() <= d.getWidth()) {
			layout.setPadding(
					getResources().getDimensionPixelSize(
							R.dimen.profile_container_left_padding), 0, 0, 0);
		} else {
			layout.setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * Called from the fragments; ignored until setUpFragmentPager has created the pager.
	 */
	@Override
	public void setCurrentItem(int itemNum, boolean smoothScroll) {
		if (viewPager != null) {
			viewPager.setCurrentItem(itemNum, smoothScroll);
		}
	}

	public boolean isMyAccount() {
		return isMe;
	}

	/**
	 * Opens the web profile URL built from the stored name; when no app can handle the view
	 * intent, this is only logged.
	 */
	private class UserNameClickListener implements View.OnClickListener {
		private String userName;

		public UserNameClickListener(String userName) {
			this.userName = userName;
		}

		@Override
		public void onClick(View v) {
			Intent twitterWebProfileIntent = new Intent(Intent.ACTION_VIEW);
			twitterWebProfileIntent.setData(Uri.parse("http://twitter.com/"
					+ userName));
			try {
				startActivity(twitterWebProfileIntent);
			} catch (ActivityNotFoundException anfe) {
				UCLogger.w(TAG, "No browser found");
			}
		}
	}

	private class UpdateProfileImageParams {
		MediaModel media;
		User user;
		TwitterAccount account;

		public UpdateProfileImageParams(MediaModel media, User user,
				TwitterAccount account) {
			this.media = media;
			this.user = user;
			this.account = account;
		}
	}

	private class UpdateProfileImageResponse {
		MediaModel media;
		String error;

		public MediaModel getMedia() {
			return media;
		}

		public String getError() {
			return error;
		}

		/**
		 * An empty string also counts as an error; the task uses "" when no media was passed,
		 * which gives an empty popup text.
		 */
		public boolean hasError() {
			return this.error != null;
		}

		public UpdateProfileImageResponse(MediaModel media, String error) {
			this.media = media;
			this.error = error;
		}
	}

	/**
	 * Uploads the chosen image on the background thread with a new API wrapper for the given
	 * account. It waits five seconds, then swaps the cached avatar for the local image. Failures
	 * come back as an error text in the response instead of an exception.
	 */
	private class UpdateProfileImageTask extends
			AsyncTask<UpdateProfileImageParams, Void, UpdateProfileImageResponse> {

		@Override
		protected UpdateProfileImageResponse doInBackground(
				UpdateProfileImageParams... params) {
			UpdateProfileImageResponse response = null;
			// FileNotFoundException is a subclass of IOException, so its catch must come before
			// the IOException one, or Java rejects the code as unreachable.
			try {
				MediaModel media = null;

				if (params != null && params.length > 0) {
					media = params[0].media;
				}
				if (media == null) { // weird!!!
					response = new UpdateProfileImageResponse(null, "");
				} else {
					// Prefers the filtered image's path and falls back to the original file path.
					String path = AttachedMediaDialog.extractImagePath(media);
					if (path == null) { // try to get origin path
						path = media.getOriginalPath();
					}

					TwitterApiWrapper api = new TwitterApiWrapper(
							params[0].account, new Keys(
									getApplicationContext()),
							application.getPrefs().isSolroNexAPIActive(),
							application.getPrefs()
									.isSolroNexLoggerAPIActive());
					api.updateProfileImage(UberSocialProfile.this, path,
							UberSocialPreferences.getImageCachePath());

					// give the profile image upload some time to be processed
					try {
						// This wait runs on the task's worker thread, so the UI stays responsive.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						Log.i(TAG,
								"Profile API wait -- sleep interrupted");
						e.printStackTrace();
					}

					// The old cached avatar is removed and replaced with the picked image under
					// the same avatar hash, so the profile shows the new picture from the cache.
					ImageCache.deleteCacheFor(params[0].user.getAvatarHash());
					ImageCache.fakeProfileImage(getBaseContext(),
							media.getOriginUri(), UberSocialPreferences
									.getImageCachePath()
									+ params[0].user.getAvatarHash());
					response = new UpdateProfileImageResponse(media, null);
				}
			} catch (TwitterException e) {
				Log.i(TAG, "Upload Twitter Exception");
				e.printStackTrace();
				response = new UpdateProfileImageResponse(
						null,
						getTxt(R.string.alert_connection_failed).toString());
			} catch (FileNotFoundException e) {
				Log.i(TAG, "Upload FileNotFoundException Exception");
				e.printStackTrace();
				response = new UpdateProfileImageResponse(
						null,
						getTxt(R.string.alert_connection_failed).toString());
			} catch (IOException e) {
				Log.i(TAG, "Upload IOException Exception");
				e.printStackTrace();
				response = new UpdateProfileImageResponse(null, e.toString());
			} catch (Exception e) {
				Log.i(TAG, "Upload Exception Exception");
				e.printStackTrace();
				response = new UpdateProfileImageResponse(null, e.toString());
			}
			return response;
		}

		protected void onPreExecute() {
			showSpinner(true);
			showLoadingDialog(getTxt(R.string.info_uploading).toString());
			is_sending = true;
			Toast.makeText(UberSocialProfile.this, R.string.info_uploading,
					Toast.LENGTH_LONG).show();

			// Thread to close the upload after Timeout
			new Thread() {
				public void run() {
					try {
						// After 24 seconds the task is cancelled. If it has already finished,
						// cancel has no effect; otherwise onCancelled runs in place of
						// onPostExecute.
						Thread.sleep(PROFILE_IMAGE_UPLOAD_OPERATION_TIMEOUT);
						UpdateProfileImageTask.this.cancel(true);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		/**
		 * Resets the spinner, loading dialog and is_sending like onPostExecute, and reports the
		 * failed upload in a toast.
		 */
		protected void onCancelled() {
			popupMessage = getTxt(R.string.alert_profileimageupload_failed)
					.toString();
			Log.i(TAG, "::Upload Photo Cancelled");
			showSpinner(false);
			hideLoadingDialog();
			is_sending = false;
			Toast.makeText(UberSocialProfile.this,
					R.string.alert_profileimageupload_failed, Toast.LENGTH_LONG)
					.show();
		}

		protected void onPostExecute(UpdateProfileImageResponse result) {
			showSpinner(false);
			hideLoadingDialog();
			is_sending = false;
			// Temporary files are removed on success and on failure, since a failed result carries
			// null media. A success refreshes the profile view; an error is shown through
			// DIALOG_ERROR with its text.
			onAvatarUploaded(result != null ? result.getMedia() : null);
			if (!result.hasError()) {
				Toast.makeText(UberSocialProfile.this,
						getTxt(R.string.info_profile_image_updated),
						Toast.LENGTH_LONG).show();
				showTweets(true);
			} else {
				popupMessage = result.getError();
				Log.i(TAG, "Show error dialog with message: " + result);
				CrashAvoidanceHelper.showDialog(UberSocialProfile.this,
						DIALOG_ERROR);
			}
		}
	}
}
