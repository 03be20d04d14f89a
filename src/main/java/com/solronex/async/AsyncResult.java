/*
 * Immutable outcome of an asynchronous operation: a value, optionally marked cached, or an error;
 * isSuccess only checks that error is null.
 */
package com.solronex.async;

public final class AsyncResult<T> {

	public final T value;
	public final Throwable error;
	public final boolean cached;

	public AsyncResult(T value) {
		this.value = value;
		this.error = null;
		this.cached = false;
	}

	public AsyncResult(Throwable error) {
		this.error = error;
		this.value = null;
		this.cached = false;
	}

	public AsyncResult(T value, boolean cached) {
		this.value = value;
		this.cached = cached;
		this.error = null;
	}

	/**
	 * Keeps the source's error and cached flag but carries a new value.
	 */
	public AsyncResult(AsyncResult<T> sourceResult, T newValue) {
		this.error = sourceResult.error;
		this.cached = sourceResult.cached;
		this.value = newValue;
	}

	public boolean isSuccess() {
		return error == null;
	}
}
