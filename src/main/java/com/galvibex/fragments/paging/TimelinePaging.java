/*
 * Holds the results of one paging round of a combined timeline: direct messages, tweets and
 * mentions, each wrapped in an AsyncResult. The filtered setters can narrow each list with a
 * MentionFilter to inner-circle senders, and the DM and tweet setters also record the id of the
 * last fetched item as the paging cursor. getCombinedList joins the three lists without sorting,
 * and the hasXData methods report whether any successful, non-empty list is present. MentionFilter
 * keeps items whose sender is in its user list or that are flagged inner circle, and it marks some
 * kept tweets as mentions.
 */
package com.galvibex.fragments.paging;

import com.galvibex.fragments.uberbarfragments.HomeTimelineFragment;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.User;
import com.solronex.async.AsyncResult;

import java.util.ArrayList;
import java.util.List;

public class TimelinePaging {

    private AsyncResult<List<DirectMessage>> dmResult;
    private AsyncResult<List<Tweet>> tweetResult;
    private AsyncResult<List<Tweet>> mentionResult;
    private long tweetMaxId;
    private long dmMaxId;
    private MentionFilter filter;

    private HomeTimelineFragment.AccountChangedType accountChange = HomeTimelineFragment.AccountChangedType.NONE;

    /**
     * Without a filter, the filtered setters store their input unchanged.
     */
    public TimelinePaging() {
    }

    /**
     * Creates a new timeline paging with given mention filter. The mention filter is used in {@link #setDmResultFiltered(AsyncResult, boolean)}
     * {@link #setTweetResultFiltered(AsyncResult, boolean)} and {@link #setMentionResultFiltered(AsyncResult, boolean)}
     */
    public TimelinePaging(MentionFilter filter) {
        this.filter = filter;
    }

    public AsyncResult<List<DirectMessage>> getDmResult() {
        return dmResult;
    }

    public void setDmResult(AsyncResult<List<DirectMessage>> dmResult) {
        this.dmResult = dmResult;
    }

    public void setDmResultFiltered(AsyncResult<List<DirectMessage>> dmResultParam, boolean filterCircle) {
        // Filtering happens only when the flag is set and a filter was supplied; otherwise the
        // result is stored as given.
        if (filterCircle && filter != null) {
            this.dmResult = filter.filterDms(dmResultParam);
        } else {
            this.dmResult = dmResultParam;
        }
        // The cursor comes from the unfiltered list, so it still advances when the filter drops
        // items. Example: fetched ids [50, 40, 30] with only 50 kept gives dmMaxId 30. An empty
        // list leaves the previous value, and a null value would throw here.
        List<DirectMessage> dms = dmResultParam.value;
        int size = dms.size();
        if (size > 0) {
            dmMaxId = dms.get(size - 1).id;
        }
    }

    public AsyncResult<List<Tweet>> getTweetResult() {
        return tweetResult;
    }

    public void setTweetResult(AsyncResult<List<Tweet>> tweetResult) {
        this.tweetResult = tweetResult;
    }

    public void setTweetResultFiltered(AsyncResult<List<Tweet>> tweetResultParam, boolean filterCircle) {
        if (filterCircle && filter != null) {
            this.tweetResult = filter.filterTweets(tweetResultParam);
        } else {
            this.tweetResult = tweetResultParam;
        }
        // Same cursor rule as for DMs: the id of the last unfiltered tweet, left unchanged when
        // the list is empty.
        List<Tweet> tweets = tweetResultParam.value;
        int size = tweets.size();
        if (size > 0) {
            tweetMaxId = tweets.get(size - 1).id;
        }
    }

    public AsyncResult<List<Tweet>> getMentionResult() {
        return mentionResult;
    }

    /**
     * Mentions update no cursor; only DMs and tweets track a max id.
     */
    public void setMentionResultFiltered(AsyncResult<List<Tweet>> mentionResultParam, boolean filterCircle) {
        if (filterCircle && filter != null) {
            this.mentionResult = filter.filterMentions(mentionResultParam);
        } else {
            this.mentionResult = mentionResultParam;
        }
    }

    public List<CommunicationEntity> getCombinedList() {
        // The caller must check that both the DM and tweet results succeeded before calling; a
        // mention result that did not succeed is simply left out.
        if (!getDmResult().isSuccess() || !getTweetResult().isSuccess()) {
            throw new IllegalStateException("Check for success first");
        }
        List<DirectMessage> dms = getDmResult().value;
        List<Tweet> tweets = getTweetResult().value;
        // The order is DMs, then tweets, then mentions, with no sorting. Example: 2 DMs, 3 tweets
        // and 1 mention give 6 entries. The initial capacity counts only DMs and tweets, and the
        // list grows for the mentions.
        List<CommunicationEntity> combined = new ArrayList<CommunicationEntity>(dms.size() + tweets.size());
        combined.addAll(dms);
        combined.addAll(tweets);
        if (getMentionResult().isSuccess()) {
            combined.addAll(getMentionResult().value);
        }
        return combined;
    }

    public long getTweetMaxId() {
        return tweetMaxId;
    }

    public long getDmMaxId() {
        return dmMaxId;
    }

    public boolean hasAnyData() {
        boolean hasTweetData = hasTweetData();
        boolean hasDmData = hasDmData();
        // Mention data is checked inline with the same rules as hasDmData and hasTweetData; any
        // one non-empty successful list is enough.
        boolean hasMentionData = mentionResult != null && mentionResult.isSuccess() && !mentionResult.value.isEmpty();
        return hasTweetData || hasDmData || hasMentionData;
    }

    public boolean hasDmData() {
        return dmResult != null && dmResult.isSuccess() && !dmResult.value.isEmpty();
    }

    public boolean hasTweetData() {
        return tweetResult != null && tweetResult.isSuccess() && !tweetResult.value.isEmpty();
    }

    public static class MentionFilter {

        private List<User> circleUsers;
        private List<Long> circleIds;

        public MentionFilter(List<User> circleUsers, List<Long> circleIds) {
            this.circleUsers = circleUsers;
            this.circleIds = circleIds;
        }

        public AsyncResult<List<DirectMessage>> filterDms(AsyncResult<List<DirectMessage>> dmResultParam) {
            List<DirectMessage> dms = dmResultParam.value;
            List<DirectMessage> filteredDms = new ArrayList<DirectMessage>();
            for (DirectMessage dm : dms) {
                // A DM is kept if it is flagged inner circle or its sender is in circleUsers. DMs
                // are not marked as mentions.
                if (dm.isInnerCircle() || isInCircle(dm.getSender_id())) {
                    filteredDms.add(dm);
                }
            }
            // The original result and the filtered list go into a new AsyncResult, so the stored
            // result holds only the kept items.
            return new AsyncResult<List<DirectMessage>>(dmResultParam, filteredDms);
        }

        public AsyncResult<List<Tweet>> filterTweets(AsyncResult<List<Tweet>> tweetResultParam) {
            List<Tweet> tweets = tweetResultParam.value;
            List<Tweet> filteredTweets = new ArrayList<Tweet>();
            // A null tweet list is allowed and gives an empty filtered list. A sender in the
            // circle marks the Tweet object itself as a mention, while a tweet that is only
            // flagged inner circle is kept unmarked.
            if (tweets != null) {
                for (Tweet t : tweets) {
                    if (isInCircle(t.getSender_id())) {
                        t.isMention = true;
                        filteredTweets.add(t);
                    } else if (t.isInnerCircle()) {
                        filteredTweets.add(t);
                    }
                }
            }
            return new AsyncResult<List<Tweet>>(tweetResultParam, filteredTweets);
        }

        public AsyncResult<List<Tweet>> filterMentions(AsyncResult<List<Tweet>> mentionResultParam) {
            List<Tweet> mentions = mentionResultParam.value;
            List<Tweet> filteredMentions = new ArrayList<Tweet>();
            for (Tweet t : mentions) {
                // Unlike tweets, every kept mention is marked, whichever of the two conditions
                // matched.
                if (t.isInnerCircle() || isInCircle(t.getSender_id())) {
                    t.isMention = true;
                    filteredMentions.add(t);
                }
            }
            return new AsyncResult<List<Tweet>>(mentionResultParam, filteredMentions);
        }

        /**
         * A linear scan of circleUsers by id; a null list counts as nobody being in the circle.
         */
        private boolean isInCircle(long sender_id) {
            if (circleUsers != null) {
                for (User u : circleUsers) {
                    if (u.id == sender_id) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
