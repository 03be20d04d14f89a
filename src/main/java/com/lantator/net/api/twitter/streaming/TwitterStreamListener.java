package com.lantator.net.api.twitter.streaming;

import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;

/**
 * Listener for Twitter stream events.
 */
public interface TwitterStreamListener {

    /**
     * Called on the stream worker thread, like every callback here. The message already carries
     * the stream account's id.
     */
    void onDirectMessage(DirectMessage message);

    /**
     * New tweet.
     *
     * @param newTweet the new tweet
     */
    void onNewTweet(Tweet newTweet);

    /**
     * On user stream event.
     *
     * @param streamEvent the stream event
     */
    void onUserStreamEvent(UserStreamEvent streamEvent);

    /**
     * Initial friends list within connect message
     *
     * @param friendsList the new friends list
     */
    void friendsList(long[] friendsList);

    /**
     * Tells us that the stream connection is closing for some reason
     *
     * @param code       Disconnect code
     * @param streamName Name of stream
     * @param reason     Human-readable reason
     */
    void disconnect(int code, String streamName, String reason);

    /**
     * Tweet deleted.
     *
     * @param tweetId the tweet id
     */
    void tweetDeleted(long tweetId, long userId);

    /**
     * Scrub geo.
     *
     * @param userId     the user id
     * @param upToTweetId the up to tweet id
     */
    void scrubGeo(long userId, long upToTweetId);

    /**
     * Limit
     *
     * @param undeliveredCount the undelivered count
     */
    void limit(long undeliveredCount);

    /**
     * Called on the worker thread once the stream opens, before any message. streamingStopped
     * follows when readStream returns, whatever ended the reading.
     */
    void streamingStarted(TwitterAccount streamOwner);

    void streamingStopped(TwitterAccount streamOwner);

    /**
     * Stream error.
     *
     * @param error the error
     */
    void streamError(StreamError error);


}
