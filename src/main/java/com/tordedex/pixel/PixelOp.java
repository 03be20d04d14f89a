package com.tordedex.pixel;

/**
 * Base class for a per-pixel color operation.
 */
public abstract class PixelOp {

    /**
     * Numeric parameters of the operation.
     */
    public double weightR;
    public double weightG;
    public double weightB;
    public Object lowBound;
    public Object highBound;

    public Object extra;
    public PixelOp() {
        this(0,0,0);
    }
    public PixelOp(int r,int g, int b) {
        this.weightR = r;
        this.weightG = g;
        this.weightB = b;
    }
    public PixelOp(float r,float g, float b) {
        this.weightR = r;
        this.weightG = g;
        this.weightB = b;
    }
    /**
     * A single value lands in weightR with the other weights 0; the one-argument filters read only
     * weightR.
     */
    public PixelOp(int r) {
        this(r,0,0);
    }
    public PixelOp(float r) {
        this(r,0,0);
    }
    public PixelOp(Object inLow, Object inHigh) {
        // The third argument is boxed to an Integer 0 and stored as extra; the weights keep their
        // default 0.
        this(inLow,inHigh,0);
    }

    public PixelOp(Object inLow, Object inHigh, Object patternOrKernel) {
        this.lowBound = inLow;
        this.highBound = inHigh;
        this.extra = patternOrKernel;
    }

    /**
     * Implement this to transform image pixel colors.
     * @param r red value.
     * @param g green value.
     * @param b blue value.
     * @param a alpha value.
     * @return the new color
     */
    public abstract Pixel transform(int r, int g, int b, int a);
}
