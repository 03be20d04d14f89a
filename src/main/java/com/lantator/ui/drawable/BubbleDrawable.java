/*
 * Draws a speech bubble with a triangular tip on its left side, or on its right when
 * invertDirection is set, as three stacked outlines: two shade rims and a body filled with a
 * gradient. The constructors fix the tip size, padding and colors. setBounds stores the width and
 * height and clears the cached outline, and draw rebuilds it through calculatePath when it is
 * missing. getPadding reserves room for the tip so content stays inside the body.
 */
package com.lantator.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class BubbleDrawable extends Drawable {
	private Paint paint, paintBG1, paintBG2;
	/**
	 * Each constructor overwrites both shade colors through setShadeColor, so these starting
	 * values never reach a paint.
	 */
	private int bubbleShadeColor1 = 0x3c8a8b90;
	private int bubbleShadeColor2 = 0xff8a8b90;

	private int triangleSize = 10;
	private int triangleHeight = (int) (triangleSize * 1.5f);
	private int triangleTopOffset = triangleSize * 1;

	private int ipadding = 6;

	private int height = 100, width = 100;

	private Path path, pathOuterShade, pathInnerShade;

	private boolean invertDirection = false;

	private int strokeColor;

	private int gradientStartColor;

	private int gradientEndColor;

	public BubbleDrawable(int trianglesize, int ipadding, int strokeColor, int gradientStartColor, int gradientEndColor,
			int bubbleShadeColor) {
		super();
		triangleSize = trianglesize;
		// Both constructors use twice the tip size here, not the field default's 1.5. With
		// trianglesize 10 the tip is 10 wide, its base spans 20 pixels of height, and it starts 10
		// below the top.
		triangleHeight = (int) (triangleSize * 2f);
		triangleTopOffset = triangleSize * 1;
		this.ipadding = ipadding;

		this.strokeColor = strokeColor;
		this.gradientEndColor = gradientEndColor;
		this.gradientStartColor = gradientStartColor;
		setShadeColor(bubbleShadeColor);
	}

	/**
	 * Create a rounded corner bubble in this color with a pointed tip.
	 * invertDirection - Whether the tip is shown on the left (false) or the
	 * right (true) of the bubble.
	 *
	 * @param trianglesize
	 * @param ipadding
	 * @param strokeColor
	 * @param gradientStartColor
	 * @param gradientEndColor
	 * @param bubbleShadeColor
	 * @param invertDirection
	 */
	public BubbleDrawable(int trianglesize, int ipadding, int strokeColor, int gradientStartColor, int gradientEndColor,
			int bubbleShadeColor, boolean invertDirection) {
		super();
		triangleSize = trianglesize;
		triangleHeight = (int) (triangleSize * 2f);
		triangleTopOffset = triangleSize * 1;
		this.ipadding = ipadding;

		this.strokeColor = strokeColor;
		this.gradientEndColor = gradientEndColor;
		this.gradientStartColor = gradientStartColor;
		this.invertDirection = invertDirection;
		setShadeColor(bubbleShadeColor);

	}

	/**
	 * Uses the RGB part of the given color with a fixed alpha for both shade colors.
	 */
	private void setShadeColor(int c) {
		bubbleShadeColor1 = (0x3c << 24) | (c & 0xffffff);
		bubbleShadeColor2 = (0x3c << 24) | (c & 0xffffff);
	}

	private void initPaint() {
	}

	/**
	 * Takes width and height from the rect, drops the cached outline and updates the base bounds.
	 */
	public void setBounds(Rect r) {
		Log.i("BackgroundDrawable", r.toShortString());
		// Path coordinates start at 0, so the right and bottom edges serve as width and height. A
		// null path makes the next draw rebuild all three outlines.
		height = r.bottom;
		width = r.right;
		path = null;
		super.setBounds(r.left, r.top, r.right, r.bottom);
	}

	/**
	 * Only the size and the cached outline change here; the base Drawable bounds stay as they
	 * were.
	 */
	public void setBounds(int left, int top, int right, int bottom) {
		height = bottom;
		width = right;
		path = null;
	}

	@Override
	public boolean getPadding(Rect padding) {
		// The tip's width is added on the side where the tip sits. With tip 10 and ipadding 6, a
		// left tip gives 16 on the left and 6 on the other sides.
		if (invertDirection) {
			padding.set(ipadding, ipadding, ipadding + triangleSize, ipadding);
		} else {
			padding.set(triangleSize + ipadding, ipadding, ipadding, ipadding);
		}
		return true;
	}

	/**
	 * Each point moves inward from its own edge by shift, so a larger shift gives a smaller
	 * outline inside the previous one. With tip 10, radius 3 and shift 0, the outline goes from
	 * (10,33) to the tip at (0,23), back to (10,13), and clockwise around the box to (10,33).
	 */
	private Path calculatePath(int shift) {
		final int corner_radius = 3;
		final int diameter = 2 * corner_radius;

		Path mPath = new Path();

		mPath.moveTo(triangleSize + shift, triangleTopOffset + triangleHeight + corner_radius + shift);
		mPath.lineTo(shift, triangleTopOffset + triangleHeight / 2 + corner_radius + shift);
		mPath.lineTo(triangleSize + shift, triangleTopOffset + corner_radius + shift);

		mPath.lineTo(triangleSize + shift, corner_radius + shift);

		mPath.arcTo(new RectF(triangleSize + shift, 0 + shift, triangleSize + diameter + shift, diameter + shift), 180, 90);
		mPath.lineTo(width - corner_radius - shift, 0 + shift);
		mPath.arcTo(new RectF(width - diameter - shift, 0 + shift, width - 0 - shift, diameter + shift), 270, 90);

		mPath.lineTo(width - shift, height - corner_radius - shift);
		mPath.arcTo(new RectF(width - diameter - shift, height - diameter - shift, width - 0 - shift, height - 0 - shift), 0, 90);

		mPath.lineTo(triangleSize + corner_radius + shift, height - shift);
		mPath.arcTo(new RectF(triangleSize + shift, height - diameter - shift, triangleSize + diameter + shift, height - 0 - shift), 90, 90);

		mPath.lineTo(triangleSize + shift, triangleTopOffset + triangleHeight + corner_radius + shift);
		// Scaling by -1 and then offsetting by width maps each x to width minus x, which moves the
		// tip to the right edge.
		if (invertDirection) {
			Matrix flipHorizontalMatrix = new Matrix();
			flipHorizontalMatrix.preScale(-1, 1);
			mPath.transform(flipHorizontalMatrix);

			mPath.offset(width, 0);
		}

		return mPath;
	}

	@Override
	public void draw(Canvas canvas) {
		// The paints are built only on the first draw, so the gradient spans the height known at
		// that moment.
		if (paint == null) {
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(new LinearGradient(0, 0, 0, height, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP));

			paintBG1 = new Paint();
			paintBG1.setColor(bubbleShadeColor1);

			paintBG2 = new Paint();
			paintBG2.setColor(bubbleShadeColor2);
		}

		if (path == null) {
			pathOuterShade = calculatePath(0);
			pathInnerShade = calculatePath(1);
			path = calculatePath(2);
		}

		// The shapes are drawn in order: outer shade at shift 0, inner shade at 1, then the body
		// at 2. Each covers the middle of the one before, which leaves one-pixel rims of the two
		// shade colors around the gradient.
		canvas.drawPath(pathOuterShade, paintBG1);
		canvas.drawPath(pathInnerShade, paintBG2);
		canvas.drawPath(path, paint);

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
