/*
 * Represents one Twitter status and builds it from API JSON, by createFromJson for a single
 * object, getTweets for a timeline array and getSearchResults for a search response.
 * createFromJson flattens the nested user, retweet, geo and place data into public fields,
 * collects the URL, hashtag, mention and media entities, and turns their offsets into spans on the
 * text. Parsing reads the static TwitterApiWrapper.account and server_timestamp_difference, so an
 * active account must be set before any parse. Tweets also travel as Parcelables, and the
 * protected Parcel constructor reads fields in exactly the order writeToParcel writes them. equals
 * and hashCode are built over the same set of fields.
 */
package com.lantator.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.lantator.helper.util.JsonUtils;
import com.lantator.helper.util.StringUtils;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.legacytasks.TMIApi;
import com.lantator.net.legacytasks.TwitlongerApi;
import com.lantator.ui.MyURLSpan;
import com.lantator.ui.StringSpanInfo;
import com.lantator.ui.StringUrlSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tweet extends CommunicationEntity implements BaseColumns,  Parcelable {

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galvibex.tweet";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galvibex.tweet";


    /**
     * Shared zero-length defaults for the entity arrays, so the getters return an empty array
     * rather than null unless a setter stores null; sharing them is harmless because an empty
     * array has no elements to change.
     */
    public static final UrlEntity[] EMPTY_URL_ENTITIES = new UrlEntity[]{};
    public static final HashtagEntity[] EMPTY_HASHTAG_ENTITIES = new HashtagEntity[]{};
    public static final MentionEntity[] EMPTY_MENTION_ENTITIES = new MentionEntity[]{};
    public static final MediaUrlEntity[] EMPTY_MEDIA_URL_ENTITIES = new MediaUrlEntity[]{};

    /**
     * Fallback client name, used when the JSON "source" is null and as the field's initial value.
     */
    static final String WEBSOURCE = "web";

    public static final int TWEET = 1;
    public static final int TWEET_ID = 2;

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String LOCATION_NAME = "location_name";
    public static final String REPLY_USER_USERNAME = "target_username";
    public static final String REPLY_USER_SCREENNAME = "target_screenname";
    public static final String REPLY_USER_ID = "target_user_id";
    public static final String REPLY_STATUS_ID = "in_reply_to_status_id";
    public static final String SOURCE = "tsource";
    public static final String RETWEET_COUNT = "retweet_count";
    public static final String RETWEET_STATUS_ID = "retweeted_status_id";
    public static final String RETWEET_USERNAME = "retweeted_username";
    public static final String RETWEET_SCREENNAME = "retweeted_screenname";
    public static final String PREVIEW = "preview_url";
    public static final String PURGE = "purge";
    public static final String VERIFIED = "verified";
    public static final String ISINNERCIRCLE = "is_inner_circle";
    public static final String FAVORITE = "favorite";
    public static final String PUBLIC = "is_public";

    /**
     * Column list for tweet queries; most names come from the constants above, so renaming a
     * constant changes the column this projection requests.
     */
    public static final String[] TWEET_PROJECTION = new String[]{"id", "sender_id", "message", "created_at", "user_name",
            "user_screenname", "user_avatar", "account", "type", "deleted", SOURCE, PURGE, PREVIEW, "readflag",
            ISINNERCIRCLE, FAVORITE, REPLY_USER_ID, REPLY_USER_SCREENNAME, REPLY_USER_USERNAME, REPLY_STATUS_ID, PUBLIC,
            VERIFIED, RETWEET_COUNT, LATITUDE, LONGITUDE, RETWEET_STATUS_ID, RETWEET_USERNAME, LOCATION_NAME, "spans",
            RETWEET_SCREENNAME};

    private static final String TAG = "com.uberbocial.Tweet";
    public long in_reply_to_user_id;
    public long in_reply_to_status_id;
    public User user;
    public String reply_user;

    public boolean favorite = false;
    public String description;

    public double latitude;
    public double longitude;
    /**
     * -1 means "not a retweet" and is what isRetweet tests; the retweeter name fields start as the
     * literal string "null", not a null reference.
     */
    public long retweeted_status_id=-1;
    public String retweeted_username="null";
    public String retweeted_screenname="null";
    public long retweet_count =0;
    public boolean is_public = true;
    /**
     * Starts at -1 and is only carried through equals, hashCode and the Parcel; no method in this
     * class assigns it.
     */
    public int in_cache = -1;
    public String target_url;
    public boolean isMention = false;
    public boolean verified;
    public String location_name;

    /**
     * Replaced by parseEntities only when the matching JSON array is non-empty; otherwise they
     * keep the shared empty constants.
     */
    UrlEntity[] urls = EMPTY_URL_ENTITIES;
    MediaUrlEntity[] mediaUrls = EMPTY_MEDIA_URL_ENTITIES;
    HashtagEntity[] hashtags = EMPTY_HASHTAG_ENTITIES;
    MentionEntity[] mentions = EMPTY_MENTION_ENTITIES;

    /**
     * Source
     */
    public String source = WEBSOURCE;
    public int account_id;


    /**
     * Copies its arguments into fields; in_reply_to_user_id, description, user and the entity
     * arrays are not among the parameters, so createFromJson assigns them after construction.
     */
    public Tweet(long id, long sender_id, StringUrlSpan text, long created_at, boolean isPublic, String source,
                 boolean favorite,String user_name, String user_screenname, String profile_image_url, String in_reply_to_screen_name, int account, boolean read,
                 boolean isInnerCircle, long retweeted_status_id,String retweeted_username,double latitude,double longitude, long in_reply_to_status_id,
                 boolean isMention,boolean verified,int retweet_count,String location_name,String retweeted_screenname) {

        super(id, created_at, text);
        this.source = source;
        this.favorite = favorite;
        this.sender_id= sender_id;
        this.is_public= isPublic;
        this.retweeted_status_id=retweeted_status_id;
        this.retweeted_username= retweeted_username;
        this.user_name= user_name;
        this.user_screenname= user_screenname;
        this.user_avatar= profile_image_url;
        this.reply_user = in_reply_to_screen_name;
        this.in_reply_to_status_id= in_reply_to_status_id;
        this.account_id= account;
        this.isRead= read;
        this.isInnerCircleFlag = isInnerCircle;
        this.latitude = latitude;
        this.longitude = longitude;
        this.location_name = location_name;
        this.isMention = isMention;
        this.verified = verified;
        this.retweet_count = retweet_count;
        this.retweeted_screenname = retweeted_screenname;
    }

    /**
     * Parses a search response, a JSON object whose "statuses" array holds status objects, into
     * tweets; response must be non-null because it is trimmed first.
     */
    public static List<Tweet> getSearchResults(String response) throws TwitterException {
        List<Tweet> tweets;
        // A blank body yields Collections.emptyList(), which is immutable, so callers must not add
        // to the result.
        if(response.trim().equals("")){
            tweets = Collections.emptyList();
        }
        else{
            try {
                tweets = new ArrayList<Tweet>();

                JSONArray results = new JSONObject(response).getJSONArray("statuses");

                for (int i = 0; i < results.length(); i++) {
                    JSONObject jsonObject = results.getJSONObject(i);
                    Tweet t = createFromJson(jsonObject);
                    if (jsonObject.has("from_user_name")) {
                        t.user_name = jsonObject.getString("from_user_name");
                    }
                    // When the status has a "location" key its value replaces the client name in
                    // source, and the cleanup below then runs on that value.
                    if (jsonObject.has("location")) {
                        t.source = jsonObject.getString("location");
                    }
                    // Unescapes HTML entities and removes tags with a lazy match, so an anchor
                    // such as <a href="x">Client</a> becomes "Client"; the lazy .*? stops at the
                    // first '>' so text between tags survives.
                    t.source = StringUtils.unescapeHTML(t.source, 0).replaceAll("\\<.*?>", "");
                    // Forced to true because createFromJson marks a tweet public only when it has
                    // a nested "user" object that is not protected.
                    t.is_public= true;
                    tweets.add(t);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Any malformed JSON, including a missing "statuses" key, is reported with the raw
                // response body as the exception message.
                throw new TwitterException(response);
            }
        }
        return tweets;
    }

    /**
     * Same as the three-argument form with long-tweet expansion turned off.
     */
    public static List<Tweet> getTweets(String response, int id)throws TwitterException {
        return getTweets(response, id, false);
    }

    /**
     * Parses a timeline response, normally a JSON array of statuses, tagging each tweet with the
     * given account id; when the body is an error object instead, it is converted into a
     * TwitterException with the best message it can find.
     */
    public static List<Tweet> getTweets(String response, int id, boolean tweet_expander) throws TwitterException  {
        List<Tweet> tweets;
        Tweet t;
        // An empty body or the literal "null" yields an immutable empty list.
        if (response.trim().equals("") || response.trim().equals("null"))
            tweets = Collections.emptyList();
        else {
            try {
                tweets = new ArrayList<Tweet>();

                JSONArray statuses = new JSONArray(response);

                for (int i = 0; i < statuses.length(); i++) {
                    try {
                        // twitter sends a javascript object instead of an array when it sends an error
                        JSONObject statusJson = statuses.getJSONObject(i);
                        t = createFromJson(statusJson);
                        // Overrides the active-account id that createFromJson stored, so tweets
                        // belong to the account the caller names.
                        t.account_id = id;
                        // Runs the expansion per tweet while parsing, so its cost is paid here for
                        // every matching tweet.
                        if (tweet_expander)
                            tweetExpander(t);
                        tweets.add(t);
                    } catch (JSONException e1) {
                        Log.d(TAG, "JsonException in getTweets "+ e1.toString());
                    }
                }
            } catch (JSONException e) {
                // The body was not a JSON array; it is parsed as an object, and if it has "errors"
                // the first entry's "message" becomes the exception text.
                try{
                    JSONObject statusJson = new JSONObject(response);
                    if(statusJson.has("errors")){
                        JSONArray temp_errors = statusJson.getJSONArray("errors");
                        String errors = temp_errors.getJSONObject(0).getString("message");
                        // This TwitterException is not a JSONException, so the catch below does
                        // not handle it and it leaves the method directly.
                        throw new TwitterException(errors);
                    }
                }catch (JSONException e1) {
                    // If the body is not a JSON object either, or "errors" is malformed, a generic
                    // message is thrown, so the string checks further down run only for an object
                    // that has neither "errors" nor "error".
                    throw new TwitterException("Twitter error");
                }


                // Second parse for the older single-string "error" form, whose value is used as
                // the message as is.
                try{
                    JSONObject test_response = new JSONObject(response);
                    if(test_response.has("error")){
                        String temp_errors = test_response.getString("error");
                        throw new TwitterException(temp_errors);
                    }

                }catch (JSONException e1) {
                    throw new TwitterException("Twitter error");
                }
                // Last resort: matches known phrases in the original parse exception's text to
                // produce a specific message, otherwise wraps the exception itself.
                if (e.toString().contains("Twitter is over capacity."))
                    throw new TwitterException("Twitter is over capacity.");
                else if (e.toString()
                        .contains("503 Service Temporarily Unavailable"))
                    throw new TwitterException(
                            TwitterApiWrapper.account.serviceName()
                                    + ": 503 Service Temporarily Unavailable");
                else if (e.toString().contains("Sorry, you are not authorized to see this status"))
                    throw new TwitterException("Sorry, you are not authorized to see this status", 6);
                else if (e.toString().contains("Rate limit exceeded."))
                    throw new TwitterException("Rate limit exceeded. Clients may not make more than 350 requests per hour.");
                else
                    throw new TwitterException(e);
            }
            catch (Exception e) {
                // Handles non-JSON failures thrown from the try body, such as those raised while
                // expanding text; TwitterExceptions thrown inside the JSONException handler above
                // never reach this sibling catch.
                throw new TwitterException(e);
            }
        }
        return tweets;
    }

    /**
     * Replaces the text with the fetched full version when it matches either long-tweet pattern;
     * the second check runs on the text the first one may already have replaced, and the lookup is
     * passed the display text rather than the raw text.
     */
    private static void tweetExpander(Tweet tweet) {
        if(TwitlongerApi.TWITLONGER_PATTERN.matcher(tweet.getText()).find()) {
            TwitlongerApi twitlonger = new TwitlongerApi();
            tweet.setText(twitlonger.get(tweet.getDisplayText()));
        }
        if (TMIApi.TMI_API_PATTERN.matcher(tweet.getText()).find()) {
            TMIApi tmi = new TMIApi();
            tweet.setText(tmi.get(tweet.getDisplayText()));
        }
    }
    /**
     * Lets callers expand an already-built tweet, for example one parsed without the
     * tweet_expander flag.
     */
    public void expand(){
        tweetExpander(this);
    }


    /**
     * Builds a cache file name of the form screenname_hash plus extension from the avatar URL, or
     * returns an empty string when there is no URL or no '.' in it.
     */
    @Override
    public String getAvatarHash() {
        String url = getUserAvatarForResolution();
        String hashName = "";
        String imageExtension = null;
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // Takes everything from the last '.' onward, so a dot in the host name alone still
        // produces a suffix.
        if(url.indexOf(".") != -1){
            imageExtension = url.substring(url.lastIndexOf('.'));
        }
        if(!TextUtils.isEmpty(imageExtension)){	// found for image extension
            // A suffix longer than five characters, dot included, is treated as not a real
            // extension and ".jpg" is used instead: for ".png" (4) the name ends ".png", while a
            // URL whose last dot is in the host gives something like ".com/avatar" (11) and ends
            // ".jpg".
            hashName = imageExtension.length() > 5 ? user_screenname + "_" + super.getAvatarHash() + ".jpg" : user_screenname + "_" + super.getAvatarHash() + imageExtension;
        }
        return hashName;
    }

    @Override
    public String toString(){
        return text.toString(); //TODO: Check if required
    }

    /**
     * Combines the superclass hash with the same fields equals compares, using the usual
     * multiply-by-31 scheme, so equal tweets always hash alike; the entity arrays, location_name
     * and retweeted_screenname take part in neither.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + account_id;
        result = prime * result
                + ((description == null) ? 0 : description.hashCode());
        // Booleans contribute the two fixed primes 1231 and 1237, matching Boolean.hashCode.
        result = prime * result + (favorite ? 1231 : 1237);
        result = prime * result + in_cache;
        // Folds a long into an int by XOR of its high and low 32-bit halves, the same result as
        // Long.hashCode.
        result = prime
                * result
                + (int) (in_reply_to_status_id ^
                (in_reply_to_status_id >>> 32));
        result = prime
                * result
                + (int) (in_reply_to_user_id ^
                (in_reply_to_user_id >>> 32));
        result = prime * result + (isMention ? 1231 : 1237);
        result = prime * result + (is_public ? 1231 : 1237);
        long temp;
        // Hashes the exact bit pattern, which keeps hashCode consistent with the doubleToLongBits
        // comparison in equals.
        temp = Double.doubleToLongBits(latitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result
                + ((reply_user == null) ? 0 : reply_user.hashCode());
        result = prime * result
                + (int) (retweet_count ^ (retweet_count >>> 32));
        result = prime
                * result
                + (int) (retweeted_status_id ^
                (retweeted_status_id >>> 32));
        result = prime
                * result
                + ((retweeted_username == null) ? 0 : retweeted_username
                .hashCode());
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        result = prime * result
                + ((target_url == null) ? 0 : target_url.hashCode());
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        result = prime * result + (verified ? 1231 : 1237);
        return result;
    }

    /**
     * Requires superclass equality first, then compares field by field in the same set hashCode
     * uses, treating two nulls as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Exact class match, so an instance of a subclass never equals a plain Tweet even when
        // every field agrees.
        if (getClass() != obj.getClass())
            return false;
        Tweet other = (Tweet) obj;
        if (account_id != other.account_id)
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (favorite != other.favorite)
            return false;
        if (in_cache != other.in_cache)
            return false;
        if (in_reply_to_status_id != other.in_reply_to_status_id)
            return false;
        if (in_reply_to_user_id != other.in_reply_to_user_id)
            return false;
        if (isMention != other.isMention)
            return false;
        if (is_public != other.is_public)
            return false;
        // Comparing bit patterns makes NaN equal to NaN but 0.0 unequal to -0.0, unlike ==.
        if (Double.doubleToLongBits(latitude) != Double
                .doubleToLongBits(other.latitude))
            return false;
        if (Double.doubleToLongBits(longitude) != Double
                .doubleToLongBits(other.longitude))
            return false;
        if (reply_user == null) {
            if (other.reply_user != null)
                return false;
        } else if (!reply_user.equals(other.reply_user))
            return false;
        if (retweet_count != other.retweet_count)
            return false;
        if (retweeted_status_id != other.retweeted_status_id)
            return false;
        if (retweeted_username == null) {
            if (other.retweeted_username != null)
                return false;
        } else if (!retweeted_username.equals(other.retweeted_username))
            return false;
        if (source == null) {
            if (other.source != null)
                return false;
        } else if (!source.equals(other.source))
            return false;
        if (target_url == null) {
            if (other.target_url != null)
                return false;
        } else if (!target_url.equals(other.target_url))
            return false;
        if (user == null) {
            if (other.user != null)
                return false;
        } else if (!user.equals(other.user))
            return false;
        if (verified != other.verified)
            return false;
        return true;
    }

    /**
     * Restores a tweet written by writeToParcel; every read must stay in the same position and
     * type as its write, or all later fields shift.
     */
    protected Tweet(Parcel in) {
        // Java evaluates arguments left to right, so id, then created-at, then the text span are
        // consumed first, matching the superclass write that writeToParcel performs before its own
        // fields.
        super(in.readLong(), in.readLong(), in.<StringUrlSpan>readParcelable(StringUrlSpan.class.getClassLoader()));
        in_reply_to_user_id = in.readLong();
        in_reply_to_status_id = in.readLong();
        user_name = in.readString();
        user_screenname = in.readString();
        user_avatar = in.readString();
        source = in.readString();
        favorite = in.readInt() > 0;
        sender_id = in.readLong();
        reply_user = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        retweeted_status_id = in.readLong();
        retweeted_username = in.readString();
        retweet_count = in.readLong();
        account_id = in.readInt();
        isRead = in.readInt() > 0;
        isInnerCircleFlag = in.readInt() > 0;
        is_public = in.readInt() > 0;
        in_cache = in.readInt();
        target_url = in.readString();
        isMention = in.readInt() > 0;
        description = in.readString();
        // Needs User's class loader to rebuild the nested Parcelable; a null user written with
        // writeParcelable comes back as null.
        user = in.readParcelable(User.class.getClassLoader());
        verified = in.readInt() > 0;
        location_name = in.readString();
        // Each array was written with writeTypedArray; the restored arrays are new instances, not
        // the shared empty constants.
        urls = in.createTypedArray(UrlEntity.CREATOR);
        mediaUrls = in.createTypedArray(MediaUrlEntity.CREATOR);
        hashtags = in.createTypedArray(HashtagEntity.CREATOR);
        mentions = in.createTypedArray(MentionEntity.CREATOR);

        // Read last because it is written last; new fields must be appended in the same position
        // on both sides.
        retweeted_screenname = in.readString();
    }

    /**
     * Writes the superclass fields first, then this class's fields in the exact order the Parcel
     * constructor reads them; booleans are stored as ints 1 and 0 and read back as "greater than
     * zero".
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(in_reply_to_user_id);
        dest.writeLong(in_reply_to_status_id);
        dest.writeString(user_name);
        dest.writeString(user_screenname);
        dest.writeString(user_avatar);
        dest.writeString(source);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeLong(sender_id);
        dest.writeString(reply_user);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(retweeted_status_id);
        dest.writeString(retweeted_username);
        dest.writeLong(retweet_count);
        dest.writeInt(account_id);
        dest.writeInt(isRead ? 1 : 0);
        dest.writeInt(isInnerCircleFlag ? 1 : 0);
        dest.writeInt(is_public ? 1 : 0);
        dest.writeInt(in_cache);
        dest.writeString(target_url);
        dest.writeInt(isMention ? 1 : 0);
        dest.writeString(description);
        // Nested Parcelables and arrays are written with flags 0 rather than the caller's flags.
        dest.writeParcelable(user, 0);
        dest.writeInt(verified ? 1 : 0);
        dest.writeString(location_name);
        dest.writeTypedArray(urls, 0);
        dest.writeTypedArray(mediaUrls, 0);
        dest.writeTypedArray(hashtags, 0);
        dest.writeTypedArray(mentions, 0);
        dest.writeString(retweeted_screenname);
    }

    /**
     * Factory Android uses to rebuild tweets and arrays of tweets from a Parcel.
     */
    public static final Creator<Tweet> CREATOR = new Creator<Tweet>() {
        @Override
        public Tweet createFromParcel(Parcel in) {
            return new Tweet(in);
        }

        @Override
        public Tweet[] newArray(int size) {
            return new Tweet[size];
        }
    };

    /**
     * Turns one status object into a Tweet, accepting both the flat search form (from_user fields)
     * and the nested "user" form; for a retweet the sender fields and text come from the original
     * status while retweeted_username and retweeted_screenname keep the retweeter.
     */
    public static Tweet createFromJson(JSONObject jsonObject) throws JSONException {
        long id = jsonObject.getLong("id");
        // Parses created_at with the Date(String) constructor and subtracts the stored server
        // clock difference from the result.
        long ts = new Date(JsonUtils.jsonGet("created_at", jsonObject)).getTime() - TwitterApiWrapper.server_timestamp_difference;
        String text = getTweetText(jsonObject);
        String source;
        // A JSON null "source" falls back to "web"; otherwise HTML entities are unescaped and tags
        // stripped, as in getSearchResults.
        if (jsonObject.isNull("source")) {
            source = WEBSOURCE;
        } else {
            source = JsonUtils.jsonGet("source", jsonObject);
            source = StringUtils.unescapeHTML(source, 0).replaceAll("\\<.*?>", "");
        }

        double lat = 0;
        double lon = 0;
        String loc = null;
        // Location name precedence: a non-null "location" string first, then place.full_name
        // overrides it below.
        if (jsonObject.has("location")) {
            if(!jsonObject.isNull("location")){
                loc = jsonObject.getString("location");
            }
        }
        if (jsonObject.has("geo")) {
            if(!jsonObject.isNull("geo")){
                JSONArray coords = jsonObject.getJSONObject("geo").getJSONArray("coordinates");
                // Coordinates are used only when the array has exactly two values, read as
                // latitude then longitude; otherwise both stay 0, which hasLocation treats as no
                // location.
                if (coords.length() == 2) {
                    lat = coords.getDouble(0);
                    lon = coords.getDouble(1);
                }
            }
        }
        if (jsonObject.has("place")){
            if(!jsonObject.isNull("place")){
                if(jsonObject.getJSONObject("place").has("full_name")){
                    loc = jsonObject.getJSONObject("place").getString("full_name");
                }
            }

        }
        // optLong and optInt return 0 when the key is missing or not numeric.
        long in_reply_to_user_id = jsonObject.optLong("in_reply_to_user_id");
        int retweet_count = jsonObject.optInt("retweet_count");
        long from_userID = -1;
        String screen_name = "";
        String username = "";
        String profileImage = "";
        String description = "";
        // Stays false unless a nested "user" object is present and not protected.
        boolean isPublic = false;
        boolean verified = false;
        User user = null;
        // Flat search form: the screen name doubles as the display name because no separate name
        // is read here.
        if (jsonObject.has("from_user_id")) {
            from_userID = jsonObject.optLong("from_user_id", -1);
            verified = jsonObject.optBoolean("verified");
            screen_name = getStringOrDefault(jsonObject, "from_user", null);
            username = screen_name;
            profileImage = getStringOrDefault(jsonObject, "profile_image_url", null);
            description = getStringOrDefault(jsonObject, "description", "");
        }
        // The nested user object, when present, overrides every value taken from the flat form and
        // is also kept as a User.
        JSONObject userObject = jsonObject.optJSONObject("user");
        if (userObject != null) {
            from_userID = getLongOrDefault(userObject, "id", -1);
            username = getStringOrDefault(userObject, "name", null);
            screen_name = getStringOrDefault(userObject, "screen_name", null);
            profileImage = getStringOrDefault(userObject, "profile_image_url", null);
            description = getStringOrDefault(userObject, "description", "");

            if (!userObject.optBoolean("protected")) {
                isPublic = true;
            } else {
                isPublic = false;
            }
            verified = userObject.optBoolean("verified");
            user = new User(userObject);
        }

        // Captured before the retweet block runs, so retweeted_username and retweeted_screenname
        // hold the account that retweeted, not the original author.
        long retweet_status_id = -1;
        String veryRetweetedUser = username;
        String retweeted_screenname = screen_name;

        JSONObject retweetedStatusObject = jsonObject.optJSONObject("retweeted_status");
        // For a retweet, the sender id, names, avatar and text are taken from the embedded
        // original status, with the outer values passed to getNotEmptyString as the second
        // argument.
        if (retweetedStatusObject != null) {
            retweet_status_id = retweetedStatusObject.getLong("id");
            JSONObject retweetUserObject = retweetedStatusObject.getJSONObject("user");
            from_userID = retweetUserObject.optLong("id", -1);
            screen_name = getNotEmptyString(retweetUserObject.getString("screen_name"), screen_name, null);

            username = getNotEmptyString(retweetUserObject.getString("name"), username, null);
            profileImage = getNotEmptyString(retweetUserObject.getString("profile_image_url"), profileImage, null);
            text = getNotEmptyString(getTweetText(retweetedStatusObject), text, "");
        }
        // Missing reply fields become -1 and the literal string "null".
        long in_reply_to_status_id = getLongOrDefault(jsonObject, "in_reply_to_status_id", -1);
        String in_reply_to_screen_name = getStringOrDefault(jsonObject, "in_reply_to_screen_name", "null");

        boolean favorite = jsonObject.optBoolean("favorited");
        JSONObject containerJsonObject;
        // The tweet is tagged with the active account; getTweets later overwrites this with its
        // own id.
        int account_id = TwitterApiWrapper.account.getAccountId();
        TwitterAccount activeAccount = TwitterApiWrapper.account;
        // Entities come from the same status object as the text, so for a retweet their offsets
        // refer to the original status text used above.
        if (retweetedStatusObject != null) {
            containerJsonObject = retweetedStatusObject.optJSONObject("entities");
        } else {
            containerJsonObject = jsonObject.optJSONObject("entities");

        }
        //TODO: Add a lazy loading of url entities here?
        StringUrlSpan str = new StringUrlSpan(text, null);
        // Read and inner-circle flags start false, and isMention is passed as false here and set
        // after the mentions are parsed.
        Tweet tweet = new Tweet(id, from_userID, str, ts, isPublic, source, favorite, username, screen_name, profileImage, in_reply_to_screen_name, account_id, false
                , false, retweet_status_id, veryRetweetedUser, lat, lon, in_reply_to_status_id
                , false, verified, retweet_count, loc, retweeted_screenname);
        tweet.in_reply_to_user_id = in_reply_to_user_id;
        tweet.description = description;
        if (containerJsonObject != null) {
            parseEntities(tweet, containerJsonObject);
        }


        // A tweet counts as a mention when any mentioned screen name equals the active account's
        // username, ignoring case.
        boolean isMention = false;
        if (tweet.mentions != null) {
            for (MentionEntity mention : tweet.mentions) {
                if (mention.getScreenName().equalsIgnoreCase(activeAccount.getUsername())) {
                    isMention = true;
                }
            }
        }

        // Replaces the plain text span given to the constructor with one carrying the entity spans
        // built from the parsed entities.
        tweet.text = processText(text, tweet.mentions, tweet.hashtags, tweet.urls, tweet.mediaUrls);
        tweet.user = user;
        tweet.isMention = isMention;
        return tweet;
    }

    /**
     * Fills the tweet's four entity arrays from the "urls", "hashtags", "user_mentions" and
     * "media" arrays; a missing key or an empty array leaves the existing value in place.
     */
    private static void parseEntities(final Tweet tweet, final JSONObject containerJsonObject) throws JSONException {
        if (containerJsonObject.has("urls")) {
            JSONArray urlsArray = containerJsonObject.getJSONArray("urls");
            int size = urlsArray.length();
            if (size > 0) {
                tweet.urls = new UrlEntity[size];
                for (int i = 0; i < size; i++) {
                    JSONObject object = urlsArray.getJSONObject(i);
                    tweet.urls[i] = UrlEntity.fromJSON(object);
                }
            }
        }
        if (containerJsonObject.has("hashtags")) {
            JSONArray hashTagEntityArray = containerJsonObject.getJSONArray("hashtags");
            int size = hashTagEntityArray.length();
            if (size > 0) {
                tweet.hashtags = new HashtagEntity[size];
                for (int i = 0; i < size; i++) {
                    JSONObject object = hashTagEntityArray.getJSONObject(i);
                    tweet.hashtags[i] = HashtagEntity.fromJSON(object);
                }
            }

        }
        if (containerJsonObject.has("user_mentions")) {
            JSONArray jsonArray = containerJsonObject.getJSONArray("user_mentions");
            int size = jsonArray.length();
            if (size > 0) {
                tweet.mentions = new MentionEntity[size];
                for (int i = 0; i < size; i++) {
                    tweet.mentions[i] = MentionEntity.fromJSON(jsonArray.getJSONObject(i));
                }
            }
        }

        if (containerJsonObject.has("media")) {
            JSONArray mediaUrls = containerJsonObject.getJSONArray("media");
            int size = mediaUrls.length();
            if (size > 0) {
                tweet.mediaUrls = new MediaUrlEntity[size];
                for (int i = 0; i < size; i++) {
                    tweet.mediaUrls[i] = MediaUrlEntity.fromJSON(mediaUrls.getJSONObject(i));
                }
            }
        }
    }

    /**
     * Attaches a span to each entity's range on the raw text, then unescapes the result; entity
     * indices count Unicode code points, while spans need UTF-16 char indices, hence the
     * per-entity offset.
     */
    private static StringUrlSpan processText(String rawJSONtext, MentionEntity[] mentions,
                                         HashtagEntity[] hashtags, UrlEntity[] urls,
                                         MediaUrlEntity[] mediaUrls) {
        try {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(rawJSONtext);
            if (mentions != null) {
                for (MentionEntity entity : mentions) {
                    int start = entity.getStart();
                    int end = entity.getEnd();
                    //offset the string indexes to properly fit the Java string representation.
                    int offset = rawJSONtext.offsetByCodePoints(0, start) - start;
                    // Worked example: in "😀 @bob" the mention has start 2 and end 6 in code
                    // points; the emoji is two chars, so offsetByCodePoints(0, 2) is 3, the offset
                    // is 1 and the span covers chars 3 to 7. The end reuses the start's offset.
                    stringBuilder.setSpan(new MyURLSpan("@"+ entity.getScreenName()), start + offset, end + offset, 0);
                }
            }
            if (hashtags != null) {
                for (HashtagEntity entity : hashtags) {
                    int start = entity.getStart();
                    int end = entity.getEnd();
                    int offset = rawJSONtext.offsetByCodePoints(0, start) - start;
                    stringBuilder.setSpan(new MyURLSpan("#"+entity.getText()), start + offset, end + offset, 0);
                }
            }
            if (urls != null) {
                for (UrlEntity entity : urls) {
                    int start = entity.getStart();
                    int end = entity.getEnd();
                    int offset = rawJSONtext.offsetByCodePoints(0, start) - start;

                    // URL spans carry the expanded, display and original short link, so the view
                    // can show one and open another.
                    stringBuilder.setSpan(new StringSpanInfo(entity.getExpandedUrl(), entity.getDisplayUrl(), entity.getUrl()),
                            start + offset, end + offset, 0);
                }
            }

            if (mediaUrls != null) {
                for (MediaUrlEntity entity : mediaUrls) {
                    int start = entity.getStart();
                    int end = entity.getEnd();
                    int offset = rawJSONtext.offsetByCodePoints(0, start) - start;

                    // Media spans use the media URL in the slot where ordinary URLs use the
                    // expanded URL.
                    stringBuilder.setSpan(new StringSpanInfo(entity.getMediaUrl(), entity.getDisplayUrl(), entity.getUrl()),
                            start + offset, end + offset, 0);
                }
            }

            // Spans are set on the text exactly as received, before unescaping, so the entity
            // offsets apply to that original string.
            return StringUrlSpan.fromSpannable(StringUrlSpan.unescape(stringBuilder));
        }catch (IndexOutOfBoundsException e) {
            // An entity range that falls outside the text ends up here; the new exception's
            // message lists the raw text and every entity, and the original exception is not
            // attached as its cause.
            StringBuilder builder=new StringBuilder();
            builder.append("failed with entities in ");
            builder.append(rawJSONtext);
            builder.append(" ");
            builder.append(e.getMessage());
            builder.append("\n");
            if (mentions != null) {
                for (int i=0;i<mentions.length;i++){
                    builder.append(mentions[i]);
                }
            }
            if (hashtags != null) {
                for (int i=0;i<hashtags.length;i++){
                    builder.append(hashtags[i]);
                }
            }
            if (urls != null) {
                for (int i=0;i<urls.length;i++){
                    builder.append(urls[i]);
                }
            }
            if (mediaUrls != null) {
                for (int i=0;i<mediaUrls.length;i++){
                    builder.append(mediaUrls[i]);
                }
            }
            throw new IndexOutOfBoundsException(builder.toString());
        }
    }

    /**
     * Collects a UrlEntity for each element of "urls" via readFromJSON, returning an empty list
     * when the key is absent.
     */
    private static ArrayList<UrlEntity> processPlainUrls(JSONObject jsonObject) throws JSONException {
        ArrayList<UrlEntity> pUlrs = new ArrayList<UrlEntity>();
        if (jsonObject.has("urls")) {
            JSONArray urlArray = jsonObject.getJSONArray("urls");

            for (int i = 0; i < urlArray.length(); i++) {
                JSONObject object = urlArray.getJSONObject(i);
                UrlEntity plainUrl = UrlEntity.readFromJSON(object);
                pUlrs.add(plainUrl);
            }
        }
        return pUlrs;
    }

    /**
     * Replaces every occurrence of each entry's "url" in text with that entry's value for the
     * named property, for example swapping a short link for its expanded form; returns text
     * unchanged when arrayKey is missing.
     */
    public static final String processUrls(JSONObject status, String arrayKey,
                                           String text, String property) throws JSONException {
        JSONArray urls = status.optJSONArray(arrayKey);
        if (urls != null) {
            for (int i = 0; i < urls.length(); i++) {
                JSONObject turl = urls.getJSONObject(i);
                // isNull is true for a missing key as well as a JSON null, so entries lacking
                // either field are skipped instead of throwing.
                if (!turl.isNull(property) && !turl.isNull("url"))
                    text = text.replace(turl.getString("url"),
                            turl.getString(property));
            }
        }
        return text;
    }

    /**
     * Exactly (0, 0) is treated as no location, since createFromJson leaves both at 0 when there
     * are no coordinates.
     */
    public boolean hasLocation() {
        return !(latitude == 0 && longitude == 0);
    }

    /**
     * True only for a non-null, non-empty name.
     */
    public boolean hasLocationName() {
        if(location_name != null && location_name.length() > 0) {
            return true;
        }
        return false;
    }
    /**
     * Getters and setters hand over the array reference itself, so changes through it affect this
     * tweet.
     */
    public UrlEntity[] getUrls() {
        return urls;
    }

    public void setUrls(UrlEntity[] urls) {
        this.urls = urls;
    }

    public MediaUrlEntity[] getMediaUrls() {
        return mediaUrls;
    }

    public void setMediaUrls(MediaUrlEntity[] mediaUrls) {
        this.mediaUrls = mediaUrls;
    }

    public HashtagEntity[] getHashtags() {
        return hashtags;
    }

    public void setHashtags(HashtagEntity[] hashtags) {
        this.hashtags = hashtags;
    }

    public MentionEntity[] getMentions() {
        return mentions;
    }

    public void setMentions(MentionEntity[] mentions) {
        this.mentions = mentions;
    }

    /**
     * Relies on the -1 default that createFromJson keeps when there is no "retweeted_status".
     */
    public boolean isRetweet() {
        return retweeted_status_id != -1;
    }
}
