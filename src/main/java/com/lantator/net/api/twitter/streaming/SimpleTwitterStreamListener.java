/*
 * Implements every TwitterStreamListener callback as an empty method, so a subclass overrides only
 * the events it cares about and ignores the rest. None of the defaults forward, store or log
 * anything.
 */
package com.lantator.net.api.twitter.streaming;

import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;

/**
 * Holds no state of its own.
 */
public class SimpleTwitterStreamListener implements TwitterStreamListener {
    @Override
    public void onDirectMessage(DirectMessage message) {
    }

    @Override
    public void onNewTweet(Tweet newTweet) {
    }

    @Override
    public void friendsList(long[] friends) {
    }

    @Override
    public void onUserStreamEvent(UserStreamEvent streamEvent) {
    }

    /**
     * TwitterStream reconnects by itself, so leaving this empty does not change reconnection.
     */
    @Override
    public void disconnect(int code, String streamName, String reason) {
    }

    @Override
    public void tweetDeleted(long tweetId, long userId) {
    }

    @Override
    public void scrubGeo(long userId, long upToTweetId) {
    }

    @Override
    public void limit(long undeliveredCount) {
    }

    @Override
    public void streamError(StreamError error) {
    }

    @Override
    public void streamingStopped(TwitterAccount streamOwner) {
    }

    @Override
    public void streamingStarted(TwitterAccount streamOwner) {
    }
}
