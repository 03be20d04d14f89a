/*
 * Draws a filled, translucent white triangle pointing left or right inside the view's padding. The
 * direction is read once from the layout's XML attributes at construction. With no direction
 * attribute, or with "up" or "down", nothing is drawn beyond the base view.
 */
package com.solronex.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Display an arrow in a direction
 * 
 */

public class ArrowView extends View {

	/**
	 * Set only from attributes during construction; compared in lower case when drawing.
	 */
	private String direction = null;

	public ArrowView(Context context) {
		this(context, null);
	}

	public ArrowView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public ArrowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readDirection(attrs);
	}

	private void readDirection(AttributeSet attrs) {
		if (attrs == null) { return; }

		final int count = attrs.getAttributeCount();
		for (int i = 0; i < count; i++) {
			// Only the first attribute named direction is kept, and later matches are ignored.
			if (direction == null) {
				direction = getNamedAttribute(attrs, i, "direction");
			}
		}
	}

	private String getNamedAttribute(AttributeSet attrs, int i, String attr) {
		String attrName = attrs.getAttributeName(i);
		// Names are compared ignoring case, so "Direction" also matches.
		if (attrName.equalsIgnoreCase(attr)) { return attrs.getAttributeValue(i); }

		return null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (direction != null) {
			Path path = new Path();
			Paint paint = new Paint();
			paint.setDither(true);
			// White at alpha 160 out of 255.
			paint.setColor(Color.argb(160, 255, 255, 255));
			paint.setStyle(Paint.Style.FILL);

			if (direction.toLowerCase().equals("left")) {
				// For a 40 by 20 view without padding, the tip is at (0, 10) and the base runs
				// from (40, 0) to (40, 20).
				path.moveTo(getPaddingLeft(), getHeight() / 2);
				path.lineTo(getWidth() - getPaddingRight(), getPaddingTop());
				path.lineTo(getWidth() - getPaddingRight(), getHeight()
						- getPaddingBottom());
			} else if (direction.toLowerCase().equals("right")) {
				// Mirror of the left case: the tip sits on the right padding edge and the base
				// lies along the left padding edge.
				path.moveTo(getWidth() - getPaddingRight(), getHeight() / 2);
				path.lineTo(getPaddingLeft(), getPaddingTop());
				path.lineTo(getPaddingLeft(), getHeight() - getPaddingBottom());
			} else if (direction.toLowerCase().equals("up")) {
				// no path drawn for this direction
			} else if (direction.toLowerCase().equals("down")) {
				// no path drawn for this direction
			}

			// For up and down the path is empty, so closing and drawing it paints nothing.
			path.close();
			canvas.drawPath(path, paint);
		}
	}
}
