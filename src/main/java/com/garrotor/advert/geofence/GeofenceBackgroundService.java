/*
 * Background service that keeps a set of geofences registered near the device's location. A
 * "start" command broadcasts that the service is enabled. It then either removes all geofences,
 * when a clear is pending, or runs StartupTask, whose completion calls rescheduleTasks.
 * scheduleTasks creates one Timer with a one-shot query task plus repeating sort and dispatch
 * tasks. runQueryTask cancels that timer, and the query's completion reschedules it, so the cycle
 * repeats. A "stop" command sets finishing, which blocks any further scheduling and ignores later
 * commands; onDestroy clears the static running flag.
 */
package com.garrotor.advert.geofence;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs periodic tasks querying for nearby geofences.
 */
public class GeofenceBackgroundService extends Service
{
	/**
	 * Static, so isRunning reflects the state across service instances; only a start command sets
	 * it and only onDestroy clears it.
	 */
	private static boolean running = false;

	// update tasks
	private Timer timer;
	/**
	 * Supplies the last known device location to the query and sort tasks; it is started in
	 * onCreate and stopped in onDestroy.
	 */
	private LocationMonitor geofenceMonitor;

	// list of geofences currently registered
	private List<GeofenceData> regions = Collections.synchronizedList(new ArrayList<GeofenceData>());

	// helper boolean to stop any further actions
	boolean finishing = false;

	/**
	 * Check if the service is currently running.
	 */
	public static boolean isRunning()
	{
		return running;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A binder is returned only when the "debugmode" extra is true; otherwise binding yields
		// null.
		boolean registerBinder = intent.getBooleanExtra("debugmode", false);
		if (!registerBinder)
			return null;

		return new GeofenceBackgroundServiceBinder(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Logger.info("GeofenceBackgroundService - created");

		// create geofence monitor
		geofenceMonitor = new LocationMonitor(getApplicationContext());
		geofenceMonitor.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A sticky restart can deliver a null intent, which is treated as a start command.
		if (intent == null)
			intent = new Intent("start");

		if (finishing)
		{
			Logger.info("GeofenceBackgroundService - " + intent.getAction() + " action ignored - isRunning:" + running +
					                                           ", isFinishing:" + finishing);
			return START_STICKY;
		}

		// A start command while already running is ignored, so the startup work runs at most once
		// per run.
		if (!running && "start".equals(intent.getAction()))
		{
			running = true;
			Logger.info("GeofenceBackgroundService - started");

			GeofenceUtils.broadcastAction(getApplicationContext(), "GEOFENCE_SERVICE_ENABLED");

			if (GeofenceSettings.isClearPending(getApplicationContext()))
			{
				GeofenceUtils.removeAllGeofences(getApplicationContext(), new StartupCallback());
				// The pending flag is cleared as soon as the removal is requested, not when it
				// completes.
				GeofenceSettings.setClearPending(getApplicationContext(), false);
			}
			else
			{
				new StartupTask(getApplicationContext(), new GeofencesListener() {
					@Override
					public void onGeofencesLoaded(List<GeofenceData> list)
					{
						rescheduleTasks();
					}
				}).execute();
			}
		}

		// A stop only takes effect while running; the service does not call stopSelf here.
		if (running && "stop".equals(intent.getAction()))
		{
			finishing = true;
			Logger.info("GeofenceBackgroundService - stopped");

			stopTasks();
		}

		return START_STICKY;
	}

	private void stopTasks()
	{
		cancelTasks();
		GeofenceUtils.removeAllGeofences(getApplicationContext(), new RequestCallback());
	}

	/**
	 * Sends the queued events once more before the service stops itself.
	 */
	final void dispatchAndStop()
	{
		dispatchEvents();
		stopSelf();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Logger.info("GeofenceBackgroundService - destroyed");

		running = false;
		// Setting finishing makes any task completion that arrives later skip rescheduling.
		finishing = true;
		cancelTasks();
		geofenceMonitor.stop();
		GeofenceUtils.broadcastAction(getApplicationContext(), "GEOFENCE_SERVICE_DISABLED");
	}

	private void cancelTasks()
	{
		if (timer != null)
		{
			Logger.info("GeofenceBackgroundService - cancel tasks");

			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Starts the next cycle using the query delay from GeofenceSettings.
	 */
	final void rescheduleTasks()
	{
		scheduleTasks(GeofenceSettings.getQueryDelay(getApplicationContext()));
	}

	/**
	 * Cancelling first keeps at most one Timer alive. The query runs once after the delay, while
	 * sort and dispatch start at once and repeat at their configured periods.
	 */
	private void scheduleTasks(long delay)
	{
		if (!finishing)
		{
			cancelTasks();
			Logger.info("GeofenceBackgroundService - schedule tasks");

			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					runQueryTask();
				}
			}, delay);
			timer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					runSortTask();
				}
			}, 0l, GeofenceSettings.getSortPeriod(getApplicationContext()));
			timer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					dispatchEvents();
				}
			}, 0l, GeofenceSettings.getDispatchPeriod(getApplicationContext()));
		}
	}

	/**
	 * Cancelling here also stops the sort and dispatch tasks until the query completes and
	 * reschedules. Without a location, the retry delay is 15 * 60 * 1000 = 900000 ms.
	 */
	final void runQueryTask()
	{
		Logger.info("GeofenceBackgroundService - do query task...");

		cancelTasks();

		Location deviceLocation = geofenceMonitor.getLocation();
		if (deviceLocation == null)
		{
			// without a location, try again after 15 minutes
			scheduleTasks(15 * 60 * 1000);
		}
		else
		{
			new GeofenceQueryTask(getApplicationContext(), deviceLocation, new GeofencesListener() {
				@Override
				public void onGeofencesLoaded(List<GeofenceData> list)
				{
					rescheduleTasks();
				}
			}).execute();
		}
	}

	final void runSortTask()
	{
		Logger.info("GeofenceBackgroundService - do sort task...");

		// Without a location the sort is skipped until the next period.
		final Location deviceLocation = geofenceMonitor.getLocation();
		if (deviceLocation != null)
		{
			new GeofencesLoadTask(getApplicationContext(), new GeofencesListener() {
				@Override
				public void onGeofencesLoaded(final List<GeofenceData> loadedGeofences)
				{
					// check size
					if (loadedGeofences.size() < 100)
					{
						// no need to sort
						updateGeofences(loadedGeofences);
					}
					else
					{
						// sort it
						new GeofenceRegionsSortTask(loadedGeofences, deviceLocation, 100, new GeofenceRegionsSortTask.Listener() {
							@Override
							public void onSorted(List<GeofenceData> sortedGeofences)
							{
								updateGeofences(sortedGeofences);
							}
						}).execute();
					}
				}
			}).execute();
		}
	}

	final void dispatchEvents()
	{
		Logger.info("GeofenceBackgroundService - dispatch events...");

		new EventDispatchTask(getApplicationContext()).execute();
	}

	/**
	 * Diffs the loaded list against regions using equals. For example, regions {A, B} and loaded
	 * {B, C} give add {C} and remove {A}. Removal is requested first and carries both lists in its
	 * RequestCallback; the add is requested here only when nothing needs removing. A null or empty
	 * list removes every geofence.
	 */
	private void updateGeofences(List<GeofenceData> loadedGeofences)
	{
		if (loadedGeofences == null || loadedGeofences.isEmpty())
		{
			GeofenceUtils.removeAllGeofences(getApplicationContext(), new RequestCallback());
		}
		else
		{
			List<GeofenceData> addGeofences = new ArrayList<GeofenceData>();
			List<GeofenceData> removeGeofences = new ArrayList<GeofenceData>();

			synchronized (regions) {
				for (GeofenceData fromLoaded : loadedGeofences)
				{
					if (!regions.contains(fromLoaded))
						addGeofences.add(fromLoaded);
				}

				for (GeofenceData fromRegions : regions)
				{
					if (!loadedGeofences.contains(fromRegions))
						removeGeofences.add(fromRegions);
				}
			}

			if (!removeGeofences.isEmpty())
			{
				GeofenceUtils.removeGeofences(getApplicationContext(), GeofenceUtils.toGeofences(removeGeofences), new RequestCallback(removeGeofences, addGeofences));
			}
			else if (!addGeofences.isEmpty())
			{
				GeofenceUtils.addGeofences(getApplicationContext(), GeofenceUtils.toGeofences(addGeofences), new RequestCallback(null, addGeofences));
			}
			else
			{
				Logger.info("GeofenceBackgroundService - 0 geofences to add/remove");
			}
		}
	}
}
