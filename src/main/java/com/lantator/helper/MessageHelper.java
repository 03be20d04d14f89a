/*
 * Reads the creation time of a timeline item. A Tweet uses its createdAt field, a TimelineGap uses
 * CommunicationEntity's createdAt field, and anything else is cast to DirectMessage, so other
 * types throw ClassCastException.
 */
package com.lantator.helper;

import com.lantator.fragments.base.TimelineGap;
import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.Tweet;

public class MessageHelper {

	public static long getCreatedAtTimeStamp(Object directMessageOrTweet) {
		return directMessageOrTweet instanceof Tweet ? ((Tweet) directMessageOrTweet).createdAt :
		directMessageOrTweet instanceof TimelineGap ? ((CommunicationEntity) directMessageOrTweet).createdAt :
				((DirectMessage) directMessageOrTweet).getCreatedAt();
	}

}
