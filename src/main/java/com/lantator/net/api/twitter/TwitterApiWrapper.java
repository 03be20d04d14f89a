/*
 * Wraps one Twitter REST account behind a single class built on HttpTransport. Each public method
 * builds a parameter map and sends it through twitterGet (a GET with one retry) or apiPost (a POST
 * retried only on a nonce error), then parses the JSON reply into models such as Tweet, User,
 * DirectMessage or TwitterList. GETs end in signedHttpGetString: it checks the shared RATE_LIMITS
 * table before connecting, signs with OAuth or Basic credentials, and afterwards records remaining
 * calls and the server clock offset from the response headers. POSTs end in signedHttpPost, which
 * builds its OAuth Authorization header from oAuthKeys and the clock-corrected timestamp. The
 * account, clock offset, rate-limit figures and list cursor are static, so all instances share
 * them, and setAccount on one instance changes the account every instance uses.
 */
package com.lantator.net.api.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.UCLogger;
import com.lantator.helper.util.Base64;
import com.lantator.helper.util.SimpleMD5;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.FriendshipLookupStatus;
import com.lantator.model.twitter.FriendshipStatus;
import com.lantator.model.twitter.SavedSearch;
import com.lantator.model.twitter.TrendingLocation;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.TwitterList;
import com.lantator.model.twitter.TwitterMediaConfiguration;
import com.lantator.model.twitter.User;
import com.lantator.net.HttpParameter;
import com.lantator.net.HttpTransport;
import com.lantator.net.ImageCache2;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.oauth.OAuthKeys;
import com.lantator.ui.ImageCache;
import com.lantator.ui.StringUrlSpan;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import oauth.signpost.basic.DefaultOAuthConsumer;

import org.apache.http.Header;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.message.BasicHeader;
import org.apache.james.mime4j.MimeException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * asMap, toString(InputStream, ...) and getStringFromStream are called unqualified and come from
 * HttpTransport; most failures leave this class as a TwitterException carrying a reason code that
 * callers switch on.
 */
public final class TwitterApiWrapper extends HttpTransport{
	
	final static String TAG = "Twitter";
	public static final String DEFAULT_CHARSET = "utf-8";
	private static boolean enableCookies = false;
	
	public static final boolean ENABLE_DEBUG=false;
    /**
     * setAccount sets this to true on every call, so the host it builds always starts with https.
     */
    private boolean enableSSL;
    private String name;
    private String password;
    private boolean use_oauth;
    public String  static_referer=null;
    long last_connection_available_check=0;
    long CONNECTION_AVAILABLE_CHECK_TIMEOUT=3000;
    /**
     * The constructor replaces this through setAccount; every endpoint URL in the class is this
     * value with a path appended, so changing it moves all later requests to another host.
     */
    private String TWITTER_HOSTNAME="http://twitter.com";
    /**
     * The four server_* values hold -1 until a response header has been parsed; server_rate_reset
     * keeps the header's value as given, in seconds, while the others are counts or milliseconds.
     */
    public static long server_time_stamp=-1;
    public static long server_rate_limit=-1;
    public static long server_rate_max=-1;
    public static long server_rate_reset=-1;
    /**
     * One entry of RATE_LIMITS for a single endpoint: limit is the remaining call count, resetTime
     * is the local-clock millisecond at which the window reopens, and lastCall is the local
     * millisecond when the entry was last stamped.
     */
    public class RateLimit implements Comparable<RateLimit>{
    						public int limit=0;
    						public long lastCall=0;
    						public String name;
    						public long resetTime;
							public RateLimit(int rateLimit,long resetTime,String name) {
								limit=rateLimit;
		    					this.resetTime=resetTime;
		    					this.name=name;
							}
							
							public RateLimit(int rateLimit,long resetTime,String name,long lastCall) {
								limit=rateLimit;
		    					this.resetTime=resetTime;
		    					this.name=name;
		    					this.lastCall=lastCall;
							}
							
							/**
							 * Orders by remaining count alone, lowest first, so two entries for
							 * different endpoints with the same count compare as equal.
							 */
							@Override
							public int compareTo(RateLimit another) {
								if(this.limit<another.limit)return -1;
								if(this.limit>another.limit)return 1;
								return 0;
							}

							public long getLastCall() {
								return lastCall;
							}

							public void setLastCall(long lastCall) {
								this.lastCall = lastCall;
							}
    						
    					
    					}
    /**
     * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms.
     */
    public static final long CHANNELS_CACHE_EXPIRE=12*60*60*1000;
    /**
     * Server clock minus local clock, in ms; getCorrectedCurrentTimestamp adds it to the local
     * time. A server 5 s ahead of the device gives +5000.
     */
    public static long server_timestamp_difference=0;
    public static final String EMPTYSTRING="";
    public static final String NULLSTRING="null";
    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    public static final long MAX_TWITTER_TIME_OFFSET_ACCURACY=5*60*1000;
    /**
     * 10 minutes is 600,000 ms; trend locations are cached ten times as long, 6,000,000 ms,
     * through apiGetCachable.
     */
    public static final int CACHE_TIMEOUT_LISTS = 10*60*1000;
    public static final int CACHE_TIMEOUT_TRENDS = 10*60*1000;
    public static final int CACHE_TIMEOUT_TREND_LOCATIONS = 100*60*1000;
    /**
     * Keyed by endpoint path, for example /statuses/home_timeline. getRateLimits refills it from
     * the server's resource names and extractRateLimitFromResponse updates one key per response;
     * checkRateLimit reads it before each GET. It is a plain static HashMap shared by all
     * instances and threads.
     */
    public static 	Map<String, RateLimit> RATE_LIMITS=new HashMap<String, TwitterApiWrapper.RateLimit>();
    /**
     * Shared by all instances; getMultipleUsers stores the cursor of its last lookup here,
     * resetCursor sets the first-page value -1, and the list member and subscriber calls send it
     * as the cursor parameter.
     */
    private static 	long current_cursor=-1;
    private static final Header HTTP_USER_AGENT_HEADER=new BasicHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 2.0.50727)");
    /**
     * Static, so setAccount on any instance swaps it for all of them; most methods take the
     * account id and username from here.
     */
    public static TwitterAccount account=new TwitterAccount();
    /**
     * The Constant TWITTER_OPERATION_TIMEOUT is used as operation timeout for both loading and parsing tweet.
     */
    public static final int TWITTER_OPERATION_TIMEOUT=12000;
    
    /**
     * Multipart body that streams from an InputStream; its declared content length comes from the
     * stream's available() count, so the caller must hand it a stream whose available() covers the
     * whole content.
     */
    private class ByteArrayBody extends AbstractContentBody{
    	byte[] buffer=new byte[8192];
		private final String fileName;
		InputStream is;
		public ByteArrayBody(InputStream is, String mimeType,String fileName) {
			super(mimeType);
			this.is=is;
			this.fileName=fileName;
		}

		@Override
		public String getCharset() {
			return null;
		}

		/**
		 * For a file stream available() is the unread byte count; if the call fails, 0 is
		 * reported.
		 */
		@Override
		public long getContentLength() {
			try{
				return is.available();
			}catch(IOException e){
				
			}
			return 0;
		}

		@Override
		public String getFilename() {
			return fileName;
		}

		@Override
		public String getTransferEncoding() {
			return "binary";
		}

		@Override
		public void writeTo(OutputStream os) throws IOException {
			os.write(buffer);
		}

		/**
		 * Copies the stream in chunks of up to 8192 bytes, logging a running total against the
		 * available() figure read before the first chunk; the copy ends when read returns -1 or 0.
		 */
		public void writeTo(OutputStream out, int mode) throws IOException, MimeException {
			int total_length=is.available();
			int cur_length=0;
			int count;
			while((count=is.read(buffer))>0){
				out.write(buffer, 0, count);
				cur_length+=count;
				UCLogger.i(TAG, cur_length+" of "+total_length+" bytes written");
			}
		}
    }
    
    
    /**
     * Holds every id from one ids response and hands them out in slices of MAX_ITEMS_PER_REQUEST,
     * with the cursor that was requested and the next cursor the server reported.
     */
    public static final class UserIdsResult{
    	public static final int MAX_ITEMS_PER_REQUEST=20;
    	public static final int MAX_ITEMS_POSSIBLE=5000;
    	long[] ids;
    	int position=0;
    	long prevCursor=-1, nextCursor=-1;
		/**
		 * A null array becomes an empty one, so the other methods can read ids.length without a
		 * null check.
		 */
		public UserIdsResult(long[] ids) {
			this.ids=ids;
			if(this.ids==null)this.ids=new long[]{};
		}
		
		/**
		 * Rewinds to 0, drains the array through getIds 20 at a time into a copy, then puts the
		 * caller's position back, so calling it does not disturb paging: with 45 ids and position
		 * 20 it returns all 45 and position is 20 again.
		 */
		public long[] getAllIds(){
			if(ids==null)return new long[]{};
			
			int actual_position=position;
			position=0;
			int counter=0;
			long[] finalItems= new long[ids.length];
			long[] items=getIds();
			
			while(items.length>0){
				for(int i=0;i<items.length;i++){
					finalItems[counter++]=items[i];
				}
				items=getIds();
			}
			
			position=actual_position;
			
			return finalItems;
		}
		
		public long[] getIds(){
			return getIds(MAX_ITEMS_PER_REQUEST);
		}

		/**
		 * Returns ids from position up to min(position + count, length) and then moves position
		 * forward by count. With 45 ids and count 20, calls return 20, 20 and 5 ids, after which
		 * position is 60 and the result is empty.
		 */
		public long[] getIds(int count) {
			if (position >= ids.length)return new long[]{};
			int end=Math.min(position+count, ids.length);
			long[] toReturn=null;
			// Arrays.copyOfRange first exists in API level 9, so older devices copy the slice by
			// hand; both branches give the same slice.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD){
				toReturn=new long[end-position];
				for(int i=0;i<end-position;i++){
					toReturn[i]=ids[position+i];
				}
			}else{
				toReturn=Arrays.copyOfRange(ids, position, end);
			}
			
			position+=count;
			return toReturn;
		}
		
		public void resetPosition(){
			position=0;
		}
		
		/**
		 * True while position is still inside the array, i.e. while getIds would return at least
		 * one id.
		 */
		public boolean hasNext(){
			if(position>=ids.length)return false;
			
			int end=Math.min(position+MAX_ITEMS_PER_REQUEST, ids.length);
			
			if(end-position<=0)return false;
			return true;
		}

		public int getPosition(){
			return position;
		}

		public long getPrevCursor() {
			return prevCursor;
		}

		public void setPrevCursor(long prevCursor) {
			this.prevCursor = prevCursor;
		}

		public long getNextCursor() {
			return nextCursor;
		}

		public void setNextCursor(long nextCursor) {
			this.nextCursor = nextCursor;
		}

		public int getSize() {
			return ids.length;
		}
    	
    	
    }
    
    /**
     * Delegates with strictWithSubDomains set to false, the same wildcard rule the library's
     * browser-compatible verifier applies.
     */
    public static class MyHostnameVerfier extends AbstractVerifier{

		@Override
		public void verify(String host, String[] cns, String[] subjectAlts)
				throws SSLException {
			verify(host, cns, subjectAlts, false);
		}
    }
    
    /**
     * Parses the HTTP Date header with English day and month names; SimpleDateFormat keeps mutable
     * state, which is why the HttpURLConnection parse path locks on this object while parsing.
     */
    static final SimpleDateFormat serverTimestampFormat=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",Locale.ENGLISH);
    private static final int connectTimeOutMilliSecs = 50000;
	private static final int timeOutMilliSecs = 50000;
	private OAuthKeys oAuthKeys;
	boolean is_ratelimited;
	final boolean solronexAPI;
	final boolean solronexLoggerAPI;
	
	
	
	/**
	 * setAccount does not read oAuthKeys, so calling it before the keys are stored is harmless; it
	 * does overwrite the static account and the host of this instance.
	 */
	public TwitterApiWrapper(TwitterAccount account,OAuthKeys oAuthKeys,boolean enableSolronexApi,boolean enableUbermedialoggerAPI ) {
		super();
		solronexAPI=enableSolronexApi;
		solronexLoggerAPI=enableUbermedialoggerAPI;
		setAccount(account);
		this.oAuthKeys=oAuthKeys;
	}
	
	/**
	 * Example: "/lists/list" becomes the current host followed by "/lists/list.json".
	 */
	private String createTwitterUrl(String apiPath){
		return String.format("%s%s.json",getTWITTER_HOSTNAME(),apiPath);
	}

    /**
     * Asks for woeid 1, the place id for worldwide trends.
     */
    @Deprecated
    public List<Tweet> getTrends() {
        return getTrends(1);
    }

    /**
     * Reads the "trends" array of the first element of the reply and turns each trend name into a
     * stand-alone Tweet whose id is its index and whose time is now in seconds. A reply without
     * that array gives an empty list; a bad entry ends the loop and returns the trends parsed
     * before it.
     */
    public List<Tweet> getTrends(long woeid) {
    	Map<String, String> vars = new HashMap();
        vars.put("id", String.valueOf(woeid));
        String json = twitterGet(getTWITTER_HOSTNAME()+"/trends/place.json", vars,account.has_credentials());
        List<Tweet> tweetlist = new ArrayList();
        try {
			JSONArray jsonArray=new JSONArray(json);
			JSONArray array;
			try {
				array = jsonArray.getJSONObject(0).getJSONArray("trends");
			} catch (JSONException e1) {
				e1.printStackTrace();
				return tweetlist;

			}
        	for(int i=0;i<array.length();i++){
        		JSONObject jtweet = array.getJSONObject(i);
        		String text= jtweet.getString("name");
        		StringUrlSpan span=new StringUrlSpan(text,null);
        		Tweet t = new Tweet(i, -1, span, new Date().getTime()/1000, true, "trends", false, "", "user_screenname", "user_avatar", "reply_user", -1, false, false, 0, "", 0f, 0f, 0, false, false, 0, null,"");
        		tweetlist.add(t);
        	}
        	
        } catch (JSONException e) {
            UCLogger.i(TAG, e.toString());
        }
        
        return tweetlist;
    }
    
    public List<TrendingLocation> getLocationsForTrends() {
        // Served from the file cache when the stored reply is younger than 100 minutes, so the
        // list of locations is not requested on every screen opening.
        String json = apiGetCachable(getTWITTER_HOSTNAME()+"/trends/available.json", null,account.has_credentials(),CACHE_TIMEOUT_TREND_LOCATIONS);

        List<TrendingLocation> locations = new ArrayList<TrendingLocation>();
        try {
			JSONArray jsonArray=new JSONArray(json);
        	for(int i=0;i<jsonArray.length();i++){
        		JSONObject jTrendingLocation = jsonArray.getJSONObject(i);
        		// parentid is read with optLong, so an entry without it gets 0 instead of failing;
        		// the other four fields must be present.
        		TrendingLocation loc = new TrendingLocation(jTrendingLocation.getString("countryCode"),jTrendingLocation.getLong("woeid"),jTrendingLocation.optLong("parentid"),jTrendingLocation.getString("country"),jTrendingLocation.getString("name"));
        		locations.add(loc);
        	}
        	// Only reached when every entry parsed; a JSONException earlier returns the entries
        	// read so far, unsorted.
        	Collections.sort(locations);
        } catch (JSONException e) {
            UCLogger.i(TAG, e.toString());
        }
        
        return locations;
    }

    public List getPublicTimeline() {
        Map<String, String> vars = asMap("cursor","0","include_entities","true");
        // Credentials are used only when both name and password are known; OAuth accounts can have
        // a null password, in which case the request is marked unauthenticated.
        boolean authenticate = getName() != null && password != null;
        String json = twitterGet(getTWITTER_HOSTNAME()+"/statuses/public_timeline.json", vars,authenticate);
        // The server's error reply is a JSON text, so the check matches its raw text rather than
        // parsing it first.
        if (json.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", TwitterException.NO_VIEW_PERMISSION);
        }
        return Tweet.getTweets(json,-1);
    }
    
    /**
     * JSONObject.opt gives null for a missing key, which is returned as null; an explicit JSON
     * null comes back as JSONObject.NULL and is returned as the text "null".
     */
    protected static String jsonGet(String key, JSONObject json) {
        Object value = json.opt(key);
        return value == null ? null : value.toString();
    }
    
    public OAuthKeys getOAuthKeys(){
    	return oAuthKeys;
    }

    /**
     * Gets the cursor of the last item being returned
     * @return id	The cursor
     */
    public long getCursor(){
    	// The value is static, so it reflects the last getMultipleUsers call on any instance.
    	return current_cursor;
    }
    
    public void resetCursor(){
    	current_cursor=-1;
    }

    /**
     * Exact, case-sensitive match on screenName; returns the first match or null. The assert runs
     * only when assertions are enabled, so otherwise a null list throws NullPointerException, and
     * so does a null name once the list has an entry.
     */
    public static User getUser(String name, List<User> users) {
        assert name != null && users != null;
        for (User user : users) {
            if (name.equals(user.screenName)) {
                return user;
            }
        }
        return null;
    }

    public TwitterAccount getAccount() {
		return account;
	}
	
	public List<User> searchTweetUp(String search, Location loc, int page) {
        // Query, locale, language, country and username go to an external search host; the request
        // is marked unauthenticated.
        Map<String, String> vars = asMap("q", search,"numPosts","0","numAuthors","3","locale",Locale.getDefault().toString(),"lang",Locale.getDefault().getLanguage(),"ua","galvibex","cc",Locale.getDefault().getCountry(),"usr",account.getUsername());
        // Coordinates are sent only when a location was given, so the search is worldwide
        // otherwise.
        if(loc!=null){
            vars.put("lat", String.valueOf(loc.getLatitude()));
            vars.put("long", String.valueOf(loc.getLongitude()));
        }
        String json = twitterGet("http://api.TweetUp.com/TWTDR001/mobile/srch/1.json",vars,false);
        return User.getUsers(json);
	}
	 
	/**
	 * Search twitter
	 * @param search_text	Text to search
	 * @param since_id 		The ID of the last tweet viewed, or -1 if no id
	 * @param isSinceId		true to page to older tweets (max_id), false for newer ones (since_id)
	 * @return tweets		The list of search results
	 */
	public List<Tweet> searchTwitter(String search_text,long since_id,boolean isSinceId) {
		
		// For Twitter accounts the 1.1 search endpoint is used directly through
		// signedHttpGetString, so this path has no retry and no include_entities insertion;
		// include_entities is already in the query string.
		if (account.isTwitter()){
	        Header[] headers=new Header[]{HTTP_USER_AGENT_HEADER};
			// The " -filter:retweets" suffix is part of the encoded query, so retweets are left
			// out of the results; count asks for 50 tweets per page.
			String get_url="https://api.twitter.com/1.1/search/tweets.json?include_entities=true&count=50&q="+URLEncoder.encode(search_text+" -filter:retweets");
			// isSinceId true pages back to older tweets through max_id, false asks for newer ones
			// through since_id; an id of 0 or less adds neither, giving the newest page.
			if(isSinceId){
				if(since_id>0)get_url+="&max_id="+since_id;
			}else{
				if(since_id>0)get_url+="&since_id="+since_id;
			}
	        String response=signedHttpGetString(get_url, null);
	        return Tweet.getSearchResults(response);
	        
			}
	        
		

		// Other account types use their own API host, where since_id is sent as a page number
		// rather than a tweet id.
		String get_url="http://"+account.getApiUrl()+"/search.json?rpp=50&page="+since_id+"&q="+URLEncoder.encode(String.valueOf(search_text));
        String json = twitterGet(get_url,null,false);
        return Tweet.getSearchResults(json);
	
	}
	
	/**
	 * Search twitter, including any location data
	 * @param search_text	Text to search
	 * @param latitude Latitude of circle centre
	 * @param longitude Longitude of circle centre
	 * @param radius Radius of circle centre in kms
	 * @param since_id 		The ID of the last tweet viewed, or -1 if no id
	 * @return tweets		The list of search results
	 */
	public List<Tweet> searchTwitterLocation(String search_text,double latitude,double longitude,int radius, long since_id,boolean isSinceId) {
		//If there is something to search!
		String query_text="";
		// A null search text leaves the query empty, so only the geocode restricts the results.
		try {
			if(search_text!=null){
				query_text = URLEncoder.encode(search_text, "utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Example: 51.5, -0.12 and 10 give "51.5,-0.12,10km".
		String geocode=latitude+","+longitude+","+radius+"km";
		
		Map<String, String> vars = asMap("count","50","include_entities","true","geocode",geocode,"q",query_text);
		// The same max_id/since_id choice as searchTwitter: true pages to older tweets, false
		// fetches newer ones, and a non-positive id adds neither.
		if(isSinceId){
			if(since_id>0)vars.put("max_id", String.valueOf(since_id));
		}else{
			if(since_id>0)vars.put("since_id", String.valueOf(since_id));
		}
        String json = twitterGet("https://api.twitter.com/1.1/search/tweets.json",vars,false);
        
        return Tweet.getSearchResults(json);
	}
    
	/**
	 * Set the account to use when calling the API
	 */
	public void setAccount(TwitterAccount account){
		// Username, password and OAuth flag are copied into fields, but the static account
		// assignment below is what the request methods actually read.
		this.name=account.getUsername();
		this.password=account.getPassword();
        this.enableSSL=true;
		this.use_oauth=account.isOAUTH();
		if(use_oauth){
		}
		TwitterApiWrapper.account=account;
        // Since enableSSL was just set to true, the https branch is always taken; the host comes
        // from the account, so a non-Twitter account sends every call to its own API host.
        if(enableSSL)setTWITTER_HOSTNAME("https://"+account.getApiUrl());
        else setTWITTER_HOSTNAME("http://"+account.getApiUrl());
	}
	
	
	/**
	 * Removes the file apiGetCachable would use for this URL, named by the MD5 of the URL under
	 * the image cache path, so the next call goes to the network.
	 */
	public void clearCacheForUrl(String url){
		File f=new File(ImageCache2.IMAGE_CACHE_PATH+"/"+SimpleMD5.MD5(url));
		f.delete();
	}
	
	
	/**
	 * Wrapper for doing Twitter Get-requests and caching responses in the filesystem. 
	 * @param url
	 * @param vars
	 * @return json response
	 */
	public String apiGetCachable(String url,Map<String, String> vars,boolean authenticate,long timeout){
		// The cache file name depends only on the URL, hashed with MD5.
		File f=new File(ImageCache2.IMAGE_CACHE_PATH+"/"+SimpleMD5.MD5(url));
		// Cache hit needs an existing, non-empty file modified less than timeout ms ago: with
		// timeout 600,000 and a file written 4 minutes ago (240,000 ms) the stored reply is
		// returned.
		if (f.exists() && f.length()>0 && System.currentTimeMillis()-f.lastModified()<timeout){
			FileInputStream fi;
			try {
				fi = new FileInputStream(f);
				String response=HttpTransport.toString(fi,null);
				fi.close();
				UCLogger.i(TAG, "Cache hit: "+url);
				return response;
			} catch (IOException e) {
				e.printStackTrace();
			}
	
		}
		// Reached on a miss or when reading the file failed; the fresh reply is then written over
		// the file.
		String response=twitterGet(url, vars, authenticate);
		FileOutputStream fo;
		// A missing cache directory throws FileNotFoundException and is ignored, leaving no cache;
		// a failed write deletes the partial file so a truncated reply is never served later.
		try {
			fo = new FileOutputStream(f);
			fo.write(response.getBytes());
			fo.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			f.delete();
		}
		return response;
	}
	
	/**
	 * Wrapper for doing Twitter Get-requests. A failed request is retried once.
	 * @param url
	 * @param vars
	 * @param authenticate
	 * @return json response
	 */
	
	public String twitterGet(String url, Map<String, String> vars,boolean authenticate) throws TwitterException{
		// Uses the static account for signing.
		return twitterGet(getAccount(), url, vars, authenticate);
	}
	
	/**
	 * The authenticate argument is not read; signedHttpGetString decides signing by account type.
	 * Null replies, nonce errors and over-capacity pages are turned into exceptions so that the
	 * catch block below retries them once.
	 */
	public String twitterGet(TwitterAccount ta, String url, Map<String, String> vars,boolean authenticate) throws TwitterException{
		UCLogger.i(TAG, "url: "+url);
		if(ta!=null)UCLogger.i(TAG,"Account: "+ta.toString());
		// A null map is replaced so the include_entities default can be added.
		if(vars==null)vars = new HashMap();
        // The default is put into the caller's own map, so that map contains include_entities
        // after the call.
        if (!vars.containsKey("include_entities")) {
            vars.put("include_entities", "true");
        }
		long interval=System.currentTimeMillis();
		try{
			String page=signedHttpGetString(ta, url, vars);
			if (page==null){
				UCLogger.i(TAG, "Empty response - wait and try again");
				throw new Exception("Connection failed. Please try again.");
			}
			if(page.contains("error\":\"Invalid / used nonce")){
				UCLogger.i(TAG,"Invalid / used nonce - retry");
				throw new Exception("Invalid / used nonce - retry");
			}
			if(page.contains("<title>Twitter / Over capacity</title>")){
				UCLogger.i(TAG,"Twitter / Over capacity");
				throw new Exception("Twitter is over capacity.");
			}
			UCLogger.i(TAG,"twitterGet took "+(System.currentTimeMillis()-interval)+" msec");
			return page;
			
		}catch(Exception e){
			// Not-found, rate-limit and gone errors are final and rethrown at once; retrying them
			// would only repeat the same answer and spend another call.
			if(e instanceof TwitterException){
				TwitterException te=(TwitterException)e;
				if(te.getReason()==TwitterException.NOT_FOUND)throw te;
				if(te.getReason()==TwitterException.RATE_LIMIT || te.getReason()==TwitterException.GONE)throw te; 
			}
			//If it failed, wait 400 millis and try again. If it fails now, just give up. 
			UCLogger.i(TAG, "RETRY RETRY - connection FAILED connection: "+url);
			// Pauses 400 ms before the single retry; an interrupt only shortens the pause.
			try {
				Thread.sleep(400);
			} catch (InterruptedException e1) {
				UCLogger.i(TAG, "Thread sleep for connectio retry interrupted");
			}
			// The retry does not repeat the nonce and over-capacity checks, and a failure of any
			// kind here is reported as one generic connection-failed TwitterException.
			try {
				String page=signedHttpGetString(ta, url, vars);
				if (page==null){
					UCLogger.i(TAG, "Empty response - wait and try again");
					throw new TwitterException("Connection failed. Please try again.");
				}
				UCLogger.i(TAG,"twitterGet took "+(System.currentTimeMillis()-interval)+" msec WITH RETRY");
				return page;
			} catch (Exception ec) {
				throw new TwitterException("Connection failed. Please try again.");
			}
		}catch(OutOfMemoryError oom){
			UCLogger.e(TAG, "OOM Error in twitterGet !!! ");
			UCLogger.e(TAG, "Trying to free some memory");
			UCLogger.i(TAG, "mem before GC");
			UCLogger.printMemoryInfo();
			System.gc();
			UCLogger.e(TAG, "mem after GC");
			UCLogger.printMemoryInfo();
			throw new TwitterException("Out of memory", TwitterException.OTHER);
		}

	}
	
    /**
     * One attempt only: no include_entities default, no retry, and authenticate is not read.
     */
    public String apiGetNoRetry(String url, Map<String, String> vars,boolean authenticate) throws TwitterException{

		 
		return signedHttpGetString(url, vars);
    }

	
	/**
	 * Retries once after 400 ms, but only when the reply text carries the nonce error; network
	 * failures come out of signedHttpPost as exceptions and are not retried.
	 */
	private String apiPost(String url, boolean authenticate, Map<String, String> vars) {
		
		String page=twitterPost(url, authenticate, vars, null,oAuthKeys);
		if(page!=null && page.contains("error\":\"Invalid / used nonce")){
			UCLogger.i(TAG,"Invalid / used nonce - retry");
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
				UCLogger.i(TAG, "Thread sleep for connection retry interrupted");
			}
			page=twitterPost(url, authenticate, vars, null,oAuthKeys);
		}
		return page;
	}
	
	/**
	 * authenticate and the oAuthKeys argument are not read; signedHttpPost signs with the
	 * instance's own keys.
	 */
	public String twitterPost(String url,boolean authenticate, Map<String, String> params, Map<String, String> headers, OAuthKeys oAuthKeys) throws TwitterException {
        UCLogger.i(TAG,"Uri: "+url);
        HttpTransport.HttpReturnCode returnCode=new HttpReturnCode();
        // The HttpReturnCode object lets signedHttpPost record the status, so a 403 can turn an
        // IOException into STATUS_IS_DUPLICATE; the recorded code is not returned.
        String page =signedHttpPost(url, params==null?null:params,headers, returnCode);
        return page;
    }

	
    
    
	
	private void setServerTimeStampCorrection(long server_time_stamp) {
		TwitterApiWrapper.server_timestamp_difference=server_time_stamp-System.currentTimeMillis();
		
	}
	
	/**
	 * Header names are matched exactly, case included; any parse error stops the loop, keeping the
	 * values set before it.
	 */
	private void parseServerTimeStamp(Header[] hs) {
		try{
			for(Header h:hs){
				if (h.getName().equals("Date")){
					// "GMT" is replaced by "+0000" because the Z pattern letter expects a numeric
					// zone.
					Date d=serverTimestampFormat.parse(h.getValue().replace("GMT", "+0000"));
					TwitterApiWrapper.server_time_stamp=d.getTime();
					TwitterApiWrapper.server_timestamp_difference=TwitterApiWrapper.server_time_stamp-System.currentTimeMillis();
				}
				if (h.getName().equals("X-RateLimit-Limit")){
					TwitterApiWrapper.server_rate_max=Integer.parseInt(h.getValue());
				}
				if (h.getName().equals("X-RateLimit-Remaining")){
					TwitterApiWrapper.server_rate_limit=Integer.parseInt(h.getValue());
				}	
				if (h.getName().equals("X-RateLimit-Reset")){
					TwitterApiWrapper.server_rate_reset=Long.parseLong(h.getValue());
				}	
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reads the date and rate-limit headers of a live connection; a header that is absent leaves
	 * its static value unchanged.
	 */
	private void parseServerTimeStamp(HttpURLConnection request) {
		try{
			String ts = request.getHeaderField("Date");
			if(ts!=null){
				// Both zone names become "+0000" so the Z pattern accepts them.
				ts=ts.replace("GMT", "+0000").replace("UTC", "+0000");
			}
			String rate_limit = request.getHeaderField("x-rate-limit-limit");
			String rate_limit_remaining = request.getHeaderField("x-rate-limit-remaining");
			String rate_limit_reset = request.getHeaderField("x-rate-limit-reset");
			if(ts!=null){
				Date d;
				// Locked because serverTimestampFormat is a shared static and several request
				// threads may parse at once.
				synchronized (serverTimestampFormat) {
					d = serverTimestampFormat.parse(ts);
				}
				TwitterApiWrapper.server_time_stamp=d.getTime();
				// The offset is server minus local: a server 90 s ahead gives +90,000, which
				// getCorrectedCurrentTimestamp then adds.
				TwitterApiWrapper.server_timestamp_difference=TwitterApiWrapper.server_time_stamp-System.currentTimeMillis();
			}
			
			if (rate_limit!=null){
				TwitterApiWrapper.server_rate_max=Integer.parseInt(rate_limit);
			}
			if (rate_limit_remaining!=null){
				TwitterApiWrapper.server_rate_limit=Integer.parseInt(rate_limit_remaining);
			}
			
			if (rate_limit_reset!=null){
				TwitterApiWrapper.server_rate_reset=Long.parseLong(rate_limit_reset);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * POST friendships/create.json
	 * Befriends the specified user as the authenticating user and returns
	 * the befriended user.
	 *
	 * @param username The screen name of the user to befriend.
	 * @return User
	 */
	public User befriend(String username) throws TwitterException {

        // A null name fails before any request is made; the reply must be a user object, otherwise
        // the JSON error is wrapped in a TwitterException.
        if(username==null)throw new NullPointerException();
        Map<String, String> vars = asMap();
        vars.put("screen_name", username);
		String page = apiPost(getTWITTER_HOSTNAME()+"/friendships/create.json", true, vars);
        UCLogger.i("TwitterAPi", "beFriend: "+page);
        try {
            User u=new User(new JSONObject(page),null);
            return u;
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
	}
	
	/**
	 * 
	 * @param username
	 * @return
	 * @throws TwitterException
	 */
	public User breakFriendship(String username) throws TwitterException{
		
        // A reply that is not a user object, for example an error text, ends in a wrapped
        // JSONException.
        Map<String, String> vars = asMap();
        vars.put("screen_name", username);
        String page = apiPost(getTWITTER_HOSTNAME()+"/friendships/destroy.json", true, vars);
        try {
			User user=new User(new JSONObject(page),null);
			return user;
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	
	}
	
	/**
	 * Blocks the specified user as the authenticating user.
	 * Returns the blocked user when successful.
	 * @param username The screen_name of the user to block.
	 * @return User
	 */
	public User blockUser(String username) throws TwitterException {
		// include_entities false and skip_status true shorten the returned user, which is then
		// parsed without its latest tweet.
		Map<String, String> vars = asMap("screen_name", username, "include_entities", "false", "skip_status", "true");
		String page = apiPost(this.getTWITTER_HOSTNAME()+"/blocks/create.json", true, vars);
		try {
			return new User(new JSONObject(page), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}
	
	/**
	 * Un-blocks the specified user as the authenticating user.
	 * Returns the unblocked user when successful.
	 * @param username The screen_name of the user to unblock.
	 * @return User
	 */
	public User unblockUser(String username) throws TwitterException {
		Map<String, String> vars = asMap("screen_name", username, "include_entities", "false", "skip_status", "true");
		String page = apiPost(this.getTWITTER_HOSTNAME()+"/blocks/destroy.json", true, vars);
		try {
			return new User(new JSONObject(page), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * The reply is not checked; any failure, a TwitterException included, is wrapped in a new
	 * TwitterException.
	 */
	public void createFavorite(long status_id) {
        Map<String, String> vars = asMap();
        vars.put("id", String.valueOf(status_id));
		try {
			apiPost(this.getTWITTER_HOSTNAME()+"/favorites/create.json", true, vars);
		} catch (Exception ex) {
			throw new TwitterException(ex);
		}
	}

	/**
	 * Date.toGMTString gives a text such as "3 Mar 2000 10:00:00 GMT"; a null date yields null.
	 */
	private String date(Date d) {
	  return d == null ? null : d.toGMTString();
	}

	/**
	 * Returns true whenever apiPost returns; a failed request surfaces as the exception thrown by
	 * signedHttpPost.
	 */
	public boolean destroyDirectMessage(long message_id) {
        Map<String, String> vars = asMap();
        vars.put("id", String.valueOf(message_id));
        apiPost(this.getTWITTER_HOSTNAME()+"/direct_messages/destroy.json", true, vars);
		return true;
	}

	public void destroyFavorite(long status_id) {
        Map<String, String> vars = asMap();

		try {
	        vars.put("id", String.valueOf(status_id));
			apiPost(this.getTWITTER_HOSTNAME()+"/favorites/destroy.json", true, vars);
		} catch (Exception ex) {
			throw new TwitterException(ex);
		}
	}

	public boolean reportTweet(long id) throws TwitterException{
        // The id is sent as user_id, so the report is filed against the user with that id; a reply
        // containing "Not found" turns into an exception.
        Map<String, String> vars = asMap("user_id", ""+id);
        String ret=apiPost(this.getTWITTER_HOSTNAME()+"/users/report_spam.json", true, vars);
        if (ret.contains("Not found"))throw new TwitterException("User not found.");
		return true;
	
	}
	
	/**
	 * The tweet id goes into the path; a refusal to delete another user's tweet arrives as reply
	 * text and becomes an exception with the same message.
	 */
	public boolean destroyTweet(long id) throws TwitterException{
        Map<String, String> vars = asMap();

        String ret=apiPost(this.getTWITTER_HOSTNAME()+"/statuses/destroy/"+id+".json", true, vars);
        if (ret.contains("You may not delete another user's status."))throw new TwitterException("You may not delete another user's status.");
		return true;
	}
	
	private String encode(Object s) {
        return URLEncoder.encode(String.valueOf(s));
    }
	
	/**
	 * Returns seconds, the unit OAuth timestamps use: a local clock of 1,000,000,000,000 ms and an
	 * offset of 5,000 give (1,000,000,005,000) / 1000 = 1,000,000,005. Using the server's time
	 * keeps signatures valid when the device clock is wrong.
	 */
	public long getCorrectedCurrentTimestamp(){
		UCLogger.i(TAG, "Server Timestamp: "+server_time_stamp+"Timestamp Before Correction: "+System.currentTimeMillis()+ " After Correction: "+(System.currentTimeMillis()+server_timestamp_difference)+"Diff int:"+(server_timestamp_difference));
		return (System.currentTimeMillis()+server_timestamp_difference)/1000;
	}
	
	/**
	 * Runs before each GET and throws instead of connecting while a recorded limit is used up, so
	 * a blocked endpoint does not spend requests.
	 */
	private void checkRateLimit(String url) throws IOException{
		if (!url.contains(".json")) return; // not an API end point (geonames): no rate limit kept for it
		// The tag is the text between "1.1" and ".json": a URL ending in
		// 1.1/statuses/home_timeline.json yields /statuses/home_timeline, the same form
		// getRateLimits stores.
		String keyTag = url.substring(url.indexOf("1.1") + 3, url.indexOf(".json"));
		if (RATE_LIMITS.containsKey(keyTag)) {
			RateLimit rateLimit = RATE_LIMITS.get(keyTag);
			long forcedRetryInterval = 2*60*1000;
			long lastCallTime = rateLimit.getLastCall();
			long now = System.currentTimeMillis();
			// Once more than 2 minutes (120,000 ms) have passed since the entry was last stamped,
			// one request is let through and the stamp renewed, so a stale zero count cannot block
			// an endpoint for good.
			if(now-lastCallTime>forcedRetryInterval){
				//trigger a try
				UCLogger.e(TAG, "Forced retry intrval exceeded for "+keyTag);
				rateLimit.setLastCall(now);
			}else if (rateLimit.limit <= 0 && now<rateLimit.resetTime){
				
				if(rateLimit!=null){
					// Minutes left are bucketed for the analytics event: 7.5 minutes gives period
					// 7, which falls in the 10 bucket; 0 or 1 gives 1, and anything above 10 gives
					// 15.
					int period=(int)((rateLimit.resetTime-System.currentTimeMillis())/(60000L));
					int value;
					if(period<=1)value=1;
					else if(period<=5)value=5;//5 minutes
					else if(period<=10)value=10;//10 minutes
					else value=15;
					FlurryLogging.trackEvent("Ratelimit", FlurryLogging.asMap("reset_time",value,"area",keyTag));
				}
				UCLogger.e(TAG, "Rate limit detected for "+keyTag);
				throw new TwitterException(getRateLimitMessage(keyTag, rateLimit),
						TwitterException.RATE_LIMIT);
			}
		}
	}

	private String signedHttpGetString(String url,Map<String, String> vars) throws TwitterException {
		
		return signedHttpGetString(getAccount(),url,vars);
	
	}
	
	/**
	 * Looks up an endpoint-specific string resource: /statuses/home_timeline becomes
	 * _statuses_home_timeline, so the resource name is apicall_statuses_home_timeline. Returns
	 * null when the endpoint is empty, the application object is missing or no such resource
	 * exists.
	 */
	private String getRateLimitAlternativeMessage(String endpoint) {
		if (TextUtils.isEmpty(endpoint)) {
			return null;
		}
		endpoint = endpoint.toLowerCase().replaceAll("/", "_");
		String result = null;
		UberSocialApplication app = UberSocialApplication.getApp();
		if (app != null) {
			Resources resources = app.getResources();
			if (resources != null) {
				try {
					int resourceId = resources.getIdentifier("apicall" + endpoint, "string", app.getPackageName());
					if (resourceId > 0) {
						result = resources.getString(resourceId);
					}
				} catch (Exception e) {
					UCLogger.printStackTrace(e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Starts from English defaults, replaces them with localized resources when the application is
	 * available, and uses the endpoint-specific template only when one exists and a RateLimit is
	 * known.
	 */
	private String getRateLimitMessage(String keyTag, RateLimit rateLimit) {
		String timeTag = "less than a minute";
		// %s here is replaced by time for simplicity
		String timeMinutesTag = "%s minutes";

		String result = "Rate limit exceeded";
		UberSocialApplication app = UberSocialApplication.getApp();
		if (app != null) {
			Resources resources = app.getResources();
			if (resources != null) {
				try {
					result = resources.getString(R.string.rate_error_general);
					timeTag = resources.getString(R.string.time_less_than_minute);
					timeMinutesTag = resources.getString(R.string.time_minutes_left);
				} catch (Exception e) {
					UCLogger.printStackTrace(e);
				}
			}
		}
		if (!TextUtils.isEmpty(keyTag)) {
			String finalRateStr = getRateLimitAlternativeMessage(keyTag);
			if (!TextUtils.isEmpty(finalRateStr) && rateLimit != null) {
				// Get time to wait left until call is allowed again
				long timeLeft = (rateLimit.resetTime - System.currentTimeMillis()) / 1000 / 60;
				String timeTagResult = timeTag;
				// timeLeft is whole minutes after integer division: 150 s left gives 2 and the
				// text "2 minutes"; values of 1 or less keep the less-than-a-minute text.
				if (timeLeft > 1) {
					timeTagResult = String.format(timeMinutesTag, timeLeft);
				}
				result = String.format(finalRateStr, timeTagResult);
			}
		}
		return result;
	}
	
	/**
	 * Called after connecting and before the body is read, so a 429 raises a RATE_LIMIT
	 * TwitterException before getInputStream would throw a plain IOException.
	 */
	private void extractRateLimitFromResponse(HttpURLConnection request, String url) throws IOException {
		String keyTag = null;
		if (request.getHeaderFields().containsKey("X-Rate-Limit-Remaining")){
			try{
				// Cut the key tag from end point address
				keyTag = url.substring(url.indexOf("1.1") + 3, url.indexOf(".json"));
				// The reset header is in server seconds; multiplying by 1000 and subtracting the
				// server-minus-local offset gives local milliseconds. Reset 1,000,000,600 with
				// offset +5,000 gives 1,000,000,600,000 − 5,000 = 1,000,000,595,000.
				RATE_LIMITS.put(keyTag,
						new RateLimit(Integer.parseInt(request.getHeaderField("X-Rate-Limit-Remaining")), ((Long.parseLong(request
								.getHeaderField("X-Rate-Limit-Reset"))) * 1000)-server_timestamp_difference, keyTag, System.currentTimeMillis()));
			}catch (Exception e) {
				UCLogger.e(TAG, "Can't get rate limit for " + url, e);
			}
		}
		// Catch 429 Response cod HTTP_TOO_MANY_REQUESTS limit reached error 
		if (request.getResponseCode() == 429) {
			// With no stored entry the message falls back to the general rate-limit text.
			RateLimit rateLimit = null;
			if (RATE_LIMITS.containsKey(keyTag)) {
				rateLimit = RATE_LIMITS.get(keyTag);
			}
			throw new TwitterException(getRateLimitMessage(keyTag, rateLimit), TwitterException.RATE_LIMIT);
		}
	}
	
	/**
	 * Does one signed GET and returns the body text. Errors are mapped to reason codes: unknown
	 * host, I/O and anything unexpected become CONNECTION_FAILED, a 404 becomes NOT_FOUND, and
	 * rate-limit or gone errors pass through unchanged.
	 */
	private String signedHttpGetString(TwitterAccount ta, String url, Map<String, String> vars) throws TwitterException{
			String response;
			String error=null;
			UCLogger.i("ApiLog",url);
			try{
				// Throws RATE_LIMIT before any connection when the stored count for this endpoint
				// is used up.
				checkRateLimit(url);
				
				ConnectionBuilder c=new ConnectionBuilder(url);
				// A fresh signer is built per request with this instance's consumer keys and the
				// account's token, so each request is signed for the account passed in rather than
				// the static one.
				ReqestSigner consumer = new ReqestSigner(oAuthKeys.getConsumerKey(), oAuthKeys.getConsumerSecret());
				consumer.setTokenWithSecret(ta.getOAUTHToken(), ta.getOAUTHSecret());
				// OAuth and Twitter accounts are signed; any other account sends username and
				// password as a Basic Authorization header.
				if (ta.isOAUTH() || ta.isTwitter()) c.setConsumer(consumer);
				else c.addHeader("Authorization", "Basic " + getCredentials(ta.getUsername(), ta.getPassword()));
				c.addParameters(vars);
				//We are only doing get
				c.setHttpMethod("GET");
			
				HttpURLConnection request = c.create();
				
				try {
					request.connect();
					UCLogger.i(TAG,"HttpResponseCode: "+request.getResponseCode() + " " + request.getResponseMessage());
					// A 410 answer means the endpoint was retired; it is thrown as GONE, which the
					// callers rethrow without retrying.
					switch (request.getResponseCode()) {
						case HttpURLConnection.HTTP_GONE: throw new TwitterException("Twitter has just turned off API v1.",TwitterException.GONE);
					}
					
					// Updates the stored limit for this endpoint from the response headers, or
					// throws on 429.
					extractRateLimitFromResponse(request, url);
					
					// Refreshes the server clock offset from every response, so the next signature
					// uses current server time.
					parseServerTimeStamp(request);
					// Reads in 1024-char chunks; the reader uses the platform default charset,
					// which is UTF-8 on Android.
					InputStreamReader rd=new InputStreamReader(request.getInputStream());
					StringBuilder sb = new StringBuilder();
					int tt_read;
					int bt_size=1024;
					char[] cbuf = new char[bt_size];
					while((tt_read=rd.read(cbuf,0,bt_size)) != -1){
							sb.append(cbuf,0,tt_read);
					}
					rd.close();
					response=sb.toString();
				} finally{
					// Read the error stream and disconnect, on success as well as on failure
					try{
						// The error stream is read and the connection closed whether or not the
						// body read succeeded; on success the error stream is usually null.
						error=toString(request.getErrorStream(),null);
						UCLogger.i(TAG,"Error: "+error);
						// After a "Timestamp out of bounds" error the offset is re-read from this
						// response, so the next attempt, such as twitterGet's retry, signs with
						// corrected time.
						if (error!=null && error.contains("Timestamp out of bounds")){
		 					parseServerTimeStamp(request);
		 				}
						
					}catch (Exception e2) {
						e2.printStackTrace();
					}
					request.disconnect();
					// Thrown from finally, this replaces any exception from the body read, and the
					// catch below passes RATE_LIMIT through unchanged.
					if(error!=null && error.contains("Rate limit exceeded."))throw new TwitterException("Rate limit exceeded.", TwitterException.RATE_LIMIT);
				}
				return response;
			}catch (UnknownHostException e) {
				e.printStackTrace();
				UCLogger.i(TAG,"!!! java.net.UnknownHostException "+e.getMessage());
				throw new TwitterException("Could not connect to "+ url+":\n"+e.toString(), TwitterException.CONNECTION_FAILED);
			}catch (FileNotFoundException e) {
				// HttpURLConnection.getInputStream throws FileNotFoundException for a 404 answer,
				// so this is how a missing resource shows up.
				UCLogger.e(TAG, "404 not found: "+url);
				throw new TwitterException("404 Not found", TwitterException.NOT_FOUND);
			}catch (TwitterException e) {
				UCLogger.i(TAG,"TwitterException on "+url);
				// Other TwitterExceptions are rethrown with the same reason and the URL in the
				// message.
				if(e.reason==TwitterException.RATE_LIMIT || e.reason==TwitterException.GONE)throw e;
				throw new TwitterException("Could not get "+ url, e.reason);
			}catch (IOException e) {
				e.printStackTrace();
				UCLogger.i(TAG, "!!! IOException "+e.getMessage());
				throw new TwitterException("Could not connect to "+ url+":\n"+e.toString(),TwitterException.CONNECTION_FAILED);
				
			}catch (Exception e) {
				e.printStackTrace();
				UCLogger.i(TAG, "!!! Exception "+e.toString());
				throw new TwitterException("Could not connect to "+ url+":\n"+e.getMessage(), TwitterException.CONNECTION_FAILED);
	
			}

	}

    /**
    * POST (oAUTH enabled)signed request
    *
    * @param urlString The url to post to
    * @param parameterMap The map of string-string. Values will be URL-encoded (UTF-8), in order to not do any double-url encoding on this,
    * leave input unencoded.
    * @return The plain body of the response as string.
    */
    public String signedHttpPost(final String urlString, final Map<String, String> parameterMap, final Map<String, String> propertyMap, final HttpReturnCode returnCode)
    throws TwitterException {
        // Signs with the static account and the instance keys, writes the parameters as a form
        // body, and returns the reply text; the connection is closed in the finally block on every
        // path.
        String response;
        HttpURLConnection request = null;
    		try {

    			ConnectionBuilder c = new ConnectionBuilder(urlString);

    			UCLogger.d("ApiLog", "POST " + urlString);

    			HttpParameter[] realParameters = null;

                    // Only the non-null values are added to the signing parameters.
                    if (parameterMap != null && parameterMap.size() != 0) {
                            realParameters = new HttpParameter[parameterMap.size()];
                            int i = 0;

                            for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
                                    if (entry.getValue() != null) {
                                            realParameters[i++] = new HttpParameter(entry.getKey(), String.valueOf(entry.getValue()));
                                    }
                            }
                    }

    			// The signature covers method, URL and the form parameters, so the body written
    			// below must hold exactly these values with the same encoding.
    			c.addHeader("Authorization", oAuthKeys.generateAuthorizationHeader("POST", urlString, realParameters, getCorrectedCurrentTimestamp(), account));
    			c.addHeaders(propertyMap);
    			c.addHeader("Content-Type", "application/x-www-form-urlencoded");
    			c.setHttpMethod("POST");

    			request = c.create();

    			request.setDoOutput(true);
    			request.setDoInput(true);

    			request.connect();

    			final StringBuilder sb = new StringBuilder();
    			if ((parameterMap != null) && !parameterMap.isEmpty()) {
    				// Values are UTF-8 percent-encoded as OAuth requires: "a b*~" becomes
    				// "a+b*%7E" from URLEncoder, then "a%20b%2A~" after the three replacements.
    				for (final String key : parameterMap.keySet())
    					sb.append(key).append("=")
    					.append(URLEncoder.encode(parameterMap.get(key), "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")).append(
    							'&');
    				// Drops the trailing '&'; the body stays empty when there are no parameters.
    				sb.delete(sb.length() - 1, sb.length());
    			}

    			final OutputStreamWriter wr = new OutputStreamWriter(request.getOutputStream());
    			wr.write(sb.toString());
    			wr.flush();
    			wr.close();

    			// The status is recorded before reading the body, so the IOException handler can
    			// tell a 403 from other failures.
    			if(returnCode!=null){
    				returnCode.setReturncode(request.getResponseCode());
    				returnCode.setResponse(request.getResponseMessage());
    			}

    			// Same rate-limit recording and 429 check as the GET path.
    			extractRateLimitFromResponse(request, urlString);

    			response = getStringFromStream(request.getInputStream());
    			request.disconnect();

    			return response;
    		} catch (final UnknownHostException e) {
    			e.printStackTrace();
    			UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
    			throw new TwitterException("Could not connect to " + urlString + ":\n" + e.toString(), TwitterException.CONNECTION_FAILED);
    		} catch (final IOException e) {
    			e.printStackTrace();
    			UCLogger.i(TAG, "!!! IOException " + e.getMessage());
    			if (returnCode != null) {
    				// A 403 on a POST is reported as STATUS_IS_DUPLICATE with the server's error
    				// text as the message.
    				if (returnCode.getReturncode() == HttpURLConnection.HTTP_FORBIDDEN) throw new TwitterException(toString(request.getErrorStream(), null), TwitterException.STATUS_IS_DUPLICATE);
    			}
    			throw new TwitterException("Could not connect to " + urlString + ":\n" + e.toString(), TwitterException.CONNECTION_FAILED);
    		} catch (final TwitterException e) {
    			// A 429 keeps its RATE_LIMIT reason; other TwitterExceptions are reported as
    			// CONNECTION_FAILED.
    			if (e.reason == TwitterException.RATE_LIMIT) throw e;
    			throw new TwitterException("Could not connect to " + urlString + ":\n" + e.toString(), TwitterException.CONNECTION_FAILED);
    		} catch (final Exception e) {
    			UCLogger.i(TAG, "!!! Exception " + e.toString());
    			e.printStackTrace();
    			throw new TwitterException("Could not connect to " + urlString + ":\n" + e.getMessage(), TwitterException.CONNECTION_FAILED);
    		} finally {
    			if (request != null) request.disconnect();
    		}
    }

	/**
	 * signpost consumer whose oauth_timestamp comes from the server-corrected clock instead of the
	 * device clock.
	 */
	protected class ReqestSigner extends DefaultOAuthConsumer{
		private static final long serialVersionUID = -7874485419605525319L;

		public ReqestSigner(String consumerKey, String consumerSecret) {
			super(consumerKey, consumerSecret);
		}
		/**
		 * Generates the timestamp from the server-corrected clock.
		 * @return
		 */
		@Override
		protected String generateTimestamp() {
			return String.valueOf(getCorrectedCurrentTimestamp());
		}
		
	}
	
	/**
	 * Signs a request to the version 1 verify_credentials URL, in XML or JSON form.
	 */
	public Header[] getSignatureHeadersForOlderApi(TwitterAccount ta,boolean test_xml) {
		return getSignatureHeaders(ta,test_xml?String.format("https://api.twitter.com/1/account/verify_credentials.%s","xml"):String.format("https://api.twitter.com/1/account/verify_credentials.%s","json"));
	}
	
	/**
	 * The verify-credentials URL is supplied by the caller rather than built here.
	 */
	public Header[] getSignatureHeadersForLockerz(TwitterAccount ta,String verifyCredentialsUrl){
		return getSignatureHeaders(ta,verifyCredentialsUrl);
	}
	
	/**
	 * Same as the version 1 variant but signs the 1.1 verify_credentials URL.
	 */
	public Header[] getSignatureHeaders(TwitterAccount ta,boolean test_xml) {
		return getSignatureHeaders(ta,test_xml?String.format("https://api.twitter.com/1.1/account/verify_credentials.%s","xml"):String.format("https://api.twitter.com/1.1/account/verify_credentials.%s","json"));
	}
	

	
	public Header[] getSignatureHeadersForOlderApi(TwitterAccount ta) {
		return getSignatureHeadersForOlderApi(ta,false);
	}
	
	public Header[] getSignatureHeaders(TwitterAccount ta) {
		return getSignatureHeaders(ta,false);
	}
	
	/**
	 * setAccount(ta) runs first, so the static account and this instance's host switch to ta as a
	 * side effect.
	 */
	private Header[] getSignatureHeaders(TwitterAccount ta,String base) {
		setAccount(ta);		    
	
		String credential_url=base;
		// The pair follows the OAuth Echo pattern: the provider URL plus a GET Authorization
		// header signed for that URL, which another service can replay to verify the account.
		Header[] authorization_headers = {new BasicHeader("X-Auth-Service-Provider", credential_url),
				new BasicHeader("X-Verify-Credentials-Authorization", 
						oAuthKeys.generateAuthorizationHeader("GET", credential_url, null, getCorrectedCurrentTimestamp(),ta))};
		return authorization_headers;
	}
	
	/**
	 * Same request as befriend, but returns true whenever the POST returns, even if the reply is
	 * not a user; request failures still come out of apiPost as exceptions.
	 */
	public boolean followUser(String username) throws TwitterException{
        
        Map<String, String> vars = asMap();
        vars.put("screen_name", username);
		String page = apiPost(this.getTWITTER_HOSTNAME()+"/friendships/create.json", true, vars);
		try {
			new User(new JSONObject(page),null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	

	
	/**
	 * Returns a single page of up to 200 messages, not the multi-page loop.
	 */
	public List<DirectMessage> getDirectMessages() throws TwitterException{
		return getRecentDirectMessages();
	}
	
	/**
	 * The date is sent as its GMT text in the "since" parameter.
	 */
	public List<DirectMessage> getDirectMessages(Date since) throws TwitterException{
		Map<String, String> vars = asMap("since", date(since));
		return getDirectMessages(vars);
	}
	
	public List<DirectMessage> getDirectMessages(Long sinceId, Integer count) throws TwitterException{
		Map<String, String> vars = asMap("count",count,"since_id",sinceId);
		return getDirectMessages(vars);
	}
	
	/**
	 * Asks for pages of 200 messages older than maxId.
	 */
	public List<DirectMessage> getDirectMessagesBefore(long maxId){
		return getDirectMessagesBefore(maxId, 200);
	}
	
	public List<DirectMessage> getDirectMessagesBefore(long maxId, Integer count){
		Map<String, String> vars = asMap("max_id",maxId,"count",count);
		return getDirectMessages(vars);
	}
	
	public List<DirectMessage> getDirectMessagesSent(long sinceId) throws TwitterException{
		Map<String, String> vars = asMap("since_id", Long.toString(sinceId));
		return getDirectMessagesSent(vars);
	}

	/**
	 * 
	 * @param vars
	 * @return List<Direct_message>
	 * @throws TwitterException
	 */
	private List<DirectMessage> getDirectMessages(Map<String, String> vars) throws TwitterException {
		// pageno counts requests: a full page of 200 goes on to the next page, and after the sixth
		// request pageno is 6, so at most six pages and 1,200 messages are gathered.
		int pageno=1;
		List<DirectMessage> msgs = new ArrayList<DirectMessage>();
		long account_user_id = account.getUser_id();
		List<DirectMessage> nextpage;
		
		do{
			// The same vars map is reused for every page, so the page value set below replaces the
			// previous one.
			String json = twitterGet(this.getTWITTER_HOSTNAME()+"/direct_messages.json", vars,true);
			nextpage = DirectMessage.getMessages(json,account_user_id);
			msgs.addAll(nextpage);
			// only a full page of 200 may have more pages after it
			if(nextpage.size()!=200 || pageno>5){
				break;
			}
			pageno++;
			vars.put("page", Integer.toString(pageno));
		}while(true);
		
		return msgs;
	}
	
	/**
	 * Same paging rule as getDirectMessages, at most six pages of 200, against the sent-messages
	 * endpoint.
	 */
	private List<DirectMessage> getDirectMessagesSent(Map<String, String> vars) throws TwitterException {
		int pageno=1;
		List<DirectMessage> msgs = new ArrayList<DirectMessage>();
		long account_user_id = account.getUser_id();
		
		List<DirectMessage> nextpage;
		
		do{
			String json = twitterGet(this.getTWITTER_HOSTNAME()+"/direct_messages/sent.json", vars,true);
			nextpage = DirectMessage.getMessages(json,account_user_id);
			msgs.addAll(nextpage);
			// only a full page of 200 may have more pages after it
			if(nextpage.size()!=200 || pageno>5){
				break;
			}
			pageno++;
			vars.put("page", Integer.toString(pageno));
		}while(true);
		
		return msgs;
	}

	/**
	 * Lists the current account's own favorites, first page only.
	 */
	public List<Tweet> getFavorites() throws TwitterException{
		int account_id=account.getAccountId();
		Map<String, String> vars = new HashMap();
		vars.put("screen_name", account.getUsername());
		String page = twitterGet(this.getTWITTER_HOSTNAME()+"/favorites/list.json", vars,true);
		return Tweet.getTweets(page,account_id);
	}

    public List<Tweet> getFavorites(long id,boolean isUp) {
		int account_id=account.getAccountId();
		Map<String, String> vars=null;
		// isUp pages back to older favorites through max_id; false asks for newer ones through
		// since_id. Both ask for 20, and an id of 0 or less adds neither.
		if (isUp){
			vars = asMap("count",20);
			if(id>0)vars.put("max_id", String.valueOf(id));
		}else{
			vars = asMap("count",20);
			if(id>0) vars.put("since_id", String.valueOf(id));
		}
		String json = null;
		// A NullPointerException during the request is reported as a connection failure.
		try{
			json=twitterGet(this.getTWITTER_HOSTNAME()+"/favorites/list.json", vars,true);
		}catch (NullPointerException e) {
			e.printStackTrace();
			throw new TwitterException("Connection failed.",TwitterException.CONNECTION_FAILED);
		}
        // Error replies are recognised by their raw text before parsing.
        if (json.contains("error\":\"Not found")) {
            throw new TwitterException("Not found", TwitterException.NOT_FOUND);
        }
        if (json.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", TwitterException.NO_VIEW_PERMISSION);
        }
        
        return Tweet.getTweets(json, account_id);
	}
	
	
	
	/**
	 * page_id is sent as a page number for the current account's favorites.
	 */
	public List<Tweet> getFavorites(long page_id) throws TwitterException{
		int account_id=account.getAccountId();
		Map<String, String> vars = asMap("page",""+page_id);
		vars.put("screen_name", account.getUsername());
		String page = twitterGet(this.getTWITTER_HOSTNAME()+"/favorites/list.json", vars,true);
		return Tweet.getTweets(page,account_id);
	}
	
	/**
	 * Same as the page variant, for any screen name.
	 */
	public List<Tweet> getFavorites(String twittername,long page_id) throws TwitterException{
		int account_id=account.getAccountId();
		Map<String, String> vars = asMap("page",""+page_id);
		vars.put("screen_name", twittername);
		String page = twitterGet(this.getTWITTER_HOSTNAME()+"/favorites/list.json", vars,true);
		return Tweet.getTweets(page,account_id);
	}
	
	/**
	 * Switches the shared account to the one given before requesting.
	 */
	@Deprecated
	public List<Tweet> getRetweeted_by_me(TwitterAccount account,long page_id) throws TwitterException{
		setAccount(account);
		int account_id=account.getAccountId();
		Map<String, String> vars = asMap("page",""+page_id);
		String page = twitterGet(this.getTWITTER_HOSTNAME()+"/statuses/retweeted_by_me.json", vars,true);
		return Tweet.getTweets(page,account_id);
	}
	
	
	@Deprecated
	public List<Tweet> getRetweeted_by_user(long page_id,String user_id) throws TwitterException{
		int account_id=account.getAccountId();
		Map<String, String> vars = asMap("id",user_id,"page",""+page_id);
		String page = twitterGet(this.getTWITTER_HOSTNAME()+"/statuses/retweeted_by_user.json", vars,true);
		return Tweet.getTweets(page,account_id);
	}
	
	@Deprecated
	public List<Tweet> getRetweeted_to_me(TwitterAccount account, long page_id) throws TwitterException{
		setAccount(account);
		int account_id=account.getAccountId();
		Map<String, String> vars = asMap("page",""+page_id);
		String page = twitterGet(this.getTWITTER_HOSTNAME()+"/statuses/retweeted_to_me.json", vars,true);
		return Tweet.getTweets(page,account_id);
	}
	
	/**
	 * Switches the shared account, then adds since_id and max_id only when each is positive.
	 */
	public List<Tweet> getRetweets_of_me(TwitterAccount account, long sinceId,long maxId) throws TwitterException{
		setAccount(account);
		int account_id=account.getAccountId();
		Map<String, String> vars = new HashMap<String, String>();
		
		if(sinceId>0)vars.put("since_id", String.valueOf(sinceId));
		if(maxId>0)vars.put("max_id", String.valueOf(maxId));
		
		String page = twitterGet(this.getTWITTER_HOSTNAME()+"/statuses/retweets_of_me.json", vars,true);
		return Tweet.getTweets(page,account_id);
	}
	
	/**
	 * The category is placed into the path as given.
	 */
	public List<User> getSuggestedUsers(String category) throws TwitterException{
		String json = twitterGet(this.getTWITTER_HOSTNAME()+"/users/suggestions/"+category+".json", null,true);
		return User.getUsers(json);
	}

    /**
     * Each retweet carries the retweeting user, so mapping tweets to their users gives the
     * retweeters in reply order.
     */
    public List<User> getRetwetedBy(long page, long tweet,boolean authenticate) throws TwitterException{
    	Map<String, String> vars = asMap("page", page);
    	vars.put("count", "20");
		List<Tweet> tweets = Tweet.getTweets(twitterGet(this.getTWITTER_HOSTNAME()+"/statuses/retweets/"+tweet+".json", vars,authenticate),getAccount().getAccountId()); 
		List<User> friends = new ArrayList<User>();
		if (tweets != null) {
            for (Tweet t : tweets) {
                friends.add(t.user);
            }
        }
		return friends;
	}
	
	/**
	 * page is zero-based for the caller and sent as page + 1.
	 */
	public List<User> getSearchUsers(long page, String username) throws TwitterException{
		List<User> users;
		String json;
		if (account.isTwitter()){
			// The name is encoded here and then put into the vars map.
			Map<String, String> vars = asMap("per_page", "20","q",URLEncoder.encode(username),"page", "" + (page + 1));
			json = twitterGet(this.getTWITTER_HOSTNAME()+"/users/search.json", vars,true);
			users = User.getUsers(json);
		}else{
			// Non-Twitter accounts get the parameters in the query string instead of the map.
			json = twitterGet(this.getTWITTER_HOSTNAME()+"/users/search.json?per_page=20&q="+URLEncoder.encode(username)+"&page="+(page + 1),null,true);
			users = User.getUsers(json);
			
		}	

		return users;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Fixed value; no request is made.
	 */
	@Deprecated
	public int getRateLimitStatus() {
		return 15;
	}

	@Deprecated
	public int getRateLimitStatusUncaught() {
		return 15;
	}
	
	/**
	 * Single request for up to 200 messages, parsed against the account's user id.
	 */
	public List<DirectMessage> getRecentDirectMessages() throws TwitterException{
        long account_user_id = account.getUser_id();

        Map<String, String> vars = asMap("count", 200);
        return DirectMessage.getMessages(twitterGet(this.getTWITTER_HOSTNAME() + "/direct_messages.json", vars, true), account_user_id);
    }

    /**
     * Newest mentions, without paging parameters.
     */
    public List<Tweet> getMentions(boolean expand_twitlonger) throws TwitterException {
    	int account_id = account.getAccountId();
    	Map<String,String> map = asMap("include_entities","true");
        return Tweet.getTweets(twitterGet(this.getTWITTER_HOSTNAME()+"/statuses/mentions_timeline.json",map,true),account_id,expand_twitlonger);
    }

    public List<Tweet> getMentions(Date since) throws TwitterException {
    	Map<String,String> map = asMap("since",date(since),"include_entities","true");
    	int account_id = account.getAccountId();
        return Tweet.getTweets(twitterGet(this.getTWITTER_HOSTNAME()+"/statuses/mentions_timeline.json",map,true),account_id);
    }

    /**
     * Asks for mentions older than tweet_id: max_id is tweet_id − 1, so 1000 asks for 999 and
     * below.
     */
    public List<Tweet> getMentionsBefore(int tweets_per_request, long tweet_id,boolean add_to_auto_expand) throws TwitterException {
    	Map<String,String> map = asMap("max_id",tweet_id-1l,"count",tweets_per_request,"include_entities","true");
    	int account_id;
    	List<Tweet> tweets;
    	account_id = account.getAccountId();
    	try{
    		tweets=Tweet.getTweets(twitterGet(this.getTWITTER_HOSTNAME()+"/statuses/mentions_timeline.json",map,true),account_id,add_to_auto_expand);
    	}catch (TwitterException e) {
			//Only a locked account is retried, after a short wait
    		if(!e.toString().contains("This account is locked due to too many failed login attempts"))throw new TwitterException(e);
    		
    		// A 2 s pause before the single retry for the locked-account case.
    		try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			//now we retry
			tweets=Tweet.getTweets(twitterGet(this.getTWITTER_HOSTNAME()+"/statuses/mentions_timeline.json",map,true),account_id,add_to_auto_expand);
			
		}
		return tweets;
    }

    /**
     * exclusive maps to trim_user, which shortens the user object inside each tweet.
     */
    public List<Tweet> getMentions(long since_id, boolean exclusive, boolean expande_twitlonger) throws TwitterException {
    	
    	int account_id=account.getAccountId();
        Map<String, String> vars = asMap("since_id",""+since_id,"trim_user",exclusive?"true":"false","include_entities","true");
        return Tweet.getTweets(twitterGet(this.getTWITTER_HOSTNAME()+"/statuses/mentions_timeline.json",vars,true),account_id,expande_twitlonger);
    }

    /**
     * The tweet id goes into the path; a reply that is not a tweet object ends in a wrapped
     * JSONException.
     */
    public Tweet getTweet(long tweet_id) throws TwitterException {
        String json=twitterGet(this.getTWITTER_HOSTNAME()+"/statuses/show/"+tweet_id+".json",null,true);
        try {
            JSONObject obj=new JSONObject(json);
            Tweet s=Tweet.createFromJson(obj);
            return s;
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
    }


    /**
     * Takes the user's latest tweet by asking for one; an empty timeline makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public Tweet getTweet(String username) throws TwitterException{
    	int account_id = account.getAccountId();
    	assert username != null;
        Map<String, String> vars = asMap("count", 1);
        vars.put("screen_name", username);
        String json=twitterGet(this.getTWITTER_HOSTNAME()+"/statuses/user_timeline.json", vars,true);
    	return Tweet.getTweets(json,account_id).get(0);
    }
    
    /**
     * Costs one users/show request per call.
     */
    public long  getUserId() {
        User u = show(getName());
        return u.id;
    }

    /**
     * Requests the home timeline; the id argument is not sent. Error texts are checked before
     * parsing, and a nonce or OAuth error text gets one more request.
     */
    public List<Tweet> getUserTimeline(String id,Integer count, long since_id,boolean auto_expand_twitlonger) throws TwitterException {
    	int account_id=account.getAccountId();
    	Map<String, String> vars;
    	// since_id is sent only when positive; otherwise the newest count tweets are asked for.
    	if(since_id>0){
    		vars = asMap("count",count,"since_id",since_id,"include_entities","true");
    	}else{
    		vars = asMap("count",count,"include_entities","true");
    	}
    	String json;
    	try{
			json=twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/home_timeline.json", vars,true);
	        if (json.contains("error\":\"Not authorized"))throw new TwitterException("Not authorized", TwitterException.NO_VIEW_PERMISSION);
	        // The second request goes straight to the same endpoint, adding to the retry
	        // twitterGet already did.
	        if (json.contains("error\":\"Invalid / used nonce") || json.contains("error\":\"Could not authenticate with OAuth")){
	        	Log.i(TAG,"first attempt return Invalid / used nonce - trying a second time before giving up");
	            json = twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/home_timeline.json", vars,true);
	            if (json.contains("error\":\"Not authorized")) throw new TwitterException("Not authorized", TwitterException.NO_VIEW_PERMISSION);
	            else return Tweet.getTweets(json,account_id,auto_expand_twitlonger);
	        }
    	}catch (TwitterException e2) {
			throw e2;
		}catch (Exception e) {
			throw new TwitterException(e);
		}
        return Tweet.getTweets(json,account_id,auto_expand_twitlonger);
    	
    }
    
    /**
     * Same as the variant above with an optional max_id; createTwitterUrl builds the same
     * home-timeline URL the retry uses.
     */
    public List<Tweet> getUserTimeline(String id,Integer count, long since_id,long max_id,boolean auto_expand_twitlonger) throws TwitterException {
    	int account_id=account.getAccountId();
    	Map<String, String> vars;
    	if(since_id>0){
    		vars = asMap("count",count,"since_id",since_id,"include_entities","true");
    	}else{
    		vars = asMap("count",count,"include_entities","true");
    	}
    	// max_id is added only when positive, limiting the page to older tweets.
    	if(max_id>0)vars.put("max_id", String.valueOf(max_id));
    	String json;
    	try{
			json=twitterGet(createTwitterUrl("/statuses/home_timeline"), vars,true);
	        if (json.contains("error\":\"Not authorized"))throw new TwitterException("Not authorized", TwitterException.NO_VIEW_PERMISSION);
	        if (json.contains("error\":\"Invalid / used nonce") || json.contains("error\":\"Could not authenticate with OAuth")){
	        	Log.i(TAG,"first attempt return Invalid / used nonce - trying a second time before giving up");
	            json = twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/home_timeline.json", vars,true);
	            if (json.contains("error\":\"Not authorized")) throw new TwitterException("Not authorized", TwitterException.NO_VIEW_PERMISSION);
	            else return Tweet.getTweets(json,account_id,auto_expand_twitlonger);
	        }
    	}catch (Exception e) {
			throw new TwitterException(e);
		}
        return Tweet.getTweets(json,account_id,auto_expand_twitlonger);
    	
    }
    
    /**
     * 	Retrieves most recent tweets before max_id.
     * @param id
     * @param count
     * @param max_id	Asks for tweets before max_id.
     * @param auto_expand_twitlonger
     * @return
     * @throws TwitterException
     */
    public List<Tweet> getUserTimelineBefore(String id,Integer count, long max_id, boolean auto_expand_twitlonger) throws TwitterException {
    	// Requests tweets older than max_id: 500 gives max_id 499; a max_id of 0 or less is sent
    	// as 0.
    	int account_id=account.getAccountId();
    	Map<String, String> vars;
    	vars = asMap("count",count,"max_id",(max_id>0?(max_id-1):0),"include_entities","true");
    	String json=twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/home_timeline.json", vars,true);
        // Either error text is reported as NO_VIEW_PERMISSION.
        if (json.contains("error\":\"Not authorized") || json.contains("error\":\"Could not authenticate with OAuth")) throw new TwitterException("Not authorized", TwitterException.NO_VIEW_PERMISSION);
        return Tweet.getTweets(json,account_id,auto_expand_twitlonger);
    	
    }
    
    /**
     * 	Retrieves tweets newer than since_id.
     * @param id
     * @param count
     * @param since_id	Asks for tweets after since_id.
     * @param auto_expand_twitlonger
     * @return
     * @throws TwitterException
     */
    public List<Tweet> getUserTimelineSince(String id,Integer count, Long since_id, boolean auto_expand_twitlonger) throws TwitterException {
    	// since_id is sent as given, with no check for positive values.
    	int account_id=account.getAccountId();
    	Map<String, String> vars;
    	vars = asMap("count",count,"since_id",since_id,"include_entities","true");
    	String json=twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/home_timeline.json", vars,true);
        if (json.contains("error\":\"Not authorized") || json.contains("error\":\"Could not authenticate with OAuth")) throw new TwitterException("Not authorized", TwitterException.NO_VIEW_PERMISSION);
    	return Tweet.getTweets(json,account_id,auto_expand_twitlonger);
    }
    
    /**
     * Get tweets for profile before id
     * @param id
     * @param count
     * @param max_id
     * @return
     * @throws TwitterException
     */
    public List<Tweet> getUserTimelineBeforeProfile(String id,Integer count,long max_id) throws TwitterException {
    	// Uses the static account for signing.
    	return getUserTimelineBeforeProfile(getAccount(), id, count, max_id);
    }
    
    /**
     * 
     * @param id
     * @param count
     * @param max_id
     * @return
     * @throws TwitterException
     */
    public List<Tweet> getUserTimelineBeforeProfile(TwitterAccount ta, String id,Integer count,long max_id) throws TwitterException {
    	// The timeline of screen name id is fetched with ta's signature, but the host is this
    	// instance's.
    	int account_id=ta.getAccountId();
    	// max_id − 1 asks for tweets strictly older than max_id.
    	Map<String, String> vars = asMap("count",count,"max_id",max_id-1,"include_entities","true");
    	vars.put("screen_name", id);
    	String json=twitterGet(ta, this.getTWITTER_HOSTNAME() + "/statuses/user_timeline.json", vars,true);
    	if (json.contains("error\":\"Not authorized")) throw new TwitterException("Not authorized", TwitterException.NO_VIEW_PERMISSION);
    	return Tweet.getTweets(json,account_id);
    	
    }
    
    /**
     * Get tweets for profile
     * @param id
     * @param count
     * @param since_id
     * @return
     * @throws TwitterException
     */
    public List<Tweet> getUserTimelineforProfile(String id,Integer count,long since_id) throws TwitterException {
    	return getUserTimelineforProfile(getAccount(), id, count, since_id);
    }
    
    /**
     * 
     * @param id
     * @param count
     * @param since_id
     * @return
     * @throws TwitterException
     */
    public List<Tweet> getUserTimelineforProfile(TwitterAccount acc,String id,Integer count,long since_id) throws TwitterException {
    	// Profile timeline including retweets; since_id is added only when positive, otherwise the
    	// newest count tweets are returned.
    	int account_id=acc.getAccountId();
    	if(since_id>0){
    		Map<String, String> vars = asMap("count",count,"since_id",since_id,"include_rts","true","include_entities","true");
        	vars.put("screen_name", id);
        	UCLogger.i(TAG,"ACCOUNT: "+acc.getUsername());
        	UCLogger.i(TAG,"SCREEN_NAME: "+id);
        	String json=twitterGet(acc, this.getTWITTER_HOSTNAME() + "/statuses/user_timeline.json", vars,true);
        	UCLogger.i(TAG,"USER_TIMELINE JSON: "+(!TextUtils.isEmpty(json)?json:"EMPTY"));
        	if (json.contains("error\":\"Not authorized")) throw new TwitterException("Not authorized", TwitterException.NO_VIEW_PERMISSION);
        	return Tweet.getTweets(json,account_id);
    	
    	}else{
    	
    	Map<String, String> vars = asMap("count",count,"include_rts","true","include_entities","true");
    	vars.put("screen_name", id);
    	UCLogger.i(TAG,"ACCOUNT: "+acc.getUsername());
    	UCLogger.i(TAG,"SCREEN_NAME: "+id);
    	String json=twitterGet(acc, this.getTWITTER_HOSTNAME() + "/statuses/user_timeline.json", vars,true);
    	UCLogger.i(TAG,"USER_TIMELINE JSON: "+(!TextUtils.isEmpty(json)?json:"EMPTY"));
    	if (json.contains("error\":\"Not authorized")) throw new TwitterException("Not authorized", TwitterException.NO_VIEW_PERMISSION);
    	
    	return Tweet.getTweets(json,account_id);
    	}
    }

    /**
     * Encodes the relationship as a number: 1 when source follows target, 2 when target follows
     * source, 3 for both, and 0 for neither or when the reply cannot be parsed.
     */
    public int isFriendship(String source, String target) throws TwitterException {
    	Map<String,String> vars = asMap("source_screen_name",source,"target_screen_name",target);
    	String json = twitterGet(this.getTWITTER_HOSTNAME()+"/friendships/show.json",vars,true);
    	//Invalid / used nonce - retry just once
    	if (json==null ||json.contains("Invalid / used nonce"))json = twitterGet(this.getTWITTER_HOSTNAME()+"/friendships/show.json",vars,true);
    	try {
    		JSONObject obj=new JSONObject(json);
    		// Both flags are read from the relationship's "source" part: following and followed_by
    		// there describe the link in each direction.
    		boolean a_follows_b=obj.getJSONObject("relationship").getJSONObject("source").getBoolean("following");
    		boolean b_follows_a=obj.getJSONObject("relationship").getJSONObject("source").getBoolean("followed_by");
    		if(a_follows_b&&b_follows_a)return 3;//i am friending you
    		else if(a_follows_b)return 1;
    		else if(b_follows_a)return 2;
		} catch (JSONException e) {
			UCLogger.i(TAG, "json page: "+json);
			e.printStackTrace();
		}
    	return 0;
    	
    	
    }

    /**
     * A null reply or the nonce error text gets one more request; a reply that still does not
     * parse becomes PARSER_ERROR.
     */
    public FriendshipStatus isFriendship(String target) throws TwitterException {
    	Map<String,String> vars = asMap("source_screen_name",getAccount().getUsername(),"target_screen_name",target);
    	String json = twitterGet(this.getTWITTER_HOSTNAME()+"/friendships/show.json",vars,true);
    	//Invalid / used nonce - retry just once
    	if (json==null ||json.contains("Invalid / used nonce"))json = twitterGet(this.getTWITTER_HOSTNAME()+"/friendships/show.json",vars,true);
    	try {
    		JSONObject obj=new JSONObject(json);
    		FriendshipStatus status = new FriendshipStatus(obj.getJSONObject("relationship"));
    		return status;
		} catch (JSONException e) {
			UCLogger.i(TAG, "json page: "+json);
			UCLogger.printStackTrace(e);
			throw new TwitterException("Json parser failed at friendship method",TwitterException.PARSER_ERROR);
		}
    }
    
    /**
     * usersToLookUp is sent as one screen_name value, so several names go in as a single
     * comma-separated string.
     */
    public ArrayList<FriendshipLookupStatus> lookupFriendships(String usersToLookUp) throws TwitterException {
    	ArrayList<FriendshipLookupStatus> retVal=new ArrayList<FriendshipLookupStatus>();
    	Map<String,String> vars = asMap("screen_name",usersToLookUp);
    	String json = twitterGet(this.getTWITTER_HOSTNAME()+"/friendships/lookup.json",vars,true);
        
    	// A null reply or the nonce error text yields an empty list rather than a retry.
    	if (json!=null && !json.contains("Invalid / used nonce")){
	    	try {
	    		JSONArray arr=new JSONArray(json);
	    		for(int i=0;i<arr.length();i++){
	    			FriendshipLookupStatus status = new FriendshipLookupStatus(arr.getJSONObject(i));
	    			retVal.add(status);
	    		}

			} catch (JSONException e) {
				UCLogger.i(TAG, "json page: "+json);
				UCLogger.printStackTrace(e);
				throw new TwitterException("Json parser failed at friendship method",TwitterException.PARSER_ERROR);
			}
    	}
		return retVal;
    }
    
    
    /**
     * Check if valid login credentials
     * @return
     * @throws TwitterException 
     */
    public boolean isLoginCorrect() throws TwitterException{
		// Returns false on a null reply or on the server's authentication error texts; network
		// failures come out of twitterGet as exceptions instead.
		boolean loginCorrect = true;
		String page = twitterGet(this.getTWITTER_HOSTNAME()+"/account/verify_credentials.json", null,true);
		if (page == null) {//one retry
			page = twitterGet(this.getTWITTER_HOSTNAME()+"/account/verify_credentials.json", null,true);
		}
		if (page == null || page.contains("Could not authenticate") || page.contains("Incorrect signature")){
			loginCorrect = false;
			UCLogger.i(TAG, "Authentication failed");
		}
		return loginCorrect;
    }

	/**
	 * POST direct_messages/new.json
	 * Sends a new direct message to the specified user from the authenticating
	 * user. Requires both the user and text parameters below. Returns the sent
	 * message when successful.
	 * 
	 * @param senderAccount The account to send tweets on
	 * @param user
	 *            The screen name of the recipient user.
	 * @param text
	 *            The text of your direct message.
	 * @return DirectMessage The sent message
     * @throws TwitterException 
	 */
	public DirectMessage sendMessage(TwitterAccount senderAccount, String user, String text) throws TwitterException {
		try {
			// A non-null sender also becomes the shared account for all later calls.
			if(senderAccount!=null){
				setAccount(senderAccount);
			}
		    Map<String, String> vars = asMap("screen_name", user, "text", text);
		    String result = apiPost(this.getTWITTER_HOSTNAME()+"/direct_messages/new.json", true, vars);

            // These two refusals arrive as reply text here; the first becomes DM_NOT_FOLLOWING and
            // the second STATUS_IS_DUPLICATE, both with the recipient's name as the message.
            if (result != null && result.contains("You cannot send messages to users who are not following you")) {
                UCLogger.i(TAG, result);
                throw new TwitterException(user, TwitterException.DM_NOT_FOLLOWING);
            }

            if (result != null && result.contains("There was an error sending your message: Whoops! You already said that.")) {
                UCLogger.i(TAG, result);
                throw new TwitterException(user, TwitterException.STATUS_IS_DUPLICATE);
            }
            
            try {
                DirectMessage tw=DirectMessage.createFromJson(new JSONObject(result));
                return tw;
            } catch (JSONException e) {
                throw new TwitterException(e);
            }
        } catch (TwitterException ex) {
            // A refusal answered with an error status comes here; the screen reports it by reason 14.
            if (String.valueOf(ex.getMessage()).contains("You cannot send messages to users who are not following you")) {
                throw new TwitterException(user, TwitterException.DM_NOT_FOLLOWING);
            }
            // Other TwitterExceptions keep their reason.
            throw ex;
        } catch (Exception ex) {
            throw new TwitterException(ex);
		}
	}
    
	
	 /**
     * 
     * @param account The account to reply from, or null for the current one
     * @param statusText Text to tweet
     * @param originId The ID of the tweet replied to
     * @param tweetLocation Whether to post location
     * @param latitude Latitude to post
     * @param longitude Longitude to post
     * @param placeId Place ID to post, or 0 to post the coordinates instead
     * @return
     * @throws TwitterException
     */
    public Tweet sendReply(TwitterAccount account,String statusText,long originId, boolean tweetLocation, double latitude, double longitude, long placeId) throws TwitterException {
    	// The replying account also becomes the shared account for all later calls.
    	if(account!=null){
			setAccount(account);
		}
    	Map<String, String> vars = 
    			asMap("status", statusText,"in_reply_to_status_id",String.valueOf(originId),"source","galvibex");
    	if(tweetLocation){
    		if (placeId == 0) {//no place id - so geo tag with coordinates
    			vars.put("lat", String.valueOf(latitude));
    			vars.put("long", String.valueOf(longitude));
    		} else {
                vars.put("place_id", String.valueOf(placeId));
            }
    	}
        // The reply is sent as a status update carrying in_reply_to_status_id and source galvibex.
        String result = apiPost(this.getTWITTER_HOSTNAME()+"/statuses/update.json", true, vars);
		// A duplicate is recognised by the server's error text and reported as
		// STATUS_IS_DUPLICATE.
		if(result!=null && result.contains("error\":\"Status is a duplicate.")){
			throw new TwitterException("Status is a duplicate.", TwitterException.STATUS_IS_DUPLICATE);
		}
        try {
            Tweet t = Tweet.createFromJson(new JSONObject(result));
            return t;
        } catch (JSONException e) {
            throw new TwitterException(e);
        }catch (Exception e) {
        	throw new TwitterException(e);
		}
    }

	public User show(String id) throws TwitterException {
		// id is sent as screen_name, so it must be a screen name, not a numeric id.
		Map<String, String> vars = asMap("screen_name",id,"include_entities","true");
		String json = twitterGet(this.getTWITTER_HOSTNAME()+"/users/show.json", vars,true);

	    // Error pages are matched by their raw text: no server becomes NO_AVAILABLE_SERVER,
	    // missing or suspended users become USER_NOT_FOUND_ERROR, and overload becomes
	    // OVER_CAPACITY.
	    if (json.contains("HTTP Server Error 503 / No available server to handle this request")) {
	        throw new TwitterException("No available server to handle this request", TwitterException.NO_AVAILABLE_SERVER);
	    }
	    if (json.contains("\"error\":\"Not found\"")) {
	        throw new TwitterException(json, TwitterException.USER_NOT_FOUND_ERROR);
	    }
	    if (json.contains("Twitter / Over capacity")) {
	        throw new TwitterException(json, TwitterException.OVER_CAPACITY);
	    }
	    if (json.contains("\"error\":\"User has been suspended")) {
            throw new TwitterException(json, TwitterException.USER_NOT_FOUND_ERROR);
        }
	    try {
            JSONObject uObj=new JSONObject(json);
            User user = new User(uObj,null);
            // The embedded latest status is optional; if it is missing or unreadable the user is
            // returned without it.
            try {
                Tweet t = Tweet.createFromJson(uObj.getJSONObject("status"));
                user.tweet=t;
            } catch (Exception e){
                e.printStackTrace();
            }
            
            return user;
        } catch (JSONException e) {
            // A reply that is not a user object is reported as CONNECTION_FAILED.
            throw new TwitterException(e.toString(), TwitterException.CONNECTION_FAILED);
        }
	}
	
	public boolean updateLocation(String statusText) throws TwitterException {
		// Longer text is rejected before any request; a null text throws NullPointerException
		// here.
		if(statusText.length()>30)throw new IllegalArgumentException("Status text must be 30 characters or less");
		Map<String, String> vars = asMap("location",statusText);
		apiPost(this.getTWITTER_HOSTNAME()+"/account/update_profile.json", true, vars);
		return true;
	}
	
	/**
	 * Sends the text as the profile description; the reply is not checked.
	 */
	public boolean updateBio(String statusText) throws TwitterException {
		Map<String, String> vars = asMap("description",statusText);
		apiPost(this.getTWITTER_HOSTNAME()+"/account/update_profile.json", true, vars);
		return true;
	}
	
	/**
	 * Sends the text as the profile url; the reply is not checked.
	 */
	public boolean updateUrl(String statusText) throws TwitterException {
		Map<String, String> vars = asMap("url",statusText);
		apiPost(this.getTWITTER_HOSTNAME()+"/account/update_profile.json", true, vars);
		return true;
	}
	
	public Tweet sendTweet(TwitterAccount account,String statusText,boolean tweetLocation, double latitude, double longitude, long placeId) throws TwitterException {

	    // The map is built before the account switch; only the request itself depends on the
	    // account.
	    Map<String, String> vars = asMap("status", statusText, "source","galvibex");
		if(account!=null){
			setAccount(account);
		}
		if(tweetLocation){
			if (placeId == 0) {//no place id - so geo tag with coordinates
				vars.put("lat", String.valueOf(latitude));
				vars.put("long", String.valueOf(longitude));
			} else {
                vars.put("place_id", String.valueOf(placeId));
            }
    	}
        // Location is added only when tweetLocation is true: place_id when one is given,
        // coordinates when placeId is 0.
        String result = apiPost(this.getTWITTER_HOSTNAME()+"/statuses/update.json", true, vars);
		if(result!=null && result.contains("Status is a duplicate")){
			throw new TwitterException("Status is a duplicate", TwitterException.STATUS_IS_DUPLICATE);
		}
		Tweet tweet;
        try {
            // A reply that is not valid JSON leads to one more POST with the same parameters; the
            // duplicate check is repeated, and any failure there is wrapped.
            tweet = Tweet.createFromJson(new JSONObject(result));
        } catch (JSONException e) {
            //Try one more time
        	try{
        		 result = apiPost(this.getTWITTER_HOSTNAME()+"/statuses/update.json", true, vars);
        		if(result!=null && result.contains("Status is a duplicate")){
        			throw new TwitterException("Status is a duplicate", TwitterException.STATUS_IS_DUPLICATE);
        		}
                tweet = Tweet.createFromJson(new JSONObject(result));
        	}catch(Exception ec){
        		throw new TwitterException(ec);
        	}
        }catch (Exception e) {
        	throw new TwitterException(e);
		}
        return tweet;
    }

	/**
	 * Reply texts are mapped to reasons: none becomes CONNECTION_FAILED, share-validation failure
	 * becomes CANT_RETWEET_PROTECTED, and not found or an unparseable reply becomes
	 * RETWEET_ALREADY_SENT.
	 */
	public Tweet sendReTweet(TwitterAccount account,long reTweetId) throws TwitterException {

		if(account!=null){
			setAccount(account);
		}
		else UCLogger.i(TAG,"Native retweet with default account");
		
		// The tweet id goes in the path; the only form field is source.
		Map<String, String> vars = asMap("source", "galvibex");
        String result = apiPost(this.getTWITTER_HOSTNAME()+"/statuses/retweet/"+reTweetId+".json", true, vars);
        if (result == null) {
            throw new TwitterException("Connection failed.", TwitterException.CONNECTION_FAILED);
        }
        if (result.contains("Share validations failed")) {//{"error":"Share validations failed"}
            throw new TwitterException("Already retweeted.", TwitterException.CANT_RETWEET_PROTECTED);
        }
        if (result.contains("error\":\"Not found")) {
            throw new TwitterException("Already retweeted.", TwitterException.RETWEET_ALREADY_SENT);
        }
        try {
            Tweet tweet=Tweet.createFromJson(new JSONObject(result));
            return tweet;
        } catch (JSONException e) {
            throw new TwitterException("Already retweeted.", TwitterException.RETWEET_ALREADY_SENT);
        } catch (Exception e) {
            throw new TwitterException(e);
		}
    }
	
	/**
	 * Both known error texts become the same exception message; otherwise the reply is parsed by
	 * SavedSearch.
	 */
	public SavedSearch saveSearch(String query) throws TwitterException{
		Map<String, String> vars = asMap("query", query);
        String result = apiPost(this.getTWITTER_HOSTNAME()+"/saved_searches/create.json", true, vars);
        if(result.contains("error\":\"Not found"))throw new TwitterException("There was an error creating your search.");
        if(result.contains("There was an error creating your search."))throw new TwitterException("There was an error creating your search.");
        return SavedSearch.getSavedSearch(result);
	}
	
	/**
	 * Returns the raw JSON text; parsing is left to the caller.
	 */
	public String getSavedSearches(){
		String page = twitterGet(this.getTWITTER_HOSTNAME()+"/saved_searches/list.json", null,true);
		return page;
    
	}
	
	public void saveSearchDelete(long searchId) throws TwitterException{
		Map<String, String> vars = asMap();
		//TODO: do actual check of response of the returned json object if any
        String result = apiPost(this.getTWITTER_HOSTNAME()+"/saved_searches/destroy/"+searchId+".json", true, vars);
        if(result.contains("error\":\"Not found"))return;
    }

	/**
	 * Header for a POST to url with no body parameters, signed for the shared account.
	 */
	public String getOAuthHeaders(String url) {
		return oAuthKeys.generateAuthorizationHeader("POST", url, null, getCorrectedCurrentTimestamp(), account);
	}
	
	/**
	 * One attempt without retry; any failure, parsing included, yields a configuration of -1, -1,
	 * -1.
	 */
	public TwitterMediaConfiguration getNativeMediaConfiguration(){
		TwitterMediaConfiguration configuration = null;
		try{
			 configuration= new TwitterMediaConfiguration();
			String page=apiGetNoRetry(this.getTWITTER_HOSTNAME()+"/help/configuration.json", null, true);
			JSONObject jsonObject = new JSONObject(page);
			configuration.setMaxMediaSize(jsonObject.getLong("photo_size_limit"));
			configuration.setMaxMediaCount(jsonObject.getInt("max_media_per_upload"));
			configuration.setMediaUrlLength(jsonObject.getInt("characters_reserved_per_media"));
			UCLogger.i(TAG,"Updated native image configuration OK");
		}catch (Exception e) {
			UCLogger.i(TAG, "Error getting calling help/configuration.json");
			configuration=new TwitterMediaConfiguration(-1,-1,-1);
		}
		return configuration;
		
	}
	
	/**
	 * Resizes the image to at most 700 × 700 when possible, Base64-encodes it into a temporary
	 * file, then uploads that file as multipart data; a non-200 answer becomes CONNECTION_FAILED.
	 */
	public void updateProfileImage(
			Activity ctx,
			String imageUrl,
			String ImageCachePath) throws IOException, URISyntaxException, TwitterException, JSONException {
			// The timestamp in the name keeps repeated uploads from writing over each other's temp
			// files.
			String filename=ImageCachePath+"temp_"+System.currentTimeMillis()+".jpg";
			try {
				
				Uri imageFileUri = Uri.parse(imageUrl);
		        // A media-store row gives the stored rotation; when there is none orientation
		        // stays 0.
		        Cursor cur = ctx.managedQuery(imageFileUri, null, null, null, null);
		        
		        int count = cur.getCount();
		        int orientation = 0;
		        if (count > 0){
		            UCLogger.i(TAG,"Image found in Media Library - using media library data ");
		            cur.moveToFirst();
		            UCLogger.i(TAG,"Rotation:  "+cur.getString(cur.getColumnIndex("orientation")));
		            orientation = cur.getInt(cur.getColumnIndex("orientation"));
		        }
				
		        // On a successful resize the temp JPEG is uploaded; otherwise the original URI is
		        // used.
		        filename=ImageCache.resizeImageJPG(ctx.getContentResolver().openFileDescriptor(Uri.parse(imageUrl), "r"), filename, 700, 700, orientation)?filename:imageUrl;
			}catch (Exception e) {
				e.printStackTrace();
				// Any failure in the query or resize falls back to the original image.
				filename=imageUrl;

			}
			String base_64_filename=ImageCachePath+"temp_"+System.currentTimeMillis()+".base64";
			FileInputStream inputstream;
			// content: URIs are opened through the content resolver, anything else as a file path.
			if(filename.startsWith("content:")){
				ParcelFileDescriptor descriptor=ctx.getContentResolver().openFileDescriptor(Uri.parse(filename), "r");
				inputstream=new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
			}else{
				inputstream=new FileInputStream(filename);
			}
			File baseOutFile=new File(base_64_filename);
			
				FileOutputStream fos=new FileOutputStream(baseOutFile);
				try{
					// The whole image is held in memory, since Base64.encode takes the full byte
					// array.
					ByteArrayOutputStream bos=new ByteArrayOutputStream();
					byte[] chunk=new byte[8192];
					int n;
					while((n=inputstream.read(chunk))!=-1)bos.write(chunk,0,n);
					byte[] buf=bos.toByteArray();
					fos.write(Base64.encode(buf).getBytes());
				}finally{
					inputstream.close();
					fos.close();
				}
				
			// The upload reads the Base64 file, not the raw image.
			inputstream=new FileInputStream(baseOutFile);
			int retry=1;
				String url=getTWITTER_HOSTNAME()+"/account/update_profile_image.json";
				// The Authorization header covers only method and URL, since multipart bodies are
				// not part of the OAuth signature.
				ConnectionBuilder c=new ConnectionBuilder(url);
				c.addHeader("Authorization", oAuthKeys.generateAuthorizationHeader("POST", url, null, getCorrectedCurrentTimestamp(), account));
				c.setHttpMethod("POST");
				c.addHeader("Connection", "Keep-Alive");
					

				// The same boundary text must appear in the Content-Type header and in the
				// delimiters uploadMultipart writes.
				String boundary="*********";
				c.addHeader("Content-Type", "multipart/form-data;boundary="+boundary);
				
				HttpURLConnection request = c.create();
				
				request.setDoInput(true);
				request.setDoOutput(true);
				request.setUseCaches(false);
				
				// Chunked streaming sends the body in 1024-byte chunks without buffering it all or
				// needing a Content-Length.
				request.setChunkedStreamingMode(1024);
				request.connect();
				UCLogger.i(TAG, "Try to upload profile image #"+retry);
				
				// Upload errors are only logged; the result is judged from the response code
				// below.
				try{
					uploadMultipart(request.getOutputStream(), inputstream, "profile_image_"+System.currentTimeMillis()+".jpg", boundary);
				}catch (IOException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}finally{
					inputstream.close();
				}
				HttpTransport.HttpReturnCode response=new HttpReturnCode();
				final int responseCode = request.getResponseCode();
				response.setReturncode(responseCode);
				response.setResponse(request.getResponseMessage());
				// The Base64 temp file is removed before the status is checked, so it is gone on
				// failure too.
				baseOutFile.delete();
				request.disconnect();
				if(response.getReturncode()!=200){
					UCLogger.i(TAG, response.getResponse());
					throw new TwitterException("Upload failed", TwitterException.CONNECTION_FAILED);
				}
				return;
		}

		/**
		 * Writes one form part: the opening boundary, a disposition line naming the file, a blank
		 * line, the file bytes in 1024-byte chunks, then CRLF and the closing boundary;
		 * "*********" gives "--*********" and "--*********--". Both streams are closed at the end.
		 */
		private void uploadMultipart(OutputStream body,InputStream fileInputStream,String filename, String boundary) throws URISyntaxException, IOException {
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			
			DataOutputStream dos=new DataOutputStream(body);
				// Upload POST Data
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			// The part's field name is image.
			dos.writeBytes("Content-Disposition: post-data; name=image;filename=" + filename + lineEnd);
			dos.writeBytes(lineEnd);

			int bytesRead;
			int maxBufferSize = 1024;
			byte[] buffer = new byte[maxBufferSize];

			// read file and write it into form...
			bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);

			while (bytesRead > 0) {
				dos.write(buffer, 0, bytesRead);
				bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);
			}
			// send multipart form data necesssary after file data...
			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			UCLogger.d(TAG, "File is written");

			// close streams
			fileInputStream.close();
			dos.flush();
			dos.close();
		}


    /**
     * Fetches one page of blocked ids and compares each, as text, with userID; screenName is not
     * used, and any failure returns false.
     */
    public boolean isBlocked(final String userID, final String screenName) throws TwitterException {
        boolean out;
        try {
            final String page = twitterGet(this.getTWITTER_HOSTNAME()
                            + "/blocks/ids.json",
                    null, true);
            out = false;
            for (long id : parseIds(page)) {
                if (String.valueOf(id).equals(userID)) out = true;
            }
        } catch (final Exception e) {
            UCLogger.printStackTrace(e);
            return false;
        }
        return out;
    }

    static class UploadTask {
		InputStream in;
		Map<String,String> vars;
		Header[] headers;
		String mimeType;
		ProgressDialog progressDialog;
		EditText textMessage;
		
	}

    /**
     * Unsubscribe user from specified list
     *
     * @param list unsubscribe to this list
     */
    public void listUnsubscribe(TwitterList list) {
        // Addresses the list by slug and owner; the reply is only logged.
        Map<String, String> vars = asMap("slug", list.getListname(), "owner_screen_name", list.getListowner());
        final String json = apiPost(createTwitterUrl("/lists/subscribers/destroy"), true, vars);
        UCLogger.i(TAG, "::listUnsubscribe(" + account.toString() + "): " + json);
    }

    /**
     * Subscripbe user to specified list
     *
     * @param list subscribe to this list
     */
    public void listSubscribe(TwitterList list) {
        // Same addressing as listUnsubscribe; the reply is only logged.
        Map<String, String> vars = asMap("slug", list.getListname(), "owner_screen_name", list.getListowner());
        final String json = apiPost(createTwitterUrl("/lists/subscribers/create"), true, vars);
        UCLogger.i(TAG, "::listSubscribe(" + account.toString() + "): " + json);
    }

    /**
     * Get Twitter lists from specified user
     *
     * @param username specified user
     * @return list of TwitterList
     */
    public List<TwitterList> getUserLists(String username) {
        // Parses the reply into lists owned or followed by the user, tied to the current account.
        Map<String, String> vars = asMap("screen_name", username);
        final String json = twitterGet(createTwitterUrl("/lists/list"), vars,true);
        List<TwitterList> result = TwitterList.getLists(json, getAccount());
        return result;
    }
    
    /**
     * Get Twitter lists user is a subscriber of
     *
     * @param username specified user
     * @return list of TwitterList
     */
    public List<TwitterList> getUsersSubscriptions(String username) {
        // Asks for up to TwitterApiPlus.MAX_TWEETS subscribed lists.
        Map<String, String> vars = asMap("screen_name", username, "count", TwitterApiPlus.MAX_TWEETS);
        final String json = twitterGet(this.getTWITTER_HOSTNAME()+"/lists/subscriptions.json", vars,true);
        return TwitterList.getLists(json, getAccount());
    }

    /**
     * Get list of users which subscripbe to specified list
     *
     * @param list check for subscribers of this list
     * @param page 0 starts again from the first cursor
     * @return list of subscibers
     */
    public List<User> listSubscribers(TwitterList list,int page) throws TwitterException{
    	// Page 0 restarts from cursor -1, the first page; other pages send whatever the shared
    	// current_cursor holds from the last call that set it.
    	if (page==0)resetCursor();
        Map<String, String> vars = asMap("cursor", current_cursor);
        vars.put("list_id", list.getListname());
        vars.put("owner_screen_name", list.getListowner());
        final String json = twitterGet(this.getTWITTER_HOSTNAME()+"/lists/subscribers.json", vars,true);
        return User.getUsers(json);
    }

    public void createList(String listname, boolean isPublic){
        // isPublic chooses the "public" or "private" mode.
        Map<String,String> vars = asMap("name", listname, "mode", isPublic ? "public" : "private");
        apiPost(getTWITTER_HOSTNAME()+"/lists/create.json", true, vars);
    }

    public void updateList(String listname, String newlistname, boolean isPublic){
        // The list is addressed by its old slug and the current account as owner; the new name and
        // mode are the values to set.
        Map<String, String> vars = asMap("name", newlistname, "mode" , isPublic ? "public" : "private");
        vars.put("slug", listname);
        vars.put("owner_screen_name", account.getUsername());
        String url = getTWITTER_HOSTNAME()+"/lists/update.json";
        apiPost(url, true, vars);
    }

    public void userLists(String username){
        Map<String,String> vars = asMap("screen_name", username);
        twitterGet(getTWITTER_HOSTNAME()+"/lists/memberships.json", vars, true);
    }

    public void deleteList(TwitterList list){
        // "_method" set to DELETE is sent as a form field on the POST.
        Map<String,String> vars = asMap("_method", "DELETE");
        vars.put("list_id", list.getListname());
        apiPost(getTWITTER_HOSTNAME()+"/lists/destroy.json", true, vars);
    }

    /**
     * Uses the shared account for signing.
     */
    public List<Tweet> getListTimeline(TwitterList list,long id,boolean isUp) throws TwitterException{
    	return getListTimeline(getAccount(), list, id, isUp);
    }
    
    
    
	public List<Tweet> getListTimeline(TwitterAccount account,TwitterList list,long id,boolean isUp) throws TwitterException {
		int account_id=account.getAccountId();
		Map<String, String> vars=null;
		// isUp pages back to older tweets through max_id; false fetches newer ones through
		// since_id; an id of 0 or less adds neither. Each page asks for 20.
		if (isUp){
			vars = asMap("count", 20, "slug", list.getListname(), "owner_screen_name",
					list.getListowner());
			if(id>0)vars.put("max_id", String.valueOf(id));
		}else{
			vars = asMap("count", 20, "slug", list.getListname(), "owner_screen_name",
					list.getListowner());
			if(id>0) vars.put("since_id", String.valueOf(id));
		}
		String json=null;
		try{
			// Signed with the given account, but sent to this instance's host.
			json = twitterGet(account, this.getTWITTER_HOSTNAME() + "/lists/statuses.json", vars,true);
		}catch (NullPointerException e) {
			e.printStackTrace();
			throw new TwitterException("Connection failed.", TwitterException.CONNECTION_FAILED);
		}
        if (json.contains("error\":\"Not found")) {
            throw new TwitterException("Not found", TwitterException.NOT_FOUND);
        }
        if (json.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", TwitterException.NO_VIEW_PERMISSION);
        }
        return Tweet.getTweets(json, account_id);
	}

    public TwitterList showList(String listName) {
        Map<String, String> vars = asMap();
        // The list id is taken from the name part of the URI.
        vars.put("list_id", TwitterList.getListNameFromUri(listName));
        final String json = twitterGet(getTWITTER_HOSTNAME()+"/lists/show.json", vars, true);

        try {
			return new TwitterList(new JSONObject(json), getAccount());
		} catch (JSONException e) {
			e.printStackTrace();
			// The raw reply becomes the exception message.
			throw new TwitterException(json);
		}
    }
    
    public boolean addListMember(TwitterList list, long user_id_to_add){
    	Map<String, String> vars = asMap("user_id", String.valueOf(user_id_to_add), "slug", list.getListname(), "owner_screen_name", list.getListowner());
		// Success is judged by the reply containing the text profile_background_tile.
		return apiPost(getTWITTER_HOSTNAME()+"/lists/members/create.json", true, vars).contains("profile_background_tile");
    }

    /**
     * Cursor rules as in listSubscribers: page 0 restarts at -1.
     */
    public List<User> getListMembers(TwitterList list,int page){
    	if (page==0)resetCursor();
        Map<String, String> vars = asMap("cursor", current_cursor);
        vars.put("list_id", list.getListname());
    	String json = twitterGet(getTWITTER_HOSTNAME()+"/lists/members.json", vars, true);
        return User.getUsers(json);
    }
    
    /**
     * POST lists/members/destroy.json
     * Removes a member from a list. The authenticated user must own the list.
     * @param list
     * @param user_id
     */
    public void removeListMember(TwitterList list,long user_id){
        // The owner is the current account, so only its own lists can be changed this way.
        Map<String, String> vars = asMap("user_id", new Long(user_id).toString());
        vars.put("slug", list.getListname());
        vars.put("owner_screen_name", account.getUsername());
        apiPost(getTWITTER_HOSTNAME()+"/lists/members/destroy.json", true, vars);
    }
	
	  /**
     *  Check if the specified user is a member of the specified list.
      * @param list
      * @param user_id
      * @return
      */
    public boolean showListMember(TwitterList list, long user_id){
    	return showListMember(getAccount(),list,user_id);
    }
    
    /**
     * True only when the returned user's id equals user_id; a not-found answer or any other error
     * returns false.
     */
    public boolean showListMember(TwitterAccount account,TwitterList list, long user_id){
    	boolean retval=false;
    	try{
    	Map<String, String> vars =new HashMap<String, String>();
        vars.put("slug", list.getListname());
        vars.put("user_id", String.valueOf(user_id));
        // The list owner is taken to be the given account.
        vars.put("owner_id", String.valueOf(account.getUser_id()));
        String json = twitterGet(account, getTWITTER_HOSTNAME()+"/lists/members/show.json", vars, true);
        UCLogger.i(TAG, "::showListMember("+account.toString()+"): "+json);
        User u=new User(new JSONObject(json),null);
		if(u.id==user_id)retval=true;
    	}catch (TwitterException e) {
    		UCLogger.printStackTrace(e);
		}catch (JSONException e) {
			UCLogger.printStackTrace(e);

		}catch (Exception e) {
			UCLogger.w(TAG, "404 error while checking list members");
			UCLogger.printStackTrace(e);
		}
		return retval;
}

    /**
     * Trades username and password for an access token with x_auth_mode client_auth, then stores
     * the token, secret, user id and screen name on ta, which is changed in place and returned.
     */
    public TwitterAccount getTransparentOAUTHCredentials(TwitterAccount ta) {

    	Map<String, String> vars = asMap("x_auth_username", ta.getUsername(), "x_auth_password", ta.getPassword(),"x_auth_mode","client_auth");
    	enableCookies=true;
    	String access_token_url = "https://api.twitter.com/oauth/access_token";
    	final HttpParameter realParameters[];
		// Null values are skipped for the signature, the same rule signedHttpPost applies.
		if (vars==null||vars.size()==0)realParameters=null;
		else{
			realParameters=new HttpParameter[vars.size()];
			int i=0;
			for (Map.Entry<String, String> entry : vars.entrySet()) {
				if (entry.getValue()==null)continue;

				realParameters[i++]=new HttpParameter(entry.getKey(),String.valueOf(entry.getValue()));
			}
		}
    	//Must remove OAUTH token from account for this one!
		ta.setOAUTHCredentials(null, null);
    	// Signed for ta after its token was cleared, so only the consumer keys take part in this
    	// signature.
    	Map<String,String> headers=asMap("Authorization", oAuthKeys.generateAuthorizationHeader("POST", access_token_url, realParameters, getCorrectedCurrentTimestamp(), ta));
    	String return_token = twitterPost(access_token_url, false, vars, headers,oAuthKeys);
    	// Check if there was connection response 
    	if(return_token == null) {
    		throw new TwitterException("Connection failed", TwitterException.CONNECTION_FAILED);
    	}
    	// Check if user entered invalid username or password
    	if(return_token.equals("Invalid user name or password")) {
    		// The server's plain-text refusal is matched exactly and reported as
    		// AUTHENTICATION_FAILED.
    		throw new TwitterException("Invalid user name or password", TwitterException.AUTHENTICATION_FAILED);
    	}
    	final ArrayList<HttpParameter> signatureBaseParams=new ArrayList<HttpParameter>();
		// The reply is form-encoded, not JSON, so it is split into name/value pairs first.
		OAuthKeys.decodeTokenParameters(return_token, signatureBaseParams);
		for (HttpParameter p : signatureBaseParams){
			if (p.getName().equals("oauth_token"))ta.setOAUTHToken(p.getValue());
			if (p.getName().equals("oauth_token_secret"))ta.setOAUTHSecret(p.getValue());
			if (p.getName().equals("user_id"))ta.setUser_id(Long.parseLong(p.getValue()));
			if (p.getName().equals("screen_name"))ta.setUsername(p.getValue());
			
			
		}
		enableCookies=false;
		return ta;
    }
	
	public List<User> getIncomingFriendRequests(){
		
		// Cursor -1 asks for the first page of pending follow requests only.
		Map<String, String> vars = asMap("cursor", "-1");
		String json = twitterGet(getTWITTER_HOSTNAME()+"/friendships/incoming.json", vars, true);
		JSONObject obj;
		List<User> list;
		try {
			obj = new JSONObject(json);
			// Ids are joined with a trailing comma: 1 and 2 give "1,2,".
			StringBuffer joined_ids=new StringBuffer();
			JSONArray arr=obj.getJSONArray("ids");
			int length=arr.length();
			// No pending requests returns an empty list without the second request.
			if(length==0)return new ArrayList<User>();
			for(int i=0;i<length;i++){
				joined_ids.append((arr.getLong(i))+",");
				UCLogger.i(TAG, "Found ID: "+arr.getLong(i)+" ids length: "+joined_ids);
			}
			Map<String, String> vars2 = asMap("user_id", joined_ids);
			list=User.getUsers(twitterGet(getTWITTER_HOSTNAME()+"/users/lookup.json", vars2, true));
		} catch (JSONException e) {
			// A reply that cannot be parsed returns null rather than an empty list.
			list=null;
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * A null name fails before any request; the POST goes to a fixed host, not TWITTER_HOSTNAME.
	 */
	public User acceptFollower(String username) throws TwitterException{
 
	        if(username==null)throw new NullPointerException();
	        Map<String, String> vars = asMap();
	        
			String page = apiPost("http://twitter.com/friend_requests/accept/"+username, true, vars);
			
	        try {
	            User u=new User(new JSONObject(page),null);
				return u;
		        
	        } catch (JSONException e) {
	            throw new TwitterException(e);
	        }
	}
	
	/**
	 * Same request shape as acceptFollower, for denying the follow request.
	 */
	public User denyFollower(String username) throws TwitterException{
		 
        if(username==null)throw new NullPointerException();
        Map<String, String> vars = asMap();
        
		String page = apiPost("http://twitter.com/friend_requests/deny/"+username, true, vars);
		
        try {
            User u=new User(new JSONObject(page),null);
			return u;
	        
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
	}

    /**
     * Sets <br>TWITTER_HOSTNAME</br> that will be used for requests
     * @param TWITTER_HOSTNAME Twitter server name that will be
     * used for requests. By default, it is <br>http://twitter.com</br>
     */
	public void setTWITTER_HOSTNAME(String TWITTER_HOSTNAME) {
		// Later endpoint URLs are built on the new value until setAccount overwrites it.
		this.TWITTER_HOSTNAME = TWITTER_HOSTNAME;
	}

    /**
     * @return <br>TWITTER_HOSTNAME</br> that will be used for requests
     */
	public String getTWITTER_HOSTNAME() {
		return TWITTER_HOSTNAME;
	}

    /**
     * Get TwitterList from its uri
     * @param listuri twitter list uri
     * @return TwitterList
     */
    public TwitterList getList(String listuri, boolean isAuthenticationAvailable) {
        // Slug and owner are both taken from the URI; an empty reply or one that is not a list
        // object returns null.
        Map<String, String> vars = asMap("slug", TwitterList.getListNameFromUri(listuri), "owner_screen_name", TwitterList.getListOwnerFromUri(listuri));
        final String json = twitterGet(getTWITTER_HOSTNAME()+"/lists/show.json", vars, isAuthenticationAvailable);
        TwitterList list;
        if (json != null && json.length()!=0) {
            try {
                list = new TwitterList(new JSONObject(json), getAccount());
            } catch (JSONException e) {
                e.printStackTrace();
                list = null;
            }
        } else {
            list = null;
        }
        return list;
    }

	
	/**
	 * Reads remaining_hits from the version 1 endpoint into server_rate_limit; a request or parse
	 * failure stores -1.
	 */
	public void getOldRateLimit(){
		String url="http://api.twitter.com/1/account/rate_limit_status.json";
		
		try{
			String response=twitterGet(url, null, true);
			JSONObject json=new JSONObject(response);
			TwitterApiWrapper.server_rate_limit=json.getInt("remaining_hits");
		}catch (TwitterException te) {
			TwitterApiWrapper.server_rate_limit=-1;
		}catch (JSONException e) {
			TwitterApiWrapper.server_rate_limit=-1;
		}

	}
	
	/**
	 * Rebuilds RATE_LIMITS from the server's table of resources, categories and endpoints,
	 * converting each reset time to local milliseconds as extractRateLimitFromResponse does.
	 */
	public void getRateLimits() throws TwitterException{
		String url= getTWITTER_HOSTNAME()+"/application/rate_limit_status.json";
		String response=twitterGet(url, null, true);
		try {
			JSONObject json=new JSONObject(response).getJSONObject("resources");
			Iterator<String> it=json.keys();
			// Cleared only after "resources" was found, so a bad reply leaves the old table; an
			// error while filling leaves it partly filled.
			RATE_LIMITS.clear();
			while(it.hasNext()){
				JSONObject category=json.getJSONObject(it.next());
				Iterator<String> categoryIt=category.keys();
				while(categoryIt.hasNext()){
					String key=categoryIt.next();
					JSONObject rate_item=category.getJSONObject(key);
					RATE_LIMITS.put(key, new RateLimit(rate_item.getInt("remaining"), (rate_item.getLong("reset")*1000)-server_timestamp_difference,key));
				}
			}
		
		} catch (JSONException e) {
			UCLogger.e(TAG, "Cant parse rate limits", e);
		}catch (Exception e) {
			UCLogger.e(TAG, "Unexpected error", e);
		}
	}
	@Deprecated
	public boolean isRateLimited() {
		return false;
	}
	
	/**
	 * null or empty input returns an immutable empty list without a request; otherwise the ids are
	 * unboxed into an array.
	 */
	public List<User> getMultipleUsers(List<Long> user_ids, long cursor) throws TwitterException {
		if(user_ids == null || user_ids.size() == 0) return Collections.<User>emptyList();
		else {
			long[] ids = new long[user_ids.size()];
			int index = 0;
			for(Long id : user_ids) {
				ids[index] = id;
				index++;
			}
			return getMultipleUsers(ids, cursor);
		}
	}

	public List<User> getMultipleUsers(long[] user_ids, long cursor) throws TwitterException {
		if(user_ids == null) return Collections.<User> emptyList();

		StringBuilder sb=new StringBuilder();
		// Only the first 100 ids are sent in one lookup.
		int maxlength=Math.min(user_ids.length, 100);

		for (int i = 0; i < maxlength; i++) {
			sb.append(user_ids[i]);
			// With three ids the text is "1,2,3".
			if (i != user_ids.length-1) sb.append(",");
		}

		Map<String, String> vars = asMap("user_id",sb.toString(),"cursor",String.valueOf(cursor));
		List<User> users=User.getUsers(twitterGet(this.getTWITTER_HOSTNAME()+"/users/lookup.json", vars,account.has_credentials()));
		// The lookup's cursor becomes the shared cursor used by the list paging calls.
		current_cursor=User.getCursor();
		// The users come back in the order of the ids passed in.
		return sortUsers(user_ids, users);
	}
	
	/**
	 * Sorts users according to the order of user_ids.
	 * @param user_ids
	 * @param users
	 * @return
	 */
	private List<User> sortUsers(long[] user_ids, List<User> users) {
		// For each id in order, every user with that id is appended: ids 5, 3 and users 3, 5 give
		// 5, 3. Users not asked for are dropped, and a repeated id adds its user twice.
		ArrayList<User> sortedUsers = new ArrayList<User>();
		for(int i=0;i<user_ids.length;i++){
			long userId = user_ids[i];
			for(User u : users){
				if(u.getId() == userId){
					sortedUsers.add(u);
				}
			}
		}
		return sortedUsers;
	}

	/**
	 * All names are joined with commas with no 100 cap, and the users are not reordered.
	 */
	public List<User> getMultipleUsers(String[] screen_names, long cursor) throws TwitterException {
		if(screen_names == null) return Collections.<User> emptyList();

		StringBuilder sb=new StringBuilder();

		for (int i = 0; i < screen_names.length; i++) {
			sb.append(screen_names[i]);
			if (i != screen_names.length-1) sb.append(",");
		}

		Map<String, String> vars = asMap("screen_name",sb.toString(),"cursor",String.valueOf(cursor));
		List<User> users=User.getUsers(twitterGet(this.getTWITTER_HOSTNAME()+"/users/lookup.json", vars,account.has_credentials()));
		current_cursor=User.getCursor();
		return users;
	}


	
	public UserIdsResult getFollowersIds(long cursor, String screenName) throws TwitterException{
		Map<String, String> vars = asMap("screen_name",screenName, "cursor",String.valueOf(cursor));
		String json = twitterGet(this.getTWITTER_HOSTNAME()+"/followers/ids.json", vars, account.has_credentials());
		long[] ids=parseIds(json);
		UserIdsResult userIdsResult = new TwitterApiWrapper.UserIdsResult(ids);
		// The requested cursor is kept as prevCursor and the reply's next_cursor as nextCursor, so
		// the caller can page back and forward.
		userIdsResult.setPrevCursor(cursor);
		userIdsResult.setNextCursor(parseNextCursor(json));
		
		return userIdsResult;
	}
	
	/**
	 * Same as getFollowersIds for the accounts the user follows, with authentication chosen by the
	 * caller.
	 */
	public UserIdsResult getFriendsIds(long cursor,String screenName,boolean authenticate) throws TwitterException{
		Map<String, String> vars = asMap("screen_name",screenName, "cursor",String.valueOf(cursor));
		String json = twitterGet(this.getTWITTER_HOSTNAME()+"/friends/ids.json", vars,authenticate);
		long[] ids=parseIds(json);
		UserIdsResult userIdsResult = new TwitterApiWrapper.UserIdsResult(ids);
		userIdsResult.setPrevCursor(cursor);
		userIdsResult.setNextCursor(parseNextCursor(json));
		return userIdsResult;
	}
	
	/**
	 * A reply without an "ids" array gives an empty array; a reply that is not a JSON object
	 * becomes PARSER_ERROR.
	 */
	private long[] parseIds(final String json) {
		try{
			JSONObject retVal = new JSONObject(json);
			JSONArray jIds=retVal.optJSONArray("ids");
			if(jIds==null)return new long[]{};
			int len=jIds.length();
			long[] ids=new long[len];
			for(int i=0;i<len;i++){
				ids[i]=jIds.getLong(i);
			}
			return ids;
		}catch (JSONException e) {
			e.printStackTrace();
			throw new TwitterException(e.getMessage(),TwitterException.PARSER_ERROR);
		}
	}
	
	private long parseNextCursor(final String json) {
		try{
			// optLong gives 0 when next_cursor is missing.
			return new JSONObject(json).optLong("next_cursor");
		}catch (JSONException e) {
			e.printStackTrace();
			throw new TwitterException(e.getMessage(),TwitterException.PARSER_ERROR);
		}
	}
}
