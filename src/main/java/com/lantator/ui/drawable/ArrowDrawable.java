package com.lantator.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a filled chevron pointing right, using the stored edges rather than getBounds().
 */
public class ArrowDrawable extends Drawable {
	final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	int left = 100, right = 100, top = 100, bottom = 100;
	int padding = 4;
	int lineWidth = 10;
	int arrowWidth = 10;

	/**
	 * The constructor.
	 * 
	 * @param init_padding
	 *            The left padding of the drawable. This effects the places where
	 *            another drawable can be drawn.
	 * @param init_color
	 *            The color of the arrow.
	 */
	public ArrowDrawable(int init_padding, int init_color) {
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setColor(init_color);
		padding = init_padding;
	}

	/**
	 * Only the local edge fields change here, and draw reads them.
	 */
	public void setBounds(Rect r) {
		bottom = r.bottom;
		right = r.right;
		left = r.left;
		top = r.top;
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

	@Override
	public void draw(Canvas canvas) {

		Path mPath = new Path();

		mPath.moveTo(left, top);
		// Steps are relative, and the height between top and bottom is used as the distance. For example,
		// with top 0, bottom 40 and arrowWidth 10, the points are (0,0), (10,20), (0,40), (10,40),
		// (20,20) and (10,0).
		mPath.rLineTo(arrowWidth, (bottom - top) / 2);
		mPath.rLineTo(0 - arrowWidth, (bottom - top) / 2);
		mPath.rLineTo(lineWidth, 0);
		mPath.rLineTo(arrowWidth, 0 - (bottom - top) / 2);
		mPath.rLineTo(0 - arrowWidth, 0 - (bottom - top) / 2);

		canvas.drawPath(mPath, mPaint);

	}

	public void setBounds(int left, int top, int right, int bottom) {
		this.bottom = bottom;
		this.right = right;
		this.left = left;
		this.top = top;
	}

	public boolean getPadding(Rect padding) {
		padding.set(this.padding, 0, 0, 0);
		return true;
	}

	@Override
	public int getIntrinsicWidth() {
		// This is fixed at 2 and does not follow arrowWidth or lineWidth.
		return 2;
	}
}
