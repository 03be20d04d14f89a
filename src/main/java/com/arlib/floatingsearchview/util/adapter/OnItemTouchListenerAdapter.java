package com.arlib.floatingsearchview.util.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * A {@link android.support.v7.widget.RecyclerView.OnItemTouchListener}
 * adapter that provides empty default implementations of the
 * {@link #onInterceptTouchEvent(RecyclerView, MotionEvent)},
 * {@link #onTouchEvent(RecyclerView, MotionEvent)}
 * and
 * {@link #onRequestDisallowInterceptTouchEvent(boolean)}
 * methods.
 */
public abstract class OnItemTouchListenerAdapter implements RecyclerView.OnItemTouchListener {

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // Not intercepting leaves the gesture to RecyclerView and its children, so onTouchEvent
        // here is not called unless a subclass intercepts.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

}
