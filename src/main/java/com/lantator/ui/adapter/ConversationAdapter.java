/*
 * Extends TweetAdapter for conversation threads. It always starts from an empty tweet list and
 * adds a canLoadMore flag that is kept through its getter and setter.
 */
package com.lantator.ui.adapter;

import android.app.Activity;

import com.lantator.model.twitter.Tweet;

import java.util.ArrayList;

public class ConversationAdapter extends TweetAdapter {
    final static String TAG = "ConversationAdapter";

    private boolean canLoadMore;
    
    boolean isFillBuffer = false;

    public ConversationAdapter(final Activity activity, final Tweet tweet,
            boolean showImages) {
        // The tweet argument is not passed to the superclass; the list always starts empty.
        super(activity, new ArrayList<Tweet>(), showImages);
    }

    public boolean isCanLoadMore() {
        return canLoadMore;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }
}
