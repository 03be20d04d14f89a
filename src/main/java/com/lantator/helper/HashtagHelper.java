/*
 * Collects every hashtag-like token from the text of a list of tweets, in tweet order, keeping
 * duplicates.
 */
package com.lantator.helper;

import com.lantator.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashtagHelper {
	
	 /**
	  * A tag runs from '#' up to the next space, period or comma, so "#foo,bar" yields "#foo".
	  * Other punctuation stays inside the tag.
	  */
	 public static final Pattern HASHTAG_MATCHER = Pattern.compile("(#[^ \\.,]*)");
	 
	 public static ArrayList<String> extractHashtagsFromTimeline(ArrayList<Tweet> tweetlist){
		 ArrayList<String> extractedHashtags = new ArrayList<String>();
		for(Tweet t:tweetlist){
			
			    final Matcher m = HASHTAG_MATCHER.matcher(t.getText());		
				while (m.find()) {
					// A bare "#" has length 1 and is dropped.
					if(m.group().trim().length() > 1)
					extractedHashtags.add(m.group());
				}
		}
		return extractedHashtags;
	 }
			
}
