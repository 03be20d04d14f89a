/*
 * Offers a process-wide singleton with a thread pool for background work and a cached connectivity
 * check, plus static helpers that broadcast network-error intents with a fixed action. Those
 * intents carry a message under NETWORK_ERROR_STRING and a numeric code under NETWORK_ERROR.
 * setApplication must be called before isConnected can ask the system; until then it reports a
 * connection.
 */
package com.galvibex.net;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

import com.solronex.helper.LogHelper;
import com.solronex.net.api.twitter.TwitterException;
import com.lantator.R;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkManager {

	private static NetworkManager instance;
	
	LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * With an unbounded LinkedBlockingQueue the pool never grows past its core size of 1, so
	 * submitted tasks run one at a time.
	 */
	private ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1 /* core size */, 3 /* max size */, 20L /* keepalive */, TimeUnit.SECONDS, taskQueue);

	Application application;

    /**
     * lastCheckTime, checkIntervalMs and connected together cache the result of isConnected.
     */
    long lastCheckTime = 0;
    long checkIntervalMs = 3000;
    boolean connected;

	public static synchronized NetworkManager getInstance() {
		if (instance == null) instance = new NetworkManager();
		return instance;
	}

	private NetworkManager() {
		super();
	}

	public void setApplication(Application application) {
		this.application = application;
	}
	
	/**
	 * The Thread is used only as a Runnable: its run() executes on a pool thread and the Thread
	 * itself is never started.
	 */
	public void execute(Thread runnable) {
		threadPool.execute(runnable);
	}
	
	public static void sendNetworkError(Fragment frag, Exception e, Context context) {
		// Nothing is sent without a context or while the given fragment is hidden; a null fragment
		// counts as visible.
		if (context == null || (frag != null && frag.isHidden())) return;
		LogHelper.logException(e);
		// NullPointerExceptions are not broadcast
		if ( ! e.toString().contains("NullPointerException")) {
			LogHelper.logInfo("NetworkManager", "Sending network error");
			Intent i = new Intent();
			i.setAction("com.ubersocial.networkerror");
			if (e instanceof TwitterException) {
                TwitterException twitterException = (TwitterException) e;
			    // Only error codes 1 and 3 get a localized message; other TwitterException codes
			    // leave NETWORK_ERROR_STRING unset.
			    if (twitterException.getErrorCode() == 1)  {
			        i.putExtra("NETWORK_ERROR_STRING", context.getString(R.string.connection_failed));
			    }
			    if (twitterException.getErrorCode() == 3)  {
			        i.putExtra("NETWORK_ERROR_STRING", context.getString(R.string.general_not_found_string));
			    }
			} else {
			    i.putExtra("NETWORK_ERROR_STRING", e.getMessage());
			}
			if (e instanceof TwitterException) {
			    int errorCode = ((TwitterException)e).getErrorCode();
			    i.putExtra("NETWORK_ERROR", errorCode);
			}
			context.sendBroadcast(i);
		}
	}

    public static void sendNetworkErrorCode(Fragment frag, int errorCode, Context context) {
        // Unlike sendNetworkError, frag must not be null whenever context is non-null, since
        // isHidden is called on it.
        if (context == null || frag.isHidden()) return;

        LogHelper.logInfo("NetworkManager", "Sending network error");
        Intent i = new Intent();
        i.setAction("com.ubersocial.networkerror");
        i.putExtra("NETWORK_ERROR", errorCode);
        context.sendBroadcast(i);
    }

    /**
     * Same broadcast as sendNetworkErrorCode without any fragment visibility check.
     */
    public static void broadcastErrorCode(int errorCode, Context context) {
        if (context == null) return;

        LogHelper.logInfo("NetworkManager", "Sending network error");
        Intent i = new Intent();
        i.setAction("com.ubersocial.networkerror");
        i.putExtra("NETWORK_ERROR", errorCode);
        context.sendBroadcast(i);
    }

    // ============================================================================================
    public boolean isConnected() {
        if (application == null) {
            LogHelper.logInfo("NetworkManager", "context not available. It's safe to return connection available for now");
            return true;
        }

        // Refreshes at most once per 3000 ms: with lastCheckTime 10,000, a call at 12,000 returns
        // the cached value and one at 13,001 queries again.
        if (lastCheckTime + checkIntervalMs < System.currentTimeMillis())  {
            LogHelper.logInfo("NetworkManager", "Updating connection available status");
            lastCheckTime = System.currentTimeMillis();
            ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // No active network counts as disconnected.
            connected = ni != null && ni.isConnected();

        }

        return connected;
    }
}
