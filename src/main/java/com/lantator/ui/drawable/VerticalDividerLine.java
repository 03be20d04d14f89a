/*
 * Draws two adjacent one-pixel vertical lines down the left edge of its bounds, each in its own
 * color, with fixed alphas of 100 and 125. setBounds stores the edges that draw reads, and
 * getPadding reserves only the left inset given at construction.
 */
package com.lantator.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class VerticalDividerLine extends Drawable {
	int left = 100, right = 100, top = 100, bottom = 100;
	int padding = 4;
	Paint[] colorPaint = new Paint[2];

	public VerticalDividerLine(int init_padding, int iconSepColor1, int iconSepColor2) {
		colorPaint[0] = getPaint(iconSepColor1, 100);
		colorPaint[1] = getPaint(iconSepColor2, 125);
		padding = init_padding;
	}

	@Override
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
		int i = 0;
		for (Paint p : colorPaint) {
			// The first line is at left and the second at left plus 1, filling the intrinsic width
			// of 2.
			canvas.drawLine(left + i, top, left + i, bottom, p);
			i++;
		}
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		this.bottom = bottom;
		this.right = right;
		this.left = left;
		this.top = top;
	}

	@Override
	public boolean getPadding(Rect padding) {
		padding.set(this.padding, 0, 0, 0);
		return true;
	}

	private Paint getPaint(int color, int alpha) {
		Paint color1Paint = new Paint();
		color1Paint.setStyle(Paint.Style.FILL_AND_STROKE);
		color1Paint.setStrokeWidth(1.0f);
		color1Paint.setColor(color);
		// Calling setAlpha after setColor replaces the alpha of the color argument, so only its
		// RGB part counts.
		color1Paint.setAlpha(alpha);
		return color1Paint;
	}

	@Override
	public int getIntrinsicWidth() {
		return 2;
	}

}
