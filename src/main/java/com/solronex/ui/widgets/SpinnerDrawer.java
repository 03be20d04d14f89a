/*
 * Draws a pulsing circle animation for an owner view, which must call setBounds and then call draw
 * from its own drawing pass. start and stop flip a running flag and record the times that draw
 * reads. While running, draw paints a 2 second cycle of overlapping expanding circles and requests
 * the next frame. After stop it keeps animating for one more second through a widening layer
 * before going idle. setProgress instead shows a still filled circle whose radius follows the
 * progress value.
 */
package com.solronex.ui.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

final class SpinnerDrawer {

    /**
     * Shared by all instances; it shapes both the pulse scale and the fade-out band width.
     */
    private static final Interpolator interpolator = InterpolatorFactory.create();
    private final Paint paint = new Paint();
    private final RectF bounds = new RectF();

    private View view;

    private long startTime;
    private long stopTime;

    private boolean running;

    private float progress;

    /**
     * All four colors are black, at alpha B3, 80, 4D and 1A hex, from most to least opaque: base,
     * dark, light, fade.
     */
    private int baseColor;
    private int lightColor;
    private int darkColor;
    private int fadeColor;

    /**
     * Filled by setBounds; draw reads its size every frame, so nothing is sized until the owner
     * calls setBounds.
     */
    private Rect clipBounds = new Rect();

    /**
     * Create a new spinner drawer.
     * @param owner the parent view
     */
    public SpinnerDrawer(View owner) {
        view = owner;
        baseColor = 0xB3000000;
        darkColor = 0x80000000;
        lightColor = 0x4D000000;
        fadeColor = 0x1A000000;
    }

    /**
     * Set the current progress in the spinner.
     * @param value
     */
    void setProgress(float value) {
        this.progress = value;
        this.startTime = 0;
        // Asks for a redraw on the next animation frame so the new value shows.
        ViewCompat.postInvalidateOnAnimation(view);
    }
    
    void start() {
        if (!running) {
            this.progress = 0;
            // Because of the running guard, repeated calls keep the first start time; starting
            // from progress 0 puts draw in the first cycle, where loop is 0.
            this.startTime = AnimationUtils.currentAnimationTimeMillis();
            this.running = true;
            view.postInvalidate();
        }
    }

    void stop() {
        if (running) {
            this.progress = 0;
            // A stopTime above zero is what keeps draw animating for one second after running
            // turns false.
            this.stopTime = AnimationUtils.currentAnimationTimeMillis();
            this.running = false;
            view.postInvalidate();
        }
    }

    void draw(Canvas canvas) {
        int width = clipBounds.width();
        int height = clipBounds.height();
        int cx = width / 2;
        int cy = clipBounds.top + height / 2;

        int saveCount = canvas.save();

        canvas.clipRect(clipBounds);

        // The animation path runs while running is set or a fade-out is pending; otherwise only a
        // progress in (0, 1] draws anything.
        if (running || stopTime > 0) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            // For 2500 ms elapsed, loop is 1 and animation is 500, so index is 25.
            long animation = (time - startTime) % 2000L;
            long loop = (time - startTime) / 2000L;
            // position within the 2 second cycle, from 0 to 100
            float index = animation / 20.0F;

            boolean isFadeOut = false;
            if (!running) {
                long deltaTime = time - stopTime;
                // Once a full second has passed since stop, stopTime is cleared so later frames
                // skip this branch, and the frame ends with the canvas restored.
                if (deltaTime >= 1000L) {
                    stopTime = 0;
                    canvas.restoreToCount(saveCount);
                    return;
                } else {
                    isFadeOut = true;
                    // fadeIndex climbs from 0 to just under 1 over the second; at 500 ms it is
                    // 0.5, and the band spans the interpolated fraction of half the width on each
                    // side of cx.
                    float fadeIndex = ((time - stopTime) % 1000L) / 10.0F / 100.0F;
                    float fillRadius = interpolator.getInterpolation(fadeIndex) * (width / 2);
                    bounds.set(cx - fillRadius, clipBounds.top, cx + fillRadius, clipBounds.bottom);
                    // Everything drawn from here until the final restore goes into a layer limited
                    // to that band and composited with alpha 0.
                    canvas.saveLayerAlpha(bounds, 0, 0);
                }
            }

            // The first cycle keeps the base background; later cycles step through four shades,
            // one per quarter of the cycle.
            if (loop == 0) {
                canvas.drawColor(baseColor);
            } else {
                if (index >= 0 && index < 25) {
                    canvas.drawColor(fadeColor);
                } else if (index >= 25 && index < 50) {
                    canvas.drawColor(baseColor);
                } else if (index >= 50 && index < 75) {
                    canvas.drawColor(darkColor);
                } else {
                    canvas.drawColor(lightColor);
                }
            }

            // Each pulse scale runs from 0 to 1 over its own window. The base pulse spans the
            // cycle boundary: it gets 0 to 0.5 over index 75 to 100, then 0.5 to 1 over 0 to 25.
            // At index 25, base is at 1, dark at 0.5 and light at 0.
            if (index >= 0 && index <= 25) {
                drawPulse(canvas, cx, cy, baseColor, (25 + index) * 2 / 100);
            }
            if (index >= 0 && index <= 50) {
                drawPulse(canvas, cx, cy, darkColor, index * 2 / 100);
            }
            if (index >= 25 && index <= 75) {
                drawPulse(canvas, cx, cy, lightColor, (index - 25) * 2 / 100);
            }
            if (index >= 50 && index <= 100) {
                drawPulse(canvas, cx, cy, fadeColor, (index - 50) * 2 / 100);
            }
            if (index >= 75 && index <= 100) {
                drawPulse(canvas, cx, cy, baseColor, (index - 75) * 2 / 100);
            }

            if (progress > 0) {
                if (isFadeOut) {
                    // During fade-out with a progress set, the alpha-0 layer is dropped and a
                    // fresh clipped save is taken, so the solid circle lands on the visible
                    // canvas.
                    canvas.restoreToCount(saveCount);
                    saveCount = canvas.save();
                    canvas.clipRect(clipBounds);
                    drawSolidCircle(canvas, cx, cy);
                }
            }

            // Keeps frames coming while animating; idle draws request none.
            ViewCompat.postInvalidateOnAnimation(view);
        } else if (progress > 0 && progress <= 1) {
            drawSolidCircle(canvas, cx, cy);
        }

        canvas.restoreToCount(saveCount);
    }

    private void drawSolidCircle(Canvas canvas, int cx, int cy) {
        paint.setColor(baseColor);
        // The radius is cx times progress, so progress 1 gives half the clip width and 0.5 gives a
        // quarter.
        canvas.drawCircle(cx, cy, cx * progress, paint);
    }

    private void drawPulse(Canvas canvas, float cx, float cy, int color, float index) {
        paint.setColor(color);
        canvas.save();
        canvas.translate(cx, cy);
        float scaleFactor = interpolator.getInterpolation(index);
        canvas.scale(scaleFactor, scaleFactor);
        // A circle of radius cx, scaled by the interpolated value, so a full-scale pulse reaches
        // half the clip width around the center.
        canvas.drawCircle(0, 0, cx, paint);
        canvas.restore();
    }

    /**
     * Sets the area the spinner is clipped to and drawn in.
     */
    void setBounds(int left, int top, int right, int bottom) {
        this.clipBounds.left = left;
        this.clipBounds.top = top;
        this.clipBounds.right = right;
        this.clipBounds.bottom = bottom;
    }

}
