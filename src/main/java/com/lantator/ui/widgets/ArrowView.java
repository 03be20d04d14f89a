/*
 * Draws a filled, translucent white triangle pointing left or right inside the view's padding. The
 * direction comes from a raw layout attribute named "direction".
 */
package com.lantator.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ArrowView extends View {
	
	private String direction = null;

	public ArrowView(Context context) {
	    this(context, null);
	  }

	  public ArrowView(Context context, AttributeSet attrs) {
	    this(context, attrs, -1);
	  }

	  public ArrowView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    reflectAttrs(attrs);
	  }

	  /**
	   * Matches attribute names case-insensitively and ignores namespaces, keeping the first
	   * non-null value. The value is read as a literal string rather than resolved through styled
	   * attributes.
	   */
	  private void reflectAttrs(AttributeSet attrs) {
	    if (attrs != null) {
	      final int attrsCount = attrs.getAttributeCount();

	      for (int i = 0; i < attrsCount; i++) {
	        if (direction == null) {
	          direction = getAttributeValue(attrs, i, "direction");
	        }
	      }
	    }
	  }

	  private String getAttributeValue(AttributeSet attrs, int index, String name) {
	    if (attrs.getAttributeName(index).equalsIgnoreCase(name)) {
	      return attrs.getAttributeValue(index);
	    }
	    return null;
	  }

	  @Override
	  protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);

	    if (direction != null) {
	    Path mPath = new Path();
	                 Paint paint = new Paint();
	                 paint.setDither(true);
	                 // An alpha of 160 out of 255 makes the white about 63% opaque.
	                 paint.setColor(Color.argb(160, 255, 255,255));
	                 paint.setStyle(Paint.Style.FILL);
	                 

	      if (direction.toLowerCase().equals("left")) {
	        // The tip sits at the left padding edge at mid-height, and the base runs down the
	        // right padding edge. For a 100x40 view without padding, the points are (0,20),
	        // (100,0) and (100,40).
	        mPath.moveTo( getPaddingLeft(), getHeight()/2 );
	        mPath.lineTo( getWidth() - getPaddingRight(), getPaddingTop());
	        mPath.lineTo( getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
	      } else if (direction.toLowerCase().equals("right")) {
	    	  
	    	  // Mirror image of the left arrow: the tip is at mid-height on the right edge and the
	    	  // base lies on the left edge.
	    	  mPath.moveTo( getWidth() - getPaddingRight(), getHeight()/2 );
		      mPath.lineTo( getPaddingLeft(), getPaddingTop());
		      mPath.lineTo( getPaddingLeft(), getHeight() - getPaddingBottom());
	        
	      } else if (direction.toLowerCase().equals("up")) {
	        
	      } else if (direction.toLowerCase().equals("down")) {
	        
	      }
	      // close joins the last point back to the tip. For "up", "down" or any other value the
	      // path has no points.
	      mPath.close();
	      canvas.drawPath(mPath, paint);


	    }

	  }

}
