package com.lantator.net.legacytasks;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.HashtagHelper;
import com.lantator.net.HttpTransport;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.ui.MyLinkify;
import com.lantator.ui.StringUrlSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Long tweets through tmi.me: post stores the whole text and answers with a tweet that fits
 * (JSON "id", "text"); a tmi.me/ID link is expanded from api/get/ID (JSON "text").
 */
public class TMIApi extends TweetShortenerAPI {

    private static final String API_URL = "http://tmi.me/api/";

    public static final Pattern TMI_API_PATTERN = Pattern.compile("\\b(https?://)?tmi\\.me/([a-zA-Z0-9]+)");

    /**
     * A failed call throws, so TweetShortenTask reports the error.
     */
    @Override
    public String post(TweetShortenerAPI task) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", task.account.getUsername());
        params.put("message", task.message);
        if (task.in_reply > 0) {
            params.put("in_reply", String.valueOf(task.in_reply));
        }
        if (task.in_reply_user != null) {
            params.put("in_reply_user", task.in_reply_user);
        }
        try {
            JSONObject json = new JSONObject(HttpTransport.httpPost(API_URL + "post", params, null, new HttpTransport.HttpReturnCode()));
            task.message_id = json.getString("id");
            task.message = json.getString("text");
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
        return task.message;
    }

    @Override
    public void set(String message_id, long tweet_id) {
    }

    /**
     * Returns the full text behind the first tmi.me link, or the argument when there is none or
     * the service can't be reached.
     */
    @Override
    public String get(String tmiLink) {
        try {
            Matcher m = TMI_API_PATTERN.matcher(tmiLink);
            if (m.find()) {
                return new JSONObject(HttpTransport.httpGetString(API_URL + "get/" + m.group(2), null, null)).getString("text");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmiLink;
    }

    public StringUrlSpan get(StringUrlSpan displayText) {
        if (displayText == null || TextUtils.isEmpty(displayText.toString())) {
            return displayText;
        }
        String expandedText = get(displayText.toString());
        if (TextUtils.isEmpty(expandedText) || expandedText.equals(displayText.toString())) {
            return displayText;
        }
        Spannable contents = new SpannableStringBuilder(expandedText);
        MyLinkify.addLinks(contents, TwitterApiPlus.USER_MATCHER, "");
        MyLinkify.addLinks(contents, HashtagHelper.HASHTAG_MATCHER, "");
        MyLinkify.addLinks(contents, MyLinkify.WEB_URL_PATTERN, "");
        return StringUrlSpan.fromSpannable(contents);
    }

    @Override
    public String getServiceName() {
        return "tmi.me";
    }
}
