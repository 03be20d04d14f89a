package com.lantator.net.api.twitter;

import com.lantator.helper.UCLogger;

/**
 * Unchecked, so API calls can throw it without declaring it. The reason holds one of the int codes
 * below and defaults to OTHER.
 */
public class TwitterException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public static final String EMPTY_RESPONSE_MESSAGE = "Connection failed. Please try again.";

    /**
     * Unknown error
     */
    public static final int OTHER = 0;

    /**
     * Connection failed
     */
    public static final int CONNECTION_FAILED = 1;

    /**
     * API limit reached
     */
    public static final int RATE_LIMIT = 2;

    /**
     * Entity not found or out of range
     */
    public static final int NOT_FOUND = 3;

    /**
     * Unable to parse stream
     */
    public static final int PARSER_ERROR = 4;

    /**
     * User not found
     */
    public static final int USER_NOT_FOUND_ERROR = 5;

    /**
     * Insufficient permission to view
     */
    public static final int NO_VIEW_PERMISSION = 6;

    /**
     * Server overloaded
     */
    public static final int NO_AVAILABLE_SERVER = 7;

    /**
     * Retweet was already sent to the service
     */
    public static final int RETWEET_ALREADY_SENT = 8;

    /**
     * Could not save this to Twitter because it is over capacity
     */
    public static final int OVER_CAPACITY = 9;


    /**
     * Protected tweets cannot be retweeted.
     */
    public static final int CANT_RETWEET_PROTECTED = 10;

    public static final int STATUS_IS_DUPLICATE = 11;

    public static final int TIME_NOT_ACCURATE = 12;

    public static final int AUTHENTICATION_FAILED = 13;

    public static final int DM_NOT_FOLLOWING = 14;

    /**
     * 410 - Deprecated and retired object.
     */
    public static final int GONE = 15;

    int reason = OTHER;


    /**
     * Wrapping another TwitterException keeps its reason. Any other cause leaves OTHER.
     */
    public TwitterException(Exception cause) {
        super(cause);

        if (cause instanceof TwitterException) {
            this.reason = ((TwitterException) cause).getReason();

        }

    }

    /**
     * The reason stays OTHER.
     */
    public TwitterException(String message) {
        super(message);

    }

    /**
     * Not-found and parser errors are logged when the exception is built. The reason is stored
     * without any range check.
     */
    public TwitterException(String message, int reason) {
        super(message);

        if (reason == NOT_FOUND)
            UCLogger.i("ExceptionLogger", "404 + not found exception");

        if (reason == PARSER_ERROR)
            UCLogger.i("ExceptionLogger", "Parser Error" + message);


        this.reason = reason;
    }


    /**
     * Returns the message alone, without the class name. When built from a cause, the message is
     * the cause's toString.
     */
    @Override
    public String toString() {
        return getMessage();

    }

    public int getReason() {
        return reason;
    }


}
