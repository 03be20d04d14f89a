/*
 * Keeps one AccountStream per account id in a static map shared by all threads, guarded by
 * synchronizing on the map, along with a set of ids whose streams were stopped on purpose. Clients
 * bind through ServiceConnector and call the binder, which forwards to startStream, stopStream,
 * addListener, removeListener and isStreamActive. Streams connect only while wifi is the active
 * network; ConnectivityReceiver disconnects them when wifi goes away and reconnects those not
 * marked stopped when it returns. Every stream reports to one internal listener, which first
 * forwards each event to all registered listeners and then posts notifications according to
 * AppPreferences. Receivers registered in onCreate handle shutdown, foreground removal and account
 * sync.
 */
package com.galvibex.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.activity.UberSocialAccount;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.AppPreferences;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.api.twitter.streaming.AccountStream;
import com.galvibex.net.api.twitter.streaming.StreamListenerAdapter;
import com.galvibex.net.api.twitter.streaming.TwitterStream;
import com.galvibex.net.api.twitter.streaming.UserStreamEvent;
import com.galvibex.net.oauth.OAuthConsumerKeys;
import com.galvibex.ui.StringUrlSpan;
import com.solronex.helper.LogHelper;
import com.lantator.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Manages connections to streams for all accounts. All account specific
 * listeners should be bound to this service. It also fires off notifications.
 * When background streaming is enabled it runs as a foreground service.
 */
public class StreamingService extends Service
{

	/**
	 * Created in onCreate and cancelled, purged and set to null in onDestroy.
	 */
	private Timer timer = null;

	/**
	 * List of streams
	 */
	protected static Map<Integer, AccountStream> streams = new HashMap<Integer, AccountStream>();

	/**
	 * listeners which needs to be informed about stream events
	 */
	private static CopyOnWriteArraySet<TwitterStreamListener> listeners = new CopyOnWriteArraySet<TwitterStreamListener>();

	/**
	 * Account ids whose streams were stopped on purpose, guarded by streams
	 */
	private static final Set<Integer> stoppedStreams = new HashSet<Integer>();

	/**
	 * Assigned in onCreate; the receivers, the stream listener, stopStream and onStartCommand
	 * dereference it, so they depend on onCreate having run first.
	 */
	private AppPreferences settings = null;

	protected TwitterApiPlus twitterApi = TwitterApiPlus.getInstance();

	// drops streams of accounts which are no longer present when accounts are synced
    private BroadcastReceiver actionReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every account sync broadcast, dropping streams whose accounts twitterApi no
            // longer returns.
            removeStaleStreams();
        }
    };

    private BroadcastReceiver stopForegroundReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passing true removes the foreground notification, but the service and its streams
            // keep running.
            stopForeground(true);
        }
    };

	
	/**
	 * Removes streams for accounts which are not active
	 */
	private void removeStaleStreams(){
		
		// Collects the ids of accounts twitterApi returns, marks each stream whose account id is
		// missing, then removes the marked ones. Example: accounts 1 and 3 with streams for 1, 2
		// and 3 removes only stream 2; a null or empty account list removes every stream.
		Collection<AccountStream> currentStreams = null;
		
		synchronized(streams){
			currentStreams = streams.values();
		}
		
		// Removal is deferred to this list so the map is not modified while its values are being
		// iterated.
		List<TwitterAccount> accountsToRemove = new ArrayList<TwitterAccount>();
		
		// first get ids of the accounts which are active
		List<TwitterAccount> activeAccounts = twitterApi.getAccounts();
		
		List<Integer> accountIds = new ArrayList<Integer>();
		if (activeAccounts != null && !activeAccounts.isEmpty()){
			for (TwitterAccount account : activeAccounts){
				accountIds.add(account.getAccountId());
			}
		}
		
		synchronized (streams) {
			// then find all old streams
			if (currentStreams != null && !currentStreams.isEmpty()){
				for (AccountStream s : currentStreams){
					if (!accountIds.contains(s.getAccount().getAccountId())){
						accountsToRemove.add(s.getAccount());
					}
				}
			}
		}
		
		// remove all streams which are not active
		if (!accountsToRemove.isEmpty()){
			for (TwitterAccount account : accountsToRemove){
				// removeStream takes the map lock itself for each account.
				removeStream(account);
			}
		}
	}

	/**
	 * Each remote call is forwarded to the service's own method, so in-process and cross-process
	 * callers go through the same code paths and locks.
	 */
	private final IStreamingService.Stub binder = new IStreamingService.Stub(){
		
		@Override
		public void startStream(TwitterAccount account) throws RemoteException
		{
			StreamingService.this.startStream(account);
		}

		@Override
		public void stopStream(TwitterAccount account) throws RemoteException
		{
			StreamingService.this.stopStream(account);
		}

		@Override
		public void addListener(TwitterStreamListener listener) throws RemoteException
		{
			StreamingService.this.addListener(listener);
		}

		@Override
		public void removeListener(TwitterStreamListener listener) throws RemoteException
		{
			StreamingService.this.removeListener(listener);
		}

		@Override
		public boolean isStreamActive(TwitterAccount account) throws RemoteException
		{
			return StreamingService.this.isStreamActive(account);
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		
		// Every client receives this same binder instance.
		return binder;
	}

	/**
	 * The single listener installed on every AccountStream that startStream creates.
	 */
	private TwitterStreamListener streamListener = new StreamListenerAdapter(){

		@Override
		public void onTweet(TwitterAccount owner, Tweet tweet) throws RemoteException
		{
			// first pass this tweet to all listeners
			for (TwitterStreamListener listener : listeners){
				listener.onTweet(owner, tweet);
			}
			
			if (settings.isBackgroundNotificationsEnabled())
			{
				// A mention with reply notifications on takes the mention path only, so the tweet
				// and retweet checks below are skipped for it.
				if (settings.isReplyNotificationEnabled() && tweet.isMention)
				{
					// this is only a mention so send as a reply tweet
					if (!settings.isFullNotificationEnabled())
					{
						NotificationHelper.showNotification(R.string.info_new_mentions, tweet,
								2, AppPreferences.getNewMentionsCount(getApplicationContext()),
								UberSocialApplication.getApp());
					}
					else
					{
						// add this tweet to system notification
						NotificationHelper.showNotification(tweet.hashCode(), tweet, 2, 0, UberSocialApplication.getApp());
					}
				}
				else
				{
					if (settings.isTweetNotificationEnabled())
					{
						if (!settings.isFullNotificationEnabled())
						{
							NotificationHelper.showNotification(R.string.info_new_tweets, tweet,
									1, AppPreferences.getNewTweetsCount(getApplicationContext()),
									UberSocialApplication.getApp());
						}
						else
						{
							// add this tweet to system notification
							NotificationHelper.showNotification(tweet.hashCode(), tweet, 1, 0,
									UberSocialApplication.getApp());
						}
					}

					// This check is independent of the tweet notification above, so both can fire
					// for the same tweet.
					if (settings.isRetweetNotificationEnabled()   // retweet notifications are enabled
							&& tweet.user_screenname.equals(owner.getUsername())   // tweet was written by the owner of this account (me)
							&& tweet.isRetweet())   // and it is a retweet
					{
						// this is only retweet notification (item is a Retweet of your tweet)
						NotificationHelper.showNotification(tweet.hashCode(), tweet, 4, 0,
								UberSocialApplication.getApp());
					}
				}
			}  // end if background notifications enabled
		}

		@Override
		public void onDirectMessage(TwitterAccount owner, DirectMessage message) throws RemoteException
		{
			
			for (TwitterStreamListener listener : listeners){
				listener.onDirectMessage(owner, message);
			}

			if (settings.isBackgroundNotificationsEnabled())
			{
				if (settings.isDmNotificationEnabled())
				{
					// Messages whose sender id equals the owner's user id produce no notification.
					if (message.getSender_id() != owner.getUser_id())
					{
						// this means we need to handle this direct message
						if (!settings.isFullNotificationEnabled())
						{
							NotificationHelper.showNotification(R.string.info_new_directs, message,
									3, AppPreferences.getNewDirectCount(getApplicationContext()),
									UberSocialApplication.getApp());
						}
						else
						{
							NotificationHelper.showNotification(message.hashCode(), message, 3, 0, UberSocialApplication.getApp());
						}
					}
				}
			}

		}

		@Override
		public void onStreamEvent(TwitterAccount owner, UserStreamEvent event) throws  RemoteException
		{
			
			for (TwitterStreamListener listener : listeners){
				listener.onStreamEvent(owner, event);
			}

			// Also do something with the event itself.
			switch (event.getType())
			{
				case FAVORITE:
					// Reaches this code only after every listener has already received the event.
					Tweet tweet = (Tweet) event.getTarget();

					// The source's names are written into the target tweet in place, changing an
					// object the listeners were handed.
					tweet.retweeted_screenname = event.getSource().getScreenName();
					tweet.retweeted_username = event.getSource().getName();

					// A favorite whose source id equals the owner's user id is not notified.
					if (event.getSource().id != owner.getUser_id())
					{  // not me who is favoriting own tweet
						if (settings.isBackgroundNotificationsEnabled() && settings.isFavoriteNotificationEnabled())
						{  // favorite notifications enabled
							NotificationHelper.showNotification(tweet.hashCode(), tweet, 6, 0, UberSocialApplication.getApp());
						}

					}
					break;
				case FOLLOW:
					User user = event.getSource();

					if (owner.getUser_id() != user.getId())
					{  // not me who is following myself
						if (settings.isBackgroundNotificationsEnabled() && settings.isFollowNotificationEnabled())
						{
							// A follow has no tweet, so this entity with id -1, the current time
							// and an empty span carries the follower's screen name and name to the
							// notification helper.
							CommunicationEntity follow = new CommunicationEntity(-1L, System.currentTimeMillis(), new StringUrlSpan("", "")){
								@Override
								protected String getUserAvatarForResolution(String hr, String lr)
								{
									return super.getUserAvatarForResolution(hr, lr);
								}
							};
							follow.setUser_screenname(user.getScreenName());
							follow.setUser_name(user.getName());

							NotificationHelper.showNotification(user.hashCode(), follow, 5, 0,
									UberSocialApplication.getApp());
						}
					}
					break;
				default:
					break; // not needed
			}
		}

		@Override
		public void onStreamConnected(TwitterAccount owner) throws RemoteException
		{

			for (TwitterStreamListener listener : listeners){
				// Null entries are skipped for connection events, unlike the tweet, message and
				// event loops above.
				if (listener != null){
					listener.onStreamConnected(owner);
				}
			}
		}

		@Override
		public void onStreamDisconnected(TwitterAccount owner) throws RemoteException
		{
			

			for (TwitterStreamListener listener : listeners){
				if (listener != null){
					listener.onStreamDisconnected(owner);
				}
			}
		}

	};

	
	/**
	 * Connects or disconnects streams when network changes
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Example: with streaming-on-wifi enabled, streams 1 and 2 and stopped ids {2}, losing
			// wifi disconnects both, and regaining it reconnects only stream 1. Losing wifi does
			// not add ids to stoppedStreams, so those streams return automatically.
			LogHelper.logDebug(TAG, "Connection state changed!");
			
			// is wifi connected?
			if (!settings.isStreamingOnWifi()){
				LogHelper.logDebug(TAG, "not using streaming, nothing to do");
			} else if (isWifiConnected() == false){
				LogHelper.logInfo(TAG, "Service detected connection change to mobile or other");
				
				synchronized (streams) {
					for (TwitterStream stream : streams.values()){
						stream.disconnect();
					}
				}
				
			} else {
				LogHelper.logInfo(TAG, "Service detected connection change to WIFI");
				
				// This calls connect on every stored stream, except ones that were stopped on
				// purpose.
				synchronized (streams) {
					for (Map.Entry<Integer, AccountStream> entry : streams.entrySet()){
						if (!stoppedStreams.contains(entry.getKey())){
							entry.getValue().connect();
						}
					}
				}
				
			}

		}
	}
	
	/**
	 * Kept in a field so the same instance can be unregistered in onDestroy.
	 */
	private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		LogHelper.logDebug(TAG, "Service created");
		// Created before any receiver is registered, because their callbacks read it.
		settings = new AppPreferences(this);
		
		this.timer = new Timer();
		registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// register action receiver
		registerReceiver(streamingActionReceiver,
				new IntentFilter(STREAMING_ACTION));

		registerReceiver(stopForegroundReceiver, new IntentFilter(STOP_BG_STREAMING_ACTION));
        // Each of the four receivers registered here is unregistered in onDestroy.
        registerReceiver(actionReceiver,new IntentFilter(UberSocialAccount.SYNC_ACTION));
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(streamingActionReceiver);
		unregisterReceiver(actionReceiver);
		unregisterReceiver(stopForegroundReceiver);
		
		// Disconnect streams
		
		synchronized (streams) {
			for (TwitterStream s : streams.values()){
				s.disconnect();  // disconnect fully
			}
			// The static map is emptied, but stoppedStreams keeps its ids until a later
			// startStream removes them one by one.
			streams.clear();
		}

		LogHelper.logDebug(TAG, "Service destroyed");
		timer.cancel();
		timer.purge();
		timer = null;
		
		// if we are destroyed, then restart
		sendBroadcast(new Intent("com.twidroyd.restartApps"));
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With background streaming the service is promoted to the foreground; START_STICKY asks
		// the system to recreate it after its process is killed.
		if(settings.isBackgroundStreaming()) {
			showForegroundNotification();
		} else {
			stopForeground(true);
		}
		return START_STICKY;
	}
	
	@SuppressWarnings("deprecation")
	private void showForegroundNotification() {
		// Notification id 101 identifies the foreground notification; tapping it opens
		// GalvibexClient on the timeline tab, carrying a timestamp and the current account's user
		// id.
		startForeground(101,
				new NotificationCompat.Builder(this).setOngoing(false)
				.setContentTitle(getApplicationContext().getString(R.string.galvibex_service_label))
				.setContentText(getApplicationContext().getString(R.string.pref_streaming_bg_streaming))
				.setSmallIcon(android.R.color.transparent)
				.setLargeIcon(BitmapFactory.decodeResource(getApplication().getResources(), R.drawable.appicon_ut))
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
						new Intent(getApplicationContext(), GalvibexClient.class).putExtra("TabName", "TAB_TIMELINE")
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra("galvibex.timestamp", System.currentTimeMillis())
						.putExtra("galvibex.account_user_id", twitterApi.getCurrentAccountUserId())
						// unique data so the pending intent is not matched with an older one
						.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0))
				.build());
	}
	
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning the default false means onRebind is not called when clients bind again.
		LogHelper.logDebug(TAG, "All clients was unbind. Good time to stop all streams?");
		return super.onUnbind(intent);
	}
	
	// List of action handlers
	
	/**
	 * Starts streaming for given account, creating the stream if needed
	 */
	public void startStream(TwitterAccount account){
		
		// account must not be null: getUsername here would throw, although the proxy lets a null
		// account be sent.
		LogHelper.logDebug(TAG, "Starting straming for "+account.getUsername());
		
		synchronized (streams) {
			AccountStream as = streams.get(account.getAccountId());  
			// An existing stream is reused; a new one is enabled, given consumer keys and the
			// shared streamListener, then stored under the account id.
			if (as == null){
				LogHelper.logDebug(TAG, "No stream found, creating new one");
				as = new AccountStream(account);
				as.setEnabled(true);
				as.setConsumerKeys(new OAuthConsumerKeys(this));
				as.setListener(this.streamListener);
				streams.put(account.getAccountId(), as);
			}
			
			// Clearing the stopped mark lets ConnectivityReceiver reconnect this stream later even
			// if wifi is absent right now.
			stoppedStreams.remove(account.getAccountId());
			connectStream(as);

		}
	
	}
	
	/**
	 * Stops streaming for given account, unless background streaming is enabled
	 * 
	 * @param account account whose stream should be stopped
	 */
	public void stopStream(TwitterAccount account){
		
		 // With background streaming the request is ignored, leaving the stream connected and
		 // unmarked.
		 if(settings.isBackgroundStreaming()) {
            LogHelper.logDebug(TAG, "Bg streaming enabled, so no need to stop stream");
        } else {
			LogHelper.logDebug(TAG, "Closing stream for "+account.getUsername());
			
			synchronized (streams) {
				AccountStream as = streams.get(account.getAccountId());
				
				if (as != null){
					disconnectStream(as);
					// The stream stays in the map, so isStreamActive still finds it, but the
					// stopped mark keeps wifi changes from reconnecting it.
					stoppedStreams.add(account.getAccountId());
				} else {
					LogHelper.logDebug(TAG, "No stream was found, so nothing to stop");
				}
			}
			
		}
	}
	
	/**
	 * Unlike stopStream, this ignores the background setting and drops the map entry, so the next
	 * startStream builds a fresh stream; stoppedStreams is left unchanged.
	 */
	public void removeStream(TwitterAccount account){
		
		LogHelper.logDebug(TAG, "Closing stream for "+account.getUsername());
		
		synchronized (streams) {
			AccountStream as = streams.get(account.getAccountId());
			
			if (as != null){
				disconnectStream(as);
				streams.remove(account.getAccountId());
			} else {
				LogHelper.logDebug(TAG, "No stream was found, so nothing to stop");
			}
		}
	}
	
	private void connectStream(AccountStream stream){
		// Called from startStream with the map lock already held.
		if (stream.isConnected()){
			LogHelper.logDebug(TAG, "stream already connected, no need to start again");
		} else {
			// if wifi is available
			if (this.isWifiConnected()){
				LogHelper.logDebug(TAG, "Starting stream");
				stream.connect();
			} else {
				LogHelper.logWarning(TAG, "Stream will be started as soon as wifi connection will be available.");
				
			}
		}
	}
	
	private void disconnectStream(AccountStream stream){
		stream.disconnect();
	}
	
	/**
	 * Adds new listener to receive streaming events
	 * 
	 * @param listener
	 */
	public void addListener(TwitterStreamListener listener){
		// The set is static, so registrations outlive any single service instance, and adding an
		// equal listener twice keeps one entry.
		StreamingService.listeners.add(listener);
		LogHelper.logDebug(TAG, "Added listener");
	}
	
	/**
	 * Removes listener from receiving streaming events
	 * 
	 * @param listener
	 */
	public void removeListener(TwitterStreamListener listener){
		StreamingService.listeners.remove(listener);
		LogHelper.logDebug(TAG, "Removed listener");
	}

	/**
	 * @param account
	 * @return True if given account uses streaming
	 */
	public boolean isStreamActive(TwitterAccount account){
		
		synchronized (streams) {
			TwitterStream ts = streams.get(account.getAccountId());  
			// Counts only a stream that is both connected and active; an account with no stored
			// stream gives false.
			return ts != null ? (ts.isConnected() && ts.isActive()) : false;
		}
		
	}

	/**
	 * @return True if the active network is wifi
	 */
	private boolean isWifiConnected(){
		NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Only an active network of TYPE_WIFI counts; no active network gives false.
		return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Also used by the nested ServiceConnector for its log lines.
	 */
	private static final String TAG = "StreamingService";
	public final static String STREAMING_ACTION = "com.solronex.STREAMING_ACTION";
	
	public final static String STOP_BG_STREAMING_ACTION = "com.solronex.STOP_BG_STREAMING_ACTION";
	
	/**
	 * Disconnects every stream and marks all ids stopped, so wifi changes will not reconnect them
	 * until startStream is called per account.
	 */
	private BroadcastReceiver streamingActionReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			LogHelper.logWarning(TAG, "Stopping all streams, because received shutdown event");
			
			synchronized (streams) {
				for (TwitterStream s : streams.values()){
					s.disconnect();  // disconnect fully
				}
				stoppedStreams.addAll(streams.keySet());
			}
			
		}
	};

	public class LocalBinder extends Binder {

	}
	
	
	
	/**
	 * Client-side helper around bindService; the callback is optional and may be null when the
	 * single-argument constructor is used.
	 */
	public static class ServiceConnector {
		
		public interface ServiceConnectorCallback {
			public void onServiceConnected2(ComponentName name, IBinder service);
			public void onServiceDisconnected2(ComponentName name);
		}
		
		
		private boolean bound = false;
		private Context context;
		private ServiceConnectorCallback callback;
		private IStreamingService service = null;

		public ServiceConnector(Context context) {
			this.context = context;
		}
		
		public ServiceConnector(Context context, ServiceConnectorCallback callback){
			this.context = context;
			this.callback = callback;
		}

		private ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Clearing the service makes isConnected report false, while bound stays true so
				// unbind still releases the connection.
				service = null;
				if (callback != null){
					callback.onServiceDisconnected2(name);
				}
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder iservice) {
				LogHelper.logDebug(TAG, "Service connected");

				try {
					// Diagnostic logging failures are recorded and swallowed so the connection
					// setup below still runs.
					Crashlytics.getInstance().core.log(Log.WARN, "StreamingService", "ServiceClass "+String.valueOf(iservice.getClass()));
					Crashlytics.getInstance().core.log(Log.WARN, "StreamingService", "Trying to cast to: "+ LocalBinder.class.getCanonicalName());
				} catch (Exception e) {

					Crashlytics.getInstance().core.logException(e);
				}
					
				// A same-process binder is returned as is; any other is wrapped in a proxy.
				service = IStreamingService.Stub.asInterface(iservice);

				if (callback != null) {
					callback.onServiceConnected2(name, iservice);
				}
			}
		};
		
		
		public boolean bind(){
			LogHelper.logDebug(TAG, "doBindService");
			// Create the intent that starts the Local Service
			boolean result = context.bindService(new Intent(context, StreamingService.class),
					connection, Context.BIND_AUTO_CREATE);

			// unbind checks this flag, so it calls unbindService only after bind and only once
			// until the next bind.
			bound = true;
			
			return result;
		}
		
		public void unbind(){
			
			LogHelper.logDebug(TAG, "doUnbindService");
			
			if (this.bound){
				
				context.unbindService(connection);
				
				this.bound = false;
			}
		}

		/**
		 * @return the service
		 */
		public IStreamingService getService() {
			return service;
		}

		/**
		 * @return the bound
		 */
		public boolean isBound() {
			return bound;
		}
		
		/**
		 * @return True if service connected, thus service is not null
		 */
		public boolean isConnected() {
			// True from onServiceConnected until onServiceDisconnected; getService returns null
			// outside that window.
			return service != null ? true : false;
		}

	}
	
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// With background streaming the restart broadcast is sent instead of calling the default
		// handling.
		if(settings.isBackgroundStreaming()) {
			sendBroadcast(new Intent("com.twidroyd.restartApps"));
		} else {
			super.onTaskRemoved(rootIntent);
		}
	}
}
