/*
 * Registers one receiver for a list of intent actions through a single filter and logs it, and
 * unregisters the receiver with a log line.
 */
package com.galvibex.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.solronex.helper.LogHelper;

import java.util.Arrays;

public class BroadcastHelper
{
	public static void registerReceivers(Context context, BroadcastReceiver broadcastReceiver, String[] receivers)
	{
		IntentFilter intentFilter = new IntentFilter();
		for (String action : receivers)
		{
			intentFilter.addAction(action);
		}
		// An empty action array registers a filter that matches no action; unregistering later
		// needs this same receiver instance.
		context.registerReceiver(broadcastReceiver, intentFilter);
		LogHelper.logInfo("BroadcastHelper", "Broadcast receiver registered for " + Arrays.toString(receivers));
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver broadcastReceiver)
	{
		context.unregisterReceiver(broadcastReceiver);
		LogHelper.logInfo("BroadcastHelper", "Broadcast receiver unregistered");
	}

}
