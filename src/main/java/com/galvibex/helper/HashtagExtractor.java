/*
 * Collects hashtag-like tokens from the text of each tweet into one flat list, in tweet order,
 * keeping duplicates.
 */
package com.galvibex.helper;

import com.galvibex.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashtagExtractor {

    /**
     * Matches a # followed by one or more characters other than space, period or comma; for
     * example "Go #sun, #sea." yields #sun and #sea.
     */
    public static final Pattern HASHTAG_PATTERN = Pattern.compile("(#[^ \\.,]+)");

    public static ArrayList<String> extractHashtags(ArrayList<Tweet> tweets) {
        ArrayList<String> hashtags = new ArrayList<String>();

        for (Tweet tweet : tweets) {
            final Matcher matcher = HASHTAG_PATTERN.matcher(tweet.getText());

            // Stops at the first match that is only "#" after trimming.
            while (matcher.find() && matcher.group().trim().length() > 1) {
                hashtags.add(matcher.group());
            }
        }

        return hashtags;
    }
}
