/*
 * Cancels every notification whose id is in the array through the system NotificationManager; an
 * empty array does nothing.
 */
package com.lantator.helper;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationHelper {

	public static void clearNotification(Context context, int ids[]) {
		NotificationManager mNM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for(int n:ids){
			mNM.cancel(n);
		}
	}
}
