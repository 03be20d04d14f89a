/*
 * Decides whether the device can run SwirlPing and drives it from account settings and
 * advertising-id state. Each entry point first cancels the pending start_swirl alarm through
 * startPing. When tracking is allowed, the pixel is on and Bluetooth is enabled, it hands userId
 * and label to SwirlPing; otherwise it re-arms the alarm for the account's wakeup interval. userId
 * and label persist between calls, and update remembers the last account config.
 */
package com.garrotor.advert.adattribution;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.swirl.ping.SwirlPing;
import com.garrotor.advert.DebugLog;
import com.garrotor.advert.config.AccountCollector;
import com.garrotor.advert.mraid.AdLog;
import com.garrotor.advert.payload.AdIdInfo;
import com.garrotor.advert.permissions.PermissionChecker;

/**
 * Handles configuring the Swirl instance as well as its lifecycle
 */
@TargetApi(21)
class SwirlManager
{
	/**
	 * Built as urn:source:id; stays null when the ad id is missing or ad tracking is limited.
	 */
	private String userId;
	private String label;
	private String lastConfig;
	/**
	 * Pending intent of the start_swirl alarm; passed back to AlarmScheduler on each reschedule
	 * and cleared by cancelAlarm.
	 */
	private PendingIntent alarmIntent;

	SwirlManager(Context context, AdIdInfo adIdInfo, String appLabel)
	{
		if (adIdInfo != null && !adIdInfo.limitAdTracking) {
			userId = buildUserId(adIdInfo);
			label = buildLabel(context, appLabel);
		}
	}

	/**
	 * True only when the API level is 21 or higher, manifest permissions are present and Bluetooth
	 * LE is supported; all three checks are logged.
	 */
	static boolean isSupported(Context context)
	{
		boolean apiCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		boolean permissionFlag = PermissionChecker.hasManifestPermissions(
				context);
		boolean bleCheck = BluetoothLeSupport.isBluetoothLeSupported(context);
		boolean value = apiCheck && permissionFlag && bleCheck;
		DebugLog.debug("Swirl - can create: " + value +
				", api level: " + Build.VERSION.SDK_INT +
				", manifestOK: " + permissionFlag + ", BLE: " + bleCheck);
		return value;
	}

	void startPing(Application application)
	{
		// Cancelling first means every start drops any pending wake-up alarm, so callers must
		// re-arm it when needed.
		cancelAlarm(application);
		if (SwirlPing.a()) {
			SwirlPing.a(application);
		}
	}

	void start(Application application, AccountCollector accountCollector)
	{
		startPing(application);
		scheduleAlarm(application, accountCollector.getWakeupInterval());
	}

	void schedule(Application application, AccountCollector accountCollector,
			AdIdInfo adIdInfo)
	{
		startPing(application);
		boolean locationPermission = PermissionChecker.hasLocationPermission
				(application);
		// Pings with the stored userId and label only when location permission is granted, an ad
		// id exists without limited tracking, the pixel is enabled and Bluetooth is on; every
		// other case arms the alarm for the wakeup interval.
		if (locationPermission && adIdInfo != null &&
				!adIdInfo.limitAdTracking
				&& accountCollector.isPixelEnabled()) {
			if (isBluetoothEnabled(application)) {
				SwirlPing.a(application, accountCollector, userId, label);
			} else {
				scheduleAlarm(application, accountCollector.getWakeupInterval
						());
			}
		} else {
			scheduleAlarm(application, accountCollector.getWakeupInterval());
		}
	}

	void update(Application application, AccountCollector accountCollector,
			AdIdInfo adIdInfo, String appLabel)
	{
		boolean bluetoothEnabled = isBluetoothEnabled(application);
		DebugLog.debug("Swirl - LAT: " + (adIdInfo != null && adIdInfo
				.limitAdTracking) +
				", bluetooth enabled: " + bluetoothEnabled +
				", pixel: " +
				accountCollector.isPixelEnabled() +
				", App Key: " +
				accountCollector.getAppKey() + ", wakeup interval: " +
				accountCollector.getWakeupInterval() + ", scan interval: " +
				accountCollector.getScanInterval() + ", ping rate: " +
				accountCollector.getPingRate() + ", ping threshold" +
				accountCollector.getPingThreshold() + ", swirlLabel: " +
				accountCollector.getSwirlLabel());
		// Same gate as schedule, but without the location-permission check.
		if (adIdInfo != null && !adIdInfo.limitAdTracking && accountCollector
				.isPixelEnabled()) {
			String updateUserId = buildUserId(adIdInfo);
			String updateLabel = accountCollector.getSwirlLabel();
			userId = updateUserId;
			label = updateLabel;
			// A label of "N/A", in any case, ends up replaced by one built from the app label and
			// package name, e.g. "News" and "com.example" give "News-com.example".
			if ("N/A".equalsIgnoreCase(updateLabel)) {
				updateLabel = buildLabel(application, appLabel);
				if (!updateUserId.equals(userId) || !
						updateLabel.equals(label) || !accountCollector.toString
						().equals(lastConfig)) {
					userId = updateUserId;
					label = updateLabel;
				}
			}
			DebugLog.debug("Swirl - UserId: " + userId + ", label: " + label);
			startPing(application);
			if (bluetoothEnabled) {
				SwirlPing.a(application, accountCollector, userId, label);
			} else {
				scheduleAlarm
						(application, accountCollector.getWakeupInterval());
			}
		} else {
			// Without an unrestricted ad id or with the pixel off, start runs startPing and arms
			// the alarm, keeping the old userId and label.
			start(application, accountCollector);
		}
		// Recorded in every branch, including the fallback.
		lastConfig = accountCollector.toString();
	}

	/**
	 * Any exception, such as a missing Bluetooth service, is logged and reported as disabled.
	 */
	private boolean isBluetoothEnabled(Context context)
	{
		boolean enabled = false;
		try {
			BluetoothManager bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter adapter = bluetoothManager.getAdapter();
			if (adapter != null && adapter.isEnabled()) {
				enabled = true;
			}
		} catch (Exception e) {
			AdLog.warn("Swirl - " + e.getMessage());
		}
		return enabled;
	}

	private void scheduleAlarm(Context context, long wakeupInterval)
	{
		alarmIntent = AlarmScheduler.setAlarm(context, alarmIntent,
				wakeupInterval, "start_swirl", 60000);
	}

	private void cancelAlarm(Context context)
	{
		AlarmScheduler.cancel(context, alarmIntent);
		alarmIntent = null;
	}

	private String buildUserId(AdIdInfo adIdInfo)
	{
		// For example, source "s" and id "42" give "urn:s:42".
		return "urn:" + adIdInfo.source + ":" + adIdInfo.id;
	}

	private String buildLabel(Context context, String appLabel)
	{
		// A null app label still yields a leading dash, e.g. "-com.example".
		return appLabel == null ? "-" + context.getPackageName() : appLabel + "-" + context.getPackageName();
	}
}
