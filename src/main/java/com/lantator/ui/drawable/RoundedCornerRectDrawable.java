/*
 * Draws a rounded rectangle from the origin to the right and bottom bounds. It is filled first
 * with an anti-aliased fill color and then outlined with a one-pixel anti-aliased stroke in a
 * second color. setBounds stores the size that calculatePath reads, and getPadding reports the
 * constructor's inset on all four sides.
 */
package com.lantator.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Filled and stroked rectangle with rounded corners.
 */
public class RoundedCornerRectDrawable extends Drawable {

	private Paint paintStroke;
	private Paint paintFill;

	private int ipadding = 10;

	private int height = 100, width = 100;

	private Path path, pathOuterShade;

	public RoundedCornerRectDrawable(int ipadding, int strokeColor, int fillColor) {
		super();

		this.ipadding = ipadding;

		paintStroke = new Paint();
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setAntiAlias(true);
		paintStroke.setColor(strokeColor);
		paintStroke.setStrokeWidth(1);

		paintFill = new Paint();
		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setAntiAlias(true);
		paintFill.setColor(fillColor);

	}


	/**
	 * @see android.graphics.drawable.Drawable#setBounds(android.graphics.Rect)
	 */
	public void setBounds(Rect r) {
		setBounds(r.left, r.top, r.right, r.bottom);
	}

	/**
	 * @see android.graphics.drawable.Drawable#setBounds(int, int, int, int)
	 */
	public void setBounds(int left, int top, int right, int bottom) {
		height = bottom;
		width = right;
		path = null;
	}

	@Override
	public boolean getPadding(Rect padding) {

		// Every side gets the same inset; the constructor replaces the field's default of 10.
		padding.set(ipadding, ipadding, ipadding, ipadding);
		return true;
	}


	private Path calculatePath() {
		final int corner_radius = 10;
		final int diameter = corner_radius;

		Path mPath = new Path();
		final int triangleSize = 0;

		// With triangleSize 0 the left arcs begin at x 0. For width 100 and height 40, the arcs
		// sit in the boxes (0,0,10,10), (90,0,100,10), (90,30,100,40) and (0,30,10,40), joined by
		// straight edges. arcTo adds a connecting line where needed.
		mPath.moveTo(0, corner_radius);
		mPath.arcTo(new RectF(triangleSize, 0, triangleSize + diameter, diameter), 180, 90);
		mPath.lineTo(width - corner_radius, 0);
		mPath.arcTo(new RectF(width - diameter, 0, width, diameter), 270, 90);

		mPath.lineTo(width, height - corner_radius);
		mPath.arcTo(new RectF(width - diameter, height - diameter, width, height), 0, 90);

		mPath.lineTo(triangleSize + diameter, height);
		mPath.arcTo(new RectF(triangleSize, height - diameter, triangleSize + diameter, height), 90, 90);
		mPath.lineTo(0, corner_radius);

		return mPath;
	}

	/**
	 * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas canvas) {

		if (path == null) {
			pathOuterShade = calculatePath();
		}

		// The fill goes first so that the stroke stays visible on top of it.
		canvas.drawPath(pathOuterShade, paintFill);
		canvas.drawPath(pathOuterShade, paintStroke);
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		return 0;
	}
}
