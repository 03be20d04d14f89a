/*
 * Builds, shows and clears system notifications for tweets, mentions, direct messages, retweets,
 * follows and likes, chosen by an integer type code. showNotification takes its title text and
 * action intents from the type, gets the tap intent from createPendingIntent, and applies sound,
 * LED and vibration from the app preferences before posting under the given ID. clearNotification
 * cancels one notification and zeroes a per-type unread counter kept in the default
 * SharedPreferences, while cancelNotifications only cancels. Each intent carries a data URI built
 * from the elapsed-realtime clock, so intents built at different times don't collapse into one
 * shared PendingIntent.
 */
package com.galvibex.helper.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.galvibex.SingleDirectMessageActivity;
import com.galvibex.SingleTweetActivity;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.activity.SendTweet;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.helper.SafeUiHelper;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.service.FavoriteService;
import com.galvibex.service.RetweetService;
import com.galvibex.ui.StringUrlSpan;
import com.lantator.R;

public class TweetNotifier implements NotificationDispatcher {

    /**
     * Cancels each ID in the array and leaves the stored unread counters untouched, unlike
     * clearNotification.
     */
    @Override
    public void cancelNotifications(Context c, int[] notificationIDs) {

        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : notificationIDs) {
            nm.cancel(id);
        }
    }

    @Override
    public void clearNotification(NotificationHelper.NOTIFICATION_TYPE newType, int notificationId, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        // The counter is reset after the cancel, so the next notification of this type starts
        // counting from zero.
        resetNotificationCount(newType, prefs);
    }

    /**
     * The key is a fixed prefix plus the enum ordinal, so ordinal 2 gives
     * current_notification_count_for_type2; reordering the enum constants would point at other
     * stored counters. commit writes synchronously.
     */
    private static void resetNotificationCount(NotificationHelper.NOTIFICATION_TYPE type, SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();

        String notificationCountKey = "current_notification_count_for_type" + type.ordinal();
        edit.putInt(notificationCountKey, 0);

        edit.commit();
    }

    @Override
    public void showNotification(int notificationID, CommunicationEntity entity, int type, int unseenTweetCount, UberSocialApplication application) {

        NotificationManager mNotificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent mainReply = null;
        PendingIntent mainQuickRetweet = null;
        PendingIntent maiQuicFavorite = null;

        int replyIcon = 0;
        int retweetIcon = 0;
        int favoriteIcon = 0;

        // Below API 20 the dark action icons are used; from API 20 on, the light ones.
        if(isPreLollipop()) {
            replyIcon = R.drawable.ic_reply_dark;
        } else {
            replyIcon = R.drawable.ic_reply_light;
        }

        retweetIcon = isPreLollipop() ? R.drawable.ic_retweet_dark : R.drawable.ic_retweet_light;
        favoriteIcon = isPreLollipop() ? R.drawable.ic_likes_dark : R.drawable.ic_likes_light;

        // qReply is the sender's handle. qReplyAll appends the other usernames that
        // Tweet.getReplyUsernames pulls from the text and prefills the reply box.
        String qReply = "@" + entity.getUser_screenname();
        String qReplyAll = qReply + " " + Tweet.getReplyUsernames(entity.getText());

        // type: 1 tweets, 2 mentions, 3 direct messages, 4 retweet, 5 follow, 6 like
        int titleId = 0;
        // Only types 1 to 3 get action intents. Types 4, 5 and 6 only set a title, and any other
        // code leaves titleId at 0.
        switch(type) {
            case 1:
            case 2:

                titleId = type == 1 ? R.string.notification_unread_tweets : R.string.notification_unread_mentions;
                // Reply opens SendTweet in a fresh task (NEW_TASK plus CLEAR_TASK) with the status
                // ID, the prefilled text and the notification ID. FLAG_UPDATE_CURRENT replaces the
                // extras of a matching pending intent.
                mainReply = PendingIntent.getActivity(application.getApplicationContext(), 0, new Intent(application.getApplicationContext(), SendTweet.class)
                                .putExtra("EXTRA_REPLY_STATUS_ID", entity.getId())
                                .putExtra(Intent.EXTRA_TEXT, null != qReplyAll ? qReplyAll : "")
                                .putExtra("notification_id", (notificationID))
                                .putExtra("TabName", "TAB_MENTIONS")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_UPDATE_CURRENT);


                // Retweet and like go to background services carrying the tweet and notification
                // IDs, so tapping these buttons opens no screen.
                mainQuickRetweet = PendingIntent.getService(application.getApplicationContext(), 0, new Intent(application.getApplicationContext(), RetweetService.class)
                        .putExtra("tweet_id", entity.getId())
                        .putExtra("notification_id", notificationID)
                        .putExtra("TabName", "TAB_MENTIONS")
                        .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_UPDATE_CURRENT);

                maiQuicFavorite = PendingIntent.getService(application.getApplicationContext(), 0, new Intent(application.getApplicationContext(), FavoriteService.class)
                        .putExtra("tweet_id", entity.getId())
                        .putExtra("notification_id", notificationID)
                        .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 3:
                // Direct messages get only a reply action, which opens the conversation identified
                // by the sender's screen name and sender ID.
                mainReply = PendingIntent.getActivity(application.getApplicationContext(), 0
                        , new Intent(application.getApplicationContext(), SingleDirectMessageActivity.class)
                                .putExtra("EXTRA_ACTION_SCREENNAME", entity.getUser_screenname())
                                .putExtra("EXTRA_ACTION_RECIPIENT_ID", entity.getSender_id())
                                .putExtra("notification_id", notificationID)
                                .putExtra("TabName", "TAB_DIRECT_MESSAGES")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_UPDATE_CURRENT);
                titleId = R.string.notification_unread_dms;
                break;
            case 4:
                titleId = R.string.notification_retweet;
                break;
            case 5:
                titleId = R.string.notification_follow;
                break;
            case 6:
                titleId = R.string.notification_like;
                break;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(application.getApplicationContext());
        String title = SafeUiHelper.getString(application.getApplicationContext(), com.elnotec.R.string.app_name);
        // The real name or the @handle, depending on preferences; it prefixes the body text except
        // for follows.
        String displayName = application.getPreferences().isDisplayRealNames() ? entity.getUser_name() : "@" + entity.getUser_screenname();
        switch (type) {
            case 4:
            case 6:
                // Retweet and like titles use retweeted_screenname, so for these types entity must
                // be a Tweet or the cast throws.
                title = ((Tweet)entity).retweeted_screenname + " " + SafeUiHelper.getString(application.getApplicationContext(), titleId);
                break;
            case 5:
                // For follows the entity's own text is replaced with a sentence such as "name
                // followed-string", so the ticker and body read this generated text; the caller's
                // object is changed.
                StringUrlSpan tempText=new StringUrlSpan(displayName + " " + SafeUiHelper.getString(application.getApplicationContext(), titleId),"");
                entity.setText(tempText);
                break;
            default:
                // Example: 3 unseen mentions give the app name, " 3 ", the mentions string and the
                // unread suffix. With 0, only the type string follows the app name.
                if (unseenTweetCount > 0)
                    title += " " + unseenTweetCount + " " + SafeUiHelper.getString(application.getApplicationContext(), titleId) + SafeUiHelper.getString(application.getApplicationContext(), R.string.notification_unread_s);
                else
                    title += " " + SafeUiHelper.getString(application.getApplicationContext(), titleId);
                break;

        }

        // Follows skip the name prefix because the replaced text already starts with the display
        // name.
        String bigText = displayName + ": " + entity.getText();
        if (type == 5) {
            bigText = entity.getText();
        }

        // The full-notification preference decides whether a tap opens the single item or the
        // client tab; see createPendingIntent.
        notificationBuilder.setContentIntent(createPendingIntent(application, type, entity, application.getPreferences().isFullNotificationEnabled()));
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(application.getResources(), R.drawable.appicon_ut));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setTicker(entity.getText());
        notificationBuilder.setContentText(bigText);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setNumber(unseenTweetCount);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText).setBigContentTitle(title));
        notificationBuilder.setAutoCancel(true);

       // Each action falls back to createPendingIntent with full set when its own intent is null.
       if (type == 1 || type == 2) {
           notificationBuilder.addAction(replyIcon, SafeUiHelper.getString(application.getApplicationContext(), R.string.menu_reply)
                   , mainReply != null ? mainReply : createPendingIntent(application, type, entity, true));
           notificationBuilder.addAction(retweetIcon, SafeUiHelper.getString(application.getApplicationContext(), R.string.menu_retweet)
                   , mainQuickRetweet == null ? createPendingIntent(application, type, entity, true) : mainQuickRetweet);
            notificationBuilder.addAction(favoriteIcon, SafeUiHelper.getString(application.getApplicationContext(), R.string.menu_like)
                   , maiQuicFavorite == null ? createPendingIntent(application, type, entity, true) : maiQuicFavorite);
        }
       // Direct messages show just the reply button, matching the single intent built for type 3.
       if (type == 3) {
           notificationBuilder.addAction(replyIcon, SafeUiHelper.getString(application.getApplicationContext(), R.string.menu_reply),mainReply != null ? mainReply : createPendingIntent(application, type, entity, true));
        }

        // The sound is the stored ringtone URI or, when none is stored, the first entry in the
        // system notification ringtone list.
        if (application.getPreferences().isRingtoneEnabled()) {
            Uri soundUri = null;
            String ringtone = application.getPreferences().getRingtoneUri();
            if (null != ringtone) {
                soundUri = Uri.parse(ringtone);
            } else {
                RingtoneManager manager = new RingtoneManager(application);
                manager.setType(RingtoneManager.TYPE_NOTIFICATION);
                // getRingtoneUri looks up its position in the cursor that getCursor loads, so this
                // call has to come first.
                manager.getCursor();
                soundUri = manager.getRingtoneUri(0);
            }

            notificationBuilder.setSound(soundUri);

        }
        Notification not = notificationBuilder.build();
        // Plain assignment, so the flags hold auto-cancel alone before the light flag is added on
        // top.
        not.flags = Notification.FLAG_AUTO_CANCEL;
        if (application.getPreferences().isFlashLightEnabled()) {
            not.flags |= Notification.FLAG_SHOW_LIGHTS;
            // The LED blinks cyan, 50 ms on and 2750 ms off, one flash about every 2.8 seconds.
            not.ledARGB = Color.CYAN;
            not.ledOnMS = 50;
            not.ledOffMS = 2750;

        }
        if (application.getPreferences().isVibratorEnabled()) {
            // OR keeps any defaults the builder already set and adds vibration.
            not.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Posting with an ID that is already showing replaces that notification in place.
        mNotificationManager.notify(notificationID, not);
    }

    /**
     * Returns the tap intent for a type, or null for none. Types 2, 4, 6 and any unlisted code
     * require entity to be a Tweet, and type 3 a DirectMessage; other classes throw
     * ClassCastException. With full set, tweets and mentions open SingleTweetActivity; otherwise
     * they open the matching GalvibexClient tab.
     */
    public PendingIntent createPendingIntent(Context context,int type,CommunicationEntity entity,boolean full){
        PendingIntent pendingNotificationIntent=null;

        switch (type) {
            // With full set, a mention opens the tweet itself. Otherwise the client returns to the
            // Mentions tab, reusing an existing instance through CLEAR_TOP and SINGLE_TOP.
            case 2:
                Tweet mentionsTweet = (Tweet) entity;
                int mentionAccID = mentionsTweet.account_id;
                if(full)
                    pendingNotificationIntent=PendingIntent
                            .getActivity(context
                                    , 0
                                    , new Intent(context, SingleTweetActivity.class)
                                            .putExtra("EXTRA_TWEET", mentionsTweet)
                                            .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()))
                                    , 0);
                else
                    pendingNotificationIntent = PendingIntent.getActivity(context, 0, new Intent(context, GalvibexClient.class)
                            .putExtra("TabName", "TAB_MENTIONS")
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0);

                break;
            case 3:
                DirectMessage dm = (DirectMessage) entity;
                long dmId = dm.getId();
                long dmAccUserId = dm.account_user_id;
                // The DM intent opens the Direct Messages tab with the message ID, account user ID
                // and sender ID and name as extras.
                pendingNotificationIntent =PendingIntent.getActivity(context
                        , 0, new Intent(context, GalvibexClient.class).putExtra("TabName", "TAB_DIRECT_MESSAGES")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	| Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("galvibex.message_id", dmId)
                        .putExtra("galvibex.account_user_id", dmAccUserId)
                        .putExtra("galvibex.sender_id", dm.sender_id)
                        .putExtra("galvibex.sender_name", dm.user_screenname)
                        .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0);
                break;
            case 4:
                // Retweets open the single tweet view whatever full says, passing the status ID,
                // the reply-target user ID and the tweet.
                pendingNotificationIntent = PendingIntent.getActivity(context, 0, new Intent(context, SingleTweetActivity.class)
                        .putExtra("EXTRA_STATUS_ID",  entity.id)
                        .putExtra("EXTRA_RECIPIENT_USER_ID", ((Tweet) entity).in_reply_to_user_id)
                        .putExtra("EXTRA_TWEET", entity)
                        .putExtra("TabName", "TAB_MENTIONS")
                        .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0);
                break;
            case 5:
                // Follows open the client with a profile action; the user_id extra holds the
                // screen name, not a numeric ID.
                pendingNotificationIntent = PendingIntent.getActivity(context, 0, new Intent(context, GalvibexClient.class)
                        .setAction("profile")
                        .putExtra("open_from_notification", "profile")
                        .putExtra("user_id", entity.getUser_screenname())
                        .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0);
                break;
            case 6:
                // Likes open the single tweet view whatever full says, tagged with the Favorites
                // tab.
                pendingNotificationIntent = PendingIntent.getActivity(context, 0, new Intent(context, SingleTweetActivity.class)
                        .putExtra("EXTRA_STATUS_ID", entity.id)
                        .putExtra("EXTRA_TWEET", entity)
                        .putExtra("TabName", "TAB_FAVORITES")
                        .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0);
                break;
            default:

                // Handles type 1 and any unlisted code; both variants carry the current wall-clock
                // time and the account ID.
                Tweet tweetsTweet = (Tweet) entity;
                int tAccID = tweetsTweet.account_id;
                if(full)
                    pendingNotificationIntent=PendingIntent
                            .getActivity(context
                                    , 0
                                    , new Intent(context, SingleTweetActivity.class)
                                            .putExtra("EXTRA_TWEET", tweetsTweet)
                                            .putExtra("galvibex.timestamp", System.currentTimeMillis())
                                            .putExtra("galvibex.account_user_id", tAccID)
                                            .putExtra("tweet_id", tweetsTweet.id)
                                            .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()))
                                    , 0);
                else
                    pendingNotificationIntent = PendingIntent.getActivity(context, 0, new Intent(context, GalvibexClient.class)
                            .putExtra("TabName", "TAB_TIMELINE")
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("galvibex.timestamp", System.currentTimeMillis())
                            .putExtra("galvibex.account_user_id", tAccID)
                            .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0);

                break;

        }
        return pendingNotificationIntent;

    }

    public boolean isPreLollipop() {
        // KITKAT_WATCH is API 20, so API 19 and older return true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH;
    }


}
