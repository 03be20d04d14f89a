/*
 * Watches AsyncTasks and cancels any that run too long, using one daemon Timer shared by all
 * managers. manageAsynkTask wraps each task in a SuicideTask, which adds itself to this manager's
 * synchronized list and is scheduled on the timer. The entry leaves the list when the timer fires,
 * when notifyCompleted finds the task, or when release cancels everything. Tasks are held weakly,
 * so a collected task is simply skipped.
 */
package com.lantator.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AsyncTaskManager {

    private static final String TAG = AsyncTaskManager.class.getName();

    /**
     * Static and daemon: one background thread serves every manager and does not keep the process
     * alive.
     */
    private final static Timer killer = new Timer("AsyncTaskManager::Killer", true);
    /**
     * Timeout for plain AsyncTasks that do not extend AbsAsyncTask.
     */
    private long NON_MANAGED_TAKS_LIFESPAN = 40000L; // 40 seconds

    /**
     * Field initializers run before the constructor body, so the Handler is built before the
     * Looper check below.
     */
    private Handler handler = new Handler();    // handler is required to ensure that instance of this class is created on UI thread
    /**
     * The list's own methods are synchronized, but its iterators are not, so every loop over it
     * locks the list explicitly.
     */
    private List<SuicideTask> suicideList = Collections.synchronizedList(new ArrayList<SuicideTask>(50));

    public AsyncTaskManager() {
        if( handler.getLooper() == null ) {
            throw new IllegalStateException("Should be created on UI thread");
        }
    }

    public void manageAsynkTask(final AsyncTask<?, ?, ?> asyncTask) {
        if (asyncTask == null) {
            throw new IllegalArgumentException("Can't manage null-AsyncTask");
        }

        final AbsAsyncTask<?, ?, ?, ?> managedTask = tryCastToManagedTask(asyncTask);
        // For example, a managed task with the default span is killed after 50000 ms, and a plain
        // task after 40000 ms.
        final long executionSpan = managedTask != null ? managedTask.estimatedExecutionSpan() : NON_MANAGED_TAKS_LIFESPAN;
        // The SuicideTask constructor adds itself to suicideList.
        final SuicideTask suicideTask = new SuicideTask(asyncTask, suicideList);
        killer.schedule(suicideTask, executionSpan);
        Log.d(TAG, "New" + ( managedTask == null ? " non-managed" : " managed " + managedTask.debugLable() )
                + " asyncTask observed");
    }

    public void release() {
        synchronized (suicideList) {
        for ( final SuicideTask task : suicideList ) {
            if (task.asyncTaskRef.get() != null) {
                final AsyncTask asyncTask = task.asyncTaskRef.get();
                if (asyncTask != null && !asyncTask.isCancelled() && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                    asyncTask.cancel(true);

                    final AbsAsyncTask<?, ?, ?, ?> managedTask = tryCastToManagedTask(asyncTask);

                    Log.d(TAG, "AsyncTask" + ( managedTask == null ? " non-managed" : " managed " + managedTask.debugLable() )
                            + " released" );
                }
                // The timer entry is cancelled even when its task has already finished or been
                // cancelled.
                task.cancel();  // Cancel assassin in any case
            }

        }
        }
        suicideList.clear();
        // purge drops cancelled entries from the shared timer's queue, including cancelled entries
        // that belong to other managers.
        killer.purge();
    }

    void notifyCompleted(final AbsAsyncTask<?, ?, ?, ?> completedAsyncTask) {
        synchronized (suicideList) {
        for ( final SuicideTask s : suicideList ) {
            final AsyncTask suiAT = s.asyncTaskRef.get();
            // Matches by identity, so only the exact instance that completed is found.
            if (suiAT != null && suiAT == completedAsyncTask) {
                suiAT.cancel(true);

                s.cancel();
                // Removing the item while looping is followed at once by break, so the loop never
                // advances the iterator after the list changes.
                suicideList.remove(s);
                killer.purge();

                final AbsAsyncTask<?, ?, ?, ?> managedTask = tryCastToManagedTask(completedAsyncTask);

                Log.d(TAG, "AsyncTask" + ( managedTask == null ? " non-managed" : " managed " + managedTask.debugLable() )
                        + " completed" );
                break;
            }
        }
        }
    }

    /**
     * Returns null for plain AsyncTasks; callers use that to choose the timeout and the log label.
     */
    private static AbsAsyncTask tryCastToManagedTask(final AsyncTask asyncTask) {
        return asyncTask instanceof AbsAsyncTask ? (AbsAsyncTask) asyncTask : null;
    }

    /**
     * Timer job that cancels its task on expiry. It shares the owning manager's list so it can
     * remove itself from it.
     */
    private static class SuicideTask extends TimerTask {
        private WeakReference<AsyncTask<?, ?, ?>> asyncTaskRef;
        private final List<SuicideTask> suicideTasks;

        private SuicideTask(final AsyncTask<?, ?, ?> asyncTask, final List<SuicideTask> suicideTasks) {
            this.asyncTaskRef = new WeakReference<AsyncTask<?, ?, ?>>(asyncTask);
            this.suicideTasks = suicideTasks;
            this.suicideTasks.add(SuicideTask.this);
        }

        @Override
        public void run() {
            // Runs on the timer thread. If the task has already been collected, this entry stays
            // in the list until release clears it.
            if (asyncTaskRef.get() != null) {
                final AsyncTask asyncTask = asyncTaskRef.get();
                if (asyncTask != null && !asyncTask.isCancelled()
                        && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                    // Passing true interrupts the background thread if it is running.
                    asyncTask.cancel(true);
                    cancel();
                    killer.purge();

                    final AbsAsyncTask<?, ?, ?, ?> managedTask = tryCastToManagedTask(asyncTask);

                    Log.e(TAG, "AsyncTask" + ( managedTask == null ? " non-managed" : " managed " + managedTask.debugLable() )
                            + " TERMINATED");
                }
                // Reached whether or not the task was cancelled, so a finished task's entry is
                // removed as well.
                synchronized (suicideTasks) {
                    suicideTasks.remove(this);
                }
            }
        }
    }
}
