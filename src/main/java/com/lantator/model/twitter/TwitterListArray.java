/*
 * Collects TwitterList entries and adds two linear-scan lookups. getByUri returns the first entry
 * whose getUri matches exactly, or null. is_active needs both the same account id and an equal
 * owner and name.
 */
package com.lantator.model.twitter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TwitterListArray extends ArrayList<TwitterList> implements AccountSelectionInterface {

	private static final long serialVersionUID = 1L;
	static final String TAG = "TwitterListArray";
	
	public TwitterList getByUri(String listUri) {
		Iterator<TwitterList> iter = iterator();
		while (iter.hasNext()) {
			TwitterList list = iter.next();
			if (list.getUri().equals(listUri)) {
				return list;
			}
		}	
		return null;
	}
	
	public TwitterListArray() {
		super();
	}
	
	public TwitterListArray(List<TwitterList> array) {
		super(array);
	}
	
	public boolean is_active(TwitterAccount account, TwitterList list) {
		Iterator<TwitterList> iterator = iterator();
		while (iterator.hasNext()) {
			TwitterList searchList = iterator.next();
			// Checking the account id is needed because equals ignores the account.
			if (account.getAccountId() == searchList.getAccountId() && searchList.equals(list)) {
				return true;
			}
		}
		return false;
	}
}
