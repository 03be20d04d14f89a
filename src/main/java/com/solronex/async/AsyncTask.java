package com.solronex.async;

/**
 * The AsyncTask base of these helpers: the platform's android.os.AsyncTask as it is.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
