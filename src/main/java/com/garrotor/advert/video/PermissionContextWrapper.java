package com.garrotor.advert.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.garrotor.advert.mraid.AdLog;

/**
 * Hooks the web view's media player when the WAKE_LOCK permission is checked and never lets the permission check throw.
 */
public class PermissionContextWrapper extends SessionContextWrapper {

	public PermissionContextWrapper(Context base) {
		super(base);
	}

	@Override
	public int checkCallingOrSelfPermission(String permission) {
		int permissionCheck = PackageManager.PERMISSION_DENIED;
		// A WAKE_LOCK check is used as the moment to hook the web view's media player.
		if (permission.equals(Manifest.permission.WAKE_LOCK)) {
			HtmlVideoReflector.getInstance().hookMediaPlayer();
		}
		try {
			permissionCheck = super.checkCallingOrSelfPermission(permission);
		} catch (Throwable x) {
			AdLog.debug("VideoContext16_18, checkCallingOrSelfPermission: " + x.getMessage());
		}
		return permissionCheck;
	}

}
