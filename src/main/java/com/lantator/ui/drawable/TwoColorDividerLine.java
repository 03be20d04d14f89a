package com.lantator.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Two stacked 1 px horizontal lines, each with its own color and alpha.
 */
public class TwoColorDividerLine extends Drawable {
	int left = 100, right = 100, top = 100, bottom = 100;
	Paint[] colorPaint = new Paint[2];
	int[] alphaValues = new int[2];

	/**
	 * Draws two lines in different colors and transperencies.
	 * 
	 * @param linePairs
	 *            An array of atleast four values. The first two values indicate
	 *            the color and transperency of the first line and the second
	 *            two values indicate the color and transperency of the second
	 *            line. A null value is acceptable and indicates that the
	 *            default values ought be chosen (grey, 255).
	 */
	public TwoColorDividerLine(int[] linePairs) {

		// A non-null array is read at indices 0 to 3, so fewer than four entries throws
		// ArrayIndexOutOfBoundsException. Passing null gives two opaque gray lines.
		for (int i = 0; i < 4; i += 2) {
			if (linePairs == null)
				colorPaint[i / 2] = getPaint(Color.GRAY, 0xff);
			else
				colorPaint[i / 2] = getPaint(linePairs[i],linePairs[i + 1]);
		}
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
			// The lines fall on rows top and top+1, which matches the intrinsic height of 2.
			canvas.drawLine(left, top + i, right, top + i, p);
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
		padding.set(0, 0, 0, 0);
		return true;
	}

	private Paint getPaint(int colorValue, int transperencyValue) {
		Paint color1Paint = new Paint();
		color1Paint.setStyle(Paint.Style.FILL_AND_STROKE);
		color1Paint.setStrokeWidth(1.0f);
		color1Paint.setColor(colorValue);
		// This replaces any alpha carried in colorValue.
		color1Paint.setAlpha(transperencyValue);
		return color1Paint;
	}

	@Override
	public int getIntrinsicHeight() {
		return 2;
	}

}
