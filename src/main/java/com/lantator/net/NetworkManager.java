/*
 * Lazily created singleton bundling network helpers: a thread pool for request tasks, a
 * connectivity check cached for 3 seconds, static helpers that broadcast error and info intents,
 * and a stack-trace reporter. init stores the Application context that isNetworkAvailable needs;
 * before init the check reports a connection. The broadcast helpers are static and use the context
 * they are given, so they work without the singleton.
 */
package com.lantator.net;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

import com.lantator.helper.UCLogger;
import com.lantator.net.api.PostUpService;
import com.lantator.net.api.twitter.TwitterException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * NetworkManager - A singleton, containing resources about network connectivity.
 */
public class NetworkManager {

    public static final String TAG = "NetworkManager";
    private static NetworkManager instance;
    public static final String ACTION_NETWORK_ERROR = "com.ubersocial.networkerror";
    public static final String ACTION_NETWORK_INFO = "com.ubersocial.info";
    public static final String NETWORK_ERROR = "NETWORK_ERROR";
    public static final String NETWORK_ERROR_STRING = "NETWORK_ERROR_STRING";

    Application context;
    LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Because the queue is unbounded, the pool never grows past its one core thread, so submitted
     * tasks run one after another in submission order.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 3, 20, TimeUnit.SECONDS, taskQueue);

    boolean network_is_connected;
    long last_connection_available_check = 0;
    /**
     * Window in ms during which isNetworkAvailable returns the stored network_is_connected instead
     * of querying the system.
     */
    long CONNECTION_AVAILABLE_CHECK_TIMEOUT = 3000;

    private NetworkManager() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    public void init(Application context) {
        this.context = context;
    }

    /**
     * Submits the request to the execution queue.
     * It will be executed ASAP, depending on how many requests are there in queue.
     */
    public void executeTask(Thread request) {
        // The Thread is used only as a Runnable: its run method executes on a pool thread and the
        // Thread itself is never started.
        executor.execute(request);
    }

    public interface NetworkMethodListener {
        public void taskFinished(long id);

        public void taskFailed(long id, int reason);
    }
    
    /**
     * Builds one line per stack frame, such as "Class: A, File: A.java, Method: m, Line: 42", and
     * submits the text with the tag "system"; the exception message is not included, and any
     * failure while submitting is printed instead of thrown.
     */
    public static void sendStackTraceToDocument(Exception e) {
        StringBuffer stacktraceString = new StringBuffer();
        try {
	        for (StackTraceElement stack : e.getStackTrace()) {
	    		stacktraceString.append("Class: " + stack.getClassName() + ", ");
	    		stacktraceString.append("File: " + stack.getFileName() + ", ");
	    		stacktraceString.append("Method: " + stack.getMethodName() + ", ");
	    		stacktraceString.append("Line: " + stack.getLineNumber() + "\n");
	        }
	        PostUpService.submitStackTraceToRemoteGogleDoc(stacktraceString.toString(), "system");
        } catch (Exception e1) {
			e1.printStackTrace();
		}
    }
    

    public static void broadcastError(Fragment fragment, Exception e, Context context) {
        // A null fragment is allowed here and counts as visible; a hidden fragment or missing
        // context suppresses the broadcast.
        if (context == null || (fragment != null && fragment.isHidden())) {
            return;
        }
        e.printStackTrace();

        // If this is not a null pointer error
        if (!e.toString().contains("NullPointerException")) {
            UCLogger.i(TAG, "Sending network error");
            Intent intent = new Intent();
            intent.setAction(ACTION_NETWORK_ERROR);
            // The message extra may be null when the exception carries no message.
            intent.putExtra(NETWORK_ERROR_STRING, e.getMessage());
            // Attach the reason code for Twitter API errors
            if (e instanceof TwitterException) {
                intent.putExtra(NETWORK_ERROR, ((TwitterException) e).getReason());
            }
            context.sendBroadcast(intent);
        }
    }

    public static void broadcastError(Fragment fragment, int error, Context context) {
        // Unlike the Exception overload, this dereferences fragment, so the caller must pass a
        // non-null one.
        if (context == null || fragment.isHidden()) {
            return;
        }
        UCLogger.i(TAG, "Sending network error");
        Intent intent = new Intent();
        intent.setAction(ACTION_NETWORK_ERROR);
        intent.putExtra(NETWORK_ERROR, error);
        context.sendBroadcast(intent);
    }
    
    /**
     * Same as broadcastError but with ACTION_NETWORK_INFO; the code still travels under the
     * NETWORK_ERROR key.
     */
    public static void broadcastInfo(Fragment fragment, int error, Context context) {
        if (context == null || fragment.isHidden()) {
            return;
        }
        UCLogger.i(TAG, "Sending network error");
        Intent intent = new Intent();
        intent.setAction(ACTION_NETWORK_INFO);
        intent.putExtra(NETWORK_ERROR, error);
        context.sendBroadcast(intent);
    }

    /**
     * Fragment-free variant: only a null context suppresses the broadcast.
     */
    public static void broadcastInfo(int error, Context context) {
        if (context == null) {
            return;
        }
        UCLogger.i(TAG, "Sending network error");
        Intent intent = new Intent();
        intent.setAction(ACTION_NETWORK_INFO);
        intent.putExtra(NETWORK_ERROR, error);
        context.sendBroadcast(intent);
    }
    
    public static void broadcastError(int error, Context context) {
        if (context == null) {
            return;
        }
        UCLogger.i(TAG, "Sending network error");
        Intent intent = new Intent();
        intent.setAction(ACTION_NETWORK_ERROR);
        intent.putExtra(NETWORK_ERROR, error);
        context.sendBroadcast(intent);
    }

    /**
     * The first call after init queries the system because the last check time is 0; with a query
     * at t = 10,000 ms, calls up to t = 13,000 ms return the stored result and the next later call
     * queries again.
     */
    public boolean isNetworkAvailable() {
        if (context == null) {
            UCLogger.i(TAG, "context not available. It's safe to return connection available for now");
            return true;
        } else if (last_connection_available_check + CONNECTION_AVAILABLE_CHECK_TIMEOUT < System.currentTimeMillis()) {
            UCLogger.i(TAG, "Updating connection available status");
            last_connection_available_check = System.currentTimeMillis();
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // No active network counts as disconnected.
            network_is_connected = networkInfo != null && networkInfo.isConnected();
            return network_is_connected;
        } else {
            return network_is_connected;
        }
    }

}
