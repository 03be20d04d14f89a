/*
 * Immutable outcome of a load that holds either a result or a Throwable, plus a flag telling the
 * consumer whether to append.
 */
package com.lantator.async;

public final class LoadMoreResult<T> {

    public final T result;
    public final Throwable throwable;
    public final boolean isAppending;

    public LoadMoreResult(final T result) {
        this.result = result;
        this.throwable = null;
        this.isAppending = false;
    }

    public LoadMoreResult(final Throwable throwable) {
        this.throwable = throwable;
        this.result = null;
        this.isAppending = false;
    }

    public LoadMoreResult(final T result, final boolean isAppending) {
        this.result = result;
        this.isAppending = isAppending;
        this.throwable = null;
    }

    /**
     * Keeps the original's error and append flag and replaces only the result.
     */
    public LoadMoreResult(final LoadMoreResult<T> orig, final T result) {
        this.throwable = orig.throwable;
        this.isAppending = orig.isAppending;
        this.result = result;
    }

    /**
     * Only the throwable decides success, so a null result built through a result constructor
     * still counts as a success.
     */
    public boolean isSuccess() {
        return throwable == null;
    }
}
