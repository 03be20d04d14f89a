/*
 * Base of the URL handlers: handle returns true to claim a URL, and subclasses call notifyFinished
 * after a successful launch. A null listener is allowed.
 */
package com.garrotor.advert.urlhandler;

abstract public class UrlHandler {
	public interface Listener {
		public abstract void onFinished();
	};

	protected Listener listener;

	public UrlHandler(Listener listener) {
		this.listener = listener;
	}

	protected void notifyFinished() {
		if (listener != null) {
			listener.onFinished();
		}
	}

	public abstract boolean handle(String url);
}
