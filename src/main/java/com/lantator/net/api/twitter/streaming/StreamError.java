package com.lantator.net.api.twitter.streaming;

/**
 * Twitter stream errors
 */
public enum StreamError {
    /**
     * Reported when the connect request answers HTTP 420; the worker then waits one minute before
     * reconnecting.
     */
    RATELIMIT,
    UNAUTHORIZED
}
