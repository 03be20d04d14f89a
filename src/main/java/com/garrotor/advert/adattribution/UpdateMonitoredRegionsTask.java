/*
 * Writes the given region ids to GeofenceDatabase on a background thread and broadcasts
 * GEOFENCE_DB_UPDATED when the write succeeds. A wake-lock reference for requestId is added in
 * onPreExecute and released after a non-cancelled completion.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.DebugLog;
import com.garrotor.advert.mraid.AdLog;
import com.garrotor.advert.mraid.WakeLockManager;

/**
 * Updates the Region list in the geofence database.
 */
class UpdateMonitoredRegionsTask extends AsyncTask<String, Void, Void>
{
	private final Context context;
	private final String[] regionIds;
	private final int requestId;
	/**
	 * Set by any Throwable from the database write; read on the main thread after the background
	 * step.
	 */
	private boolean writeFailed;

	UpdateMonitoredRegionsTask(Context context, String[] regionIds, int
			requestId)
	{
		this.requestId = requestId;
		this.context = context;
		this.regionIds = regionIds;
	}

	/**
	 * Ignores its arguments and stores the ids given to the constructor.
	 */
	protected Void updateDatabase(String... strings)
	{
		try {
			GeofenceDatabase database = GeofenceDatabase.getInstance(context);
			database.setMonitoredRegions(regionIds);
		} catch (Throwable e) {
			DebugLog.e("Database Exception: " + e.getMessage());
			writeFailed = true;
		}
		return null;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Pairs with the release in finishUpdate, on top of the reference the caller already
		// holds.
		WakeLockManager.getInstance().addReference(requestId);
	}

	protected void finishUpdate(Void result)
	{
		super.onPostExecute(result);
		if (isCancelled()) {
			AdLog.info("UpdateMonitoredRegionsInDbTask canceled");
		} else {
			// Listeners are told only after a write that was not cancelled and did not fail.
			if (!writeFailed) {
				SupportServiceUtils.broadcast(context,
						"GEOFENCE_DB_UPDATED");
			}
			WakeLockManager.getInstance().releaseWakeLock(requestId);
		}
	}

	@Override
	protected Void doInBackground(String[] params)
	{
		return updateDatabase(params);
	}

	@Override
	protected void onPostExecute(Void o)
	{
		finishUpdate(o);
	}
}
