/*
 * TextView that recovers from an IndexOutOfBoundsException raised while measuring, changing
 * gravity or setting text. It replaces its text with a plain String copy, which drops any spans,
 * and then retries the call.
 */
package com.solronex.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that preventing a crash on layout for an {@link IndexOutOfBoundsException}.
 */

public class TextViewCrashSafe extends TextView {

    public TextViewCrashSafe(Context context) {
        super(context);
    }

    public TextViewCrashSafe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewCrashSafe(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
 
	  
	  @Override
	  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	      try {
	          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	      } catch (IndexOutOfBoundsException e) {
			  // The retry is not guarded, so a second exception propagates to the caller.
			  setText(this.getText().toString());
	          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	      }
	  }


	  @Override
	  public void setGravity(int gravity) {
	      try {
	          super.setGravity(gravity);
	      } catch (IndexOutOfBoundsException e) {
	    	  setText(this.getText().toString());
	          super.setGravity(gravity);
	      }
	  }

	  @Override
	  public void setText(CharSequence text, BufferType type) {
	      try {
	          super.setText(text, type);
	      } catch (IndexOutOfBoundsException e) {
	    	  // The plain copy goes back through this same override with the TextView's current
	    	  // buffer type instead of the given one.
	    	  setText(text.toString());
	      }
	  }
    

}
