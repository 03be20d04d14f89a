/*
 * Wraps one partial wake lock with its own reference count and a 60000 ms timeout. The lock is
 * taken in the constructor, and acquireRef adds references. releaseRef frees the lock when the
 * count reaches zero, while forceRelease frees it regardless of the count. If the timeout handler
 * runs first, it zeroes the count, releases the lock and removes this handle from WakeLockManager.
 */
package com.garrotor.advert.mraid;

import android.content.Context;
import android.os.PowerManager;

import com.garrotor.advert.VerveHandler;

// security process to check after 60000ms if the wakelock was properly release - if not do it
class WakeLockHandle {
	private final PowerManager.WakeLock wakeLock;
    private int refCount;
   	private final VerveHandler timeoutHandler;

    // returns null if no PowerManager is available
	static WakeLockHandle create(Context context, String tag) {
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		return (powerManager != null) ? new WakeLockHandle(powerManager, tag) : null;
	}

	private WakeLockHandle(PowerManager powerManager, String tag) {
        refCount = 1;

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		// With reference counting off at the Android level, a single release() frees the lock
		// however many references this class tracks.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(60000);
		timeoutHandler = new VerveHandler() {
            @Override
            public void execute() {
                refCount = 0;
                wakeLock.release();
                removeFromManager();
            }
        };

		timeoutHandler.single(60000);
	}


    void acquireRef() {
        refCount++;
    }

    // return true if actually released
	public boolean releaseRef() {
		if (--refCount == 0) {
			timeoutHandler.stopRepeat();
			wakeLock.release();
            return true;
		}
        return false;
	}

    void forceRelease() {
        timeoutHandler.stopRepeat();
        wakeLock.release();
    }

    private void removeFromManager() {
        if (!WakeLockManager.getInstance().removeHandle(this)) {
            AdLog.info("VerveWakeLock - removeLockReference: no reference present");
        }
    }
}
