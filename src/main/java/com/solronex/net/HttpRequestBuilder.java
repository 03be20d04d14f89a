/*
 * Collects a base URL, headers, query parameters, a request method, an optional OAuth consumer and
 * a chunk size, then turns them into one configured HttpURLConnection in openConnection2. The add
 * and set methods only record state. openConnection2 builds the query string, opens the
 * connection, applies timeouts, headers and method, signs, and enables chunked streaming. It does
 * not call connect, so callers still set output flags and connect themselves.
 */
package com.solronex.net;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

public class HttpRequestBuilder {
	private String url;
	private OAuthConsumer consumer;
	private StringBuilder urlBuilder = new StringBuilder();
	/**
	 * Each map keeps one value per key, so a later add with the same key replaces the earlier
	 * value. Iteration order is unspecified, so header and query order is not fixed.
	 */
	private HashMap<String, String> headers  = new HashMap<String, String>();
	private HashMap<String, String> queryParams  = new HashMap<String, String>();
	/**
	 * Both timeouts are in milliseconds and default to 15 seconds.
	 */
	private int connectTimeout = 15000;
	private int readTimeout = 15000;
	private String requestMethod;
	private int chunkSize = 0;
	private static final char[] alphabet = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	public HttpRequestBuilder(String url) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("url must be not null or empty!");
		}
		this.url = url;
	}

	public HttpRequestBuilder addHeader(String key, String value) {
		// A pair with a null or empty key or value is dropped silently, while addHeaders copies
		// its map as given.
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
			headers.put(key, value);
		}
		return this;
	}

	public HttpRequestBuilder addHeaders(Map<String, String> headers) {
		if (headers != null && !headers.isEmpty()) {
			this.headers.putAll(headers);
		}

		return this;
	}

	public HttpRequestBuilder addQueryParams(Map<String, String> params ) {
		if (params != null && !params.isEmpty()) {
			queryParams.putAll(params);
		}

		return this;
	}

	public HttpURLConnection openConnection2() throws MalformedURLException, IOException {
		urlBuilder.append(url);
		
		if (!queryParams.isEmpty()) {
			urlBuilder.append('?');
			for (String key : queryParams.keySet()) {
				urlBuilder.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(queryParams.get(key), "UTF-8")).append('&');
			}
			
			// This branch runs only with at least one parameter, so there is always a trailing '&'
			// to remove.
			urlBuilder.delete(urlBuilder.length() - 1, urlBuilder.length());
		}
		
		HttpURLConnection connection = (HttpURLConnection)new URL(urlBuilder.toString()).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		
		for (String key : headers.keySet()) {
			connection.addRequestProperty(key, headers.get(key));
		}
		
		if (!TextUtils.isEmpty(requestMethod)) {
			connection.setRequestMethod(requestMethod);
		}

		// Signing runs after the method and headers are set, so the signature covers the finished
		// request. Signing failures are thrown as IOException, so no unsigned connection is returned.
		if (consumer != null) {
			try {
				consumer.sign(connection);
			} catch (OAuthMessageSignerException e) {
				throw new IOException("OAuth signing failed", e);
			} catch (OAuthExpectationFailedException e) {
				throw new IOException("OAuth signing failed", e);
			} catch (OAuthCommunicationException e) {
				throw new IOException("OAuth signing failed", e);
			}
		}

		// A chunk size of 0 or less leaves the connection's default streaming mode in place.
		if (chunkSize > 0) {
			connection.setChunkedStreamingMode(chunkSize);
		}

		return connection;
	}
	
	public void setConsumer(OAuthConsumer consumer) {
		this.consumer = consumer;
	}
	
	public void setRequestMethod(String method) {
		requestMethod = method;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}
}
