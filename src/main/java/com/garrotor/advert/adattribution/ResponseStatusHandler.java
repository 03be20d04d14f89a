/*
 * Makes the shared URL fetcher accept only 2xx statuses: 200 through 299 pass, while 300 and above
 * fail.
 */
package com.garrotor.advert.adattribution;

import com.garrotor.advert.mraid.UrlConnectionFetcher;

import java.net.HttpURLConnection;

class ResponseStatusHandler extends UrlConnectionFetcher {
	ResponseStatusHandler(UrlConnectionFetcher.Listener listener, HttpURLConnection connection) {
		super(listener, connection);
	}
	
	@Override
	protected boolean isValidResponseCode(int code) {
		return code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE;
	}
}
