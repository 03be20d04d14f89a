/*
 * Shows an options dialog for one direct message: each time it starts, it turns the message's
 * links, mentions, hashtags, email addresses and phone numbers into buttons. It also wires fixed
 * buttons to view the sender's profile, write a new direct message, share the text or delete the
 * message. The caller passes an activity, image loader, message and task listener, and may call
 * setAdapter so that a successful delete also removes the message from the visible list. A link
 * button picks its intent from the text's first character or pattern. A link that yields a media
 * preview gets an extra download button, which stores its preview in a field that downloadMedia
 * then reads on a background thread.
 */
package com.galvibex.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.fragments.uberbarfragments.AboutFragment;
import com.galvibex.helper.DialogHelper;
import com.galvibex.helper.HashtagExtractor;
import com.galvibex.helper.MediaUtils;
import com.galvibex.helper.Navigator;
import com.galvibex.helper.SafeUiHelper;
import com.galvibex.helper.ViewUtils;
import com.galvibex.helper.file.FileUtils;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.net.ImageCache;
import com.galvibex.net.image.ImageLoader;
import com.galvibex.net.image.callback.BitmapCallback;
import com.galvibex.net.interaction.TaskListener;
import com.galvibex.ui.adapter.ConversationAdapter;
import com.galvibex.ui.adapter.DirectMessageAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LogHelper;
import com.solronex.ui.LinkifyHelper;
import com.solronex.ui.StringSpanInfo;
import com.lantator.R;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class DirectMessageDialog extends AppCompatDialog {

    private static final String TAG = "DirectMessageDialog";
    /**
     * The message whose references and actions are offered. The delete task passes it to the
     * background work, and the share button copies its fields into the intent.
     */
    private DirectMessage message;
    /**
     * Used for permission requests, broadcasts, toasts and as the parent of error dialogs. A
     * hashtag click finishes it.
     */
    private Activity activity;
    /**
     * Optional list behind the dialog. After a successful delete, the message is removed from it
     * only if it is one of the two adapter types checked.
     */
    private ListAdapter adapter;
    /**
     * Taken from the application object at construction. It is used to resolve account ids and to
     * delete the message both remotely and locally.
     */
    private TwitterApiPlus api;
    /**
     * Receives status, progress, result and retry calls from the delete task, and is handed on
     * when opening a new direct message.
     */
    private TaskListener callback;
    /**
     * Raw strings found in the message, rebuilt on every populateLinks call. Each one becomes one
     * button.
     */
    private ArrayList references;
    /**
     * When non-null, downloadMedia loads the bitmap through it. When null, downloadMedia falls
     * back to a direct file download.
     */
    protected ImageLoader imageDownloader;
    /**
     * Shared between the scan and the download. populateLinks overwrites it for every reference,
     * so each download button writes its own preview back before downloadMedia reads it.
     */
    private MediaUtils.MediaPreview mediaInfo;
    /**
     * Created on the thread that builds the dialog. The bitmap callback posts the copy into
     * pictures through it.
     */
    private Handler handler = new Handler();

    /**
     * Stores the collaborators and looks up the API through the activity's application. That
     * application must therefore be the cast class, or construction throws.
     */
    public DirectMessageDialog(final Activity activity, final ImageLoader imageDownloader, final DirectMessage message, final TaskListener callback) {
        super(activity);
        this.activity = activity;
        this.message = message;
        this.callback = callback;
        this.imageDownloader = imageDownloader;
        api = ((UberSocialApplication) this.activity.getApplication()).getApi();
    }

    /**
     * Must be set before a delete finishes for the list to change. Leaving it null skips the list
     * update but still sends the result and refresh calls.
     */
    public void setAdapter(final ListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Every button looked up through the dialog gets the user's font size. This makes the fixed
     * buttons wired in onStart match the generated link buttons.
     */
    @Override
    public View findViewById(final int id) {
        final View view = super.findViewById(id);
        if (view instanceof Button) {
            applyTextSize((Button) view);
        }
        return view;
    }

    /**
     * Cached pixel size. The value -1 means not yet computed, so the settings lookup and
     * conversion run once per dialog.
     */
    int textSize = -1;

    /**
     * The setting goes through ViewUtils.dpToPx, and the result is applied with COMPLEX_UNIT_PX so
     * the button takes it as raw pixels and does not scale it again.
     */
    void applyTextSize(final Button button) {
        if (textSize == -1) {
            final int textSizeValue = UberSocialApplication.getInstance().getSettings().getFontSize();
            textSize = ViewUtils.dpToPx(getContext(), textSizeValue);
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Only inflates the layout and sets the title. All buttons are built and wired in onStart, so
     * they are redone each time the dialog starts.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directmessagedialog);
        setTitle(R.string.dialogtitle_dm_options);

    }

    /**
     * extract links from the tweet message and place it in a button and add it
     * to the "links" viewgroup
     */
    public void populateLinks(final LinearLayout linksLayout) {

        // Buttons are inflated with no parent, so they get their layout params only when addView
        // places them.
        final LayoutInflater factory = LayoutInflater.from(getContext());
        // Only spans of type StringSpanInfo whose URL fully matches LINK_PATTERN are kept. Any
        // other span type is ignored.
        final URLSpan[] urls = message.getDisplayText().getUrlSpans();
        // Recreated per call so repeated starts do not pile up. Within one call nothing is
        // deduplicated: a text found twice, or by two patterns, gives two buttons.
        references = new ArrayList();
        // do the standard linkify first
        for (final URLSpan span : urls) {
            if (span instanceof StringSpanInfo) {
                final StringSpanInfo spanInfo = (StringSpanInfo) span;
                if (LinkifyHelper.LINK_PATTERN.matcher(spanInfo.getURL()).matches()) {
                    references.add(spanInfo.getURL());
                }
            }
        }

        // add the "@" links; a match of one character or less is skipped
        Matcher mcntn = TwitterApiPlus.MENTION_PATTERN.matcher(message.getDisplayText());
        while (mcntn.find()) {
            if (mcntn.group().trim().length() > 1)
                references.add(mcntn.group());
        }

        // add up the hashtag links
        mcntn = HashtagExtractor.HASHTAG_PATTERN.matcher(message.getDisplayText());
        while (mcntn.find()) {
            if (mcntn.group().trim().length() > 1)
                references.add(mcntn.group());
        }

        // add the email addresses
        mcntn = LinkifyHelper.EMAIL_PATTERN.matcher(message.getDisplayText());
        while (mcntn.find()) {
            if (mcntn.group().trim().length() > 1)
                references.add(mcntn.group());
        }

        // add any phone numbers
        mcntn = LinkifyHelper.PHONE_PATTERN.matcher(message.getText());
        // Phone numbers are searched in getText, while the other patterns search the display text.
        while (mcntn.find()) {
            if (mcntn.group().trim().length() > 1)
                references.add(mcntn.group());
        }

        // Drops buttons from an earlier start, so the layout shows only this call's references.
        linksLayout.removeAllViews();

        // Buttons follow the scan order: URLs, then mentions, hashtags, emails and phone numbers.
        // Each is cast back to String, which holds because only matched strings were added.
        for (final Object reference : references.toArray()) {
            final Button button = (Button) factory.inflate(R.layout.referencebutton, null);

            Log.i(TAG, "Button: " + ((String) reference).trim());
            applyTextSize(button);
            button.setIncludeFontPadding(false);
            // The button text is also what the click handler reads back as the target, so the trim
            // here carries into the parsing below.
            button.setText(((String) reference).trim()); // always trim the
            // string to avoid any
            // whitespaces like ' '
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The dialog closes before any target opens, whatever kind of reference was
                    // clicked.
                    dismiss();
                    String url = ((Button) v).getText().toString();

                    // parse profile
                    if (url.trim().startsWith("@")) {
                        // An '@' text without a slash is a user. With a slash it is treated as a
                        // user list.
                        if (!url.trim().contains("/")) {
                            // get the profile to view by removing the "@"
                            try {
                                // Example: '@alice' becomes the internal profile URI ending in
                                // 'alice'. The account id comes from the account that owns this
                                // message. Any exception here is logged and nothing opens.
                                url = "twitter://com.galvibex.twidroidprofile/" + url.trim().substring(1);
                                int mAccountId = api.getAccountByUserId(message.account_user_id).getAccountId();
                                Navigator.openProfile(getContext(), url, mAccountId);
                            } catch (final Exception e) {
                                LogHelper.logErrorWithThrowable("DirectMessageDialog", "error opening profile", e);
                            }
                        } else {
                            // open the list
                            try {
                                // "@username/listslug"
                                url = "/" + url.trim().substring(1);
                                // Example: '@alice/friends' is rewritten to '/alice/friends' and
                                // passed to Navigator.doNothing. Any exception is only logged.
                                Navigator.doNothing(getContext(), url);
                            } catch (final Exception e) {
                                LogHelper.logError("DirectMessageDialog", "error opening list");
                            }
                        }
                    } else if (url.trim().startsWith("#")) {
                        // parse hashtag
                        Navigator.broadcastTabSearch(getContext(), url.trim());
                        // After the search broadcast, the host activity is finished as well as the
                        // dialog.
                        activity.finish();
                    } else {
                        // TODO this is a messy way to deal with different types
                        // or urls when defining intents to open
                        if (LinkifyHelper.PHONE_PATTERN.matcher(url.trim()).matches() && !url.trim().contains("http")) {
                            final Uri number = Uri.parse("tel:" + url);
                            final Context context = getContext();
                            final Intent callIntent = new Intent(Intent.ACTION_VIEW, number);
                            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Tags the intent with this package's id, which browsers use to reuse
                            // one window per calling app.
                            callIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                            context.startActivity(callIntent);
                            // Returns early, so the web branch and the final log are skipped.
                            return;
                        } else if (LinkifyHelper.EMAIL_PATTERN.matcher(url).find()) {
                            final Uri emailAddress = Uri.parse("mailto:" + url);
                            final Intent emailIntent = new Intent(Intent.ACTION_VIEW, emailAddress);
                            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(emailIntent);
                            return;
                        } else if (!url.startsWith("http")) {
                            url = "http://" + url;
                        }
                        final Uri uri = Uri.parse(url);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
                        getContext().startActivity(intent);
                    }
                    // Reached only for profile, list, hashtag and web links, because the phone and
                    // email branches return before it.
                    Log.i(TAG, "Url after parsing: " + url);

                }
            });
            linksLayout.addView(button);
            final View divider = new View(getContext());
            // The divider copies the layout params of the content's referenceDivider view, so that
            // view must exist or this line throws and stops onStart's remaining wiring.
            divider.setLayoutParams(findViewById(R.id.referenceDivider).getLayoutParams());
            linksLayout.addView(divider);
            linksLayout.invalidate();

            // Every reference, including mentions and phone numbers, goes through
            // MediaUtils.buildPreview. Its result decides whether a download button follows.
            mediaInfo = MediaUtils.buildPreview((String) reference, 200);

            // Both null and the shared EMPTY instance, compared by identity, mean the reference
            // has no media.
            if (mediaInfo != null && mediaInfo != MediaUtils.EMPTY) {
                // each download button keeps the preview of its own link
                final MediaUtils.MediaPreview preview = mediaInfo;
                final Button downloadButton = (Button) factory.inflate(R.layout.referencebutton, null);
                applyTextSize(downloadButton);
                downloadButton.setText(SafeUiHelper.getString((Context) activity, R.string.menu_download_picture));
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                            // Writes this button's preview back into the shared field, since after
                            // the loop the field holds whatever the last reference produced.
                            mediaInfo = preview;
                            // Both storage permissions must already be granted. The download then
                            // runs on a new thread, so the click handler returns at once.
                            if ((ContextCompat.checkSelfPermission(getContext(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager
                                    .PERMISSION_GRANTED
                                    && ContextCompat.checkSelfPermission(getContext(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager
                                    .PERMISSION_GRANTED )) {
                                final Thread logic = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadMedia();
                                    }
                                });
                                logic.start();

                            } else {
                                // Without the permissions, an explanation dialog is shown instead
                                // of downloading. OK asks the activity for both permissions under
                                // request code 1112, with the result delivered to the activity.
                                // Cancel shows a warning about saving.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage(R.string.sdcard_permission_request_save)
                                        .setTitle(R.string.sdcard_permission_request_title)
                                        .setPositiveButton(R.string.general_ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, final int which) {

                                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest
                                                                .permission.WRITE_EXTERNAL_STORAGE, Manifest
                                                                .permission.READ_EXTERNAL_STORAGE}, 1112);
                                                    }
                                                })
                                        .setNegativeButton(R.string.general_cancel, new DialogInterface
                                                .OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                DialogHelper.showMessageDialog(activity , R.string.warning_sdcard_save);
                                            }
                                        });

                                builder.create().show();
                            }

                    }

                });
                // The download button and its divider sit right after the link button they belong
                // to.
                linksLayout.addView(downloadButton);
                final View divider2 = new View(getContext());
                divider2.setLayoutParams(findViewById(R.id.referenceDivider).getLayoutParams());
                linksLayout.addView(divider2);
                linksLayout.invalidate();
            }
        }
    }

    /**
     * Runs on every start: it rebuilds the reference buttons, wires the fixed buttons, then shows
     * or hides the profile button. All of this sits in one try block, so any exception stops the
     * remaining wiring and is only printed.
     */
    @Override
    public void onStart() {

        populateLinks((LinearLayout) findViewById(R.id.links));

        try {
            final Button btnShowProfile = (Button) findViewById(R.id.buttonProfile);
            btnShowProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (message != null) {
                        Log.i(TAG, "show profile clicked : " + message.user_screenname);

                        // An account_user_id above zero is needed to resolve the account.
                        // Otherwise only a toast appears and the dialog stays open.
                        if (message.account_user_id > 0) {
                            Navigator.openProfile(getContext(), message.user_screenname, api.getAccountByUserId(message.account_user_id).getAccountId());
                            dismiss();
                        } else {
                            Toast.makeText(getContext(), "Cant't find account", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            final Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
            buttonDirect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Starts a new direct message to the sender with id 0 and the same listener,
                    // then closes.
                    Navigator.openDirectMessage(getContext(), message.user_screenname, 0L, callback);
                    dismiss();
                }
            });

            final Button btnShare = (Button) findViewById(R.id.buttonShare);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (message != null) {
                        final Intent i = new Intent(android.content.Intent.ACTION_SEND);
                        i.putExtra(android.content.Intent.EXTRA_SUBJECT, getContext().getText(R.string.dialog_button_share_title));
                        // Example: sender 'bob' with text 'hi' gives '@bob:', a blank line, 'hi',
                        // a blank line, then the footer string. The extra keys below carry the raw
                        // fields for receivers that read them.
                        i.putExtra(android.content.Intent.EXTRA_TEXT, "@" + message.user_screenname + ":\n\n" + message.getTextWithoutShrinking() + "\n\n"
                                + getContext().getText(R.string.dialog_button_share_text1));
                        i.putExtra("direct_message", message.getText());
                        i.putExtra("direct_message_id", message.getId());
                        i.putExtra("name", message.user_name);
                        i.putExtra("screenname", message.user_screenname);
                        i.putExtra("avatar", message.getUserAvatarForResolution());
                        i.setType("text/plain");
                        getContext().startActivity(Intent.createChooser(i, null));
                    }
                    // The dialog closes even when message is null.
                    dismiss();
                }
            });

            final Button btnDelete = (Button) findViewById(R.id.buttonDelete);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The background step gets the message as its only argument. Its returned
                    // exception, or null, decides the outcome in onPostExecute.
                    new AsyncTask<DirectMessage, Void, Exception>() {

                        @Override
                        protected void onPreExecute() {
                            callback.setStatus(R.string.info_deleting, null);
                        }

                        @Override
                        protected Exception doInBackground(final DirectMessage... messages) {
                            try {
                                // The remote delete runs first. If it throws, the local copy is
                                // kept, and the exception is returned rather than rethrown.
                                api.getClient().deleteDirectMessage(messages[0].getId());
                                api.removeDirectMessage(Long.valueOf(messages[0].getId()));
                            } catch (final Exception e) {
                                e.printStackTrace();
                                return e;
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(final Exception e) {
                            super.onPostExecute(e);

                            // The dialog is dismissed and progress hidden whatever the outcome.
                            dismiss();
                            callback.hideProgress();
                            if (e == null) {
                                if (adapter != null) {
                                    // A conversation list drops the message by object equality. A
                                    // message list is searched by id, and the loop breaks right
                                    // after the removal, so the changed list is not iterated
                                    // further.
                                    if (adapter instanceof ConversationAdapter) {
                                        ((ConversationAdapter) adapter).getMessages().remove(message);
                                        ((ConversationAdapter) adapter).refresh();
                                    } else {
                                        if (adapter instanceof DirectMessageAdapter) {
                                            final DirectMessageAdapter dmAdapter = (DirectMessageAdapter) adapter;
                                            for (final CommunicationEntity entity : dmAdapter.getEntities()) {
                                                final DirectMessage dm = (DirectMessage) entity;
                                                if (dm.id == message.id) {
                                                    dmAdapter.getEntities().remove(dm);
                                                    dmAdapter.refresh();
                                                    callback.onStop2();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // On any successful delete, even with no adapter, the listener
                                // gets the result and a retry call, and a refresh broadcast is
                                // sent.
                                callback.showResult(R.string.info_message_deleted, null);
                                callback.onRetry();
                                activity.sendBroadcast(new Intent(AboutFragment.ACTION_REFRESH));

                            } else {
                                // Every failure, whatever its cause, is shown as the same short
                                // toast.
                                Toast.makeText(activity, "Network error", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute(message);
                }
            });

            // When the sender's screen name equals the signed-in username (case-sensitive), the
            // message came from this account. The profile button and both dividers are then
            // hidden.
            if (api.getClient().getAccount().getUsername().equals(message.user_screenname)) {
                btnShowProfile.setVisibility(View.GONE);
                findViewById(R.id.referenceDivider).setVisibility(View.GONE);
                findViewById(R.id.directDivider).setVisibility(View.GONE);
            } else {
                btnShowProfile.setVisibility(View.VISIBLE);
                findViewById(R.id.referenceDivider).setVisibility(View.VISIBLE);
                findViewById(R.id.directDivider).setVisibility(View.VISIBLE);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the media of the last pressed download button. With an image loader, the bitmap is
     * cached, then copied into pictures on the handler's thread. Without one, the file is
     * downloaded directly, and success or failure is reported. A null preview only closes the
     * dialog.
     */
    public void downloadMedia() {
        if (mediaInfo != null) {
            SafeUiHelper.showInfo(activity , SafeUiHelper.getText((Context) activity, R.string.info_downloading_media));
            dismiss();
            if (imageDownloader != null) {
                imageDownloader.loadBitmap(mediaInfo.getUrl(), new BitmapCallback() {

                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap) {
                        // A null bitmap or a null saved path ends the save with no message.
                        if (bitmap!=null) {
                            final String savedPath = ImageCache.saveBitmap(mediaInfo.getUrl(), bitmap);
                            if (savedPath!=null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileUtils.copyFileToPictures(null, savedPath, UberSocialApplication.getInstance());
                                }});
                            }
                        }
                    }});
            } else {
                FileUtils.downloadFile(mediaInfo.getUrl(), mediaInfo.getFileName(), activity, new FileUtils.DownloadCallback() {
                    @Override
                    public void onDownloadFailed(final int i) {
                        final android.support.v7.app.c.a builder = new android.support.v7.app.c.a(activity);
                        builder.a(R.string.dialog_title_error);
                        // Failure code 0 picks the not-enough-space message. Every other code gets
                        // the unknown-error message.
                        switch (i) {
                            case 0:
                                builder.b(R.string.dialog_not_enough_space_for_download);
                                break;
                            default:
                                builder.b(R.string.dialog_download_unknown_error);
                        }
                        builder.a(R.string.ok, null);
                        SafeUiHelper.showDialog(builder.b());
                    }

                    @Override
                    public void onDownloadFinished() {
                        SafeUiHelper.showInfo(activity, SafeUiHelper.getText((Context) activity, R.string.info_download_finished));
                    } });
            }
        } else {
            dismiss();
        }
    }
}
