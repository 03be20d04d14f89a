package com.lantator;

import android.app.Application;
import android.content.Context;

import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.NetworkManager;
import com.lantator.net.image.ImageCache;
import com.lantator.service.ConnectionAvailableReceiver;
import com.lantator.ui.themes.ApkTheme;
import com.lantator.ui.themes.UberSocialTheme;
import com.lantator.ui.themes.UberSocialThemeFactory;
import com.lantator.ui.themes.sound.SoundThemePlayer;
import com.lantator.ui.uberbar.SlideMenuSettings;

/**
 * The application object: holds the shared API, preferences, theme, image cache, slide-menu
 * settings and sound player of the process.
 */
public class UberSocialApplication extends Application {
    private static final String TAG = "UberSocialApplication";
    private static UberSocialApplication app;

    private TwitterApiPlus cachedApi;
    private UberSocialPreferences prefs;
    private UberSocialTheme theme;
    private ImageCache imageCache;
    private SlideMenuSettings uberbarSettings;
    private SoundThemePlayer soundThemePlayer;
    private boolean anonymousUser = true;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        NetworkManager.getInstance().init(this);
        // Sends the outbox once the network is back (the receiver removes itself when it fires).
        ConnectionAvailableReceiver.register_CONNECTIVITY_CHANGE(this);
        TwitterAccount account = getCachedApi().getDefaultAccount();
        anonymousUser = account == null || !account.has_credentials();
    }

    public static UberSocialApplication getApp() {
        return app;
    }

    public static UberSocialApplication getApp(Context ctx) {
        return (UberSocialApplication) ctx.getApplicationContext();
    }

    public TwitterApiPlus getCachedApi() {
        if (cachedApi == null) {
            cachedApi = TwitterApiPlus.getInstance();
            cachedApi.init(this);
        }
        return cachedApi;
    }

    public UberSocialPreferences getPrefs() {
        if (prefs == null) {
            prefs = new UberSocialPreferences(this);
        }
        return prefs;
    }

    public UberSocialTheme getUberSocialTheme() {
        if (theme == null) {
            loadUberSocialTheme();
        }
        return theme;
    }

    /**
     * Builds the selected theme: "-1" is the theme made from the color preferences, "1".."14" the
     * built-in themes, anything else the sub-package of an installed theme APK. A theme APK that
     * is missing or broken resets the selection to the default theme.
     */
    public void loadUberSocialTheme() {
        String id = getPrefs().getSelectedTheme();
        if (UberSocialTheme.isTwidroydFactoryTheme(id)) {
            theme = new UberSocialTheme(getPrefs());
        } else if (UberSocialTheme.isBuiltinTheme(id)) {
            theme = UberSocialThemeFactory.getTheme(UberSocialTheme.getBuiltinThemeID(id));
        } else {
            try {
                theme = new ApkTheme(id, getPackageManager().getResourcesForApplication(ApkTheme.THEMES_BASE_PACKAGE + "." + id));
            } catch (Exception e) {
                UCLogger.e(TAG, "Can't load theme " + id, e);
                getPrefs().resetThemeApkTheme();
                theme = UberSocialThemeFactory.getTheme(UberSocialThemeFactory.UBERSOCIAL_THEME);
            }
        }
    }

    /**
     * Selects an installed theme APK by its sub-package. Returns false when it isn't installed or
     * can't be loaded.
     */
    public boolean setAPKTheme(String themeSubpackage) {
        try {
            getPackageManager().getPackageInfo(ApkTheme.THEMES_BASE_PACKAGE + "." + themeSubpackage, 0);
        } catch (Exception e) {
            return false;
        }
        getPrefs().setSelectedTheme(themeSubpackage);
        loadUberSocialTheme();
        return theme instanceof ApkTheme;
    }

    public ImageCache getImageCache() {
        if (imageCache == null) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "imageCache");
            cacheParams.setMemCacheSizePercent(this, 0.25f);
            imageCache = new ImageCache(cacheParams);
        }
        return imageCache;
    }

    public SlideMenuSettings getUberbarSettings() {
        if (uberbarSettings == null) {
            uberbarSettings = new SlideMenuSettings(this, this);
        }
        return uberbarSettings;
    }

    public SoundThemePlayer getSoundThemePlayer() {
        if (soundThemePlayer == null) {
            soundThemePlayer = new SoundThemePlayer(this, getPrefs());
        }
        return soundThemePlayer;
    }

    public boolean isAnonymousUser() {
        return anonymousUser;
    }

    public void setAnonymousUser(boolean anonymousUser) {
        this.anonymousUser = anonymousUser;
    }

    /**
     * Drops the objects built from the settings, so the next use builds them from the stored
     * values again.
     */
    public void reloadSettings() {
        theme = null;
        uberbarSettings = null;
        soundThemePlayer = null;
    }
}
