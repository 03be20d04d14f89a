/*
 * Parcelable snapshot of a timeline position: timeline name, account id, message id, timestamp and
 * a y offset. writeToParcel and the Parcel constructor use the same order (timeline, accountId,
 * timestamp, messageId, yPos), and any new field must be added at the same place in both. CREATOR
 * rebuilds instances through the Parcel constructor.
 */
package com.lantator.fragments.base;

import android.os.Parcel;
import android.os.Parcelable;

public class TimelineState implements Parcelable {

	private String timeline;
	private long accountId;
	private long messageId;
	private long timestamp;
	private int yPos;
	
	public static final String TIMELINE = "timeline";
	public static final String ACCOUNT_ID = "account_id";
	public static final String MESSAGE_ID = "message_id";
	public static final String TIMESTAMP = "timestamp";
	public static final String YPOS = "yPos";
	/**
	 * Column names for these fields, listing the message id before the timestamp, unlike the
	 * constructor arguments.
	 */
	public static final String[] TIMELINE_POS_PROJECTION = new String[]{TIMELINE, ACCOUNT_ID, MESSAGE_ID, TIMESTAMP, YPOS};
	
	public TimelineState(Parcel source){
		timeline = source.readString();
		accountId = source.readLong();
		timestamp = source.readLong();
		messageId = source.readLong();
		yPos = source.readInt();
	}
	
	/**
	 * The timestamp comes before messageId here; swapping two long arguments compiles silently but
	 * stores the values in the wrong fields.
	 */
	public TimelineState(String timeline, long accountId, long timestamp, long messageId, int yPos) {
		this.timeline = timeline;
		this.accountId = accountId;
		this.timestamp = timestamp;
		this.messageId = messageId;
		this.yPos = yPos;
	}
	public long getAccountId() {
		return accountId;
	}
	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public long getMessageId() {
		return messageId;
	}
	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}
	public int getyPos() {
		return yPos;
	}
	public void setyPos(int yPos) {
		this.yPos = yPos;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(timeline);
		dest.writeLong(accountId);
		dest.writeLong(timestamp);
		dest.writeLong(messageId);
		dest.writeInt(yPos);
	}

	public static final Parcelable.Creator<TimelineState> CREATOR = new Parcelable.Creator<TimelineState>() {

		@Override
		public TimelineState createFromParcel(Parcel source) {
			return new TimelineState(source);
		}

		@Override
		public TimelineState[] newArray(int size) {
			return new TimelineState[size];
		}

	};
}
