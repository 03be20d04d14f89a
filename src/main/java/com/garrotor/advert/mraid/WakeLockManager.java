/*
 * Keeps a process-wide table of WakeLockHandles keyed by positive int ids and starts the support
 * service with or without one. startWithWakeLock decides from the intent action and flags in the
 * "Configuration.Wake" preferences whether a lock is wanted. When it is, the method acquires one,
 * stores its id in the intent extra "WakeLockManager.wakelockid" and starts the service. The id
 * can be read back with getWakeLockId and balanced with addReference and releaseWakeLock. Id 0
 * means no lock: it is returned when none was taken and is ignored on release and addReference.
 */
package com.garrotor.advert.mraid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.permissions.PermissionChecker;

public class WakeLockManager {
	private static volatile WakeLockManager instance;

	public static WakeLockManager getInstance() {
		if (instance == null) {
            instance = new WakeLockManager();
        }

        return instance;
	}

	private WakeLockManager() {}


	private static final SparseArray<WakeLockHandle> handles = new SparseArray<>();
	private static int nextId = 1;

    /**
     * Caches the WAKE_LOCK permission result, checked once on first use for the whole process;
     * without the permission no lock is ever requested.
     */
    static private Boolean permissionGranted;

    public boolean startWithWakeLock(Context context, Intent intent) {
        if (permissionGranted == null) {
            permissionGranted = PermissionChecker.hasPermission(context, Manifest.permission.WAKE_LOCK);
        }

        String action = intent.getAction();
        boolean isWakelockNeeded = false;

        // start_collect uses the flag named by the collect_name extra. The location, deliver and
        // configuration actions use their own action name, and the three geofence actions share
        // geofence_request; all of these default to true. start_swirl defaults to false, and any
        // other action never gets a lock.
        if (permissionGranted && !TextUtils.isEmpty(action)) {
            SharedPreferences config = context.getSharedPreferences("Configuration.Wake", Context.MODE_PRIVATE);
            if ("start_collect".equals(action)) {
                String collectName = intent.getStringExtra("collect_name");
                if (!TextUtils.isEmpty(collectName)) {
                    isWakelockNeeded = getFlagDefaultTrue(config, collectName);
                }
            } else if ("start_location_request".equals(action) || "start_deliver".equals(action) ||
                    "request_configuration".equals(action)) {
                isWakelockNeeded = getFlagDefaultTrue(config, action);
            } else if ("geofence_query_request".equals(action) || "geofence_sort_request".equals(action) || "geofence_dispatch_events_request".equals(action)) {
                isWakelockNeeded = getFlagDefaultTrue(config, "geofence_request");
            }
            else if ("start_swirl".equals(action)) {
                isWakelockNeeded = getFlag(config, action, false);
            }
        }

        boolean result;
        if (isWakelockNeeded) {
            synchronized (handles) {
                // This may still return 0 (screen on, power save or no PowerManager), and that 0
                // is put on the intent as well. A failed start releases a real id again inside
                // startSupportService.
                int id = acquireWakeLock(context, action);
                intent.putExtra("WakeLockManager.wakelockid", id);
                result = startSupportService(context, intent, id);
            }
        }
        else {
            result = startSupportService(context, intent, 0);
        }

        return result;
    }

    private boolean getFlag(SharedPreferences config, String name, boolean defaultValue) {
		return config.getBoolean(name, defaultValue);
	}

    private boolean getFlagDefaultTrue(SharedPreferences config, String name) {
		return config.getBoolean(name, true);
	}

    private boolean startSupportService(Context context, Intent intent, int wakeLockId) {
        boolean createStatus = SupportServiceUtils.startSupportService(context, getClass().getCanonicalName(), intent);
        // A start counts as failed only when the start call returned false and the service is not
        // already running. In that case one reference of any lock taken for this intent is
        // dropped.
        if (!VerveSupportService.isRunning() && !createStatus) {
            AdLog.info("handleWakeLockAndStartService - NOT STARTED !!!");

            if (wakeLockId > 0) {
                releaseWakeLock(wakeLockId);
            }

            return false;
        }

        return true;
    }

	// shouldn't call these methods directly use startWithWakeLock() instead


	public int acquireWakeLock(Context context, String tag) {
		int id = 0;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
            // Uses isInteractive on API 20 and later and the older isScreenOn below it.
            boolean interactive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
			boolean isPowerSaveMode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? powerManager.isPowerSaveMode() : false;

			//if any of next 2 conditions is true don't acquire wake lock
			//if API >= 21 and power saver mode is on do not acquire wake lock
			//if screen is on don't acquire wake lock
			//otherwise acquire wake lock
			if (!isPowerSaveMode && !interactive) {
				synchronized (handles) {
					// Ids climb from 1 and wrap back to 1 on overflow, so 0 stays reserved for no
					// lock. For example, incrementing Integer.MAX_VALUE gives a negative value and
					// nextId resets to 1.
					id = nextId;
					++nextId;
					if (nextId <= 0) {
                        nextId = 1;
                    }

					WakeLockHandle handle = WakeLockHandle.create(context, tag);
					// Without a PowerManager no handle exists; the id number is still used up, but
					// 0 is returned.
					if (handle == null) {
                        id = 0;
                    } else {
                        handles.put(id, handle);
                    }
				}
			}
		}

		return id;
	}

    public boolean releaseWakeLock(int id) {
		return releaseHandle(id, false);
	}

	public boolean forceReleaseWakeLock(int id) {
		return releaseHandle(id, true);
	}

	/**
	 * A normal release drops one reference and removes the entry only when the handle's count
	 * reaches zero. A forced release frees the lock and removes the entry at once. Returns true
	 * only when the entry was removed.
	 */
	private boolean releaseHandle(int id, boolean force) {

		if (id == 0) {
            return false;
        }

		synchronized (handles) {
			WakeLockHandle handle = handles.get(id);
			if (handle != null) {
				if (force) {
                    handle.forceRelease();
					handles.remove(id);
                    return true;
				}
				if (handle.releaseRef()) {
                    handles.remove(id);
                    return true;
                }

			}
		}
		return false;
	}

    /**
     * Searches by identity rather than id, because the timeout handler only knows its own handle.
     * Removing inside the loop is fine because the method returns right after.
     */
    boolean removeHandle(WakeLockHandle wakeLockHandle) {

		if (wakeLockHandle == null) {
            return false;
        }

		synchronized (handles) {
			int size = handles.size();
			for (int i = 0; i < size; ++i) {
                if (wakeLockHandle == handles.valueAt(i)) {
                    handles.remove(handles.keyAt(i));
                    return true;
                }
            }
		}

		return false;

	}

	/**
	 * Adds one reference so the lock survives one more releaseWakeLock; unknown ids and 0 are
	 * ignored.
	 */
	public void addReference(int wakeLockId) {
		if (wakeLockId != 0) {
			synchronized (handles) {
				WakeLockHandle handle = handles.get(wakeLockId);
				if (handle != null) {
					handle.acquireRef();
				}
			}
		}
	}

	public int getWakeLockId(Intent intent) {
		return intent.getIntExtra("WakeLockManager.wakelockid", 0);
	}
}
