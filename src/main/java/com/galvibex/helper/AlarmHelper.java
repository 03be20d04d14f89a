/*
 * Relaunches the GalvibexClient activity about half a second later through AlarmManager, choosing
 * the alarm call by API level. scheduleLaunch builds the PendingIntent and scheduleAlarm only
 * registers it.
 */
package com.galvibex.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lantator.GalvibexClient;

public class AlarmHelper {

    public static void scheduleLaunch(Context ctx){
        //relaunch
        Intent startActivity = new Intent(ctx, GalvibexClient.class);
        // NEW_TASK together with CLEAR_TASK starts the relaunch in a fresh task, finishing any
        // activities left in the old one.
        startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and
        // refresh it, rather than stacking several.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0, startActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC uses wall-clock time and does not wake a sleeping device, so the launch fires at the
        // first moment the device is awake after 500 ms.
        scheduleAlarm(ctx, AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
    }

    public static void scheduleAlarm(Context ctx,int type, long triggerAtTime, PendingIntent intent){
        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        int version = Build.VERSION.SDK_INT;
        // From Android 6.0, plain set() can be held back in Doze idle mode; setAndAllowWhileIdle
        // lets the alarm fire there too.
        if (version < Build.VERSION_CODES.M) {
            mgr.set(type, triggerAtTime, intent);
        } else {
            mgr.setAndAllowWhileIdle(type, triggerAtTime, intent);
        }
    }
}
