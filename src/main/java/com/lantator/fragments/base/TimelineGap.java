/*
 * Timeline entry with empty text and no URL spans, carrying an account id, a loading flag and a
 * tag string; the constructor stores its message argument as the tag. Only accountId is appended
 * to the superclass's parcel data, so the Parcel constructor must read it back at that same point.
 */
package com.lantator.fragments.base;

import android.os.Parcel;

import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.ui.StringUrlSpan;

/**
 * The loading flag starts false and is changed only through setLoading.
 */
public class TimelineGap extends CommunicationEntity{
	private long accountId;
	private boolean isLoading = false;
	private String tag;

	public TimelineGap(long id, String message, long sentDate, long accountId) {
		super(id, sentDate, new StringUrlSpan("", null));
		this.accountId = accountId;
		this.tag = message;
	}

	public TimelineGap(Parcel source) {
		super(source);
		accountId = source.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(accountId);
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

}
