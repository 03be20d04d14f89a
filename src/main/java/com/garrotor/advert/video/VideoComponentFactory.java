/*
 * Picks each video component by API level, with three bands: KitKat (19) and up, Jelly Bean (16)
 * up to KitKat, and older. On API 17, for example, it returns ApplicationLifecycle,
 * LegacyHostLifecycle, PausingVideoChromeClient and PermissionContextWrapper.
 */
package com.garrotor.advert.video;

import android.content.Context;
import android.os.Build;

/** 
 * Creates the video components that suit the device's API level.
 */

public class VideoComponentFactory {
	static PlayerLifecycle createSessionHandler(Context context, VideoWebView session) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new SessionLifecycle(session) : new ApplicationLifecycle(session);
	}

	static PlayerLifecycle createPlayerHandler(Context context, VideoWebChromeClient host) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? new LegacyHostLifecycle(context, host) : new HostPlayerLifecycle(host);
	}

	static VideoFullscreenHandler createPlaybackHelper(VideoWebChromeClient host) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new ModernVideoChromeClient(host) : Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new PausingVideoChromeClient(host)
				: new LegacyVideoChromeClient(host);
	}

	/**
	 * Only below Jelly Bean is the plain wrapper used, without the media player hook run on the
	 * WAKE_LOCK check.
	 */
	static SessionContextWrapper createContextWrapper(Context base) {
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			return new SessionContextWrapper(base);
		}
		return new PermissionContextWrapper(base);
	}

}
