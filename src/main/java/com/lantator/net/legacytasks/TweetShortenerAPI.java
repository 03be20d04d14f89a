package com.lantator.net.legacytasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.EditText;

import com.lantator.model.twitter.TwitterAccount;

/**
 * Base for tweet shortening services; instances come from getInstance.
 */
public abstract class TweetShortenerAPI {
    /**
     * Service name matching TweetShrinkAPI.TAG or "Twitlonger" picks that service; anything else
     * falls back to TMIApi. A null name throws.
     */
    public static TweetShortenerAPI getInstance(Activity ctx, EditText textMessage, TwitterAccount account, long in_reply, String in_reply_user, String tweetShortenerService){

        TweetShortenerAPI t;
        if(tweetShortenerService.equals(TweetShrinkAPI.TAG)){
            t  = new TweetShrinkAPI();
        }else if (tweetShortenerService.equals("Twitlonger")){
            t  = new TwitlongerApi();
        }else{
            t  = new TMIApi();
        }


        t.ctx = ctx;
        t.textMessage = textMessage;
        // Snapshot of the text at creation time; later edits are not sent.
        t.message = textMessage.getText().toString();
        t.in_reply = in_reply;
        t.in_reply_user = in_reply_user;
        t.account = account;
        return t;
    }

    public void setTweetShortenListener(TweetShortenListener tweetShortenListener) {
        this.tweetShortenListener = tweetShortenListener;
    }

    public abstract static class TweetShortenListener {
        public abstract void onTwitLongerTaskFinished(TweetShortenerAPI tt);
        public abstract void onTwitLongerTaskError(TweetShortenerAPI tt);
    }

    public static class TweetShortenTask extends AsyncTask<TweetShortenerAPI, Integer, TweetShortenerAPI> {
        @Override
        protected void onPreExecute(){
        }

        @Override
        protected TweetShortenerAPI doInBackground(TweetShortenerAPI... params){
            TweetShortenerAPI t = params[0];
            // Call the post method; if it throws, the message is cleared so that
            // the error method is called, otherwise the textMessage is set and
            // the finished method is called
            try{
                // The return value is ignored; only t.message, as set by post, reaches
                // onPostExecute.
                t.post(t);
            }catch (Exception e){
                t.message = null;
                e.printStackTrace();
            }
            return t;
        }

        @Override
        protected void onPostExecute(TweetShortenerAPI tt){
            // tweetShortenListener must be set before the task runs, because both branches call
            // it.
            if(tt.message!=null){
                tt.textMessage.setText(tt.message);
                tt.tweetShortenListener.onTwitLongerTaskFinished(tt);
            }else{
                tt.tweetShortenListener.onTwitLongerTaskError(tt);
            }
        }
    }


    Activity ctx;
    EditText textMessage;
    String message;

    long in_reply = -1;
    String in_reply_user = null;

    TwitterAccount account;

    public String message_id;

    TweetShortenListener tweetShortenListener;

    abstract public String getServiceName();
    /**
     * post will return the shortened message, but won't put this message into
     * the edit text. We leave it to the responsibility of the caller to handle
     * that action
     */
    abstract public String post (TweetShortenerAPI t);
    abstract public void set (String message_id, long tweet_id);
    abstract public String get(String replyToId);
}
