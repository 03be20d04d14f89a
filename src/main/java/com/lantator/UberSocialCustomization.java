package com.lantator;

import android.os.Build;

/**
 * Build-time settings of this app build. The keys are placeholders.
 */
public class UberSocialCustomization {
    /** The pro build flag; selects the pro consumer key pair (net/oauth/Keys). */
    public static final boolean IS_UBERSOCIAL_PRO = false;

    public static final String HOCKEYAPP_KEY = "YOUR_HOCKEYAPP_KEY";

    /** Not final: AdvertismentHelper swaps in another key for a partner build. */
    public static String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";

    /** API level of the device the app runs on. */
    public static final int SDK_COMPAT_VERSION = Build.VERSION.SDK_INT;

    /** The app's own Twitter account, followed after sign-in when the user agrees. */
    public static final String GALVIBEX_TWITTER_NAME = "YOUR_APP_TWITTER_NAME";

    public static final String[] FACEBOOK_PERMISSIONS = new String[] {"publish_stream", "read_stream", "offline_access"};
}
