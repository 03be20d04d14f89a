package com.garrotor.advert.urlhandler;

import java.util.ArrayList;
import java.util.List;

/** Chain of responsibility for handling urls */
public class UrlHandlerChain {
	private final List<UrlHandler> handlers = new ArrayList<UrlHandler>();

	public void addHandler(UrlHandler handler) {
		handlers.add(handler);
	}

	/**
	 * Handles URL
	 * 
	 * @param url
	 *            to handle
	 * @return true if URL has been handled
	 */
	public boolean handle(String url) {
		// Handlers are tried in insertion order; the first one that returns true ends the search.
		for (UrlHandler handler : handlers) {
			if (handler.handle(url)) {
				return true;
			}
		}
		return false;
	}
}
