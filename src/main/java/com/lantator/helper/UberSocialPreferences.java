package com.lantator.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.api.PostUpService;
import com.lantator.uberchannels.api.UberChannelsAPI;

import java.io.File;
import java.io.IOException;

/**
 * The app's settings. They live in the default SharedPreferences, which the settings screens
 * (PreferenceActivity) and the widgets use too, so the keys here are the keys of the preference
 * XML. List preferences store their values as strings. Values that belong to the database (last
 * seen / last check times) live in its settings table.
 */
public class UberSocialPreferences {
    private static final String TAG = "UberSocialPreferences";
    private static final long DAY = 24 * 3600 * 1000L;

    private final SharedPreferences settings;

    public UberSocialPreferences(Context ctx) {
        settings = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    public SharedPreferences getPreferences() {
        return settings;
    }

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /** A number kept as a string, as a ListPreference keeps it. */
    private int getIntString(String key, int defValue) {
        try {
            return Integer.parseInt(settings.getString(key, String.valueOf(defValue)));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    private void putBoolean(String key, boolean value) {
        settings.edit().putBoolean(key, value).commit();
    }

    private void putLong(String key, long value) {
        settings.edit().putLong(key, value).commit();
    }

    private void putString(String key, String value) {
        settings.edit().putString(key, value).commit();
    }

    // ---- files

    /** The image cache directory, ending in "/": external app storage unless turned off. */
    public static String getImageCachePath() {
        UberSocialApplication app = UberSocialApplication.getApp();
        File base = app.getExternalFilesDir(null);
        if (base == null || !prefs(app).getBoolean("other_externalStorage", true)) {
            base = app.getFilesDir();
        }
        File dir = new File(base, "imagecache");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /** Theme files, inside the image cache but kept when it is cleared. */
    public static String getThemeCachePath() {
        File dir = new File(getImageCachePath(), "themes");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /** Keeps the gallery from listing the cached images. */
    public static void createNoMediaFile() {
        try {
            new File(getImageCachePath(), ".nomedia").createNewFile();
        } catch (IOException e) {
            UCLogger.e(TAG, "Can't create .nomedia", e);
        }
    }

    // ---- unread counters, the last received text and the tweet to jump to: kept in SettingsProvider,
    // where other apps read them by key

    private static final Uri SETTINGS = Uri.parse("content://com.lantator.ubersocial.provider.Settings");

    private static Cursor setting(Context ctx, String key) {
        Cursor c = ctx.getContentResolver().query(SETTINGS, null, key, null, null);
        c.moveToFirst();
        return c;
    }

    private static int getCount(Context ctx, String key) {
        Cursor c = setting(ctx, key);
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /** Sets the value of the key, or adds it to the count. */
    private static void putSetting(Context ctx, String key, String value, boolean add) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        values.put("value", value);
        if (add) {
            values.put("addvalue", true);
        }
        ctx.getContentResolver().insert(SETTINGS, values);
    }

    public static int getTweetsCount(Context ctx) {
        return getCount(ctx, "new.tweets");
    }

    public static int getMentionsCount(Context ctx) {
        return getCount(ctx, "new.mentions");
    }

    public static int getDirectCount(Context ctx) {
        return getCount(ctx, "new.direct");
    }

    public static int getInnerCircleCount(Context ctx) {
        return getCount(ctx, "new.innercircle");
    }

    public static void addTweetsCount(Context ctx, int count) {
        putSetting(ctx, "new.tweets", String.valueOf(count), true);
    }

    public static void addMentionsCount(Context ctx, int count) {
        putSetting(ctx, "new.mentions", String.valueOf(count), true);
    }

    public static void addDirectCount(Context ctx, int count) {
        putSetting(ctx, "new.direct", String.valueOf(count), true);
    }

    public static void addInnerCircleCount(Context ctx, int count) {
        putSetting(ctx, "new.innercircle", String.valueOf(count), true);
    }

    public static void resetTweetCounters(Context ctx) {
        putSetting(ctx, "new.tweets", "0", false);
    }

    public static void resetMentionCounters(Context ctx) {
        putSetting(ctx, "new.mentions", "0", false);
    }

    /** @return true when the count changed */
    public static boolean resetDirectMessageCount(Context ctx) {
        boolean changed = getDirectCount(ctx) != 0;
        putSetting(ctx, "new.direct", "0", false);
        return changed;
    }

    public static void resetInnerCircleCount(Context ctx) {
        putSetting(ctx, "new.innercircle", "0", false);
    }

    /** The last received item, as screen name followed by its text. */
    public static void setLastTweet(Context ctx, String text) {
        putSetting(ctx, "new.text", text, false);
    }

    public static long getJumpToTweetId(Context ctx) {
        Cursor c = setting(ctx, "jump_to_tweet");
        long id = c.getLong(0);
        c.close();
        return id;
    }

    public static void setJumpToTweetId(Context ctx, long id) {
        putSetting(ctx, "jump_to_tweet", String.valueOf(id), false);
    }

    // ---- values kept in the database's settings table

    public long getLastCleanupCheck(SQLiteDatabase db) {
        return TwitterApiPlus.getLong(db, "last_cleanup_check", 0);
    }

    public void setLastCleanupCheck(SQLiteDatabase db, long time) {
        TwitterApiPlus.putLong(db, "last_cleanup_check", time);
    }

    public long getLastDirectMessageCheck(SQLiteDatabase db) {
        return TwitterApiPlus.getLong(db, "last_dm_check", 0);
    }

    public void setLastDirectMessageCheck(SQLiteDatabase db, long time) {
        TwitterApiPlus.putLong(db, "last_dm_check", time);
    }

    public long getLastSeenTweetTimeStamp(SQLiteDatabase db, String timeline) {
        return TwitterApiPlus.getLong(db, "lastseen_" + timeline, 0);
    }

    public void setLastSeenTweetTimeStamp(SQLiteDatabase db, String timeline, long timestamp) {
        TwitterApiPlus.putLong(db, "lastseen_" + timeline, timestamp);
    }

    public int getLastSeenAccountSelection(SQLiteDatabase db, String tag, int defValue) {
        return TwitterApiPlus.getInt(db, "account_selection_" + tag, defValue);
    }

    public void setLastSeenAccountSelection(SQLiteDatabase db, String tag, int accountId) {
        TwitterApiPlus.putLong(db, "account_selection_" + tag, accountId);
    }

    // ---- timeline positions and timestamps

    /** -1 when none is stored: the caller then goes on from the newest cached item. */
    public long getLastTweetId(String tag) {
        return settings.getLong(tag, -1);
    }

    public void setLastTweetId(String tag, long id) {
        putLong(tag, id);
    }

    public String getLastVisiblePostId(String tag) {
        return settings.getString(tag, "");
    }

    public void setLastVisiblePostId(String tag, String postId) {
        putString(tag, postId);
    }

    public long getFragmentAutoUpdateTag(String tag) {
        return settings.getLong("autoupdate_" + tag, 0);
    }

    public void setFragmentAutoUpdateTag(String tag, long time) {
        putLong("autoupdate_" + tag, time);
    }

    public long getLastSyncFriendsSyncTimestamp(TwitterAccount account) {
        return settings.getLong("friends_sync_" + account.getAccountId(), 0);
    }

    public void setLastFriendsSyncTimestamp(TwitterAccount account, long time) {
        putLong("friends_sync_" + account.getAccountId(), time);
    }

    /** The time of the first start; stored on the first call. */
    public long getFirstStartupTimestamp() {
        if (!settings.contains("first_startup")) {
            putLong("first_startup", System.currentTimeMillis());
        }
        return settings.getLong("first_startup", 0);
    }

    // ---- registration check-in, status and configuration

    public long getLastCheckinTime() {
        return settings.getLong("last_checkin_time", 0);
    }

    public void setSuccesfullCheckIn() {
        putLong("last_checkin_time", System.currentTimeMillis());
    }

    /** CALL_HOME_INTERVAL (minutes) comes from the check-in answer. */
    public boolean isTimeToCheckIn() {
        long interval = getIntString("CALL_HOME_INTERVAL", 120) * 60 * 1000L;
        return System.currentTimeMillis() - getLastCheckinTime() > interval;
    }

    /** True at most once per ads-configuration interval; the call starts a new interval. */
    public boolean timeToUpdateAdsConfiguration() {
        long now = System.currentTimeMillis();
        if (now - settings.getLong("ads_configuration_time", 0) > PostUpService.POSTUP_ADS_CONFIGURATION_UPDATE_INTERVAL) {
            putLong("ads_configuration_time", now);
            return true;
        }
        return false;
    }

    public boolean isOkayToCheckStatus() {
        return System.currentTimeMillis() - settings.getLong("check_status_time", 0) > 3600 * 1000L;
    }

    public void setCheckStatusTimestamp() {
        putLong("check_status_time", System.currentTimeMillis());
    }

    /** The status message of the users service (UberCoreAPI). */
    public String getImportantMessage() {
        return settings.getString(PostUpService.IMPORANT_MESSAGE_TXT, "");
    }

    /** A non-zero status code asks for the user's e-mail address. */
    public boolean getImportantShowEmail() {
        return settings.getInt(PostUpService.IMPORANT_MESSAGE_REQFLAG, 0) != 0;
    }

    /** Each status message is shown once. */
    public boolean canShowImportantMessageDialog() {
        return !getImportantMessage().equals(settings.getString("important_message_shown", null));
    }

    public void setShowImportantMessageShown() {
        putString("important_message_shown", getImportantMessage());
    }

    public boolean isWebViewEnabled() {
        return settings.getString(PostUpService.WEB_VIEW_ENABLED, null) != null;
    }

    public String getWebViewUrl() {
        return settings.getString(PostUpService.WEB_VIEW_URL, null);
    }

    public boolean isSolroNexAPIActive() {
        return "true".equals(settings.getString(PostUpService.PREF_ACTIVE, null));
    }

    public boolean isSolroNexLoggerAPIActive() {
        return "true".equals(settings.getString(PostUpService.PREF_LOGGER_ACTIVE, null));
    }

    public String getChannelUrl() {
        return settings.getString("channel_url", UberChannelsAPI.CHANNELS_CONFIGURATION);
    }

    public String getSomething(String key) {
        return settings.getString(key, null);
    }

    public boolean isDoSomething(String key) {
        return settings.getBoolean(key, false);
    }

    public void setDoSomethingFlag(String key, boolean value) {
        putBoolean(key, value);
    }

    public String getStringPref(String key, String defValue) {
        return settings.getString(key, defValue);
    }

    // ---- premium, licence, billing

    public boolean isEnablePremium() {
        return settings.getBoolean("enable_premium", false);
    }

    public void setEnablePremium(boolean enable) {
        putBoolean("enable_premium", enable);
    }

    public boolean isLicenseAlreadyChecked() {
        return settings.getBoolean("license_checked", false);
    }

    public void setLicenseAlreadyChecked(boolean checked) {
        putBoolean("license_checked", checked);
    }

    public boolean isLicensedVersion() {
        return settings.getBoolean("licensed_version", false);
    }

    public void setLicensedVersion(boolean licensed) {
        putBoolean("licensed_version", licensed);
    }

    public boolean getBillingInitialized() {
        return settings.getBoolean("billing_initialized", false);
    }

    public void setBillingInitialized(boolean initialized) {
        putBoolean("billing_initialized", initialized);
    }

    // ---- one-time hints and dialogs

    public void setSetupComplete() {
        putBoolean("setup.ok", true);
    }

    public void setAskToFollowShown() {
        putBoolean("ask_to_follow_shown", true);
    }

    public boolean isDoFollow() {
        return settings.getBoolean("do_follow", false);
    }

    public void setDoFollow(boolean follow) {
        putBoolean("do_follow", follow);
    }

    public boolean isWhatsNewDialogShown() {
        return settings.getBoolean("whats_new_shown", false);
    }

    public void setWhatsNewDialogShown() {
        putBoolean("whats_new_shown", true);
    }

    public boolean isMuteIntroShown() {
        return settings.getBoolean("mute_intro_shown", false);
    }

    public void setMuteIntroShown() {
        putBoolean("mute_intro_shown", true);
    }

    public boolean isSlideInMenuIntroShown() {
        return settings.getBoolean("slide_in_menu_intro_shown", false);
    }

    public void setSlideInMenuIntroShown() {
        putBoolean("slide_in_menu_intro_shown", true);
    }

    public boolean isStreamingHintShown() {
        return settings.getBoolean("streaming_hint_shown", false);
    }

    public void setStreamingHintShown() {
        putBoolean("streaming_hint_shown", true);
    }

    /** Asked once, a week after the first start. */
    public boolean canShowRateTwidroydDialog() {
        return !settings.getBoolean("rate_dialog_shown", false)
                && System.currentTimeMillis() - getFirstStartupTimestamp() > 7 * DAY;
    }

    public void setRateTwidroydWindowShow() {
        putBoolean("rate_dialog_shown", true);
    }

    public void setRecommendTwidroydWindowShow() {
        putBoolean("recommend_dialog_shown", true);
    }

    public boolean isDisableProtectAccountPrivacyWarning() {
        return settings.getBoolean("disable_protected_account_warning", false);
    }

    public void setDisableProtectAccountPrivacyWarning(boolean disable) {
        putBoolean("disable_protected_account_warning", disable);
    }

    public boolean isDisableProtectAccountPrivacyWarningFacebook() {
        return settings.getBoolean("disable_protected_account_warning_facebook", false);
    }

    public void setDisableProtectAccountPrivacyWarningFacebook(boolean disable) {
        putBoolean("disable_protected_account_warning_facebook", disable);
    }

    public boolean isDisableTweetSentConfirmationDialog() {
        return settings.getBoolean("disable_tweet_sent_confirmation", false);
    }

    public void setConfirmationCheckDisabled(boolean disable) {
        putBoolean("disable_tweet_sent_confirmation", disable);
    }

    // ---- theme and look

    /** "1".."14" a built-in theme, "-1" the theme from the color settings, else a theme APK. */
    public String getSelectedTheme() {
        return settings.getString("selected_theme", "1");
    }

    public void setSelectedTheme(String theme) {
        putString("selected_theme", theme);
    }

    /** Back to the default theme, when the selected one can't be loaded. */
    public void resetThemeApkTheme() {
        setSelectedTheme("1");
    }

    public String getThemeButtonset() {
        return settings.getString("buttonset", "bright");
    }

    public String getThemeTweetLayout() {
        return settings.getString("tweet_layout", "normal");
    }

    public int getThemeBackgroundColor() {
        return settings.getInt("theme_background_color", 0xffffffff);
    }

    public int getThemeBaseColor() {
        return settings.getInt("theme_base_color", 0xff006699);
    }

    public int getThemeTextColor() {
        return settings.getInt("theme_text_color", 0xff000000);
    }

    public String getRemoteBackground() {
        return settings.getString("remote_background", null);
    }

    public boolean hasRemoteBackground() {
        String background = getRemoteBackground();
        return background != null && background.length() > 0;
    }

    public int getFontSize() {
        return getIntString("ui_fontsize", 14);
    }

    public boolean isBoldStyleSelectedForTweets() {
        return settings.getBoolean("use_bold_style", false);
    }

    public boolean isItalicStyleSelectedForTweets() {
        return settings.getBoolean("use_italic_style", false);
    }

    public boolean isAvatarsEnabled() {
        return !settings.getBoolean("is_avatars_disabled", false);
    }

    public boolean useHighResAvatars() {
        return settings.getBoolean("high_res_avatars", false);
    }

    public boolean isEnableRealNames() {
        return settings.getBoolean("enableRealNames", false);
    }

    public boolean isShowOwnTweetsInverted() {
        return settings.getBoolean("isShowOwnTweetsInverted", false);
    }

    public boolean showExactTimestamp() {
        return settings.getBoolean("show_timestamp", false);
    }

    public boolean showColorsInTimeline() {
        return settings.getBoolean("color_tweets_in_timeline", true);
    }

    public boolean isShowSourceAttribution() {
        return settings.getBoolean("show_source", false);
    }

    public boolean isInvertedContextClick() {
        return settings.getBoolean("invert_context_click", false);
    }

    public boolean isPullToRefreshDisabled() {
        return !settings.getBoolean("pref_pulltorefresh", true);
    }

    public boolean getPlaySoundEffects() {
        return settings.getBoolean("play_sound_effects", false);
    }

    public boolean isEnableLinkExplorer() {
        return settings.getBoolean("enable_link_explorer", false);
    }

    /** "all", "onlymentionsdm" or "none": which items get an unread mark. */
    public String getUnreadOptions() {
        return settings.getString("unread_options", "all");
    }

    public boolean isUnreadAutomanaged() {
        return settings.getString("unread_clearing_options", "auto").equals("auto");
    }

    // ---- timelines and accounts

    public boolean isMergeDmIntoTimeline() {
        return settings.getBoolean("merge_direct_messages_into_hometimeline", false);
    }

    public boolean isShowMergedView() {
        return settings.getBoolean("show_merged_view", false);
    }

    public boolean isAutoRefresh() {
        return settings.getBoolean("auto_refresh", true);
    }

    public boolean isEnableRememberTimeline() {
        return settings.getBoolean("remember_timeline_position", true);
    }

    public boolean pinToTop() {
        return settings.getBoolean("pin_to_top", false);
    }

    public boolean isUpdateAfterTweet() {
        return settings.getBoolean("update_after_tweet", true);
    }

    public boolean isEnableTwitlongerAutoExpand() {
        return settings.getBoolean("twitlonger_auto_expand", false);
    }

    public boolean useStreamingOnWifi() {
        return settings.getBoolean("pref_streaming_on_wifi", false);
    }

    public int getMaxLoadSize() {
        return getIntString("max_load_size", 80);
    }

    public int getCacheSizeForTweets() {
        return getIntString("cache_size_tweets", 500);
    }

    public long getTrendingTopicLocation() {
        return settings.getLong("trending_topic_location", 1);
    }

    public void setTrendingTopicLocation(long woeid) {
        putLong("trending_topic_location", woeid);
    }

    // ---- background updates and notifications

    /** Minutes between background updates; 10000 and more means never. */
    public int getUpdateInterval() {
        return getIntString("notif_update_interval", 15);
    }

    public boolean isEnableBackgroundNotifications() {
        return settings.getBoolean("enable_background_notifications", true);
    }

    public boolean isEnableStartAtBootTime() {
        return settings.getBoolean("enable_start_at_boot", true);
    }

    public boolean isEnableTweetNotification() {
        return settings.getBoolean("enable_tweetnotification", false);
    }

    public boolean isEnableMentionNotification() {
        return settings.getBoolean("enable_replynotification", true);
    }

    public boolean isEnableDMNotification() {
        return settings.getBoolean("enable_dmnotification", true);
    }

    public boolean isEnableFullNotification() {
        return settings.getBoolean("enable_full_notification", false);
    }

    public boolean isShow_notification_icon() {
        return settings.getBoolean("show_notification_icon", false);
    }

    public boolean isForceWhiteNotificationText() {
        return settings.getBoolean("force_white_notification_text", false);
    }

    public boolean limitNotificationLength() {
        return settings.getBoolean("limit_notification_length", false);
    }

    public boolean isEnableVibrate() {
        return settings.getBoolean("enable_vibrate", false);
    }

    public boolean isEnableLight() {
        return settings.getBoolean("enable_light", true);
    }

    public boolean isEnableRingtone() {
        return settings.getBoolean("enable_ringtone", true);
    }

    /** A ringtone URI, or null for the first notification sound. */
    public String getRingtone() {
        return settings.getString("ringtone", null);
    }

    // ---- composing and sending

    public boolean isDisableSendOnEnter() {
        return settings.getBoolean("disable_send_on_enter", false);
    }

    public boolean isSendOnEnter() {
        return !isDisableSendOnEnter();
    }

    public boolean isEnableAutocomplete() {
        return settings.getBoolean("enable_autocomplete", true);
    }

    public boolean isEnableAutocompleteHashtags() {
        return settings.getBoolean("enable_autocomplete_hashtags", true);
    }

    public boolean isFiltersEnabled() {
        return settings.getBoolean("enable_filters", true);
    }

    public boolean isDefaultPostToFacebook() {
        return settings.getBoolean("default_post_to_facebook", false);
    }

    public boolean autoShortenTweet() {
        return settings.getBoolean("auto_shorten_tweet", false);
    }

    /** The long-tweet service: "Twitlonger" or "Tmi". */
    public String getTweetShortener() {
        return settings.getString("tweet_shortener", "Twitlonger");
    }

    public String getUrlService() {
        return settings.getString("urlshortener_provider", "tinyurl.com");
    }

    public String getBitLyUsername() {
        return settings.getString("bitly.login", "");
    }

    public String getBitLyPassword() {
        return settings.getString("bitly.apikey", "");
    }

    /** PhotoProvider quality: 0 original, 1 up to 1024 px, 3 up to 640 px, others 320 px. */
    public int getImageQuality(Activity activity) {
        return getIntString("image_quality", 1);
    }

    public String getVideoUploadProvider(Activity activity) {
        return settings.getString("video_provider", "yfrog");
    }

    public long getMaximumNativeImageUploadSize() {
        return settings.getLong("native_image_max_size", 3145728);
    }

    public void setMaximumNativeImageUploadSize(long size) {
        putLong("native_image_max_size", size);
    }

    public int getNativeImageMediaCount() {
        return settings.getInt("native_image_media_count", 4);
    }

    public void setNativeImageMediaCount(int count) {
        settings.edit().putInt("native_image_media_count", count).commit();
    }

    public int getNativeImageUrlLength() {
        return settings.getInt("native_image_url_length", 23);
    }

    public void setNativeImageUrlLength(int length) {
        settings.edit().putInt("native_image_url_length", length).commit();
    }

    public boolean isEmailTweetsEnabled() {
        return settings.getBoolean("email_tweet", false);
    }

    public String getSMTPUser() {
        return settings.getString("smtp_user", "");
    }

    public String getSMTPPassword() {
        return settings.getString("smtp_password", "");
    }

    public String getSMTPServer() {
        return settings.getString("smtp_server", "");
    }

    public int getSMTPPort() {
        return getIntString("smtp_port", 587);
    }

    public String getSMTPRecipient() {
        return settings.getString("smtp_recipient", "");
    }

    public boolean isUpdateGtalkEnabled() {
        return settings.getBoolean("update_gtalk", false);
    }

    public String getGtalkUser() {
        return settings.getString("gtalk_user", "");
    }

    public String getGtalkPassword() {
        return settings.getString("gtalk_password", "");
    }

    // ---- location

    public boolean isEnableGPS() {
        return settings.getBoolean("enable_gps", false);
    }

    public boolean isEnableIntersection() {
        return settings.getBoolean("enable_intersection", false);
    }

    public String getLocationProvider() {
        return settings.getString("location_provider", LocationManager.NETWORK_PROVIDER);
    }

    /** The last stored fix; 0,0 before the first one. */
    public Location getLastLocation() {
        Location location = new Location(getLocationProvider());
        location.setLatitude(settings.getFloat("last_latitude", 0));
        location.setLongitude(settings.getFloat("last_longitude", 0));
        return location;
    }

    public void setLastLocation(Address address) {
        if (address != null && address.hasLatitude() && address.hasLongitude()) {
            settings.edit().putFloat("last_latitude", (float) address.getLatitude())
                    .putFloat("last_longitude", (float) address.getLongitude()).commit();
        }
    }

    public String getPostalCode() {
        return settings.getString("postal_code", "");
    }

    public void setPostalCode(String postalCode) {
        putString("postal_code", postalCode);
    }
}
