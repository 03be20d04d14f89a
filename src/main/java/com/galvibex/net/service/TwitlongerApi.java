/*
 * Posts text that is too long for a tweet to the Twitlonger service over HTTP. It sends an API-key
 * header plus the account's Twitter auth headers. shorten replaces the shortener's text with the
 * short content the service returns and stores the post id. deletePost later sends the published
 * tweet id to that post with a PUT. expandUrl and expandSpan turn a Twitlonger link back into the
 * post's full content.
 */
package com.galvibex.net.service;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.HashtagExtractor;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.ui.StringUrlSpan;
import com.solronex.helper.LogHelper;
import com.solronex.net.HttpTransport;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.ui.LinkifyHelper;
import com.lantator.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TwitlongerApi extends UrlShortener2 {

    public static final Pattern urlPattern = Pattern.compile("\\b(http://)?(tl\\.gd|www.twitlonger.com/show)/([a-zA-Z0-9_]+)");
    public static final Pattern showUrlPattern = Pattern.compile("http://www.twitlonger.com/show/([A-Za-z0-9]+)");

    private String[] continuationSuffixes = new String[] { " ... ", " (cont) ", "... " };

    /**
     * Changes the shortener itself: its text becomes the returned content and resultId becomes the
     * post id. A reply id above 0 and a non-null reply user add reply fields. Any failure returns
     * null.
     */
    @Override
    public String shorten(UrlShortener2 shortener) {

        String url = null;

        Map<String, String> authHeaders = UberSocialApplication.getInstance().getTwitterDao().getTwitterApi().getAuthHeaders(shortener.account);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-API-KEY", "YOUR_TWITLONGER_API_KEY");
        headers.putAll(authHeaders);

        Map<String, String> params = new HashMap<String, String>();
        params.put("content", shortener.text);

        if (shortener.inReplyId > 0l) {
            params.put("reply_to_id", String.valueOf(shortener.inReplyId));
        }
        if (shortener.inReplyUser != null) {
            params.put("reply_to_screen_name", shortener.inReplyUser);
        }

        HttpTransport.ResponseStatus responseStatus = new HttpTransport.ResponseStatus();
        String response;
        try {
            response = HttpTransport.postForm("https://api.twitlonger.com/2/posts", params, headers, responseStatus);
            applyResponse(response, shortener);
            // Reached only if the post and applyResponse both succeeded, so a non-null result
            // always means the shortener was updated.
            url = shortener.text;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /*
     * Sends the id of the published tweet to the given Twitlonger post.
     */
    public void deletePost(String postID, long tweetID, TwitterAccount account) {

        // The PUT response is ignored and failures are only printed, so callers cannot tell
        // whether it worked.
        Map<String, String> authHeaders = UberSocialApplication.getInstance().getTwitterDao().getTwitterApi().getAuthHeaders(account);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-API-KEY", "YOUR_TWITLONGER_API_KEY");
        headers.putAll(authHeaders);

        Map<String, String> params = new HashMap<String, String>();
        params.put("twitter_status_id", String.valueOf(tweetID));

        HttpTransport.ResponseStatus responseStatus = new HttpTransport.ResponseStatus();
        try {
            HttpTransport.put("https://api.twitlonger.com/2/posts/" + postID, params, headers, responseStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first link anywhere in the string and returns that post's content field, not a
     * URL. On no match or any failure the input comes back unchanged.
     */
    public String expandUrl(String url) {
        try {
            Matcher matcher = urlPattern.matcher(url);
            if (matcher.find()) {
                String id = matcher.group(3);

                Map<String, String> httpHeaders = new HashMap<String, String>();
                httpHeaders.put("X-API-KEY", "YOUR_TWITLONGER_API_KEY");
                String rawContent = HttpTransport.get("http://api.twitlonger.com/2/posts/" + id, httpHeaders, null);

                url = extractContent(rawContent);
            }
        } catch (Exception e) {
            // keep the original url on failure
        }
        return url;
    }

    /**
     * JSON errors are wrapped in TwitterException so that shorten's catch returns null.
     */
    private static void applyResponse(String response, UrlShortener2 shortener) {
        try {
            JSONObject result = new JSONObject(response);

            shortener.text = result.getString("tweet_content");
            shortener.resultId = result.getString("id");

        } catch (Exception ex) {
            throw new TwitterException(ex);
        }
    }

    /**
     * Throws TwitterException if the result is not JSON or has no content field.
     */
    public static String extractContent(String result) {
        String msg = null;
        try {
            JSONObject jsonObj = new JSONObject(result);
            msg = jsonObj.getString("content");
            LogHelper.logDebug("TwitlongerApi", "final Message: " + msg);

        } catch (Exception ex) {
            throw new TwitterException(ex);
        }
        return msg;
    }

    @Override
    public String getServiceName() {
        return "Twitlonger";
    }

    /**
     * A null or empty span is returned as it is. If the expansion differs from the input, a new
     * span is built with mentions, hashtags and URLs linked.
     */
    public StringUrlSpan expandSpan(StringUrlSpan url) {
        String urlString = url != null ? url.toString() : null;
        if (!TextUtils.isEmpty(urlString)) {
            String expandedUrl = expandUrl(urlString);

            if (!TextUtils.isEmpty(expandedUrl) && !expandedUrl.equals(urlString)) {

                SpannableStringBuilder replacedContent = new SpannableStringBuilder(expandedUrl);
                LinkifyHelper.addLinks(replacedContent, TwitterApiPlus.MENTION_PATTERN, "");
                LinkifyHelper.addLinks(replacedContent, HashtagExtractor.HASHTAG_PATTERN, "");
                LinkifyHelper.addLinks(replacedContent, LinkifyHelper.URL_PATTERN, "");

                url = StringUrlSpan.fromText(replacedContent);
            }
        }
        return url;
    }

    /**
     * An alert with the Twitlonger error title, the given message and one OK button that dismisses
     * it.
     */
    public static class TwitlongerErrorDialog extends AlertDialog {
        public TwitlongerErrorDialog(Context context, int messageResId) {
            super(context);
            setTitle(context.getText(R.string.dialog_twitlonger_error_title));
            setMessage(context.getText(messageResId));
            setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
        }
    }
}
