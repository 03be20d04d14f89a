package com.lantator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lantator.AppTestRunner;
import com.lantator.dao.sqlite.TwitterApiPlus;

import java.util.ArrayDeque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;
import standin.TwitterData;

/** The outbox sent when the network returns, and the install referrer. */
@RunWith(AppTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** While there is no network the outbox waits; the next CONNECTIVITY_CHANGE with a network sends it. */
    @Test
    public void outboxIsSentWhenTheNetworkReturns() throws Exception {
        Poll.signIn();
        TwitterApiPlus api = TwitterApiPlus.getInstance();
        api.sendDeferred(app, 0, api.getAccount().getAccountId(), "Sent when online", false, 0, 0, null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Poll.idle();
        assertEquals(1, api.outboxCount());

        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Poll.idle();
        assertEquals(0, api.outboxCount());
        List<TwitterData.Status> statuses = StandInServer.twitter().statuses();
        assertEquals("Sent when online", statuses.get(statuses.size() - 1).text);
    }

    /** Runs what was posted to the main thread, the AsyncTasks it started (held in worker), then their results. */
    private static void idle(ArrayDeque<Runnable> worker) {
        Poll.idle();
        while (!worker.isEmpty()) {
            worker.remove().run();
        }
        Poll.idle();
    }

    /** One CONNECTIVITY_CHANGE reaches every waiting receiver: the first starts the send; those reached while it
     *  runs keep waiting, so when that send fails (the server is down) the next change sends the outbox. */
    @Test
    public void receiversReachedDuringASendKeepWaiting() throws Exception {
        Poll.signIn();
        TwitterApiPlus api = TwitterApiPlus.getInstance();
        api.sendDeferred(app, 0, api.getAccount().getAccountId(), "Sent at the next change", false, 0, 0, null);
        ArrayDeque<Runnable> worker = new ArrayDeque<>();
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        StandInServer.stop();
        try {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle(worker);
        } finally {
            StandInServer.start();
        }
        assertEquals(1, api.outboxCount());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(worker);
        assertEquals(0, api.outboxCount());
        List<TwitterData.Status> statuses = StandInServer.twitter().statuses();
        assertEquals("Sent at the next change", statuses.get(statuses.size() - 1).text);
    }

    /** The market's INSTALL_REFERRER reaches InstallReceiver, which reports its pairs to Flurry;
     *  a pair without '=' drops the event. */
    @Test
    public void installReferrerIsReported() {
        String action = "com.android.vending.INSTALL_REFERRER";
        app.sendBroadcast(new Intent(action).putExtra("referrer", "utm_source%3Dmarket%26utm_campaign%3Dlaunch"));
        app.sendBroadcast(new Intent(action).putExtra("referrer", "utm_source"));
        Poll.idle();
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FlurryAgent");
        assertEquals(1, events.size());
        String event = events.get(0).msg;
        assertTrue(event, event.startsWith("marketinstall {") && event.contains("utm_source=market")
                && event.contains("utm_campaign=launch"));
    }
}
