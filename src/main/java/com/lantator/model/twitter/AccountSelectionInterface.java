/*
 * Callback contract that decides whether an account counts as active for a given list.
 */
package com.lantator.model.twitter;

public interface AccountSelectionInterface {
	public boolean is_active(TwitterAccount account, TwitterList list);
}
