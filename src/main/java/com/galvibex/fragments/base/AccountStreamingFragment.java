/*
 * Drives the Twitter stream of one account in a bound StreamingService from the fragment lifecycle
 * and from Wi-Fi changes. onCreate must run first: it resolves the app and the account, joins
 * liveFragments and lazily creates the shared static handler. onStart either runs StreamStartTask,
 * which binds the service and then starts the account's stream, or queues a STOP. onDetach and the
 * app-closed broadcast cancel queued STARTs and queue a delayed STOP. START (what 1) and STOP
 * (what 2) messages from every instance go through that one handler, keyed by a cached AccountKey
 * per account id, and run through a live fragment whose binder is connected when one exists.
 */
package com.galvibex.fragments.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.galvibex.UberSocialApplication;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.twitter.streaming.StreamListenerAdapter;
import com.galvibex.net.api.twitter.streaming.UserStreamEvent;
import com.galvibex.service.StreamingService;
import com.galvibex.service.TwitterStreamListener;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LogHelper;
import com.lantator.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Timeline fragment that starts and stops the Twitter stream of its account through the
 * {@link StreamingService} while Wi-Fi is connected.
 * <p/>
 * Start and stop requests are scheduled as messages on a shared handler, one key per account.
 */
public abstract class AccountStreamingFragment extends BaseTimelineFragment {

    private static final String TAG = "BaseTwetTimelineWithAccountSelection";

    public static boolean streamingEnabled = false;

    /**
     * Created in onCreate on the main thread; onStart uses it to post the streaming-hint broadcast
     * five seconds later.
     */
    protected Handler handler2;
    /**
     * Registered on the activity in onResume and unregistered in onPause, so timeline refresh
     * broadcasts only reach the fragment while it is resumed.
     */
    private TimelineBroadcastReceiver timelineReceiver = new TimelineBroadcastReceiver();
    protected UberSocialApplication app;
    /**
     * Received when the client app is shutting itself down. Tries to shutdown all streams.
     */
    private BroadcastReceiver appClosedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.logWarning(TAG, "Stopping streaming when app was shutdown");
            stopAllStreams();
        }
    };

    /**
     * A subclass may set this before onCreate; otherwise onCreate falls back to the default
     * account. Several paths skip all stream work while it is still null.
     */
    protected TwitterAccount account;

    protected long pendingId = -1;
    /**
     * Starts or stops the stream when the connectivity changes.
     */
    private ConnectionReceiver connectionReceiver = new ConnectionReceiver();


    /**
     * Static, so every instance schedules into one queue. It is created by the first onCreate in
     * the process, and startStreaming, queueStreamStop, stopAllStreams and ConnectionReceiver
     * dereference it without a null check, so they depend on that having happened.
     */
    private static Handler streamHandler;

    /**
     * Fragments between onCreate() and onDestroy(); streamHandler runs its messages through one
     * of them.
     */
    private static CopyOnWriteArraySet<AccountStreamingFragment> liveFragments = new CopyOnWriteArraySet<>();

    /**
     * Prefers a fragment with a connected binder, because startStreamFor and stopStreamFor only
     * log without one. If none is connected it returns the first live fragment seen, so the
     * handler can still look up the account. It returns null only when no fragment is between
     * onCreate and onDestroy.
     */
    private static AccountStreamingFragment streamOwner() {
        AccountStreamingFragment fallback = null;
        for (AccountStreamingFragment f : liveFragments) {
            if (f.binder != null && f.binder.isConnected()) {
                return f;
            }
            if (fallback == null) {
                fallback = f;
            }
        }
        return fallback;
    }

    // forwards all stream events to the registered listeners
    private static TwitterStreamListener streamListener = new StreamListenerAdapter() {
        @Override
        public void onTweet(TwitterAccount account, Tweet tweet) throws RemoteException {
            for (TwitterStreamListener listener : listeners) {
                listener.onTweet(account, tweet);
            }
        }

        @Override
        public void onDirectMessage(TwitterAccount account, DirectMessage dm) throws RemoteException {
            for (TwitterStreamListener listener : listeners) {
                listener.onDirectMessage(account, dm);
            }
        }

        @Override
        public void onStreamEvent(TwitterAccount account, UserStreamEvent event) throws RemoteException {
            for (TwitterStreamListener listener : listeners) {
                listener.onStreamEvent(account, event);
            }
        }

        @Override
        public void onStreamConnected(TwitterAccount account) throws RemoteException {
            for (TwitterStreamListener listener : listeners) {
                listener.onStreamConnected(account);
            }
        }

        @Override
        public void onStreamDisconnected(TwitterAccount account) throws RemoteException {
            for (TwitterStreamListener listener : listeners) {
                listener.onStreamDisconnected(account);
            }
        }
    };

    private static CopyOnWriteArraySet<TwitterStreamListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Per-fragment connector, created by StreamStartTask on first use. startStreamFor and
     * stopStreamFor lock on it around service calls, and onDestroy unbinds it.
     */
    private StreamingService.ServiceConnector binder;

    /**
     * Message token for one account. Handler compares the object argument of hasMessages and
     * removeMessages by reference, so every send and cancel for an account must pass the same
     * instance, which AccountKeyCache provides.
     */
    private static class AccountKey {
        int accountId = -1;

        public AccountKey(TwitterAccount account) {
            accountId = account.getAccountId();
        }
    }

    private static class AccountKeyCache {
        /**
         * One key per account id. For example, two different TwitterAccount objects with id 5 map
         * to the same key, so a STOP queued by one fragment can be found and removed by another.
         * Entries are never evicted.
         */
        private static Map<Integer, AccountKey> cache = new HashMap<>();

        public static AccountKey keyFor(TwitterAccount account) {
            AccountKey key = cache.get(account.getAccountId());
            if (key == null) {
                key = new AccountKey(account);
                cache.put(account.getAccountId(), key);
            }
            return key;
        }
    }


    /**
     * Handles the scheduled START (1) and STOP (2) messages for account streams.
     */
    private static class StreamHandler extends Handler {

        /**
         * The implicit Handler() super call binds this handler to the looper of the thread running
         * onCreate, so messages are handled on that thread.
         */
        public StreamHandler(Context c) {
            c.getString(R.string.topbar_acounts_all);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every message sent in this class passes getAccountKey(...) as obj, so the cast holds
            // for all of them.
            AccountKey key = (AccountKey) msg.obj;
            int accId = key.accountId;

            AccountStreamingFragment owner = streamOwner();
            // With no live fragment the message is dropped and never retried.
            if (owner == null) {
                LogHelper.logDebug(TAG, "Service not bound yet!");
                return;
            }

            // The account is looked up again by id when the message is delivered, not carried in
            // the message, so a message delayed by seconds acts on the account data current at
            // that time.
            TwitterAccount acc = owner.api.getAccountById(accId);

            if (acc == null) {
                LogHelper.logError(TAG, "WARNING!!! Something wrong with logic above, since acc should not be null at this point!");
            } else {
                // now we have the account, first action START or STOP
                switch (msg.what) {
                    case 1:
                        // A user id of -1 marks the entry the log calls all accounts, which has no
                        // stream of its own, so START is ignored for it. STOP below is passed on
                        // for any account.
                        if (acc.getUser_id() != -1L) {
                            // try starting the stream
                            try {
                                owner.startStreamFor(acc);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            LogHelper.logDebug(TAG, "Ignoring START for all accounts");
                        }
                        break;
                    case 2:
                        // try stopping the stream
                        try {
                            owner.stopStreamFor(acc);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

        }
    }

    /*
     * Binds to the streaming service in the background, then starts the stream.
     */
    private class StreamStartTask extends AsyncTask<Void, Void, Void> {
        /**
         * Creates the connector and starts the service only once per fragment, then binds. It
         * polls isConnected every 200 ms with no timeout, so it returns only after the connector
         * reports connected.
         */
        @Override
        protected Void a(Void... voids) {
            // make sure the binder is created
            if (binder == null) {
                LogHelper.logDebug(TAG, "Creating binder");
                binder = new StreamingService.ServiceConnector(app);
                // Starting the service as well as binding lets it keep running after this fragment
                // unbinds in onDestroy.
                app.startService(new Intent(app, StreamingService.class));
            }
            LogHelper.logDebug(TAG, "Binding...");
            binder.bind();
            while (!binder.isConnected()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            LogHelper.logDebug(TAG, "Service bound successfuly");
            return null;
        }

        @Override
        protected void a(Void response) {
            super.a(response);
            // onServiceBound starts the stream for account when one is set, then calls
            // onServiceBoundHook. A RemoteException from either is only printed.
            try {
                onServiceBound(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered in onStart only while streaming is enabled. Losing Wi-Fi cancels this account's
     * queued STARTs and stops its stream directly, not through the handler. Regaining Wi-Fi drops
     * a queued STOP and schedules a START 5 s later unless one is already queued, so a burst of
     * connectivity broadcasts leads to one START.
     */
    private class ConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            LogHelper.logDebug(TAG, "Connection state changed!");

            // The setting is read at each broadcast, so turning streaming off makes the receiver a
            // no-op even while it stays registered.
            if (!tweetService.isStreamingEnabled()) {
                LogHelper.logDebug(TAG, "not using streaming, nothing to do");
            } else { // if using streaming, take action

                if (!isWifiConnected()) { // if disconnected shutdown the stream
                    LogHelper.logWarning(TAG, "Stopping stream fron connection receiver");
                    if (account != null) {
                        streamHandler.removeMessages(1, getAccountKey(account));
                    }
                    if (binder != null && binder.isConnected()) {
                        try {
                            binder.getService().stopStream(account);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (account != null) { // if reconnected start streaming
                    // remove already scheduled STOP if exists.
                    if (streamHandler.hasMessages(2, getAccountKey(account))) {
                        LogHelper.logDebug(TAG, "Had old STOP message for " + account.getUsername() + ", removing");
                        streamHandler.removeMessages(2, getAccountKey(account));
                    }

                    // add start message, if not scheduled
                    if (!streamHandler.hasMessages(1, getAccountKey(account))) {
                        LogHelper.logDebug(TAG, "Had no START message for " + account.getUsername() + ", adding");
                        // Delivery goes through streamOwner, so the START may run on another live
                        // fragment's binder if this fragment's binder is not connected.
                        streamHandler.sendMessageDelayed(streamHandler.obtainMessage(1, getAccountKey(account)), 5000L);
                    }

                }
            }

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Local broadcasts only reach receivers in this process. This registration is paired with
        // the unregister at the start of onDetach.
        LocalBroadcastManager.getInstance(activity).registerReceiver(appClosedReceiver, new IntentFilter("ACTION_APP_CLOSED"));
    }

    @Override
    public void onCreate(Bundle aSavedState) {
        super.onCreate(aSavedState);
        app = UberSocialApplication.getInstance();

        if (account == null)
            account = app.getAccountManager().getDefaultAccount();

        handler2 = new Handler();
        // Joins the set streamOwner chooses from. onDestroy removes it again.
        liveFragments.add(this);

        // Only the first fragment to be created builds the handler. Later fragments reuse it even
        // after that fragment is destroyed.
        if (streamHandler == null) {
            LogHelper.logDebug(TAG, "mStreamHandler was null, so creating one");
            streamHandler = new StreamHandler(getActivity());
        }

    }

    @Override
    public void onStop() {
        LogHelper.logDebug(TAG, "onStop");
        super.onStop();
    }

    /**
     * Does nothing off Wi-Fi. Removing the queued STOP matters after a recent detach:
     * stopAllStreams schedules a STOP 30 s out, and without this removal it would close the stream
     * being started here. account must be non-null, since getAccountKey dereferences it.
     */
    public void startStreaming() {
        if (isWifiConnected()) {
            // try starting the stream
            new StreamStartTask().d();
            // remove old stop message since we want to start here
            streamHandler.removeMessages(2, getAccountKey(account));
        }
    }

    /**
     * Unlike stopAllStreams, this sends the STOP with no delay, leaves queued STARTs in place and
     * does not check for an existing STOP.
     */
    public void queueStreamStop() {
        if (account != null){//not all fragments have account set
            Message stopMessage = streamHandler.obtainMessage(2, getAccountKey(account));
            streamHandler.sendMessage(stopMessage);
        }

    }

    @Override
    public void onStart() {

        LogHelper.logDebug(TAG, "onStart");

        super.onStart();

        // Registered on the application context, so it outlives this fragment's view. It is
        // removed only in stopAllStreams.
        if (tweetService.isStreamingEnabled()) {
            // register receiver for streaming
            LogHelper.logDebug(TAG, "Registering connection receiver");
            app.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // The else branch covers both a null account and streaming being turned off.
        if (account != null && tweetService.isStreamingEnabled()) {
            startStreaming();
        }else{//otherwise stop streaming
            queueStreamStop();

            // show streaming hint
            if (isWifiConnected() && !tweetService.isStreamingHintDismissed()) {
                // show this hint after 5 seconds
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Sent five seconds later, and only when Wi-Fi is connected and the user
                        // has not dismissed the hint.
                        app.sendBroadcast(new Intent("broadcast.show.streaming.hint"));
                    }
                }, 5000);
                LogHelper.logDebug(TAG, "Just sent broadcast!");
            }
        }

    }

    protected boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();

        // Only the type of the active network is checked. No active network, for example in
        // airplane mode, or a mobile network gives false.
        if (network != null && network.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        LogHelper.logDebug(TAG, "onPause");
        super.onPause();
        // Paired with the registration in onResume; the two calls must stay balanced.
        getActivity().unregisterReceiver(timelineReceiver);
    }

    @Override
    public void onResume() {
        LogHelper.logDebug(TAG, "onResume");
        TwitterAccount currentAccount = this.account;

        super.onResume();

        IntentFilter intentFilter = new IntentFilter("galvibex.broadcast");
        // Registered on the activity, not the application, unlike connectionReceiver.
        getActivity().registerReceiver(timelineReceiver, intentFilter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.TRANSPARENT);

        if (binder != null && binder.isConnected()) {
            try {
                binder.getService().isStreamActive(account);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    private AccountKey getAccountKey(TwitterAccount account) {
        return AccountKeyCache.keyFor(account);
    }


    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected boolean showsAccountSpinner() {
        return false;
    }

    /**
     * Starts the stream of the given account if it is not active yet.
     *
     * @param acc
     * @throws RemoteException
     */
    protected void startStreamFor(TwitterAccount acc) throws RemoteException
    {

        LogHelper.logDebug(TAG, "Starting straming for " + acc.getUsername());
        // Locking the binder makes the active check and the start one step for every caller using
        // this fragment's binder, so two STARTs cannot both see the stream as inactive and start
        // it twice.
        if (binder != null && binder.isConnected()) {
            synchronized (binder) {
                if (!binder.getService().isStreamActive(acc)) {
                    binder.getService().startStream(acc);
                    LogHelper.logDebug(TAG, "Refreshing timeline since streaming was down");
                    // Called only when the stream went from inactive to started, never when it was
                    // already running.
                    onStreamRefresh(acc);
                } else {
                    LogHelper.logDebug(TAG, "no need to refresh or start a stream as it is already started");
                }
            }
        } else {
            LogHelper.logDebug(TAG, "Service not bound yet!");
        }
    }

    /**
     * Called after a stream was started because it was not active.
     */
    protected void onStreamRefresh(TwitterAccount acc) {
        // empty hook
    }


    protected void stopStreamFor(TwitterAccount acc) throws RemoteException {

        LogHelper.logDebug(TAG, "Closing stream for " + acc.getUsername());
        if (binder != null && binder.isConnected()) {
            // Uses the same lock as startStreamFor, so a stop cannot fall between that method's
            // active check and its start.
            synchronized (binder) {
                binder.getService().stopStream(acc);
            }
        } else {
            LogHelper.logDebug(TAG, "Service not bound yet!");
        }
    }

    @Override
    public void onDetach() {
        // Unregistered before super.onDetach, while getActivity still returns the activity.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appClosedReceiver);

        super.onDetach();
        LogHelper.logDebug(TAG, "onDetach");
        // remove all streams since activity was closed.
        stopAllStreams();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, streamOwner no longer routes handler messages through this fragment. binder
        // stays non-null after the unbind below.
        liveFragments.remove(this);
        if (binder != null) {
            binder.unbind();
        }
    }

    /**
     * Reached from onDetach and from the app-closed broadcast, so it can run twice for one
     * fragment. The duplicate-STOP check and the caught IllegalArgumentException keep the second
     * run harmless.
     */
    private void stopAllStreams() {
        LogHelper.logDebug(TAG, "Stop all streams");

        if (account != null) {
            // remove all sheduled starts for the same account
            if (streamHandler.hasMessages(1, getAccountKey(account))) {
                LogHelper.logDebug(TAG, "Had old START message for " + account.getUsername() + ", removing");
                streamHandler.removeMessages(1, getAccountKey(account));
            }

            // schedule stop, unless a STOP is already scheduled.
            if (!streamHandler.hasMessages(2, getAccountKey(account))) {
                LogHelper.logDebug(TAG, "Had no STOP message for " + account.getUsername() + ", adding");
                // 30000 ms: a STOP queued now is delivered 30 s later. If a fragment for the same
                // account calls startStreaming within that window, the STOP is removed and the
                // stream keeps running.
                streamHandler.sendMessageDelayed(streamHandler.obtainMessage(2, getAccountKey(account)), 30000L);
            }
        }

        // Only attempts the unregister while the setting is on. When the receiver was never
        // registered, the exception is caught and logged.
        if (tweetService.isStreamingEnabled()) {
            // unregister receiver
            LogHelper.logDebug(TAG, "Unregestering connection receiver");
            try {
                app.unregisterReceiver(connectionReceiver);
            } catch (IllegalArgumentException e) {
                LogHelper.logDebug(TAG, "Receiver already unregistered");
            }
        }
    }

    /**
     * Adds a listener to the streaming service if it is bound.
     *
     * @throws RemoteException
     */
    protected void addStreamListener(TwitterStreamListener listener)throws RemoteException{
        // Does nothing while the service is unbound; the listener is not kept for later.
        if (binder != null && binder.isConnected()) {
            binder.getService().addListener(listener);
        }
    }

    /**
     * Removes a listener from the streaming service if it is bound.
     *
     * @throws RemoteException
     */
    protected void removeStreamListener(TwitterStreamListener listener) throws RemoteException {
        if (binder != null && binder.isConnected()) {
            // Removal is done through the service's disconnectStream, passing the listener.
            binder.getService().disconnectStream(listener);
        }
    }

    private class TimelineBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("galvibex.broadcast".equals(intent.getAction())) {

                long[] ids = intent.getLongArrayExtra("ids");
                // Only the presence of the ids extra is checked, not its contents. Fragments the
                // user cannot see ignore the broadcast.
                if (getUserVisibleHint() && ids != null) {
                    // content has changed, so refresh
                    refreshContent();
                    sendTabSwitchBroadcast();
                }

            }
        }
    }

    /**
     * Called when the streaming service has been bound; starts the stream of the account.
     *
     * @throws RemoteException
     */
    private void onServiceBound(boolean justBecomeConnected) throws RemoteException {
        // The hook below runs even when no stream was started because account is null.
        if (binder != null && binder.isConnected() && account != null) {
            startStreamFor(account);
        }
        onServiceBoundHook(justBecomeConnected);
    }

    /**
     * The only call in this class passes true.
     */
    protected void onServiceBoundHook(boolean justBecomeConnected) throws RemoteException{
        //empty hook
    }



}
