/*
 * Runs the compose screen where a user writes a status update and posts it, optionally with photos
 * or a video, a location, and copies sent to Facebook, a chat status and e-mail. Text and
 * attachments arrive from the editor, the launching intent, a picker's result or a draft saved in
 * shared preferences. Each attachment becomes a MediaModel, shown as a tagged thumbnail in
 * attachmentsHolder. doSendTweet hands unsent attachments to MediaSenderThread, which picks a
 * PhotoProvider per item, and then calls sendTweet; sendTweet checks prefixes, links and length
 * and posts on a worker thread. The two sides share state through fields such as attachedMedia,
 * photoapi, is_sending, uploaded_photo_url and photosToDelete, and results reach the views through
 * mHandler posts. Leaving the screen saves or clears the draft, deletes remote copies of photos
 * that were uploaded but never posted, and removes local preview and temp files.
 */
package com.lantator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.UberSocialApplication;
import com.lantator.UberSocialCustomization;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.dialog.AttachedMediaDialog;
import com.lantator.dialog.AutoCompleteDialog;
import com.lantator.dialog.AutocompleteHashtagsDialog;
import com.lantator.dialog.InsertSymbolDialog;
import com.lantator.helper.ActivityHelper;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.FilterHelper;
import com.lantator.helper.ImagePreviewHelper;
import com.lantator.helper.PreviewImageHelper;
import com.lantator.helper.ThemeHelper;
import com.lantator.helper.ThumbnailUtilsHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UIHelper;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.misc.MailSender;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.HttpTransport;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.UberCoreAPI;
import com.lantator.net.api.facebook.AsyncRequestListener;
import com.lantator.net.api.facebook.FacebookSession;
import com.lantator.net.api.image.NativeImage;
import com.lantator.net.api.image.PhotoProvider;
import com.lantator.net.api.image.PlixiService;
import com.lantator.net.api.image.Twitgoo;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.api.video.YFrogVideo;
import com.lantator.net.legacytasks.GPSUpdateTask;
import com.lantator.net.legacytasks.GPSUpdateTask.OnLocationFixListener;
import com.lantator.net.legacytasks.GTalkPush;
import com.lantator.net.legacytasks.ShortenLinks;
import com.lantator.net.legacytasks.ShortenLinks.OnShortenLinksCompleteListener;
import com.lantator.net.legacytasks.ShortenLinks.ShortenLinksTask;
import com.lantator.net.legacytasks.ShortenLinks.ShortenTweetParams;
import com.lantator.net.legacytasks.TweetShortenerAPI;
import com.lantator.net.legacytasks.TweetShortenerAPI.TweetShortenListener;
import com.lantator.net.legacytasks.TweetShortenerAPI.TweetShortenTask;
import com.lantator.net.legacytasks.TwitlongerApi;
import com.lantator.net.legacytasks.TwitlongerApi.TwitLongerErrorDialog;
import com.lantator.net.legacytasks.base.IUIInteractionListener;
import com.lantator.net.tasks.GetUserAsyncTask;
import com.lantator.ui.ImageCache;
import com.lantator.ui.MyLinkify;
import com.lantator.ui.themes.ApkTheme;
import com.lantator.ui.themes.UberSocialTheme;
import com.lantator.ui.widgets.AccountSpinner;
import com.lantator.ui.widgets.MyEditText;
import com.lantator.ui.widgets.MyEditText.OnATButtonListener;
import com.lantator.ui.widgets.MyEditText.OnHashButtonListener;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single activity that owns the whole compose flow: editor, attachments, upload tasks, posting,
 * location and draft persistence all live here and share the instance fields below.
 */
public class SendTweet extends SherlockActivity {
    static final String TAG = "com.lantator.SendTweet";
    /**
     * Dialog ids passed to CrashAvoidanceHelper.showDialog and resolved in onCreateDialog. Each
     * value must stay unique among these constants. An id that has no case in onCreateDialog makes
     * it return null.
     */
    static final int DIALOG_ERROR = 1;
    static final int DIALOG_PHOTO_PROGRESS = 2;
    static final int DIALOG_PHOTROID_ERROR = 3;
    static final int DIALOG_SETUP_ERROR = 5;
    static final int AUTO_COMPLETE_HASHTAG_DIALOG = 396;
    static final int DIALOG_SENT_CONFIRMATION = 392;
    static final int DIALOG_SHORTEN_LINKS = 391;
    static final int DIALOG_CANT_SHORTEN_TWEET = 401;
    static final int DIALOG_SHORT_WITH_TWITLONGER = 390;
    static final int DIALOG_ERROR_SENDING = 375;
    static final int DIALOG_AUTOCOMPLETE_REPLY = 372;
    static final int DIALOG_ATTACHED_PROTECTED_VIDEO = 691;
    static final int DIALOG_ATTACHED_PROTECTED_PHOTO = 692;
    static final int DIALOG_ONLY_ONE_PHOTO = 402;
    static final int DIALOG_FACEBOOK_POSTING_NOT_ALLOWED_FOR_PROTECTED_ACCOUNTS = 399;
    public static final int DIALOG_UPLOAD_CAPTION_AND_ACCOUNT = 379;
    private static final int DIALOG_REDIRECT_DM = 398;
    static final int DIALOG_REMOVE_MEDIA = 400;
    private static final int DIALOG_GOTO_MARKET = 1196381263;
    private static final int DIALOG_RETRY = 1380275282;
    /**
     * Menu item ids for inserting a hashtag or a user. They share one id space with the MENU_
     * constants declared near onCreateOptionsMenu, whose values 2 to 5 and 10 don't collide with 6
     * and 7.
     */
    private static final int INSERT_HASHTAG = 6;
    private static final int INSERT_USER = 7;
    /**
     * Message read by several alert dialogs in onCreateDialog. Callers set it right before showing
     * an error dialog; the send worker thread also writes it before posting the dialog to the UI
     * thread.
     */
    String popupMessage = "Twitter connection failed";
    /**
     * Upper bound of the upload progress scale. The handler in onCreate forwards only values below
     * it, and the photo progress dialog uses it as its maximum.
     */
    int MAX_PROGRESS = 100;
    int mProgress = 0;
    boolean isKeyBoardOpen = false;
    String customDialogTitle;
    private UberSocialApplication application;
    MyEditText textMessage;
    TextView mCharCounterView;
    UberSocialPreferences prefs;
    Intent intent;
    protected UberSocialTheme theme;
    /**
     * Last media location handled. The share-intent path, setHasPhoto and getMediaFileName all
     * overwrite it, so its value depends on which of them ran last.
     */
    String photoFilename;
    /**
     * Place id taken from a picker result; 0 means none. The native upload path in sendTweet
     * passes it only when it is above 0, and every location fix resets it to 0.
     */
    long current_place_id = 0;
    /**
     * Message id returned by the tweet shortener. After a successful post the worker links it to
     * the new tweet's id and then clears it back to null.
     */
    public String twitlonger_id = null;
    CheckBox facebookButton;
    AlertDialog removeMediaDialog;
    MenuItem mCharsCounter;
    /**
     * Attachments in the order they were added. Each entry also owns one thumbnail ImageView in
     * attachmentsHolder whose tag is the same MediaModel, so adding and removing must update both.
     */
    private ArrayList<MediaModel> attachedMedia = new ArrayList<MediaModel>();
    private LinearLayout attachmentsHolder;
    private ProgressBar mediaUploadProgress;
    /**
     * Source paths already attached; addPathToAttached uses it to warn when the same file is
     * attached a second time, and deleteAttachment removes a path again.
     */
    private ArrayList<String> filePaths = new ArrayList<String>();
    /**
     * Set before the media picker opens, so the onStop caused by leaving for the picker skips
     * removeUploadedImages. onStop resets it after one use.
     */
    private boolean mSkipRemoveForUploadedImages;
    long timer = 0;
    /**
     * True while GetImagePreviewAsyncTask is building a preview; set in its onPreExecute and
     * cleared in its onPostExecute, both on the UI thread.
     */
    private boolean mIsBusy = false;
    private AttachedMediaDialog mAttachmentsDialog;
    /**
     * Read by onActivityResult for ACTIVITY_GET_PICTURE; when it is null there, toString throws,
     * the catch returns, and the result is ignored.
     */
    private Uri mPhotoVideoUri;

    private void setAttachmentsDialog(AttachedMediaDialog dialog) {
        mAttachmentsDialog = dialog;
    }

    private AttachedMediaDialog getAttachmentsDialog() {
        return mAttachmentsDialog;
    }

    private boolean isBusy() {
        return mIsBusy;
    }

    private void setBusy(boolean isBusy) {
        mIsBusy = isBusy;
    }

    private void logTimer(String label) {
    }

    public static final String EXTRA_TEXT = "android.intent.extra.TEXT";
    public static final String EXTRA_TWIDROYD_DESCRIPTION = "twidroyd_display_message";
    public static final String EXTRA_DISABLE_ATTACH_BUTTONS = "twidroyd_disable_attach_buttons";
    public static final String EXTRA_REPLY_STATUS_ID = "EXTRA_REPLY_STATUS_ID";
    public static final String EXTRA_PLACE_ID = "EXTRA_PLACE_ID";
    public static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
    /**
     * Meaningful only when hasReplyId is true; it then selects sendReply over sendTweet and
     * becomes the reply id for deferred sends. The native upload path passes it in every case, 0
     * when no reply id came in.
     */
    private long inReplyToStatusId;
    private boolean hasReplyId = false;
    /**
     * When true, posts carry current_latitude and current_longitude. It is set by location fixes,
     * picker results with coordinates or a place id, and restored drafts.
     */
    boolean postLocation = false;
    /**
     * Set from the GPS preference when the saved draft has no location entry; lazyLoadingStuff
     * clears it right before clicking the location button, so it triggers at most once.
     */
    boolean performLocationAcquiring = false;
    private boolean is_sending = false; // true while a status update is being sent
    /**
     * Current upload task. uploadImage and uploadAllMedia replace it only when it is null or
     * FINISHED, so at most one of theirs runs at a time.
     */
    private MediaSenderThread mediaSenderThread;
    /**
     * Reset to true at the start of each send. It is cleared for duplicate and authentication
     * failures or an app status error, and deferIfRecoverable reads it to decide whether the text
     * is queued.
     */
    private boolean recoverable_error = true;

    /**
     * Location string of the media most recently picked or shared in, taken from the intent's
     * stream or the picker's returned URI.
     */
    public String activity_result_upload_image_path;

    /**
     * Request codes for startActivityForResult; onActivityResult compares against them, and any
     * code other than ACTIVITY_GET_PICTURE ends in the Facebook callback branch.
     */
    public static final int ACTIVITY_YOUTUBE_RESULT = 17881;
    public static final int ACTIVIYT_SENDTWEEET_RESULT = 765;
    public static final int ACTIVITY_GET_PICTURE = 7;
    public static final int ACTIVITY_SELECT_PICTURE = 8;
    /**
     * Location button icons. They start from the default drawables and are replaced by an
     * ApkTheme's own icons in handleColorTheming.
     */
    private Drawable gpsOff;
    private Drawable gpsOn;

    /**
     * Shared-preference keys of the saved draft. saveInstanceState writes all four,
     * resetInstanceState removes all four, and restoreInstanceState reads each one only when it is
     * present.
     */
    private static final String ACCOUNT_ID_PREF = "accountId";
    private static final String MESSAGE_PREF = "textMessage";
    private static final String LOCATION_PREF = "postLocation";
    private static final String FACEBOOK_PREF = "facebookEnabled";

    /**
     * Created in onCreate on the main thread, so everything posted to it runs there. Worker
     * threads and upload tasks use it to touch views, and providers send progress through it.
     */
    public Handler mHandler;
    /**
     * Created by the DIALOG_PHOTO_PROGRESS case of onCreateDialog and null until then, which is
     * why almost every use checks it first.
     */
    ProgressDialog mProgressDialog;
    /**
     * Progress dialog for copying picked content into a local file; showImageDownloadDialog
     * creates it and GetBitmapFileTask updates it.
     */
    ProgressDialog mImageDownloadDialog;
    TextView statusIndicator;
    ProgressBar actvitySpinner;
    private ImageButton mapbtn;
    private TextView gpsLabel;
    protected AccountSpinner mAccountSpinnerView;

    /**
     * Adapter given to legacy tasks so they can report errors and loading state to this screen;
     * built in setupUIInteractionListener.
     */
    IUIInteractionListener uiInteractionListener;
    /**
     * URL of the last completed upload, written by the listener's completion callback and by
     * MediaSenderThread. After a successful upload run it is queued in photosToDelete.
     */
    String uploaded_photo_url;
    /**
     * Upload provider chosen per attachment by MediaSenderThread; null until the first run.
     * Several checks treat a NativeImage provider as the case where the photo is posted together
     * with the tweet instead of linked by URL.
     */
    PhotoProvider photoapi;

    /**
     * One upload callback object shared by every provider. It drives both the inline progress bar
     * and the progress dialog, and it ends the video wait loop in MediaSenderThread.
     */
    final PhotoProvider.OnPhotoUploadListener listener = new PhotoProvider.OnPhotoUploadListener() {
        public void onProgress(int progress) {
            UCLogger.i(TAG, "Upload progress: " + progress);
            mediaUploadProgress.setProgress(progress);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.setProgress(progress);
            }
            // At 100 the progress dialog can no longer be cancelled; its cancel button in
            // onCreateDialog already only acts below 99.
            if (progress == 100) {
                mProgressDialog.setCancelable(false);
            }
        }

        @Override
        public void onPhotoUploadComplete(String url) {
            // Storing the URL and clearing runWhileVideoDownloads releases MediaSenderThread,
            // which polls that flag every 500 ms after a video upload call returns.
            uploaded_photo_url = url;
            if (mediaSenderThread != null) {
                mediaSenderThread.runWhileVideoDownloads = false;
            }
        }

        @Override
        public void onError(String url, Exception e) {
            // Stops the send and the upload before closing the dialog. A null exception, as
            // MediaSenderThread passes for a plain failed result, ends quietly without the error
            // dialog.
            is_sending = false;
            cancelMediaUpload();
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (e != null) {
                showDialog(DIALOG_ERROR_SENDING);
            }
        }
    };

    /**
     * Spans that markOversizedTweetRed applies to the characters after position 140: red
     * foreground and bold.
     */
    final ForegroundColorSpan appWidgfetforegroundColor = new ForegroundColorSpan(0xFFFF0000);
    final StyleSpan appWidgetBoldStyle = new StyleSpan(Typeface.BOLD);

    /**
     * Coordinates for the post, filled by location fixes or a picker result; they are only sent
     * when postLocation is true.
     */
    double current_latitude;
    double current_longitude;
    /**
     * URLs of photos uploaded to a remote provider but not yet posted. removeUploadedImages
     * deletes each one, and a successful post clears the list first so posted photos stay online.
     */
    List<String> photosToDelete = new ArrayList<String>();
    /**
     * Local files made only for upload, such as filtered copies. ThumbnailCacheExpireAsyncTask
     * deletes each of them when the activity is destroyed.
     */
    List<String> mTempFilesList = new ArrayList<String>();
    /**
     * True while MediaSenderThread works on an unsent attachment. doSendTweet then reuses the
     * running task instead of starting a second one, and cancelMediaUpload clears it.
     */
    boolean isProcessingMedia = false;
    Location currentLocation = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        // Order matters below: assignLayoutVariables binds textMessage before lazyLoadingStuff
        // reads and fills it, and mHandler is created before any upload callback can post to it.
        timer = System.currentTimeMillis();
        
        UCLogger.d(TAG, "onCreate...");

        application = UberSocialApplication.getApp(this);
      
        UCLogger.d(TAG, "application...");
        theme = application.getUberSocialTheme();
        super.onCreate(icicle);
      
        UCLogger.d(TAG, "super.onCreate...");
        intent = getIntent();
      
        prefs = new UberSocialPreferences(this);
        UCLogger.d(TAG, "UberSocialPreferences...");

        // Plays the sound theme's open sound once per creation of the screen.
        application.getSoundThemePlayer().playOpenSendTweet();

        setContentView(R.layout.main_compose_screen);

        logTimer("setContentView");

        mAccountSpinnerView = new AccountSpinner(this);
        // Keeps the shared API wrapper signed in as whichever account is now selected. It reads
        // getSelectedAccount rather than the callback argument, and skips the update when any link
        // in the chain is null.
        mAccountSpinnerView.setAccountChangeListener(new AccountSpinner.OnAccountChangeListener() {

            @Override
            public void onAccountChanged(TwitterAccount account) {
                TwitterAccount accountInner = getSelectedAccount();
                if (accountInner != null && application != null) {
                    TwitterApiPlus apiPlus = application.getCachedApi();
                    if (apiPlus != null) {
                        TwitterApiWrapper apiWrapper = apiPlus.getTwitterApi();
                        if (apiWrapper != null) {
                            apiWrapper.setAccount(accountInner);
                        }
                    }
                }
            }
        });
        // The spinner background follows the button set: a "bright" set gets the dark holo
        // background, any other value the light one.
        if (prefs.getThemeButtonset().equals("bright")) {
            mAccountSpinnerView.setBackgroundResource(R.drawable.sherlock_spinner_bg_holo_dark);
        } else {
            mAccountSpinnerView.setBackgroundResource(R.drawable.sherlock_spinner_bg_holo_light);
        }

        
        logTimer("mAccountSpinnerView");
        
        // Brings back the account chosen in an earlier session before intent extras or a restored
        // draft may override it.
        mAccountSpinnerView.restoreSelectionFromPersistenceStorage();
        mCharCounterView = (TextView) findViewById(R.id.counter_label);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        logTimer("action bar done");
        
        // The upload listener needs a context; the application context is used so it doesn't hold
        // this activity.
        listener.setContext(getApplicationContext());
    	
        // Upload code reports progress as msg.what. The handler stores it in mProgress and
        // forwards only values below MAX_PROGRESS, so a message with what = 100 updates mProgress
        // but not the bars.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mProgress = msg.what;
                try {
                    if (mProgress < MAX_PROGRESS) {
                        listener.onProgress(mProgress);
                    }
                } catch (Exception e) {
                    UCLogger.i(TAG, "TwidroydClient.onCreate mProgressHandler " + "Exception: "
                    		+ e.toString());
                }
            }
        };
        statusIndicator = (TextView) findViewById(R.id.status_indicator);

        
        // Builds the adapter before any task that takes it can be started from the setup below.
        setupUIInteractionListener();
        
        // Binds textMessage and loads the MESSAGE extra; everything below that reads or fills the
        // editor depends on this step.
        assignLayoutVariables(getIntent());

        logTimer("assignLayoutVariables");

        gpsOff = getResources().getDrawable(R.drawable.ic_tab_locationnormal);
        gpsOn = getResources().getDrawable(R.drawable.ic_tab_locationlocked);
    	attachmentsHolder = (LinearLayout) findViewById(R.id.attachments_holder);
        mediaUploadProgress = (ProgressBar) findViewById(R.id.send_tweet_media_progress);
        // The inline bar uses the same 0 to 100 scale the listener reports.
        mediaUploadProgress.setMax(100);
        
    	// The account spinner appears in the action bar only for a multi-account setup, matching
    	// getSelectedAccount, which consults the spinner only with more than one account.
    	getSupportActionBar().setDisplayShowCustomEnabled(mAccountSpinnerView.isMultiAccount());
    	getSupportActionBar().setCustomView(mAccountSpinnerView);
    	
    	facebookButton = ((CheckBox) findViewById(R.id.facebook_btn));
    	// The change listener is attached only below, so checking the box here fires nothing;
    	// handleFacebookEnable is called directly to restore a session, authorize or warn.
    	facebookButton.setChecked(prefs.isDefaultPostToFacebook());
    	if ( facebookButton.isChecked() ) 
    		handleFacebookEnable(false);
    	// Only a change to checked starts authorization or the warning; unchecking simply leaves
    	// Facebook posting off.
    	facebookButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				UCLogger.i(TAG, "facebook button changed to: "+isChecked);
				if ( isChecked ) 
				{
					handleFacebookEnable(false);
				}
			}
		});
    	
		lazyLoadingStuff();

		logTimer("oncreate done");

    }

    /**
     * Maps screen density to a preview edge in pixels: medium gives 480, low gives 320, and every
     * other density, the higher ones included, gives 640. A DENSITY_HIGH device falls to the
     * default and gets 640.
     */
    public static int determineFilterPreviewSizeForCurrentDisplaySize(Activity ctx) {
    	android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
    	ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	int value;
    	switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_MEDIUM:
				value = 480;
			break;
			case DisplayMetrics.DENSITY_LOW:
				value = 320;
			break;
			default:
				value = 640;
			break;
		}
    	return value;
    }

    /**
     * Applies what the launch intent carries: shared text, a rejected e-mail target, account and
     * reply ids, a custom URI, an attached stream and the silent-send flag. It then wires the
     * photo and video buttons and the location controls.
     */
    private void lazyLoadingStuff() {
    	
        gpsLabel = ((TextView) findViewById(R.id.location_link));
        
        try {

            // Subject and text extras only fill an empty editor, so text set earlier from the
            // MESSAGE extra wins. Each piece is appended with a trailing space.
            if (textMessage.getText().toString().length() == 0) {
                if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
                	addTweetText(intent.getStringExtra(Intent.EXTRA_SUBJECT) + " ");
                }
                if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                	addTweetText(intent.getStringExtra(Intent.EXTRA_TEXT) + " ");
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Intents addressed to e-mail recipients can't be handled here, so the user is told
            // and the activity finishes; finish() doesn't return early, so the rest of this method
            // still runs.
            if ( intent.getStringExtra(Intent.EXTRA_EMAIL) != null &&  intent.getStringExtra(Intent.EXTRA_EMAIL).length() > 0 ) 
            {
                Toast.makeText(this, R.string.cant_send_messages_to_e_mail_recipients, Toast.LENGTH_LONG).show();
            	finish();
            	
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // Account selection from the intent; -1 is the fallback id if the extra has the wrong
        // type.
        if (intent.hasExtra(EXTRA_ACCOUNT_ID)) {
            mAccountSpinnerView.setAccountByAccountId(intent.getIntExtra(EXTRA_ACCOUNT_ID, -1));
        }
        // A reply id switches posting to sendReply; -1 is the fallback if the extra can't be read
        // as a long.
        if (intent.hasExtra(EXTRA_REPLY_STATUS_ID)) {
            inReplyToStatusId = intent.getLongExtra(EXTRA_REPLY_STATUS_ID, -1L);
            hasReplyId = true;
        } 
        
        ImageButton photoButton = (ImageButton)findViewById(R.id.photo_btn);
		// Three outcomes, checked in order: a protected account with warnings on gets the privacy
		// dialog; reaching the native provider's media count blocks another photo; otherwise the
		// picker opens. The count limit only applies once an earlier upload run has set photoapi
		// to a NativeImage.
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (getSelectedAccount().isprotected() && !prefs.isDisableProtectAccountPrivacyWarning()) {
                    CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_ATTACHED_PROTECTED_PHOTO);
                } else if (attachedMedia != null
                        && attachedMedia.size() >= prefs.getNativeImageMediaCount()
                        && photoapi != null && photoapi instanceof NativeImage) {
                    popupMessage = getString(R.string.alert_only_one_photo);
                    CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_ONLY_ONE_PHOTO);
                } else {
                    // Leaving for the picker triggers onStop; this flag keeps that stop from
                    // deleting photos already uploaded.
                    mSkipRemoveForUploadedImages = true;
                    startPluginChooser(".photo");
                }
			}
		});
		
        ImageButton videoButton = (ImageButton)findViewById(R.id.camera_btn);
        videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				// Same privacy gate as the photo button; the warning dialog's OK still opens the
				// video picker.
				if ( getSelectedAccount().isprotected() && !prefs.isDisableProtectAccountPrivacyWarning() ) 
					CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_ATTACHED_PROTECTED_VIDEO);
				else
					startPluginChooser(".video");
			}
		});

        try {
            Uri uri = getIntent().getData();

            // A ubersocial: or twitter: URI carries the tweet text in its query. It is URL-decoded
            // and replaces the editor text, so "hello%20world" becomes "hello world".
            if (uri != null && (uri.getScheme().equals("ubersocial") || uri.getScheme().equals("twitter"))) {
                UCLogger.i(TAG, "Twidroyd:// URI called: "  + URLDecoder.decode(uri.getEncodedQuery()));
                textMessage.setText(URLDecoder.decode(uri.getEncodedQuery()));
            }
        } catch (Exception uriex) {
            uriex.printStackTrace();
        }

        // Default failure message naming the service; error paths overwrite it with a specific
        // one.
        popupMessage = getSelectedAccount().serviceName() + ": " + getText(R.string.alert_connection_failed);

        // Without credentials nothing can be posted; the setup dialog finishes the activity on OK
        // or cancel.
        if (!getSelectedAccount().has_credentials()) {
            popupMessage = getText(R.string.send_tweet_info_no_account).toString();

            CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_SETUP_ERROR);
        } else {

            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                try {
                    photoFilename = intent.getExtras().get(Intent.EXTRA_STREAM).toString();

                    UCLogger.i(TAG, "URL: " + photoFilename);
                    if ( (photoFilename.contains("content://") || photoFilename.contains("file://")) && getSelectedAccount().has_credentials()) {
                        activity_result_upload_image_path = photoFilename;
                        Uri mediaUri = Uri.parse(photoFilename);

                        if (YFrogVideo.isVideo(this, mediaUri)) {
                            addVideo(mediaUri);
                        } else {
                            addImage(mediaUri);
                        }
                        textMessage.requestFocus();
                    }


                } catch (Exception ex) {
                    UCLogger.e(TAG, "no fattached file");
                    UCLogger.printStackTrace(ex);
                }
            }

            try {
                // Silent send posts immediately and closes. sendTweet starts its own thread, and
                // the return skips the location and Facebook setup below.
                boolean silent = getIntent().getBooleanExtra("com.lantator.extra.SILENTSEND", false);
                if (silent) {
                    UCLogger.i(TAG, "Send Background");

                    sendTweet(false, false, false);
                    finish();
                    return; // don't do other stuff!
                }
            } catch (Exception ex) {
                UCLogger.i(TAG, "Send Background failed: " + ex.toString());
            }

            // Text over 140 characters from the intent is highlighted at once; in that case the
            // location controls are not initialised in this call.
            if (textMessage.getText().toString().length() > 140)
                markOversizedTweetRed(getSelectedAccount());
            else {

                // Location Acquiring
                initLocationControls();

                ImageButton mapbtn = (ImageButton) findViewById(R.id.location_btn);

                // start gps automatically when requested or enabled in settings
                if (performLocationAcquiring || prefs.isEnableGPS()) {
                    // Cleared before the click, so the automatic start happens only once.
                    performLocationAcquiring = false;
                    mapbtn.performClick();
                }

                // Ticks the Facebook box again when posting there by default is on; because the
                // listener is attached, this may also start authorization.
                if (prefs.isDefaultPostToFacebook()) {
                	facebookButton.setChecked(true);
                }

            }
        }
    }

    /**
     * Binds the editor and sets up keyboard sending, action bar styling and the @ and #
     * autocomplete triggers, then loads any MESSAGE extra.
     */
    private void assignLayoutVariables(Intent intent) {
        textMessage = (MyEditText) findViewById(R.id.tweettext);
        textMessage.setAppendCharLeftText(false);
        
        // IME_NULL removes the send action from the keyboard; otherwise IME_ACTION_SEND is added
        // to the existing options.
        if ( prefs.isDisableSendOnEnter() )
        {
            textMessage.setImeOptions(EditorInfo.IME_NULL);
        } else {
        	textMessage.setImeOptions(textMessage.getImeOptions() | EditorInfo.IME_ACTION_SEND);        	
        }
    	
        textMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// With attachments this path only starts uploadAllMedia, whose task is built with
				// sendTweetAfterUpload false, so it uploads but posts nothing; without attachments
				// it posts directly. Returning true consumes the action in both cases.
				if ( actionId == EditorInfo.IME_ACTION_SEND ) 
				{
					// The action can still arrive when send-on-enter is off, so the user gets a
					// toast pointing to the setting instead of a send.
					if (prefs.isSendOnEnter() ) 
					{
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textMessage.getWindowToken(), 0);
						if (attachedMedia.size() > 0) {
		                    uploadAllMedia(getSelectedAccount());
		                } else {
		                    sendTweet(false, false, false);
		                }
					} else
					{
						Toast.makeText(SendTweet.this, R.string.send_on_enter_disabled_in_settings, Toast.LENGTH_LONG).show();
					}
					return true;
				} else
					return false;
			}
		});

      ThemeHelper.ActionBarStyling(application, this, R.string.title_sendTweet, getSupportActionBar(), true);

      textMessage.setGravity(Gravity.TOP);

        // The triggers are installed only when autocomplete is on at creation time; turning it on
        // later has no effect until the screen is recreated.
        if (application.getPrefs().isEnableAutocomplete()) {
            // Autocomplete for user names.
            textMessage.setATKeyListener(new OnATButtonListener() {
                @Override
                public void buttonPress(String text) {
                    // The keyboard is hidden so the reply dialog isn't covered.
                    if (application.getPrefs().isEnableAutocomplete()) {
                        if (application.getPrefs().isEnableAutocomplete()) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(textMessage.getWindowToken(), 0);
                            CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_AUTOCOMPLETE_REPLY);
                        }
                    }
                }
            });
            // Autocomplete for hashtags.
            textMessage.setHashKeyListener(new OnHashButtonListener() {
                @Override
                public void buttonPress(String text) {
                    // The hashtag dialog has its own preference, checked on each key press.
                    if (application.getPrefs().isEnableAutocompleteHashtags()) {
                        // Autocomplete for hashtags.
                        hideKeyboard();
                        CrashAvoidanceHelper.showDialog(SendTweet.this, AUTO_COMPLETE_HASHTAG_DIALOG);

                    }
                }
            });
        }

        try {
            // Overwrites the editor with the MESSAGE extra; any exception is ignored and leaves
            // the editor as it was.
            textMessage.setText(intent.getStringExtra("com.lantator.extra.MESSAGE"));
        } catch (Exception ex) {
        }

    }

    /**
     * Hides the soft keyboard using the editor's window token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textMessage.getWindowToken(), 0);
    }

    /**
     * Forces the soft keyboard only when no hardware keyboard is exposed.
     */
    private void showOnScreenKeyboard() {
        final Configuration config = getResources().getConfiguration();

        // HARDKEYBOARDHIDDEN_NO means a hardware keyboard is open; any other state gets the soft
        // keyboard.
        if (config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                imm.showSoftInput(textMessage, 0);
            }
        }
    }

    /**
     * Applies theme colours to the composer; an ApkTheme supplies its own composer background and
     * location icons, replacing the defaults loaded just before.
     */
    private void handleColorTheming() {

        UberSocialTheme theme = application.getUberSocialTheme();
        theme.setBackground(findViewById(R.id.composer_holder));
        theme.setStyleHighlightText((TextView) findViewById(R.id.whlabel));
        theme.setStyleNormalText((TextView) findViewById(R.id.location_link));

        gpsOff = getResources().getDrawable(R.drawable.ic_tab_locationnormal);
        gpsOn = getResources().getDrawable(R.drawable.ic_tab_locationlocked);

        if (theme instanceof ApkTheme) {
            ApkTheme apkTheme = (ApkTheme) theme;
            textMessage.setBackgroundDrawable(apkTheme.getComposerBg());
            gpsOff = apkTheme.getGpsOffDrawable();
            gpsOn = apkTheme.getGpsOnDrawable();
        }
    }


    /**
     * Creates a dialog only when none is showing, so overlapping downloads share one. It can't be
     * dismissed by back or outside touches; only its cancel button stops the download task.
     */
    private void showImageDownloadDialog() {
        if (mImageDownloadDialog == null || !mImageDownloadDialog.isShowing()) {
            mImageDownloadDialog = new ProgressDialog(this);
            mImageDownloadDialog.setTitle(CrashAvoidanceHelper.getText(application, R.string.dialog_downloading_image));
            mImageDownloadDialog.setCancelable(false);
            mImageDownloadDialog.setCanceledOnTouchOutside(false);
            mImageDownloadDialog.setIndeterminate(false);
            mImageDownloadDialog.setMax(100);
            mImageDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mImageDownloadDialog.setButton(
                    ProgressDialog.BUTTON_NEGATIVE,
                    getString(R.string.general_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // imageDownloadTask is null when no download was started, hence the
                            // check.
                            if (imageDownloadTask != null) {
                                imageDownloadTask.cancel(true);
                            }
                        }
                    }
            );
            mImageDownloadDialog.show();
        }
    }

    /**
     * Safe to call when no dialog exists or it is already hidden.
     */
    private void hideImageDownloadDialog() {

        if (mImageDownloadDialog != null && mImageDownloadDialog.isShowing()) {
            mImageDownloadDialog.dismiss();
        }
    }

    /**
     * May be called from any thread: the flags and cancels run directly, and the view changes are
     * posted to mHandler. Setting run to false makes a finishing MediaSenderThread report failure
     * instead of marking media as sent.
     */
    private void cancelMediaUpload() {
        if (photoapi != null) {
            photoapi.cancelUpload();
        }

        // cancelUpload also clears runWhileVideoDownloads, ending a video wait loop, and
        // cancel(true) interrupts the task thread.
        if (mediaSenderThread != null) {
            mediaSenderThread.run = false;
            mediaSenderThread.cancelUpload();
            mediaSenderThread.cancel(true);
            isProcessingMedia = false;
        }
        listener.setCancelled();
        // View changes go through the main-thread handler because callers include background
        // threads.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                statusIndicator.setText("");
                mediaUploadProgress.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Joins upload URLs, each prefixed by a space: uploads u1 and u2 give " u1 u2", and no
     * attachments give "". Before upload the values are MediaSenderThread's placeholders, so the
     * counter reserves the same length.
     */
    private String getAttachedMediaUrls() {
        StringBuilder builder = new StringBuilder();
        for (MediaModel media : attachedMedia) {
        	builder.append(' ');
        	builder.append(media.uploadedUrl);
        }
        return builder.toString();
    }

    /**
     * Text that is blank after trimming, with no attachments, exits at once and clears the saved
     * draft; anything else goes through the discard dialog. The keyboard is hidden in both cases.
     */
    private void handleBackButton() {

        if ((textMessage != null && !"".equals(textMessage.getText().toString().trim())) || attachedMedia.size() > 0) {
            showDiscardTweetDialog();
        } else {
            cancelMediaUpload();
        	resetInstanceState(prefs.getPreferences().edit());
            finish();
        }
        hideKeyboard();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open attachment popup, and only when none was open does it run the
        // back handling. Other keys return false without calling super.
        boolean consumeKey = true;
        
        UCLogger.d(TAG, "onKeyDown");
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                final boolean closed = closeAttachmentsDialog();
                if (!closed)
                    handleBackButton();
                break;
            default:
                consumeKey = false;
        }

        return consumeKey;
    }

    /**
     * Three choices: discard everything, save the draft for the next visit, or stay on the screen.
     */
    private void showDiscardTweetDialog() {


        new AlertDialog.Builder(this)
                .setIcon(R.drawable.appicon_ut).setTitle(
                    R.string.dialog_discard_tweet)
                .setPositiveButton(R.string.alert_dialog_n_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Discarding deletes photos already uploaded to the remote provider,
                            // then clears the text and the saved draft before finishing.
                            removeUploadedImages();
                            setResult(RESULT_CANCELED);
                            textMessage.setText("");
                        	resetInstanceState(prefs.getPreferences().edit());
                            finish();
                        }
                    }
                )
                .setNegativeButton(R.string.alert_dialog_save_for_later,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Keeps uploads as they are and writes text, location, Facebook
                                // choice and account to preferences; onResume restores them later.
                                setResult(RESULT_CANCELED);
                            	saveInstanceState(prefs.getPreferences().edit());
                                finish();
                            }
                        })
                .setNeutralButton(R.string.alert_dialog_n_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                .create().show();
    }

    /**
     * Adapter handed to legacy tasks. Error reports only update popupMessage without showing a
     * dialog, a modal loading request replaces any dialog already showing, and loading-bar calls
     * toggle the spinner.
     */
    private void setupUIInteractionListener() {

        uiInteractionListener = new IUIInteractionListener() {
            ProgressDialog dialogLoading;

            @Override
            public void showErrorDialog(int title_resource_id, int text_resource_id, String s) {
                // With no explicit string, the resource text becomes the message.
                if (s == null) {
                    popupMessage = getText(text_resource_id).toString();

                } else {
                    popupMessage = s;
                }
            }

            @Override
            public void showModalLoadingDialog(int resource_id, String s) {
                try {
                    // Only one modal loading dialog exists at a time; an open one is closed before
                    // the new one is shown.
                    if (dialogLoading != null && dialogLoading.isShowing()) {
                        dialogLoading.dismiss();
                        dialogLoading = null;
                    }

                    dialogLoading = new ProgressDialog(SendTweet.this);

                    dialogLoading.setMessage(s == null ? getText(resource_id) : s);
                    dialogLoading.setIndeterminate(true);
                    dialogLoading.setCancelable(true);
                    dialogLoading.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void updateLoadingBarProgress(int progress) {
                UCLogger.i(TAG, "Progress " + progress);

            }

            @Override
            public void showMessage(int resource_id, String s) {

            }

            @Override
            public void showLoadingBar(int resource_id, String s) {
                // Both arguments are ignored; only the spinner is shown.
                showSpinner(true);
            }

            @Override
            public void hideModalLoadingDialog() {
                if (dialogLoading != null) {
                    try {
                        dialogLoading.dismiss();
                        dialogLoading = null;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void hideLoadingBar() {
                showSpinner(false);
            }

            @Override
            public CharSequence getText(int i) {
                return SendTweet.this.getText(i);
            }

            @Override
            public void runOnUI(Runnable runnable) {

            }
        };
    }

    /**
     * Bolds and reddens the characters from index 140 to the end; a 150-character text gets spans
     * on its last 10. The caller has to ensure the text is longer than 140, since setSpan needs
     * start at most end.
     */
    public void markOversizedTweetRed(TwitterAccount account) {
        Spannable b = textMessage.getText();
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge from taking on the highlight.
        b.setSpan(appWidgetBoldStyle, 140, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setSpan(appWidgfetforegroundColor, 140, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textMessage.setText(b);
    }

    /**
     * Validates and posts the editor text. Checks run in order: direct-message prefix, shortenable
     * links, native length limit, then over 140 characters; only text that passes every one is
     * posted, on a new thread. The flags mark calls that come back after link or tweet shortening
     * and skip the steps already done.
     */
    public void sendTweet(boolean override_url_shortening, boolean is_shortened_tweet,
            boolean shortened_urls) {
        final TwitterAccount account = getSelectedAccount();
        
        // For link-style providers the upload URLs are appended once; the contains test keeps a
        // repeat call from appending again. With no attachments the URL string is empty and
        // contains("") is true, so nothing changes. Example: "hi" plus upload u gives "hi u".
        if ( (photoapi == null || !(photoapi instanceof NativeImage)) && !is_shortened_tweet && ! shortened_urls
        		&& ! textMessage.getText().toString().contains(getAttachedMediaUrls())){
        	// The URLs are now part of the text itself, so the counter's extra media length drops
        	// to 0.
        	textMessage.attachedMediaLength = 0;
        	textMessage.setText(textMessage.getText().toString().trim() + getAttachedMediaUrls());
        }

        // Text starting with a direct-message prefix, after trimming, is not posted: "d ", "D ",
        // "dm ", "Dm ", "DM ", "m " or "M ". A dialog explains the redirect instead.
        if ((!textMessage.getText().toString().trim().startsWith("d ")
                && !textMessage.getText().toString().trim().startsWith("Dm ")
                && !textMessage.getText().toString().trim().startsWith("D ")
                && !textMessage.getText().toString().trim().startsWith("DM ")
                && !textMessage.getText().toString().trim().startsWith("dm ")
                && !textMessage.getText().toString().trim().startsWith("m ") && !textMessage.getText().toString().trim().startsWith("M ")) == false) {
            CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_REDIRECT_DM);
        } else if (!override_url_shortening
                && ShortenLinks.canShortenLinks(textMessage.getText().toString().trim())) {

            // Unless override_url_shortening is set, text with shortenable links opens the prompt;
            // its yes button shortens and resends, and its no button resends with the override
            // set.
            CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_SHORTEN_LINKS);
        } else if (textMessage.getText().toString().length() 
        		+ getAttachedMediaUrls().length() > 140
                && photoapi != null && photoapi instanceof NativeImage) {
            // With the native provider the media URLs aren't in the text but still count. Text of
            // 130 characters plus one 22-character placeholder and its leading space gives 130 +
            // 23 = 153, over 140, so the send is refused.
            popupMessage = getString(R.string.alert_cant_shorten_tweet);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_CANT_SHORTEN_TWEET);
        } else {
            // Everything below works on the trimmed text, so leading and trailing spaces don't
            // count toward the limit.
            final String text = textMessage.getText().toString().trim();

            // Over 140 characters, a public Twitter account either auto-shortens or marks the
            // overflow and asks. A protected account only gets a toast, and any other account type
            // posts nothing.
            int length = text.length();
            if (length > 140) {
                if (account.isTwitter() && !account.isprotected()) {

                    if (prefs.autoShortenTweet()) {
                        shortenTweet();
                    } else {
                        markOversizedTweetRed(account);
                        CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_SHORT_WITH_TWITLONGER);
                    }
                } else if (account.isprotected()) {
                    // Shortening publishes the text elsewhere, so protected accounts can't use it.
                    Toast.makeText(this, R.string.alert_cant_shorten_protected_tweet, Toast.LENGTH_LONG)
                            .show();
                }
            } else {

                // A shortened text of exactly 140 characters has the shortener's marker adjusted
                // in the editor for the chosen service; the worker rereads the editor, so the
                // adjusted text is what gets posted.
                if (length == 140 && is_shortened_tweet) {

                    if (application.getPrefs().getTweetShortener().equals("Tmi")) {
                        textMessage.setText(text.replace("...", ".."));
                    } else if (application.getPrefs().getTweetShortener().equals("Twitlonger")) {
                        textMessage.setText(text.replace("(cont)", "..."));
                    }
                }

                // Captured before the worker starts; photoapi may be replaced later by another
                // upload run.
                final boolean isNativeImage = photoapi instanceof NativeImage;
                // The shared API wrapper is pointed at this account before the worker uses it for
                // signing and posting.
                application.getCachedApi().getTwitterApi().setAccount(account);

                // Each send starts as recoverable; only specific failures below clear it.
                recoverable_error = true;

                // Text of length 0 or 1 with no attachments is not posted and nothing is shown.
                if (length > 1 || (attachedMedia.size() > 0) ||  (isNativeImage && attachedMedia.size() > 0)) {
                    // Marks a send in progress; MediaSenderThread uploads non-native media only
                    // while this is true.
                    is_sending = true;
                    showSpinner(true);
                    statusIndicator.setText(getText(R.string.info_sending));
                    try {

                        // All network work, the cross-posts included, runs on this thread; UI
                        // changes go through mHandler.
                        new Thread(new Runnable() {
                            public void run() {
                                try {

                                    // Reread from the editor so the marker change made above is
                                    // included.
                                    final String text = textMessage.getText().toString().trim();

                                    Tweet t = null;

                                    // Resets both progress displays to 0 before any upload starts.
                                    if ( listener!= null )
                                      listener.onProgress(0);

                                    // Only the NativeImage provider posts the photo as part of the
                                    // tweet itself; videos are skipped, and the loop stops after
                                    // the first photo.
                                    if ( attachedMedia.size() > 0   && photoapi != null && photoapi instanceof NativeImage ) {
                                        try {
                                            for (MediaModel media : attachedMedia) {
                                                if (media.isVideo()) continue;

                                                UCLogger.d(TAG, "Loading photo from background THREAD");
                                                String current_place_id_str = null;

                                                // A place id is only sent as a string when one was
                                                // set; 0 stays null.
                                                if (current_place_id > 0)
                                                    current_place_id_str = String.valueOf(current_place_id);

                                                // Resolves the file to upload, producing a filtered
                                                // copy when a filter is chosen.
                                                String photoFilename = getMediaFileName(media);

                                                String ofp = media.getOriginalPath();
                                                boolean filterIsNotApplied = !TextUtils.isEmpty(photoFilename) &&
                                                                             !TextUtils.isEmpty(ofp) &&
                                                                             photoFilename.equals("file://" + ofp);

                                                // if not origin and filter is not applied then delete file after uploading
                                                boolean deleteAfterUploading = !media.isOrigin() && !filterIsNotApplied;

                                                // The native provider returns the service's JSON
                                                // reply as a string; it carries either the new tweet
                                                // or an error list.
                                                final JSONObject resp = new JSONObject(photoapi.uploadPhoto(
                                                        account, photoFilename, SendTweet.this,
                                                        prefs, mHandler, text,
                                                        application.getCachedApi().getTwitterApi().getSignatureHeaders(getSelectedAccount()),
                                                        listener,
                                                        postLocation, current_latitude, current_longitude, current_place_id_str,
                                                        inReplyToStatusId));

                                                // Queued files are deleted when the activity is
                                                // destroyed, not right away.
                                                if (deleteAfterUploading) {
                                                    queueTempFileDeletion(photoFilename);
                                                }

                                                // An "errors" array becomes a TwitterException with
                                                // the first entry's message and code, so it follows
                                                // the same path as any other send failure. An empty
                                                // or unreadable array gets a generic message.
                                                if (resp.has("errors")) {
                                                    final JSONArray errors = resp.optJSONArray("errors");

                                                    if (errors != null && errors.length() > 0) {
                                                        final JSONObject error = errors.getJSONObject(0);
                                                        final String message = error.optString("message", "Twitter server reports about error");
                                                        final int code = error.optInt("code");
                                                        throw new TwitterException(message, code);
                                                    } else {
                                                        throw new TwitterException("Twitter server reports about error");
                                                    }
                                                } else {
                                                    t = Tweet.createFromJson(resp);
                                                }
                                                // only the first photo is posted with the tweet
                                                break;
                                            }
                                        } catch (IOException ioe) {
                                            // IO errors from an aborted or shut-down request, or
                                            // an unverified TLS peer, end the send quietly: run()
                                            // returns without the spinner reset posted at its end.
                                            // Other IO errors become a TwitterException.
                                            if (!ioe.getMessage().contains("Request aborted")
                                                    && !ioe.getMessage().contains("Connection already shutdown")
                                                    && !(ioe instanceof SSLPeerUnverifiedException)) {
                                                // Rethrown as TwitterException so the catch below
                                                // shows the error dialog and may defer the text.
                                                throw new TwitterException(ioe);
                                            }
                                            // upload was aborted
                                            return;
                                        }
                                    } else {
                                        // Link-style uploads and text-only posts use sendTweet or
                                        // sendReply, depending on whether a reply id came with the
                                        // intent.
                                        if (!hasReplyId)
                                            t = application.getCachedApi().getTwitterApi()
                                                    .sendTweet(account, text, postLocation, current_latitude,
                                                        current_longitude, current_place_id);
                                        else
                                            t = application.getCachedApi().getTwitterApi()
                                                  .sendReply(account, text,  inReplyToStatusId, postLocation
                                                      ,current_latitude, current_longitude, current_place_id);
                                    }

                                    // The post succeeded, so uploaded photos are now in use and
                                    // must not be deleted on exit.
                                    if ( photosToDelete!=null )
                                      photosToDelete.clear();

                                    String fb_text  = null;
                                    String fb_image = null;

                                    // With the native provider, the Facebook copy gets the first
                                    // media display URL appended to the text and that media's URL
                                    // as its picture.
                                    if ( photoapi instanceof NativeImage && t != null && t.getMediaUrls().length > 0 ){
                                      StringBuilder textWithMediaUrl = new StringBuilder(text);
                                        textWithMediaUrl.append(" ");
                                        textWithMediaUrl.append(t.getMediaUrls()[0].getDisplayUrl());
                                        fb_text  = textWithMediaUrl.toString();
                                        fb_image = t.getMediaUrls()[0].getMediaUrl();
                                    }

                    				// Facebook, chat status and e-mail copies run here on the
                    				// worker thread in that order, each only when its toggle is
                    				// on.
                    				if ( facebookButton!=null && facebookButton.isChecked() ) {
                    			        updateFacebookStatus(fb_text!=null?fb_text:text, fb_image);
                    			        FlurryAgent.onEvent("send/facebook");
                    			    }

                    				// A blocking network call made on this worker thread with the
                    				// stored chat credentials.
                    				if ( prefs.isUpdateGtalkEnabled() )
                    					updateGtalkStatus( text);

                    				// Sends the same text by SMTP, also blocking on this thread.
                    				if ( prefs.isEmailTweetsEnabled() )
                    					updateEmailStatus( text);

                                    // Records how the post was made: cross-posts, first media type
                                    // or "text-only", media count and the shortener used.
                                    FlurryLogging.trackEvent("tweet/send",
                                            FlurryLogging.asMap("cross-post-facebook", facebookButton != null && facebookButton.isChecked() ? "Yes" : "No",
                                                    "type", attachedMedia.size() > 0 ? attachedMedia.get(0).getType() : "text-only",
                                                    "media-count", String.valueOf(attachedMedia.size()),
                                                    "cross-post-email", prefs.isEmailTweetsEnabled() ? "Yes" : "No",
                                                    "cross-post-gtalk", prefs.isUpdateGtalkEnabled() ? "Yes" : "No",
                                                    "tweet-shortener", is_shortened_tweet ? application.getPrefs().getTweetShortener() : "No")
                                    );

									// The post succeeded, so the saved draft is removed.
									resetInstanceState(prefs.getPreferences().edit());

                    				// Hashtags from the posted text are handed to the cached API.
                    				application.getCachedApi().parseAndInsertHashTags(text);

                                    // On the UI thread: clears the editor, stops the spinner, asks
                                    // timelines to refresh after a delay, then shows the
                                    // confirmation dialog, whose OK finishes, or toasts and
                                    // finishes at once.
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            // Clearing the text first means a later discard check
                                            // in handleBackButton sees an empty editor.
                                            textMessage.setText("");

                                            is_sending = false;
                                            try {
                                                showSpinner(false);
                                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    			imm.hideSoftInputFromWindow(textMessage.getWindowToken(), 0);
                                                sendUpdateBroadcast();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                            application.getSoundThemePlayer().playSendTweet();

                                            // The progress dialog is closed first so the
                                            // confirmation isn't stacked on top of it.
                                            if (!prefs.isDisableTweetSentConfirmationDialog()) {
                                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                    mProgressDialog.dismiss();
                                                }

                                                CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_SENT_CONFIRMATION);
                                            } else {
                                                Toast.makeText(getWindow().getContext(), getText(R.string.info_tweet_sent), Toast.LENGTH_SHORT).show();

                                                finish();
                                            }
                                        }
                                    });


                                    // Links the shortener's stored long text to the id of the
                                    // tweet just posted; failures are only printed. The id is
                                    // cleared either way so it can't attach to a later tweet.
                                    if (twitlonger_id != null && t != null) {
                                        try {
                                            // Network call made from this worker thread.
                                            new TwitlongerApi().set(twitlonger_id, t.id);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        twitlonger_id = null;
                                    }

                                    // Only intents carrying EXTRA_DISABLE_ATTACH_BUTTONS log the
                                    // first URL in the text, or "none" when there isn't one.
                                    if (intent.hasExtra(EXTRA_DISABLE_ATTACH_BUTTONS)) {
                                        // matches() runs first, and find(0) then resets the
                                        // matcher and searches from the start of the text.
                                        Matcher m = MyLinkify.WEB_URL_PATTERN.matcher(text);
                                        m.matches();
                                        String user_url = "none";

                                        if (m.find(0))
                                            user_url = m.group(1);

                                        FlurryAgent.onEvent("send/promotweet", HttpTransport.asMap("url", user_url));
                                        UCLogger.i(TAG, "Flurry tracking url: " + user_url);

                                    }
                                }
                                catch (TwitterException e) {
                                    // Duplicates, authentication failures or an app status error
                                    // aren't worth queueing, so recoverable_error is cleared
                                    // before the UI thread calls deferIfRecoverable.
                                    try {
                                        // This check can itself throw TwitterException; the inner
                                        // catch below handles that case.
                                        if (UberCoreAPI.checkApplicationStatusIsError(SendTweet.this)) {
                                            recoverable_error = false;
                                        }
                                        // Retrying either failure would fail the same way.
                                        if (e.getReason() == TwitterException.STATUS_IS_DUPLICATE || e.getReason() == TwitterException.AUTHENTICATION_FAILED) {
                                            recoverable_error = false;
                                        }

                                        UCLogger.i("SendTweet", "update message throws twitterexception: "+e.toString());
                                        // The message is built on the worker thread before
                                        // posting, so the error dialog can read it when it is
                                        // created.
                                        popupMessage = getSelectedAccount().serviceName() + ": "
                                                + getText(e.getReason() == TwitterException.STATUS_IS_DUPLICATE ?
                                                R.string.alert_duplicate_message : R.string.alert_connection_failed)
                                                + ".";

                                        // UI cleanup in order: stop uploads, close the progress
                                        // dialog, hide the spinner, show the error, then queue the
                                        // text if the failure is recoverable.
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                try {
                                                    cancelMediaUpload();
                                                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                        mProgressDialog.dismiss();
                                                    }
                                                    showSpinner(false);
                                                    statusIndicator.setText("");
                                                    CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_ERROR_SENDING);
                                                    // Runs before anything clears the editor, so the
                                                    // queued text is the one that failed.
                                                    deferIfRecoverable(account);

                                                    is_sending = false;
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                    } catch (TwitterException ex) {
                                        // Fallback when the status check itself failed; it still
                                        // shows the error dialog and clears is_sending.
                                        if (UberCoreAPI.checkApplicationStatusIsError(SendTweet.this)) {
                                            recoverable_error = false;
                                        }
                                        UCLogger.i("SendTweet", ": "+ex.toString());
                                        ex.printStackTrace();
                                        // The dialog is shown through the UI thread; a failure to
                                        // show it is ignored.
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                try {
                                                    CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_ERROR_SENDING);
                                                } catch (Exception ex) {
                                                    /* It is not vital if it throws an exception here */
                                                }

                                                is_sending = false;
                                            }
                                        });
                                    }


                                } catch (Exception e) {
                                    // Any other failure gets the error dialog without a specific
                                    // message or deferral; popupMessage keeps whatever it held.
                                    try {
                                        if (UberCoreAPI.checkApplicationStatusIsError(SendTweet.this)) {
                                            recoverable_error = false;
                                        }
                                        // The error dialog is shown on the UI thread; failures to
                                        // show it are swallowed.
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                try {
                                                    CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_ERROR_SENDING);
                                                } catch (Exception ex) {
                                                    /* It is not vital if it throws an exception here */
                                                }
                                            }
                                        });
                                    } catch (TwitterException ex) {
                                        // Same fallback as above for a status check that throws.
                                        if (UberCoreAPI.checkApplicationStatusIsError(SendTweet.this)) {
                                            recoverable_error = false;
                                        }
                                        UCLogger.i("SendTweet", ": "+ex.toString());
                                        ex.printStackTrace();
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                try {
                                                    CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_ERROR_SENDING);
                                                } catch (Exception ex) {
                                                    /* It is not vital if it throws an exception here */
                                                }

                                                is_sending = false;
                                            }
                                        });
                                    }
                                }

                                // Runs after every path that doesn't return early, hiding the
                                // spinner and clearing is_sending even after errors.
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            showSpinner(false);
                                            statusIndicator.setText("");
                                        } catch (Exception ex) {
                                        } // not vital if an exception occurs
                                        is_sending = false;
                                    }
                                });
                            }
                        }).start();
                    } catch (TwitterException e) {
                        // Any app status error found here also marks the send as not worth
                        // queueing.
                        if ( UberCoreAPI.checkApplicationStatusIsError(SendTweet.this) ) {
                          recoverable_error = false;
                        }
                    }
                }
            }
        }
    }

	
	/** A send that failed for a passing reason (no network, server down) waits in the outbox. */
	private void deferIfRecoverable(TwitterAccount account) {
		// Queues the trimmed editor text with the reply id (0 when not a reply) and location for a
		// later send. It runs on the UI thread after the failure, before anything clears the
		// editor. Queueing failures are only logged.
		if (recoverable_error) {
			try {
				// The last argument is null, so no place id is queued; only the coordinates travel
				// with it.
				application.getCachedApi().sendDeferred(this, hasReplyId ? inReplyToStatusId : 0, account.getAccountId(),
						textMessage.getText().toString().trim(), postLocation, current_latitude, current_longitude, null);
			} catch (Exception e) {
				UCLogger.e(TAG, "queueing failed", e);
			}
		}
	}

	protected void updateGtalkStatus(String text) 
	{
		// Runs on the send worker thread with the chat credentials stored in preferences.
		GTalkPush.sendStatusUpdate(prefs.getGtalkUser(), prefs.getGtalkPassword(), text);
	}
    
    void startPluginChooser(String plugin_id) {
        // The temp file lives in the app's private files directory and is reused between picks;
        // clearThumbnailCache deletes it on destroy.
        tempImageFile  = getFileStreamPath("ec_temp_image.png");

        // Created empty so a picker that writes to the output URI has a file to write to.
        if ( !tempImageFile.exists() ) {
            try {
                tempImageFile.createNewFile();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent sendIntent = new Intent(Intent.ACTION_GET_CONTENT);

        if (Build.MODEL.equals("Kindle Fire")) {

            if (plugin_id.contains("photo")) {
                sendIntent.setType("image/*");
            } else {
                sendIntent.setType("video/*");
            }
        } else {
            // Other devices ask for a plugin MIME type built from plugin_id, so ".photo" gives
            // application/ubersocial-plugin.get.photo.
            sendIntent.setType("application/ubersocial-plugin.get" + plugin_id);
        }

        // Output goes to the temp file as PNG for pickers that honour these extras.
        sendIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImageFile));
        sendIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());

        // result is handled in onActivityResult with request code 84
        startActivityForResult(Intent.createChooser(sendIntent, null), GalvibexClient.ACTIVITY_PLUGIN_GET);
    }

    private File tempImageFile;


    protected void updateEmailStatus(String text) 
    {
    	// Builds the mail from SMTP preferences: same user as login and sender, one recipient, and
    	// a fixed subject resource.
    	MailSender sender = new MailSender(prefs.getSMTPUser(), prefs.getSMTPPassword());
		sender.setHost(prefs.getSMTPServer());
		sender.setBody(text);
		sender.setTo(new String[] {prefs.getSMTPRecipient()});
		sender.setSubject(getString(R.string.email_tweet_subject));
		sender.setFrom(prefs.getSMTPUser());

	
		// The port preference is converted to the string form MailSender takes.
		sender.setSport(String.valueOf(prefs.getSMTPPort()));

		try 
		{
			sender.send();
		} catch (Exception e) {
			e.printStackTrace();
		}				
		
		
	}



	/**
	 * Shortens URLs in the editor with the configured service in the background. When sendTweet is
	 * true it resends afterwards with override set, so the link prompt is skipped, and
	 * shortened_urls set, so media URLs aren't appended again.
	 */
	public void shortenLinks(final boolean sendTweet) {
        Toast.makeText(getBaseContext(), getText(R.string.info_shortening_urls), Toast.LENGTH_LONG).show();

        // The task edits textMessage in place, and the credentials are only read for the services
        // that need them.
        ShortenTweetParams myTask = ShortenLinks.getInstance(this, application.getPrefs().getUrlService(), textMessage,
                application.getPrefs().getBitLyUsername(), application.getPrefs().getBitLyPassword(),
                new OnShortenLinksCompleteListener() {
                    @Override
                    public void complete(ShortenTweetParams task) {

                        // The menu's shrink URL action passes false, so only the text changes and
                        // nothing is posted.
                        if (sendTweet) {
                            sendTweet(true, false, true);
                        }
                    }
                });

        // Runs on an AsyncTask, so complete() is delivered on the UI thread.
        new ShortenLinksTask().execute(myTask);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds one dialog per id; unknown ids return null. Messages taken from popupMessage use
        // its value at build time, and onPrepareDialog only refreshes the progress dialog's title.
        Dialog dialog;
        switch (id) {
            // Generic error with the current popupMessage; OK just closes it.
            case DIALOG_ERROR:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(
                            popupMessage).setTitle(getText(R.string.dialogtitle)).setPositiveButton(
                                R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create();
                break;

            case DIALOG_PHOTO_PROGRESS:
                // Also assigns mProgressDialog, which the listener and sender task reach through
                // that field.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setIcon(R.drawable.appicon_ut);
                customDialogTitle = "Uploading files";
                mProgressDialog.setTitle(customDialogTitle);
                mProgressDialog.setMessage(getText(R.string.info_uploading));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMax(MAX_PROGRESS);
                mProgressDialog.setProgress(1);
                mProgressDialog.setCanceledOnTouchOutside(false);
                // Cancelling is blocked at 99 percent and above; below that it marks the listener
                // cancelled, stops all uploads and closes the dialog.
                mProgressDialog.setButton2(getText(R.string.alert_dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Late in an upload the button does nothing, and at 100 the
                                // listener has already made the dialog non-cancelable.
                                if (mProgressDialog.getProgress() < 99) {
                                    listener.setCancelled();
                                    cancelMediaUpload();
                                    mProgressDialog.cancel();
                                }
                            }
                        });
                dialog = mProgressDialog;
                break;

            // Provider error titled with the image provider preference name; the neutral button
            // retries by starting a fresh sender task.
            case DIALOG_PHOTROID_ERROR:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(
                            popupMessage).setTitle(application.getPrefs().getStringPref("image_provider4", "native") + " error")
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).setNeutralButton(R.string.download_failed_dialog_positive_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The retry task is built with sendTweetAfterUpload false, so it
                                // only uploads.
                                mediaSenderThread = new MediaSenderThread(false);
                                mediaSenderThread.execute(getSelectedAccount());
                            }
                        }).create();
                break;

            // Setup errors leave nothing to do here, so OK and cancel both finish the activity.
            case DIALOG_SETUP_ERROR:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(
                            popupMessage).setTitle(getText(R.string.dialogtitle)).setPositiveButton(
                            R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            finish();
                        }
                    }).setOnCancelListener(new OnCancelListener() {
                        public void onCancel(DialogInterface arg0) {
                            UCLogger.i(TAG, "Dialog was cancelled");
                            finish();
                        }
                    }).create();
                break;

            // Shown when the native provider's media count is reached; popupMessage was set by the
            // photo button.
            case DIALOG_ONLY_ONE_PHOTO:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(
                            popupMessage).setTitle(getText(R.string.dialogtitle)).setPositiveButton(
                            R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).create();
                break;

            // Shown by sendTweet when native media pushes the total past 140.
            case DIALOG_CANT_SHORTEN_TWEET:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(
                            popupMessage).setTitle(getText(R.string.dialogtitle)).setPositiveButton(
                            R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).create();
                break;


            // Privacy warning before attaching a photo to a protected account; OK still opens the
            // picker.
            case DIALOG_ATTACHED_PROTECTED_PHOTO: {
                final CheckBox checkBoxPhotox = new CheckBox(this);

                checkBoxPhotox.setText(getText(R.string.post_to_protected_account_show_message_in_future));
                checkBoxPhotox.setTextColor(Color.GRAY);
                // The box starts ticked; unticking stores the inverse so the warning is disabled
                // from then on.
                checkBoxPhotox.setChecked(true);
                checkBoxPhotox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                	    // The write happens as soon as the box changes, even if the dialog is then
                	    // cancelled.
                	    application.getPrefs().setDisableProtectAccountPrivacyWarning(!isChecked);
                    }
                });

                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(
                        R.string.post_to_protected_account_warning_message).setTitle(
                        R.string.post_to_protected_account_warning_title).setPositiveButton(
                        R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startPluginChooser(".photo");
                    }
                }).setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).setView(checkBoxPhotox).create();
                break;
            }
            // Same warning as the photo case, but OK opens the video picker.
            case DIALOG_ATTACHED_PROTECTED_VIDEO: {
                final CheckBox checkBoxVideo = new CheckBox(this);

                checkBoxVideo.setText(getText(R.string.post_to_protected_account_show_message_in_future));
                checkBoxVideo.setTextColor(Color.GRAY);
                checkBoxVideo.setChecked(true);
                checkBoxVideo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                	    application.getPrefs().setDisableProtectAccountPrivacyWarning(!isChecked);
                    }
                });

                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(
                        R.string.post_to_protected_account_warning_message).setTitle(
                        R.string.post_to_protected_account_warning_title).setPositiveButton(
                        R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startPluginChooser(".video");
                    }
                }).setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).setView(checkBoxVideo).create();
                break;
            }
            // Warning before cross-posting from a protected account. OK retries
            // handleFacebookEnable with override set, so the check is skipped; the cancel button
            // or back unticks the box so Facebook posting stays off.
            case DIALOG_FACEBOOK_POSTING_NOT_ALLOWED_FOR_PROTECTED_ACCOUNTS: {
                final CheckBox checkBoxPhotox = new CheckBox(this);

                checkBoxPhotox.setText(getText(R.string.post_to_protected_account_show_message_in_future));
                checkBoxPhotox.setTextColor(Color.GRAY);
                checkBoxPhotox.setChecked(true);
                checkBoxPhotox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                	    application.getPrefs().setDisableProtectAccountPrivacyWarningFacebook(!isChecked);
                    }
                });

                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(
                        R.string.post_to_protected_account_warning_message_facebok).setTitle(
                        R.string.post_to_protected_account_warning_title).setPositiveButton(
                        R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Override skips the protected-account test that led here.
                        handleFacebookEnable(true);
                    }
                }).setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Unticking fires the box's listener, which does nothing for
                                // false.
                                facebookButton.setChecked(false);
                            }
                        }).setView(checkBoxPhotox).create();
                // Outside touches are blocked so only explicit choices decide the box state.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0)
					{
						facebookButton.setChecked(false);
						
					}
				});
                break;
            }
            // Hashtag picker; the choice either replaces a trailing "#" or is inserted at the
            // cursor.
            case AUTO_COMPLETE_HASHTAG_DIALOG:
                AutocompleteHashtagsDialog dialog2 = new AutocompleteHashtagsDialog(this) {
                    @Override
                    public void onUserSelect(String hashtag) {
                        // If the text ends with "#", that character is dropped and the selection
                        // plus a space is appended: "go #" with selection S becomes "go " + S + "
                        // ". Otherwise S and a space go in at the cursor.
                        if (textMessage.getText().length() > 0 && textMessage.getText()
                                .subSequence(textMessage.getText().length() - 1, textMessage.getText().length())
                                .toString().equals("#")) {
                            textMessage.setText(textMessage.getText()
                                    .subSequence(0, textMessage.getText().length() - 1) + hashtag + " ");
                            textMessage.moveCursorToTextEnd();
                        } else {
							// Inserted at the cursor rather than the end so mid-text edits work.
							UIHelper.insertTweetText(textMessage, hashtag + " ", textMessage.getSelectionStart());
						}
                    }

					@Override
					public void onRefreshClick() {
						
					}					
                };
                dialog2.setApplication(application);
                dialog2.setText("#");
                dialog = dialog2;
                dialog2.show();
                break;

            // User picker. Any "@" in the chosen screen name is stripped before the prefix is
            // added, so each path adds exactly one.
            case DIALOG_AUTOCOMPLETE_REPLY:
                AutoCompleteDialog aDialog = new AutoCompleteDialog(this) {
                    @Override
                    public void onUserSelect(String screenName) {
                        // Text longer than one character ending in "@" gets the name appended: "hi
                        // @" with "bob" gives "hi @bob ".
                        if (textMessage.getText().length() > 1 && textMessage.getText()
                                .subSequence(textMessage.getText().length() - 1, textMessage.getText().length())
                                .toString().equals("@")) {
                            textMessage.setText(textMessage.getText() + screenName.replace("@", "") + " ");
                            textMessage.moveCursorToTextEnd();
                        } else if (textMessage.getText().length() == 0 || !textMessage.getText()
                                .subSequence(textMessage.getText().length() - 1, textMessage.getText().length())
                                .toString()
                                .equals("@")) {
                            
                            // Empty text, or text not ending in "@", gets "@name " at the cursor.
                            UIHelper.insertTweetText(textMessage, "@" + screenName.replace("@", "") + " ", textMessage.getSelectionStart());
                        } else {
                            // Remaining case: the text is exactly "@", so "bob " is appended,
                            // giving "@bob ".
                            UIHelper.addTweetText(textMessage, screenName.replace("@", "") + " ");
                        }
                    }
                };

                aDialog.setShowRealName(application.getPrefs().isEnableRealNames());
                aDialog.setApplication(application);
                // Only text longer than one character passes its last character as the starting
                // filter.
                if (textMessage.getText().length() > 1)
                    aDialog.setText(textMessage.getText()
                            .subSequence(textMessage.getText().length() - 1, textMessage.getText().length())
                            .toString());

                dialog = aDialog;
                break;

            // Success dialog; its checkbox, when ticked, turns off future confirmations.
            case DIALOG_SENT_CONFIRMATION:
                final CheckBox checkBox = new CheckBox(this);

                checkBox.setText(getText(R.string.composer_dontshowconfirmationagain));
                checkBox.setTextColor(Color.GRAY);
                checkBox.setChecked(false);
                checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Stored as soon as the box changes.
                        application.getPrefs().setConfirmationCheckDisabled(isChecked);
                    }
                });

                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setTitle(
                            R.string.tweet_successfully_posted).setView(checkBox).setPositiveButton(
                            R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            finish();
                        }
                    }).create();
                break;

            // Error title plus "while sending"; the message is popupMessage as set by the failing
            // path.
            case DIALOG_ERROR_SENDING:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(
                            popupMessage).setTitle(getText(R.string.dialogtitle) + " " + getText(R.string.while_sending)).setPositiveButton(
                            R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).create();
                break;

            // Asks before shortening links; "%s" in the message is replaced with the configured
            // URL service name.
            case DIALOG_SHORTEN_LINKS:

                // Yes shortens and then sends; no sends with the override set so this prompt isn't
                // shown again.
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setTitle(
                            R.string.dialog_title_shorten_links).setMessage(
                            getText(R.string.dialog_message_shorten_links).toString().replace(
                                    "%s", prefs.getUrlService())).setPositiveButton(
                            R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        shortenLinks(true);
                    }
                }).setNegativeButton(R.string.alert_dialog_n_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                sendTweet(true, false, false);
                            }
                        }).create();
                break;

            // Builds a shortener only to show its service name in the message; the yes button
            // starts a new one through shortenTweet.
            case DIALOG_SHORT_WITH_TWITLONGER:
                // -1 and null are passed for the shortener's id and extra arguments, the same as
                // in shortenTweet.
                TweetShortenerAPI t = TweetShortenerAPI.getInstance(this, textMessage,
                        getSelectedAccount(), -1, null, application.getPrefs().getTweetShortener());
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setTitle(
                            R.string.twitlonger_shorten_text_title).setMessage(
                            getText(R.string.twitlonger_shorten_text).toString().replace("%s",
                                    t.getServiceName())).setPositiveButton(R.string.alert_dialog_n_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                shortenTweet();
                            }
                        }
                        ).setNegativeButton(R.string.alert_dialog_n_no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }
                        ).create();
                break;

            // Explains that direct messages aren't sent from this screen; OK only closes it.
            case DIALOG_REDIRECT_DM:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(
                            R.string.redirect_dm_dialog_message).setTitle(
                            R.string.sending_direct_messages).setPositiveButton(
                            R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).create();
                break;

            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // The progress dialog is reused between shows, so its title is refreshed from
        // customDialogTitle each time.
        if (mProgressDialog != null) {
            switch (id) {
                case DIALOG_PHOTO_PROGRESS:
                    mProgressDialog.setTitle(customDialogTitle);
                    break;
            }
        }
    }

    /**
     * Sends text through the configured tweet shortener. On success the returned id goes to
     * twitlonger_id and sendTweet is called with the shortened flags; on error an error dialog
     * shows and the editor is enabled again.
     */
    private void shortenTweet() {
        if (textMessage.getText().length() == 0) {
            Toast.makeText(this, "Can't shorten empty tweet!", Toast.LENGTH_SHORT).show();
            UCLogger.d(TAG, "Someone tried to shorten empty tweet...");
        } else {
            // Cleared so a failed run can't leave an old id to be linked to the next tweet.
            twitlonger_id = null;
            // The editor is locked while the shortener reads and rewrites its text.
            textMessage.setEnabled(false);
            TweetShortenerAPI t = TweetShortenerAPI.getInstance(this, textMessage,
                    getSelectedAccount(), -1, null, application.getPrefs().getTweetShortener());

            // The callbacks run when the task finishes; the success path doesn't unlock the editor
            // itself.
            t.setTweetShortenListener(new TweetShortenListener() {

                @Override
                public void onTwitLongerTaskFinished(TweetShortenerAPI task) {
                    // The shortener's id is kept so the worker can link it to the posted tweet.
                    twitlonger_id = task.message_id;
                    sendTweet(false, true, true);

                }

                @Override
                public void onTwitLongerTaskError(TweetShortenerAPI task) {
                    // Only the error path unlocks the editor again.
                    new TwitLongerErrorDialog(SendTweet.this, R.string.dialog_twitlonger_error_failed).show();
                    textMessage.setEnabled(true);
                }
            });

            new TweetShortenTask().execute(t);
        }
    }

    /**
     * Toggles the window progress bar and the activity spinner; exceptions from either call are
     * swallowed.
     */
    public void showSpinner(boolean show) {

        try {
            if (show) {
              setProgressBarVisibility(true);
              actvitySpinner.setVisibility(View.VISIBLE);
            } else {
              setProgressBarVisibility(false);
              actvitySpinner.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Stores the filename only; MediaSenderThread passes null after a successful upload.
     */
    protected void setHasPhoto(String filename, boolean b) {
        photoFilename = filename;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Logs every result before the blocks below are tried one after another.
        UCLogger.i(TAG, "TwidroydActivity.onActivityResult: " + requestCode + " / " + resultCode);

        // result of the plugin chooser started in startPluginChooser
        if (requestCode == GalvibexClient.ACTIVITY_PLUGIN_GET && resultCode == Activity.RESULT_OK) {

            // A picker can return coordinates; both must be present for location to be turned on.
            if (data.hasExtra("latitude") && data.hasExtra("longitude")) {
                postLocation = true;
                current_latitude = data.getDoubleExtra("latitude", 0.0);
                current_longitude = data.getDoubleExtra("longitude", 0.0);
                Toast.makeText(this, R.string.info_location_added_to_tweet, Toast.LENGTH_LONG)
                        .show();
            }

            // place_id
            if (data.hasExtra("place_id")) {
                // A place id also turns location on, even without coordinates.
                postLocation = true;
                current_place_id = data.getLongExtra("place_id", 0);
            }

            try {
                // Result handling in order: optional title, subject and text are appended to the
                // tweet, then the returned URI decides between a link and a media attachment.
                Uri returnUri = data.getData();

                // Each piece gets a trailing space so consecutive pieces don't run together.
                if (data.hasExtra(Intent.EXTRA_TITLE)) {
                    addTweetText(data.getStringExtra(Intent.EXTRA_TITLE) + " ");
                }

                if (data.hasExtra(Intent.EXTRA_SUBJECT)) {
                    addTweetText(data.getStringExtra(Intent.EXTRA_SUBJECT) + " ");
                }

                if (data.hasExtra(Intent.EXTRA_TEXT)) {
                    addTweetText(data.getStringExtra(Intent.EXTRA_TEXT) + " ");
                }

                // A web URI is added as text only; the return skips media handling, the later
                // blocks and super.
                if (returnUri.getScheme().equals("http")) {
                    addTweetText(returnUri.toString());
                    return;
                }

                // Content URIs become attachments; isVideo picks the video or image projection.
                if (returnUri.getScheme().equals("content")) {
                    activity_result_upload_image_path = returnUri.toString();
                    if (YFrogVideo.isVideo(this, returnUri)) {
                        addVideo(returnUri);
                    } else {
                        addImage(returnUri);
                    }
                }

                textMessage.requestFocus();
            } catch (Exception ex) {
            }
        }

        // YouTube results are only logged.
        if (requestCode == ACTIVITY_YOUTUBE_RESULT) {
            UCLogger.i(TAG, "Youtube Result " + data.toURI() + " / " + data);
        }

        // Gallery result path: the intent's URI form is taken as the filename, and the
        // caption/account dialog is requested.
        if (requestCode == ACTIVITY_SELECT_PICTURE) {
            String filename;
            try {
                filename = data.toURI();
            } catch (Exception ex) {
                return;
            }

            try {
                UCLogger.i(application.getPrefs().getStringPref("image_provider4", "native"),
                        "Got Filename + " + filename);

                // Only an OK result with a non-empty name is used.
                if (resultCode == RESULT_OK && filename != null && filename.length() > 0) {
                    activity_result_upload_image_path = filename;
                    CrashAvoidanceHelper.showDialog(this, DIALOG_UPLOAD_CAPTION_AND_ACCOUNT);
                    textMessage.requestFocus();
                }
            } catch (Exception ex) {
                UCLogger.i(TAG, "Nothing returned from gallery picker");
            }
        }

        // Camera result: the URI prepared before the capture is the file; any result except cancel
        // is accepted.
        if (requestCode == ACTIVITY_GET_PICTURE) {
            final String filename;
            try {
                // Throws when no capture URI was prepared, and the catch returns.
                filename = mPhotoVideoUri.toString();
            } catch (Exception ex) {
                return;
            }

            try {
                UCLogger.i(TAG, "Got MediaURI + " + filename);

                // Unlike the gallery path, any non-cancelled code counts as success here.
                if (resultCode != Activity.RESULT_CANCELED && filename != null && filename.length() > 0) {
                    activity_result_upload_image_path = filename;

                    CrashAvoidanceHelper.showDialog(this, DIALOG_UPLOAD_CAPTION_AND_ACCOUNT);
                    textMessage.requestFocus();
                }
            } catch (Exception ex) {
                UCLogger.i(TAG, "Nothing returned from " + application.getPrefs().getStringPref("image_provider4", "native"));
            }
        } else {
            // Every code other than ACTIVITY_GET_PICTURE reaches this branch, including the plugin
            // code handled above.
            UCLogger.i(TAG, "Facebook result");
            // Returns the Facebook object waiting for authorization, if any, for the result to be
            // routed to it.
            Facebook facebook = FacebookSession.wakeupForAuthCallback();

            if ( facebook!=null )
            {
                UCLogger.i(TAG, "Facebook authorizeCallback");
                facebook.authorizeCallback(requestCode, resultCode, data);
                // A non-OK result means authorization didn't finish, so cross-posting is turned
                // off again.
                if ( facebookButton!=null && resultCode != Activity.RESULT_OK )
                {
                    facebookButton.setChecked(false);
                }
                return;
            }
        }

        // Reached only by ACTIVITY_GET_PICTURE or when no Facebook callback was pending.
        super.onActivityResult(requestCode, resultCode, data);

        UCLogger.i(TAG, "onActivity Result called");
    }

    /**
     * handleMediaSelection relies on the projection order: index 0 is the file path, 2 the media
     * id and 3 the orientation.
     */
    private void addImage(Uri returnUri) {
        String[] projection = {MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION};
        handleMediaSelection(returnUri, projection, false);
    }

    /**
     * Only three columns, so handleMediaSelection leaves orientation at 0 for videos.
     */
    private void addVideo(Uri returnUri) {
        String[] projection = {MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.MIME_TYPE,
                MediaStore.Video.VideoColumns._ID};
        handleMediaSelection(returnUri, projection, true);
    }

    /**
     * A repeated path only shows a toast; the path isn't added again.
     */
    private void addPathToAttached(String path) {
        if (filePaths != null) {
            if (!filePaths.contains(path)) {
                filePaths.add(path);
            } else {
                Toast.makeText(this, "This file already being attached", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Resolves a picked URI to a local file path, id and orientation and adds it as an attachment.
     * When the provider can't be queried, or the URI is a gallery one, the content is first copied
     * into a local file.
     */
    private void handleMediaSelection(Uri path, String[] projection, boolean isVideo) {
        // Gallery URIs are rewritten to the other gallery authority before the query.
        if (path.toString().startsWith("content://com.android.gallery3d.provider")) {
            // gallery3d provider URIs are served under the Google gallery authority
            path = Uri.parse(path.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
        }

        // A null cursor is possible and is handled below.
        Cursor cursor = getContentResolver().query(path, projection, null, null, null);
        String filePath = null;
        int media_id = -1;
        int orientation = 0;

        // No cursor means the provider couldn't be queried, so the content is copied locally; the
        // name uses the current attachment count, so the third attachment is named
        // ec_tmp_img_2.jpg.
        if (cursor == null) {
            if (path == null || path.toString().length() == 0) {
                Toast.makeText(this, "Can't process an image", Toast.LENGTH_SHORT).show();
            } else {
                showSpinner(true);
                imageDownloadTask = new GetBitmapFileTask();
                // media_id is still -1 here, so the copied image is added without a MediaStore
                // thumbnail fallback.
                imageDownloadTask.execute("ec_tmp_img_" + attachedMedia.size() + ".jpg", path, media_id);
            }
            return;
        } else {
            // Reads the first row only; a URI names one item.
            cursor.moveToFirst();


            // Column reads check each index because a provider may not support every requested
            // column.
            if (projection.length > 0) {
                int column_index = cursor.getColumnIndex(projection[0]);
                if (column_index >= 0)
                    filePath = cursor.getString(column_index);
            }

            // Media id, used later for MediaStore thumbnails.
            if (projection.length > 2) {
                int column_index = cursor.getColumnIndex(projection[2]);
                if (column_index >= 0)
                    media_id = cursor.getInt(column_index);
            }

            // Image orientation in degrees; videos don't request this column.
            if (projection.length > 3) {
                int column_index = cursor.getColumnIndex(projection[3]);
                if (column_index >= 0)
                    orientation = cursor.getInt(column_index);
            }

            cursor.close();

            // Gallery items are always copied through GetBitmapFileTask, even when the cursor gave
            // a path.
            if (path.toString().startsWith("content://com.google.android.gallery3d")) {
                imageDownloadTask = new GetBitmapFileTask();
                imageDownloadTask.execute("ec_tmp_img_" + attachedMedia.size() + ".jpg", path, media_id);
                return;
            } else if (filePath != null) {
                // addPathToAttached only warns about a duplicate; addAttachment runs in both
                // cases.
                addPathToAttached(filePath);
                addAttachment(path, media_id, filePath, orientation, isVideo);
            } else {
                Toast.makeText(this, "Can't process an image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes the remote copy of already uploaded media on a new thread and then calls the
     * callback with a null message from that thread. For unsent media the callback runs at once on
     * the caller's thread. Callbacks that touch views must post to mHandler.
     */
    private void removeMediaIfAlreadyUploaded(final MediaModel media, final Handler.Callback callback) {
        if (media != null && media.isSent()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // The photo id is looked up from the uploaded URL, using the older-API
                        // signature headers.
                        Header[] headers = application.getCachedApi().getTwitterApi().getSignatureHeadersForOlderApi(getSelectedAccount());
                        String photoId = PlixiService.getDetailsFromUrl(headers, media.uploadedUrl);
                        PlixiService.deletePhoto(headers, photoId);
                    } catch (PlixiService.PlixiException e) {
                        e.printStackTrace();
                    } finally {
                        // The callback runs even when deletion failed, so callers always continue.
                        if (callback != null) {
                            callback.handleMessage(null);
                        }
                    }

                }
            }).start();
        } else {
            // Nothing to delete remotely, so the caller continues at once.
            if (callback != null) {
                callback.handleMessage(null);
            }
        }
    }

    /**
     * Asks before removing an original attachment, which has no filter dialog of its own.
     */
    private void showRemoveMediaDialog(final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(R.string.remove_photo_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAttachment(view);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Steps in order: stop any upload, drop the model, recompute the counter from what is left,
     * remove the thumbnail, delete the remote copy if sent, delete local previews for non-original
     * media, then forget its URL and source path so the file can be attached again.
     */
    private void deleteAttachment(final View view) {
        Object tag = view.getTag();
        if (tag != null && tag instanceof MediaModel) {
            MediaModel media = (MediaModel) tag;
            // Cancelling first keeps a running upload from marking the removed media as sent.
            cancelMediaUpload();
            attachedMedia.remove(media);
            // The counter reserves the length of the remaining URLs only.
            textMessage.attachedMediaLength = getAttachedMediaUrls().length();
            textMessage.updateLengthCounter();
            attachmentsHolder.removeView(view);
            removeMediaIfAlreadyUploaded(media, null);
            try {
                // Originals have no preview files of their own, so only other media have files
                // deleted here.
                if (!media.isOrigin()) {
                    deletePreviewFromStorage(media, true);
                }
            } catch (Exception e) {
            }
            // Removed so removeUploadedImages doesn't try to delete it a second time.
            if (photosToDelete.contains(media.uploadedUrl)) {
                photosToDelete.remove(media.uploadedUrl);
            }

            // Frees the source path so attaching the same file again isn't reported as a
            // duplicate.
            if (filePaths != null) {
                if (filePaths.contains(media.getOriginalPath())) {
                    filePaths.remove(media.getOriginalPath());
                }
            }
        }
    }

    /**
     * Adds the model to attachedMedia and a square thumbnail to attachmentsHolder together, with
     * the model as the view's tag so clicks and deletions can find it.
     */
    private void addMediaForUpload(final MediaModel media) {
        final float attachmentPreviewSize = getResources().getDimension(R.dimen.attachment_def_preview_size);
        if (media != null) {
        
            // The size comes from a dimension resource, converted from float to int pixels.
            final ImageView iv = new ImageView(this);
            iv.setScaleType(ScaleType.CENTER_CROP);
            iv.setLayoutParams(new LayoutParams((int) attachmentPreviewSize, (int) attachmentPreviewSize));
            // Media with no preview bitmap show the stock camera icon.
            if (media.getImage() != null) {
                iv.setImageBitmap(media.getImage());
            } else {
                iv.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_camera));
            }

            iv.setAdjustViewBounds(true);
            // A click acts on the model in the view's tag, so the same listener works for every
            // thumbnail.
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof MediaModel) {
                        // Originals have no filter preview, so a click only offers removal; other
                        // media open the attachment dialog.
                        if (((MediaModel) tag).isOrigin()) {
                            showRemoveMediaDialog(view);
                        } else {
                            showAttachmentsDialog((MediaModel) tag, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    // arg2 == 1 asks for deletion. Otherwise arg1 == 1 asks for a
                                    // re-upload after a filter change, which first removes any
                                    // remote copy and marks the media unsent so MediaSenderThread
                                    // processes it again.
                                    if (msg.arg2 == 1) {
                                        deleteAttachment(view);
                                    } else if (msg.arg1 == 1) {
                                        cancelMediaUpload();
                                        // Its callback may run on a background thread, so the
                                        // upload is posted to mHandler.
                                        removeMediaIfAlreadyUploaded(media, new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message msg) {
                                                // Only sent media had a URL queued for deletion; it
                                                // is removed since the remote copy is already gone.
                                                if (media.isSent()) {
                                                    if (photosToDelete.contains(media.uploadedUrl)) {
                                                        photosToDelete.remove(media.uploadedUrl);
                                                    }
                                                    media.setIsSent(false);
                                                }
                                                // The re-upload starts on the UI thread because
                                                // uploadImage touches views.
                                                if (mHandler != null) {
                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The path is extracted after the dialog closes so
                                                            // the latest filter choice is used.
                                                            String path = AttachedMediaDialog.extractImagePath(media);
                                                            uploadImage(getSelectedAccount(), path, textMessage.getText().toString(), true);
                                                        }
                                                    });
                                                }
                                                return true;
                                            }
                                        });

                                    }
                                    return true;
                                }
                            });

                        }
                    }
                }
            });
            // The tag must be set before the view can be clicked; every handler above reads it.
            iv.setTag(media);

            // The list and the holder get the model at the same time, which deleteAttachment
            // relies on.
            attachedMedia.add(media);
            attachmentsHolder.addView(iv);

            // Originals get a toast that filters are unavailable. Other media open the filter
            // dialog at once when filters are enabled; closing it deletes (arg2 == 1) or
            // re-uploads.
            if (media.isOrigin()) {
                Toast.makeText(this, R.string.filters_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                // With filters off the media stays unsent and is uploaded by the next send.
                if (prefs.isFiltersEnabled()) {
                    showAttachmentsDialog(media, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.arg2 == 1) {
                                deleteAttachment(iv);
                            } else {
                                String path = AttachedMediaDialog.extractImagePath(media);
                                // Set unsent so the next sender run uploads the filtered version.
                                media.sent = false;
                                uploadImage(getSelectedAccount(), path, textMessage.getText().toString(), true);
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Closes the attachment popup if one is open and reports whether it did; onKeyDown uses that
     * to decide whether back does anything else.
     */
    private boolean closeAttachmentsDialog() {
        boolean closed = false;
        if (getAttachmentsDialog() != null) {
            getAttachmentsDialog().dismiss();
            setAttachmentsDialog(null);
            closed = true;
        }

        return closed;
    }

    /**
     * Does nothing with an empty attachment list. After hiding the keyboard, it builds the popup
     * 100 ms later on mHandler, at full width and screen height minus the status bar, so a
     * 1280-pixel screen with a 50-pixel bar gives 1230.
     */
    private void showAttachmentsDialog(final MediaModel media, final Handler.Callback closeCallback) {
        if ((attachedMedia != null) && (attachedMedia.size() >= 1)) {
            hideKeyboard();
            // The delay lets the keyboard hide before the popup measures the screen.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The layout is inflated without a parent because the popup owns it.
                    View layout = getLayoutInflater().inflate(R.layout.dialog_filters, null);
                    setAttachmentsDialog(new AttachedMediaDialog(SendTweet.this, layout, media, true, true, false));
                    getAttachmentsDialog().setWidth(LayoutParams.MATCH_PARENT);
                    int[] screenSize = ActivityHelper.getScreenSize(SendTweet.this);
                    // screenSize[1] is the height; the status bar is subtracted so the popup fits
                    // below it.
                    getAttachmentsDialog().setHeight(screenSize[1] - ActivityHelper.getStatusBarHeight(SendTweet.this));
                    getAttachmentsDialog().setOnCloseListener(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // On close, finds the thumbnail whose model equals the one in msg.obj,
                            // shows its new image, and recycles the old bitmap.
                            int childsCount = attachmentsHolder.getChildCount();
                            Bitmap oldBitmap = null;
                            MediaModel forMedia = null;
                            if (msg != null && msg.obj != null && msg.obj instanceof MediaModel) {
                                forMedia = (MediaModel) msg.obj;
                            }
                            for (int i = 0; i < childsCount; i++) {
                                View view = attachmentsHolder.getChildAt(i);
                                if (view != null && view instanceof ImageView) {
                                    ImageView wrappedView = (ImageView) view;
                                    Object tag = view.getTag();
                                    if (tag != null && tag instanceof MediaModel) {
                                        MediaModel media = (MediaModel) tag;
                                        // Equality is by preview path, so the model returned from
                                        // the dialog matches the tagged one.
                                        if (media.equals(forMedia)) {
                                            final Drawable oldDrawable = wrappedView.getDrawable();
                                            if (oldDrawable != null && oldDrawable instanceof BitmapDrawable) {
                                                oldBitmap = ((BitmapDrawable) oldDrawable).getBitmap();
                                            }
                                            Bitmap newBitmap = media.getImage();
                                            wrappedView.setImageBitmap(newBitmap);
                                            wrappedView.invalidate();
                                            // The old bitmap is recycled only when it differs, so
                                            // a bitmap still on screen is never recycled.
                                            if (oldBitmap != null && oldBitmap != newBitmap) {
                                                oldBitmap.recycle();
                                            }
                                        }
                                    }
                                }
                            }

                            // The popup reference is cleared before the caller's callback runs.
                            setAttachmentsDialog(null);
                            if (closeCallback != null) {
                                closeCallback.handleMessage(msg);
                            }
                            return true;
                        }
                    });
                    // The popup isn't shown once the activity is finishing; errors while showing
                    // it are only printed.
                    if (!isFinishing()) {
                        try {
                            getAttachmentsDialog().showAtLocation((View) getWindow().getDecorView().findViewById(android.R.id.content),
                                    Gravity.CENTER_HORIZONTAL, 0, ActivityHelper.getStatusBarHeight(SendTweet.this));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * Deletes the preview file and, when fully is true, the filtered preview as well.
     */
    private void deletePreviewFromStorage(MediaModel media, boolean fully) {
        if (fully) {
            ImagePreviewHelper.deleteFilteredPreviewFromStorage(media);
        }

        deleteFileSilently(media.getFullPath());
    }

    /**
     * Returns true only if a file existed and was deleted; empty paths and missing files return
     * false.
     */
    private boolean deleteFileSilently(String path) {
        boolean deleted = false;
        if (!TextUtils.isEmpty(path)) {
            path = path.replace("file://", "");
            File dstFile = new File(path);
            if (dstFile.exists()) {
                deleted = dstFile.delete();
            }
        }

        return deleted;
    }

    /**
     * Images always go through addImageForUpload, with orientation forced to 0 when no media id is
     * known. Videos need an id for their thumbnail; a video without one is not added.
     */
    private void addAttachment(Uri originUri, int originId, String sourcePath,
                               int orientation, boolean isVideo) {

        // -1 is the "no MediaStore id" value from handleMediaSelection and GetBitmapFileTask.
        if (originId == -1) {
            if (!isVideo) {
                addImageForUpload(originUri, sourcePath, 0, originId);
            }
        } else {
            if (!isVideo) {
                addImageForUpload(originUri, sourcePath, orientation, originId);
            } else {
                // MICRO_KIND gives the small thumbnail shown in the strip; it may be null.
                Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), originId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                if ((thumbnail != null) && (orientation != 0)) {
                    thumbnail = PreviewImageHelper.correctOrientation(thumbnail, orientation);
                }

                // Video models are origin models whose temp path is the source path itself, so
                // they're never filtered or deleted as temp files.
                addMediaForUpload(new MediaModel(originUri, sourcePath, thumbnail, sourcePath, true, true));
            }
        }
    }

    /**
     * Builds the preview off the UI thread; the string parameters carry the path, orientation, id
     * and URI in that order.
     */
    private void addImageForUpload(Uri path, String sourcePath, int orientation, int originalImageId) {
        GetImagePreviewAsyncTask imagePreviewAsyncTask = new GetImagePreviewAsyncTask();
        // Orientation and id travel as strings because the task takes String parameters; the task
        // parses them back.
        String[] params = {sourcePath, String.valueOf(orientation), String.valueOf(originalImageId), path.toString()};
        imagePreviewAsyncTask.execute(params);
    }

    /**
     * Builds a preview and thumbnail for one image and hands the resulting MediaModel to
     * addMediaForUpload; a null result, or one without a path, is dropped.
     */
    private class GetImagePreviewAsyncTask extends AsyncTask<String, Integer, MediaModel> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks the screen busy until onPostExecute.
            setBusy(true);
        }

        @Override
        protected MediaModel doInBackground(String... params) {
            int orientation;
            int originId;
            String sourcePath;
            String originUriPath;
            Uri originUri;
            MediaModel media = null;

            // Missing parameters fall back to defaults: orientation 0, id -1 and no URI.
            if (params != null && params.length >= 1) {
                sourcePath = (params.length > 0 && params[0] != null) ? params[0] : null;
                // Integer.valueOf throws on a non-number string; the callers always pass numbers.
                orientation = (params.length > 1 && params[1] != null) ? Integer.valueOf(params[1]) : 0;
                originId = (params.length > 2 && params[2] != null) ? Integer.valueOf(params[2]) : -1;
                originUriPath = (params.length > 3 && params[3] != null) ? params[3] : null;
                originUri = (originUriPath != null) ? Uri.parse(originUriPath) : null;

                // The preview size depends on density, 320 to 640 pixels.
                Bitmap image = PreviewImageHelper.getImagePreview(SendTweet.this, sourcePath,
                        determineFilterPreviewSizeForCurrentDisplaySize(SendTweet.this));
                if (image != null) {
                    if (orientation != 0) {
                        image = PreviewImageHelper.correctOrientation(image, orientation);
                    }

                    // The temp name is a hash of the source path, so the same source always maps
                    // to the same temp file and compares equal as a MediaModel.
                    String tmpFileName = ImageCache.getStringHash(sourcePath);
                    String path = PreviewImageHelper.saveBitmapInTemporaryStorage(image, tmpFileName, Bitmap.CompressFormat.PNG);
                    // A null path means the preview couldn't be saved; the media is then handled
                    // as an original, and the large preview is freed at once.
                    boolean isOrigin = (path == null);

                    if (isOrigin) {
                        image.recycle();
                        image = null;

                        // With a known id the MediaStore thumbnail replaces the preview and the
                        // source path is used. Without one the path stays null and onPostExecute
                        // drops the media.
                        if (originId != -1) {
                            image = MediaStore.Images.Thumbnails.getThumbnail(SendTweet.this.getContentResolver(), originId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                            path = sourcePath;
                        } else {
                            path = null;
                        }
                    } else {
                        // Saved previews are shrunk to a proportional thumbnail of 100 for the
                        // strip; the saved preview file keeps its full size.
                        Bitmap resizedImage = ThumbnailUtilsHelper.createProportionalThumbnail(image, 100);
                        if (resizedImage != null) {
                            image.recycle();
                            image = resizedImage;
                        }
                    }

                    // The final flag is false: this task only handles images.
                    media = new MediaModel(originUri, sourcePath, image, path, isOrigin, false);

                    // Clears any leftover filtered preview for this temp name, so an earlier
                    // filter result isn't reused.
                    ImagePreviewHelper.deleteFilteredPreviewFromStorage(media);
                }
            }

            return media;
        }

        @Override
        protected void onPostExecute(MediaModel result) {
            super.onPostExecute(result);
            // Cleared on the UI thread before the media is added.
            setBusy(false);

            // A null path means no usable file, so nothing is attached.
            if (result != null && result.getFullPath() != null) {
                addMediaForUpload(result);
            }
        }
    }


    /*
     * appends the given text to the tweet text view
     */

    public void addTweetText(final String text) {
    	// Delegates to UIHelper, which works on the editor widget.
    	UIHelper.addTweetText(textMessage, text);
    }

    /**
     * Shows the inline bar at 1 and applies the theme's drawable, so it's visible before the first
     * real progress value.
     */
    private void showMediaUploadProgress() {
        mediaUploadProgress.setVisibility(View.VISIBLE);
        mediaUploadProgress.setProgress(1);
        mediaUploadProgress.setProgressDrawable(theme.getProgressBarDrawable());
    }

    /**
     * Starts a sender task for all unsent attachments when none is running, and shows the inline
     * bar. The task reads attachedMedia itself, so the path and caption arguments don't choose
     * what is uploaded.
     */
    public void uploadImage(TwitterAccount selected_account, String photoFilename, String caption, boolean background) {
        if ((mediaSenderThread == null) || (mediaSenderThread.getStatus() == AsyncTask.Status.FINISHED)) {
            mediaSenderThread = new MediaSenderThread(false);
            showMediaUploadProgress();
            mediaSenderThread.execute(selected_account);
        }

    }

    /**
     * Same as uploadImage, but without showing the inline progress bar.
     */
    public void uploadAllMedia(TwitterAccount selected_account) {
        if ((mediaSenderThread == null) || (mediaSenderThread.getStatus() == AsyncTask.Status.FINISHED)) {
            mediaSenderThread = new MediaSenderThread(false);
            mediaSenderThread.execute(selected_account);
        }
    }

    private String getMediaFileName(MediaModel media) {
        // Filter 0 means the original image, logged as "original".
        if (media.getAppliedFilter() == 0) {
            photoFilename = "file://" + media.getOriginalPath();
            FlurryLogging.trackEvent("usedPhotoFilter", FlurryLogging.asMap("filterType","original"));
        } else {
            // Produces a new file, which callers queue for deletion when it differs from the
            // original.
            photoFilename = FilterHelper.applyFilterToGeTJPEGImagePath(SendTweet.this, media.getOriginalPath(), media.getAppliedFilter(),
                    application.getPrefs().getImageQuality(this), true);
            FlurryLogging.trackEvent("usedPhotoFilter", FlurryLogging.asMap("filterType",String.valueOf(media.getAppliedFilter())));
        }

        return photoFilename;
    }

    /**
     * Adds a path once; empty paths and duplicates are skipped. The files are deleted when the
     * activity is destroyed.
     */
    private void queueTempFileDeletion(String photoFilename) {
        if (!TextUtils.isEmpty(photoFilename)) {
            if (!mTempFilesList.contains(photoFilename)) {
                mTempFilesList.add(photoFilename);
            }
        }
    }

    /**
     * Current copy task; its dialog's cancel button and onPostExecute refer to it.
     */
    GetBitmapFileTask imageDownloadTask;

    /**
     * One attachment: its source, preview bitmap and preview path, whether it's an original
     * without a separate preview or a video, its filter and its upload state.
     */
    public static class MediaModel implements Serializable {
        /**
         * Set once the upload succeeds; MediaSenderThread skips sent media.
         */
        private boolean sent = false;
        /**
         * Before upload it holds a placeholder of the same length as the expected URL, so the
         * counter can reserve room; after upload it holds the real URL.
         */
        private String uploadedUrl = "";
        /**
         * 0 means no filter; getMediaFileName then uploads the original file.
         */
        private int appliedFilter = 0;

        /**
         * Fixed at construction; later state changes only touch sent, uploadedUrl, appliedFilter
         * and the bitmap.
         */
        private final Uri mOriginUri;
        private final String mOriginalPath;
        private final boolean mIsOrigin;
        private Bitmap mImage;
        private final String mTmpPath;
        private boolean isVideo;

        public MediaModel(Uri originUri, String originalPath, Bitmap image, String tmppath, boolean isOrigin, boolean isVideo) {
            mOriginUri = originUri;
            mOriginalPath = originalPath;
            mImage = image;
            mTmpPath = tmppath;
            mIsOrigin = isOrigin;
            this.isVideo = isVideo;
        }

        public Uri getOriginUri() {
            return mOriginUri;
        }

        public boolean isVideo() {
            return isVideo;
        }

        public int getAppliedFilter() {
            return appliedFilter;
        }

        public void setAppliedFilter(int appliedFilter) {
            this.appliedFilter = appliedFilter;
        }

        /**
         * Identity is the preview path alone, so two models with the same hashed temp name are
         * equal. hashCode uses the same field, keeping the two consistent.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mTmpPath == null) ? 0 : mTmpPath.hashCode());
            return result;
        }

        /**
         * Null paths compare equal to each other, so two models without a path are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            MediaModel other = (MediaModel) obj;
            if (mTmpPath == null) {
                if (other.mTmpPath != null) {
                    return false;
                }
            } else if (!mTmpPath.equals(other.mTmpPath)) {
                return false;
            }
            return true;
        }

        public void setImage(Bitmap image) {
            this.mImage = image;
        }

        public Bitmap getImage() {
            return mImage;
        }

        public String getFullPath() {
            return mTmpPath;
        }

        public boolean isSent() {
            return sent;
        }

        public void setIsSent(boolean isSent) {
            this.sent = isSent;
        }

        /**
         * Returns the preview file's name only when the file exists; otherwise the empty string.
         */
        public String getNameWithExt() {
            if (getFullPath() != null) {
                File file = new File(getFullPath());
                if (file.exists()) {
                    return file.getName();
                }
            }

            return "";
        }

        /**
         * Lower-cases the name and cuts at ".jpg" or ".png": "IMG_1.JPG" gives "img_1".
         */
        public String getName() {
            String name = getNameWithExt();
            name = name.toLowerCase();
            if (name.indexOf(".jpg") != -1) {
                name = name.substring(0, name.indexOf(".jpg"));
            }
            if (name.indexOf(".png") != -1) {
                name = name.substring(0, name.indexOf(".png"));
            }

            return name;
        }

        /**
         * The directory part of the preview path with its trailing slash: "/a/b/c.png" gives
         * "/a/b/". When the file is missing, the name is "", indexOf("") is 0, and the result is
         * "".
         */
        public String getPath() {
            return getFullPath() != null ? getFullPath().substring(0,
                    getFullPath().indexOf(getNameWithExt())) : mTmpPath;
        }

        public String getOriginalPath() {
            return mOriginalPath;
        }

        public boolean isOrigin() {
            return mIsOrigin;
        }

        /**
         * MIME type from the preview path's extension, so ".png" gives "image/png". On an
         * exception the raw extension is returned instead.
         */
        public Object getType() {
            String mimetype = null;
            try {
                MimeTypeMap map = MimeTypeMap.getSingleton();
                mimetype = map.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(getFullPath()));
            } catch (Exception ex) {
                mimetype = String.valueOf(MimeTypeMap.getFileExtensionFromUrl(getFullPath()));
            }

            return mimetype;
        }
    }

    /**
     * Outcome of one sender run: whether it succeeded and, on failure, the exception to report, or
     * null for a quiet failure.
     */
    private class MediaSenderResult {
        private final Exception exception;
        private final boolean success;
        private boolean nativeImage = false;

        public MediaSenderResult(final Exception exception, final boolean success, boolean nativeImage) {
            this.exception = exception;
            this.success = success;
            this.nativeImage = nativeImage;
        }

        public Exception getException() {
            return exception;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isNativeImage() {
            return nativeImage;
        }

    }

    /**
     * Uploads every unsent attachment in order through a provider chosen per item, and records
     * each URL. Its onPostExecute may go on to post the tweet.
     */
    private class MediaSenderThread extends AsyncTask<Object, Integer, MediaSenderResult> {

        private TwitterAccount selected_account;
        /**
         * Cleared by cancelMediaUpload and checked after an upload returns, so a cancelled upload
         * isn't marked sent.
         */
        public boolean run = true;
        /**
         * When true, onPostExecute posts the tweet after a successful run and leaves the progress
         * dialog open for the send. It can be changed through a synchronized setter while the task
         * runs.
         */
        private boolean sendTweetAfterUpload = false;
        /**
         * Keeps the video wait loop spinning until the completion callback or a cancel clears it.
         */
        public boolean runWhileVideoDownloads = true;
        /**
         * Cleared when a native provider is chosen, since the photo is uploaded later inside
         * sendTweet, so the progress dialog stays open.
         */
        private boolean dismissDialog = true;

        public MediaSenderThread(boolean sendTweetAfterUpload) {
            this.sendTweetAfterUpload = sendTweetAfterUpload;
        }

        /**
         * doSendTweet calls this on a task that may already be running, so the post happens when
         * it finishes.
         */
        public synchronized void setSendTweetAfterUpload(boolean sendTweetAfterUpload) {
            this.sendTweetAfterUpload = sendTweetAfterUpload;
        }

        /**
         * Ends the video wait and cancels the task; run is cleared separately by
         * cancelMediaUpload.
         */
        public void cancelUpload() {
            runWhileVideoDownloads = false;

            cancel(true);
        }

        /**
         * Runs on the UI thread: hides the inline bar, clears isProcessingMedia, closes the
         * progress dialog unless a send follows, then posts or reports.
         */
        protected void onPostExecute(MediaSenderResult result) {
            mediaUploadProgress.setVisibility(View.GONE);
            isProcessingMedia = false;

            // The dialog stays open when the tweet is sent next, or when a native upload still has
            // to happen.
            if (mProgressDialog != null && mProgressDialog.isShowing() && dismissDialog) {
                if (!sendTweetAfterUpload) {
                    mProgressDialog.dismiss();
                }
            }

            // Success clears photoFilename and queues the last URL for deletion on exit; a
            // following send clears that queue once it succeeds.
            if (result.isSuccess()) {
            	setHasPhoto(null, false);
                // The list holds each URL once.
                if (!photosToDelete.contains(uploaded_photo_url)) {
                    photosToDelete.add(uploaded_photo_url);
                }
                if (sendTweetAfterUpload) {
                    sendTweet(false, false, false);
                }
            } else {
                // The listener stops the send and closes the dialog; the error dialog only shows
                // when an exception is present.
                listener.onError("", result.getException());
                if (result.getException() != null) {
                    CrashAvoidanceHelper.showDialog(SendTweet.this, DIALOG_ERROR_SENDING);
                }
            }
        }

        /**
         * Two attempts; a failure restarts the whole list, and items already marked sent are
         * skipped on the second pass.
         */
        protected MediaSenderResult doInBackground(Object... params) {
            // Counted down at the start of each attempt, so the catches see 0 on the last one.
            int tries = 2;
            selected_account = (TwitterAccount) params[0];

            MediaSenderResult result = null;

            while (tries > 0) {
                try {
                    tries--;

                    // Iterates the shared list directly; changes to it from the UI thread during
                    // the run aren't guarded.
                    for (final MediaModel media : attachedMedia) {
                        // Sent media are skipped, so a retry or a later run only uploads what is
                        // left.
                        if (media.sent == false) {

                            isProcessingMedia = true;

                            // The provider is chosen per item, so photos and videos in one list
                            // can go to different services.
                            if (media.isVideo()) {
                                UCLogger.i(TAG, "Video found");
                                photoapi = YFrogVideo.getInstance(selected_account,
                                        application.getPrefs().getVideoUploadProvider(SendTweet.this));
                            } else {
                                UCLogger.i(TAG, "photo provider: " + application.getPrefs().getStringPref("image_provider4", "native"));

                                // Image quality is passed only when no filter is applied; filtered
                                // images are encoded by getMediaFileName with the quality setting,
                                // so 0 here.
                                photoapi = PhotoProvider.getInstance(selected_account,
                                        application.getPrefs().getStringPref("image_provider4", "native"),
                                        media.getAppliedFilter() == 0 ? application.getPrefs().getImageQuality(SendTweet.this) : 0);
                            }

                            // The placeholder reserves room in the counter: a string of the native
                            // URL length from preferences, or a fake URL on the provider's domain
                            // with a six-character id.
                            if (photoapi instanceof NativeImage) {
                                media.uploadedUrl = new String(new char[application.getPrefs().getNativeImageUrlLength()]);
                            } else {
                                media.uploadedUrl = "http://" + photoapi.getServiceDomainName() + "/xxxxxx";
                            }

                            // Counter updates go through the editor's post because this runs in
                            // the background.
                            textMessage.post(new Runnable() {
                                @Override
                                public void run() {
                                    textMessage.attachedMediaLength = getAttachedMediaUrls().length();
                                    textMessage.updateLengthCounter();
                                }
                            });

                            // The native provider uploads later as part of sendTweet, so nothing
                            // is uploaded here.
                            if (photoapi instanceof NativeImage) {
                                dismissDialog = false;
                            } else {
                                // Outside a send the listener is marked cancelled and the item
                                // skipped; it stays unsent for the next run.
                                if (!is_sending) {
                                    listener.setCancelled();
                                } else {
                                    listener.setCancelled(false);

                                    FlurryAgent.onEvent("attach", HttpTransport.asMap("service", photoapi.getServiceName()));

                                    // Cleared so a URL from an earlier item can't be taken for
                                    // this one.
                                    uploaded_photo_url = null;
                                    UCLogger.d(TAG, "Loading photo from MediaUploader");

                                    String photoFilename = null;

                                    // Videos upload from their content URI; images from the
                                    // resolved, possibly filtered, file.
                                    if (media.isVideo()) {
                                        photoFilename = media.getOriginUri().toString();
                                    } else {
                                        photoFilename = getMediaFileName(media);
                                    }

                                    String ofp = media.getOriginalPath();
                                    boolean filterIsNotApplied = !TextUtils.isEmpty(photoFilename) &&
                                        !TextUtils.isEmpty(ofp) &&
                                        photoFilename.equals("file://" + ofp);

                                    // if not origin and filter is not applied then delete file after uploading
                                    boolean deleteAfterUploading = !media.isVideo() && !media.isOrigin() && !filterIsNotApplied;

                                    if (deleteAfterUploading) {
                                        queueTempFileDeletion(photoFilename);
                                    }

                                    // OAuth accounts sign the upload with headers; others pass
                                    // null.
                                    if (selected_account.isOAUTH()) {
                                        boolean needOldApiUrl = false;

                                        // That provider needs signatures made for the older API.
                                        if (photoapi instanceof Twitgoo) {
                                            needOldApiUrl = true;
                                        }

                                        Header[] headers;

                                        if (needOldApiUrl) {
                                            headers = application.getCachedApi().getTwitterApi().getSignatureHeadersForOlderApi(selected_account);
                                        } else {
                                            headers = application.getCachedApi().getTwitterApi().getSignatureHeaders(selected_account);
                                        }

                                        uploaded_photo_url =
                                                photoapi.uploadPhoto(
                                                        selected_account,
                                                        photoFilename,
                                                        SendTweet.this,
                                                        prefs,
                                                        mHandler,
                                                        textMessage.getText().toString(),
                                                        headers,
                                                        listener
                                                );
                                    } else {
                                        uploaded_photo_url =
                                                photoapi.uploadPhoto(
                                                        selected_account,
                                                        photoFilename,
                                                        SendTweet.this,
                                                        prefs,
                                                        mHandler,
                                                        textMessage.getText().toString(),
                                                        null,
                                                        listener
                                                );
                                    }

                                    // A video counts as uploaded even without an immediate URL;
                                    // the loop below waits, 500 ms at a time, until the completion
                                    // callback or a cancel clears runWhileVideoDownloads.
                                    if (uploaded_photo_url != null || media.isVideo()) {
                                        if (media.isVideo()) {
                                            while (runWhileVideoDownloads) {
                                                try {
                                                    Thread.sleep(500);
                                                } catch (Exception ex) {
                                                }
                                            }
                                        }

                                        // A cleared run flag means the upload was cancelled, so
                                        // the item isn't marked sent and the run fails.
                                        if (run) {
                                            media.setIsSent(true);
                                            media.uploadedUrl = uploaded_photo_url;

                                            textMessage.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(SendTweet.this, getText(R.string.photo_uploaded),
                                                            Toast.LENGTH_LONG).show();
                                                    textMessage.attachedMediaLength = getAttachedMediaUrls().length();
                                                    textMessage.updateLengthCounter();
                                                }
                                            });
                                        } else {
                                            // Cancelled run: a failure without an exception, so no
                                            // error dialog.
                                            return new MediaSenderResult(null, false, false);
                                        }
                                    } else {
                                        // A photo upload with no URL fails quietly, without an
                                        // exception.
                                        return new MediaSenderResult(null, false, false);
                                    }
                                }
                            }
                        }
                    }

                    // Reached when every item was sent, skipped, or left for the native path.
                    return new MediaSenderResult(null, true, false);
                } catch (TwitterException ex) {
                    ex.printStackTrace();
                    UCLogger.e(TAG, ": " + ex.toString());

                    // tries is 0 only on the second attempt.
                    if (tries == 0) {
                        result = new MediaSenderResult(ex, false, false);
                    }
                } catch (SocketTimeoutException ste) {
                    UCLogger.e(TAG, ": " + ste.toString());
                    ste.printStackTrace();

                    if (tries == 0) {
                        result = new MediaSenderResult(ste, false, false);
                    }
                } catch (Exception ex) {
                    UCLogger.e(TAG, ": " + ex.toString());
                    ex.printStackTrace();

                    if (tries == 0) {
                        result = new MediaSenderResult(ex, false, false);
                    }
                } catch (OutOfMemoryError oome) {
                    UCLogger.e(TAG, oome.toString());
                    return new MediaSenderResult(new Exception(oome.toString()), false, false);
                }
            }

            if (result == null) {
                result = new MediaSenderResult(null, false, false);
            }


            return result;
        }
    }

    /**
     * Background cleanup at destroy: deletes preview files for the given non-original media, then
     * every queued temp file. Each failure is ignored.
     */
    private class ThumbnailCacheExpireAsyncTask extends AsyncTask<MediaModel, Void, Void> {
        @Override
        protected Void doInBackground(MediaModel... medias) {
            if (medias != null && medias.length > 0) {
                for (MediaModel media : medias) {
                    try {
                        if (!media.isOrigin()) {
                            deletePreviewFromStorage(media, true);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // Runs after the previews, so filtered upload copies are removed too.
            if (mTempFilesList != null) {
                for (String tempFile : mTempFilesList) {
                    deleteFileSilently(tempFile);
                }
            }

            return null;
        }
    }

    /**
     * Copies a picked item into a local file with a progress dialog, then adds it as an
     * attachment. Parameters are the file name, source URI and media id in that order.
     */
    private class GetBitmapFileTask extends AsyncTask<Object, Integer, File> {

        private Uri url;
        private int id;

        /**
         * Progress arrives as a percentage for the download dialog.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mImageDownloadDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            showImageDownloadDialog();
        }

        @Override
        protected File doInBackground(Object... Params) {
            // Stays null unless the whole copy succeeds, so callers treat null as failure.
            File f = null;
            File cacheFile;
            String fileName = (String) Params[0];
            url = (Uri) Params[1];
            id = (Integer) Params[2];

            // External storage, when mounted, holds the copy in a hidden ".tmp" folder; otherwise
            // the app's cache directory is used.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                cacheFile = new File(Environment.getExternalStorageDirectory(), ".tmp");
            } else {
                cacheFile = SendTweet.this.getCacheDir();
            }

            if (!cacheFile.exists()) {
                cacheFile.mkdirs();
            }

            cacheFile = new File(cacheFile, fileName);

            InputStream instream = null;
            OutputStream output = null;
            Cursor galleryCursor = null;
            try {
                int length;
                long total = 0;
                // Gallery content is read through the resolver, and its size comes from the
                // "_size" column.
                if (url.toString().startsWith("content://com.google.android.gallery3d")) {
                    instream = getContentResolver().openInputStream(url);
                    galleryCursor = getContentResolver().query(url, null, null, null, null);
                    galleryCursor.moveToFirst();
                    length = galleryCursor.getInt(galleryCursor.getColumnIndex("_size"));
                    galleryCursor.close();
                } else {
                    // Anything else is opened as a URL; its content length drives progress and may
                    // be -1.
                    URL downloadUrl = new URL(url.toString());
                    URLConnection conexion = downloadUrl.openConnection();
                    conexion.connect();

                    instream = new BufferedInputStream(downloadUrl.openStream());
                    length = conexion.getContentLength();
                }

                output = new FileOutputStream(cacheFile);

                byte data[] = new byte[1024];
                int count;
                while ((count = instream.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    // Progress is only reported when the length is known: 512 of 2048 bytes gives
                    // (512 × 100) / 2048 = 25. total is a long so the multiplication doesn't
                    // overflow.
                    if (length > 0) {
                        publishProgress((int) ((total * 100) / length));
                    }
                }

                // Closed here so the file is complete before being returned; the finally below
                // closes it again without error.
                output.close();

                // Set only after the copy finished without an exception.
                f = cacheFile;
            } catch (Exception ex) {
                UCLogger.d(TAG, "Exception: " + ex.getMessage());
            } finally {
                // Closes everything whether or not the copy succeeded.
                if (galleryCursor != null && !galleryCursor.isClosed()) {
                    galleryCursor.close();
                }
                closeSilently(instream);
                closeSilently(output);
            }
            return f;
        }

        /**
         * Close errors are ignored; null streams are skipped.
         */
        private void closeSilently(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * On the UI thread: closes the dialog, ignores a cancelled task, and attaches the copy
         * with orientation 0 and the original id.
         */
        @Override
        protected void onPostExecute(File file) {

            // The dialog is closed before the cancel check so it never stays open.
            hideImageDownloadDialog();

            // A cancelled copy isn't attached.
            if (isCancelled()) return;

            // An empty file counts as failure and only shows a toast.
            if (file != null && file.length() > 0) {
                addAttachment(url, id, file.getAbsolutePath(), 0, false);
                addPathToAttached(file.getAbsolutePath());
            } else {
                Toast.makeText(application, "Can't process an image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tracks whether a hardware keyboard is open and resizes an open attachment popup to the new
     * screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // HARDKEYBOARDHIDDEN_NO means a hardware keyboard is exposed.
        isKeyBoardOpen = newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;

        super.onConfigurationChanged(newConfig);

        // Same sizing as showAttachmentsDialog: full width, and height minus the status bar.
        if (getAttachmentsDialog() != null) {
            int[] screenSize = ActivityHelper.getScreenSize(SendTweet.this);
            getAttachmentsDialog().onConfigurationChanged(screenSize[0], screenSize[1] - ActivityHelper.getStatusBarHeight(SendTweet.this));
        }
    }

    /**
     * Asks timelines to refresh 2.5 s after posting; the broadcast is local to the app.
     */
    void sendUpdateBroadcast() {

        // The delay is 2500 ms; errors, for example after the screen is gone, are only logged.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                try {
                    Intent updateIntent = new Intent();
                    updateIntent.setAction(GalvibexClient.UBERSOCIAL_UPDATE_TIMELINE);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                } catch (Exception ex) {
                    UCLogger.i(TAG, "Switched on/off very fast? View was not visible any more");
                }
            }
        }, 2500);
    }

    /**
     * Finishes only when the activity has no parent; hosted inside a parent activity, every
     * finish() call in this class does nothing.
     */
    @Override
    public void finish() {
        // getParent is cast to GalvibexClient, the parent type this screen is embedded in.
        GalvibexClient parent = ((GalvibexClient) getParent());
        if (parent == null) {
            super.finish();
        }
    }

    /**
     * Syncs the location button and label with postLocation and wires their clicks. Called again
     * after each fix to refresh them.
     */
    private void initLocationControls() {
        
        mapbtn = (ImageButton) findViewById(R.id.location_btn);
        
        // With location on, the label shows a reverse-geocoded address; with it off the label is
        // hidden.
        if (postLocation) {
            mapbtn.setImageDrawable(gpsOn);
            fillLocationString();
            gpsLabel.setVisibility(View.VISIBLE);
        } else {
            mapbtn.setImageDrawable(gpsOff);
            gpsLabel.setVisibility(View.GONE);

        }
        
    	// The label opens a map screen centred on the current coordinates.
    	gpsLabel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                startActivity(new Intent(SendTweet.this, LocationActivity.class).putExtra("latitude", current_latitude)
                        .putExtra("longitude", current_longitude));
            }
    	});
    	
        // Toggles location: on turns it off and stops GPS; off looks up the user's geo setting
        // first.
        mapbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off clears postLocation before stopping the listener, so a post made now
                // carries no coordinates.
                if (postLocation) {
                	((ImageView) v).setImageDrawable(gpsOff);
                	if (gpsLabel !=null )
                		gpsLabel.setVisibility(View.GONE);
                    // Cleared only in the off branch; in the other branch it is set by a later
                    // fix.
                    postLocation = false;
                    stopGPSListener();
                } else {
                	((ImageView) v).setImageDrawable(gpsOff);
                	if (gpsLabel !=null )
                		gpsLabel.setVisibility(View.VISIBLE);
                    // Loads the account's profile to check whether geotagging is enabled there
                    // before starting GPS.
                    GetUserAsyncTask task = new GetUserAsyncTask();
                    task.setUserLoadedListener(new GetUserAsyncTask.UserLoadedListener() {

                        @Override
                        public void userLoaded(User user) {
                            try {
                                // Accounts without geotagging get the dialog instead of a GPS
                                // start; errors after the screen has closed are only logged.
                                if (!user.geolocation_enabled) {
                                    showGeoTaggingDialog();
                                } else {
                                    startGPSListener();
                                }
                            } catch (Exception ex) {
                                UCLogger.i(TAG, "SendTweet activity is closed");

                            }

                        }

                        @Override
                        public void loadFailed(Exception ex, String screenName) {
                            /* NOOP */
                        }

                    });
                    TwitterAccount account = getSelectedAccount();
                    task.execute(new GetUserAsyncTask.GetUserAsyncTaskParams(application, account.getUsername()));
                }
            }
        });
    }

    /**
     * Explains that geotagging is off for the account and offers to open the service's web site in
     * a browser.
     */
    private void showGeoTaggingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialogtitle_geotagging);
        builder.setMessage(R.string.enable_geotagging_message);
        builder.setPositiveButton(R.string.txtcontinue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The site opens in a browser through ACTION_VIEW; cancel does nothing.
                String url = "https://twitter.com";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }


    /**
     * Starts the analytics session with the app key from customization.
     */
    @Override
    public void onStart() {
        super.onStart();
        logTimer("onstart... ");
        // Paired with endSession in onStop.
        FlurryLogging.startSession(this, UberSocialCustomization.FLURRY_APP_KEY);
        logTimer("onstart done... ");
    }

    /**
     * Ends the analytics session and deletes uploaded but unposted photos, except for the one stop
     * caused by opening the picker.
     */
    @Override
    public void onStop() {
        super.onStop();
    	UCLogger.d(TAG, "stopping...");

        // Closes the analytics session opened in onStart.
        FlurryLogging.endSession(this);

        // The flag covers one stop only and is reset here.
        if (!mSkipRemoveForUploadedImages) {
            removeUploadedImages();
        } else {
            mSkipRemoveForUploadedImages = false;
        }
    }

    /**
     * Runs on a new thread because the deletions are network calls. It first cancels any upload,
     * and one failed deletion doesn't stop the rest.
     */
    private void removeUploadedImages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // cancelMediaUpload posts its view changes, so calling it from this thread is
                // allowed.
                cancelMediaUpload();
                // Iterates the shared list from this thread while the UI thread may still change
                // it.
                for (String imageUrl : photosToDelete) {
                    try {
                        Header[] headers = application.getCachedApi().getTwitterApi().getSignatureHeadersForOlderApi(getSelectedAccount());
                        String photoId = PlixiService.getDetailsFromUrl(headers, imageUrl);
                        PlixiService.deletePhoto(headers, photoId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * Cleanup runs after super, using the attachment list as it is at that moment.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Local previews and temp files are removed once the screen goes away.
        clearThumbnailCache();
    }

    /**
     * Hands a snapshot array of the attachments to a background task that also deletes queued temp
     * files. The picker temp file is deleted here directly.
     */
    private void clearThumbnailCache() {
        if (attachedMedia != null) {
            // toArray gives the task its own array, so later list changes don't affect it.
            ThumbnailCacheExpireAsyncTask clearCache = new ThumbnailCacheExpireAsyncTask();
            clearCache.execute(attachedMedia.toArray(new MediaModel[attachedMedia.size()]));
        }

        // The file was made in startPluginChooser and is only needed while a picker is open.
        if (tempImageFile != null && tempImageFile.exists()) {
            tempImageFile.delete();
        }
    }


    @Override
    protected void onPause() {
    	UCLogger.d(TAG, "pausing...");
        super.onPause();
    }

    /**
     * Restores the draft every time the screen comes back. restoreInstanceState only fills an
     * empty editor, so text typed in this session isn't overwritten. Focus is requested after 100
     * ms.
     */
    @Override
    protected void onResume() {
        logTimer("resuming... ");
        super.onResume();
        // The draft lives in the app's preferences, not in a Bundle.
        final SharedPreferences savedInstanceState = prefs.getPreferences();
        restoreInstanceState(savedInstanceState);

        // Delayed so the view is attached before taking focus; failures are only logged.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    textMessage.requestFocus();
                } catch (Exception ex) {
                    UCLogger.i(TAG, "Switched on/off very fast? View was not visible any more");
                }
            }
        }, 100);

    }

    /**
     * Reverse-geocodes the current coordinates in the background and shows the result as "From
     * street, city, country" in the location label.
     */
    private void fillLocationString() {
        // A raw List is used as the result type; the code below casts each element to Address.
        new AsyncTask<Void, Void, List>() {
            @Override
            protected void onPreExecute() {
                ((TextView) findViewById(R.id.location_link)).setText(R.string.tweet_acquiring_location);
            }

            // Asks for at most one address; failures leave the list null.
            @Override
            protected List doInBackground(Void... params) {
                List<Address> addressList = null;
                try {
                    Geocoder geoCoder = new Geocoder(SendTweet.this);

                    // A blocking network lookup, which is why it runs in doInBackground.
                    addressList = geoCoder.getFromLocation(current_latitude, current_longitude, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return addressList;
            }

            // On the UI thread: a null list shows the generic "location found" text.
            @Override
            protected void onPostExecute(List addressList) {
                TextView location = ((TextView) findViewById(R.id.location_link));

                if (addressList != null) {
                    try {
                        Address address = null;
                        // The first address also updates the stored postal code.
                        if (addressList != null && addressList.size() > 0) {
                            address = (Address) addressList.get(0);
                            prefs.setPostalCode(address.getPostalCode());
                        } else {
                            location.setText("");
                            location.setVisibility(View.GONE);
                        }
                        // Each present part is followed by ", ": street "Main St" and country "X"
                        // with no city give "From Main St, X".
                        StringBuilder sb = new StringBuilder();
                        sb.append("From ");
                        if (address.getThoroughfare() != null)
                            sb.append(address.getThoroughfare()).append(", ");
                        if (address.getLocality() != null)
                            sb.append(address.getLocality()).append(", ");
                        if (address.getCountryName() != null)
                            sb.append(address.getCountryName() + ", ");
                        // Drops the trailing ", " left by the last part.
                        if (sb.lastIndexOf(", ") == sb.length() - 2)
                            sb.delete(sb.lastIndexOf(", "), sb.length());
                        location.setText(sb.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            location.setText(R.string.tweet_location_found);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        prefs.setPostalCode("unknown");
                    }
                } else {
                    try {
                        location.setText(R.string.tweet_location_found);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }.execute();
    }

	
    /**
     * Menu ids; they must not clash with INSERT_HASHTAG (6), INSERT_USER (7), android.R.id.home or
     * 0, which onOptionsItemSelected also handles.
     */
    private final int MENU_SHORTEN_LINKS = 2;
    private final int MENU_SEND_TWEET = 3;
    private final int MENU_SHRINK_TWEET = 4;
    private final int MENU_INSERT_SYMBOL = 5;
    private final int MENU_SHOW_COUNT = 10;

    /**
     * Adds the send action, always shown in the action bar, plus overflow entries for shortening,
     * symbols, hashtags and users.
     */
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        
    	// Connects the editor's character counter to its label once the menu is built.
    	textMessage.setCharCounterText(mCharCounterView);

        // Send is the only item set to SHOW_AS_ACTION_ALWAYS.
        MenuItem mSend = menu.add(0, MENU_SEND_TWEET, 0, R.string.send_tweet_action);
        mSend.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        menu.add(0, MENU_SHORTEN_LINKS, 0, "Shrink URL").setIcon(android.R.drawable.ic_input_get);
        menu.add(0, MENU_SHRINK_TWEET, 0, getText(R.string.shrink_tweet)).setIcon(android.R.drawable.ic_menu_crop);
        menu.add(0, MENU_INSERT_SYMBOL, 0, getText(R.string.insert_symbol)).setIcon(android.R.drawable.ic_input_add);
        menu.add(0, INSERT_HASHTAG, 0, getText(R.string.insert_hashtag)).setIcon(R.drawable.gridmenu_twittersphere);
        menu.add(0, INSERT_USER, 0, getText(R.string.insert_user)).setIcon(R.drawable.gridmenu_follower_requests);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Posts the tweet, uploading first if needed. The first unsent attachment shows the progress
     * dialog, starts or reuses the sender task with posting afterwards, and returns. With
     * everything sent, it posts directly.
     */
    public void doSendTweet() {
        // Set before any upload so MediaSenderThread actually uploads non-native media.
        is_sending = true;
        
        // Only the existence of an unsent item matters; the task itself walks the whole list.
        for (MediaModel media : attachedMedia) {
            if (!media.isSent()) {
            	
            	// The dialog appears before the upload starts so progress is visible from 0.
            	CrashAvoidanceHelper.showDialog(this, DIALOG_PHOTO_PROGRESS);
            	
                // A sender task already processing media is reused instead of starting a second
                // one.
                if (!isProcessingMedia) {
                	
                	if ( listener!= null )
                      listener.onProgress(0);
                	
                    mediaSenderThread = new MediaSenderThread(true);
                    mediaSenderThread.execute(getSelectedAccount());
                }
                // Also marks a reused running task to post when it finishes.
                mediaSenderThread.setSendTweetAfterUpload(true);
                return;
            }
        }
        // Reached only when the list is empty or every item is sent.
        sendTweet(false, false, false);
    }

    /**
     * Dispatches menu items by id; home and 0 both behave like back, and unknown ids go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case MENU_SEND_TWEET:
            	doSendTweet();
            break;

            case MENU_SHORTEN_LINKS:
                shortenLinks(false);
                break;

            // Symbol insertion always appends at the end and moves the cursor there.
            case MENU_INSERT_SYMBOL:
                final InsertSymbolDialog dialog = new InsertSymbolDialog(this);
                dialog.setCallback(new InsertSymbolDialog.InsertSymbolCallback() {
					
					@Override
					public void insert(String unicodeChar) 
					{
						
						// Appending via setText replaces the editor's spans, such as the oversize
						// highlight.
						textMessage.setText(textMessage.getText() + unicodeChar);
		                textMessage.setSelection(textMessage.getText().length());
		                dialog.dismiss();
					}
				});
                
                dialog.show();
            break;
            
            case MENU_SHRINK_TWEET:
                shrinkTweet();
            break;

            case INSERT_HASHTAG:
                CrashAvoidanceHelper.showDialog(this, AUTO_COMPLETE_HASHTAG_DIALOG);
            break;
            
            case INSERT_USER:
               CrashAvoidanceHelper.showDialog(this, DIALOG_AUTOCOMPLETE_REPLY);
            break;
            
            // Home and id 0 go through the same discard check as back.
            case android.R.id.home:
            case 0:
            	handleBackButton();
            break;
            
            default:
                consumed = super.onOptionsItemSelected(item);

        }

        return consumed;
    }

    /**
     * Runs the shrink service on the editor text in place, without posting; empty text gets a
     * toast instead.
     */
    private void shrinkTweet() {
        if (textMessage.getText().length() == 0) {
            Toast.makeText(this, "Can't shrink empty tweet!", Toast.LENGTH_SHORT).show();
            UCLogger.d(TAG, "Someone tried to shrink empty tweet...");
        } else {
            // Uses the "TweetShrinkAPI" shortener regardless of the shortener preference.
            TweetShortenerAPI t = TweetShortenerAPI.getInstance(this, textMessage, getSelectedAccount(), -1L, null,
					"TweetShrinkAPI");
            
            t.setTweetShortenListener(new TweetShortenListener() {

                @Override
                public void onTwitLongerTaskFinished(TweetShortenerAPI task) {
                    // message_id is shown as the number of characters saved; null or "0" means
                    // nothing could be shrunk, while "12" toasts "Tweet shrinked by 12
                    // characters."
                    if (task != null && task.message_id != null && !task.message_id.equals("0")) {
                        Toast.makeText(SendTweet.this, "Tweet shrinked by " + task.message_id + " characters.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SendTweet.this, "Can not shrink Tweet.", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onTwitLongerTaskError(TweetShortenerAPI task) {
                    new TwitLongerErrorDialog(SendTweet.this, R.string.dialog_twitlonger_error_failed).show();
                }
            });
            new TweetShortenTask().execute(t);
        }
    }
	
	/**
	 * Turns Facebook cross-posting on for the current account. A protected account with its
	 * warning enabled gets the warning dialog unless doOverride is true; otherwise a saved session
	 * is restored, or a new authorization is started.
	 */
	private void handleFacebookEnable(boolean doOverride)
	{
        // Three ways through: override from the warning's OK, an unprotected account, or the
        // warning turned off.
        if ( doOverride || !getSelectedAccount().isprotected() || prefs.isDisableProtectAccountPrivacyWarningFacebook() )
        {
 
    			// A saved session ticks the box with no authorization needed.
    			facebookSession = FacebookSession.restore(this);
    			if ( facebookSession != null  )
    			{
    				facebookButton.setChecked(true);
    			} else
    			{
    				// The app id is passed to the Facebook SDK's constructor unchanged.
    				final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

    		    	// Registers the pending authorization so onActivityResult can route the result
    		    	// through authorizeCallback.
    		    	FacebookSession.waitForAuthCallback(facebook);
    		    	
    				// -1 is passed as the activity request code; failure, error or cancel untick
    				// the box.
    				facebook.authorize((Activity) this, UberSocialCustomization.FACEBOOK_PERMISSIONS, -1, new DialogListener() {
    				    @Override
    				    public void onComplete(Bundle values) {
    					// After authorization, the user's id and name are fetched from "/me" to
    					// build and save a session, then it is reloaded into facebookSession.
    					new AsyncFacebookRunner(facebook).request("/me",
    						new AsyncRequestListener() {
    	          	      		@Override
    	          	      		public void onComplete(JSONObject obj, Object state) {
    	          	      		  
    	          	      			String uid = obj.optString("id");
    	          	      			String name =obj.optString("name");
    	          	      			// The session is saved with the id and name from the "/me"
    	          	      			// reply.
    	          	      			FacebookSession fbs = new FacebookSession(facebook, uid , name);
    	          	      			fbs.save(SendTweet.this);
    	          	      			facebookSession = FacebookSession.restore(SendTweet.this);		
    	          	      		}
    					}, null);
    				    }
    
    				    @Override
    				    public void onFacebookError(FacebookError e) {
    				    	// Unticks on failure so the box reflects whether posting is possible.
    				    	facebookButton.setChecked(false);
    				    }
    
    				    @Override
    				    public void onError(DialogError e) {
    					facebookButton.setChecked(false);
    				    }
    
    				    @Override
    				    public void onCancel() {
    					facebookButton.setChecked(false);
    				    }
    				});
    			}
    		} else
    		{
		    	// Protected account with warnings on: the dialog's OK calls back here with
		    	// override set.
		    	CrashAvoidanceHelper.showDialog(SendTweet.this,
		    			DIALOG_FACEBOOK_POSTING_NOT_ALLOWED_FOR_PROTECTED_ACCOUNTS);
    		}
  
	}

    /**
     * Restored or newly saved session; null means Facebook posts are skipped.
     */
    FacebookSession facebookSession;
    
	/**
	 * Posts the message to the user's feed with the first URL in it as the link and an optional
	 * picture. Does nothing without a session.
	 */
	private void updateFacebookStatus(String message, String pictureURL) 
	{
		// Without a session nothing is posted, even if the box is ticked.
		if (facebookSession != null) 
		{
			Facebook facebook = facebookSession.getFb();
			AsyncFacebookRunner fb = new AsyncFacebookRunner(facebook);
			Bundle params = new Bundle();
		    params.putString("message",  message);
		    
		    // Only the first URL in the message becomes the link.
		    Matcher m = MyLinkify.WEB_URL_PATTERN2.matcher(message);
		    if ( m.find() ) {
		    	params.putString("link",  m.group());
		    }
		    
		    // The picture uses a 200-pixel preview of the media URL.
		    if (pictureURL != null) {
		    	params.putString("picture", ImagePreviewHelper.getPreviewImage(pictureURL, 200).getFullImageUrl());
		    }
		    
	    	// An asynchronous POST to "me/feed"; completion is only logged and counted.
	    	fb.request("me/feed", params, "POST", new AsyncRequestListener() {
	
				@Override
				public void onComplete(JSONObject response, Object state) {
					
					UCLogger.i("FacebookTest", response.toString());
					FlurryAgent.onEvent("send/facebook");
					
				}
	    		
	    	}, null);
		} 

	}
    
	
    /**
     * With more than one account the spinner's choice is used, otherwise the default account. Most
     * methods here read it at call time, so a change in the spinner takes effect on the next
     * action.
     */
    private TwitterAccount getSelectedAccount() {
        return application.getCachedApi().getAccounts().size() > 1 ? mAccountSpinnerView.getSelectedAccount() :
            application.getCachedApi().getDefaultAccount();
    }

	private GPSUpdateTask myGPSUpdateTask;

	/**
	 * Creates the location task with the preferred provider. Fixes store coordinates, clear the
	 * place id, turn postLocation on and refresh the controls on the UI thread.
	 */
	public void startGPSListener() {
		gpsLabel.setText(R.string.tweet_acquiring_location);
		// Callbacks below may arrive off the UI thread, so view updates are posted to mHandler.
		myGPSUpdateTask = new GPSUpdateTask(this, application.getPrefs().getLocationProvider(), new OnLocationFixListener() 
		{
			@Override
			public void onApproxLocationFix(GPSUpdateTask updater, Address address) 
			{
				// An approximate fix refreshes the button but doesn't geocode the label.
				SendTweet.this.current_longitude = address.getLongitude();
				SendTweet.this.current_latitude = address.getLatitude();
				SendTweet.this.current_place_id = 0;
                SendTweet.this.postLocation = true;
				SendTweet.this.mHandler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						initLocationControls();
					}
				});			
			}
			
			@Override
			public void onLocationFix(GPSUpdateTask updater, Address address) 
			{
				
				// A full fix also fills the address label.
				SendTweet.this.current_longitude = address.getLongitude();
				SendTweet.this.current_latitude = address.getLatitude();
				SendTweet.this.current_place_id = 0;
                SendTweet.this.postLocation = true;


				UCLogger.i(TAG, "::onLocationFix " + address.toString());
				
				// Control refresh and geocoding both run on the UI thread; geocoding itself starts
				// its own task.
				SendTweet.this.mHandler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						initLocationControls();
						fillLocationString();
					}
				});
			}
			
			// A failure turns location off, resets the icon and shows the error text in the label.
			@Override
			public void onLocationFailed(GPSUpdateTask updater, final CharSequence errorMsg) 
			{
				SendTweet.this.mHandler.post(new Runnable()
				{
					public void run() 
					{
						// Runs on the UI thread so a send started now sees location off.
						SendTweet.this.postLocation = false;
						SendTweet.this.mapbtn.setImageDrawable(SendTweet.this.gpsOff);
						SendTweet.this.gpsLabel.setText(errorMsg);	
						// The "LOCATION_DISABLED" message offers the system location settings;
						// errors if the activity is gone are logged.
						if (errorMsg.equals("LOCATION_DISABLED")) {
			            String lure = SendTweet.this.getString(R.string.dialog_enable_location);
			            try {
				            new AlertDialog.Builder(SendTweet.this)
				            .setTitle(android.R.string.dialog_alert_title)
				            .setMessage(lure)
				            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				        	        SendTweet.this.startActivityForResult(intent, 1);
				                }
				            })
				            .setNegativeButton(android.R.string.no, null)
				            .create()
				            .show();
			            } catch (Exception e) {
			            	
			            	UCLogger.e(TAG, "activity not exists", e);
			            }
				}
					}
				});
				
			}

		});
	}

	/**
	 * Stops the location task if one was created; safe to call when none exists.
	 */
	public void stopGPSListener() {
		if (myGPSUpdateTask != null) {
			myGPSUpdateTask.stopService();
		}
		mHandler.post(new Runnable() {
			public void run() {

			}
		});

	}
  
    /**
     * Writes all four draft keys and commits, which writes synchronously, before the caller
     * finishes. The account comes from the spinner directly rather than getSelectedAccount.
     */
    public void saveInstanceState(SharedPreferences.Editor savedInstanceState) {
        // Persist the draft so it can be restored when the composer is opened again.

        savedInstanceState.putString(MESSAGE_PREF, textMessage.getText().toString());
        // Saves whether location was on, so it can be restored next time without asking GPS again.
        savedInstanceState.putBoolean(LOCATION_PREF, postLocation);
        savedInstanceState.putBoolean(FACEBOOK_PREF, facebookButton.isChecked());
        savedInstanceState.putInt(ACCOUNT_ID_PREF, mAccountSpinnerView.getSelectedAccount().getAccountId());

        // commit blocks until the preferences file is written.
        savedInstanceState.commit();
        UCLogger.i(TAG, "TextMessage saved: " + textMessage.getText().toString());
    }

    /**
     * Removes all four draft keys so the next open starts empty; called after posting or
     * discarding.
     */
    public void resetInstanceState(SharedPreferences.Editor updatedInstanceState) {
        // Remove the saved draft.

        updatedInstanceState.remove(MESSAGE_PREF);
        updatedInstanceState.remove(LOCATION_PREF);
        updatedInstanceState.remove(FACEBOOK_PREF);
        updatedInstanceState.remove(ACCOUNT_ID_PREF);

        // Committed so the removal takes effect before the activity finishes.
        updatedInstanceState.commit();

    }

    /**
     * Restores text, location, Facebook choice and account from a saved draft, applying only the
     * parts that are present.
     */
    public void restoreInstanceState(SharedPreferences savedInstanceState) {

        // Restore a previously saved draft.

        if (textMessage.getText().length() == 0) {
            // Filled only into an empty editor, so intent text or text typed in this session wins.
            textMessage.setText(savedInstanceState.getString(MESSAGE_PREF, ""));
        }

        // Moves the cursor to the end so typing continues after restored text.
        textMessage.moveCursorToTextEnd();

        // A saved "true" turns location on; a saved "false" leaves the current state as it is.
        if (savedInstanceState.contains(LOCATION_PREF)) {
            if (savedInstanceState.getBoolean(LOCATION_PREF, false) == true) {
                postLocation = true;
            }
        } else {
            // Without a saved choice, automatic location follows the GPS preference.
            performLocationAcquiring = prefs.isEnableGPS();
        }

        // The stored value wins; the default applies only if it can't be read as a boolean.
        if (savedInstanceState.contains(FACEBOOK_PREF)) {
            facebookButton.setChecked(savedInstanceState.getBoolean(FACEBOOK_PREF, prefs.isDefaultPostToFacebook()));
        }

        // Applied 100 ms later, once the spinner has its accounts; failures after the screen has
        // closed are only logged.
        if (savedInstanceState.contains(ACCOUNT_ID_PREF)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mAccountSpinnerView.setAccountByAccountId(savedInstanceState.getInt(ACCOUNT_ID_PREF, 0));
                        UCLogger.i(TAG, "Selected account: " + mAccountSpinnerView.getSelectedAccount());
                    } catch (Exception ex) {
                        UCLogger.i(TAG, "Switched on/off very fast? View was not visible any more");
                    }
                }
            }, 100);
        }
    }
}
