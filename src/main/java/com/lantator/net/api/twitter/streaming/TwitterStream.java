/*
 * Keeps one long-lived HTTPS stream per account open on a background thread, splits the body into
 * CRLF-terminated JSON messages and hands recognised ones to the listener. connect starts a
 * StreamWorker; when that worker ends, reconnect sleeps with a doubling interval. It starts a
 * replacement only if the ending thread is still the registered worker and disconnect has not been
 * called, with mStreamWorkerlock guarding that swap. A 401 triggers a one-time clock correction
 * from a server Date header, kept in a static offset that every stream's OAuth timestamps use.
 * Subclasses supply the host, the endpoint and the parsing of messages this class does not
 * recognise.
 */
package com.lantator.net.api.twitter.streaming;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.lantator.UberSocialApplication;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.oauth.OAuthKeys;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class that implements streaming APIs
 */
public abstract class TwitterStream {
    /**
     * The reconnect sleep starts at 1000 ms and doubles each time while still below 10000 ms, so
     * the sleeps run 1000, 2000, 4000, 8000, 16000, 16000 ms; getReconnectInterval caps the
     * reported value at 10000.
     */
    protected final static int MIN_RECONNECT_INTERVAL = 1000;
    protected final static int MAX_RECONNECT_INTERVAL = 10000;
    /**
     * A stream that sends nothing for 90 s raises SocketTimeoutException in readStream, which
     * leads to an immediate reconnect.
     */
    private final static int TWITTER_READ_TIMEOUT = 90 * 1000;
    private static final String TAG = "TwitterStream";
    public static final String DEFAULT_API_VER = "1.1";

    public static enum StreamState {
        STREAMING, DISCONNECTED, CONNECTING
    }

    protected TwitterStreamListener mListener;

    /**
     * Whether the caller wants the stream up, whether or not a connection is actually open: set by
     * connect, cleared by disconnect and checked before each reconnect.
     */
    private boolean streamConnected = false;
    protected boolean shouldClose = false;

    /**
     * Interval between reconnect attemts, in ms
     */
    private int mReconnectInterval = MIN_RECONNECT_INTERVAL;

    private StreamWorker mStreamWorker;
    private OAuthKeys mOauthkeys;
    protected TwitterAccount mAccount;
    protected String mStreamUrl;

    /**
     * Server clock minus local clock in ms; it is static, so a correction made by one stream
     * applies to every stream's signatures.
     */
    private static long timeDifference = 0;
    /**
     * This instance is shared and SimpleDateFormat is not thread-safe, hence the synchronized
     * parse below.
     */
    private static final SimpleDateFormat serverTimestampFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    /**
     * Belongs to the stream object, so the clock is corrected at most once, even across
     * reconnects.
     */
    private boolean timestampCorrected = false;

    private Object mStreamWorkerlock = new Object();

    /**
     * init runs from this constructor and calls the abstract getters, so subclass overrides
     * execute before the subclass's own fields are initialised and must not depend on them.
     */
    public TwitterStream(TwitterAccount account) {
        mAccount = account;
        init();
    }

    protected class ReqestSigner extends DefaultOAuthConsumer {
        private static final long serialVersionUID = -7874485419605525319L;

        public ReqestSigner(String consumerKey, String consumerSecret) {
            super(consumerKey, consumerSecret);
        }

        /**
         * The OAuth timestamp in seconds, taken from the corrected clock so that a skewed device
         * clock still signs acceptably.
         */
        @Override
        protected String generateTimestamp() {
            return String.valueOf(TwitterStream.getCorrectedCurrentTimestamp());
        }

    }

    /**
     * @return the streamerEndpoint
     */
    public abstract String getApiEndpoint();

    /**
     * @return the stream host
     */
    public abstract String getStreamAddress();


    private void init() {

        mStreamUrl = "https://" + getStreamAddress() + "/" + getApiVersion() + "/" + getApiEndpoint()
                + "?with=followings";

        UCLogger.d(TAG, "Inited!! " + mStreamUrl);

    }

    public void setOauthKeys(OAuthKeys oauthKeys) {
        mOauthkeys = oauthKeys;
    }

    /**
     * A second call while a worker exists does nothing. streamConnected is set before the thread
     * starts, so a failed first attempt is retried.
     */
    public void connect() {
        synchronized (mStreamWorkerlock) {
            if (mStreamWorker != null) {
                UCLogger.d(TAG, "Already connected.");
            } else {
                mStreamWorker = new StreamWorker();
                streamConnected = true; // we'll try to reconnect if error
                // occurs
                mStreamWorker.start();
            }
        }
    }

    /**
     * Starts a thread that will try to connect stream. Reconnects with
     * exponential backoff time
     */
    private class StreamWorker extends Thread {
        private static final String USER_AGENT = "Echofon/Android";
        private static final String TAG = "StreamWorker";

        protected HttpsURLConnection mConnection;
        /**
         * Checked by readStream after each chunk; disconnect and reconnect clear it from other
         * threads to stop the loop.
         */
        private boolean isConnected = false;

        public StreamWorker() {
            setName("UserStreamWorker @" + mAccount.getUsername());
        }

        @Override
        public void run() {
            URL connectionUrl = null, timestampUrl = null;

            try {
                connectionUrl = new URL(mStreamUrl);
                timestampUrl = new URL("https://api.twitter.com/1.1/application/rate_limit_status.json");
                mConnection = createAndSign(connectionUrl);
            } catch (MalformedURLException e) {
                // never happens
                e.printStackTrace();
            } catch (IOException e) {
                // never happens
                e.printStackTrace();
            }

            try {
                mConnection.connect();
                int responseCode = mConnection.getResponseCode();

                UCLogger.d(TAG, String.valueOf(responseCode) + " " + mConnection.getResponseMessage());

                // 420 means the stream is rate limited. The worker waits a full minute, restarts
                // itself and returns, so the trailing reconnect after the finally block is
                // skipped. 60000 is above the cap, so it is not doubled.
                switch (responseCode) {
                    case 420:
                        if (mListener != null) {
                            mListener.streamError(StreamError.RATELIMIT);
                        }
                        mReconnectInterval = 60 * 1000;
                        reconnect();

                        return;
                    default: // here will be connected stream.
                        // A 401 before any correction is taken as clock skew. A signed request to
                        // another endpoint yields the server Date header, and its difference from
                        // the local clock becomes timeDifference: server 12:00:05 against local
                        // 12:00:00 gives +5000 ms, so signatures carry a timestamp 5 s ahead. The
                        // stream request is then re-signed and reopened.
                        if (responseCode == 401 && !timestampCorrected) {
                            // server time differs from ours, correcting it from the Date header
                            HttpsURLConnection tcon = createAndSign(timestampUrl);
                            try {
                            tcon.connect();
                            tcon.getHeaderFields();
                            String dateString = tcon.getHeaderField("Date");

                            if (!TextUtils.isEmpty(dateString)) {
                                try {
                                    Date d;
                                    synchronized (serverTimestampFormat) {
                                        // The Z pattern expects a numeric offset, so the GMT or
                                        // UTC zone name is replaced with +0000 before parsing.
                                        d = serverTimestampFormat.parse(dateString.replace("GMT", "+0000")
                                                .replace("UTC", "+0000"));
                                    }

                                    timeDifference = d.getTime() - System.currentTimeMillis();
                                    timestampCorrected = true;

                                    mConnection.disconnect();

                                    UCLogger.d(TAG, "Got 401, corrected timestamp and reconnected");

                                    // trying to reconnect
                                    mConnection = createAndSign(connectionUrl);
                                    mConnection.connect();
                                } catch (ParseException e) {
                                    // should never happen
                                    e.printStackTrace();
                                }

                            }
                            } finally {
                                tcon.disconnect();
                            }
                        }

                        // Reached for any status other than 420, including a 401 the correction
                        // did not resolve. For an error status getInputStream throws IOException,
                        // which skips to the finally block.
                        InputStream stream = mConnection.getInputStream();
                        // Reset only once a stream body is available, so the backoff keeps growing
                        // across failed attempts.
                        mReconnectInterval = MIN_RECONNECT_INTERVAL; // reseting reconnect
                        // interval
                        isConnected = true;
                        if (mListener != null) {
                            mListener.streamingStarted(mAccount);
                        }
                        // Blocks until the stream ends or fails, or until isConnected is cleared.
                        readStream(stream);
                        isConnected = false;
                        if (mListener != null) {
                            mListener.streamingStopped(mAccount);
                        }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mConnection.disconnect();
            }

            // Restarts the stream unless disconnect has cleared streamConnected; this runs after
            // the finally block has closed the connection.
            if (streamConnected) {
                reconnect();
            }

            isConnected = false;
        }

        /**
         * Uses a 10 s connect timeout and a 90 s read timeout. The request is signed only when
         * OAuth keys have been set. A signing exception is printed and the connection is returned
         * as it is, or null if opening it threw.
         */
        private HttpsURLConnection createAndSign(URL connectionUrl) {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) connectionUrl.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(TWITTER_READ_TIMEOUT);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.addRequestProperty("User-Agent", USER_AGENT);
                if (mOauthkeys != null) {

                    ReqestSigner consumer = new ReqestSigner(mOauthkeys.getConsumerKey(),
                            mOauthkeys.getConsumerSecret());
                    consumer.setTokenWithSecret(mAccount.getOAUTHToken(), mAccount.getOAUTHSecret());

                    consumer.sign(connection);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OAuthMessageSignerException e) {
                e.printStackTrace();
            } catch (OAuthExpectationFailedException e) {
                e.printStackTrace();
            } catch (OAuthCommunicationException e) {
                e.printStackTrace();
            }
            return connection;
        }

        /**
         * Messages end with CRLF. Chunks accumulate and each CRLF-terminated message is passed on
         * whole, even when split across reads.
         */
        protected void readStream(InputStream stream) {
            // Each complete message, including its CRLF, goes to processMessage, and a partial
            // tail stays in sb for the next read. With the chunks {"a":1}\r\n{"b" and then
            // :2}\r\n, the first read dispatches one message and keeps {"b", and the second read
            // completes it.
            UCLogger.d(TAG, "Trying to read stream");
            if (stream == null) {
                UCLogger.e(TAG, "something is terribly wrong, bacause input stream is null!!!");
                return;
            }

            int read = 0;
            char[] buffer = new char[2048];
            InputStreamReader reader = new InputStreamReader(stream);

            StringBuilder sb = new StringBuilder();
            try {
                // isConnected is tested after each read returns, so a disconnect from another
                // thread takes effect once the blocked read returns or the connection is closed
                // under it.
                while ((read = reader.read(buffer)) != -1 && isConnected) {
                    String readString = new String(buffer, 0, read);
                    sb.append(readString);

                    UCLogger.e(TAG, "read = " + read);

                    int end;
                    while ((end = sb.indexOf("\r\n")) != -1) {
                        // reading all parts of message, sending to process
                        processMessage(sb.substring(0, end + 2));
                        sb.delete(0, end + 2);
                    }
                }

                UCLogger.e(TAG, "read = " + read + ", isConnected = " + isConnected);
            } catch (SocketTimeoutException e) {
                UCLogger.e(TAG, "timeout");

                // there was a network problem, let's reconnect immediately
                // and not increase reconnect interval
                mReconnectInterval = 0;
            } catch (IOException e) {
                e.printStackTrace();

                UCLogger.e(TAG, "Error, disconnected!");
            } catch (NullPointerException e) {
                UCLogger.e(TAG, "Got NullPointerException, stream read finished abnormally.");
            } catch (IllegalStateException e) {
                UCLogger.e(TAG, "Attempt to use inflater after calling end");
            }

            UCLogger.e(TAG, "Read stream finished");
        }
    }

    private void processMessage(String message) {
        // A bare CRLF, logged as a ping, carries no JSON and is dropped.
        if ("\r\n".equals(message)) {
            UCLogger.d(TAG, "Ping message was received, ignoring.");
            return;
        }

        try {
            JSONObject obj = new JSONObject(message);

            // 1st stage - trying to parse basic objects
            parseBasicObjects(obj);
            UCLogger.d(TAG, message);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Keys are checked in a fixed order. A tweet returns early, but a direct message does not: the
     * same object is also checked against the second chain and, having none of those keys, reaches
     * parseJsonData. A text object that fails to parse as a tweet falls through the same way.
     */
    private void parseBasicObjects(JSONObject object) throws JSONException {
        if (object.has("direct_message")) {
            DirectMessage dm = DirectMessage.createFromJson(object.getJSONObject("direct_message"));
            dm.setAccount_user_id(mAccount.getAccountId());

            if (mListener != null) {
                mListener.onDirectMessage(dm);
            }
        } else if (object.has("text")) {
            try {
                Tweet tweet = Tweet.createFromJson(object);

                tweet.account_id = mAccount.getAccountId();
                // Marked as a mention when it replies to this account's own user.
                tweet.isMention = tweet.in_reply_to_user_id == mAccount.getUser_id();

                if (mListener != null) {
                    mListener.onNewTweet(tweet);
                }

                return; // DO NOT parse other stuff
            } catch (JSONException e) {
                UCLogger.e(TAG, "Tried to parse tweet, but failed. Maybe unknown message?");
            }
        }

        // else try to parse other stuff

        if (object.has("delete")) {
            // Expects delete.status with id and user_id; a missing key throws JSONException, which
            // processMessage prints.
            JSONObject status = object.getJSONObject("delete").getJSONObject("status");
            long statusId = status.getLong("id");
            long userId = status.getLong("user_id");
            if (mListener != null) {
                mListener.tweetDeleted(statusId, userId);
            }
        } else if (object.has("scrub_geo") || object.has("limit") || object.has("status_withheld")
                || object.has("user_withheld")) {
            // control messages are ignored
        } else if (object.has("disconnect")) {
            // Carries a numeric code (see DisconnectCodes), a stream name and a reason. The
            // listener is only informed, and this class does not close the connection because of
            // it.
            JSONObject disconnect = object.getJSONObject("disconnect");
            int code = disconnect.getInt("code");
            String name = disconnect.getString("stream_name");
            String reason = disconnect.getString("reason");

            if (mListener != null) {
                mListener.disconnect(code, name, reason);
            }
        } else {
            UCLogger.d(TAG, "Can't recognize basic message, so calling parseJsonData()");
            parseJsonData(object);
        }
    }

    protected abstract void parseJsonData(JSONObject obj) throws JSONException;

    /**
     * Returning Twitter API version for this type of stream
     *
     * @return
     */
    public String getApiVersion() {
        return DEFAULT_API_VER;
    }

    /**
     * Epoch seconds from the corrected clock; with timeDifference 0 this is plain local time.
     */
    public static long getCorrectedCurrentTimestamp() {
        return (System.currentTimeMillis() + timeDifference) / 1000;
    }

    public void setListener(TwitterStreamListener listener) {
        mListener = listener;
    }

    /**
     * Reconnect interval in ms
     */
    protected final int getReconnectInterval() {
        // Caps the reported interval at 10000 ms, while reconnect sleeps the uncapped value.
        return mReconnectInterval <= MAX_RECONNECT_INTERVAL ? mReconnectInterval : MAX_RECONNECT_INTERVAL;
    }

    /**
     * The order matters. Clearing streamConnected first stops the worker from reconnecting, and
     * closing the connection unblocks a pending read. Nulling mStreamWorker makes a later
     * reconnect by the old thread return at its identity check.
     */
    public void disconnect() {
        UCLogger.d(TAG, "Stream disconnect");
        streamConnected = false;
        synchronized (mStreamWorkerlock) {
            if (mStreamWorker != null) {
                mStreamWorker.isConnected = false;

                if (mStreamWorker.mConnection != null) {
                    mStreamWorker.mConnection.disconnect();
                }

                mStreamWorker = null;
            }
        }
    }

    private void reconnect() {
        UCLogger.d(TAG, "Reconnecting with interval " + mReconnectInterval);
        // An interval of 0, set after a read timeout, reconnects immediately and restores 1000 ms
        // for later attempts.
        if (mReconnectInterval > 0) {
            try {
                Thread.sleep(mReconnectInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // not increasing sleeping period if reconnect interval = 0
            if (mReconnectInterval < MAX_RECONNECT_INTERVAL)
                // exponential backoff algorithm
                mReconnectInterval *= 2;
        } else {
            mReconnectInterval = MIN_RECONNECT_INTERVAL;
        }

        synchronized (mStreamWorkerlock) {
            // Only the registered worker may replace itself; after disconnect, or once another
            // worker is registered, the old thread just returns.
            if (mStreamWorker != Thread.currentThread()) {
                return;
            }

            if (mStreamWorker != null && mStreamWorker.isConnected) {
                mStreamWorker.isConnected = false;

                if (mStreamWorker.mConnection != null) {
                    mStreamWorker.mConnection.disconnect();
                }
            }

            mStreamWorker = null;

            if (mStreamWorker == null && streamConnected) {
                UCLogger.d(TAG, "Ctrating new worker to reconnect");
                mStreamWorker = new StreamWorker();
                mStreamWorker.start();
            }
        }
    }

    /**
     * @return the streamConnected
     */
    public boolean isStreamConnected() {
        return streamConnected;
    }

    /**
     * @return true if connection worker exists and running
     */
    public boolean isActualConnectionEstablished() {
        // False when no worker exists; otherwise whether the worker is currently reading a stream.
        return mStreamWorker == null ? false : mStreamWorker.isConnected;
    }

    /**
     * Checks with system if current connection type is Wi-Fi
     *
     * @return true if device is connected through Wi-Fi
     */
    private boolean isConnectionWifi() {
        ConnectivityManager cm = (ConnectivityManager) UberSocialApplication.getApp().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

}
