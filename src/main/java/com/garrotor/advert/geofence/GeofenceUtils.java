/*
 * Static helpers that gate geofence work on Google Play services availability and on
 * GeofenceSettings, start or stop GeofenceBackgroundService, and hand add or remove requests to a
 * new GeofenceRequester built on the application context. When Play services are missing, each add
 * or remove method reports an IllegalStateException straight to its callback instead of issuing a
 * request. Transitions go through sendGeofenceEvents, which builds GeofenceEvent records and
 * stores them with GeofenceEventStoreTask. It then sends a local broadcast and shows a
 * notification, each only when event reporting is enabled in settings.
 */
package com.garrotor.advert.geofence;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper and utility methods.
 */
public class GeofenceUtils {

    /**
     * Returns true if Google Play services are available.
     */
    static public boolean isPlayServicesAvailable(Context context) {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS counts as unavailable, including statuses where the user
        // could still install or update services.
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Start/stop background service (GeofenceBackgroundService).
     */
    public static void updateBackgroundService(Context context) {
        // Starting needs three things: the service is not running, geofencing is enabled and Play
        // services are available; the intent is built on the application context rather than the
        // caller's context.
        if (!GeofenceBackgroundService.isRunning() && GeofenceSettings.isGeofencingEnabled(context)
                && isPlayServicesAvailable(context)) {
            Context ctx = context.getApplicationContext();
            Intent intent = new Intent(ctx, GeofenceBackgroundService.class);
            // Both branches use startService, so stopping is done by delivering the "stop" action
            // to the running service, not by calling stopService.
            intent.setAction("start");
            ctx.startService(intent);
        }

        // Stopping does not check Play services; the two branches need opposite results from
        // isGeofencingEnabled, so one call sends at most one of the two intents.
        if (GeofenceBackgroundService.isRunning() && !GeofenceSettings.isGeofencingEnabled(context)) {
            Context ctx = context.getApplicationContext();
            Intent intent = new Intent(ctx, GeofenceBackgroundService.class);
            intent.setAction("stop");
            ctx.startService(intent);
        }
    }

    /**
     * Add geofences to begin monitoring.
     *
     * @param context Application or Activity context.
     * @param fences Geofences to add/begin monitoring.
     * @param callback Which is notified about the result via
     *        a {@link GeofenceCallback#onResult} call.
     */
    static void addGeofences(Context context, List<Geofence> fences, GeofenceCallback callback) {
        // The callback is invoked synchronously here with ADD_LIST, and it is used without a null
        // check, so callers must pass one.
        if (!isPlayServicesAvailable(context)) {
            callback.onResult(GeofenceRequester.RequestType.ADD_LIST,
                       new IllegalStateException("Google Play Services not available"));
        } else {
            Context ctx = context.getApplicationContext();
            // A new requester is created for each call; nothing here keeps it after the request is
            // handed over.
            GeofenceRequester requester = new GeofenceRequester(ctx);
            requester.addGeofences(fences, callback);
        }
    }

    /**
     * Remove geofences to stop monitoring.
     *
     * @param context Application or Activity context.
     * @param fences Geofences to remove.
     * @param callback Which is notified about the result via
     *        a {@link GeofenceCallback#onResult} call.
     */
    static void removeGeofences(Context context, List<Geofence> fences, GeofenceCallback callback) {
        if (!isPlayServicesAvailable(context)) {
            callback.onResult(GeofenceRequester.RequestType.REMOVE_LIST,
                       new IllegalStateException("Google Play Services not available"));
        } else {
            Context ctx = context.getApplicationContext();
            GeofenceRequester requester = new GeofenceRequester(ctx);
            requester.removeGeofences(fences, callback);
        }
    }

    /**
     * Remove all geofences to stop monitoring.
     *
     * @param context Application or Activity context.
     * @param callback Which is notified about the result via
     *        a {@link GeofenceCallback#onResult} call.
     */
    @SuppressWarnings("unused")
    static void removeAllGeofences(Context context, GeofenceCallback callback) {
        // Same pattern as the list removal, but the result is reported under REMOVE_ALL and no
        // fence list is needed.
        if (!isPlayServicesAvailable(context)) {
            callback.onResult(GeofenceRequester.RequestType.REMOVE_ALL,
                       new IllegalStateException("Google Play Services not available"));
        } else {
            Context ctx = context.getApplicationContext();
            GeofenceRequester requester = new GeofenceRequester(ctx);
            requester.removeAllGeofences(callback);
        }
    }

    /**
     * @return List of Geofence objects created from GeofenceData objects.
     */
    static List<Geofence> toGeofences(List<GeofenceData> fences) {
        // Null input gives null and an empty list gives an empty list; otherwise the output keeps
        // the input order one to one, and a null element would throw NullPointerException at
        // toGeofence.
        if (fences == null) {
            return null;
        }

        List<Geofence> resultList = new ArrayList<Geofence>(fences.size());
        for (GeofenceData data : fences) {
            resultList.add(data.toGeofence());
        }
        return resultList;
    }

    /**
     * Create a list of GeofenceEvent objects and store them to local storage.
     *
     * @param transType Transition type describing GeofenceEvent.
     * @param type Type describing affected objects - region, poi.
     * @param fenceIds Affected fences.
     */
    static void sendGeofenceEvents(Context context,
                                           GeofenceEvent.EventType transType,
                                           GeofenceEvent.MonitoredType type,
                                           String[] fenceIds,
                                           Location location) {

        Context ctx = context.getApplicationContext();
        List<GeofenceEvent> list;

        // With ids, one event is made per id, each carrying type and its own new Date(); for
        // example {"a","b"} gives two events.
        if (fenceIds != null && fenceIds.length > 0) {
            list = new ArrayList<GeofenceEvent>(fenceIds.length);
            for (String id : fenceIds) {
                GeofenceEvent event = new GeofenceEvent(transType, new Date(), type, id);
                list.add(event);
            }
        } else {
            // Without ids, exactly one event is stored, carrying the location's latitude and
            // longitude or null coordinates; this form does not record the monitored type.
            list = new ArrayList<GeofenceEvent>(1);
            if (location != null) {
                GeofenceEvent event = new GeofenceEvent(transType,
                                                        new Date(),
                                                        location.getLatitude(),
                                                        location.getLongitude());
                list.add(event);
            } else {
                GeofenceEvent event = new GeofenceEvent(transType, new Date(), null, null);
                list.add(event);
            }
        }

        // Storing runs regardless of the reporting setting, while the broadcast and notification
        // below each check that setting themselves.
        new GeofenceEventStoreTask(ctx, list).execute();
        // If the event type gives a null or empty action, broadcastAction sends nothing.
        broadcastAction(ctx, transType.getBroadcastAction(ctx));
        // buildEventMessage returns null when type or fenceIds is null, so location-only events
        // produce no notification; a non-null empty id array still yields a message ending in ":
        // ".
        showNotification(ctx, buildEventMessage(transType, type, fenceIds));
    }

    /**
     * LocalBroadcastManager delivers only within this app's process, and the intent carries just
     * the action with no extras.
     */
    static void broadcastAction(Context context, String action) {
        if (GeofenceSettings.isEventReportingEnabled(context)
            && action != null && action.length() > 0) {
            LocalBroadcastManager bcmgr = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent(action);
            bcmgr.sendBroadcast(intent);
        }
    }

    static void showNotification(Context context, String message) {
        // The app's label resource and icon supply the title and small icon, so a notification is
        // shown only when both ids are positive and the message is non-null.
        if (GeofenceSettings.isEventReportingEnabled(context)
            && message != null && context.getApplicationInfo().labelRes > 0
            && context.getApplicationInfo().icon > 0) {
            NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context).setContentTitle(
                    context.getString(context.getApplicationInfo().labelRes)).setContentText(
                    message).setSmallIcon(context.getApplicationInfo().icon);

            NotificationManager mgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Empty intent: no activity is opened on notification click
            Intent notificationIntent = new Intent();
            // The empty intent with request code 0 and flags 0 gives the notification a content
            // intent that targets no activity.
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                                                                    0, notificationIntent,
                                                                    0);
            builder.setContentIntent(contentIntent);

            // The time in milliseconds is folded to an int by XOR of its high and low 32 bits, so
            // notifications posted in different milliseconds usually get different ids and do not
            // replace one another; two posted in the same millisecond share an id.
            long id = new Date().getTime();
            mgr.notify((int) (id ^ (id >>> 32)), builder.build());
        }
    }

    private static String buildEventMessage(
            GeofenceEvent.EventType eventType,
            GeofenceEvent.MonitoredType objType,
            String[] fenceIds) {
        String message = null;

        // A null type or id array leaves the message null; a null eventType would throw
        // NullPointerException at the switch, and any constant not listed leaves the message null.
        if (objType != null && fenceIds != null) {
            switch (eventType) {
            case START:
                message =
                        String.format("Start monitoring %1$s(s): %2$s",
                                objType.toString(), TextUtils.join(",", fenceIds));
                break;
            case END:
                message =
                        String.format("End monitoring %1$s(s): %2$s",
                                objType.toString(), TextUtils.join(",", fenceIds));
                break;
            case ENTER:
                // The ids are joined with commas, so {"a","b"} becomes "a,b" after the type name
                // and "(s): ".
                message =
                        String.format("Entered %1$s(s): %2$s",
                                      objType.toString(), TextUtils.join(",", fenceIds));
                break;
            case EXIT:
                message =
                        String.format("Exited %1$s(s): %2$s",
                                      objType.toString(), TextUtils.join(",", fenceIds));
                break;
            }
        }

        return message;
    }
}
