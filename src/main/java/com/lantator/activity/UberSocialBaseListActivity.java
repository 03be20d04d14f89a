package com.lantator.activity;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.Tweet;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class UberSocialBaseListActivity extends UberSocialBaseActivity {
	static final String TAG = "UberSocialBaseListActivity";
	
	protected TweetAdapter listadapter;
	
	ListAdapter adapter;
	private ListView listView;
	
	/**
	 * The list view is found lazily and cached. If the lookup returns null, for example before
	 * setContentView, nothing is cached and the next call looks it up again.
	 */
	public ListView getListView() {
		if (listView != null) { 
			return listView;	
		} else {
			listView = (ListView)findViewById(android.R.id.list);
			return listView;
		}
	}
	
	public ListAdapter getListAdapter() {
		return adapter;
	}
	
	protected void setListAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		getListView().setAdapter(adapter);
	}
	
	public void setLoadMore(boolean loadmore){
		// No-op by default
	}

	
	/**
	 * Set the status that is the context of this Activity
	 * 
	 * First try to find the status in the list adapter. Otherwise load it
	 * from the cached API.
	 *
	 * @param tweetId id of the status
	 */
	public boolean setCurrentStatus(long tweetId) {
		boolean status = false;
		try{
    		//try to get the Tweet object from listadapter
			Iterator<Tweet> i = ((ArrayList<Tweet>)listadapter.getTweets()).iterator();
			while (i.hasNext()){
				Tweet s = i.next();
				if (s.id == tweetId){
					currentStatus = s;
					return true;
				}
			}
		}catch (Exception ex) {
			// Reached when the adapter lookup throws, for example when listadapter is null or
			// getTweets is not an ArrayList.
			try {
				currentStatus = application.getCachedApi().getTweet(tweetId);
				UCLogger.i(TAG,"Current Status:  " + tweetId +" msg: " + (currentStatus==null?"null":currentStatus.getText()));
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		// Not in the list adapter: load from the cached API
		try {
			// A status missing from the adapter is fetched here. The result is true only when a
			// non-null status came back; any exception leaves it false.
			currentStatus = application.getCachedApi().getTweet(tweetId);
			status = currentStatus != null;
		} catch (Exception e) {
		}

		return status;
	}

}
