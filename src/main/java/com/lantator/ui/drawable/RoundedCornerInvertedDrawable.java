/*
 * Fills, in one color, the four corner areas that lie outside a quarter-circle of the given
 * radius. The top-left piece is built in calculatePathTopLeft. The other three are mirror images
 * of it, moved into place using width and height. setBounds stores the size and clears only the
 * top-left path, and draw treats that as the signal to rebuild all four.
 */
package com.lantator.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Fills the area outside of rounded corners in the four corners of the bounds.
 */
public class RoundedCornerInvertedDrawable extends Drawable {

    private Paint paintFill;
    private Path pathTL, pathTR, pathBL, pathBR;
    private int height = 100, width = 100;
    private int corner_radius;

    public RoundedCornerInvertedDrawable(int fillcolor, int corner_radius) {
        this.corner_radius = corner_radius;

        paintFill = new Paint();
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setAntiAlias(true);
        paintFill.setColor(fillcolor);
    }

    /**
     * @see android.graphics.drawable.Drawable#setBounds(android.graphics.Rect)
     */
    public void setBounds(Rect r) {
        // Takes the same path as the int overload, so width and height follow the rectangle.
        setBounds(r.left, r.top, r.right, r.bottom);
    }

    /**
     * @see android.graphics.drawable.Drawable#setBounds(int, int, int, int)
     */
    public void setBounds(int left, int top, int right, int bottom) {
        // Coordinates start at 0, so right and bottom act as width and height. Clearing pathTL
        // alone is enough, because draw rebuilds all four paths whenever it is null.
        height = bottom;
        width = right;
        pathTL = null;
    }

    @Override
    public boolean getPadding(Rect padding) {

        // The inset is a fixed 4 on every side, whatever the corner radius.
        padding.set(4, 4, 4, 4);
        return true;
    }


    private Path calculatePathTopLeft() {
        final int corner_radius = this.corner_radius;
        final int diameter = 2 * corner_radius;

        Path mPath = new Path();

        // With radius 8 the outline runs (8,0), (0,0), (0,8), then along the arc back to (8,0).
        // The fill closes it, covering the corner outside the curve.
        mPath.moveTo(corner_radius, 0);
        mPath.lineTo(0, 0);
        mPath.lineTo(0, corner_radius);
        mPath.arcTo(new RectF(0, 0, 0 + diameter, 0 + diameter), 180, 90);

        return mPath;
    }

    private Path calculatePathTopRight() {
        Path mPath = calculatePathTopLeft();
        Matrix flipHorizontalMatrix = new Matrix();
        flipHorizontalMatrix.preScale(-1, 1);
        // The -1 x scale followed by the offset maps each x to width minus x. With width 100 and
        // radius 8 the points become (92,0), (100,0) and (100,8).
        mPath.transform(flipHorizontalMatrix);
        mPath.offset(width, 0);
        return mPath;
    }

    private Path calculatePathBottomRight() {
        Path mPath = calculatePathTopLeft();
        Matrix flipBothAxesMatrix = new Matrix();
        // Both axes are mirrored, so each point (x,y) becomes (width-x, height-y), which places
        // the piece in the bottom-right corner.
        flipBothAxesMatrix.preScale(-1, -1);
        mPath.transform(flipBothAxesMatrix);
        mPath.offset(width, height);
        return mPath;
    }

    private Path calculatePathBottomLeft() {
        Path mPath = calculatePathTopLeft();
        Matrix flipVerticalMatrix = new Matrix();
        // Only y is mirrored, so each point becomes (x, height-y).
        flipVerticalMatrix.preScale(1, -1);
        mPath.transform(flipVerticalMatrix);
        mPath.offset(0, height);
        return mPath;
    }

    /**
     * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(Canvas canvas) {

        if (pathTL == null) {
            pathTL = calculatePathTopLeft();
            pathTR = calculatePathTopRight();
            pathBL = calculatePathBottomLeft();
            pathBR = calculatePathBottomRight();

        }

        canvas.drawPath(pathTL, paintFill);
        canvas.drawPath(pathTR, paintFill);
        canvas.drawPath(pathBR, paintFill);
        canvas.drawPath(pathBL, paintFill);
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
