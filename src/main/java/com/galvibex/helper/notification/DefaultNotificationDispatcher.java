/*
 * Builds, posts and cancels Android status-bar notifications for six numeric types: 1 timeline, 2
 * mentions, 3 direct messages, 4 retweets, 5 follows and 6 likes. showNotification may first load
 * the sender's avatar asynchronously, then hands off to buildNotification. buildNotification picks
 * the title, body, action buttons and service intents by type, posts a group summary when grouping
 * is on, and applies the sound, light and vibration preferences before posting under the caller's
 * id. createContentIntent maps each type to the activity opened on tap. clearNotification cancels
 * one notification and zeroes that type's stored count in the default shared preferences.
 */
package com.galvibex.helper.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.galvibex.SingleTweetActivity;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.AppPreferences;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.helper.SafeUiHelper;
import com.galvibex.helper.ThemeUtils;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.net.NetworkManager;
import com.galvibex.service.FavoriteService;
import com.galvibex.service.ReplyService;
import com.galvibex.service.RetweetService;
import com.galvibex.ui.AvatarLoader;
import com.galvibex.ui.StringUrlSpan;
import com.lantator.R;

/**
 * Has no fields; the only state it touches is the system NotificationManager, the default
 * SharedPreferences and the application's AppPreferences.
 */
public class DefaultNotificationDispatcher implements NotificationDispatcher {
    @Override
    public void cancelNotifications(Context context, int[] idArray) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each id is cancelled on its own, so an empty array does nothing, and a null array throws
        // NullPointerException in the for-each loop.
        for (int id : idArray)
            nm.cancel(id);
    }

    @Override
    public void clearNotification(NotificationHelper.NOTIFICATION_TYPE notificationType, int notificationId, Context context) {
        // Only used for the count reset that follows the cancel.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // clear this notification from system
        nm.cancel(notificationId);

        // reset notifications count
        resetNotificationCount(notificationType, prefs);
    }

    /**
     * The key is the fixed prefix plus the enum ordinal, so an ordinal of 2 writes 0 under
     * "current_notification_count_for_type2"; commit() writes synchronously, and its boolean
     * result is ignored.
     */
    private static void resetNotificationCount(NotificationHelper.NOTIFICATION_TYPE notificationType, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("current_notification_count_for_type" + notificationType.ordinal(), 0);
        editor.commit();
    }

    @Override
    public void showNotification(final int _notificationId, final CommunicationEntity _retweet, final int _notificationType, final int _currentCountForType, final UberSocialApplication _application) {

        CommunicationEntity retweet = _retweet;

        // buildNotification runs from the avatar callback below, or directly without an avatar
        // when avatars are off or the load is not started.
        boolean showAvatar = UberSocialApplication.getInstance().getAppPreferences().isNotificationAvatarEnabled();
        // Its connectivity state is passed to the loader as the last argument.
        NetworkManager nm = NetworkManager.getInstance();
        // the notification is built once the avatar has been loaded
        if (!showAvatar || !AvatarLoader.loadAvatar(new AvatarLoader.ImageLoadListener() {
            @Override
            public void onImageLoaded(Bitmap bm) {
                // Runs later on the loader's callback and passes the loaded bitmap through as the
                // large icon.
                buildNotification(_notificationId, _retweet, _notificationType, _currentCountForType, UberSocialApplication.getInstance(), bm);
            }
        }
                , AppPreferences.getExternalDataDir() + retweet.getAvatarHash(), retweet.getUserAvatarForResolution(), 72, false, true, nm.isConnected())) {
            // A null bitmap makes buildNotification fall back to the app icon resource.
            buildNotification(_notificationId, _retweet, _notificationType, _currentCountForType, UberSocialApplication.getInstance(), null);
        }
    }

    /**
     * Builds the whole notification in one pass: first the icons and service intents, then the
     * title and body text, then the actions, sound, light and vibration, and finally notify() with
     * the caller's id.
     */
    private void buildNotification(int _notificationId, CommunicationEntity _retweet, int _notificationType, int _currentCountForType, UberSocialApplication _application, Bitmap bitmap) {
        NotificationManager nm = (NotificationManager) _application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The three service intents stay null except for types 1 to 3, which are also the only
        // types that get action buttons.
        PendingIntent replyPendingIntent = null;
        PendingIntent retweetPendingIntent = null;
        PendingIntent favoritePendingIntent = null;
        // Stays 0 for any type outside 1 to 6, since the first switch has no default branch.
        int popupTextResId = 0;
        int actionDrawable = 0;
        int replyDrawable = 0;
        int favoriteDrawable = 0;
        String screenName = "@" + _retweet.getUser_screenname();
        String tweetText = screenName + " " + Tweet.getReplyUsernames(_retweet.getText());

        // From API 20 (KITKAT_WATCH) onward the light icon variants are used; older versions get
        // the dark ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            replyDrawable = R.drawable.ic_reply_light;
        } else {
            replyDrawable = R.drawable.ic_reply_dark;
        }

        // The retweet and like icons follow the same API 20 rule as the reply icon.
        actionDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? R.drawable.ic_retweet_light : R.drawable.ic_retweet_dark;
        replyDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? replyDrawable : replyDrawable;
        favoriteDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? R.drawable.ic_likes_light : R.drawable.ic_likes_dark;
        // types: 1 tweets, 2 mentions, 3 direct messages, 4 retweets, 5 follows, 6 likes
        switch (_notificationType) {
            case 1:
            case 2:
                // Type 1 maps to the unread-tweets string and type 2 to the unread-mentions
                // string; the rest of this case is shared by both.
                popupTextResId = _notificationType == 1 ? R.string.notification_unread_tweets : R.string.notification_unread_mentions;
                // Each PendingIntent uses request code 0, so the data URI built from
                // elapsedRealtime makes the Intent differ under filterEquals; this keeps
                // FLAG_UPDATE_CURRENT from merging it with an earlier notification's intent and
                // overwriting its extras.
                replyPendingIntent = PendingIntent.getService(_application.getApplicationContext(), 0,
                        new Intent(_application.getApplicationContext(), ReplyService.class)
                                .putExtra("extra_action", "reply_tweet")
                                .putExtra("EXTRA_REPLY_STATUS_ID", _retweet.getId())
                                .putExtra(Intent.EXTRA_TEXT, "")
                                .putExtra("notification_id", _notificationId)
                                .putExtra("TabName", "TAB_MENTIONS")
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_UPDATE_CURRENT);

                // Carries the entity id and notification id to RetweetService so the action can
                // act on the right item and dismiss this notification.
                retweetPendingIntent = PendingIntent.getService(_application.getApplicationContext(), 0,
                        new Intent(_application.getApplicationContext(), RetweetService.class)
                                .putExtra("tweet_id", _retweet.getId())
                                .putExtra("notification_id", _notificationId)
                                .putExtra("TabName", "TAB_MENTIONS")
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_UPDATE_CURRENT);

                // Same pattern as the retweet intent, minus the tab name.
                favoritePendingIntent = PendingIntent.getService(_application.getApplicationContext(), 0,
                        new Intent(_application.getApplicationContext(), FavoriteService.class)
                                .putExtra("tweet_id", _retweet.getId())
                                .putExtra("notification_id", _notificationId)
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 3:
                // The reply_dm action identifies the conversation by the sender's screen name for
                // both the screenname and recipient extras.
                replyPendingIntent = PendingIntent.getService(_application.getApplicationContext(), 0,
                        new Intent(_application.getApplicationContext(), ReplyService.class)
                                .putExtra("EXTRA_ACTION_SCREENNAME", _retweet.getUser_screenname())
                                .putExtra("extra_action", "reply_dm")
                                .putExtra("EXTRA_ACTION_RECIPIENT_ID", String.valueOf(_retweet.getUser_screenname()))
                                .putExtra("notification_id", _notificationId)
                                .putExtra("TabName", "TAB_DIRECT_MESSAGES")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_UPDATE_CURRENT);
                popupTextResId = R.string.notification_unread_dms;
                break;
            // Types 4 to 6 only choose the text resource here; they get no service intents and no
            // action buttons.
            case 4:
                popupTextResId = R.string.notification_retweet;
                break;
            case 5:
                popupTextResId = R.string.notification_follow;
                break;
            case 6:
                popupTextResId = R.string.notification_like;
                break;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(_application.getApplicationContext());

        // Must run before build() because it sets the group on this builder; it also posts the
        // summary notification first.
        showGroupSummary(nm, builder, _notificationType, _application);

        String contentTitle = "";

        // Controlled by the show-real-names preference, for example "Alice" versus "@alice".
        final String screennameOrFromMessage = _application.getAppPreferences().isShowRealNames() ? _retweet.getUser_name() : "@" + _retweet.getUser_screenname();

        switch (_notificationType) {
            case 4:
            case 6:
                // Types 4 and 6 require the entity to be a Tweet; any other CommunicationEntity
                // here throws ClassCastException.
                final Tweet tweet = (Tweet) _retweet;
                // For example, retweeted_screenname "bob" gives "bob " followed by the localized
                // retweet or like text.
                contentTitle += tweet.retweeted_screenname + " " + SafeUiHelper.getString(_application.getApplicationContext(), popupTextResId);
                break;
            case 5:
                // A follow keeps an empty title and instead rewrites the entity's own text, which
                // the ticker and the body below then pick up.
                _retweet.setText(new StringUrlSpan(screennameOrFromMessage + " " + SafeUiHelper.getString(_application.getApplicationContext(), popupTextResId), ""));
                break;
            default:
                // When grouping is on, the title shows the sender, and the body further down drops
                // the sender prefix.
                if (_application.getAppPreferences().isGroupNotifications()) {
                    contentTitle = screennameOrFromMessage;
                } else {
                    // With a count of 3 the title is "3 ", then the type text, then the unread
                    // suffix; a count of 0 or less gives just the type text.
                    if (_currentCountForType > 0)
                        contentTitle += _currentCountForType + " " + SafeUiHelper.getString(_application.getApplicationContext(), popupTextResId) + SafeUiHelper.getString(_application.getApplicationContext(), R.string.notification_unread_s);
                    else
                        contentTitle += "" + SafeUiHelper.getString(_application.getApplicationContext(), popupTextResId);
                }
        }

        // The default body is "sender: text", for example "@alice: hello".
        String content = screennameOrFromMessage + ": "
                + _retweet.getText();

        // Uses the text that was rewritten for follows in the title switch above.
        if (_notificationType == 5) {
            content = _retweet.getText();
        }

        if (_application.getAppPreferences().isGroupNotifications()) {
            content = _retweet.getText();
        }

        // With grouping off, the row flag is false, so types 1 and 2 open the main screen on a tab
        // instead of the single item.
        builder.setContentIntent(createContentIntent(_application, _notificationType, _retweet, _application.getAppPreferences().isGroupNotifications()));
        // decodeResource runs only when no avatar was loaded.
        builder.setLargeIcon(bitmap != null ? bitmap : BitmapFactory.decodeResource(_application.getResources(), R.drawable.appicon_ut));
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        // The theme's colorPrimary is resolved on each build and used as the accent color; the
        // group summary resolves it the same way.
        int colorPrimary = ThemeUtils.resolveThemeData(UberSocialApplication.getInstance().getTheme(), com.elnotec.R.attr.colorPrimary);
        builder.setColor(colorPrimary);
        builder.setContentTitle(contentTitle);
        builder.setTicker(_retweet.getText());
        builder.setContentText(content);
        builder.setPriority(Notification.PRIORITY_HIGH);
        // Shows the per-type count on the notification; a zero count is passed through unchanged.
        builder.setNumber(_currentCountForType);
        // The expanded view repeats the same body and title, so longer text is not cut off.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content).setBigContentTitle(contentTitle));

        builder.setAutoCancel(true);

        // Mentions and timeline items get three actions in a fixed order: reply, retweet and like.
        if (_notificationType == 2 || _notificationType == 1) {

            // The inline reply text is delivered under this key, so the receiving service must
            // read the same key from the result bundle.
            RemoteInput remoteInput = new RemoteInput.Builder("TWEET_KEY_REPLY")
                    .setLabel(SafeUiHelper.getString(_application.getApplicationContext(), R.string.menu_reply))
                    .build();
            // reply
            builder.addAction(new NotificationCompat.Action.Builder(replyDrawable,
                            SafeUiHelper.getString(_application.getApplicationContext(), R.string.menu_reply),
                            replyPendingIntent != null ? replyPendingIntent :
                                    createContentIntent(_application, _notificationType, _retweet, true))
                            .addRemoteInput(remoteInput)
                            .build());
            // retweet
            builder.addAction(actionDrawable, SafeUiHelper.getString(_application.getApplicationContext(), R.string.menu_retweet), retweetPendingIntent == null ?
                    createContentIntent(_application, _notificationType, _retweet, true)
                    : retweetPendingIntent);
            // like
            builder.addAction(favoriteDrawable, SafeUiHelper.getString(_application.getApplicationContext(), R.string.menu_like), favoritePendingIntent == null ?
                    createContentIntent(_application, _notificationType, _retweet, true)
                    : favoritePendingIntent);
        }


        if (_notificationType == 3) {
            // Direct messages get only a reply action, with inline text under the same key as for
            // mentions.
            RemoteInput remoteInput = new RemoteInput.Builder("TWEET_KEY_REPLY")
                    .setLabel(SafeUiHelper.getString(_application.getApplicationContext(), R.string.menu_reply))
                    .build();
            // reply
            builder.addAction(new NotificationCompat.Action.Builder(replyDrawable,
                            SafeUiHelper.getString(_application.getApplicationContext(), R.string.menu_reply),
                            replyPendingIntent == null ? createContentIntent(_application, _notificationType, _retweet, true) :
                                    replyPendingIntent)
                            .addRemoteInput(remoteInput)
                            .build());
        }

        // ringtone
        if (_application.getAppPreferences().isNotificationSoundEnabled()) {
            Uri soundUri = null;
            // A stored ringtone string is parsed as a URI; otherwise the sound is the first entry
            // in the system's list of notification sounds.
            if ((_application.getAppPreferences().getNotificationRingtone()) != null) {
                soundUri = Uri.parse(_application.getAppPreferences().getNotificationRingtone());
            } else {
                RingtoneManager manager = new RingtoneManager(_application);
                manager.setType(RingtoneManager.TYPE_NOTIFICATION);
                manager.getCursor();
                soundUri = manager.getRingtoneUri(0);
            }
            builder.setSound(soundUri);
        }
        final Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // notification light
        if (_application.getAppPreferences().isNotificationLightEnabled()) {
            // The light flag is OR-ed into the flags set on the line before, so auto-cancel is
            // kept.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // Opaque cyan, blinking 50 ms on and 2750 ms off.
            notification.ledARGB = 0xFF00FFFF;
            notification.ledOnMS = 50; // light on duration
            notification.ledOffMS = 2750; // light off duration
        }
        // notification vibration
        if (_application.getAppPreferences().isNotificationVibrateEnabled()) {
            // Added to the defaults, so the device's default vibration pattern is used.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        nm.notify(_notificationId, notification);
    }

    /**
     * Only acts when grouping is enabled: types 1 to 3 get a group name from their string
     * resource, while any other type leaves groupName null for both the summary and setGroup.
     */
    @TargetApi(24)
    private void showGroupSummary(NotificationManager nm, NotificationCompat.Builder builder, int _notificationType, UberSocialApplication _application) {
        if (UberSocialApplication.getInstance().getAppPreferences().isGroupNotifications()) {
            String groupName = null;
            switch (_notificationType) {
                case 1:
                    groupName = SafeUiHelper.getString(_application.getApplicationContext(), R.string.tweets);
                    break;
                case 2:
                    groupName = SafeUiHelper.getString(_application.getApplicationContext(), R.string.pref_mentions);
                    break;
                case 3: {
                    groupName = SafeUiHelper.getString(_application.getApplicationContext(), R.string.dms);
                    break;
                }
                default:
                    break;
            }

            // The summary's id is the type number itself, so each new summary of a type replaces
            // the previous one, and it is posted before the child is built.
            nm.notify(_notificationType, createSummaryBuilder(_application.getApplicationContext(), groupName).build());
            builder.setGroup(groupName);
        }
    }

    /**
     * Builds a summary-only notification whose group matches the name set on the child builders,
     * so the system stacks the children under it; the timestamp is hidden.
     */
    private NotificationCompat.Builder createSummaryBuilder(final Context _context, final String _group) {
        int colorPrimary = ThemeUtils.resolveThemeData(UberSocialApplication.getInstance().getTheme(), com.elnotec.R.attr.colorPrimary);
        return new NotificationCompat.Builder(_context)
                .setColor(colorPrimary)
                .setContentTitle(_group)
                .setSubText(_group)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setShowWhen(false)
                .setGroupSummary(true)
                .setGroup(_group);
    }


    /**
     * Returns the PendingIntent for a tap or for a fallback action; the row flag only matters for
     * type 2 and the default branch, where true opens the single item and false opens a tab of the
     * main screen.
     */
    public PendingIntent createContentIntent(Context _context, int _notificationType, CommunicationEntity _data, boolean row) {
        PendingIntent ret = null;
        switch (_notificationType) {
            case 2: {
                // Type 2 requires a Tweet; its account id is read here but no extra is added for
                // it.
                final Tweet data = (Tweet) _data;
                final int account_user_id = data.account_id;
                // open the single tweet when requested, otherwise the mentions tab
                if (row)
                    ret = PendingIntent.getActivity(_context, 0, new Intent(_context, SingleTweetActivity.class).putExtra("EXTRA_TWEET", data)
                                    .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0);
                else
                    ret = PendingIntent.getActivity(_context, 0,
                            new Intent(_context, GalvibexClient.class)
                                    .putExtra("TabName", "TAB_MENTIONS")
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())),
                            0);
                break;
            }
            case 3:
                // Type 3 requires a DirectMessage; its id, account, sender id and sender name go
                // to the direct-messages tab.
                final DirectMessage dm = (DirectMessage) _data;
                final long dm_id = dm.getId();
                final long dm_account_user_id = dm.account_user_id;
                ret = PendingIntent.getActivity(_context, 0,
                        new Intent(_context, GalvibexClient.class)
                                .putExtra("TabName", "TAB_DIRECT_MESSAGES")
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("galvibex.message_id", dm_id)
                                .putExtra("galvibex.account_user_id", dm_account_user_id)
                                .putExtra("galvibex.sender_id", dm.sender_id)
                                .putExtra("galvibex.sender_name", dm.user_screenname)
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())),
                        0);
                break;
            case 4:
                // A retweet opens the single item with its status id, reply-to user id and full
                // entity; the cast requires a Tweet.
                ret = PendingIntent.getActivity(_context, 0, new Intent(_context, SingleTweetActivity.class)
                                .putExtra("EXTRA_STATUS_ID", _data.id)
                                .putExtra("EXTRA_RECIPIENT_USER_ID", ((Tweet) _data).in_reply_to_user_id)
                                .putExtra("EXTRA_TWEET", _data)
                                .putExtra("TabName", "TAB_MENTIONS")
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())),
                        0);
                break;
            case 5:
                // A follow opens the profile screen through the "profile" action, with the
                // follower's screen name in the user_id extra.
                ret = PendingIntent.getActivity(_context, 0,
                        new Intent(_context, GalvibexClient.class).setAction("profile").putExtra("open_from_notification", "profile").putExtra("user_id", _data.getUser_screenname()).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())),
                        0);
                break;
            case 6:
                // A like opens the single item and tags it with the favorites tab.
                ret = PendingIntent.getActivity(_context, 0, new Intent(_context, SingleTweetActivity.class)
                                .putExtra("EXTRA_STATUS_ID", _data.id)
                                .putExtra("EXTRA_TWEET", _data)
                                .putExtra("TabName", "TAB_FAVORITES")
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())),
                        0);
                break;
            default:
                // Type 1 and any unknown type require a Tweet; both row and tab targets carry the
                // current wall-clock timestamp and the account id.
                final Tweet data = (Tweet) _data;
                final int account_user_id = data.account_id;
                // open the single tweet when requested, otherwise the timeline tab
                if (row)
                    ret = PendingIntent.getActivity(_context, 0, new Intent(_context, SingleTweetActivity.class)
                                    .putExtra("EXTRA_TWEET", data)
                                    .putExtra("galvibex.timestamp", System.currentTimeMillis())
                                    .putExtra("galvibex.account_user_id", account_user_id)
                                    .putExtra("tweet_id", data.id)
                                    .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())),
                            0);
                else
                    ret = PendingIntent.getActivity(_context, 0,
                            new Intent(_context, GalvibexClient.class)
                                    .putExtra("TabName", "TAB_TIMELINE")
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .putExtra("galvibex.timestamp", System.currentTimeMillis())
                                    .putExtra("galvibex.account_user_id", account_user_id)
                                    .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())),
                            0);
                break;
        }

        return ret;
    }

    /**
     * Returns true only below API 20, matching the test that picks the dark icon variants.
     */
    public boolean isPreKitKatWatch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return true;
        }
        return false;
    }
}
