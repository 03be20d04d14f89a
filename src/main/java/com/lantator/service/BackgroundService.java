/*
 * Runs one background check each time the service is created: onCreate starts a worker thread
 * running mTask, which fetches new mentions, timeline tweets and direct messages through
 * TwitterApiPlus, filters them by the user's notification preferences, adds them to the unread
 * counters, broadcasts their ids and hands notification building back to the main thread through
 * mHandler. After that the worker releases its locks, runs the periodic database cleanup, the
 * check-in and the outbox, then stops the service. If there is no outbox and background
 * notifications are off, it cancels its own alarm and every notification instead. The lists
 * newTweets, newReplies and newDirectMessages are shared state: the check methods replace them,
 * run filters them, and the notification and PendingIntent code later reads them by index.
 */
package com.lantator.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.UberSocialApplication;
import com.lantator.async.LoadMoreResult;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.resulttype.LoadTimelineResults;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.helper.util.FileUtils;
import com.lantator.helper.util.StringUtils;
import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.User;
import com.lantator.net.api.UberCoreAPI;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.legacytasks.UberSocialCheckInService;
import com.lantator.net.oauth.Keys;

import java.io.File;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class BackgroundService extends Service {

  /**
   * Set in onCreate; notifyTweet fetches it again before posting.
   */
  NotificationManager mNM;
  static final String TAG = "UberSocialBackgroundService";
  /**
   * Makes only the first notifyTweet of a batch vibrate; handleNotifications sets it back to true
   * before each batch.
   */
  boolean firstNotification = true;
  /**
   * Results of the current check. The check methods replace these lists with whatever the API
   * returns, and notification code indexes into them, so they must not change between run and
   * handleNotifications.
   */
  List<Tweet> newReplies = new ArrayList<Tweet>(4);
  List<DirectMessage> newDirectMessages = new ArrayList<DirectMessage>(4);
  List<Tweet> newTweets = new ArrayList<Tweet>(4);
  Handler mHandler;

  /**
   * Passed unchanged as the skip flag to updateAllMessages; nothing in this class changes it from
   * true.
   */
  protected boolean skipTweetSaving = true;
  /**
   * Passed unchanged as the skip flag to updateAllMentions.
   */
  protected boolean skipMentionsSaving = true;

  /**
   * Partial wake lock created by aquireWakeLock during fetch retries.
   */
  PowerManager.WakeLock wakelock;

  WifiManager manager;
  WifiManager.WifiLock wifilock = null;
  /**
   * Set once the wake lock, and possibly the Wi-Fi lock, is acquired; it guards both
   * aquireWakeLock and releaseWakeLock.
   */
  boolean has_wifi_lock = false;

  /**
   * Rebuilt at the start of every run; every helper and both notify methods read it, so they
   * assume run has already set it.
   */
  public UberSocialPreferences prefs;

  /**
   * Taken from the singleton when the service is constructed; used for the last-DM-check and
   * last-cleanup timestamps.
   */
  private SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
  protected TwitterApiPlus api = TwitterApiPlus.getInstance();

  /** Runnable called on Background Check */
  Runnable mTask = new Runnable() {
    // Worker body, on the thread started in onCreate, so network and database work stays off the
    // main thread.
    public void run() {
      UCLogger.d("UberSocialBackgroundService", "UberSocialBackground Service ThreadStart");
      // Created before anything else because every step below reads preferences through it.
      prefs = new UberSocialPreferences(BackgroundService.this);



      api.setMaxTweets(prefs.getMaxLoadSize());

      // refresh saved searches when the ads configuration is due
      if (prefs.timeToUpdateAdsConfiguration()) {
        try {
          api.getAllSavedSearches();
        } catch (Exception e) {
        }
      }

      // if we have no outbox to process and background notifications are disabled skip check
      if (api.outboxCount() != 0 || prefs.isEnableBackgroundNotifications())
      {
        // Twelve-hour clock with AM/PM, for example 14:05 logs as "02:05 PM".
        Format formatter = new SimpleDateFormat("hh:mm a");
        Log.i(TAG, formatter.format(System.currentTimeMillis()) + " Background Check started");

        try {
          // Cleared first so that a fetch that fails on every retry leaves its list empty instead
          // of holding earlier results.
          newReplies.clear();
          newDirectMessages.clear();
          newTweets.clear();

          // Mentions are fetched before the timeline; the timeline result may still contain tweets
          // flagged as mentions, which the loops below move over.
          checkForNewMentions(api);

          checkForNewTweets(api);

          // check for new DM messages
          checkForNewMessages(api);

          // Moves mentions out of the timeline result. Example: the timeline returns three tweets
          // and one has isMention set, so newReplies gains that tweet and, after the next loop,
          // newTweets keeps two.
          for (Tweet t : newTweets)
            if (t.isMention) {
              newReplies.add(t);
            }

          // List.remove(Object) removes the first equal entry, so any reply that also appears in
          // the timeline is dropped from newTweets.
          for (Tweet t : newReplies)
            newTweets.remove(t);

          // save last successful update check in preferences
          if (TwitterApiWrapper.server_time_stamp > 0)
            prefs.setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);

          // Disabled categories are emptied before counting, so they add nothing to the counters,
          // sounds, broadcasts or notifications.
          if (!prefs.isEnableTweetNotification())
            newTweets.clear();
          if (!prefs.isEnableMentionNotification())
            newReplies.clear();
          if (!prefs.isEnableDMNotification())
            newDirectMessages.clear();

          prefs.addTweetsCount(BackgroundService.this, newTweets.size());
          prefs.addMentionsCount(BackgroundService.this, newReplies.size());
          prefs.addDirectCount(BackgroundService.this, newDirectMessages.size());

          // Computed from the already filtered lists, so disabled categories do not count toward
          // the inner circle either.
          final int inner_circle_count = calculateInnerCircleCount(api);
          UCLogger.d(TAG, "New InnerCircle messages count = " + inner_circle_count);
          prefs.addInnerCircleCount(BackgroundService.this, inner_circle_count);


          // Direct messages get their own sound and an id broadcast; timeline tweets below get a
          // broadcast but no sound.
          if (newDirectMessages.size() > 0) {
            ((UberSocialApplication) getApplication()).getSoundThemePlayer().playDM();
            notifyGalvibexUpdates(newDirectMessages);
          }
          if (newTweets.size() > 0)
            notifyGalvibexUpdates("TAB_TIMELINE", newTweets);
          if (newReplies.size() > 0) {
            ((UberSocialApplication) getApplication()).getSoundThemePlayer().playMention();
            notifyGalvibexUpdates("TAB_MENTIONS", newReplies);
          }
          // Stores the newest item of the highest-priority non-empty list, direct messages first,
          // then mentions, then tweets, as screen name and text joined without a separator, for
          // example "user1" and "hi" give "user1hi".
          if (newDirectMessages.size() > 0)
            prefs.setLastTweet(BackgroundService.this,
                newDirectMessages.get(newDirectMessages.size() - 1).user_screenname
                    + newDirectMessages.get(newDirectMessages.size() - 1).getText());
          else if (newReplies.size() > 0)
            prefs.setLastTweet(BackgroundService.this,
                newReplies.get(newReplies.size() - 1).user_screenname + newReplies.get(newReplies.size() - 1).getText());
          else if (newTweets.size() > 0)
            prefs.setLastTweet(BackgroundService.this,
                newTweets.get(newTweets.size() - 1).user_screenname + newTweets.get(newTweets.size() - 1).getText());

          // A broadcast with no extras, sent after any per-list broadcasts above.
          notifyGalvibexUpdates();

          // Posted to the Handler created in onCreate, so notifications and the ringtone are built
          // on that thread while this worker continues with cleanup and the outbox.
          if (newReplies.size() > 0 || newDirectMessages.size() > 0 || newTweets.size() > 0)
            mHandler.post(new Runnable() {
              public void run() {
                try {
                  handleNotifications();
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            });

          // Reset Last Update Check Value in Preferences if it's in
          // the
          // future. This
          // happens when changing the timezones in the device
          GregorianCalendar now = new GregorianCalendar();
          // Example: a stored check time two hours ahead of the device clock is replaced by the
          // server time, but only if the server sent one; otherwise it stays in the future.
          if (prefs.getLastDirectMessageCheck(db) > now.getTimeInMillis()) {
            Log.i(TAG, "Last Update Check in the future. Timezone changed? Resetting to present");
            if (TwitterApiWrapper.server_time_stamp > 0)
              prefs.setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
          }
          // Released before cleanup, check-in and outbox, so those steps run without the locks
          // that the fetch retries took.
          releaseWakeLock();

          //------------------------ cleanup Database only every X hours -----------------------
          databaseCleanup(api);
          // -----------------------------------------------------------------------------------
          updateConfiguration(api);

          //-----------process outbox possible outbox messages----------------------------------
          handleOutBox(api);
          //------------------------------------------------------------------------------------

          BackgroundService.this.stopSelf();
          Log.i(TAG, "background task finished");
        } catch (Exception e2) {
          // Any exception skips every remaining step, including cleanup and the outbox, but still
          // releases the locks and stops the service.
          e2.printStackTrace();
          Log.i(TAG, "::run >> Exception in Background Service " + e2.toString());
          releaseWakeLock();
          BackgroundService.this.stopSelf();
        }
      }
      else
      {
        // Runs when there is no outbox and background notifications are off, so the periodic check
        // is switched off entirely.
        Log.i(TAG, "background notifications disabled - removing from alarmservice");
        Intent intent = new Intent(getBaseContext(), BackgroundService.class);
        // AlarmManager.cancel removes any alarm whose intent matches this one, an intent for this
        // service with no extras, under request code 0.
        PendingIntent mAlarmSender = PendingIntent.getService(getBaseContext(), 0, intent, 0);
        NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(mAlarmSender);
        // The three summary notifications are cancelled by their ids, and cancelAll also clears
        // the per-item ones that use tweet ids.
        mNM.cancel(R.string.info_new_directs);
        mNM.cancel(R.string.info_new_mentions);
        mNM.cancel(R.string.info_new_tweets);
        mNM.cancelAll();
        BackgroundService.this.stopSelf();
      }
    }

  };


  /**
   * The Handler is created here on the main thread before the worker starts, so mHandler is
   * already set when the worker posts to it. Because onCreate runs only when the service is not
   * already running, each check needs the service to stop and be started again.
   */
  @Override
  public void onCreate() {
    // Get NotificationManager
    UCLogger.d(TAG, "UberSocialBackground Service ::onCreate");
    mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    mHandler = new Handler();

    // Start Up background task in different thread
    Thread thr = new Thread(null, mTask, "BackgroundService");
    thr.start();
  }

  /**
   * Nothing is released here; locks are released only inside run.
   */
  @Override
  public void onDestroy() {
    UCLogger.d(TAG, "UberSocialBackground Service ::onDestroy");
  }

  /**
   * Retries up to five times. The counter goes 5 to 4 before the first try, so tries run at 4, 3,
   * 2, 1 and 0 and the loop exits after the fifth failure. Each failure sleeps 10 seconds, up to
   * 50 seconds in total. A remaining rate limit below 1 sets the counter to 0, so the loop ends
   * after that failure's sleep.
   */
  private void checkForNewMessages(TwitterApiPlus api) {
    // check for new direct messages
    int retry_compt = 5;
    do {
      retry_compt--;
      try {
        // Asks for messages newer than the last stored check time; a success returns at once and
        // skips the retry sleep.
        newDirectMessages = api.UpdateAllDirectMessages(prefs.getLastDirectMessageCheck(db));
        return;
      }
      catch (Exception e) {
        Log.i(TAG, "Retry::checkForNewMessages " + retry_compt);
        if (TwitterApiWrapper.server_rate_limit < 1) {
          retry_compt = 0;
          Log.i(TAG, "rate limit!! " + TwitterApiWrapper.server_rate_reset);
        }
        e.printStackTrace();
        try {
          // The lock is taken before sleeping so the device stays awake between tries; after the
          // first success further calls do nothing.
          aquireWakeLock();
          Thread.sleep(10000);
        } catch (Exception e2) {
          Log.i(TAG, "::run sleep interrupted");
        }

      }
    } while (retry_compt > 0);
  }


  /**
   * Same retry scheme as checkForNewMessages, but starting from the id stored under the mentions
   * key.
   */
  private void checkForNewMentions(TwitterApiPlus api) {
    int retry_compt = 5;
    do {
      retry_compt--;
      try {
        UCLogger.i(TAG, "::run update mentions started: " + newReplies.size());
        // Replaces the list cleared in run with the API result.
        newReplies = api.updateAllMentions(false, prefs, skipMentionsSaving, prefs.getLastTweetId("mentions.timestamp"));
        UCLogger.i(TAG, "::run update mentions: " + newReplies.size());
        return;
      }
      catch (Exception e) {
        Log.i(TAG, "Retry::checkForNewMentions " + retry_compt);
        if (TwitterApiWrapper.server_rate_limit < 1) {
          retry_compt = 0;
          Log.i(TAG, "rate limit!! " + TwitterApiWrapper.server_rate_reset);
        }
        e.printStackTrace();
        try {
          aquireWakeLock();
          Thread.sleep(10000);
        } catch (Exception e2) {
          Log.i(TAG, "::run sleep interrupted");
        }

      }
    } while (retry_compt > 0);
  }


  /**
   * Same retry scheme as the other checks, except that each failure also runs checkStatus before
   * sleeping.
   */
  private void checkForNewTweets(TwitterApiPlus api) {
    int retry_compt = 5;

    // check for new status messages
    do {
      retry_compt--;

      try {
        UCLogger.i(TAG, "::run update Tweet started");

        long last_status_id = prefs.getLastTweetId("timeline.timestamp");
        // A stored id of 0 means nothing was saved yet, and it is sent to the API as -1.
        if (last_status_id == 0)
        {
          last_status_id = -1;
        }

        newTweets = api.updateAllMessages(true, prefs, skipTweetSaving, last_status_id, null);

        UCLogger.i(TAG, "::run update Tweets: " + newTweets.size());
        return;
      }
      catch (Exception e) {
        Log.i(TAG, "Retry::checkForNewTweets " + retry_compt);
        if (TwitterApiWrapper.server_rate_limit < 1) {
          retry_compt = 0;
          Log.i(TAG, "rate limit!! " + TwitterApiWrapper.server_rate_reset);
        }
        e.printStackTrace();
        // Called outside any inner try, so an exception here leaves this method and reaches run's
        // outer catch, which ends the whole check.
        checkStatus(api);
        aquireWakeLock();
        try {
          Thread.sleep(10000);
        } catch (Exception e2) {
          Log.i(TAG, "::run sleep interrupted");
        }

      }
    } while (retry_compt > 0);
  }

  /**
   * Counts new items from inner-circle users. It wraps each filtered list in a LoadMoreResult,
   * feeds all three into a LoadTimelineResults built with an InnerCircleFilter, and returns the
   * size of the merged list. A null list is replaced by an empty one.
   */
  private int calculateInnerCircleCount(TwitterApiPlus api) {

    List<User> innerCircle = UberSocialApplication.getApp().getCachedApi().dbGetFromCircleFollowersIds();

    ArrayList<Long> userIdHolder = new ArrayList<Long>();
    // The account's own user id is handed to the filter together with the cached circle list.
    userIdHolder.add(api.getAccount().getUser_id());

    LoadTimelineResults results = new LoadTimelineResults(new LoadTimelineResults.InnerCircleFilter(innerCircle, userIdHolder));
    boolean first_run = true;

    results.setDirectMessages(new LoadMoreResult<List<DirectMessage>>(
        newDirectMessages != null ? newDirectMessages : new ArrayList<DirectMessage>()),
        first_run);
    results.setMentions(new LoadMoreResult<List<Tweet>>(
        newReplies != null ? newReplies : new ArrayList<Tweet>()),
        first_run);
    results.setTweets(new LoadMoreResult<List<Tweet>>(
        newTweets != null ? newTweets : new ArrayList<Tweet>()),
        first_run);

    List<CommunicationEntity> merged = results.getMergedResult();

    return merged.size();
  }

  /** aquire wake lock */
  private void aquireWakeLock() {
    if (has_wifi_lock == false) {
      try {
        wakelock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "DoNotGoToSleep");
        wakelock.acquire();

        has_wifi_lock = true;
      } catch (Exception e) {
        e.printStackTrace();
      }

      manager = (WifiManager) getSystemService(WIFI_SERVICE);
      // The Wi-Fi lock is taken only when Wi-Fi is enabled; otherwise only the wake lock is held.
      if (manager.isWifiEnabled()) {
        Log.i(TAG, "No 3G/EDGE Connection - Trying to get WIFI lock");
        wifilock = manager.createWifiLock("UberSocialBackgroundService");
        try {
          if (wifilock != null) {
            wifilock.acquire();
            has_wifi_lock = true;
          }
        } catch (Exception e) {
          Log.i(TAG, "Wake Lock exception: " + e.toString());
        }
      }

    }
  }

  /** release wake lock */
  private void releaseWakeLock() {
    // Only acts when has_wifi_lock is set. The flag is not cleared here, so later aquireWakeLock
    // calls on this instance do nothing.
    if (has_wifi_lock) {
      try {
        if (wakelock.isHeld()) {
          wakelock.release();

        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        // Checked for null because the Wi-Fi lock exists only when Wi-Fi was enabled during
        // aquireWakeLock.
        if (wifilock != null && wifilock.isHeld()) {
          wifilock.release();
        }
      } catch (Exception e) {
        Log.i(TAG, "Wake Lock exception: " + e.toString());
      }
    }
  }

  /**
   * Runs cleanup at most every two hours: 1000 * 3600 * 2 is 7,200,000 ms, which fits in an int.
   * Example: last cleanup at 10:00 means a check at 11:59 skips it and one at 12:01 runs it.
   */
  private void databaseCleanup(TwitterApiPlus api) {
    // ------------------------ cleanup Database only every 2 hours
    // ----------------------------------
    GregorianCalendar now = new GregorianCalendar();
    if (now.getTimeInMillis() - 1000 * 3600 * 2 > prefs.getLastCleanupCheck(api.getDB())) {
      Log.i(TAG, "cleanup start");
      try // clean up cache files
      {
        // The cache directory cleanup is independent of the database steps below; its failure is
        // only logged.
        FileUtils.deleteFilesInDirectory(new File(UberSocialPreferences.getImageCachePath()), now.getTimeInMillis());
      }
      catch (Exception e) {
        e.printStackTrace();
      }

      try {
        // cleanup Database
        try {
          api.cleanupdb(prefs.getCacheSizeForTweets());
        }
        catch (Exception e) {
          Log.i(TAG, "::run cleanupdb failed: " + e.toString());
        }

        // Save Preferences when DB Cleanup was finished
        try {
          // In its own try after cleanupdb, so the timestamp is saved even when the database
          // cleanup failed, and the next attempt waits another two hours.
          prefs.setLastCleanupCheck(db, now.getTimeInMillis());
        }
        catch (Exception e) {
          Log.i(TAG, "::run saving prefs failed: " + e.toString());
        }

        UCLogger.i(TAG, " DB Cleanup finished");
      }
      catch (Exception e) {
        Log.i(TAG, " DB Cleanup failed: " + e.toString());
      }

    }
    // -----------------------------------------------------------------------------------
  }

  /**
   * Errors from outbox processing are printed and swallowed; this is the last step before the
   * service stops.
   */
  private void handleOutBox(TwitterApiPlus api) {
    try {
      // Process outstanding messages
      api.process_outbox(getBaseContext());
    } catch (Exception e) {
      e.printStackTrace();

    }

  }

  /**
   * Show a specific notification after a Background Check.
   */
  public void notify(int notification_id, String title, String text, int type, int number, boolean do_non_visual_notification) {

    // Set the icon, scrolling text and timestamp
    Notification notification = new Notification(R.drawable.ic_stat_notify, text, System.currentTimeMillis());

    // The count shown on the notification; callers pass the stored counter for that category.
    notification.number = number;

    // vibrate,light,lights,sound on?
    if (do_non_visual_notification) {
      // Android reads the pattern as off and on times: wait 100 ms, vibrate 150 ms, pause 100 ms,
      // vibrate 250 ms.
      if (prefs.isEnableVibrate())
        notification.vibrate = new long[] { 100, 150, 100, 250 };

      if (prefs.isShow_notification_icon())
      {
        // Only the timeline summary becomes ongoing and cannot be cleared; mention and
        // direct-message summaries stay clearable.
        if (notification_id == R.string.info_new_tweets) {
          notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }
      }
      if (prefs.isEnableLight()) {
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Sets argb to Aqua Blue (cyan)
        // Sets the milliseconds that the LED should be on.
        // Sets the milliseconds that the LED should be off.
        notification.ledARGB = 0xff00ffff;
        notification.ledOnMS = 50;
        // One LED cycle is 2.8 seconds, a 50 ms flash then 2750 ms dark.
        notification.ledOffMS = 2750;

      }
    }

    // Unlike notifyTweet, this summary shows the current time rather than an item's creation time.
    Format formatter = new SimpleDateFormat("hh:mm a");
    // Update the remoteVIews
    RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notifications);
    contentView.setTextViewText(R.id.date, formatter.format(System.currentTimeMillis()));
    contentView.setTextViewText(R.id.sender, getText(R.string.galvibex_service_label));
    // The counters are read after run added this check's numbers, so they show running totals.
    contentView.setTextViewText(R.id.mentions_count, String.valueOf(UberSocialPreferences.getMentionsCount(this)));
    contentView.setTextViewText(R.id.directmessage_count, String.valueOf(UberSocialPreferences.getDirectCount(this)));
    contentView.setTextViewText(R.id.tweet_count, String.valueOf(UberSocialPreferences.getTweetsCount(this)));

    if (prefs.isForceWhiteNotificationText()) {
      contentView.setTextColor(R.id.date, Color.WHITE);
      contentView.setTextColor(R.id.sender, Color.WHITE);
      contentView.setTextColor(R.id.mentions_count, Color.WHITE);
      contentView.setTextColor(R.id.directmessage_count, Color.WHITE);
      contentView.setTextColor(R.id.tweet_count, Color.WHITE);
      contentView.setTextColor(R.id.text, Color.WHITE);
    }

    // The cut to 100 characters is applied after unescaping.
    if (prefs.limitNotificationLength()) {
      // throttle text to limit memory
      contentView.setTextViewText(R.id.text, StringUtils.cutString(StringUtils.unescapeHTML(text, 0), 100));
    }
    else {
      contentView.setTextViewText(R.id.text, StringUtils.unescapeHTML(text, 0));
    }

    contentView.setImageViewResource(R.id.icon, R.drawable.ic_stat_notify);

    notification.contentView = contentView;

    // Index 0 is used, so the intent reads the first item of the list chosen by type;
    // handleSimpleNotification only calls this for a non-empty list.
    notification.contentIntent = getIntentforType(type, 0, false);

    // Send the notification.
    // We use a string resource id because it is a unique number. We use it later to
    // cancel.
    mNM.notify(notification_id, notification);
  }

  /**
   * Show a specific notification after a Background Check.
   */
  private void notifyTweet(long tweet_id, int id, long created_at, String sender, String text, int type) {

    // Formats the item's own creation time, not the time the notification is posted.
    Format formatter = new SimpleDateFormat("hh:mm a");
    // Fetched again because this runs on the Handler's thread.
    mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    Notification notif = new Notification();

    // Create the intent (to bring us to the client activity) that will be
    // fired if
    // the user clicks on the notification.

    notif.contentIntent = getIntentforType(type, id, true);

    // Auto-cancel removes the notification when it is tapped.
    notif.flags = Notification.FLAG_AUTO_CANCEL;

    // vibrate,light,lights,sound on?
    if (prefs.isEnableLight()) {
      // Assigned rather than OR-ed, so auto-cancel is set again here together with the light flag.
      notif.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
      // Sets argb to Aqua Blue (cyan)
      // Sets the milliseconds that the LED should be on.
      // Sets the milliseconds that the LED should be off.
      notif.ledARGB = 0xff00ffff;
      notif.ledOnMS = 50;
      notif.ledOffMS = 2750;
    }

    // Example: a batch of three tweets and two mentions vibrates only for the first tweet.
    if (prefs.isEnableVibrate() && firstNotification)
      notif.vibrate = new long[] { 100, 150, 100, 250 };
    firstNotification = false;

    // Icon set on its own because this notification is built with the empty constructor.
    notif.icon = R.drawable.ic_stat_notify;

    // Update the remoteVIews
    RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notifications);
    contentView.setTextViewText(R.id.date, formatter.format(created_at));
    contentView.setTextViewText(R.id.sender, sender);
    contentView.setTextViewText(R.id.mentions_count, String.valueOf(UberSocialPreferences.getMentionsCount(this)));
    contentView.setTextViewText(R.id.directmessage_count, String.valueOf(UberSocialPreferences.getDirectCount(this)));
    contentView.setTextViewText(R.id.tweet_count, String.valueOf(UberSocialPreferences.getTweetsCount(this)));

    if (prefs.isForceWhiteNotificationText()) {
      contentView.setTextColor(R.id.date, Color.WHITE);
      contentView.setTextColor(R.id.sender, Color.WHITE);
      contentView.setTextColor(R.id.mentions_count, Color.WHITE);
      contentView.setTextColor(R.id.directmessage_count, Color.WHITE);
      contentView.setTextColor(R.id.tweet_count, Color.WHITE);
      contentView.setTextColor(R.id.text, Color.WHITE);
    }

    if (prefs.limitNotificationLength()) {
      // throttle text to limit memory
      contentView.setTextViewText(R.id.text, StringUtils.cutString(StringUtils.unescapeHTML(text, 0), 100));
    }
    else {
      contentView.setTextViewText(R.id.text, StringUtils.unescapeHTML(text, 0));
    }
    contentView.setImageViewResource(R.id.icon, R.drawable.ic_stat_notify);

    notif.contentView = contentView;

    // Send the notification.
    // The tweet id (truncated to int) is used as the notification id.
    mNM.notify((int) tweet_id, notif);
  }

  /**
   * Type 2 is mentions, 3 is direct messages, and any other value goes to the timeline case; id
   * indexes the matching list and throws if out of range. Every intent uses request code 0, so the
   * unique data URI is what keeps timeline and message intents distinct, and each notification
   * keeps its own extras.
   */
  PendingIntent getIntentforType(int type, int id, boolean link_direct) {
    PendingIntent pendingIntent;
    int account_id;
    switch (type) {
      default: // Timeline
        Tweet t = newTweets.get(id);
        account_id = t.account_id;

        // link_direct only affects the timeline case: when true, the intent also carries the tweet
        // id so the client can open that tweet.
        if (link_direct)
          pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, GalvibexClient.class).putExtra("TabName",
              "TAB_TIMELINE")
              .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
              .putExtra("galvibex.timestamp", System.currentTimeMillis())
              .putExtra("galvibex.account_user_id", account_id)
              .putExtra("tweet_id", t.id)
              .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0);
        else
          pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, GalvibexClient.class).putExtra("TabName",
              "TAB_TIMELINE")
              .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
              .putExtra("galvibex.timestamp", System.currentTimeMillis())
              .putExtra("galvibex.account_user_id", account_id)
              .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0);
        break;
      // The mention intent has no data URI or per-item extras, so every mention notification opens
      // the same tab.
      case 2:// mentions
        Tweet t1 = newReplies.get(id);
        account_id = t1.account_id;

        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, GalvibexClient.class).putExtra("TabName",
            "TAB_MENTIONS").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        break;
      case 3:// dm
        DirectMessage m = newDirectMessages.get(id);

        // The message id, account, sender id and sender name go along so the client can open that
        // conversation.
        long message_id = m.getId();
        long account_user_id = m.account_user_id;

        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, GalvibexClient.class)
            .putExtra("TabName", "TAB_DIRECT_MESSAGES")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("galvibex.message_id", message_id)
            .putExtra("galvibex.account_user_id", account_user_id)
            .putExtra("galvibex.sender_id", m.sender_id)
            .putExtra("galvibex.sender_name", m.user_screenname)
            .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0);

        break;
    }
    return pendingIntent;
  }

  /**
   * Broadcast on the same action as the id broadcasts, but without extras.
   */
  public void notifyGalvibexUpdates() {
    try {
      Intent intent = new Intent("galvibex.broadcast");
      sendBroadcast(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Posts one summary per non-empty category with the first item's text. notification_sent lets
   * only the first one posted, in the order direct messages, mentions, tweets, vibrate and light
   * up. Example: new direct messages and tweets give a vibrating DM summary and a silent tweet
   * summary.
   */
  public void handleSimpleNotification() {
    // ----------------------Handle the Message --------------------------------

    boolean notification_sent = false;

    if (newDirectMessages.size() > 0) {
      // The summary ids are string resource ids, which the disabled branch of run cancels by the
      // same ids.
      notify(R.string.info_new_directs, "", newDirectMessages.get(0).getText(), 3, UberSocialPreferences.getDirectCount(this), !notification_sent);
      notification_sent = true;
    }

    if (newReplies.size() > 0) {
      notify(R.string.info_new_mentions, "", newReplies.get(0).getText(), 2, UberSocialPreferences.getMentionsCount(this), !notification_sent);
      notification_sent = true;

    }

    if (newTweets.size() > 0) {
      notify(R.string.info_new_tweets, "", newTweets.get(0).getText(), 1, UberSocialPreferences.getTweetsCount(this), !notification_sent);
    }

  }

  /**
   * Runs on the Handler's thread after each check with something new. Full mode posts one
   * notification per item, keyed by its id; simple mode posts per-category summaries. A ringtone,
   * when enabled, follows either way.
   */
  public void handleNotifications() {
    // ----------------------Build the Notification --------------------------------
    firstNotification = true;
    if (!prefs.isEnableFullNotification()) {
      handleSimpleNotification();
      firstNotification = false;
    }
    else {
      // Each index i is also passed as the position that getIntentforType uses to look the item up
      // in the same list.
      int size = newTweets.size();
      Tweet nstatus;
      for (int i = 0; i < size; i++) {
        nstatus = newTweets.get(i);
        notifyTweet(nstatus.getId(), i, nstatus.createdAt, nstatus.user_screenname, nstatus.getText(), 1);
      }

      size = newReplies.size();
      for (int i = 0; i < size; i++) {
        nstatus = newReplies.get(i);
        notifyTweet(nstatus.getId(), i, nstatus.createdAt, nstatus.user_screenname, nstatus.getText(), 2);
      }

      size = newDirectMessages.size();
      DirectMessage ndm;
      for (int i = 0; i < size; i++) {
        ndm = newDirectMessages.get(i);
        notifyTweet(ndm.getId(), i, ndm.getCreatedAt(), ndm.user_screenname, ndm.getText(), 3);
      }
    }

    if (prefs.isEnableRingtone()) {
      Uri ringtoneUri;

      // A stored ringtone string is used as it is; otherwise the first entry of the notification
      // ringtone list is taken.
      if (prefs.getRingtone() != null) {
        ringtoneUri = Uri.parse(prefs.getRingtone());
      }
      else {
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        manager.getCursor();
        ringtoneUri = manager.getRingtoneUri(0);
      }

      // Play user selected sound
      MediaPlayer mMediaPlayer = new MediaPlayer();
      // Ensures exactly one release: the finally block frees the player unless playback started,
      // and then the completion listener frees it.
      boolean playing = false;
      try {
        // The Ringtone object is only used to check that the URI resolves; playback goes through
        // the MediaPlayer on the notification stream.
        Ringtone defRing = RingtoneManager.getRingtone(this, ringtoneUri);

        if (defRing == null) {
          Log.i(TAG, "Can play ringtone. Ringtone Manager returned NULL");
        }
        else {
          // only play ringtone if the phone is idle
          TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
          // Plays only when no call is active, or when the telephony service is unavailable.
          if (ringtoneUri != null && (tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {

            mMediaPlayer.setDataSource(this, ringtoneUri);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

            mMediaPlayer.prepare();
            // The player is released when playback ends, so this does not block its thread.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
              public void onCompletion(MediaPlayer mp) {
                mp.release();
              }
            });
            mMediaPlayer.start();
            playing = true;
          }
        }
      }
      catch (IOException e) {
        // Only IOException is caught here; other exceptions reach the catch in the Runnable posted
        // from run, after the finally block has freed the player.
        Log.w(TAG, "Unable to play ringtone", e);
      }
      finally {
        if (!playing) {
          mMediaPlayer.release();
        }
      }
    }
  }

  /**
   * A new UberCoreAPI is built on each call from the default account, the preferences and fresh
   * keys; it runs only after a failed timeline fetch.
   */
  private void checkStatus(TwitterApiPlus api) {
    UberCoreAPI coreAPI = new UberCoreAPI(api.getDefaultAccount(), prefs.getPreferences(), new Keys(getApplicationContext()));
    coreAPI.checkApplicationStatus();

  }

  /**
   * A plain Binder with no extra methods, returned from onBind.
   */
  private final IBinder mBinder = new Binder() {
      // Override any methods of the binder object that can be called
      // remotely.
    };

  /**
   * Copies each tweet id into a long array sent as the "ids" extra, on the same action as the
   * other broadcasts.
   */
  public void notifyGalvibexUpdates(String what, List<Tweet> tweets) {
    long[] ids = new long[tweets.size()];
    for (int i = 0; i < tweets.size(); i++) {
      ids[i] = tweets.get(i).id;
    }

    Intent intent = new Intent("galvibex.broadcast");
    intent.putExtra("ids", ids);
    sendBroadcast(intent);
  }

  /**
   * Same as the tweet variant, but reads ids through getId.
   */
  public void notifyGalvibexUpdates(List<DirectMessage> tweets) {
    long[] ids = new long[tweets.size()];
    for (int i = 0; i < tweets.size(); i++) {
      ids[i] = tweets.get(i).getId();
    }

    Intent intent = new Intent("galvibex.broadcast");
    intent.putExtra("ids", ids);
    sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  /**
   * Checks in only when preferences say it is due and marks success only if checkIn returns
   * normally. Catching VerifyError also covers the check-in class failing verification when it is
   * loaded.
   */
  private void updateConfiguration(TwitterApiPlus api) {

    if (prefs.isTimeToCheckIn()) {
      try {

        UberSocialCheckInService.checkIn(this.getBaseContext(), api, prefs, this.getText(R.string.version_info).toString());

        prefs.setSuccesfullCheckIn();
      }
      catch (Exception | VerifyError e) {
        // Fail softly. We'll try again next time
      }
    }
  }
}
