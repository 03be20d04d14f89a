/*
 * Holds the fully qualified class names of the ad activities, taken from the class objects
 * themselves so the strings stay correct if a class is renamed or moved.
 */
package com.garrotor.advert.mraid;

import com.garrotor.advert.InterstitialAdActivity;
import com.garrotor.advert.SplashAdActivity;
import com.garrotor.advert.video.VideoActivity;

/**
 * Class containing the names of various Ad Activities
 */
public class AdClassNames
{
    public static final String interstitialActivityName = InterstitialAdActivity.class.getName();
    public static final String splashActivityName = SplashAdActivity.class.getName();
    public static final String overlayActivityName = OverlayAdActivity.class.getName();
    /**
     * Holds the class name of VideoActivity.
     */
    public static final String browserActivityName = VideoActivity.class.getName();
}
