/*
 * Sends the draft text to the shrink service as a JSON-format POST and puts the returned text and
 * "difference" value on the shortener instance. post feeds the response to parseResponse, whose
 * exceptions reach post's catch, which clears the message. set does nothing, and get returns its
 * argument unchanged.
 */
package com.lantator.net.legacytasks;

import com.lantator.net.HttpTransport;
import com.lantator.net.api.twitter.TwitterException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TweetShrinkAPI extends TweetShortenerAPI {


    public static final String TAG = "TweetShrinkAPI";

    @Override
    public String post(TweetShortenerAPI t){
        String ret = null;
        // Form fields: format=json asks for a JSON body, and text carries the current draft.
        Map<String, String> objects = new HashMap<String, String>();
        objects.put("format", "json");
        objects.put("text", t.message);
        try{
            HttpTransport.HttpReturnCode h = new HttpTransport.HttpReturnCode();
            // The response body replaces t.message; any failure is logged, clears t.message so the
            // task calls the error callback, and makes post return null.
            String response = HttpTransport.httpPost("http://tweetshrink.com/shrink", objects, null, h);
            parseResponse(response, t);
            // Read after parsing, so post returns the shrunken text.
            ret = t.message;
        }catch (Exception e){
            e.printStackTrace();
            t.message = null;
        }


        return ret;
    }

    @Override
    public void set(String message_id, long tweet_id){}

    @Override
    public String get(String replyToId) {
        return replyToId;
    }

    /**
     * Any parse error, including a missing "text" or "difference" key, becomes a TwitterException,
     * which post catches.
     */
    public static void parseResponse(String input, TweetShortenerAPI t) {
        try {
            JSONObject json = new JSONObject(input);
            t.message_id = json.getString("difference");
            t.message = json.getString("text");

        } catch (Exception ex) { 
        	throw new TwitterException(ex); 
        }
    }

    @Override
    public String getServiceName() {
        return "tweetshrink.com";
    }
}
