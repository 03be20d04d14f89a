/*
 * Checked exception for failed Facebook API operations that carries an integer reason code next to
 * the message or cause. The reason stays OTHER unless a two-argument constructor sets one of the
 * listed codes, and toString gives only the message.
 */
package com.lantator.net.api.facebook;

/**
 * An exception class that will be thrown when an operation through the Facebook
 * API failed.
 */
public class FacebookException extends Exception {
	public static final int OTHER = 0;
	public static final int JSON_PARSING_ERROR = 1;
	public static final int DOWNLOADING_ERROR = 2;
	public static final int FACEBOOK_ERROR = 3;
	public static final int INCORRECT_PARAMETERS_ERROR = 4;
	public static final int AUTHENTICATION_ERROR = 5;
	public static final String ERROR_TYPE_OAUTH = "OAuthException";
	private int reason = OTHER;

	public FacebookException(Exception e) {
		super(e);
	}

	public FacebookException(Exception e, int reason) {
		super(e);
		this.reason = reason;
	}

	public FacebookException(String detailMessage) {
		super(detailMessage);
	}

	public FacebookException(String detailMessage, int reason) {
		super(detailMessage);
		this.reason = reason;
	}

	@Override
	public String toString() {
		// When built from a cause, the message is the cause's own toString, so that text is what
		// is returned here.
		return super.getMessage();
	}

	public int getReason() {
		return this.reason;
	}
}
