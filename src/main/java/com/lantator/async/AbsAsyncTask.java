/*
 * Wraps AsyncTask so that its callbacks reach a fragment owner only while that owner is still
 * reachable. The constructor registers each task with the owner's AsyncTaskManager, which sets a
 * timer to cancel the task after estimatedExecutionSpan. The final lifecycle methods check the
 * weak owner and then forward to the overridable onSafe* hooks. By default those hooks show the
 * owner's progress bar before work and hide it on completion or cancel.
 */
package com.lantator.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ListAdapter;

import com.lantator.fragments.base.BaseUberSocialFragment;

import java.lang.ref.WeakReference;

public abstract class AbsAsyncTask<Owner extends BaseUberSocialFragment, Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Watchdog delay in milliseconds that the manager uses unless a subclass overrides
     * estimatedExecutionSpan.
     */
    private static final long DEFAULT_EXECUTION_SPAN = 50000L;    // 50 seconds

    /**
     * Held weakly so a running task does not keep its fragment alive; each callback checks get()
     * before forwarding.
     */
    protected WeakReference<Owner> owner;

    public AbsAsyncTask(Owner owner) {
        // Precondition: the owner must already have a manager, or construction fails.
        final AsyncTaskManager taskManager = owner.getAsyncTaskManager();
        if (taskManager == null) {
            throw new IllegalStateException("Can't create managed task beacuse owner doesn's has AsyncTaskManager");
        }

        try {
            // new Handler() throws on a thread without a Looper, so this serves as the check that
            // construction happens on the UI thread.
            new Handler();
        } catch (Exception e) {
            throw new IllegalStateException("Can't create managed task = " + debugLable() + " on non-UI Thread");
        }

        this.owner = new WeakReference<Owner>(owner);
        // Registration schedules the watchdog now, so the timeout counts from construction, not
        // from execute().
        taskManager.manageAsynkTask(this);
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();

        if (owner.get() != null) {
            final Owner owner = this.owner.get();
            onSafePreExecute(owner);
        }
    }

    @Override
    protected final void onProgressUpdate(final Progress... values) {
        if (owner.get() != null) {
            final Owner owner = this.owner.get();
            onSafeProgressUpdate(owner, values);
        }
    }

    protected void onSafeProgressUpdate(final Owner owner, final Progress... values) {
        // empty
    }

    @Override
    protected final void onPostExecute(final Result result) {
        if (owner.get() != null) {
            final Owner owner = this.owner.get();

            // The manager is told first, which drops this task's watchdog entry before the
            // subclass hook runs.
            AsyncTaskManager taskManager = owner.getAsyncTaskManager();
            taskManager.notifyCompleted(this);

            onSafePostExecute(owner, result);
        }
    }

    protected void onSafePreExecute(final Owner owner) {
        if (needShowProgress()) {
            owner.showProgressBar();
        }
    }

    protected void onSafePostExecute(final Owner owner, final Result result) {
        owner.hideProgressBar();
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();

        if (owner.get() != null) {
            final Owner owner = this.owner.get();
            onSafeCancell(owner);
        }
    }

    protected void onSafeCancell(final Owner owner) {
        owner.hideProgressBar();
    }

    protected void onSafeCancell(final Owner owner, final Result result) {
        owner.hideProgressBar();
    }

    protected boolean needShowProgress() {
        return true;
    }

    /**
     * Returns true for a null adapter as well as for one with zero items.
     */
    protected static final boolean isAdapterEmpty(final ListAdapter la) {
        return la == null || la.getCount() == 0;
    }

    protected long estimatedExecutionSpan() {
        return DEFAULT_EXECUTION_SPAN;
    }

    protected String debugLable() {
        return toString();
    }
}
