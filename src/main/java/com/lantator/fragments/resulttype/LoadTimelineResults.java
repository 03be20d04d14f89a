/*
 * Collects the outcome of one timeline load: direct messages, tweets and mentions, each wrapped in
 * a LoadMoreResult and optionally passed through an InnerCircleFilter before it is stored. The
 * two-argument setters for direct messages and tweets also record the id of the last list element,
 * which callers read back through getLastDMId and getLastTweetId. getMergedResult joins direct
 * messages, tweets and, when successful, mentions into one CommunicationEntity list. It needs all
 * three results set, and the first two successful, before it is called. existResult and the
 * isXNotEmpty checks accept results that are unset or failed and count them as empty.
 */
package com.lantator.fragments.resulttype;

import com.lantator.async.LoadMoreResult;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.uberbarfragments.HomeTimelineFragment;
import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the results of a timeline load (direct messages, tweets, mentions)
 */
public class LoadTimelineResults {
    /**
     * Stays NONE until setAccountChangedType is called.
     */
    private HomeTimelineFragment.AccountChangedType accountChangedType = HomeTimelineFragment.AccountChangedType.NONE;
    private LoadMoreResult<List<DirectMessage>> directMessages;
    private LoadMoreResult<List<Tweet>> tweets;
    private LoadMoreResult<List<Tweet>> mentions;
    /**
     * Null when the no-argument constructor is used; the applyFilter flags then have no effect and
     * results are stored unchanged.
     */
    private InnerCircleFilter filter;
    /**
     * Stays 0 until a non-empty tweet list goes through the two-argument setTweets or
     * setLastTweetId is called.
     */
    private long lastTweetId;
    private long lastDMId;

    public LoadTimelineResults() {
    }

    public LoadTimelineResults(InnerCircleFilter filter) {
        this.filter = filter;
    }

    public LoadMoreResult<List<DirectMessage>> getDirectMessages() {
        return directMessages;
    }

    public void setDirectMessages(LoadMoreResult<List<DirectMessage>> directMessages) {
        this.directMessages = directMessages;
    }

    /**
     * Filters only when applyFilter is true and a filter exists. It then takes the id of the last
     * element of the result list that was passed in; ids [5, 9, 12] give lastDMId 12, and an empty
     * list leaves the previous value. Both the argument and its result list are dereferenced, so
     * neither may be null.
     */
    public void setDirectMessages(LoadMoreResult<List<DirectMessage>> directMessages, boolean applyFilter) {
        if (applyFilter && filter != null) {
            this.directMessages = filter.filterDM(directMessages);
        } else {
            this.directMessages = directMessages;
        }
        List<DirectMessage> dms = directMessages.result;
        int count = dms.size();
        if (count > 0) {
            lastDMId = dms.get(count - 1).id;
        }
    }

    public LoadMoreResult<List<Tweet>> getTweets() {
        return tweets;
    }

    /**
     * Stores the result without filtering and leaves lastTweetId untouched.
     */
    public void setTweets(LoadMoreResult<List<Tweet>> tweets) {
        this.tweets = tweets;
    }

    /**
     * Follows the same pattern as setDirectMessages. For example, tweets with ids [30, 21] set
     * lastTweetId to 21, while an empty list keeps the old value.
     */
    public void setTweets(LoadMoreResult<List<Tweet>> tweets, boolean applyFilter) {
        if (applyFilter && filter != null) {
            this.tweets = filter.filterTweets(tweets);
        } else {
            this.tweets = tweets;
        }
        List<Tweet> tws = tweets.result;
        int count = tws.size();
        if (count > 0) {
            lastTweetId = tws.get(count - 1).id;
        }
    }

    public LoadMoreResult<List<Tweet>> getMentions() {
        return mentions;
    }

    /**
     * Unlike the other two-argument setters, this records no last id.
     */
    public void setMentions(LoadMoreResult<List<Tweet>> mentions, boolean applyFilter) {
        if (applyFilter && filter != null) {
            this.mentions = filter.filterMentions(mentions);
        } else {
            this.mentions = mentions;
        }
    }

    /**
     * isSuccess is called on all three results without null checks, so mentions must be set as
     * well. The order is direct messages, then tweets, then mentions, with no sorting or
     * de-duplication. The initial capacity covers only direct messages plus tweets, so mentions
     * may grow the list.
     */
    public List<CommunicationEntity> getMergedResult() {
        if (!getDirectMessages().isSuccess() || !getTweets().isSuccess()) {
            throw new IllegalStateException("Check for success first");
        }
        List<DirectMessage> dms = getDirectMessages().result;
        List<Tweet> twts = getTweets().result;
        List<CommunicationEntity> retVal = new ArrayList<CommunicationEntity>(dms.size() + twts.size());
        retVal.addAll(dms);
        retVal.addAll(twts);
        if (getMentions().isSuccess()) {
            List<Tweet> mentions = getMentions().result;
            retVal.addAll(mentions);
        }
        return retVal;
    }

    public void setAccountChangedType(HomeTimelineFragment.AccountChangedType accountChangedType) {
        this.accountChangedType = accountChangedType;
    }

    public HomeTimelineFragment.AccountChangedType getAccountChangedType() {
        return accountChangedType;
    }

    public long getLastTweetId() {
        return lastTweetId;
    }

    public void setLastTweetId(long lastTweetId) {
        this.lastTweetId = lastTweetId;
    }

    public long getLastDMId() {
        return lastDMId;
    }

    public void setLastDMId(long lastDMId) {
        this.lastDMId = lastDMId;
    }

    /**
     * Checks exist result
     *
     * @return True if there is any result (Direct, tweets, mentions) false otherwise
     */
    public boolean existResult() {
        boolean tweetsResult = isTweetsNotEmpty();
        boolean dmResult = isDirectMessagesNotEmpty();
        // Each part is checked for null, then success, then emptiness, so an unset or failed part
        // counts as having no result.
        boolean mentionsResult = (mentions != null && mentions.isSuccess() && !mentions.result.isEmpty());
        return (tweetsResult || dmResult || mentionsResult);
    }

    public boolean isDirectMessagesNotEmpty() {
        return directMessages != null && directMessages.isSuccess() && !directMessages.result.isEmpty();
    }

    public boolean isTweetsNotEmpty() {
        return tweets != null && tweets.isSuccess() && !tweets.result.isEmpty();
    }

    /**
     * Inner circle filter. Filter out results containing users outside current users inner circle.
     */
    public static class InnerCircleFilter {
        /**
         * Members of the inner circle. When null, no sender counts as being in the circle.
         */
        private List<User> users;
        private TwitterApiPlus twitterApiPlus;
        /**
         * Ids of the current accounts. Items addressed to any of them are kept.
         */
        private List<Long> currentUserIds;

        public InnerCircleFilter(List<User> users, List<Long> userIds) {
            this.users = users;
            this.currentUserIds = userIds;
        }

        /**
         * Keeps a message when it is flagged as inner circle, its sender is in users, or its
         * recipient is one of currentUserIds. Returns a new LoadMoreResult built from the original
         * result and the kept messages. The incoming list must be non-null because it is iterated
         * without a guard.
         */
        public LoadMoreResult<List<DirectMessage>> filterDM(LoadMoreResult<List<DirectMessage>> result) {

            List<DirectMessage> dmList = result.result;
            List<DirectMessage> newDMList = new ArrayList<>();
            for (DirectMessage dm : dmList) {
                if (dm.isInnerCircle() || isUserInCircle(dm.getSender_id()) || currentUserIds.contains(dm.recipient_id)) {
                    newDMList.add(dm);
                }
            }
            return new LoadMoreResult(result, newDMList);
        }

        /**
         * A null tweet list gives an empty filtered list. Tweets kept by the sender or reply rule
         * get isMention set to true, and this changes the shared Tweet objects. Tweets kept only
         * because isInnerCircle is true keep their flag as it was. For example, a reply to a
         * current user id is kept and marked, but an inner-circle tweet from an outsider is kept
         * unmarked.
         */
        public LoadMoreResult<List<Tweet>> filterTweets(LoadMoreResult<List<Tweet>> result) {
            List<Tweet> tweetsList = result.result;
            List<Tweet> newTweetsList = new ArrayList<>();
            if (tweetsList != null) {
                for (Tweet tweet : tweetsList) {
                    if (isUserInCircle(tweet.getSender_id()) || currentUserIds.contains(tweet.in_reply_to_user_id)) {
                        tweet.isMention = true;
                        newTweetsList.add(tweet);
                    } else if (tweet.isInnerCircle()) {
                        newTweetsList.add(tweet);
                    }
                }
            }
            return new LoadMoreResult(result, newTweetsList);
        }

        /**
         * Checks all three conditions in one test, and every kept tweet is marked as a mention.
         * The list must be non-null.
         */
        public LoadMoreResult<List<Tweet>> filterMentions(LoadMoreResult<List<Tweet>> result) {
            List<Tweet> tweetsList = result.result;
            List<Tweet> newTweetsList = new ArrayList<>();
            for (Tweet tweet : tweetsList) {
                if (tweet.isInnerCircle() || isUserInCircle(tweet.getSender_id()) || currentUserIds.contains(tweet.in_reply_to_user_id)) {
                    tweet.isMention = true;
                    newTweetsList.add(tweet);
                }
            }
            return new LoadMoreResult(result, newTweetsList);
        }

        /**
         * Scans users linearly and compares ids, so filtering costs roughly items multiplied by
         * circle size.
         */
        private boolean isUserInCircle(long userId) {
            boolean inCircle = false;
            if (users != null) {
                for (User user : users) {
                    if (user.id == userId) {
                        inCircle = true;
                        break;
                    }
                }
            }
            return inCircle;
        }
    }
}
