package com.lantator.model;

/**
 * A row of table "gaps": a stretch of a timeline that was not loaded. next is the newer side of
 * the gap, prev the older one.
 */
public class Gap {

	private String timeline;
	private long accountId;
	private long nextId;
	private long prevId;
	private long nextTimestamp;
	private long prevTimestamp;

	public static final String TIMELINE = "timeline";
	public static final String ACCOUNT_ID = "account_id";
	public static final String PREV_ID = "prev_id";
	public static final String NEXT_ID = "next_id";
	public static final String PREV_TIMESTAMP = "prev_timestamp";
	public static final String NEXT_TIMESTAMP = "next_timestamp";
	public static final String[] GAP_PROJECTION = new String[]{TIMELINE, ACCOUNT_ID, PREV_ID, NEXT_ID, PREV_TIMESTAMP, NEXT_TIMESTAMP};

	public Gap(String timeline, long accountId, long nextId, long prevId, long nextTimestamp, long prevTimestamp) {
		this.timeline = timeline;
		this.accountId = accountId;
		this.nextId = nextId;
		this.prevId = prevId;
		this.nextTimestamp = nextTimestamp;
		this.prevTimestamp = prevTimestamp;
	}
	public String getTimeline() {
		return timeline;
	}
	public void setTimeline(String timeline) {
		this.timeline = timeline;
	}
	public long getAccountId() {
		return accountId;
	}
	public long getNextId() {
		return nextId;
	}
	public long getPrevId() {
		return prevId;
	}
	public void setPrevId(long prevId) {
		this.prevId = prevId;
	}
	public long getNextTimestamp() {
		return nextTimestamp;
	}
	public long getPrevTimestamp() {
		return prevTimestamp;
	}
	public void setPrevTimestamp(long prevTimestamp) {
		this.prevTimestamp = prevTimestamp;
	}
}
