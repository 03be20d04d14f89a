/*
 * An ArrayList of TwitterList that adds two lookups: one by list uri, and one by account together
 * with list identity.
 */
package com.galvibex.model.twitter;

import java.util.ArrayList;
import java.util.List;

public class TwitterListArray extends ArrayList<TwitterList> implements AccountSelectionInterface{

	private static final long serialVersionUID = 1L;
	
	static final String TAG="TwitterListArray";
    public TwitterListArray() {
    }
    public TwitterListArray(List<TwitterList>lists){
    	super(lists);
    }
	/**
	 * Scans in order and returns the first list whose "/owner/name" uri matches, or null when none
	 * does.
	 */
	public TwitterList getByUri(String uri) {
		for (TwitterList twitterList : this) {
			if(twitterList.getUri().equals(uri))
				return twitterList;
		}
		return null;
	}
	
	/**
	 * True only if some entry has the given account id and matches the list by owner and name.
	 */
	public boolean is_active(TwitterAccount account,TwitterList list){
		for (TwitterList twitterList : this) {
			if(account.getAccountId() == twitterList.getAccountId() &&
			   twitterList.equals(list)){
				return true;
			}
		}
		return false;
	}
}
