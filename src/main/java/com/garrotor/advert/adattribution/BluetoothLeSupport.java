package com.garrotor.advert.adattribution;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BluetoothLeSupport {
	
	/**
	 * Check to see if Bluetooth LE is supported on this device.
	 * 
	 * @param context Context
	 * @return boolean true if supported, false if not
	 */
	@SuppressLint("NewApi")
	public static boolean isBluetoothLeSupported(Context context) {
		// FEATURE_BLUETOOTH_LE needs API 18. The version check short-circuits, so older devices
		// report false without querying the feature.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
}
