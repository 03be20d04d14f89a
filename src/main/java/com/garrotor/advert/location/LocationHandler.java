/*
 * Runs one location request at a time and books the next one, leaving provider work to subclasses.
 * requestLocation takes a wake-lock reference, records the request time and starts a fresh
 * LocationThread. Once that thread's looper is ready, a timeout is posted and startUpdates
 * subscribes the subclass, whose fixes arrive through addLocation. finishRequest runs from the
 * timeout or from tryFinish: it stops updates, reports the most accurate fix and schedules the
 * next request by alarm. The alarm delay grows by Fibonacci backoff while fixes stay near the
 * cached location, with requestInProgress, updateCount and the cache shared across these steps.
 */
package com.garrotor.advert.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.garrotor.advert.adattribution.AlarmScheduler;
import com.garrotor.advert.mraid.AdLog;
import com.garrotor.advert.mraid.AdUtils;
import com.garrotor.advert.mraid.WakeLockManager;

import java.util.concurrent.CopyOnWriteArrayList;

abstract class LocationHandler {

	private static final String PREFS_NAME = "LocationHandler.Settings";
	private static final String PREF_SAVE_REQUEST_TIME = "LocationHandler.LastRequestTime";

	interface LocationStartCallback {
		void onReady();
	}

	static class LocationConfig {
		// timer intervals
		int lowPowerInterval;
		int highAccuracyInterval;
		int defaultInterval;

		// request wait intervals
		int lowAccuracyMinInterval;
		int highAccuracyMinInterval;

		// backoff config
		int distanceThreshold;
		int maxBackoffSteps;

		// priority modes
		int lowPriority;
		int highPriority;
	}

	enum ProviderType { GOOGLE, ALTERNATIVE }

	protected final Context context;
	final boolean hasFinePermission;

	LocationConfig config;
	/**
	 * Guards against overlapping requests: set in requestLocation and cleared only by
	 * finishRequest or failRequest.
	 */
	boolean requestInProgress;

	protected LocationResultListener listener;

	private PendingIntent pendingIntent;
	/**
	 * updateCount counts consecutive nearby fixes up to config.maxBackoffSteps; hasSavedLocation
	 * marks that the cache holds a fix to clear when the count resets.
	 */
	private boolean hasSavedLocation = false;
	private int updateCount = 0;
	/**
	 * Overwritten by every requestLocation call, even while a request runs; finishRequest releases
	 * the wake lock for this id.
	 */
	private int requestId;
	boolean highAccuracy = true;

	LocationThread locationThread;

	LocationHandler(LocationConfig config, boolean highAccuracy, LocationResultListener listener, Context context) {
		this.hasFinePermission = AdUtils.hasPermission( context, Manifest.permission.ACCESS_FINE_LOCATION );
		this.config = config;
		this.listener = listener;
		this.context = context;
		this.highAccuracy = highAccuracy;

		// init runs before any subclass constructor body or field initializer, so subclass code
		// there cannot rely on its own initialized fields.
		init();
	}

	protected abstract void init();

	abstract void requestLastKnownLocation();

	void deliverLocation(Location location, boolean lastKnown) {
		if ( listener != null ) {
			listener.onLocationResult(location, lastKnown, getProviderType());
		}
	}

	public void stop() {
		if ( locationThread != null ) {
			locationThread.quit();
		}

		listener = null;
		cancelRequest();
		stopUpdates();
	}

	protected abstract ProviderType getProviderType();

	protected abstract int getRequestCode();

	protected abstract void stopUpdates();

	protected abstract Location getLastLocation();

	protected abstract void startUpdates() throws Exception;

	private void scheduleRequest(int delay) {
		pendingIntent = AlarmScheduler.scheduleAlarm( context, pendingIntent, delay, "start_location_request", getRequestCode() );
	}

	private void cancelRequest() {
		AlarmScheduler.cancelAlarm( context, pendingIntent );
		pendingIntent = null;
	}

	protected int getNormalInterval() {
		return highAccuracy ? config.highAccuracyInterval : config.lowPowerInterval;
	}

	private void resetCount() {
		updateCount = 0;

		if ( hasSavedLocation ) {
			LocationCache.clearCache(context);
			hasSavedLocation = false;
		}
	}

	/**
	 * distance is in metres from Location.distanceTo, and lastKnown is true when the cache was
	 * empty. Example with a normal interval of 300000 ms and maxBackoffSteps 3: three nearby fixes
	 * give counts 1, 2 and 3 and delays of 360000, 360000 and 420000. A fix beyond
	 * distanceThreshold resets the count and returns 300000, and a null fix also returns the
	 * normal interval.
	 */
	private synchronized int computeNextInterval(float distance, Location loc, boolean lastKnown) {
		int normalInterval = getNormalInterval();
		int nextInterval = normalInterval;

		if ( loc != null ) {
			if ( lastKnown ) {
				LocationCache.cacheLocation(context, loc);
			} else {
				if ( distance > config.distanceThreshold ) {
					resetCount();
				} else {
					hasSavedLocation = true;
					if ( updateCount == 0 ) {
						LocationCache.cacheLocation(context, loc);
					}
					if ( updateCount < config.maxBackoffSteps ) {
						updateCount++;
					}
					// This is int arithmetic: fibonacci(24) * 60000 already exceeds the int range,
					// so maxBackoffSteps must stay below 24.
					nextInterval = normalInterval + fibonacci(updateCount) * 60000;
				}
			}
		}

		return nextInterval;
	}

	/**
	 * Gives 0 for index 0 or less, 1 for 1 and 2, then 2, 3, 5 and so on.
	 */
	private int fibonacci(int index){
		if(index <= 0){
			return 0;
		} else if(index == 1 || index == 2){
			return 1;
		} else {
			return fibonacci(index - 1) + fibonacci(index - 2);
		}
	}

	/**
	 * Ends the request at once when getCurrentInterval() is 0 or less, meaning
	 * AdUtils.isLocationAvailable is true or the configured interval is not positive.
	 */
	void tryFinish(){
		if ( locationThread != null && getCurrentInterval() <= 0 ) {
			locationThread.cancelTimeout();
			locationThread.finishRequest();
		}
	}

	private synchronized int getDefaultInterval() {
		int defaultInterval = highAccuracy ? config.highAccuracyMinInterval : config.lowAccuracyMinInterval;
		// A negative minimum interval selects config.defaultInterval instead; 0 is kept.
		return (defaultInterval >= 0) ? defaultInterval : config.defaultInterval;
	}

	int getCurrentInterval() {
		return AdUtils.isLocationAvailable( context ) ? 0 : getDefaultInterval();
	}

	void setHighAccuracy(boolean highAccuracy) {
		this.highAccuracy = highAccuracy;

		// 0 means no request time was ever saved. Example: with highAccuracyInterval 60000 and a
		// last request 20000 ms ago, a request is scheduled in 40000 ms; if it was 90000 ms ago,
		// one starts now.
		long lastRequestTime = loadRequestTime();
		if ( highAccuracy && lastRequestTime != 0 ) {
			final int highAccInterval = config.highAccuracyInterval;
			final long timeElapsed = System.currentTimeMillis() - lastRequestTime;
			if ( timeElapsed > highAccInterval ) {
				requestLocation();
			} else {
				scheduleDelayed((int) (highAccInterval - timeElapsed));
			}
		} else {
			if ( !highAccuracy ) {
				resetCount();
			}
			requestLocation();
		}
	}

	void requestLocation() {
		requestLocation(0);
	}

	void requestLocation(final int requestId) {
		this.requestId = requestId;
		if ( !requestInProgress ) {
			WakeLockManager.getInstance().addReference(requestId);
			requestInProgress = true;
			saveRequestTime();

			// The wake lock reference added above is released in onReady after startUpdates.
			// failRequest force-releases it when no provider is enabled or when startUpdates
			// throws.
			if ( AdUtils.isAnyLocationProviderEnabled(context) ) {
				startThread(new LocationStartCallback() {
					@Override
					public void onReady() {
                        try {
                            startUpdates();
                        } catch (Exception e) {
                            failRequest(requestId);
                        }
                        WakeLockManager.getInstance().releaseWakeLock(requestId);
					}
				});
			} else {
				failRequest(requestId);
			}
		}
	}

	/**
	 * Ends a request without a result: it quits the thread, clears the flag so new requests can
	 * start, and books the next attempt after the normal interval.
	 */
	private void failRequest(final int requestId){
        AdLog.debug("Please add/enable Location Permission");
		if ( locationThread != null ) {
			locationThread.quit();
		}
		requestInProgress = false;
		scheduleNext();
		WakeLockManager.getInstance().forceReleaseWakeLock(requestId);
	}

	private synchronized void startThread(LocationStartCallback callback) {
		// Only one LocationThread lives at a time; quitting the old one cancels its timeout and
		// drops its callback.
		if ( locationThread != null ) {
			locationThread.quit();
		}

		try {
			locationThread = new LocationThread("LocationHandlerThread", callback);
			locationThread.start();
		} catch (OutOfMemoryError e) {
			System.gc();
			tryFinish();
		}
	}

	/**
	 * With scheduleNext true the next request waits for an alarm after the normal interval; with
	 * false it requests now, which does nothing while a request is in progress.
	 */
	void updateConfig(LocationConfig config, boolean scheduleNext) {
		this.config = config;

		if ( scheduleNext ) {
			scheduleNext();
		} else {
			requestLocation();
		}
	}

	private synchronized void scheduleDelayed(int intervalMillis) {
		scheduleRequest(intervalMillis);
	}

	synchronized void scheduleNext() {
		scheduleDelayed(getNormalInterval());
	}

	private void saveRequestTime() {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putLong(PREF_SAVE_REQUEST_TIME, System.currentTimeMillis()).apply();
	}

	private long loadRequestTime() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getLong(PREF_SAVE_REQUEST_TIME, 0);
	}

	class LocationThread extends HandlerThread {

		/**
		 * Copy-on-write, so finishRequest can iterate while the subclass's updates keep adding
		 * fixes.
		 */
		private final CopyOnWriteArrayList<Location> locations = new CopyOnWriteArrayList<Location>();

        private Handler handler;
		private LocationStartCallback callback;
        private TimeoutRunnable timeoutRunnable;

		LocationThread(String name, LocationStartCallback callback) {
			super(name);
			this.callback = callback;
            timeoutRunnable = new TimeoutRunnable();
        }

		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			scheduleTimeout();
			callback.onReady();
		}

        synchronized void finishRequest(){
			// Updates stop first, so no fixes are added while choosing. Only fixes with an
			// accuracy value count, and the smallest value wins.
			stopUpdates();

			// find the best from queued
			Location bestLocation = null;
			for ( Location l : locations ) {
				if ( l != null && l.hasAccuracy() &&
						(bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) ) {
					bestLocation = l;
				}
			}

			if ( bestLocation == null ) {
				// no new updates were received. using last known location
				bestLocation = getLastLocation();
			}


			Location cachedLocation = LocationCache.loadCache(context);
			// Distance is 0 when either the cache or the chosen fix is missing. An empty cache is
			// passed on as the lastKnown flag, so the fix is cached instead of compared.
			float distance = (cachedLocation != null && bestLocation != null) ? bestLocation
					.distanceTo(cachedLocation) : 0;
			boolean wasEmpty = cachedLocation == null;

			locations.clear();

			if ( listener != null && bestLocation != null ) {
				listener.onLocationResult(bestLocation, false, getProviderType());
            }

			scheduleDelayed(computeNextInterval(distance, bestLocation, wasEmpty));

            // Cleared before quit so a new requestLocation can start. locationThread is then
            // nulled, so later subclass updates are no longer queued.
            requestInProgress = false;

            quit();

            locationThread = null;

            WakeLockManager.getInstance().releaseWakeLock(requestId);
		}

		synchronized void addLocation(Location location) {
			if ( locations != null ) {
				locations.add(location);
			}
		}

        @Override
		public boolean quit() {
            callback = null;
			cancelTimeout();
			return super.quit();
		}

		private synchronized void scheduleTimeout(){
            // The handler is bound to this thread's looper, and an interval of 0 or less becomes
            // 5000 ms.
            handler = new Handler(getLooper());
            int interval = getCurrentInterval();
            if ( interval <= 0 ) {
                interval = 5000;
            }
            if(handler != null && timeoutRunnable != null){
                handler.postDelayed(timeoutRunnable, interval);
            }
		}

		private synchronized void cancelTimeout(){
            // timeoutRunnable is nulled after cancelling, so each thread gets one timeout;
            // cancel() also stops a run that was already dequeued from calling finishRequest.
            if(timeoutRunnable != null){
                timeoutRunnable.cancel();
                if(handler != null) {
					handler.removeCallbacks(timeoutRunnable);
				}
				timeoutRunnable = null;
            }
            handler = null;
		}

        private class TimeoutRunnable implements Runnable{

            private volatile boolean active = true;

            @Override
            public void run() {
                if(active){
                    finishRequest();
                }
            }

            public void cancel(){
                active = false;
            }
        }
	}

}
