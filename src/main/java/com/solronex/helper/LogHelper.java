/*
 * Thin static wrappers that pass a tag and message to android.util.Log at debug, error, warning
 * and info level, plus helpers that print an exception's stack trace and log heap figures.
 */
package com.solronex.helper;

import android.util.Log;

/**
 * Implements logging methods 
 * 
 */
public class LogHelper {

	private static String LOG_FILE_NAME = "logfile.txt";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public static void logDebug(String TAG, String text) {
	    Log.d(TAG, text);
	}
	
	public static void logError(String TAG, String text) {
	    Log.e(TAG, text);
	}
	
	public static void logWarning(String TAG, String text) {
	    Log.w(TAG, text);
	}
	
	public static void logInfo(String TAG, String text) {
	    Log.i(TAG, text);
	}
	
	public static void logException(Exception e)
	{
		if (e != null)
			e.printStackTrace();
	}

	/**
	 * Reports Runtime figures in KiB by integer division, so a maxMemory of 268435456 bytes prints
	 * as 262144k; the three Runtime calls are separate readings taken one after another.
	 */
	public static void logMemoryUsage()
	{
	    Log.i("MemoryLog", "Total mem: " + Runtime.getRuntime().maxMemory()/1024 + "k, used: " 
	            + Runtime.getRuntime().totalMemory()/1024 + "k, free: " 
	            + Runtime.getRuntime().freeMemory()/1024 + "k");
	}

	public static void logErrorWithThrowable(String TAG, String text, Throwable t) {
	    Log.e(TAG, text, t);
	}

}
