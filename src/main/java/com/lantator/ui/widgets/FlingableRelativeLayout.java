/*
 * A RelativeLayout that never intercepts its children's touches but consumes every touch that
 * reaches it.
 */
package com.lantator.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class FlingableRelativeLayout extends RelativeLayout {

	
	public final boolean EVENT_DEBUG_MODE = false;
	
	
	public FlingableRelativeLayout(Context context) {
		super(context);
	}
	
	public FlingableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FlingableRelativeLayout(Context context, AttributeSet attrs,
            int defaultStyle) {
        super(context, attrs, defaultStyle);
    }
	
	
	
	 @Override
	    public boolean onInterceptTouchEvent(MotionEvent event) {
		 // Returning false lets each event reach the children first.
		 return false;
	 }
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		 // Consumes every event that reaches it, so unhandled touches are not passed up to the
		 // parent.
		 return true;
	}
	
}
