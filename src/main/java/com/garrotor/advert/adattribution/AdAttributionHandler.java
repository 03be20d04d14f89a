package com.garrotor.advert.adattribution;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.DebugLog;
import com.garrotor.advert.config.CallCollector;
import com.garrotor.advert.mraid.AdLog;
import com.garrotor.advert.mraid.AdUtils;
import com.garrotor.advert.mraid.WakeLockManager;
import com.garrotor.advert.permissions.PermissionChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Handler of ad attribution services.
 * - Executes geofence query task which loads geofences.
 * - Looks for regions which scheduled for monitoring for Geofence service.
 * - Executes event dispatch task which dispatches events.
 */
final class AdAttributionHandler
{
	/**
	 * Callback which delivers the result of a geofence operation.
	 */
	private class GeofenceCallback implements OperationCallback
	{
		boolean silent = false;
		List<Geofence> removeList = null;
		List<Geofence> addList = null;

		private final int requestId;

		GeofenceCallback()
		{
			removeList = null;
			addList = null;
			requestId = 0;
		}

		/**
		 * Each constructor that takes a request id adds one wake-lock reference, and finish()
		 * releases exactly one per callback result.
		 */
		GeofenceCallback(int requestId)
		{
			this.requestId = requestId;
			WakeLockManager.getInstance().addReference(requestId);
		}

		GeofenceCallback(List<Geofence> removeList, List<Geofence> addList,
				int requestId)
		{
			this.requestId = requestId;
			this.removeList = removeList;
			this.addList = addList;
			WakeLockManager.getInstance().addReference(requestId);
		}

		@Override
		public void onSuccess(GeofenceRegistrar.GeofenceOperation geofenceOperation)
		{
			String[] ids = new String[0];
			switch (geofenceOperation) {
				case REMOVE_ALL:
					String[] removed;
					// The ids are copied under the list lock before clearing, so the END event
					// names every region that was monitored.
					synchronized (monitoredGeofences) {
						removed = SupportServiceUtils.toIdArray(monitoredGeofences);
					}

					DebugLog.debug("AdvAttributionHandler - removed all monitored geofences");
					monitoredGeofences.clear();
					updateMonitoredRegions(requestId);
					if (removed != null && removed.length > 0) {
						SupportServiceUtils.sendEvent(context, GeofenceEvent.GeofenceEventType.END,
								MonitoredType.REGION, removed, null);
					}
					break;
				case REMOVE_LIST:
					if (removeList != null) {
						ids = SupportServiceUtils.toIdArray(removeList);
					}

					DebugLog.debug("AdvAttributionHandler - removed " + ids.length +
							" geofence(s)");
					monitoredGeofences.removeAll(removeList);
					updateMonitoredRegions(requestId);
					if (ids.length > 0) {
						SupportServiceUtils.sendEvent(context,
								GeofenceEvent.GeofenceEventType.END,
								MonitoredType.REGION, ids, null);
					}

					// add list next
					if (addList != null && !addList.isEmpty()) {
						// Removal and addition share this callback, so finish() runs once for
						// each. The extra reference keeps the lock held until the chained add
						// reports back.
						WakeLockManager.getInstance().addReference(requestId);
						SupportServiceUtils.addGeofences(context, SupportServiceUtils.toRequest(addList),
								this);
					}
					break;

				case ADD_LIST:
					if (addList != null) {
						ids = SupportServiceUtils.toIdArray(addList);
					}

					DebugLog.debug("AdvAttributionHandler - added " + ids.length +
							" geofence(s)");
					monitoredGeofences.addAll(addList);
					updateMonitoredRegions(requestId);

					// Silent registrations restore regions stored at start-up and send no START
					// event for them.
					if (!silent && ids.length > 0) {
						SupportServiceUtils.sendEvent(context,
								GeofenceEvent.GeofenceEventType.START,
								MonitoredType.REGION, ids, null);
					}
					break;
			}
			finish();
		}

		@Override
		public void onFailure(GeofenceRegistrar.GeofenceOperation
				geofenceOperation, Exception e)
		{
			switch (geofenceOperation) {
				case REMOVE_ALL:
					DebugLog.debug("AdvAttributionHandler - failed to remove all " +
							"monitored geofences" + e.getMessage());
					break;

				case REMOVE_LIST:
					DebugLog.debug("AdvAttributionHandler - failed to remove " +
							"geofence(s)" + e.getMessage());
					break;

				case ADD_LIST:
					DebugLog.debug("AdvAttributionHandler - failed to add " +
							"geofence(s)" + e.getMessage());
					break;
			}
			finish();
		}

		/**
		 * While finishing, pending events are dispatched. After a silent start-up registration, a
		 * query fetches fresh geofences. The wake-lock release comes last so the lock covers the
		 * follow-up calls.
		 */
		private void finish()
		{
			if (finishing) {
				dispatchEventsNow();
			} else if (silent) {
				runQueryTask(0);
			}

			WakeLockManager.getInstance().releaseWakeLock(requestId);
		}
	}

	/**
	 * Callback which delivers the result of a geofence operation during registration of geofences at start-up.
	 */
	private class StartMonitoringCallback extends GeofenceCallback
	{
		/**
		 * Used to re-register stored regions at start-up. The silent flag suppresses START events
		 * and triggers a query when it finishes.
		 */
		StartMonitoringCallback(List<Geofence> geofences, int requestId)
		{
			super(requestId);
			this.removeList = null;
			this.addList = geofences;
			silent = true;
		}
	}

	private final boolean bleSupported;
	private final Context context;
	private GeofenceLocationHandler locationTracker;
	private IBeaconHandler iBeaconMonitor;
	private boolean finishing = false;

	/**
	 * Indicates whether geofences are monitored
	 */
	private boolean geofenceEnabled = false;
	private boolean iBeaconEnabled = false;

	/**
	 * Indicates the lists of monitored geofences (the result of successfully added geofences)
	 */
	private final List<Geofence> monitoredGeofences = Collections.synchronizedList
			(new ArrayList<Geofence>());

	private PendingIntent queryAlarm;
	private PendingIntent sortAlarm;
	private PendingIntent dispatchAlarm;
	private CallCollector config;

	/**
	 * Constructor of ad attribution handler.
	 *
	 * @param context
	 * @param geofenceEnabled indicates whether monitoring geofences enabled
	 * @param iBeaconEnabled indicates whether monitoring iBeacon enabled
	 */
	AdAttributionHandler(Context context, boolean geofenceEnabled, boolean
			iBeaconEnabled, CallCollector config)
	{
		this.context = context.getApplicationContext();
		this.bleSupported = IBeaconHandler.isScanAllowed(context);
		this.config = config;

		// determine if foreground location provider can be provided and if
		// location permission is set
		boolean foregroundLocationProvider = PermissionChecker.hasFineLocation
				(context);
		boolean backgroundLocationProvider = PermissionChecker.
				hasCoarseLocation(context);

		// read values from the config file
		boolean geofenceEnabledInConfigFile = AdUtils.getBooleanResource(context,
				"verve_sdk_geofence_monitoring", true);
		boolean iBeaconEnabledInConfigFile = AdUtils.getBooleanResource(context,
				"verve_sdk_ibeacon_monitoring", true);

		// enable geofence monitoring if geofence provider available
		this.geofenceEnabled = foregroundLocationProvider &&
				geofenceEnabledInConfigFile && geofenceEnabled;
		this.iBeaconEnabled = (foregroundLocationProvider || backgroundLocationProvider) &&
				iBeaconEnabledInConfigFile && iBeaconEnabled;

		// The ENABLE event is sent before init() starts location tracking.
		SupportServiceUtils.sendEvent(this.context, GeofenceEvent.GeofenceEventType.ENABLE, null, null, null);
		init();
	}

	/**
	 * Initialize modifying states and starts location observing.
	 */
	private void init()
	{
		DebugLog.debug("AdvAttributionHandler - init");

		locationTracker = new GeofenceLocationHandler(context);
		locationTracker.connect();

		// iBeacon
		initIBeacon();
	}

	/**
	 * Executes actions according to a request.
	 *
	 * @param action the requested action. If "start_support_service", starts
	 * monitoring of the stored regions; If "geofence_query_request", executes geofence
	 * query task for requesting geofences by last known location; If
	 * "geofence_sort_request", executes a task for sorting local geofences by
	 * current location; If "geofence_dispatch_events_request", executes a task
	 * for dispatching geofence events.
	 */
	void handleAction(String action, int requestId)
	{
		if (finishing) {
			DebugLog.debug("Ad Attribution - " + action + " action ignored, " +
					"isFinishing !");
		} else {
			// Each branch adds its own wake-lock reference before starting work. The release at
			// the end then drops one reference, and the started work keeps the lock held.
			if ("start_support_service".equals(action)) {
				SupportServiceUtils.broadcast(context,
						"ADV_ATTRIBUTION_ENABLED");

				// On first launch after installation, nothing is stored yet. Later starts reload
				// and re-register stored regions instead.
				if (GeofencePreferences.isActiveGeofencingFirstLaunch(context)) {

					OperationCallback callback = new StartMonitoringCallback(null, 0);
					SupportServiceUtils.startTask(context, callback);
					GeofencePreferences.setActiveGeofencingFirstLaunch(context, false);
				} else {
					startWithRegions(geofenceEnabled, iBeaconEnabled, requestId);
				}
			} else if ("geofence_query_request".equals(action)) {
				WakeLockManager.getInstance().addReference(requestId);
				runQueryTask(requestId);
			} else if ("geofence_sort_request".equals(action)) {
				WakeLockManager.getInstance().addReference(requestId);
				runSortTask(requestId);
			} else if ("geofence_dispatch_events_request".equals(action)) {
				WakeLockManager.getInstance().addReference(requestId);
				runDispatchTask(requestId);
			}

			WakeLockManager.getInstance().releaseWakeLock(requestId);
		}
	}

	private void startWithRegions(boolean geofence, boolean ibeacon, final int requestId)
	{
		// add initial geofences
		if (geofence) {
			RegionsCallback callback = new RegionsCallback()
			{
				@Override
				public void onRegionsLoaded(List<Geofence> geofences)
				{
					// With no stored regions, a query runs at once rather than waiting for the
					// alarm.
					if (geofences == null || geofences.isEmpty()) {
						// no registered geofences
						// run query immediately
						runQueryTask(0);
					} else {
						// re-register with up-to-date data
						OperationCallback callback = new StartMonitoringCallback(geofences, requestId);
						SupportServiceUtils.addGeofences(context, SupportServiceUtils.toRequest(geofences),
								callback);
					}
				}
			};

			LoadMonitoredRegionsTask loadTask = new LoadMonitoredRegionsTask(context, callback);
			try {
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				AdLog.warn("Cannot Execute task: " + e.getMessage());
				WakeLockManager.getInstance().releaseWakeLock(requestId);
			}
		} else {
			// With geofencing off but iBeacon on, only a query runs, because nothing stored needs
			// re-registering.
			if (ibeacon) {
				// get up-to-date data immediately
				runQueryTask(0);
			}
		}
	}

	/**
	 * Creates iBeacon handler when iBeacon enabled.
	 */
	private void initIBeacon()
	{
		DebugLog.debug("Ad Attribution - iBeacon handling: " + iBeaconEnabled);
		if (iBeaconEnabled) {
			if (bleSupported) {
				iBeaconMonitor = new IBeaconHandler(context);
			} else {
				AdLog.debug("Ad Attribution - Device does not support Bluetooth " +
						"LE. iBeacon monitoring will not work.");
				AttributionEvents.sendDwellEvent(context);
			}
		}
	}

	/**
	 * Destroys iBeacon handler.
	 */
	private void stopIBeacon()
	{
		if (bleSupported && iBeaconMonitor != null) {
			iBeaconMonitor.destroy();
			iBeaconMonitor = null;
		}
	}

	/**
	 * Cancels scheduled alarms for geofence service.
	 */
	private void cancelTasks()
	{
		DebugLog.debug("Ad Attribution - cancel tasks");
		AlarmScheduler.cancel(context, queryAlarm);
		queryAlarm = null;

		AlarmScheduler.cancel(context, sortAlarm);
		sortAlarm = null;

		AlarmScheduler.cancel(context, dispatchAlarm);
		dispatchAlarm = null;
	}

	/**
	 * Gets ids of monitored Geofences.
	 *
	 * @return the array of ids of monitored geofences.
	 */
	private String[] getMonitoredIds()
	{
		String[] monitoredIds;
		synchronized (monitoredGeofences) {
			monitoredIds = SupportServiceUtils.toIdArray(monitoredGeofences);
		}
		return monitoredIds;
	}

	/**
	 * Removes all registered geofences.
	 */
	private void removeAllGeofences()
	{
		OperationCallback callback = new GeofenceCallback();
		SupportServiceUtils.startTask(context, callback);
	}

	/**
	 * Adds geofences and removes geofences which not on the list.
	 *
	 * @param geofencesToMonitor the list of geofences to add.
	 */
	private void syncGeofences(List<Geofence> geofencesToMonitor, int
			requestId)
	{
		// This reference covers the synchronous part. The callbacks created below add their own
		// reference and release it in finish().
		WakeLockManager.getInstance().addReference(requestId);

		// Configure iBeacon beacon names list
		if (iBeaconMonitor != null) {
			// Beacon names are updated before the diff, so they follow the full requested list.
			iBeaconMonitor.setWatchedNames(iBeaconMonitor.beaconKeys
					(geofencesToMonitor));
		}

		// nothing to monitor: remove all geofences
		if (geofencesToMonitor == null || geofencesToMonitor.isEmpty()) {
			OperationCallback callback = new GeofenceCallback(requestId);
			SupportServiceUtils.startTask(context, callback);
		} else {
			// update geofences according to the given list
			List<Geofence> geofencesToRegister = null;
			List<Geofence> geofencesToUnregister = null;
			synchronized (monitoredGeofences) {
				// check geofences to add
				for (Geofence queried : geofencesToMonitor) {
					// With geofencing disabled, only BeaconRegion entries are added or removed.
					// Other monitored geofences are left as they are.
					if (((this.geofenceEnabled) || (this.iBeaconEnabled && queried instanceof BeaconRegion)) &&
							!monitoredGeofences.contains(queried)) {
						if (geofencesToRegister == null) {
							geofencesToRegister = new ArrayList<>();
						}

						geofencesToRegister.add(queried);
					}
				}

				// check geofences to remove
				for (Geofence geofence : monitoredGeofences) {
					if (((this.geofenceEnabled) || (this.iBeaconEnabled && geofence instanceof BeaconRegion)) &&
							!geofencesToMonitor.contains(geofence)) {
						if (geofencesToUnregister == null) {
							geofencesToUnregister = new ArrayList<>();
						}

						geofencesToUnregister.add(geofence);
					}
				}
			}

			// sub-chain of executions
			if (geofencesToUnregister != null) {
				OperationCallback callback = new GeofenceCallback(geofencesToUnregister,
						geofencesToRegister, requestId);
				SupportServiceUtils.removeGeofences(context, SupportServiceUtils.toRequest(geofencesToUnregister),
						callback);
			} else if (geofencesToRegister != null) {
				OperationCallback callback = new GeofenceCallback(null, geofencesToRegister,
						requestId);
				SupportServiceUtils.addGeofences(context, SupportServiceUtils.toRequest(geofencesToRegister),
						callback);
			} else {
				DebugLog.debug("Ad Attribution - 0 geofences to add/remove");
			}
		}

		WakeLockManager.getInstance().releaseWakeLock(requestId);
	}

	private void updateMonitoredRegions(int requestId)
	{
		// The ids are copied when the task is created, so later changes to the list are not
		// written by this task.
		UpdateMonitoredRegionsTask updateTask =
				new UpdateMonitoredRegionsTask(context, getMonitoredIds(), requestId);

		// The task's finishUpdate releases this reference. If the executor rejects the task, it is
		// released here instead.
		WakeLockManager.getInstance().addReference(requestId);
		try {
			updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException e) {
			AdLog.warn("Cannot Execute task: " + e.getMessage());
			WakeLockManager.getInstance().releaseWakeLock(requestId);
		}
	}

	private void scheduleTasksDefault(int requestId)
	{
		scheduleTasks(config.getQueryInterval(), requestId);
	}

	private void scheduleTasks(long interval, int requestId)
	{
		if (!finishing) {
			DebugLog.debug("Ad Attribution - schedule tasks");

			// An interval of zero or less sets no query alarm. Sort and dispatch alarms are always
			// set from the stored periods (defaults 4 h and 15 min).
			if (interval > 0L) {
				queryAlarm = AlarmScheduler.setAlarm(context, queryAlarm, interval,
						"geofence_query_request", 50000);
			}

			long firstScheduleTime = GeofencePreferences.getSortPeriod(context);
			sortAlarm = AlarmScheduler.setAlarm(context, sortAlarm, firstScheduleTime,
					"geofence_sort_request", 50001);

			firstScheduleTime = GeofencePreferences.getDispatchPeriod(context);
			dispatchAlarm = AlarmScheduler.setAlarm(context, dispatchAlarm, firstScheduleTime,
					"geofence_dispatch_events_request", 50002);

			// execute all tasks immediately
			WakeLockManager.getInstance().addReference(requestId);
			runSortTask(requestId);

			WakeLockManager.getInstance().addReference(requestId);
			runDispatchTask(requestId);

			WakeLockManager.getInstance().releaseWakeLock(requestId);
		}
	}

	void runQueryTask(final int requestId)
	{
		DebugLog.debug("Ad Attribution - do query task...");
		// All alarms are cancelled first, because every path below ends in scheduleTasks, which
		// sets them again.
		cancelTasks();

		if (locationTracker == null) {
			WakeLockManager.getInstance().addReference(requestId);
			scheduleTasksDefault(requestId);
		} else {
			Location location = locationTracker.getLastKnownLocation();
			if (location == null) {
				WakeLockManager.getInstance().addReference(requestId);
				// With no known location, the query is retried after 15 * 60 * 1000 = 900000 ms
				// (15 minutes).
				scheduleTasks(15 * 60 * 1000L, requestId);
			} else {
				QueryCallback callback = new QueryCallback()
				{
					// Success or failure, the next query follows the configured interval.
					@Override
					public void onQueryFinished(List<Object> geofences)
					{
						scheduleTasksDefault(requestId);
					}

					@Override
					public void onQueryFailed(Exception e)
					{
						scheduleTasksDefault(requestId);
					}
				};

				GeofenceQueryTask queryTask =
						new GeofenceQueryTask(context, location, callback, requestId);
				try {
					queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (RejectedExecutionException e) {
					AdLog.warn("Cannot Execute task: " + e.getMessage());
					WakeLockManager.getInstance().releaseWakeLock(requestId);

					scheduleTasksDefault(requestId);
				}
			}

			WakeLockManager.getInstance().releaseWakeLock(requestId);
		}
	}

	void runSortTask(final int requestId)
	{
		DebugLog.debug("Ad Attribution - do sort task...");

		if (locationTracker != null) {
			final Location location = locationTracker.getLastKnownLocation();
			if (location != null) {
				RegionsCallback regionsCallback = new RegionsCallback()
				{
					@Override
					public void onRegionsLoaded(List<Geofence> geofences)
					{
						// Under 100 regions, all are synced. From 100 up, the select task keeps
						// the 100 most relevant to the location; for example, 250 loaded gives 100
						// monitored.
						if (geofences.size() < 100) {
							syncGeofences(geofences, requestId);
						} else {
							// select by relativity
							GeofenceSelectTask.SelectionCallback callback = new GeofenceSelectTask.SelectionCallback()
							{
								@Override
								public void onGeofencesSelected(List<Geofence> selected)
								{
									syncGeofences(selected, requestId);
								}
							};

							GeofenceSelectTask selectTask =
									new GeofenceSelectTask(geofences, location, 100,
											callback, requestId);

							try {
								selectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} catch (RejectedExecutionException e) {
								AdLog.warn("Cannot Execute task: " + e.getMessage());
								WakeLockManager.getInstance().releaseWakeLock(requestId);
							}
						}
					}
				};

				LoadRegionsTask loadTask =
						new LoadRegionsTask(context, regionsCallback, requestId);

				try {
					loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (RejectedExecutionException e) {
					AdLog.warn("Cannot Execute task: " + e.getMessage());
					// The task's reference is released here and the monitored regions stay as
					// they are.
					WakeLockManager.getInstance().releaseWakeLock(requestId);
				}
			}
		}

		WakeLockManager.getInstance().releaseWakeLock(requestId);
	}

	void runDispatchTask(int requestId)
	{
		DebugLog.debug("Ad Attribution - dispatch events...");

		EventDispatchTask dispatchTask = new EventDispatchTask(context, requestId);
		try {
			dispatchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException e) {
			AdLog.warn("Cannot Execute task: " + e.getMessage());
			WakeLockManager.getInstance().releaseWakeLock(requestId);
		}

		WakeLockManager.getInstance().releaseWakeLock(requestId);
	}

	/**
	 * Destroys handler, cancels alarms, removes registered geofences and optionally executes the query task.
	 *
	 * @param immediately indicates to execute query task immediately.
	 */
	public void destroy(boolean immediately)
	{
		DebugLog.debug("AdvAttributionHandler - destroy");
		cancelTasks();
		// Alarms and registered geofences are cleared before the tracker is dropped.
		removeAllGeofences();

		locationTracker.disconnect();
		locationTracker = null;

		// stop iBeacon monitor
		stopIBeacon();

		// With the tracker now null, runQueryTask takes its no-tracker path and schedules alarms
		// at the configured query interval.
		if (immediately) {
			runQueryTask(0);
		}

		SupportServiceUtils.sendEvent(context, GeofenceEvent.GeofenceEventType.DISABLE, null, null, null);
	}

	/**
	 * Executes dispatching of events for once.
	 */
	private void dispatchEventsNow()
	{
		runDispatchTask(0);
	}

	void applyConfig(CallCollector callCollector, int requestId) {
		reconfigure(callCollector.isGeofenceEnabled(), callCollector.isIBeaconEnabled(), callCollector, requestId);
	}
	/**
	 * Change the state of monitoring.
	 *
	 * @param geofenceEnabled indicates whether Geofence monitoring enabled.
	 * @param iBeaconEnabled  indicates whether iBeacon monitoring enabled.
	 * @param callCollector
	 */
	void reconfigure(boolean geofenceEnabled, boolean iBeaconEnabled, CallCollector callCollector, int requestId)
	{
		// When the config file disables a feature, requests to change it are ignored and its
		// current state is kept.
		config = callCollector;

		// read config file
		boolean isActiveGeofencingEnabledInConfigFile = AdUtils.getBooleanResource(context,
				"verve_sdk_geofence_monitoring", true);
		boolean isIBeaconEnabledInConfigFile = AdUtils.getBooleanResource(context,
				"verve_sdk_ibeacon_monitoring", true);

		// Initialize flags for geofence/iBeacon monitoring
		boolean changeToGeofence = false;//flag for start/stop GeofenceSyncTask
		boolean changeToIBeacon = false;

		//measure if value for iBeacon has changed
		// ignore this state if disabled in config file
		if (isIBeaconEnabledInConfigFile) {
			changeToIBeacon = this.iBeaconEnabled != iBeaconEnabled;
		}

		//check ablility to start/stop geofence
		// no geofence sync when feature disabled in config file
		if (isActiveGeofencingEnabledInConfigFile) {
			changeToGeofence = this.geofenceEnabled != geofenceEnabled;
		}

		//change status of geofence monitoring
		//check if geofence enabling and disabling applicable
		if (isActiveGeofencingEnabledInConfigFile) {
			if (changeToGeofence) {
				this.geofenceEnabled = geofenceEnabled;
				if (this.geofenceEnabled) {
					SupportServiceUtils.sendEvent(context, GeofenceEvent.GeofenceEventType.ENABLE, null, null, null);
				} else {
					// Alarms stop only if iBeacon will not stay on. Otherwise beacon regions still
					// need the periodic tasks.
					if (!(isIBeaconEnabledInConfigFile && iBeaconEnabled)) {
						// stop periodic (alarm) tasks if iBeacon and Geofence disabled
						cancelTasks();
					}

					// remove all geofence monitored regions.
					removeAllGeofences();
				}
			}
		} else {
			DebugLog.debug("Ad Attribution - do not re-init Geofence monitoring.");
		}

		//change status of iBeacon monitoring
		if (isIBeaconEnabledInConfigFile) {
			if (changeToIBeacon) {
				this.iBeaconEnabled = iBeaconEnabled;

				if (this.iBeaconEnabled) {
					//re-init iBeacon
					initIBeacon();
				} else {//disable iBeacon monitoring
					stopIBeacon();
					// Alarms stop only when geofencing is also off.
					if (!this.geofenceEnabled) {
						cancelTasks();
					}
				}
			}
		} else {
			DebugLog.debug("Ad Attribution - do not re-init iBeacon monitoring.");
		}

		//commit changes for geofencing
		if (geofenceEnabled && !changeToGeofence) {
			runQueryTask(requestId);
		}

		//start monitoring for the changed states
		startWithRegions(this.geofenceEnabled && changeToGeofence, (!this.iBeaconEnabled || !changeToIBeacon) ? false : true,
				requestId);
	}

	/**
	 * Gets the iBeaconHandler
	 */
	IBeaconHandler getIBeaconMonitor()
	{
		return iBeaconMonitor;
	}
}
