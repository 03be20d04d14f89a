package com.lantator.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Filled triangle pointing right, sized from the width and height of its bounds.
 */
public class TriangleDrawable extends Drawable {
	final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	int left = 100, right = 100, top = 100, bottom = 100;
	int size = 4;

	/**
	 * The constructor.
	 * 
	 * @param size
	 *            The intrinsic and minimum size of the drawable.
	 * @param color
	 *            The color of the triangle.
	 */
	public TriangleDrawable(int size, int color) {
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setColor(color);
		this.size = size;

	}

	/**
	 * Calling super keeps getBounds() in sync. draw uses the local copies.
	 */
	@Override
	public void setBounds(Rect r) {
		super.setBounds(r);
		bottom = r.bottom;
		right = r.right;
		left = r.left;
		top = r.top;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		this.bottom = bottom;
		this.right = right;
		this.left = left;
		this.top = top;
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
		// The triangle spans 80% of the width and height. For bounds (0,0,20,20) it has corners at
		// (0,3), (16,11) and (0,19).
		int w = (int) ((right - left) * 0.8f);
		int h = (int) ((bottom - top) * 0.8f);

		Path mPath = new Path();

		mPath.moveTo(left, top + (bottom - top - h) / 2 + 1);
		mPath.rLineTo(w, h / 2);
		mPath.rLineTo(-w, h / 2);
		mPath.close();

		canvas.drawPath(mPath, mPaint);

	}

	@Override
	public boolean getPadding(Rect padding) {
		// The padding equals the bottom edge on every side.
		padding.set(bottom, bottom, bottom, bottom);
		return true;
	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}

	@Override
	public int getIntrinsicWidth() {
		// Integer division happens first, so size 10 and size 11 both give 6.
		return (int) ((size / 2) * 1.2f);
	}

	@Override
	public int getMinimumHeight() {
		return size;
	}

	@Override
	public int getMinimumWidth() {
		return size;
	}
}
