/*
 * Holds a paging position for a named timeline of one account as a pair of ids and a pair of
 * timestamps, labelled next and previous.
 */
package com.solronex.model;

public class TimelineCursor {
	/**
	 * Keys in the same order as the constructor's parameters: timeline and account id first, then
	 * next id, previous id, previous timestamp and next timestamp.
	 */
	public static final String[] FIELD_NAMES = {"timeline", "account_id", "next_id", "prev_id", "prev_timestamp", "next_timestamp"};

    private long prevId;
    private long nextId;
    private long nextTimestamp;
    private long prevTimestamp;
    private String timeline;
    private long accountId;

    /**
     * Only prevId, nextTimestamp and timeline have setters; the other three fields keep the values
     * given here.
     */
    public TimelineCursor(String timeline, long accountId, long nextId, long prevId, long prevTimestamp, long nextTimestamp) {
        this.prevId = prevId;
        this.nextId = nextId;
        this.nextTimestamp = nextTimestamp;
        this.prevTimestamp = prevTimestamp;
        this.timeline = timeline;
        this.accountId = accountId;
    }

    public long getPrevId() {
        return prevId;
    }

    public void setPrevId(long prevId) {
        this.prevId = prevId;
    }

    public long getNextId() {
        return nextId;
    }

    public long getNextTimestamp() {
        return nextTimestamp;
    }

    public void setNextTimestamp(long nextTimestamp) {
        this.nextTimestamp = nextTimestamp;
    }

    public long getPrevTimestamp() {
        return prevTimestamp;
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
}
