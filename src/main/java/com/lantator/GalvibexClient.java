/*
 * Runs the main screen of a social timeline client: a swipeable pager of columns, a slide-in menu
 * that lists the same columns plus fixed entries, an account spinner in the action bar, and bars
 * for errors and hints. Columns come from the shared slide menu settings. They are loaded into the
 * menu adapter and the pager adapter in the same order, offset by three leading menu entries.
 * Launch intents, new intents and broadcasts all pass through intentParamsHandler, which switches
 * pages, adds or removes columns, or restarts the activity. Lifecycle callbacks schedule the
 * alarm-driven background refresh, while license and billing callbacks toggle premium state, ads
 * and the buy entry.
 */
package com.lantator;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Browser;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.Facebook;
import com.lantator.activity.DiscoveryActivity;
import com.lantator.activity.FollowerRequests;
import com.lantator.activity.MobileViewActivity;
import com.lantator.activity.MutedUsers;
import com.lantator.activity.PluginTakePhoto;
import com.lantator.activity.PremiumThemeFoundActivity;
import com.lantator.activity.SendTweet;
import com.lantator.activity.StreamingPreferences;
import com.lantator.activity.SuggestedUsersActivity;
import com.lantator.activity.UberBarMaintenance;
import com.lantator.activity.UberSocialAccount;
import com.lantator.activity.UberSocialAccounts;
import com.lantator.activity.UberSocialSettings20;
import com.lantator.activity.UberSocialSplash;
import com.lantator.billing.BillingService;
import com.lantator.billing.Consts;
import com.lantator.billing.PurchaseObserver;
import com.lantator.billing.ResponseHandler;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.dialog.DialogFactory;
import com.lantator.fragments.PlaceHolderFragment;
import com.lantator.fragments.adapter.MainScreenPager;
import com.lantator.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.lantator.fragments.base.BaseUberSocialFragment;
import com.lantator.fragments.uberbarfragments.SingleListFragment;
import com.lantator.fragments.uberbarfragments.UberChannelFragment;
import com.lantator.fragments.uberbarfragments.UserTimelineFragment;
import com.lantator.fragments.uberbarfragments.VideoStreamFragment;
import com.lantator.helper.ActivityHelper;
import com.lantator.helper.AutoCompleteHelper;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.DeviceHelper;
import com.lantator.helper.HockeyAppHelper;
import com.lantator.helper.LicenseHelper;
import com.lantator.helper.LocationHelper;
import com.lantator.helper.NotificationHelper;
import com.lantator.helper.ThemeHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.misc.RuntimeCache;
import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.TwitterMediaConfiguration;
import com.lantator.model.twitter.User;
import com.lantator.net.BroadcastHelper;
import com.lantator.net.ErrorTypes;
import com.lantator.net.ImageCache2;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.UberCoreAPI;
import com.lantator.net.api.facebook.FacebookSession;
import com.lantator.net.image.ImageCache;
import com.lantator.net.image.ImageFetcher;
import com.lantator.net.legacytasks.GPSUpdateTask;
import com.lantator.net.legacytasks.UberSocialCheckInService;
import com.lantator.net.legacytasks.base.UIInteractionListener;
import com.lantator.net.oauth.RequestTokenActivity;
import com.lantator.service.BackgroundService;
import com.lantator.ui.adapter.SlideMenuAdapter;
import com.lantator.ui.themes.ApkTheme;
import com.lantator.ui.themes.InstallThemeDialog;
import com.lantator.ui.themes.UberSocialTheme;
import com.lantator.ui.uberbar.ChannelMenuItem;
import com.lantator.ui.uberbar.FragmentMenuItem;
import com.lantator.ui.uberbar.HeaderMenuItem;
import com.lantator.ui.uberbar.ListMenuItem;
import com.lantator.ui.uberbar.SimpleMenuItem;
import com.lantator.ui.uberbar.SlideMenuSettings;
import com.lantator.ui.uberbar.UberBarItem;
import com.lantator.ui.uberbar.UserMenuItem;
import com.lantator.ui.widgets.AccountSpinner;
import com.lantator.ui.widgets.SlideMenu;
import com.viewpagerindicator.TabPageIndicatorWithMarks;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Answers three callback contracts: the tab indicator's scroll-up request (scrollToTop), the
 * legacy task UI hooks (messages, error dialogs, loading bar), and the timeline fragments' account
 * switcher (setAccount, getAccountSpinner). Most state lives in instance fields that onCreate sets
 * up and that the broadcast and lifecycle handlers below reuse.
 */
@SuppressWarnings("deprecation")
public class GalvibexClient extends SherlockFragmentActivity implements TabPageIndicatorWithMarks.TabIndicatorSrollUpListener, UIInteractionListener, BaseTweetTimelineWithAccountSelection.AccountSwitcher {
    /**
     * The total amount of items added at the bottom of the slide menu which are
     * NOT part of settings. The menu has some fixed-bottom items, which cannot
     * be deleted form within the settings
     */
    public static final int SLIDEMENU_BOTTOM_FIXED_COUNT = 9;
    /**
     * Counts the entries placed ahead of the columns in the slide menu: the profile item, the mute
     * item and the columns header, added in that order by loadUberBarItemsFromDatabase. A menu
     * position minus this value is the pager index, so menu position 3 selects column 0 and
     * position 7 selects column 4.
     */
    public static final int SLIDEMENU_TOP_FIXED_COUNT = 3;
   
    
    /**
     * Action names that registerTabSwitchReceiver subscribes to; each one is routed to a branch of
     * intentParamsHandler, which edits the column list, switches pages or rebuilds the activity.
     */
    public final static String UBERSOCIAL_BROADCAST_REMOVELIST="ubersocial.broadcast.uberbar.removelist";
    public final static String UBERSOCIAL_BROADCAST_UPDATEUSER = "ubersocial.broadcast.updateuser";
    public final static String UBERSOCIAL_BROADCAST_CONFIGCHANGED = "ubersocial.broadcast.uberbar.configchanged";
    public final static String UBERSOCIAL_BROADCAST_ACCOUNTS_LIST_MODIFIED = "ubersocial.broadcast.uberbar.accountslistmodified";
    public final static String UBERSOCIAL_BROADCAST_ADDUSER = "ubersocial.broadcast.uberbar.adduser";
    public final static String UBERSOCIAL_BROADCAST_ADDLIST = "ubersocial.broadcast.uberbar.addlist";
    public final static String UBERSOCIAL_BROADCAST_VIEWCHANNEL = "ubersocial.broadcast.uberbar.viewchannel";
    public final static String UBERSOCIAL_BROADCAST_VIEWLIST = "ubersocial.broadcast.uberbar.viewlist";
    private static final String TAG = "GalvibexClient";
    // The streaming hint is shown no earlier than 10 minutes after install.
    private static final long STREAMING_HINT_FIRST_TIMEOUT = (long) (1000 * 60 * 10);
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private ViewPager viewPager;
	private UberSocialApplication application;
	private UberSocialPreferences prefs;
    public Handler mHandler;
	protected SlideMenu mSlideMenu;
	protected ListView mMenu;
	private SlideMenuAdapter mSlideMenuAdapter;
	/**
	 * Created together with the activity, so the same instance is passed to registerReceiver in
	 * onCreate and to unregisterReceiver in onDestroy; the framework matches receivers by
	 * identity.
	 */
	private final TabSwitchReceiver mTabSwitchReceiver = new TabSwitchReceiver();
	protected View mContent;
	/**
	 * Set by exitApplication and by the restart action. While it is true, onPause skips
	 * rescheduling the background alarm and onStop ends the process; onResume clears it.
	 */
	private boolean isExit;
    /**
     * Cached API wrapper taken from the application in onCreate; its account decides the window
     * title and whether the session counts as signed in.
     */
    private TwitterApiPlus api;
    private TwitterAccount account;
    /**
     * Persistent column configuration shared with the application. loadUberBarItemsFromDatabase
     * iterates it, and the add and remove methods change it and save it.
     */
    private SlideMenuSettings slideMenuSettings;
	/**
	 * The column tagged TAB_SEARCH, found during the last menu load. showSearchFragment compares
	 * menu items against it by identity, so it stays null until a load sees that tag.
	 */
	private UberBarItem searchUberBarItem;
    public static boolean firstRun=true;
    /**
     * When true, onResume does not push the splash screen for an anonymous user.
     * handleAccountSetup resets it to false once an account with credentials is loaded.
     */
    static boolean skipSplash = false;
    /**
     * Index of the page last reported by the indicator's onPageSelected callback.
     * getCurrentFragment reads it, and it starts at 0.
     */
    private int currentPagerPosition; 
    /**
     * Avatar loader built in initImageCaches on the application's shared cache and closed in
     * onDestroy.
     */
    private ImageFetcher mAvatarFetcher;
    /**
     * The two-column (link explorer) preference as it stood when the layout was inflated. onStart
     * compares it with the current preference to decide whether the activity must be rebuilt.
     */
    private boolean mLastEnableLinkExplorer;
    /**
     * Set when a configuration change needs a new layout on platforms below SDK 14; onDestroy then
     * starts a fresh instance after finish.
     */
    private boolean mSwapLayout;
    
    /**
     * Opens an empty compose screen.
     * 
     * @param b
     *            unused
     */
    public void showTweetBox(boolean b) throws Exception {
        ActivityHelper.showTweetBox(this, "", -1L, -1, -1, null);
    }
    
    /**
     * Opens a user profile
     * 
     * @param username
     *            The user name which should be displayed
     */
    public void showProfile(String username) {
        ActivityHelper.showProfile(this, username, -1);
    }
    
    /**
     * Forwards every matching broadcast to intentParamsHandler on the main thread, so broadcasts
     * and launch intents share one dispatch path. The constants name the actions and extras that
     * this dispatcher reads.
     */
    public class TabSwitchReceiver extends BroadcastReceiver {
        public final static String BROADCAST_FILTER = "Twidroyd.Tabswitch";
        public final static String EXTRA_TABSELECTION = "TabName";
        public final static String EXTRA_ACTION = "Action";
        public final static String EXTRA_ACTION_OPENUSER_PROFILE = "openuserprofile";
        public final static String EXTRA_ACTION_REFRESH = "refresh";
        public final static String EXTRA_ACTION_SEARCH = "search";
        public final static String EXTRA_ACTION_SHOW_SPLASH = "splashscreen";
        public final static String EXTRA_ACTION_EXIT = "exit";
        public final static String EXTRA_UPDATE_MESSAGEINDICATORS = "EXTRA_UPDATE_MESSAGEINDICATORS";
        public final static String EXTRA_ACTION_RESTART="EXTRA_ACTION_RESTART";
        /**
         * Action registered alongside BROADCAST_FILTER. Receiving it makes intentParamsHandler
         * recount the unread marks even when EXTRA_UPDATE_MESSAGEINDICATORS is absent.
         */
        public final static String TWIDROYD_UPDATE_FILTER = "galvibex.broadcast";
        public final static String EXTRA_ACTION_SUGGEST_A_FEATURE = "action_suggest_a_feature";
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            intentParamsHandler(intent);
        }

        

    }

    /**
     * Sent locally with the spinner position in the account extra each time the action bar spinner
     * changes selection.
     */
    public static final String UBERSOCIAL_BROADCAST_ACCOUNT_CHANGED = "ubersocial.broadcast.account.changed";
    /**
     * Sent globally after handleStartupParams switches to an APK theme. intentParamsHandler reacts
     * by reloading the column icons and rebuilding the menu.
     */
    public static String UBERSOCIAL_BROADCAST_NEWTHEMELOADED = "ubersocial.broadcast.uberbar.newthemeloaded";

    /**
     * Request codes for startActivityForResult, handled in onActivityResult: 84 marks the chooser
     * started by startPluginChooser, and 100 marks the splash login screen started from onResume
     * and from the show-splash action.
     */
    public static final int ACTIVITY_PLUGIN_GET = 84;
    public static final int RESULT_LOGGED_IN = 100;
    public static final int RESULT_SEARCH = 200;
    public static final int RESULT_TRENDS = 201;
    public static final int RESULT_CHANNELS = 202;
    /**
     * Local broadcast sent after a login completes. It is also in the tab switch filter, where
     * intentParamsHandler only logs it.
     */
    public static String UBERSOCIAL_UPDATE_TIMELINE="galvibex.broadcast.timeline";

    /**
     * Set at the end of every onActivityResult; the onResume that follows reloads the columns from
     * storage once and then clears it.
     */
    boolean recreateTabs;

    /**
     * Setup order matters here. The dimension sizes are read before the image fetcher is built.
     * setUpContentViewAndSlideInMenu must run before setupColumnsAndViewPager, because the latter
     * attaches the adapter to the ListView created there. The column load needs slideMenuSettings
     * and viewPager from that step. Startup intents are handled only once the columns exist, so
     * tab selections can be resolved.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = UberSocialApplication.getApp(this);
        api = application.getCachedApi();
        // A stored account with credentials marks the session as signed in. Without one, the
        // application's anonymous flag is left as it is, and onResume shows the splash.
        account = api.getAccount();
        if (account != null && account.has_credentials()) {
            application.setAnonymousUser(false);
        }

        checkExpiredVersion();
        ImageCache2.init(application);
        // Read before initImageCaches, which sizes the avatar fetcher from avatarSize; without
        // this the field default of 10 would be used.
        avatarSize = getResources().getDimensionPixelSize(R.dimen.tweet_avatar_size);
        previewSize = getResources().getDimensionPixelSize(R.dimen.tweet_preview_size);
        prefs = application.getPrefs();
        // License enforcement applies only to signed-in premium installs. The first time, an
        // asynchronous check runs and mLicenseHelperCallback stores the verdict. Later launches
        // reuse the stored verdict, and a stored failure opens the market dialog, whose dismissal
        // finishes the activity.
        if (!application.isAnonymousUser() && prefs != null && prefs.isEnablePremium()) {
            if(!prefs.isLicenseAlreadyChecked()) {
                mLicenseCheckerData = LicenseHelper.check(this, mLicenseHelperCallback);
            }
            else if(! prefs.isLicensedVersion()) {
                CrashAvoidanceHelper.showDialog(this, DIALOG_GOTO_MARKET);
            }
        }
        // Static flag read by model objects. It is refreshed again in onResume, so a changed
        // preference takes effect without recreating the activity.
        CommunicationEntity.USE_HIGH_RESOLUTION_AVATARS = prefs != null ? prefs.useHighResAvatars() : false;
        res = getResources();
        mHandler = new Handler();

        setUpContentViewAndSlideInMenu();

        initImageCaches(application);
        getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
        ensurePlaceHolderFragment();
        HockeyAppHelper.setup(this, application);

        setupColumnsAndViewPager();
        // Titles the activity with the current account's user name. initActionBar hides the title
        // and shows the custom account spinner view instead.
        setTitle(api.getAccount().getUsername());
        // populate menu and view pager.
        if(!application.isAnonymousUser()){ 
            loadUberBarItemsFromDatabase(false);
            
        }

        // Launch intents are processed only after the pager exists; onResume later runs
        // intentParamsHandler on the same intent again.
        handleStartupParams(getIntent());
        registerTabSwitchReceiver();
        initActionBar();
        handleColorTheming();
        performRegistrationServiceCheckin();
        loadAdvertismentUnit();
        showSlideInMenuIntroduction();
        
        // Analytics event whose name embeds the account count, so two stored accounts give
        // twitter_accounts/2. It carries a flag telling whether FacebookSession.restore finds a
        // saved session.
        FlurryLogging.trackEvent(
                "twitter_accounts/"+String.valueOf(application.getCachedApi().getAccounts().size()),
                FlurryLogging.asMap(
                        "facebook-enabled",
                        (FacebookSession.restore(this) != null) ? "Yes" : "No"
                ));
        
        // Reports five preferences as Yes or No attributes under a single configuration event.
        FlurryLogging.trackEvent(
                "configuration",
                FlurryLogging.asMap(
                        "2-column-mode", prefs.isEnableLinkExplorer() ? "Yes" : "No",
                        "flip-tweets", prefs.isShowOwnTweetsInverted() ? "Yes" : "No",
                        "use-realnames", prefs.isEnableRealNames() ? "Yes" : "No",
                        "enable-filters", prefs.isFiltersEnabled() ? "Yes" : "No",
                        "streaming", prefs.useStreamingOnWifi() ? "Yes" : "No"
                ));
        
        String themeName = ThemeHelper.getCurrentThemeName(application);
        if(themeName != null)
        {
            FlurryLogging.trackEvent(
                "config/theme", 
                FlurryLogging.asMap("active", themeName));
        }
        
        // Registered on the activity context and paired with unregisterReceiver in onDestroy. A
        // refresh request from the accounts screen reloads the spinner and the autocomplete
        // friends.
        this.registerReceiver(updateAccountsBroadcastReceiver, new IntentFilter(UberSocialAccount.NEED_REFRESH_ACCOUNTS_BROADCAST));
        
        // Fetches the media upload limits off the main thread and stores them only when the
        // reported maximum size is positive, so a zero answer leaves the previous limits in place.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                TwitterMediaConfiguration mediaConfig;
                mediaConfig = api.getTwitterApi().getNativeMediaConfiguration();
                if(mediaConfig.getMaxMediaSize() > 0){
                    prefs.setMaximumNativeImageUploadSize(mediaConfig.getMaxMediaSize());
                    prefs.setNativeImageMediaCount(mediaConfig.getMaxMediaCount());
                    prefs.setNativeImageUrlLength(mediaConfig.getMediaUrlLength());
                }
                return null;
            }
                
            
        }.execute();
        
        // Billing setup. The purchase observer is registered with ResponseHandler here and again
        // in every onStart. A false answer from checkBillingSupported is only logged.
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        
        mPurchaseObserver = new UberPurchaseObserver(mHandler);
        ResponseHandler.register(mPurchaseObserver);
        if (!mBillingService.checkBillingSupported("inapp"))
            Log.i(TAG, "Billing can not connect");
        
        // One-shot flag, cleared before the activity starts, so the premium-theme notice appears
        // on a single launch only.
        if(prefs.isDoSomething("showThemeWarnDialog")) {
            prefs.setDoSomethingFlag("showThemeWarnDialog", false);
            startActivity(new Intent(this, PremiumThemeFoundActivity.class));
            
        }
        // Reports whether the stored column settings include a video stream column.
        FlurryLogging.trackEvent(
                "config/videogallery",
                FlurryLogging.asMap(
                        "enabled",
                        slideMenuSettings.hasFragment(VideoStreamFragment.class)));
        
    }

    /**
     * Kept so that onDestroy can release the license checker and the retry dialog can rerun the
     * same check.
     */
    private LicenseHelper.LicenseCheckerData mLicenseCheckerData;
    /**
     * Receives the license verdict. Allow and go-to-market both record that a check happened, so
     * onCreate skips the network check on later launches. Retry and error only log, which leaves
     * the check to run again on the next launch.
     */
    private LicenseHelper.LicenseCallback mLicenseHelperCallback = new LicenseHelper.LicenseCallback() {
        @Override
        public void onAllow() {
            FlurryLogging.trackEvent("license", "successful");
            if(prefs != null)
            {
                prefs.setLicenseAlreadyChecked(true);
                prefs.setLicensedVersion(true);
            }
        }
        @Override
        public void onRetry() {
            FlurryLogging.trackEvent("license", "retry");
        }
        @Override
        public void onGoToMarket() {
            FlurryLogging.trackEvent("license", "unsuccessful");
            prefs.setLicenseAlreadyChecked(true);
            prefs.setLicensedVersion(false);
            CrashAvoidanceHelper.showDialog(GalvibexClient.this, DIALOG_GOTO_MARKET);
        }
        @Override
        public void onError() {
            FlurryLogging.trackEvent("license", "error");
        }
    };
    
    /**
     * Builds the avatar fetcher at avatarSize pixels on top of the application's shared image
     * cache, so avatars loaded here and elsewhere share one cache.
     */
    private void initImageCaches(UberSocialApplication app) {
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "imageCache");
        cacheParams.setMemCacheSizePercent(this, 0.25f); // Set memory cache to 25% of mem class
        mAvatarFetcher = new ImageFetcher(this, avatarSize);
        mAvatarFetcher.setImageCache(app.getImageCache());
    }
    
    /**
     * Only the two-column layout needs rebuilding on a configuration change. From SDK 14,
     * recreate() rebuilds in place. Below that, the activity finishes with mSwapLayout set, and
     * onDestroy starts a new instance that inflates the layout for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mLastEnableLinkExplorer = application.getPrefs().isEnableLinkExplorer();
        if(mLastEnableLinkExplorer) {
            if(UberSocialCustomization.SDK_COMPAT_VERSION >= 14) {
                recreate();
            } else {
                mSwapLayout = true;
                finish();
            }
        }
    }

    private void checkExpiredVersion() {
    }
    
    /**
     * Back first closes the slide menu, then returns the pager to the first column. Only from the
     * first column with the menu closed does it fall through to the default finish.
     */
    @Override
    public void onBackPressed() {
        if (mSlideMenu.isMenuShown()) {
            mSlideMenu.hideMenu(application);
        } else if(viewPager.getCurrentItem() > 0) {
        	viewPager.setCurrentItem(0);
        } else {
			super.onBackPressed();
        }
    }
    /**
     * Shows the home icon, which onOptionsItemSelected maps to toggleMenu, and hides the title
     * because the account spinner is the custom view.
     */
    private void initActionBar() {

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    /**
     * Builds the view tree. The content layout depends on the two-column preference, the account
     * spinner becomes the action bar's custom view, and a plain ListView becomes the slide menu.
     * Both views are wrapped in SlideMenu, which is set as the whole content view, so findViewById
     * on layout ids works only after this runs.
     */
    private void setUpContentViewAndSlideInMenu() {
        mSlideMenu = new SlideMenu(this);

        mLastEnableLinkExplorer = application.getPrefs().isEnableLinkExplorer(); 
        
        if (mLastEnableLinkExplorer) {
            mContent = getLayoutInflater().inflate(R.layout.fragments_main_layout, null);
        } else {
            mContent = getLayoutInflater().inflate(R.layout.fragments_main_layout_no_live_pre, null);
        }
        accountSpinner = (AccountSpinner) getLayoutInflater().inflate(R.layout.partial_account_spinner, null);
        accountSpinner.updateAccounts();
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Broadcasts the new spinner position locally for the timeline fragments and swaps the
            // profile menu icon for the chosen account's avatar.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                        new Intent(UBERSOCIAL_BROADCAST_ACCOUNT_CHANGED).putExtra("account", position));

                updateProfileMenuIcon((TwitterAccount) accountSpinner.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });

        getSupportActionBar().setCustomView(accountSpinner);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        mMenu = new ListView(this);
        // The cache colour hint matches the background, so the list keeps that colour while it
        // scrolls.
        mMenu.setBackgroundColor(0xff34393b);
        mMenu.setCacheColorHint(0xff34393b);
        mMenu.setVerticalScrollBarEnabled(false);
        mSlideMenu.setContentView(mContent, application);
        mSlideMenu.setMenuView(mMenu);
        setContentView(mSlideMenu);
    }

    
    /**
     * Toggle the slide menu
     */
    public void toggleMenu() {
        // Opening the menu also dismisses the first-run intro box and records that it was seen, so
        // showSlideInMenuIntroduction won't show it again.
        if (mSlideMenu.isMenuShown()) {
            mSlideMenu.hideMenu(application);
        } else {
            /* Hide info box when toggling the slide-in menu */
            if(findViewById(R.id.hover_info_box).getVisibility() == View.VISIBLE) {
                findViewById(R.id.hover_info_box).setVisibility(View.GONE);
                application.getPrefs().setSlideInMenuIntroShown();
            }
            mSlideMenu.showMenu(application);
        }
    }

    /**
     * Runs the registration check-in on the network executor. It does so only for a default
     * account with credentials, and only when the preferences say the interval has elapsed. Errors
     * are swallowed, so a failed check-in does not affect startup.
     */
    private void performRegistrationServiceCheckin() {
        if (this.application.getCachedApi().getDefaultAccount().has_credentials()) {
            if (prefs.isTimeToCheckIn()) {
                NetworkManager.getInstance().executeTask(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UberSocialCheckInService.checkIn(getBaseContext(), api, prefs, GalvibexClient.this.getText(R.string.version_info)
                                    .toString());
                        } catch (VerifyError e) {
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }));
            }
        }
    }

    /**
     * Ensures that a PlaceHolderFragment exists at the top pane of the
     * MainActivity when in twoColumnMode.
     */
    private void ensurePlaceHolderFragment() {
        // The single_tweet_fragment container exists only in the two-column layout, so the
        // single-column layout gets nothing here.
        if (findViewById(R.id.single_tweet_fragment) != null) {
            //Check if there is a tweet detail view
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = new PlaceHolderFragment();
            fragmentTransaction.replace(R.id.single_tweet_fragment, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Applies the theme to the action bar, the background image and the account spinner.
     */
    private void handleColorTheming() {
        // Hides the background image first and shows it again only for a remote background or a
        // premium theme. An APK theme never uses the remote background.
        ThemeHelper.ActionBarStyling((UberSocialApplication) getApplication(), this, getSupportActionBar(), false);
        ImageView v = (ImageView) findViewById(R.id.background_image);
        if (v != null) {
            v.setVisibility(View.GONE);
            if (!(application.getUberSocialTheme() instanceof ApkTheme) && application.getPrefs().hasRemoteBackground()) {
                // Clearing the URI first makes ImageView load again even when the stored
                // background URI equals the one already set.
                v.setImageURI(null);
                v.setImageURI(Uri.parse(prefs.getRemoteBackground()));
                v.setScaleType(ImageView.ScaleType.CENTER_CROP);
                v.setVisibility(View.VISIBLE);
            } else if (UberSocialTheme.isPremiumTheme(prefs.getSelectedTheme())) {
                v.setImageDrawable(application.getUberSocialTheme().getTweetBackgroundDrawable());
                v.setScaleType(ImageView.ScaleType.CENTER_CROP);
                v.setVisibility(View.VISIBLE);
            }
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.view_holder);
        if (layout != null) {
            layout.setBackgroundColor(application.getUberSocialTheme().getBackgroundColor());
        }
        // The pairing is inverted: the bright button set gets the dark spinner background, and any
        // other value gets the light one.
        if (prefs.getThemeButtonset().equals("bright")) {
            accountSpinner.setBackgroundResource(R.drawable.sherlock_spinner_bg_holo_dark);
        } else {
            accountSpinner.setBackgroundResource(R.drawable.sherlock_spinner_bg_holo_light);
        }
    }

    /**
     * Updates the actionbar indicator (number of items in tweets, messages,
     * mentions) and notifies the android system that the values were changed
     */
    private void checkMessageIndicators() {
    	// Cleanup runs in the background while the counters update right away on the main thread.
    	// The field is later overwritten by the task in checkMobileView.
    	checkStatusAsync = new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// check if database cleanup needed.
					checkDBCleanup();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		checkStatusAsync.execute();
    	// The slide menu gets five counts, including the outbox size read from the database. The
    	// pager tabs get four counts, without the outbox.
    	mSlideMenuAdapter.setIndicators(UberSocialPreferences.getTweetsCount(this), UberSocialPreferences.getMentionsCount(this), UberSocialPreferences.getDirectCount(this),
                this.application.getCachedApi().DBgetOutboxListing().size(), UberSocialPreferences.getInnerCircleCount(this));
    	if (getAdapter() != null) {
    		getAdapter()
               .setIndicators(UberSocialPreferences.getTweetsCount(this), UberSocialPreferences.getMentionsCount(this), UberSocialPreferences.getDirectCount(this),
                       UberSocialPreferences.getInnerCircleCount(this));
    	}	
        // Redraws the tab strip so that the new marks appear.
        TabPageIndicatorWithMarks indicator = (TabPageIndicatorWithMarks)findViewById(R.id.indicator);
        indicator.notifyDataSetChanged();
    }

    /**
     * Cleans the tweet cache when the stored timestamp is older than now minus CLEANUP_INTERVAL,
     * trims to the configured cache size, and then stores now. With the value 60 and millisecond
     * timestamps, a last check at 1,000,000 and a current time of 1,000,100 give 1,000,040, which
     * exceeds 1,000,000, so cleanup runs.
     */
    private void checkDBCleanup() {
        GregorianCalendar now = new GregorianCalendar();
        if ((now.getTimeInMillis() - CLEANUP_INTERVAL) > this.application.getPrefs().getLastCleanupCheck(db)) {
            this.application.getCachedApi().cleanupdb(this.application.getPrefs().getCacheSizeForTweets());
            this.application.getPrefs().setLastCleanupCheck(db, now.getTimeInMillis());
        }
    }
    private AsyncTask<Void,Void,Void> checkStatusAsync;
    public final static long CLEANUP_INTERVAL = 60;

    /**
     * Placeholders, replaced from dimension resources in onCreate before any image fetcher is
     * built.
     */
    int avatarSize = 10, previewSize=10;
    /**
     * Taken from the TwitterApiPlus singleton when the activity object is constructed, which is
     * before onCreate. Used for account loading and for the cleanup timestamp.
     */
    private SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();

    private AccountSpinner accountSpinner;

    /**
     * A new intent is processed at once here. setIntent is not called, so getIntent in onResume
     * still returns the launching intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        UCLogger.i(TAG, "onNewIntent");
        handleStartupParams(intent);
        if (intent != null) {
            intentParamsHandler(intent);
        }
    }

    /**
     * Reloads accounts after a login or reauthentication. A TwitterAccount is built from the
     * database and set on the low-level API, and its credentials decide the anonymous flag. An
     * account with credentials also clears skipSplash.
     */
    private void handleAccountSetup() {
        TwitterAccount account = new TwitterAccount(db);
        application.getCachedApi().reloadAccounts();
        application.getCachedApi().getTwitterApi().setAccount(account);
        if (!account.has_credentials()) {
            new TwitterAccount(db);
            application.setAnonymousUser(true);
        } else {
            skipSplash = false;
            application.setAnonymousUser(false);
        }
    }
    
    /**
     * Every result, whatever its code, sets recreateTabs, so the onResume that follows rebuilds
     * the columns from storage. Facebook's authorizeCallback sees each result before the codes
     * below are checked, whenever wakeupForAuthCallback returns an instance.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // the Facebook column's login (the SDK starts it from this activity)
        Facebook facebook = FacebookSession.wakeupForAuthCallback();
        if (facebook != null) facebook.authorizeCallback(requestCode, resultCode, data);
        // Login finished: mark setup as complete, reload the accounts, refresh the autocomplete
        // friends, and ask the timelines to reload.
        if (requestCode == GalvibexClient.RESULT_LOGGED_IN) {
            prefs.setSetupComplete();
			handleAccountSetup();
			runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					try {
						AutoCompleteHelper.updateFriends(GalvibexClient.this, null, null, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(UBERSOCIAL_UPDATE_TIMELINE));
        }

        // A picked item with a content URI becomes an attachment in a new compose screen for the
        // spinner's account. Other schemes, and any exception, are dropped without notice.
        if (GalvibexClient.ACTIVITY_PLUGIN_GET == requestCode && RESULT_OK == resultCode) {
            try {
                Uri returnUri = data.getData();
                if (returnUri.getScheme().equals("content")) {
                    Intent sendTweet = new Intent(this, SendTweet.class);
                    sendTweet.putExtra("EXTRA_ACCOUNT_ID", accountSpinner.getCurrentAccountId());
                    sendTweet.putExtra(Intent.EXTRA_STREAM, returnUri);
                    startActivity(sendTweet);
                }
            } catch (Exception e) {
               
            }
        }
        // Code 765 only asks the visible timelines to refresh.
        if (requestCode == 765) {
            refreshCurrentFragment();
        }
        // Code 999 comes back from RequestTokenActivity, which the expired-token dialog in
        // showError opens. The reloaded account list is then pushed into the spinner.
        if (requestCode == 999) {
            UCLogger.i("GalvibexClient", "Reauthentcation complete");
            handleAccountSetup();
            if(accountSpinner != null) {
                accountSpinner.updateAccounts();
            }
        }
        this.recreateTabs = true;
    }    

    /**
     * Order of work on resume: clear isExit, then either send an anonymous user to the splash
     * (code RESULT_LOGGED_IN) or run the signed-in chores, then reapply startup extras and clear
     * notifications. The background alarm is rescheduled here and again in onPause, so it always
     * reflects the latest interval.
     */
    @Override
    public void onResume() {
        super.onResume(); 
        
        isExit = false;
        if (application.isAnonymousUser()) {
            UCLogger.i(TAG,"Intent skipSplash after search: "+skipSplash);
            if (!skipSplash) {
                Intent intent = new Intent(this, UberSocialSplash.class);
                UCLogger.i(TAG,"Intent will start splash");
                startActivityForResult(intent, GalvibexClient.RESULT_LOGGED_IN);
            }
           
        } else {
            checkShowRecommendTwidroyd();
            checkShowRateTwidroyd();
            if(recreateTabs) {
            	loadUberBarItemsFromDatabase(false);
                recreateTabs = false;
            }
            startBackgroundService();
        }
     
        CommunicationEntity.USE_HIGH_RESOLUTION_AVATARS = prefs != null ? prefs.useHighResAvatars() : false; 
        // Runs the launching intent through the dispatcher again. Extras such as the tab selection
        // were removed when first handled, so they don't fire twice.
        intentParamsHandler(getIntent());
        // Clearing notifications also re-posts the persistent status icon when that preference is
        // on.
        cancelNotifications();
        updateIndicators();
        isVisible = true;
        if (timeOutDuringInvisibility) {
            scheduleTimeThread();
            timeOutDuringInvisibility = false;
        }    
        NotificationHelper.clearNotification(
        		this,
        		new int[] {
        			R.string.info_new_directs,
        			R.string.info_new_mentions,
        			R.string.info_new_tweets
        		});
        advertismentOnStart();
    }

    public void updateIndicators() {
        checkMessageIndicators();
    }
    /**
     * Leaving the screen hands updates to the alarm-driven service. An exit in progress skips
     * this, because exitApplication has already cancelled the alarm.
     */
    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
        if (!isExit) {
        	startBackgroundService();
        }
        advertismentOnStop();
    }

    /**
     * Releases what onCreate registered: the license checker, the tab switch receiver, the
     * accounts receiver, the billing binding and the avatar cache. When onConfigurationChanged set
     * mSwapLayout, a fresh instance is started as the last step.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mLicenseCheckerData != null && mLicenseCheckerData.getLicenseChecker() != null) {
            mLicenseCheckerData.getLicenseChecker().onDestroy();
        }
        
        unRegisterTabSwitchReceiver();
        this.unregisterReceiver(updateAccountsBroadcastReceiver);
        mBillingService.unbind();
        if(mAvatarFetcher != null) {
            mAvatarFetcher.closeCache();
        }
        if(mSwapLayout) {
            Intent intent = new Intent(getApplicationContext(), GalvibexClient.class);
            startActivity(intent);
        }
    }
    
    /**
     * Opens the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids reuse string resource ids so that onOptionsItemSelected can switch on them. The
        // order values 1 to 4 and 7 fix the action bar order, and the discovery item appears only
        // with a premium theme.
        if (UberSocialTheme.isPremiumTheme(application.getPrefs().getSelectedTheme())) {
            MenuItem mWhatsHotMenu = menu.add(-1, R.string.title_discovery, 1, R.string.title_discovery)
                    .setIcon(R.drawable.ic_menu_whatshot);
            mWhatsHotMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            ThemeHelper.setWhatsHotIcon(mWhatsHotMenu, application);
        }

        MenuItem mNewTweet = menu.add(-1, R.string.menu_new_tweet, 2, R.string.menu_new_tweet)
                .setIcon(R.drawable.ic_menu_tweet);
        mNewTweet.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        ThemeHelper.setThemeUberIcon(mNewTweet, "ic_menu_tweet", application, this);

        // The camera action is hidden on the device model matched by isKindleFire.
        if (!isKindleFire()) {
            MenuItem camera = menu.add(-1, R.string.menu_camera, 3, R.string.menu_camera).setIcon(R.drawable.ic_menu_photo);
            camera.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            ThemeHelper.setThemeUberIcon(camera, "ic_menu_photo", application, this);
        }

        MenuItem search = menu.add(-1, R.string.menu_search, 4, R.string.menu_search).setIcon(R.drawable.ic_menu_search);
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        ThemeHelper.setThemeUberIcon(search, "ic_menu_search", application, this);

        menu.add(Menu.NONE, R.string.menu_exit, 7, R.string.menu_exit).setIcon(R.drawable.gridmenu_exit_application);
        return true;
    }

    private void ensureSlideInMenuClosed() {
        if (mSlideMenu.isMenuShown()) {
            mSlideMenu.hideMenu(application);
        }
    }

    /**
     * This is the callback that is being initiated when a menu item is chosen
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Any action closes the slide menu first, so a launched screen or a page change isn't
        // hidden behind it.
        ensureSlideInMenuClosed();
        
    	switch (item.getItemId()) {
    	case android.R.id.home: {
    		toggleMenu();
    		return true;
    	}
    	
        // Id 0 toggles the menu the same way the home button does.
        case 0: {
            toggleMenu();
            return true;
        }
        
        case R.string.menu_new_tweet: {
            application.getSoundThemePlayer().playNewTweetClicked();
            
            Intent sendTweet = new Intent(this, SendTweet.class);
            sendTweet.putExtra("EXTRA_ACCOUNT_ID", accountSpinner.getCurrentAccountId());
            startActivity(sendTweet);
            return true;
        }

        case R.string.menu_search: {
        	showSearchFragment();
            return true;
        }

        case R.string.title_discovery: {
            Intent discovery = new Intent(this, DiscoveryActivity.class);
            startActivity(discovery);
            return true;
        }

        case R.string.menu_exit: {
            exitApplication();
            return true;
        }

        case R.string.menu_camera: {
            FlurryLogging.trackEvent("menu", "photoIconPressed");
            // Posting a photo from a protected account shows a warning dialog first, unless the
            // user turned the warning off. The dialog's OK button starts the same chooser.
            if (getSelectedAccount().isprotected() && !this.prefs.isDisableProtectAccountPrivacyWarning()) {
                CrashAvoidanceHelper.showDialog(this, GalvibexClient.DIALOG_ATTACHED_PROTECTED_PHOTO);
            } else {
                startPluginChooser(".photo");
            }
            return true;
        }
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    /**
     * Finds the search column by identity, because its menu position depends on the user's
     * ordering. Nothing happens when no TAB_SEARCH column was loaded. For example, search at menu
     * position 5 selects page 2.
     */
    private void showSearchFragment() {
    	if(mSlideMenuAdapter != null) {
    		/*
			 * The search column can be anywhere in the menu, so look up its position.
			 */
    		
			int count = mSlideMenuAdapter.getCount();
	        for(int position = 0; position < count; position++) {
	            if(mSlideMenuAdapter.getItem(position) == searchUberBarItem) {
	            	viewPager.setCurrentItem(position - SLIDEMENU_TOP_FIXED_COUNT);
	            	updateAccountSpinner(viewPager.getCurrentItem());
	            	return;
	            }
	        }
    	}
    }

	/**
	 * With more than one account, the spinner's choice decides. Otherwise the default account is
	 * used, whatever the spinner holds.
	 */
	private TwitterAccount getSelectedAccount() {
        return application.getCachedApi().getAccounts().size() > 1 ? accountSpinner.getSelectedAccount() : application.getCachedApi()
                .getDefaultAccount();
    }

    

    /**
     * When we get critical low memory situation, dump all resources.
     */
    @Override
    public void onLowMemory() {
        RuntimeCache.getInstance().clear();
        application.getImageCache().clearMemoryCache();
    }

    /**
     * Stops background updates and sets isExit before finish, so onPause skips rescheduling and
     * onStop ends the process.
     */
    private void exitApplication() {
        application.reloadSettings();
        stopBackgroundService();
        isExit = true;
        finish();
    }

	/**
	 * Returns null until the first column load has created the pager adapter.
	 */
	private MainScreenPager getAdapter() {
		return (MainScreenPager) viewPager.getAdapter();
	}
	
    /**
     * Relies on position 0 being the profile entry, which loadUberBarItemsFromDatabase always adds
     * first.
     */
    private void updateProfileMenuIcon(final TwitterAccount forAccount) {
        final SimpleMenuItem userItem = (SimpleMenuItem) mSlideMenuAdapter.getItem(0);
        updateProfileMenuIcon(userItem, forAccount);
    }
	
	/**
	 * Chooses the avatar URL off the main thread. With no account, or an account whose avatar URL
	 * is empty, the first stored account's URL is used. The choice is saved through updateItem,
	 * then the picture is requested on the main thread and the menu is redrawn once it arrives.
	 * Any failure, including an empty account list, is only logged.
	 */
	private void updateProfileMenuIcon(final SimpleMenuItem userItem, final TwitterAccount forAccount) {
		// update the profile menu item with profile image of the connected user.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(forAccount == null) {
						userItem.setIconUrl(application.getCachedApi().getAccounts().get(0).getAvatarUrl());
					}
					else {
						userItem.setIconUrl((forAccount.getAvatarUrl().length() > 0) ? 
								forAccount.getAvatarUrl() : application.getCachedApi().getAccounts().get(0).getAvatarUrl());
					}
					slideMenuSettings.updateItem(userItem);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							ImageCache2.getPicture(userItem.getIconUrl(),null,new ImageCache2.ImageCacheListener() {

								@Override
								public void pictureDownloaded(Bitmap picture,
										String path, String sourceUrl) {
	                                final BitmapDrawable bdr = new BitmapDrawable(picture);
	                                runOnUiThread(new Runnable(){
                                    
	                                    @Override
	                                    public void run() {
	                                        userItem.setIcon(bdr);
	                                        if(mSlideMenuAdapter != null) {
	                                            mSlideMenuAdapter.notifyDataSetChanged();
	                                        }
	                                    }
	                                    
	                                });
								}
								
							});
						}
					});
				} catch (Exception e) {
					UCLogger.e("GalvibexClient","error getting user");     
				    
				}
			}
		}).start();
	}

	/**
	 * Rebuilds the slide menu and the pager from slideMenuSettings. The menu holds three fixed
	 * entries, then one entry per visible column in stored order, then the account and application
	 * sections. pagerItems collects the same columns in the same order, which is what makes a menu
	 * position minus SLIDEMENU_TOP_FIXED_COUNT a pager index. The parameter matters only for list
	 * columns.
	 */
	private void loadUberBarItemsFromDatabase(boolean changed_from_broadcast) {
        mSlideMenuAdapter.clearAllItems();
        ArrayList<BaseUberSocialFragment> newFragments = new ArrayList<BaseUberSocialFragment>();
	    
	    Resources res = getResources();
	
	    final SimpleMenuItem userItem = new SimpleMenuItem(null, getString(R.string.menu_profile),
					MainMenuItems.PROFILE.ordinal());
		mSlideMenuAdapter.add(userItem);
	    
	    // A real account (id 0 or above) gets its avatar loaded asynchronously; otherwise the app
	    // icon stands in.
	    if(application.getCachedApi().getAccount() != null && application.getCachedApi().getAccount().getAccountId() >= 0) {
	        updateProfileMenuIcon(userItem, null);
	    } else {
	    	userItem.setIcon(res.getDrawable(R.drawable.appicon_ut));
	    }
		mSlideMenuAdapter.add(new SimpleMenuItem(
					res.getDrawable(R.drawable.ic_menu_mute), getString(R.string.menu_mute_users), 
						MainMenuItems.MUTE.ordinal()));
		
		// add the menu header
		
		mSlideMenuAdapter.add(new HeaderMenuItem(getString(R.string.menu_columns), getString(R.string.menu_edit), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(GalvibexClient.this, UberBarMaintenance.class));
				
			}
			
		}));
		final ArrayList<UberBarItem> pagerItems = new ArrayList<UberBarItem>();
		
		
		// Set when this load creates a channel fragment or, for a list column, to the parameter's
		// value. It is consulted only when a new pager adapter is created.
		boolean isChannelAdded = false;

		// populate the menu or add new items to the menu
		for(final UberBarItem itm : this.slideMenuSettings) {
	    	/* Special case, when an user is added */
	    	if(itm instanceof UserMenuItem) {
	    		// User columns always get a fresh UserTimelineFragment keyed by screen name. A
	    		// missing avatar URL is looked up from the API in a background thread and saved
	    		// back before the picture is fetched on the main thread.
	    		UserMenuItem userBarItem = (UserMenuItem)itm;
	    		UCLogger.i(TAG, "SCREEN_NAME3: " + ((userBarItem != null && userBarItem.getName() != null) ? userBarItem.getName() : ""));
	    		userBarItem.setFragment(new UserTimelineFragment(account, userBarItem.getName()));
	    		userBarItem.setTitle(userBarItem.getName());
	    		userBarItem.getFragment().setUniqueTag(userBarItem.getName());
	    		newFragments.add(userBarItem.getFragment());
	    		final UserMenuItem userBarItem_ = userBarItem;
	    		
	    		final Thread th = new Thread(new Runnable(){
	    			@Override
	    			public void run() {
	    				try {
	    					// The profile is looked up only when no URL is stored, so the network
	    					// call happens once per user column and later loads reuse the saved
	    					// URL.
	    					if(userBarItem_.getIconUrl() == null || userBarItem_.getIconUrl().length() == 0) {
	    						User u = application.getCachedApi().getTwitterApi().show(userBarItem_.getName());
	    						userBarItem_.setIconUrl(u.getProfileImageUrl());
		    					slideMenuSettings.updateItem(userBarItem_);
	    					}	
	    					if(userBarItem_.getIconUrl() != null) {
	    						mHandler.post(new Runnable() {
	    							@Override
	    							public void run() {
	    								ImageCache2.getPicture(userBarItem_.getIconUrl(),null,new ImageCache2.ImageCacheListener() {
	
	    									@Override
	    									public void pictureDownloaded(final Bitmap picture,
	    											String path, String sourceUrl) {
	    	                                    final BitmapDrawable bdr = new BitmapDrawable(picture);
	    	                                    runOnUiThread(new Runnable(){
	    	                                    
	    	                                        @Override
	    	                                        public void run() {
	    	                                            userBarItem_.setIcon(bdr);
	    	                                            if(mSlideMenuAdapter != null) {
	    	                                                mSlideMenuAdapter.notifyDataSetChanged();
	    	                                            }
	    	                                        }
	    	                                        
	    	                                    });
	    									}
	    									
	    								});
	    							}
	    						});
	    					}
	    				} catch (Exception exception) {
							UCLogger.e(TAG, "", exception);
						}
	    			}
	    		});
	    		th.start();
	    	}
	    	// Special case, when a list is added
	    	else if(itm instanceof ListMenuItem) {
                // List columns get a new SingleListFragment, whose title and unique tag are both
                // the list URI.
                isChannelAdded = changed_from_broadcast;
	    		ListMenuItem listItem = (ListMenuItem)itm;
	    		listItem.setFragment(new SingleListFragment(null, listItem.getUri()));
	    		listItem.setTitle(listItem.getUri());
	    		listItem.getFragment().setUniqueTag(listItem.getUri());
	    		newFragments.add(listItem.getFragment());
	    	}
	    	
	    	else if(itm instanceof FragmentMenuItem) {
	    		// Hidden columns are skipped before both adds below. They appear in neither the
	    		// menu nor the pager, and the position mapping stays aligned.
	    		if(itm.isHidden()) {
	    			continue;
	    		}
	    		
	    		if(itm.getAppTag() != null && itm.getAppTag().equals("TAB_SEARCH")) {
	    			searchUberBarItem = itm;
	    		}
	    		FragmentMenuItem fragmentBarItem = (FragmentMenuItem)itm;
	    		BaseUberSocialFragment f = fragmentBarItem.getFragment();
	    		// A channel entry without a fragment gets one built from its id. Every other
	    		// fragment item must already carry its fragment, since setUniqueTag is called on
	    		// it next.
	    		if(fragmentBarItem instanceof ChannelMenuItem) {
	    			if(f == null) {
                        isChannelAdded = true;
	    				ChannelMenuItem cbi = (ChannelMenuItem)fragmentBarItem;
	    				f = new UberChannelFragment(account, cbi.getId());
	    				fragmentBarItem.setFragment(f);
	    			}
	    		}
	    		// The unique tag is the item's app tag, which getPositionByTag later matches for
	    		// tab selection intents.
	    		f.setUniqueTag(fragmentBarItem.getAppTag());
	    		newFragments.add(f);
	    		if(f instanceof BaseTweetTimelineWithAccountSelection) {
    				BaseTweetTimelineWithAccountSelection selection = (BaseTweetTimelineWithAccountSelection) f;
	    		}
	    	}
	    	
			// Every visible column goes into both lists at matching indices.
			pagerItems.add(itm);
			mSlideMenuAdapter.add(itm);
	
	    }

		// add the menu header
		
		mSlideMenuAdapter.add(new HeaderMenuItem("Twitter"));
		
		mSlideMenuAdapter.add(
				new SimpleMenuItem(null, getString(R.string.menu_accounts), MainMenuItems.ACCOUNTS.ordinal()));
		mSlideMenuAdapter.add(
				new SimpleMenuItem(null, getString(R.string.menu_search_user), MainMenuItems.OPEN_USER_PROFILE.ordinal()));
                mSlideMenuAdapter.add(
                new SimpleMenuItem(null, getString(R.string.title_suggestedUsers), MainMenuItems.SUGGESTED_USERS
                        .ordinal()));

        // The follower requests entry is added only when at least one stored account is protected.
        if (isProtectedAccountExist()) {

            SimpleMenuItem followerRequestsMenuItem = new SimpleMenuItem(null, getString(R.string.menu_follower_requests),
                    MainMenuItems.FOLLOWER_REQUESTS.ordinal());
            mSlideMenuAdapter.add(followerRequestsMenuItem);

        }

		// add the menu header
		
		mSlideMenuAdapter.add(new HeaderMenuItem(getString(R.string.menu_application)));
		mSlideMenuAdapter.add(
				new SimpleMenuItem(
					res.getDrawable(R.drawable.ic_menu_settings), 
						getString(R.string.menu_settings), 
							MainMenuItems.SETTINGS.ordinal()));
		// The buy entry is added only while premium is off. A completed purchase removes it by key
		// in UberPurchaseObserver.
		boolean activateMenuItem = false;        
		if(!prefs.isEnablePremium()) {
			activateMenuItem = true;
		}
		if(activateMenuItem) {
			mSlideMenuAdapter.add(new SimpleMenuItem(null, getString(R.string.button_buy_pro), 
						MainMenuItems.BUY_PRO.ordinal()));
		}

        mSlideMenuAdapter.add(new SimpleMenuItem(null, getString(R.string.menu_suggest_feature), 
                MainMenuItems.SUGGEST_FEATURE.ordinal()));
		mSlideMenuAdapter.add(new SimpleMenuItem(null, getString(R.string.menu_support), 
						MainMenuItems.SUPPORT.ordinal()));
		// A new click listener is attached on each reload. Simple entries carry MainMenuItems
		// ordinals as their keys.
		mMenu.setOnItemClickListener(new MenuClickListener(this));
		mSlideMenuAdapter.notifyDataSetChanged();
		
		final MainScreenPager fp = getAdapter();

		// populate the view pager
		
		ArrayList<MainScreenPager.MainPagerItem> viewPagerItems = new ArrayList<MainScreenPager.MainPagerItem>();
		// Pager items take the loop index as their position, so page i shows pagerItems element i.
		for(int i = 0; 
			i < pagerItems.size(); i++) {
			final UberBarItem itm = pagerItems.get(i);
			final MainScreenPager.MainPagerItem toAdd = new MainScreenPager.MainPagerItem();
			toAdd.setItem(itm);
			toAdd.setPosition(i);
			toAdd.setTitle(itm.getTitle());
			viewPagerItems.add(toAdd);
		}
		MainScreenPager pAdapter = getAdapter();
		// An existing adapter only swaps its items. The first load creates the adapter and wires
		// the tab indicator, its colours and the page listener once.
		if(pAdapter != null) {
			
			pAdapter.changeItems(viewPagerItems);
			pAdapter.notifyDataSetChanged();
	        TabPageIndicatorWithMarks indicator = (TabPageIndicatorWithMarks)findViewById(R.id.indicator);
	        indicator.notifyDataSetChanged();
		} else {
			MainScreenPager newAdapter = new MainScreenPager(getSupportFragmentManager(), getApplicationContext(), viewPagerItems);
			viewPager.setAdapter(newAdapter);
	        TabPageIndicatorWithMarks indicator = (TabPageIndicatorWithMarks)findViewById(R.id.indicator);
		    indicator.setSelectedColor(application.getUberSocialTheme().getTabBarIndicatorColor());
		    indicator.setViewPager(viewPager);
		    
		    findViewById(R.id.bottom_line).setBackgroundColor(application.getUberSocialTheme().getTabBarIndicatorColor());
	        indicator.setOnTabIndicatorScollUpListener(this);
	        
	        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	
	            @Override
	            public void onPageScrollStateChanged(int state) {}
	
	            @Override
	            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	            // Records the page, tells the spinner which column is shown, and hides the soft
	            // keyboard on each page change.
	            @Override
	            public void onPageSelected(int position) {
	            	UCLogger.d(TAG, "Page " + position + " selected");
	            	currentPagerPosition = position;
	            	updateAccountSpinner(position);
	                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(),
	                        InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
	            }
	        });
	
	        updateAccountSpinner(currentPagerPosition);
	        
            // Posts UpdateCurrentFragment 200 ms later, only on this first-load path and only when
            // a channel column was added.
            if (isChannelAdded) {
                mHandler.postDelayed(new UpdateCurrentFragment(fp), 200);
            }

	    }
	}

	/**
	 * Broadcasts the tag of the column at the given pager position so that account-aware fragments
	 * can set up their spinner. A position of -1 sends nothing.
	 */
	private void updateAccountSpinner(int position) {
		 if(position != -1) {
			 Intent in  = new Intent("broadcast.init.spinner");
			 in.putExtra("tag", getAdapter().getItemTag(position));
			 LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
	            		in);	            }
	}

	class UpdateCurrentFragment implements Runnable {
        MainScreenPager fp;

        UpdateCurrentFragment(MainScreenPager fp) {
            this.fp = fp;
        }

        @Override
        public void run() {
        }
    }

    private void onAccountsListModified() {
		loadUberBarItemsFromDatabase(false);
	}

    /**
     * Stops scanning at the first protected account; a null account list counts as having none.
     */
    private boolean isProtectedAccountExist(){
        boolean hasProtectedAcc = false;
        ArrayList<TwitterAccount> accounts = this.application.getCachedApi().getAccounts();

        if(accounts != null ){
            ListIterator<TwitterAccount> it = accounts.listIterator();
            TwitterAccount account;
            while ((!hasProtectedAcc) && (it.hasNext())) {
                account = it.next();
                if(account.isprotected()){
                    hasProtectedAcc = true;
                }
            }
        }
        return hasProtectedAcc;
    }
    
    /**
     * Notifies the spinner before switching, so the column's account is already selected when the
     * page appears.
     */
    private void setViewPagerCurrentFragment(final ViewPager v, final int position, final boolean smoothScroll) {
        updateAccountSpinner(position);
        v.setCurrentItem(position, smoothScroll);
    }
    
	/**
	 * Routes taps in the slide menu. Column entries switch the pager, simple entries are matched
	 * by key, and header rows pass both checks without effect.
	 */
	private class MenuClickListener implements AdapterView.OnItemClickListener {
		private FragmentActivity context;
		
		public MenuClickListener(FragmentActivity context) {
			this.context = context;
		}
		
		private static final int MENU_ITEM_PROFILE = 0;
		private static final int MENU_ITEM_MUTE = 1;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object item = parent.getItemAtPosition(position);
			if(item instanceof FragmentMenuItem) {
				// Turns the menu position into a pager index; for example, position 4 opens page
				// 1.
				viewPager.setCurrentItem(position - SLIDEMENU_TOP_FIXED_COUNT);
				mSlideMenu.hideMenu(application);
				updateAccountSpinner(viewPager.getCurrentItem());
			} else if(item instanceof SimpleMenuItem){
				SimpleMenuItem wrappedItem = (SimpleMenuItem) item;
				mSlideMenu.hideMenu(application);
				// The profile screen gets a URL built from the current user name, plus the account
				// id as an extra.
				if(wrappedItem.getKey() == MainMenuItems.PROFILE.ordinal()) {
					startActivity(new Intent(GalvibexClient.this, UberSocialProfile.class)
									.setData(Uri.parse("http://twitter.com/" + application.getCachedApi().getAccount().getUsername()))
									.putExtra("EXTRA_ACCOUNT_ID", application.getCachedApi().getAccount().getAccountId()));
				} else if(wrappedItem.getKey() == MainMenuItems.MUTE.ordinal()) {
					startActivity(new Intent(GalvibexClient.this, MutedUsers.class));
				} else if(wrappedItem.getKey() == MainMenuItems.ACCOUNTS.ordinal()) {
					startActivity(new Intent(GalvibexClient.this, UberSocialAccounts.class));
				} else if(wrappedItem.getKey() == MainMenuItems.OPEN_USER_PROFILE.ordinal()) {
					DialogFactory.createSearchUserDialog(GalvibexClient.this).show();
				} else if(wrappedItem.getKey() == MainMenuItems.SETTINGS.ordinal()) {
					startActivity(new Intent(GalvibexClient.this, UberSocialSettings20.class));
				}
				 else if (wrappedItem.getKey() == MainMenuItems.BUY_PRO.ordinal()) {
                     // The store, feedback and support entries open an external browser view in a
                     // new task. Each carries this package as the browser application id, so the
                     // browser can reuse one window for this app.
                     Intent intent = new Intent(Intent.ACTION_VIEW, 
                     		Uri.parse("https://play.google.com/store/apps/details?id=com.lantator"));
                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     intent.putExtra(Browser.EXTRA_APPLICATION_ID, GalvibexClient.this.getPackageName());
                     GalvibexClient.this.startActivity(intent);

                 } else if (wrappedItem.getKey() == MainMenuItems.SUGGEST_FEATURE.ordinal()) {
                     Intent intent = new Intent(Intent.ACTION_VIEW, 
                     		Uri.parse("http://feedback.example"));
                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     intent.putExtra(Browser.EXTRA_APPLICATION_ID, GalvibexClient.this.getPackageName());
                     GalvibexClient.this.startActivity(intent);

                 } else if(wrappedItem.getKey() == MainMenuItems.SUPPORT.ordinal()) {
                     Intent intent = new Intent(Intent.ACTION_VIEW, 
                     		Uri.parse("http://support.example"));
                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     intent.putExtra(Browser.EXTRA_APPLICATION_ID, GalvibexClient.this.getPackageName());
                     GalvibexClient.this.startActivity(intent);

                 } else if (wrappedItem.getKey() == MainMenuItems.FOLLOWER_REQUESTS.ordinal()) {
                    startActivity(new Intent(GalvibexClient.this, FollowerRequests.class));
                } else if (wrappedItem.getKey() == MainMenuItems.SUGGESTED_USERS.ordinal()) {
                    startActivity(new Intent(GalvibexClient.this, SuggestedUsersActivity.class));
                }

			}
		}
	}

	/**
	 * Keys for simple menu entries are these ordinals, compared in MenuClickListener and passed to
	 * removeItemByKey. Reordering the constants therefore changes the key of each entry.
	 */
	public enum MainMenuItems {
		PROFILE, MUTE, ACCOUNTS, OPEN_USER_PROFILE, FOLLOWER_REQUESTS, SETTINGS, BUY_PRO, SUGGEST_FEATURE, SUPPORT, SUGGESTED_USERS
	};
	
    /**
     * Registers globally rather than through LocalBroadcastManager, so both in-app and system-wide
     * senders reach intentParamsHandler. The receiver is unregistered in onDestroy.
     */
    private void registerTabSwitchReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TabSwitchReceiver.BROADCAST_FILTER);
        filter.addAction(TabSwitchReceiver.TWIDROYD_UPDATE_FILTER);
        filter.addAction(UBERSOCIAL_BROADCAST_UPDATEUSER);
    	filter.addAction(GalvibexClient.UBERSOCIAL_BROADCAST_ACCOUNTS_LIST_MODIFIED);
        filter.addAction(GalvibexClient.UBERSOCIAL_BROADCAST_CONFIGCHANGED);
        filter.addAction(GalvibexClient.UBERSOCIAL_BROADCAST_ADDUSER);
        filter.addAction(GalvibexClient.UBERSOCIAL_BROADCAST_ADDLIST);
        filter.addAction(GalvibexClient.UBERSOCIAL_BROADCAST_REMOVELIST);
        filter.addAction(GalvibexClient.UBERSOCIAL_BROADCAST_VIEWCHANNEL);
        filter.addAction(GalvibexClient.UBERSOCIAL_BROADCAST_VIEWLIST);
        filter.addAction(GalvibexClient.UBERSOCIAL_UPDATE_TIMELINE);
        registerReceiver(mTabSwitchReceiver, filter);
    }

    private void unRegisterTabSwitchReceiver() {
        unregisterReceiver(mTabSwitchReceiver);
    }
    
    /**
     * Local broadcast that the timeline fragments listen for; used for request code 765 and for
     * the refresh action.
     */
    void refreshCurrentFragment() {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("timelines.refresh"));
    }

    /**
     * Central dispatcher for broadcasts and launch intents, keyed on the action. A config change
     * rebuilds the activity and skips everything else. Column add, remove and view actions edit
     * the menu and the pager. Any other intent is checked for the action and tab selection extras.
     * The intent must be non-null.
     */
    public void intentParamsHandler(final Intent intent){
        if (UBERSOCIAL_BROADCAST_NEWTHEMELOADED.equals(intent.getAction())) {
            try {
                UCLogger.i(TAG, "::new theme loaded");
            } catch (Exception e) {
                e.printStackTrace();
            }
            slideMenuSettings.reloadUberBarIcons(this);
            if(mSlideMenuAdapter != null) {
                mSlideMenuAdapter.clearAllItems();
                loadUberBarItemsFromDatabase(false);
            }
        }

        if (UBERSOCIAL_BROADCAST_CONFIGCHANGED.equals(intent.getAction())) {
            // recreate() exists from SDK 11; older platforms finish and start a new instance
            // instead.
            if(UberSocialCustomization.SDK_COMPAT_VERSION >= 11) {
                recreate();
            } else {
                finish();
                startActivity(new Intent(this, GalvibexClient.class));
            }
        } else {
            
            if (UBERSOCIAL_BROADCAST_ACCOUNTS_LIST_MODIFIED.equals(intent.getAction())) {
                onAccountsListModified();
            }

            if (UBERSOCIAL_BROADCAST_ADDUSER.equals(intent.getAction())) {
                
                // The component is set on the intent before it is passed on; addUserToUberBar
                // reads only its extras.
                intent.setClass(getApplicationContext(), UserTimelineFragment.class);
                addUserToUberBar(intent);

            } else if (UBERSOCIAL_BROADCAST_ADDLIST.equals(intent.getAction())) {
                intent.setClass(getApplicationContext(), SingleListFragment.class);
                addListToUberBar(intent);

            }
            
             else if ((UBERSOCIAL_BROADCAST_REMOVELIST).equals(intent.getAction())) {
                 intent.setClass(getApplicationContext(), SingleListFragment.class);
                 removeListFromUberBar(intent);
            } else if ((UBERSOCIAL_BROADCAST_VIEWLIST).equals(intent.getAction())) {
                 try {
					MainScreenPager mp = getAdapter();
					// The list URL travels in an extra named after the action itself. A negative
					// position from getPositionByTag leaves the page unchanged.
					String listUrl = intent.getStringExtra(UBERSOCIAL_BROADCAST_VIEWLIST);
					int position = mp.getPositionByTag(listUrl);
					if(position >= 0) {
						viewPager.setCurrentItem(position, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else if (UBERSOCIAL_UPDATE_TIMELINE.equals(intent.getAction())) {
                UCLogger.i(TAG, "Broadcast for Timeline update received");
            } else {

                if (intent.hasExtra(TabSwitchReceiver.EXTRA_ACTION)) {
                    final String action = intent.getStringExtra(TabSwitchReceiver.EXTRA_ACTION);
                    
                    // Restart: a new instance is scheduled 500 ms ahead on the wall clock, then
                    // the process exits. Cancelling the background alarm first and setting isExit
                    // keep onPause from rescheduling it.
                    if(action.equals(TabSwitchReceiver.EXTRA_ACTION_RESTART)) {
                        application.reloadSettings();
                        stopBackgroundService();
                        Intent rintent = new Intent(this, GalvibexClient.class);
                        rintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, rintent, Intent.FLAG_ACTIVITY_NEW_TASK);
                        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+500, pIntent);
                        isExit = true;
                        finish();
                        System.exit(0);
                    }
                    // Selects the search column, then passes the term in a local broadcast for the
                    // search fragment to pick up.
                    if (action.equals(TabSwitchReceiver.EXTRA_ACTION_SEARCH)) {
                    	final String searchTerm = intent.getStringExtra(TabSwitchReceiver.EXTRA_ACTION_SEARCH);
                    	showSearchFragment();
                    	Intent startSearch = new Intent("ubersocial.broadcast.start.search");
                    	startSearch.putExtra("search", searchTerm);
                    	LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startSearch);
                    }
                    if (action.equals(TabSwitchReceiver.EXTRA_ACTION_SHOW_SPLASH)) {
                        startActivityForResult(new Intent(this, UberSocialSplash.class), GalvibexClient.RESULT_LOGGED_IN);
                    }

                    if (action.equals(TabSwitchReceiver.EXTRA_ACTION_EXIT)) {
                        exitApplication();
                    }

                    if (action.equals(TabSwitchReceiver.EXTRA_ACTION_REFRESH)) {
                        refreshCurrentFragment();
                    }
                }

                // The tab extra is removed before use, so a later pass over the same intent, as
                // onResume makes with getIntent, doesn't switch tabs again. An unknown tag is only
                // logged.
                if (intent.hasExtra(TabSwitchReceiver.EXTRA_TABSELECTION)) {
                    String tabSelectionExtra = intent.getStringExtra(TabSwitchReceiver.EXTRA_TABSELECTION);
                    intent.removeExtra(TabSwitchReceiver.EXTRA_TABSELECTION);
                    int pos = getAdapter().getPositionByTag(tabSelectionExtra);
                    if (pos == -1) {
                        UCLogger.e("GalvibexClient", "Tab with tag " + tabSelectionExtra + " not found");
                    } else {
                        setViewPagerCurrentFragment(viewPager, pos, true);
                    }
                } else {
                    // Unread marks are recounted for the update action or when the update extra is
                    // present; both extras are removed afterwards.
                    if (intent.getAction() != null
                            && (intent.hasExtra(TabSwitchReceiver.EXTRA_UPDATE_MESSAGEINDICATORS) || intent.getAction().equals(
                                    TabSwitchReceiver.TWIDROYD_UPDATE_FILTER))) {
                        checkMessageIndicators();
                    }
                    intent.removeExtra(TabSwitchReceiver.EXTRA_ACTION);
                    intent.removeExtra(TabSwitchReceiver.EXTRA_TABSELECTION);
                }
            }
        }
    }

    /**
     * Handles theme installs, profile links and extras the activity was started with.
     */
    public void handleStartupParams(final Intent intent) {
        // Handles three kinds of data URI in turn. Theme install links match any of the four
        // checked markers, with the custom scheme rewritten to http. Profile links use the last
        // path segment as the user name. A theme selection arrives with EXTRA_THEME_SUBPACKAGE
        // and, on success, reloads the icons, rebuilds the menu, recolours the screen and
        // broadcasts NEWTHEMELOADED.
        final Bundle extras = intent.getExtras();
        if (intent.getData() != null) {
            if (intent.getData().toString().contains("file:///android_asset/themes") || intent.getData().toString().contains("themes.example/")
                    || intent.getData().toString().contains("http://themefactory.example")
                    || intent.getData().toString().contains("twidroydtheme://")) {
                InstallThemeDialog.installTheme(this, intent.getData().toString().replace("twidroydtheme://", "http://"), application);
            }
            
            
            // For example, a link whose path ends in /alice opens the profile of alice.
            if(intent.getData() != null && intent.getData().getHost() != null && intent.getData().getHost().contains("twitter.com")) {
                showProfile(intent.getData().getLastPathSegment());
            }

            if (intent.getData() != null && intent.hasExtra("EXTRA_THEME_SUBPACKAGE")) {
                UCLogger.i("GalvibexClient", "Select Theme: " + intent.getStringExtra("EXTRA_THEME_SUBPACKAGE"));
                if (application.setAPKTheme(intent.getStringExtra("EXTRA_THEME_SUBPACKAGE"))) {
                    slideMenuSettings.reloadUberBarIcons(this);
                    if(mSlideMenuAdapter != null) {
                        mSlideMenuAdapter.clearAllItems();
                        loadUberBarItemsFromDatabase(false);
                    }
                    handleColorTheming();
                    final Intent bintent = new Intent(UBERSOCIAL_BROADCAST_NEWTHEMELOADED);
                    sendBroadcast(bintent);
                }
            }
        }

        try {
            if (extras != null) {
                if (extras.containsKey("galvibex.timestamp")) { }

                // The open_tweet_box extra opens an empty compose screen through showTweetBox.
                if (extras.containsKey("galvibex.open_tweet_box")) {
                    showTweetBox(true);
                }

                if (extras.containsKey("tweet_id")) {}
            }

            // A positive pending jump id stored in preferences is reset to -1.
            if (UberSocialPreferences.getJumpToTweetId(getApplicationContext()) > 0) {
                UberSocialPreferences.setJumpToTweetId(getApplicationContext(), -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True between onResume and onPause.
     */
    private boolean isVisible = false;

    /**
     * When set, the next onResume calls scheduleTimeThread and then clears the flag.
     */
    private boolean timeOutDuringInvisibility = false;

    private boolean adUpdateEnabled = true;

    TimerTask adUpdateTask;
    private Timer requestIntervalTimer;
    
    /**
     * Shows network errors and info messages in their bars and triggers the streaming hint. It is
     * registered through BroadcastHelper in onStart and unregistered in onStop, so messages arrive
     * only while the activity is started.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ubersocial.networkerror")) {
                    // A message string takes precedence over an error code. A missing code
                    // defaults to -1 before ErrorTypes maps it to a string resource.
                    if(intent.hasExtra("NETWORK_ERROR_STRING")){
                        showError(intent.getStringExtra("NETWORK_ERROR_STRING"), findViewById(R.id.error_bar));
                        FlurryLogging.trackEvent("show_error", FlurryLogging.asMap(
                            "Message", intent.getStringExtra("NETWORK_ERROR_STRING"),
                            "Type", "string"));
                     } else {
                         showError(getText(ErrorTypes.getErrorDescription(intent.getIntExtra("NETWORK_ERROR",-1))).toString(), findViewById(R.id.error_bar));
                         FlurryLogging.trackEvent("show_error", FlurryLogging.asMap(
                                 "Message", getText(ErrorTypes.getErrorDescription(intent.getIntExtra("NETWORK_ERROR",-1))).toString(),
                                 "Type", "code"));
                     }
                }
                
                if (action.equals("com.ubersocial.info")) {
                    showError(getText(ErrorTypes.getErrorDescription(intent.getIntExtra("NETWORK_ERROR",-1))).toString(), findViewById(R.id.info_bar));
                }

                // showError special-cases the streaming bar: it ignores the empty message and runs
                // handleStreamingHint.
                if (action.equals("broadcast.show.streaming.hint")) {
                    showError("", findViewById(R.id.streaming_info_bar));
                }

            }
        }

        private void showApiSwitchDialog() {
            final Dialog d = new AlertDialog.Builder(GalvibexClient.this).setIcon(R.drawable.appicon_ut).setCancelable(false)
                            .setTitle(R.string.info_change_restart_needed_title)
                            .setMessage("Twitter has just turned off API v1.")
                            .setPositiveButton(R.string.info_change_restart_restart_now, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        GalvibexClient.this.finish();
                                        final Intent intent = new Intent(GalvibexClient.this, GalvibexClient.class);
                                        AlarmManager aMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                        aMan.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000,
                                                        PendingIntent.getActivity(GalvibexClient.this.getApplicationContext(), 0,       new Intent(GalvibexClient.this,GalvibexClient.class),
                                                                        0));
                                        System.exit(0);
                                    }
                            }).create();
            d.show();
        }
    };

    /**
     * Refreshes the spinner's account list and the autocomplete friend list when the accounts
     * screen signals a change.
     */
    private BroadcastReceiver updateAccountsBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            accountSpinner.updateAccounts();
            AutoCompleteHelper.updateFriends(GalvibexClient.this, null, null, false);
        }
    };

    

    /**
     * Register for the updating service
     */
    public void startBackgroundService() {
        
        // The PendingIntent is rebuilt from an equal intent and the same request code each time,
        // so AlarmManager treats it as the same alarm and cancel works across calls.
        final Intent intent = new Intent(this, BackgroundService.class);
        PendingIntent mAlarmSender = PendingIntent.getService(this, 0, intent, 0);
        

        stopBackgroundService();
 
        // The interval preference is in minutes. For example, 15 gives a first run 900,000 ms from
        // now and a repeat every 900,000 ms after that.
        long firstTime = System.currentTimeMillis() + (application.getPrefs().getUpdateInterval()) * 1000 * 60;

        // && binds tighter than ||. The alarm is set for an account with credentials and an
        // interval below 10000, or whenever the outbox holds unsent items.
        if (application.getCachedApi().getTwitterApi().getAccount().has_credentials() && application.getPrefs().getUpdateInterval() < 10000 
            || (application.getCachedApi().outboxCount() > 0)) {
            if (mAlarmSender == null) {
                UCLogger.i(TAG, "::startBackgroundService alarmSender is NULL");
            }
            UCLogger.i(TAG, "::startBackgroundService interval: " + application.getPrefs().getUpdateInterval());
            final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Intervals of 15, 30, 60 and 1440 minutes use an inexact repeating alarm, which lets
            // the platform batch wakeups. Any other interval, such as 5, uses an exact repeating
            // alarm of 300,000 ms.
            if (application.getPrefs().getUpdateInterval()==15  || 
                application.getPrefs().getUpdateInterval()==30 || 
                application.getPrefs().getUpdateInterval()==60 ||
                application.getPrefs().getUpdateInterval()==1440){
                UCLogger.i(TAG, "using inexact repeating to save power");
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, (application.getPrefs().getUpdateInterval()) * 1000 * 60, mAlarmSender);
            } else {
                am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, (application.getPrefs().getUpdateInterval()) * 1000 * 60, mAlarmSender);
                UCLogger.i(TAG, "Background service interval time: " + (application.getPrefs().getUpdateInterval()) * 1000 * 60);
            }
            showNotificationIcon();
        }
    }

    /**
     * Unregister from the updating service
     */
    public void stopBackgroundService() {
        // Builds an equal PendingIntent, so cancel removes the alarm set by
        // startBackgroundService, then clears the three counter notifications.
        final Intent intent = new Intent(this, BackgroundService.class);
        PendingIntent mAlarmSender = PendingIntent.getService(this, 0, intent, 0);

        final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        am.cancel(mAlarmSender);
        NotificationHelper.clearNotification(
        		this,
        		new int[] {
        			R.string.info_new_directs,
        			R.string.info_new_mentions,
        			R.string.info_new_tweets
        		});
    }

    /**
     * Posts an ongoing status icon that can't be swiped away, under the info_new_tweets id, the
     * same id cancelNotifications clears. Tapping it reopens this activity with the forcerefresh
     * extra.
     */
    void showNotificationIcon() {
        if (application.getPrefs().isShow_notification_icon()) {
            final Intent intent = new Intent(this, GalvibexClient.class);
            intent.putExtra("forcerefresh", true);
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.icon_statusbar_i, null, System.currentTimeMillis());
            notification.setLatestEventInfo(this, getText(R.string.galvibex_service_label), null, contentIntent);
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            mNM.notify(R.string.info_new_tweets, notification);
        }
    }    
    /**
     * Clears the three counter notifications, or every notification when full notifications are
     * on, then re-posts the status icon if it is enabled.
     */
    public void cancelNotifications() {
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNM.cancel(R.string.info_new_directs);
        mNM.cancel(R.string.info_new_mentions);
        mNM.cancel(R.string.info_new_tweets);
        if(application.getPrefs().isEnableFullNotification()) {
            mNM.cancelAll();
        }
        showNotificationIcon();
    }

    /**
     * Adds a user column from either a parcelled User (EXTRA_USER) or a plain name
     * (EXTRA_USERNAME), and one of the two must be present. The menu entry is inserted only in the
     * EXTRA_USER case. Both cases save the item and append a pager page.
     */
    public void addUserToUberBar(final Intent intent) {
    	if(intent != null) {
    		String name = "", imageUrl = "";
    		UserMenuItem userItem = null;
    		if(intent.hasExtra("EXTRA_USER")) {
    			final User user = (User) intent.getParcelableExtra("EXTRA_USER");
    			UCLogger.i(TAG, "SCREEN_NAME1: " + ((user != null && user.screenName != null) ? user.screenName : ""));
    			userItem = new UserMenuItem(
    					new UserTimelineFragment(
    							this.account,
    							user.screenName), 
    					user);
    			// For example, with 20 menu entries the column goes in at index 11, nine entries
    			// from the end.
    			int position = mSlideMenuAdapter.getCount() - SLIDEMENU_BOTTOM_FIXED_COUNT;
                mSlideMenuAdapter.add(userItem, position);
                mSlideMenuAdapter.notifyDataSetChanged();
    			name = user.screenName;
    			imageUrl = user.getProfileImageUrl();
    		} else if(intent.hasExtra("EXTRA_USERNAME")) {
    			name = intent.getStringExtra("EXTRA_USERNAME");
    			if(name != null) {
    				UCLogger.i(TAG, "SCREEN_NAME2: " + name);
    				userItem = new UserMenuItem(new UserTimelineFragment(this.account, name), name);
    			}
    		}
		
    		userItem.setTitle(name);
    		userItem.setName(name);
    		userItem.setFixed(false);
    		userItem.setHidden(false);
    		userItem.setIconUrl(imageUrl);
    		// The id is the screen name's hash code, so the same name always yields the same id.
    		userItem.setId(name.hashCode());
    		
    		slideMenuSettings.addItem(userItem);
    		slideMenuSettings.save();
    		// add new pager item
    		MainScreenPager.MainPagerItem userFragmentItem = new MainScreenPager.MainPagerItem();
    		userFragmentItem.setItem(userItem);
    		userFragmentItem.setTitle(name);
    		// The new page goes at the end. Index getCount() is one past the last page, and
    		// ViewPager clamps it to the last page, so the added column is shown.
    		userFragmentItem.setPosition(getAdapter().getCount());
			getAdapter().addItem(userFragmentItem);
			getAdapter().notifyDataSetChanged();
	        TabPageIndicatorWithMarks indicator = (TabPageIndicatorWithMarks)findViewById(R.id.indicator);
	        indicator.notifyDataSetChanged();
		    viewPager.setCurrentItem(getAdapter().getCount());
        Toast.makeText(this, R.string.user_column_successfully_added, Toast.LENGTH_SHORT).show();
    	}
    }
    
	/**
	 * Removes the first stored list column whose URI matches EXTRA_LIST_URI, saves the settings,
	 * and rebuilds the menu and pager from storage. An unmatched URI changes nothing.
	 */
	public void removeListFromUberBar(final Intent intent) {
		if(intent != null) {
			String listUri = "";
			if(intent.hasExtra("EXTRA_LIST_URI")) {
				listUri = intent.getStringExtra("EXTRA_LIST_URI");
			}

			for(int i = 0; i < slideMenuSettings.getItemCount(); i++) {
				UberBarItem barItem = slideMenuSettings.getItem(i);
				// remove list
				if(UberBarItem.TYPE_LIST == barItem.getType() && ((ListMenuItem)barItem).getUri().equals(listUri)) {
					slideMenuSettings.removeItem(barItem);
					slideMenuSettings.save();
					mSlideMenuAdapter.clearAllItems();
					loadUberBarItemsFromDatabase(false);
					return;
				}
			}
		}
	}

	/**
	 * Inserts the list column one slot earlier than a user column would go, for example at index
	 * 10 of 20, then saves it and appends a page. The fragment's unique tag is the current time in
	 * milliseconds, whereas a reload tags list fragments with the URI.
	 */
	public void addListToUberBar(final Intent intent) {
		if(intent != null) {
			String listUri = "";
			if(intent.hasExtra("EXTRA_LIST_URI")) {
				listUri = intent.getStringExtra("EXTRA_LIST_URI");
			}

			ListMenuItem listItem = 
					new ListMenuItem(
							new SingleListFragment(this.account, listUri), 
							listUri);
			listItem.setTitle(listUri);
			listItem.setUri(listUri);
			listItem.setFixed(false);
			listItem.setHidden(false);
			// The id comes from the URI's hash code, the same way user columns derive theirs from
			// the name.
			listItem.setId(listUri.hashCode());
			listItem.getFragment().setUniqueTag(String.valueOf(System.currentTimeMillis()));
			listItem.setIcon(res.getDrawable(R.drawable.bar_white_lists));
			int position = mSlideMenuAdapter.getCount() - SLIDEMENU_BOTTOM_FIXED_COUNT - 1;
            mSlideMenuAdapter.add(listItem, position);
            mSlideMenuAdapter.notifyDataSetChanged();
			slideMenuSettings.addItem(listItem);
			slideMenuSettings.save();
    		// add new pager item
    		MainScreenPager.MainPagerItem listFragmentItem = new MainScreenPager.MainPagerItem();
    		listFragmentItem.setItem(listItem);
    		listFragmentItem.setTitle(listUri);
    		listFragmentItem.setPosition(getAdapter().getCount());
			getAdapter().addItem(listFragmentItem);
			getAdapter().notifyDataSetChanged();
	        TabPageIndicatorWithMarks indicator = (TabPageIndicatorWithMarks)findViewById(R.id.indicator);
	        indicator.notifyDataSetChanged();
		    viewPager.setCurrentItem(getAdapter().getCount());
		}
	}

    /**
     * Must run after setUpContentViewAndSlideInMenu, which creates mMenu. It binds the menu
     * adapter and takes the shared column settings from the application.
     */
    public void setupColumnsAndViewPager() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        mSlideMenuAdapter = new SlideMenuAdapter(this, application.getUberSocialTheme());
        mMenu.setAdapter(mSlideMenuAdapter);
        slideMenuSettings = application.getUberbarSettings();    
    }

    // Notify the user about problems
    public void showError(final String message, final View errorHolder) {
        // There are three cases: a null holder is only logged, the streaming bar defers to
        // handleStreamingHint, and any other holder is treated as a TextView.
        UCLogger.i(TAG, "Show error.");
        if (errorHolder == null) {
            UCLogger.i(TAG, "Error no error view component found");
        }else if (errorHolder.getId() == R.id.streaming_info_bar) {
            handleStreamingHint(errorHolder);
        } else {
            final TextView text = (TextView) errorHolder;
            text.setText(message);
            
            // An expired-token message is replaced with a localized text and followed by a dialog
            // that starts reauthentication under request code 999. The account's user name travels
            // as the intent action.
            if (message.contains("Could not authenticate with OAuth")) {
                text.setText(R.string.alert_authentication_failed);
                
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(GalvibexClient.this)
                        .setIcon(R.drawable.alerticon)
                        .setMessage("Authentication token expired. Please re-authenticate your Twitter account.")
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final Intent tokenActivity = new Intent(GalvibexClient.this, RequestTokenActivity.class);
                                tokenActivity.setAction(application.getCachedApi().getDefaultAccount().getUsername());
                                startActivityForResult(tokenActivity, 999);
                            }
                        })
                        .show();
                    }
                });
            } 
            // A ScaleAnimation from 0 to 1 on the y axis unfolds the bar over 500 ms. 5000 ms
            // later the reverse animation folds it, and the listener hides the bar when the
            // animation ends.
            errorHolder.setVisibility(View.VISIBLE);
                    final ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
                    animation.setDuration(500);
                    errorHolder.setAnimation(animation);
                    errorHolder.startAnimation(animation);

                    mHandler.postDelayed(new Runnable() { 
                        @Override
                        public void run() {
                            final ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
                            animation.setDuration(500);
                            errorHolder.setAnimation(animation);
                            errorHolder.startAnimation(animation);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    errorHolder.setVisibility(View.GONE);
                                }
                            });
                        }
                    }, 5000);
        }
    }

    /**
     * The hint is shown once per install. For example, 4 minutes after first start, 240,000 ms is
     * below the 600,000 ms limit, so the method returns without marking the hint as shown, and a
     * later broadcast can still display it.
     */
    private void handleStreamingHint(final View errorHolder) {
        if(!prefs.isStreamingHintShown()) {
            long firstStartup = prefs.getFirstStartupTimestamp();
            /* Don't show the hint right after install */
            if(System.currentTimeMillis() - firstStartup < STREAMING_HINT_FIRST_TIMEOUT ) {
                UCLogger.i(TAG, "App was just installed. Streaming hint will appear in 10 minutes after install");
                return;
            }
            errorHolder.setVisibility(View.VISIBLE);
            final ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
            animation.setDuration(500);
            errorHolder.setAnimation(animation);
            errorHolder.startAnimation(animation);
            errorHolder.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplication(), StreamingPreferences.class));
                    errorHolder.setVisibility(View.GONE);
                    errorHolder.clearAnimation();
                    
                }
            });
            
            // Marked as shown as soon as it appears, so it doesn't repeat even when the timer is
            // what dismisses it.
            prefs.setStreamingHintShown();
            
            mHandler.postDelayed(new Runnable() { 
                @Override
                public void run() {
                    // A tap has already hidden the bar, so no closing animation is needed.
                    if(errorHolder.getVisibility() == View.GONE) {
                        UCLogger.d(TAG, "No need for closing animation");
                        return;
                    }
                    final ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
                    animation.setDuration(500);
                    errorHolder.setAnimation(animation);
                    errorHolder.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            errorHolder.setVisibility(View.GONE);
                        }
                    });
                }
            }, 10000);
        }
    }

    /**
     * Resources captured in onCreate; addListToUberBar reads its list icon from here.
     */
    private Resources res;

    public void showSpinner(boolean show) {
        
    }


    /**
     * Returns the page last reported through onPageSelected, which is page 0 before any page
     * change.
     */
    public BaseUberSocialFragment getCurrentFragment() {
    	return (BaseUberSocialFragment) (getAdapter().getItem(currentPagerPosition));
    }

    /**
     * Posts the rating dialog to the main thread when the preference allows it, and records that
     * it was shown. Yes opens the store page for the package name of this class.
     */
    private void checkShowRateTwidroyd() {
        if (application.getPrefs().canShowRateTwidroydDialog()) {
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        Dialog d = new AlertDialog.Builder(GalvibexClient.this)
                        .setIcon(R.drawable.appicon_ut)
                        .setTitle(R.string.dialog_title_rate).setMessage(R.string.dialog_text_rate)
            
                        .setPositiveButton(R.string.dialog_button_rate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                FlurryLogging.trackEvent(
                                        "rate-app",
                                        FlurryLogging.asMap("Answer", "Yes"));
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                        + GalvibexClient.class.getPackage().getName().toString()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                }})
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                FlurryLogging.trackEvent(
                                        "rate-app",
                                        FlurryLogging.asMap("Answer", "No"));
                                }}).create();

                d.show();
                application.getPrefs().setRateTwidroydWindowShow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });
        }
    }
    
    private void checkShowRecommendTwidroyd() {
    }
        
    /**
     * Shows the intro box once. Tapping it records that it was seen and opens the menu; toggleMenu
     * does the same bookkeeping.
     */
    private void showSlideInMenuIntroduction() {
        if(!application.getPrefs().isSlideInMenuIntroShown()) {
            if (findViewById(R.id.hover_info_box)!= null) {
                findViewById(R.id.hover_info_box).setVisibility(View.VISIBLE);
                findViewById(R.id.hover_info_box).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        findViewById(R.id.hover_info_box).setVisibility(View.GONE);
                        application.getPrefs().setSlideInMenuIntroShown();
                        mSlideMenu.showMenu(application);
                        
                    }
                });
            }
        }
    }
    
    //**************************************BILLING CODE******************************************///
    // The helper object
    private BillingService mBillingService;

    // Used for billing
    private UberPurchaseObserver mPurchaseObserver;
    
    
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    /**
     * Dialog ids passed to onCreateDialog; they only need to differ from one another.
     */
    private static final int DIALOG_GOTO_MARKET = 1196381263; 
    private static final int DIALOG_RETRY = 1380275282;

    /**
     * Restores past purchases only until one restore succeeds, which onRestoreTransactionsResponse
     * records.
     */
    private void restoreTransactions() {
        UCLogger.i("GalvibexClient", ":restoreTransactions");
        boolean initialized = prefs.getBillingInitialized();
        if (!initialized) {
             mBillingService.restoreTransactions();
        }
    }

    /**
     * Called by the tab indicator through TabIndicatorSrollUpListener. The timelines listen for
     * the local jump-to-top broadcast.
     */
    @Override
    public void scrollToTop() {
        UCLogger.d(TAG, "Sending scrollToTop broadcast");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("timelines.jumptotop"));
    }

    /**
     * Premium users, or a missing preference object, get the ad holder hidden. Otherwise the
     * targeting data is collected in adViewLoadAdMarvel.
     */
    protected void loadAdvertismentUnit() {
        if (prefs == null || prefs.isEnablePremium() || (findViewById(R.id.adholder) == null)) {
            findViewById(R.id.adholder).setVisibility(View.GONE);
        } else {
            final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (findViewById(R.id.adholder) != null) {
                adViewLoadAdMarvel(display);
            }
        }
    }

    public void removeAdview(FrameLayout f) {
        f.removeAllViews();


    }
    
    /**
     * Adds a 37 dp close button converted to pixels with rounding: a density of 2.0 gives 74.5,
     * which is cast to 74. Tapping the button hides the whole holder.
     */
    public void adCloseButton(final FrameLayout f) {
        LayoutInflater inflater = LayoutInflater.from(this);
        int IMAGE_SIZE = (int)(37 * getResources().getDisplayMetrics().density + 0.5f);
        View v = inflater.inflate(R.layout.adunit_close, null);
        f.addView(v,new ViewGroup.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
        v.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
        f.setVisibility(View.GONE);
                
            }
        });
        
    }

    private void advertismentOnStart() {
        UCLogger.d(TAG, "Advertisment start");
        if(!prefs.isEnablePremium()) {
        }
    }

    private void advertismentOnStop() {
        UCLogger.d(TAG, "Advertisment stop");
        if(!prefs.isEnablePremium() ) {
        } 
    }
    
    HashMap<String,Object> advertismentTargetParams;
    /**
     * Fills GEOLOCATION as latitude,longitude and LOCATION_OBJECT from the current location,
     * falling back to the last stored one. With acquirelocation set and no current fix, a
     * network-provider lookup stores the next fix for later calls and stops itself on every
     * outcome. advertismentTargetParams must already exist when this runs.
     */
    private void getLocationForAdvertismentTargeting(boolean acquirelocation){
        final Location loc = LocationHelper.getLocation(this);
        if(loc != null)
        {
            advertismentTargetParams.put("GEOLOCATION", loc.getLatitude() + "," + loc.getLongitude());
            advertismentTargetParams.put("LOCATION_OBJECT", loc);
        }
        else {
            final Location lst_loc = this.prefs.getLastLocation();
            if(lst_loc != null) {
                advertismentTargetParams.put("GEOLOCATION", lst_loc.getLatitude() + "," + lst_loc.getLongitude());
                try {
                    advertismentTargetParams.put("LOCATION_OBJECT", lst_loc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (acquirelocation) {
            new GPSUpdateTask(this,LocationManager.NETWORK_PROVIDER, new GPSUpdateTask.OnLocationFixListener() {

                @Override
                public void onApproxLocationFix(GPSUpdateTask locationService, Address addressPacket) {
                    locationService.stopService();
                }

                @Override
                public void onLocationFix(GPSUpdateTask locationService, Address addressPacket) {
                    prefs.setLastLocation(addressPacket);
                    locationService.stopService();
                }
                @Override
                public void onLocationFailed(GPSUpdateTask locationService,
                        CharSequence message) {
                    locationService.stopService();
                    
                }

            });
            }  

        }
    }

    /**
     * Collects targeting data in advertismentTargetParams: demographics, location, account,
     * display width, theme, postal code, network type and language. If the demographics call
     * throws VerifyError, an empty map is used and the location step is skipped. The ad holder is
     * emptied at the end.
     */
    public void adViewLoadAdMarvel(Display display) {

        try  {
            // The selected theme name has its package prefix stripped before it is passed along.
            advertismentTargetParams = UberSocialCheckInService.getDemograpicsData(getApplicationContext(),application.getPrefs().getSelectedTheme().replace("com.ubersocial.theme.", ""));
            getLocationForAdvertismentTargeting(true);
        } catch (VerifyError e) {
            advertismentTargetParams = new HashMap<String,Object>();
        }
        advertismentTargetParams.put("USER_ID", String.valueOf(application.getCachedApi().getDefaultAccount().getUser_id()));
        advertismentTargetParams.put("USER", "twitter/"+application.getCachedApi().getDefaultAccount().getUsername());
        advertismentTargetParams.put("WIDTH",String.valueOf(display.getWidth())); 
        advertismentTargetParams.put("USER_NAME",String.valueOf(application.getCachedApi().getDefaultAccount().getUsername()));
        advertismentTargetParams.put("THEME", UberSocialTheme.getThemeName(application.getPrefs().getSelectedTheme()));
        advertismentTargetParams.put("POSTAL_CODE",prefs.getPostalCode());
        advertismentTargetParams.put("UBERAPI", "false"); 
            
        // from Network type
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                // NT is 2 on Wi-Fi, and 1 on any other network or when none is active.
                advertismentTargetParams.put("NT",String.valueOf(ni.getType() == ConnectivityManager.TYPE_WIFI ? "2":"1"));
            } else {
                advertismentTargetParams.put("NT","1");
            }
        } else {
            advertismentTargetParams.put("NT","1");
        }

        // from Language

        int languageParam = 1; // English=1, French=2, Italian=3, German=4, Spanish=5, Portuguese=6, Chinese=7, Japanese=8, Arabic=9
        
        Locale currentLocale = Locale.getDefault();
        
        // Only the language part of the default locale is compared; unmatched languages keep the
        // default value of 1.
        if (currentLocale.getLanguage().equalsIgnoreCase("en"))
            languageParam = 1;
        else if (currentLocale.getLanguage().equalsIgnoreCase("fr"))
            languageParam = 2;
        else if (currentLocale.getLanguage().equalsIgnoreCase("it"))
            languageParam = 3;
        else if (currentLocale.getLanguage().equalsIgnoreCase("de"))
            languageParam = 4;
        else if (currentLocale.getLanguage().equalsIgnoreCase("es"))
            languageParam = 5;
        else if (currentLocale.getLanguage().equalsIgnoreCase("pt"))
            languageParam = 6;
        else if (currentLocale.getLanguage().equalsIgnoreCase("zh"))
            languageParam = 7;
        else if (currentLocale.getLanguage().equalsIgnoreCase("ja"))
            languageParam = 8;
        else if (currentLocale.getLanguage().equalsIgnoreCase("ar"))
            languageParam = 9;

        advertismentTargetParams.put("DPARAM26", languageParam);

        final FrameLayout f = (FrameLayout) findViewById(R.id.adholder);
        removeAdview(f);
    }

    /**
     * Matches the exact Build.MODEL string. It is used to hide the camera action and to pick the
     * generic content picker.
     */
    private boolean isKindleFire() {
        return "Kindle Fire".equals(Build.MODEL);
    }

    private void scheduleTimeThread() {
    
    }
    
    /**
     * Starts work that onStop undoes: the analytics session and the BroadcastHelper receiver. If
     * the two-column preference changed while the screen is horizontal, the activity is rebuilt.
     */
    @Override
    protected void onStart() {
        super.onStart();

        checkMobileView();
        FlurryLogging.startSession(this, UberSocialCustomization.FLURRY_APP_KEY);
        FlurryLogging.startSession(this, UberSocialCustomization.FLURRY_APP_KEY);
       
        if(mLastEnableLinkExplorer != application.getPrefs().isEnableLinkExplorer() && DeviceHelper.isOrientationHorizontal(this)) {
            if(UberSocialCustomization.SDK_COMPAT_VERSION >= 11) {
                recreate();
            } else {
                finish();
                startActivity(new Intent(this, GalvibexClient.class));
            }
        } else {
            // Otherwise, any fragment other than the placeholder is removed from the detail pane.
            final Fragment viewer = getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
            if (!(viewer instanceof PlaceHolderFragment) && viewer != null) {
                getSupportFragmentManager().beginTransaction().remove(viewer).commit();
            }
        }

        BroadcastHelper.registerReceiver(
        		this,
        		receiver,
        		new String[] {
        			"com.ubersocial.networkerror",
        			"com.ubersocial.info",
        			"com.solronex.wax.action.chime_posted",
        			"com.solronex.wax.action.chime_hidden",
        			"broadcast.show.streaming.hint"
        		});
        
        // Shows the what's-new dialog until its preference records that it was seen.
        if(! prefs.isWhatsNewDialogShown())
        {
            CrashAvoidanceHelper.showDialog(this, DIALOG_WHATS_NEW);
        }
        // Follows the configured account once; the task clears isDoFollow when it finishes.
        if(application.getCachedApi().getAccount() != null && application.getCachedApi().getAccount().has_credentials() && application.getPrefs().isDoFollow()) {
            new FollowUberSocialTwitterAccount().execute();
        }
        
        // Registered again on every start.
        ResponseHandler.register(mPurchaseObserver);
    }

    /**
     * Checks the application status in the background, only when the web view preference is on and
     * the timestamp preference allows it. Whenever the web view preference is on afterwards, this
     * activity is replaced by MobileViewActivity.
     */
    private void checkMobileView() {
        checkStatusAsync = new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (prefs.isWebViewEnabled() && prefs.isOkayToCheckStatus()) {
                    prefs.setCheckStatusTimestamp();
                    UberCoreAPI.checkApplicationStatusIsError(GalvibexClient.this);
                   
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if(prefs.isWebViewEnabled()) {                
                    GalvibexClient.this.finish();
                    startActivity(new Intent(GalvibexClient.this, MobileViewActivity.class));
                }
            }
        };
        checkStatusAsync.execute();
    }
    
    static final int DIALOG_ATTACHED_PROTECTED_PHOTO = 692;
   

    private final static int DIALOG_WHATS_NEW = 121212;
    private final static int DIALOG_RECOMMEND_TWIDROYD = 121214;

    private class UberPurchaseObserver extends PurchaseObserver {
        
        public UberPurchaseObserver(Handler handler) {
            super(GalvibexClient.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported, String type) {
          // A null type together with confirmed support triggers the restore.
          if (type == null && supported) {
              restoreTransactions();
          }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
                String developerPayload) {
            UCLogger.i("GalvibexClient","purchasedItem [Billing]: "+itemId);
            // Only the pro item changes state. Premium follows whether the state is PURCHASED, the
            // ad holder is emptied, and the buy entry is removed from the menu.
            if ( itemId.equals("ubersocial.pro") ) {
                prefs.setEnablePremium((purchaseState == Consts.PurchaseState.PURCHASED) ? true : false);
                                    FrameLayout f = (FrameLayout)GalvibexClient.this.findViewById(R.id.adholder);
                                    removeAdview(f);
                                    mSlideMenuAdapter.removeItemByKey(MainMenuItems.BUY_PRO.ordinal());
                                
          }
        
    }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            // A cancelled purchase request turns premium off.
            if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                prefs.setEnablePremium(false);
             }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            // Only an OK response marks billing as initialized, so restoreTransactions tries again
            // after any other result.
            prefs.setBillingInitialized((responseCode == Consts.ResponseCode.RESULT_OK)? true : false);
            
        }
    }

    /**
     * Builds the dialogs requested by id; unknown ids fall through to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_WHATS_NEW:
                dialog = DialogFactory.createWhatsNewPopUp(this, prefs);
                break;
            case DIALOG_RECOMMEND_TWIDROYD: {
                dialog = DialogFactory.createRecommendationPopUp(this, application);
                break;
            }
            case DIALOG_ATTACHED_PROTECTED_PHOTO: {
                // The checkbox starts checked. Unchecking it turns the protected-account warning
                // off for future photos, and checking it again turns it back on.
                CheckBox checkBoxPhotox = new CheckBox(this);
                checkBoxPhotox.setText(this.getText(R.string.post_to_protected_account_show_message_in_future));
                checkBoxPhotox.setTextColor(Color.GRAY);
                checkBoxPhotox.setChecked(true);
                checkBoxPhotox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                         application.getPrefs().setDisableProtectAccountPrivacyWarning(!checked);
                    }
                });
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(R.string.post_to_protected_account_warning_message)
                        .setTitle(R.string.post_to_protected_account_warning_title)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startPluginChooser(".photo");
                            }

                        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                            }

                        })

                        .setView(checkBoxPhotox).create();

                break;
            }
            
            // Any dismissal, through either button, finishes the activity, so the unlicensed flow
            // ends on this dialog.
            case DIALOG_GOTO_MARKET: {
                dialog = DialogFactory.createUnlicensedDialog(this, 
                                R.string.dialog_license_market_message,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lantator"));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
               break;
            }
            
            // Retry reruns the stored license check when there is one.
            case DIALOG_RETRY: {
                dialog = DialogFactory.createLicenseRetryDialog(this, 
                                R.string.dialog_license_retry_message,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if(mLicenseCheckerData != null) {
                                            LicenseHelper.retry(mLicenseCheckerData);
                                        }
                                    }
                                }, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                break;
            }
                
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
 
    void startPluginChooser(final String type) {
        final Intent sendIntent;
        if (this.isKindleFire()) {
            /* Kindle Fire uses the generic content picker */
            sendIntent = new Intent(Intent.ACTION_GET_CONTENT);
        } else if (type != null && type.contains("photo")) {
            sendIntent = new Intent(this, PluginTakePhoto.class);
        } else {
            sendIntent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        if (this.isKindleFire()) {
            if(type.contains("photo")) {
                sendIntent.setType("image/*");
            } else {
                sendIntent.setType("video/*");
            }
        } else {
            sendIntent.setType("application/ubersocial-plugin.get" + type);
        }
        startActivityForResult(sendIntent, GalvibexClient.ACTIVITY_PLUGIN_GET);
    }
    
    /**
     * Saves the spinner choice before stopping, ends the analytics session, and drops the receiver
     * registered in onStart. After exitApplication, isExit makes this the point where the process
     * ends.
     */
    @Override
    protected void onStop() {
    	accountSpinner.saveSelectionToPersistenceStorage();
        super.onStop();
        FlurryLogging.endSession(this);
        BroadcastHelper.unregisterReceiver(this, receiver);
        if (isExit) {
            System.exit(0);
        }
        }
    
    /**
     * The given text takes precedence over the resource id. The dialog is built on the UI thread,
     * so the method can be called from a worker thread.
     */
    @Override
    public void showErrorDialog(final int popupTitle_resource_id, final int popupMessage_resource_id, final String popupMessage_text) {
        final String messageToShow;
        String msg;
        if (popupMessage_text == null) {
            msg = this.getTxt(popupMessage_resource_id).toString();
        } else {
            msg = popupMessage_text;
        }
        messageToShow = msg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    DialogFactory.createErrorDialog(GalvibexClient.this, messageToShow, getTxt(popupTitle_resource_id).toString()).show();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    @Override
    public void showModalLoadingDialog(int resource_id, String text) {
    }

    @Override
    public void showLoadingBar(int resource_id, String text) {
        this.showSpinner(true);
    }

    @Override
    public void updateLoadingBarProgress(int value) {
        UCLogger.i(TAG, "Progress " + value);
    }

    @Override
    public void hideModalLoadingDialog() {
    }

    @Override
    public void redrawTimeline() {
    }

    @Override
    public void updateTimeline() {
    }

    @Override
    public void hideLoadingBar() {
        this.showSpinner(false);
    }
    
    /**
     * Posts the toast to the UI thread; a null text means the resource id is shown instead.
     */
    @Override
    public void showMessage(final int resource_id, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (text == null) {
                    Toast.makeText(GalvibexClient.this, resource_id, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(GalvibexClient.this, text, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public CharSequence getTxt(final int id) {
        return this.getText(id);
    }

    @Override
    public AccountSpinner getAccountSpinner() {
        return this.accountSpinner;
    }
    
    /**
     * Follows the configured account in the background. Errors are logged, and onPostExecute
     * clears the follow preference either way, so the attempt happens once.
     */
    private class FollowUberSocialTwitterAccount extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                application.getCachedApi().getTwitterApi().befriend(UberSocialCustomization.GALVIBEX_TWITTER_NAME);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    UCLogger.i(TAG, "GeneralException");
                }
            }
           
            return null;
        }
        
        @Override
        protected void onPostExecute(final String result) {
            application.getPrefs().setDoFollow(false);
         }
    }

    /**
     * Lets timeline fragments select an account in the spinner by its account id.
     */
    @Override
    public void setAccount(int id) {
       accountSpinner.setAccountByAccountId(id);
    }
}
