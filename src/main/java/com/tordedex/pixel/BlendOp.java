package com.tordedex.pixel;

/**
 * Base class for a pixel blend operation.
 */
public abstract class BlendOp {
    public int amount;
    public int range;
    public int bias;

    /**
     * All three parameters start at 0; the blend operations in ImageEditor use this form and read
     * none of them.
     */
    public BlendOp() {
        this(0,0,0);
    }
    public BlendOp(int amount, int range, int bias) {
        this.amount=amount;
        this.range=range;
        this.bias=bias;
    }

    /**
     * blend pixel in with base pixel
     * @param in the source pixel
     * @param pixel the pixel to be modified
     * @return the blended pixel
     */
    public abstract Pixel blend(Pixel in, Pixel pixel);
}
