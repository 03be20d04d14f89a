package com.lantator.net.oauth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.SystemClock;

/**
 * A One-Shot task which runs against an Activity. The task runs in a thread, while the callback is posted to the
 * Activity's main thread. The callback is only performed if the Activity hasn't been destroyed before passing the
 * UI message queue.
 * If the task finishes while no Activity is set, it keeps retrying for up to the timeout, so that a call to
 * {@link #newActivity(android.app.Activity) newActivity} within that time still receives the callback.
 */
public abstract class AsyncFinishTask<A extends Activity> {
    
    private A activity;
    private Handler handler;
    
    private ProgressDialog progress;
    
    private volatile boolean done = false;

    private static final long timeout = 10 * 1000;

    /**
     * A callback for tasks which don't return data.
     *
     * @param <A> the activity which is used as an argument.
     */
    public static interface Finisher<A extends Activity> {
        /**
         * The method that should be called on successfully completing the AsyncTask.
         * This is only called for Activities which haven't been destroyed yet.
         * The method is called in the Activity's main thread.
         * 
         * @param activity the Activity which owns the AsyncFinishTask which spawned this callback.
         */
        public void finish(A activity);
    }
    
    /**
     * Creates a new task which runs against an activity which will later be regarded as the current activity using
     * {@link #newActivity(android.app.Activity)}.
     *
     * @param activity the Activity for which the task is created.
     * @see #newActivity(android.app.Activity)
     */
    public AsyncFinishTask(A activity){
        newActivity(activity);

        //run this task in a new thread
        Thread t = new Thread(){
            @Override public void run() {
                AsyncFinishTask.this.run();
            }
        };
        t.start();
    }

    protected abstract void run();

    public final void newActivity(A activity){
        if(done) return;
        this.activity = activity;
        handler = new Handler();
        progress = makeProgressDialog(activity);
        if(progress != null) {
            try {
                progress.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void activityDestroyed(){
        if(progress != null){
            progress.dismiss();
            progress = null;
        }
        activity = null;
        handler = null;
    }

    /**
     * finishes the task, performing the code in {@code finisher} in the current activity's main thread.
     * However, if the activity has been destroyed before it was called, or the task has already finished, the call
     * does not happen. Posting is retried until it succeeds or the timeout elapses.
     *
     * @param finisher the code to run once the activity is ready.
     */
    protected final void finish(final Finisher<A> finisher){
        Thread waiter = new Thread(){
            @Override
            public void run() {
                long startUpTime = SystemClock.uptimeMillis();
                //wait until a post is successful.
                while(true) {
                    try{
                        final Handler handler = AsyncFinishTask.this.handler;
                        handler.post(new Runnable() {
                            public void run() {
                                if(activity==null || done) return;
                                //if the handler has changed, we need to abort.
                                if(handler != AsyncFinishTask.this.handler) return;
                                //set the state so that we don't call this method any longer.
                                done = true;

                                //dismiss the progress dialog.
                                if (progress != null) {
                                    progress.dismiss();
                                }

                                //perform the work to be done.
                                finisher.finish(activity);

                                //drop references for GC.
                                activity = null;
                                progress = null;
                                AsyncFinishTask.this.handler = null;
                            }
                        });
                    }catch (NullPointerException e) {
                        //no handler is set right now; a new one may still arrive via newActivity.
                    }

                    //if we're done or if a timeout occurs, abort.
                    if(done || SystemClock.uptimeMillis() - startUpTime > timeout) break;

                    Thread.yield();
                }
            }
        };
        waiter.start();
    }

    public final boolean isDone() {
        return done;
    }

    protected ProgressDialog makeProgressDialog(A activity){
        return null;
    }
}
