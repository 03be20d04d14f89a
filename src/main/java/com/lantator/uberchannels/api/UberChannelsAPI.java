/*
 * Fetches topic configuration and single topics as JSON over HTTP and parses them with
 * UberTopic.getLists at the device's screen density. Each response is cached in a file named from
 * an MD5 of its URL, placed under a caller-given directory prefix. The list call reads any
 * non-empty cache file and deletes it after parsing once it is older than CHANNELS_CACHE_EXPIRE. A
 * parse failure or an empty result deletes the cache and retries recursively while retryCount is
 * at least 0. getTopic checks age before reading instead. I/O errors are swallowed, so callers get
 * an empty list or null. timeCorrection is static state shared by all calls: it is written after
 * each fresh list download and read by the expiry check.
 */
package com.lantator.uberchannels.api;

import android.content.Context;
import android.util.Log;

import com.lantator.helper.UIHelper;
import com.lantator.helper.util.SimpleMD5;
import com.lantator.model.twitter.Tweet;
import com.lantator.net.HttpTransport;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.uberchannels.models.UberTopic;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class UberChannelsAPI {

	public static final String API_ENDPOINT = "http://api.tweetmixx.com";
	public static final String CHANNELS_CONFIGURATION = API_ENDPOINT	+ "/topics?format=json&group=postup&client=droid2";
	public static final String PREF_ACTIVE = "uberchannelsactive";
	private static final String TAG = "UberChannelsAPI";
	/**
	 * 20 × 60 × 1000 = 1,200,000 ms.
	 */
	public static final long CHANNELS_CACHE_EXPIRE = 20 * 60 * 1000; // 20 min channels cache expire
	/**
	 * Offset between the cache file's modification time and the device clock, measured right after
	 * a write.
	 */
	public static long timeCorrection = 0;
	
	public static ArrayList<UberTopic> getAllTopicsAndChannels(Context ctx, String cacheDirectory, int retryCount) {
		return getAllTopicsAndChannels(ctx, cacheDirectory, CHANNELS_CONFIGURATION, retryCount);
	}
	
	public static ArrayList<UberTopic> getAllTopicsAndChannels(Context ctx, String cacheDirectory, String configurationUrl, int retryCount) {
		// The directory and file name are concatenated directly, so cacheDirectory must end with a
		// separator.
		String chachedFileName = SimpleMD5.MD5(configurationUrl) + "_uberchannels2.json";
		ArrayList<UberTopic> lists = new ArrayList<UberTopic>();
		String result = "";
		lists.clear();

		try {
			File cacheFile = new File(cacheDirectory+chachedFileName);
			// Age is not checked here. Expiry is applied only after parsing.
			if (cacheFile.exists() && cacheFile.length() != 0) {
				Log.i(TAG, "========================Using Cached result=========================");
				InputStream is = new FileInputStream(cacheDirectory+ chachedFileName);
				result = HttpTransport.toString(is, null);
			} else {

				Log.i(TAG, "::"+configurationUrl);
				HttpTransport.HttpReturnCode retCode = new HttpTransport.HttpReturnCode();
				// A missing file's lastModified is 0. On a 304 in this branch the cache file is
				// read anyway; if it is absent, FileNotFoundException is caught below and an empty
				// list is returned.
				result = HttpTransport.httpGetString(configurationUrl, HttpTransport.asMap("If-Modified-Since", HttpTransport.getTimeForLastModifiedHeader(cacheFile.lastModified())), retCode);
				int code = retCode.getReturncode();
				if (code != 304) {
					// Copies the response into the cache file through a 2 KB buffer. The finally
					// block closes the stream even if a write fails.
					InputStream is = new ByteArrayInputStream(result.getBytes("UTF-8"));
					FileOutputStream fout = new FileOutputStream(cacheDirectory+ chachedFileName);
					try {

					byte[] bytes = new byte[2048];
					int c = 0;
					while ((c = is.read(bytes)) != -1) {
						fout.write(bytes, 0, c);
					}
					is.close();
					fout.flush();
					} finally {
						fout.close();
					}
					cacheFile = new File(cacheDirectory+chachedFileName);
					// A stored body under 100 bytes is deleted. result still holds the downloaded
					// string, which is parsed next.
					if (cacheFile.exists() && cacheFile.length() < 100) {
						cacheFile.delete();
					} else {
						// Example: if the file system stamps the file 2000 ms ahead of the device
						// clock, timeCorrection becomes 2000 and the expiry check subtracts it
						// again.
						timeCorrection = cacheFile.lastModified() - System.currentTimeMillis();
						InputStream is2 = new FileInputStream(cacheDirectory+ chachedFileName);
						result = HttpTransport.toString(is2, null);
					}
				} else {
					InputStream is2 = new FileInputStream(cacheDirectory+ chachedFileName);
					result = HttpTransport.toString(is2, null);
				}
			}
			

			try {
				List<UberTopic> lists2 = UberTopic.getLists(result, UIHelper.screenDensity(ctx));
				lists.addAll(lists2);
			} catch (Exception ex) {
				// The cache is dropped and the call repeated with retryCount - 1. A start value of
				// 1 allows calls at 1, 0 and -1, i.e. retryCount + 2 attempts in all.
				cacheFile.delete();
				if (retryCount >= 0) {
					lists = getAllTopicsAndChannels(ctx, cacheDirectory, configurationUrl, retryCount -1);
				}
				return lists; 
			}

			// Age is now - lastModified - timeCorrection. Past 20 minutes the file is deleted, but
			// the topics just parsed are still returned.
			if ((System.currentTimeMillis() 
					- cacheFile.lastModified() - timeCorrection) > UberChannelsAPI.CHANNELS_CACHE_EXPIRE) {
				cacheFile.delete();
			}

			// An empty parse result with the cache file still present is treated like a failure:
			// the file is deleted and the call retried.
			if (lists.size() == 0 && cacheFile.exists()) {
				cacheFile.delete();
				if (retryCount >= 0) {
					// recursive
					lists = getAllTopicsAndChannels(ctx, cacheDirectory, configurationUrl, retryCount -1);
				}
			}
		} catch (UnsupportedEncodingException ex) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return lists;
	}
	
	public static UberTopic getTopic(Context ctx, String url, String cacheDirectory) {
		// The "topic_" prefix keeps these files apart from the list cache.
		String chachedFileName = "topic_" + SimpleMD5.MD5(url) + ".json";
		UberTopic topic = null;
		String result = "";

		try {
			File cacheFile = new File(cacheDirectory+ chachedFileName);
			// A file is used only if modified within CHANNELS_CACHE_EXPIRE; this check applies no
			// timeCorrection. A missing file has lastModified 0, so it always refetches.
			if ((cacheFile.lastModified() >= System.currentTimeMillis()
					- CHANNELS_CACHE_EXPIRE) && cacheFile.exists() && cacheFile.length() != 0) {
				InputStream is = new FileInputStream(cacheDirectory+ chachedFileName);
				result = HttpTransport.toString(is, null);;
			} else {
				HttpTransport.HttpReturnCode retCode = new HttpTransport.HttpReturnCode();
				result = HttpTransport.httpGetString(url, HttpTransport.asMap("If-Modified-Since", HttpTransport.getTimeForLastModifiedHeader(cacheFile.lastModified())), retCode);
				Log.i(TAG,"Return Code: "+retCode);
				int code = retCode.getReturncode();
				// After a fresh download result keeps the network string; the written file is not
				// reread.
				if (code != 304) {
					InputStream is = new ByteArrayInputStream(result.getBytes("UTF-8"));
					FileOutputStream fout = new FileOutputStream(cacheDirectory+ chachedFileName);
					try {

					byte[] bytes = new byte[2048];
					int c = 0;
					while ((c = is.read(bytes)) != -1) {
						fout.write(bytes, 0, c);
					}
					is.close();
					fout.flush();
					} finally {
						fout.close();
					}
				} else {
					// On 304 the stored file, stale or empty, is parsed.
					InputStream is2 = new FileInputStream(cacheDirectory+ chachedFileName);
					result = HttpTransport.toString(is2, null);
				}
			}
			
			try {
				List<UberTopic> topics = UberTopic.getLists(result, UIHelper.screenDensity(ctx));
				// Only the first topic is kept. An empty list makes get(0) throw, which deletes
				// the cache and leaves the result null.
				topic = topics.get(0);
			} catch (Exception ex) {
				ex.printStackTrace();
				cacheFile.delete();
			}
		} catch (UnsupportedEncodingException e) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return topic;
	}
	
	public static List<Tweet> getReadOnlyListTimeline(int id, int page) throws TwitterException {
		List<Tweet> tweets = null;

		String json = null;
		int statusCode = 200;
		try {
			// Builds the tweets URL from the topic id and page number.
			String channelUrl = String.format("%s/topics/%d/tweets?format=json&page=%d", API_ENDPOINT, id, page);

			HttpTransport.HttpReturnCode code = new HttpTransport.HttpReturnCode();
			json = HttpTransport.httpGetString(channelUrl, null, code);
            statusCode = code.getReturncode();
		} catch(NullPointerException ex) {
			// A NullPointerException from the transport is reported as a connection failure with
			// code 1.
			throw new TwitterException("Connection failed.", 1);
		}
		
		// Any status other than 200 returns null. A 200 body is still checked by substring for
		// error text, which maps to codes 3 and 6.
		if(200 == statusCode) {
			if (json.contains("error\":\"Not found")) {
				throw new TwitterException("Not found", 3);
			} else if (json.contains("error\":\"Not authorized")) {
				throw new TwitterException("Not authorized", 6);
			}

			tweets = Tweet.getTweets(json, -1);
		}

		return tweets; 
	}

}
