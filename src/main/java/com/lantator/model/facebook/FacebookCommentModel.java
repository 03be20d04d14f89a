/*
 * Holds one Facebook comment (id, author id and name, text, creation time) so that Android can
 * pass it between components as a Parcelable. Setters return this so calls can be chained. The
 * creation time is kept as epoch milliseconds. It can also be set from a timestamp string, which
 * FacebookNewsModel.stringToDate parses. writeToParcel and readFromParcel must keep the same field
 * order.
 */
package com.lantator.model.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class FacebookCommentModel implements Parcelable {
	private String id;
	private String fromId;
	private String fromName;
	private String message;
	private long createdTime;
	
	public FacebookCommentModel(){
		
	}
	
	public FacebookCommentModel(Parcel in)
	{
		super();
		readFromParcel(in);
	}
	
	public String getId() {
		return id;
	}

	public FacebookCommentModel setId(String id) {
		this.id = id;
		return this;
	}

	public String getFromId() {
		return fromId;
	}

	public FacebookCommentModel setFromId(String fromId) {
		this.fromId = fromId;
		return this;
	}

	public String getFromName() {
		return fromName;
	}

	public FacebookCommentModel setFromName(String fromName) {
		this.fromName = fromName;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public FacebookCommentModel setMessage(String message) {
		this.message = message;
		return this;
	}
	
	/**
	 * Returns a new Date on each call, so changing it leaves the stored time alone.
	 */
	public Date getCreatedTime() {
		return new Date(this.createdTime);
	}

	public FacebookCommentModel setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
		return this;
	}
	
	/**
	 * stringToDate returns null for text it cannot parse, so a malformed string makes getTime
	 * throw NullPointerException.
	 */
	public FacebookCommentModel setCreatedTime(String createdTime) {
		this.createdTime = FacebookNewsModel.stringToDate(createdTime).getTime();
		return this;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(fromId);
		dest.writeString(fromName);
		dest.writeString(message);
		dest.writeLong(createdTime);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so a new field has to be
	 * added to both methods.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readString();
		fromId = in.readString();
		fromName = in.readString();
		message = in.readString();
		createdTime = in.readLong();
	}

	public static final Parcelable.Creator<FacebookCommentModel> CREATOR = new Parcelable.Creator<FacebookCommentModel>() 
	{
		public FacebookCommentModel[] newArray(int size) {
			return new FacebookCommentModel[size];
		}
		
		public FacebookCommentModel createFromParcel(Parcel in) {
			return new FacebookCommentModel(in);
		}
	};
}
