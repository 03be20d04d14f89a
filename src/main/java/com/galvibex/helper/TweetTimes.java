/*
 * Reads a timeline row's creation time by its runtime type; any row that is neither a Tweet nor a
 * TimelineGap is cast to DirectMessage.
 */
package com.galvibex.helper;

import com.galvibex.model.TimelineGap;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;

public class TweetTimes {
	/**
	 * Returns the creation time of a timeline row.
	 */
	public static long getTimestamp(Object row) {
		if (row instanceof Tweet) {
			return ((Tweet) row).createdAt;
		} else if (row instanceof TimelineGap) {
			return ((CommunicationEntity) row).createdAt;
		} else {
			return ((DirectMessage) row).getCreatedAt();
		}
	}
}
