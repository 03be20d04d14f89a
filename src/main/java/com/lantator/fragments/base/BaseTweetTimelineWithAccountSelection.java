/*
 * Base for timeline fragments that show an account spinner and keep a streaming connection open
 * for the selected account. The host activity supplies the spinner. The chosen account id is saved
 * to and restored from preferences, and the list position is restored after a reload. Streaming
 * runs through one static handler. Lifecycle callbacks, the account spinner and connectivity
 * broadcasts queue delayed START and STOP messages on it, each tagged with a per-account wrapper
 * object, and the handler opens or closes streams from a static pool keyed by account id. Every
 * pooled stream reports to one static listener that forwards each event to all registered
 * listeners.
 */
package com.lantator.fragments.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lantator.R;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.MessageHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.twitter.streaming.SimpleTwitterStreamListener;
import com.lantator.net.api.twitter.streaming.TwitterStream;
import com.lantator.net.api.twitter.streaming.TwitterStreamListener;
import com.lantator.net.api.twitter.streaming.UserStream;
import com.lantator.net.api.twitter.streaming.UserStreamEvent;
import com.lantator.net.oauth.Keys;
import com.lantator.ui.widgets.AccountSpinner;
import com.lantator.ui.widgets.UberPullToRefreshListView;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Abstract fragment whose host activity must implement AccountSwitcher (checked in onAttach); it
 * also receives the spinner's item-selected callbacks.
 */
public abstract class BaseTweetTimelineWithAccountSelection extends BaseTweetTimelineFragment implements AdapterView.OnItemSelectedListener {
    /**
     * Message codes for mStreamHandler; msg.obj of every message queued here is an AccountWrapper.
     */
    private static final int MESSAGE_START = 1;
    private static final int MESSAGE_STOP = 2;
    /**
     * Also returned by getSaveTimelinePositionTag, so it is the key under which this timeline's
     * position and account are stored.
     */
    public static final String TAG = "BaseTwetTimelineWithAccountSelection";
    /**
     * Preference key under which the id of the last selected account is saved and restored.
     */
    public static final String LAST_USER_ID_TAG = "LastUserID";
    /**
     * Intent extra read by AccountChangedReceiver as a spinner position, not as an account id.
     */
    public static final String EXTRA_ACCOUNT = "account";

    /**
     * Shared by every instance and created only once, in onCreate. Each message is handled
     * through a fragment that is still alive (see streamOwner), or, when none is left, through the
     * fragment that created the handler, so a queued STOP still closes its stream.
     */
    private static Handler mStreamHandler;

    /**
     * Fragments between onCreate() and onDestroy(); mStreamHandler runs its messages through the
     * first of them.
     */
    private static CopyOnWriteArraySet<BaseTweetTimelineWithAccountSelection> liveFragments = new CopyOnWriteArraySet<BaseTweetTimelineWithAccountSelection>();

    /**
     * Returns the first live fragment in insertion order (CopyOnWriteArraySet iterates in the
     * order elements were added), or null when none is between onCreate and onDestroy.
     */
    private static BaseTweetTimelineWithAccountSelection streamOwner() {
        Iterator<BaseTweetTimelineWithAccountSelection> live = liveFragments.iterator();
        return live.hasNext() ? live.next() : null;
    }

    /**
     * Stand-alone account object used by the stream handler when a message names account id -1 and
     * no stored account matches; toString gives the localized label.
     */
    private static class FakeAllUsers extends TwitterAccount {
        private String label;

        public FakeAllUsers(String label) {
            this.label = label;
            setAccount_id(-1);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Inner class, so a handler created by one fragment keeps a reference to that fragment as its
     * fallback owner.
     */
    private class Streamhandler extends Handler {

        private TwitterAccount allAccounts;

        public Streamhandler(Context context) {
            // The label is read once at construction from the context passed in onCreate.
            String allAccountsLabel = context.getString(R.string.topbar_acounts_all);
            allAccounts = new FakeAllUsers(allAccountsLabel);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the account id is carried, and the account is looked up again here, so a
            // message queued before the account changed still acts on current data.
            AccountWrapper wrapper = (AccountWrapper)msg.obj;
            int accountId = wrapper.accountId;
            BaseTweetTimelineWithAccountSelection owner = streamOwner();
            if(owner == null) {
                owner = BaseTweetTimelineWithAccountSelection.this;
            }
            // Looked up through the owner's API object; the fragment that sent the message may
            // already be destroyed.
            TwitterAccount acc = owner.twApiPlus.getAccountsByAccountId(accountId);
            if(acc == null) {
                UCLogger.d(TAG, "Account is null in stream handler. Maybe it was All accounts? " + (accountId == -1));
                // Any id other than -1 that no longer resolves drops the message; only -1 falls
                // back to the All accounts placeholder.
                if(accountId != -1) {
                    UCLogger.e(TAG, "Account was null in StreamHandler, finishing");
                    return;
                }
                acc = allAccounts;
            }

            if(acc == null) {
                UCLogger.e(TAG, "WARNING!!! Something wrong with logic above, since acc should not be null at this point!");
            } else {
                switch (msg.what) {
                    case MESSAGE_START:
                        // A START for an account whose user id is -1 is ignored, so no stream is
                        // ever opened for All accounts.
                        if(acc.getUser_id() != -1) {
                            owner.startStreaming(acc);
                        } else {
                            UCLogger.d(TAG, "Ignoring START for all accounts");
                        }
                        break;
    
                    case MESSAGE_STOP:
                        // STOP is passed on for every account; stopStreaming treats a user id of
                        // -1 as a request to close every pooled stream.
                        owner.stopStreaming(acc);
                        break;
                }
            }
        }
    };
    /**
     * Static, so one flag is shared by all fragments of this type. When false, saveLastAccount
     * writes nothing. restoreLastAccountSelection sets it, and onAccountChanged may set it to
     * true.
     */
    public static boolean saveSelectedAccount = false;
    /**
     * Attached to every stream that startStreaming creates. Each callback forwards the event to
     * every listener in mStreamListeners. That field is read when a callback runs, not when this
     * object is built, so its later declaration does no harm.
     */
    private static TwitterStreamListener defaultListener = new SimpleTwitterStreamListener() {
		@Override
		public void onNewTweet(Tweet newTweet) {
			// CopyOnWriteArraySet iterates over a snapshot, so listeners added or removed during
			// dispatch do not break this loop.
			for(TwitterStreamListener listener : mStreamListeners) {
				listener.onNewTweet(newTweet);
			}
		}
		@Override
		public void onDirectMessage(DirectMessage message) {
			for(TwitterStreamListener listener : mStreamListeners) {
				listener.onDirectMessage(message);
			}
		}
		@Override
		public void onUserStreamEvent(UserStreamEvent streamEvent) {
			for(TwitterStreamListener listener : mStreamListeners) {
                    listener.onUserStreamEvent(streamEvent);
            }
		}

		@Override
		public void streamingStarted(TwitterAccount streamOwner) {
			for(TwitterStreamListener listener : mStreamListeners) {
				listener.streamingStarted(streamOwner);
			}
		}
		
		@Override
		public void streamingStopped(TwitterAccount streamOwner) {
			for(TwitterStreamListener listener : mStreamListeners) {
				listener.streamingStopped(streamOwner);
			}
		};
	};
    /**
     * One stream per account id, shared by all fragments; startStreaming and stopStreaming change
     * or scan it inside synchronized(streamPool).
     */
    protected static Map<Integer, UserStream> streamPool = new HashMap<Integer, UserStream>();
    /**
     * Filled through addListener and removeListener; the set ignores a listener that is already
     * present.
     */
    private static CopyOnWriteArraySet<TwitterStreamListener> mStreamListeners = new CopyOnWriteArraySet<TwitterStreamListener>();
    
    /**
     * Index last chosen by jump_to_timeline_position, after clamping.
     */
    public int last_visibleItem_position;

    private AccountChangedReceiver mAccountChangedReceiver = new AccountChangedReceiver();
    private NewTweetsReceiver newTweetsReceiver = new NewTweetsReceiver();
    /**
     * -1 stands for All accounts (see setSaveLast_list_update_happened_with_account_id) and is
     * also the starting value; saveTimelineposition stores it per timeline.
     */
    protected int last_list_update_happened_with_account_id = -1;
    private ConnectionChangedReceiver connectionReceiver = new ConnectionChangedReceiver();
    protected AccountSpinner mAccountSpinner;
    protected AccountSwitcher mAccountSwitcher;
	/**
	 * Created in onCreate on the calling thread; used for the delayed hint broadcast and for
	 * completing pull-to-refresh.
	 */
	private Handler mHandler;
    
	/**
	 * Implemented by the host activity, which owns the spinner shared with this fragment.
	 */
	public interface AccountSwitcher {
        AccountSpinner getAccountSpinner();

        void setAccount(int accountId);
    }
	/**
	 * Check if this account fragment can select all account on AccountSpinner.
	 * By default it's false, so to use AllAccounts, need to override  
	 * @return true iff All Account is an option  
	 */
	public boolean canShowAll() {
		return false;
	}
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with the activity's name so the missing interface is plain in the crash
            // message.
            mAccountSwitcher = (AccountSwitcher) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AccountSwitcher");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Joining liveFragments here makes this fragment a candidate to run stream messages until
        // onDestroy removes it.
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        liveFragments.add(this);
        // The stream handler is created only by the first fragment to reach this point, with that
        // fragment's activity as the context for its label.
        if(mStreamHandler == null) {
        	UCLogger.d(TAG, "mStreamHandler was null, so creating one");
        	mStreamHandler = new Streamhandler(getActivity());
        }
    }

    @Override
    public void onStop() {
    	super.onStop();
    	// Queues a delayed STOP rather than closing the stream, so coming back within 30 s keeps
    	// the stream open.
    	stopAllStreams();
	}
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Registered on the application context; stopAllStreams unregisters it and ignores the
    	// error if it was never registered.
    	if(prefs.useStreamingOnWifi()) {
    		UCLogger.d(TAG, "Registering connection receiver");
    		application.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    	}
        if(account != null && prefs.useStreamingOnWifi()) {
        	if(isConnectionWifi()) {
	        	// Cancels a STOP still pending from an earlier onStop or account switch, so the
	        	// running stream stays up.
	        	mStreamHandler.removeMessages(MESSAGE_STOP, getWrapper(account));
	        	UCLogger.d(TAG, "Still have STOP messages? " + mStreamHandler.hasMessages(MESSAGE_STOP, getWrapper(account)));
                // Handler matches messages by object identity, which works because getWrapper
                // returns the same object for the same account id.
                if(!mStreamHandler.hasMessages(MESSAGE_START, getWrapper(account))) {
	        		Message m = mStreamHandler.obtainMessage(MESSAGE_START, getWrapper(account));
	        		// START is delayed 5 s; a quick stop in the meantime can remove it before any
	        		// stream is opened.
	        		mStreamHandler.sendMessageDelayed(m, 5000);
		    	}
        	}
    	} else {
    		// streaming disabled, stop the stream of this account
    		if(account != null) {
    			// Sent with no delay, so the stream closes as soon as the handler runs.
    			Message m = mStreamHandler.obtainMessage(MESSAGE_STOP, getWrapper(account));
		        mStreamHandler.sendMessage(m);
    		}
    		
    		// The hint broadcast goes out once per onStart until the preference marks it as shown;
    		// the broadcast's receiver is elsewhere.
    		if(isConnectionWifi() && !prefs.isStreamingHintShown()) {
    			// If we are on wifi but the hint was not shown yet, show hint about streaming
    			mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						application.sendBroadcast(new Intent("broadcast.show.streaming.hint"));
					}
				}, 5000);
    			UCLogger.d(TAG, "Just sent broadcast!");
    		}
    	}
    }

    
    
    /**
     * Returns false when there is no active network, so callers treat being offline as not being
     * on wifi.
     */
    private boolean isConnectionWifi() {
    	ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    	return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Saved before the receivers are dropped, so the account selected at pause is what
        // restoreLastAccountSelection later reads.
        saveLastAccount();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAccountChangedReceiver);
        getActivity().unregisterReceiver(newTweetsReceiver);
    }

    /**
     * last_list_update_happened_with_account_id is updated for the saved account.
     */
    public void saveLastAccount() {
        if (saveSelectedAccount) {
        	int accountId;
        	if(canShowAll()) {
        		accountId = mAccountSpinner.getSelectedAccountWithAllAccount().getAccountId();
        	} else {
            	accountId = mAccountSpinner.getSelectedAccount().getAccountId();
        	}
			prefs.setLastSeenAccountSelection(db, LAST_USER_ID_TAG, accountId);
            last_list_update_happened_with_account_id = accountId;
        }
    }
    
    /**
     * Reads the stored id, defaulting to 0, and selects it in the spinner. The account field is
     * then taken from what the spinner actually holds, not from the stored value.
     */
    public void restoreLastAccountSelection(UberSocialPreferences prefs) {
        if (prefs != null && mAccountSpinner != null) {

            int lastAccount = prefs.getLastSeenAccountSelection(db, LAST_USER_ID_TAG, 0);
            
            // A stored -1 on a fragment without the All option selects account id 1 instead.
            // Saving is switched off, so the fallback does not overwrite the -1 that other
            // fragments can still use.
            if(!canShowAll() && lastAccount == -1) {
            	// all accounts option not supported for this fragment, so reverting back to primary
            	saveSelectedAccount = false;
            	mAccountSpinner.setAccountByAccountId(1L);
            }
            else {
            	saveSelectedAccount = true;
            	// Example: stored id 3 selects account 3, enables saving and sets
            	// last_list_update_happened_with_account_id to 3.
            	mAccountSpinner.setAccountByAccountId(lastAccount);
            	last_list_update_happened_with_account_id = lastAccount;
            }
            
            if(canShowAll()) {
            	account = mAccountSpinner.getSelectedAccountWithAllAccount();
            } else {
            	account = mAccountSpinner.getSelectedAccount();
            }
        }
    }

    /**
     * The account is read from the spinner before the content is shown. The saved selection is
     * then restored again, and only after super.onResume are the receivers registered that onPause
     * removes.
     */
    @Override
    public void onResume() {

    	if(mAccountSpinner != null) {
    		if(canShowAll()) {
    			account = mAccountSpinner.getSelectedAccountWithAllAccount();
    		} else {
    			account = mAccountSpinner.getSelectedAccount();
    		}
    	}
    	// Spinner setup, which also restores the selection, only runs for the page the user can
    	// see.
    	if(getUserVisibleHint()) {
    		setupAccountSpinner();
    	}
    	if(account != null) {
    		showContent();
    	}
    	restoreLastAccountSelection(prefs);
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAccountChangedReceiver, new IntentFilter("ubersocial.broadcast.account.changed"));
        getActivity().registerReceiver(newTweetsReceiver, new IntentFilter("galvibex.broadcast"));
   }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	// A null parent is ignored; otherwise the adapter item is cast to a TwitterAccount, so the
    	// spinner must hold accounts.
    	if (parent != null) {
    		onAccountChanged((TwitterAccount) parent.getItemAtPosition(position));
    	}
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
    
    /**
     * Runs while the field account still holds the old selection. It saves position and selection
     * for the old account, cancels or queues stream messages for both accounts, and only then
     * assigns the new account and passes it to the API.
     */
    protected void onAccountChanged(TwitterAccount twitterAccount) {
        if (account == null) {
            UCLogger.i(getSaveTimelinePositionTag(), "TPOS onAccountChanged: to NULL!!!???");
        } else {
        	
        	/*
        	  IMPORTANT: Set default account to account selection, when the user made a change from ALL to A DEFAULT ACCOUNT (ACCOUNT that was not set as default)  
        	 */
        	if (prefs.getLastSeenAccountSelection(db, BaseTweetTimelineWithAccountSelection.LAST_USER_ID_TAG, 0) == -1 && twitterAccount.getAccountId() > 1)
        	{
            	saveSelectedAccount = true;
            }
            //store timeline position where the tweetlists still has the values of the OLD account
            UCLogger.i(getSaveTimelinePositionTag(), "TPOS onAccountChanged: to " + twitterAccount.toString());
        	
        	//only fully save and persist the account that is not the same
        	
        	if (!account.equals(twitterAccount)) {
        		//SAVE last timeline position (and account...)
        		saveTimelineposition(false);
        		saveLastAccount();
        	}
        }
        // Lets the next jump_to_timeline_position restore the saved position for the new account.
        no_user_scroll_interaction = true;
        
        if(prefs.useStreamingOnWifi()) {
	    	// Same account again: if it is All accounts, every pending START is dropped (no object
	    	// given means all of them) and the warning is shown. The early return skips the
	    	// assignment at the end.
	    	if(account != null && account.equals(twitterAccount)) {
	    		UCLogger.d(TAG, "Account was not changed");
	    		if(account.getUser_id() == -1) {
	    			mStreamHandler.removeMessages(MESSAGE_START);
	    			showMultiaccountStreamingWarning();
	    		}
	    		return;
	    	}
	
	    	// Stop stream for previous account if all OK
	    	if(account != null && mStreamHandler.hasMessages(MESSAGE_START, getWrapper(account))) {
	    		UCLogger.d(TAG, "Had old START message for " + account.getUsername() + ", removing");
	    		mStreamHandler.removeMessages(MESSAGE_START, getWrapper(account));
	    	} else if(account != null && !mStreamHandler.hasMessages(MESSAGE_STOP, getWrapper(account)) && account.getUser_id() != -1) {
	    		UCLogger.d(TAG, "Had no STOP message for " + account.getUsername() + ", adding one");
                // Stop stream after some timeout
	    		mStreamHandler.sendMessageDelayed(mStreamHandler.obtainMessage(MESSAGE_STOP, getWrapper(account)), 30 * 1000);
	    	}
	        
	        // And (re)start new stream
	        if(twitterAccount.getUser_id() == -1) {
	        	showMultiaccountStreamingWarning();
	        } else {
		        // A STOP still pending for the new account is cancelled before its START is
		        // queued, so the two cannot both run.
		        if(mStreamHandler.hasMessages(MESSAGE_STOP, getWrapper(twitterAccount))) {
		        	UCLogger.d(TAG, "Had old STOP message for " + twitterAccount.getUsername() + ", removing");
					mStreamHandler.removeMessages(MESSAGE_STOP, getWrapper(twitterAccount));
				}
		        if(!mStreamHandler.hasMessages(MESSAGE_START, getWrapper(twitterAccount))) {
		        	UCLogger.d(TAG, "Had no START message for " + twitterAccount.getUsername() + ", adding");
		        	mStreamHandler.sendMessageDelayed(mStreamHandler.obtainMessage(MESSAGE_START, getWrapper(twitterAccount)), 5000);
		        }
	        }
        } else {
        	UCLogger.d(TAG, "Streaming disabled");
        }
        
        // Assigned even with streaming off, so the selection still changes.
        account = twitterAccount;
        if (twApiPlus != null) {
       		twApiPlus.getTwitterApi().setAccount(account);
       	}
    }

    
    /*
     * Keeps one wrapper instance per account id, so handler messages for an account can be found and removed by their object.
     */
    private static class AccountWrapperFactory {
        private static Map<Integer, AccountWrapper> accountWrappers = new HashMap<Integer, AccountWrapper>();
        public static AccountWrapper getAccountWrapper(TwitterAccount account) {
            AccountWrapper wrapper = accountWrappers.get(account.getAccountId());
            if(wrapper == null) {
                wrapper = new AccountWrapper(account);
                accountWrappers.put(account.getAccountId(), wrapper);
            }
            return wrapper;
        }
    }
    /**
     * Holds only the account id, so the handler must resolve the account when it runs.
     */
    private static class AccountWrapper {
        int accountId = -1;
        public AccountWrapper(TwitterAccount account) {
            accountId = account.getAccountId();
        }
    }
    private AccountWrapper getWrapper(TwitterAccount account) {
        return AccountWrapperFactory.getAccountWrapper(account);
    }
   
    private void showMultiaccountStreamingWarning() {
    	Activity parent = getActivity();
    	// Shown only while the fragment is attached, meant for the user and on screen, because the
    	// handler can call this for a background page.
    	if(parent != null && getUserVisibleHint() && isVisible()) {
    		UCLogger.d(TAG, "Show multiaccount TOAST");
    		Toast.makeText(parent, R.string.multiaccount_streaming_warning, Toast.LENGTH_LONG).show();
    	}
    }
    
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        // The spinner comes from the host activity, so onAttach must have set mAccountSwitcher
        // before this runs.
        super.onActivityCreated(savedInstanceState);
        setAccountSpinner(mAccountSwitcher.getAccountSpinner());
    }
    /**
     * Restores the saved selection, then sets account from getSelectedAccount without the All
     * entry. This replaces whatever restoreLastAccountSelection assigned.
     */
    protected void setAccountSpinner(AccountSpinner accountSpinner) {
        mAccountSpinner = accountSpinner;
        //during setup select last account
        restoreLastAccountSelection(prefs);
        account = mAccountSpinner.getSelectedAccount();
        setSaveLast_list_update_happened_with_account_id();
    }
    
    /**
     * Stores -1 when the spinner's All accounts entry is selected, otherwise the spinner's current
     * account id.
     */
    protected void setSaveLast_list_update_happened_with_account_id()
    {
    	if (mAccountSpinner != null) {
    		if (mAccountSpinner.isAllAccountsSelected())
    			last_list_update_happened_with_account_id = -1; //ALL ACCOUNTS
    		else
    			last_list_update_happened_with_account_id = mAccountSpinner.getCurrentAccountId();
    	}
    }
    
    @Override
    protected String getSaveTimelinePositionTag() {
    	return TAG;
    }
    
    /**
     * After the base class saves the position, the account id for this timeline is also stored
     * under the same tag, but only if the fragment supports saving positions.
     */
    @Override
    protected void saveTimelineposition(boolean isCalledFromUpdateFunction) {
    	UCLogger.i(getSaveTimelinePositionTag(), "TPOS::saveTimelineposition (isCalledFromUpdateFunction: " + isCalledFromUpdateFunction + ") for: " + getSaveTimelinePositionTag());
    	super.saveTimelineposition(isCalledFromUpdateFunction);
    	
    	if (!supportSaveTimeLinePosition()) {;
    		UCLogger.i(getSaveTimelinePositionTag(), "TPOS::save timeline position not supported by this fragment.");
    	}
    	else {
    		/*
              saving account selection for this timeline
             */
    		prefs.setLastSeenAccountSelection(db, getSaveTimelinePositionTag(), last_list_update_happened_with_account_id);
    	}
    }
    
    @Override
    public void jumpToTimelinePosition() {
    	super.jumpToTimelinePosition();
    };
    /**
     * Does nothing when remembering is turned off in preferences, when the list is empty, or once
     * the user has scrolled. Otherwise it picks the first item not newer than the last seen
     * timestamp. A timeline state saved for this tag and account takes precedence over that pick.
     */
    public void jump_to_timeline_position() {

    	if(prefs != null && !prefs.isEnableRememberTimeline()) {
			return;
		}
        if(tweetlists.size() == 0) {
            UCLogger.i(TAG, "TPOS tweetlist is empty");
            return;
        }
        // try to set the last known timelineposition we had
        if (no_user_scroll_interaction) {
        	// Timestamp last seen for this tag, read from the cached API's database.
        	long lastseen_tweet_timestamp = application.getPrefs().getLastSeenTweetTimeStamp(application.getCachedApi().getDB(), getSaveTimelinePositionTag());
        	UCLogger.i(TAG, "TPOS Using TAG:  " + getSaveTimelinePositionTag() + " for last timestamp of: " + new Date(lastseen_tweet_timestamp));
        	
	        // find the first item that is not newer than the last seen timestamp
        	int position = tweetlists.size();
        	int tweetListLength = tweetlists.size();
        	for (int i = 0; i < tweetListLength; i++) {
        		Object obj = tweetlists.get(i);
    			// Skips items newer than the last seen time. Example: timestamps 500, 400, 300 and
    			// last seen 350 give position 2.
    			if (MessageHelper.getCreatedAtTimeStamp(obj) > lastseen_tweet_timestamp) {
    				continue;
        		}
    			else {
    				position = i;
    				//log the text only if it is not a DM
    				if (tweetlists.get(i) instanceof Tweet)
    					UCLogger.i(TAG, "TPOS Found Last Timelineposition position of total (" + tweetListLength + "): " + i + " at Timestamp " + new Date(MessageHelper.getCreatedAtTimeStamp(obj)) + " :" + ((CommunicationEntity)tweetlists.get(i)).getText());
        			break;
        		}
	        }
	        // keep the selection at least a few items away from the end of the list
	        if(position > tweetListLength - 8){
	        	position = tweetListLength - 8;
	        }

    		if(position < 0){position = 0;}

	        last_visibleItem_position = position;
	        UCLogger.i(TAG, "TPOS found position: " + position);
	        
	        int selectable_item = position;
	        TimelineState state;
	        if(account == null){
	        	state = null;
	        } else {
	        	// Saved state is looked up by tag and account id, so no account means no state.
	        	state = twApiPlus.getTimelineState(getSaveTimelinePositionTag(), account.getAccountId());
	        }
	        if(state != null) {
	        	/*
	        	  set selection on the saved state's timestamp
	        	 */
	        	tweetListLength = tweetlists.size();
	        	// Same search as above, now using the saved state's timestamp; if no item matches,
	        	// position keeps the value chosen above.
	        	for (int i = 0; i < tweetListLength; i++) {
	        		Object obj = tweetlists.get(i);
	    			if (MessageHelper.getCreatedAtTimeStamp(obj) > state.getTimestamp()) {
	    				continue;
	        		}
	    			else {
	    				position = i;
	    				//log the text only if it is not a DM
	    				if (tweetlists.get(i) instanceof Tweet)
	    					UCLogger.i(TAG, "TPOS Found Last Timelineposition position of total (" + tweetListLength + "): " + i + " at Timestamp " + new Date(MessageHelper.getCreatedAtTimeStamp(obj)) + " :" + ((CommunicationEntity)tweetlists.get(i)).getText());
	        			break;
	        		}
		        }
	        	
	        	if(position > tweetListLength){position = tweetListLength;}
	    		if(position < 0){position = 0;}
	        	last_visibleItem_position = position;

		        selectable_item = position;

		        // Restores both the item and its pixel offset; the state is then deleted so it is
		        // applied only once.
		        getListView().setSelectionFromTop(selectable_item, state.getyPos());
	            twApiPlus.deleteTimelineState(getSaveTimelinePositionTag(), account.getAccountId());
	
	        }
	        else {
		        // No saved state, so the clamped position from the last-seen timestamp is selected
		        // without an offset.
		        getListView().setSelection(selectable_item);
	        }
        } else {
        	UCLogger.i(TAG, "TPOS no_user_scroll_interaction is false - not jumping to timeline position");
        }
    }
    
    public long getMaxId() {
        // 0 for an empty adapter, otherwise the id of the last item in adapter order.
        return getTweetAdapter().getCount() == 0 ? 0 : getTweetAdapter().getItemId(getTweetAdapter().getCount() - 1);
    }
    
    // returns true assuming that all the subclasses of this needs to have an account spinner
    @Override
    protected boolean needsAccountSpinner() {
        return true;
    }
    
    /**
     * After the base setup the saved selection is restored, and the All entry is shown only when
     * canShowAll allows it.
     */
    @Override
    protected void setupAccountSpinner() {
        super.setupAccountSpinner();
        restoreLastAccountSelection(prefs);
        mAccountSpinner.setShowAllOption(canShowAll());
    }
    
    /*
     * Start the stream of the account, creating it in the pool if needed
     */
    protected void startStreaming(TwitterAccount account) {
    	UCLogger.d(TAG, "Starting straming for " + account.getUsername());
    	FlurryLogging.trackEvent("streaming", "connected");
    	synchronized(streamPool) {
    		UserStream stream = streamPool.get(account.getAccountId());
    		if(stream == null) {
    			UCLogger.d(TAG, "No stream found, creating new one");
    			stream = new UserStream(account);
    			stream.setOauthKeys(new Keys(application));
    			stream.setListener(defaultListener);
    			streamPool.put(account.getAccountId(), stream);
    		}
    		scheduleStreamStartup(stream);
    	}
    }
    
    /*
     * Stop the stream of the account, or all streams for All Accounts
     */
    protected void stopStreaming(TwitterAccount account) {
    	FlurryLogging.trackEvent("streaming", "disconnected");
    	if(account != null && account.getUser_id() != -1) {
	    	UCLogger.d(TAG, "Closing stream for " + account.getUsername());
	    	synchronized(streamPool) {
	    		UserStream stream = streamPool.get(account.getAccountId());
	    		if(stream != null) {
	    			scheduleStreamShutdown(stream);
	    		} else {
	    			UCLogger.d(TAG, "No stream was found, so nothing to stop");
	    		}
	    	}
    	} else {
    		UCLogger.d(TAG, "Closing all streams because switched to All Accounts");
    		synchronized(streamPool) {
    			// Closing all existing streams
    			for(UserStream stream : streamPool.values()) {
    				stream.disconnect();
    			}
    		}
    		// restore normal pull to refresh
    		setupP2RForStreaming(false, account);
    	}
    }
    
    /*
     * Refresh the timeline and connect the stream if it is not connected yet
     */
	private void scheduleStreamStartup(UserStream stream) {
		if(stream.isStreamConnected()) {
			UCLogger.d(TAG, "stream already connected, no need to start again");
		} else {
			UCLogger.d(TAG, "Refreshing timeline since streaming was down");
	        onRefresh(false);
	        
			UCLogger.d(TAG, "Starting stream");
			stream.connect();
		}
	}
	
	private void scheduleStreamShutdown(UserStream stream) {
		stream.disconnect();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		UCLogger.d(TAG, "onDetach");
	}
	
	@Override
	public void onDestroy() {
		// Once removed, the handler no longer picks this fragment to run messages; if none is
		// left, it falls back to its creator.
		super.onDestroy();
		liveFragments.remove(this);
	}
    
    /**
     * Despite the name, only the current account is affected: its pending START is dropped and a
     * STOP is queued 30 s ahead unless one is already pending.
     */
    private void stopAllStreams() {
    	UCLogger.d(TAG, "Stop all streams");
    	// Stop stream for previous account if all OK
    	if(account != null && mStreamHandler.hasMessages(MESSAGE_START, getWrapper(account))) {
    		UCLogger.d(TAG, "Had old START message for " + account.getUsername() + ", removing");
    		mStreamHandler.removeMessages(MESSAGE_START, getWrapper(account));
    	}
    	
    	if(account != null && !mStreamHandler.hasMessages(MESSAGE_STOP, getWrapper(account))) {
    		UCLogger.d(TAG, "Had no STOP message for " + account.getUsername() + ", adding");
    		mStreamHandler.sendMessageDelayed(mStreamHandler.obtainMessage(MESSAGE_STOP, getWrapper(account)), 30 * 1000);
    	}
    	
    	// Unregister connection listener
		if(prefs.useStreamingOnWifi()) {
			UCLogger.d(TAG, "Unregestering connection receiver");
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, for example when streaming was turned on after onStart.
			try {
				application.unregisterReceiver(connectionReceiver);
			} catch (IllegalArgumentException e) {
				UCLogger.d(TAG, "Receiver already unregistered");
			}
		}
	}
    
    /**
     * Reacts to connectivity broadcasts registered in onStart, and only when the streaming
     * preference is on.
     */
    private class ConnectionChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			UCLogger.d(TAG, "Connection state changed!");
			if(!prefs.useStreamingOnWifi()) {
				UCLogger.d(TAG, "not using streaming, nothing to do");
				return;
			}
			
			// Leaving wifi stops the stream at once and drops any pending START. Returning to wifi
			// cancels any pending STOP and queues a START 5 s later.
			if(!isConnectionWifi()) {
				UCLogger.w(TAG, "Stopping stream fron connection receiver");
				mStreamHandler.removeMessages(MESSAGE_START);
				// Uses the field account; when it is null or All accounts, stopStreaming
				// disconnects every pooled stream.
				stopStreaming(account);
			} else if(account != null) {
				// Start stream
				if(mStreamHandler.hasMessages(MESSAGE_STOP, getWrapper(account))) {
		    		UCLogger.d(TAG, "Had old STOP message for " + account.getUsername() + ", removing");
					mStreamHandler.removeMessages(MESSAGE_STOP, getWrapper(account));
				}
				if(!mStreamHandler.hasMessages(MESSAGE_START, getWrapper(account))) {
		        	UCLogger.d(TAG, "Had no START message for " + account.getUsername() + ", adding");
					mStreamHandler.sendMessageDelayed(mStreamHandler.obtainMessage(MESSAGE_START, getWrapper(account)), 5000);
		        }
			}
		}
    	
    };
    
    /**
     * Listens for the app's new-tweets broadcast; content is refreshed only for the visible page
     * and only when the intent carries an id array.
     */
    private class NewTweetsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("galvibex.broadcast".equals(intent.getAction())) {
	            long[] ids = intent.getLongArrayExtra("ids");
	            if (getUserVisibleHint() && ids != null) {
	                showContent();
	                checkMessageIndicators();
	            }
	        }
		}
    	
    };
    
    private class AccountChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ubersocial.broadcast.account.changed".equals(intent.getAction())) {
				if(intent.hasExtra(EXTRA_ACCOUNT)) {
					// Extra is a spinner position, default 0; it is resolved through
					// mAccountSpinner, so the spinner must be set before this receiver is
					// registered in onResume.
					int pos = intent.getIntExtra(EXTRA_ACCOUNT, 0);
					TwitterAccount acc = (TwitterAccount) mAccountSpinner.getItemAtPosition(pos);
					onAccountChanged(acc);
				}
			}
		}
    	
    };
    
    /**
     * Listeners are static and shared by all instances, so one stays registered across fragments
     * until removeListener is called.
     */
    protected void addListener(TwitterStreamListener listener) {
    	mStreamListeners.add(listener);
    }
    
    protected void removeListener(TwitterStreamListener listener) {
    	mStreamListeners.remove(listener);
    }
    
    /**
     * Changes the pull-to-refresh header only when the list exists and the field account equals
     * streamOwner. Labels are set directly, while the drawable and last-updated label are posted
     * to the UI thread, and only while an activity is attached because getResources needs it.
     */
    protected void setupP2RForStreaming(boolean streamActive, TwitterAccount streamOwner) {
    	if(streamActive) {
    		final UberPullToRefreshListView list = this.getPullToRefreshListView();
    		if(list != null && account.equals(streamOwner)) {
    			list.getLoadingLayoutProxy(true, false).setPullLabel("Streaming...");
				list.getLoadingLayoutProxy(true, false).setReleaseLabel("Streaming...");
				list.getLoadingLayoutProxy(true, false).setRefreshingLabel("Streaming...");
				list.disableLoadingLayoutAnimation(PullToRefreshBase.Mode.PULL_FROM_START);
				if(getActivity() != null) {
					final Resources r = getResources();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							list.getLoadingLayoutProxy(true, false).setLoadingDrawable(r.getDrawable(R.drawable.icon_streaming));
							list.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("New Tweets will appear instantly.");
						}
					});
				}
    		}
    	} else {
    		final UberPullToRefreshListView list = this.getPullToRefreshListView();
    		if(list != null && account.equals(streamOwner)) {
				// Labels come from the pull-to-refresh library's own strings, read through
				// CrashAvoidanceHelper.
				list.getLoadingLayoutProxy(true, false).setPullLabel(CrashAvoidanceHelper.getString(this, com.handmark.pulltorefresh.library.R.string.pull_to_refresh_pull_label));
				list.getLoadingLayoutProxy(true, false).setReleaseLabel(CrashAvoidanceHelper.getString(this, com.handmark.pulltorefresh.library.R.string.pull_to_refresh_release_label));
				list.getLoadingLayoutProxy(true, false).setRefreshingLabel(CrashAvoidanceHelper.getString(this, com.handmark.pulltorefresh.library.R.string.pull_to_refresh_refreshing_label));
				setStatusOfRefreshing(false);
				list.enableLoadingLayoutAnimation(PullToRefreshBase.Mode.PULL_FROM_START);
				if(getActivity() != null) {
					final Resources r = getResources();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
					    	list.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("");
							list.getLoadingLayoutProxy(true, false).setLoadingDrawable(r.getDrawable(com.handmark.pulltorefresh.library.R.drawable.default_ptr_flip));
						}
					});
				}
    		}
    	}
    }

    /**
     * Stop any update and reloading procedures if we are streaming Tweets for this account
     * @param isAppending whether we are reloading or appending tweets
     * @return true if we prevented reload/append
     */
	protected boolean handleStreamingCheck(boolean isAppending) {
		boolean handled = false;
		if(account == null) {
			UCLogger.e(TAG, "Account is null. This is abnormal, and no streamimng possible with null account.");
		} else {
			TwitterStream stream = streamPool.get(account.getAccountId());
			if(stream != null && stream.isStreamConnected() && !isAppending) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						getPullToRefreshListView().onRefreshComplete();
					}
				});
				handled = true;
			}
		}
		return handled;
	}
}
