package com.tordedex.pixel;

/**
 * Represents an ARGB pixel value from an image.
 *
 */
public class Pixel {
    public int red;
    public int green;
    public int blue;
    public int alpha;

    public Pixel() {
        red=0;
        green=0;
        blue=0;
        alpha=0;
    }
    /**
     * Channels are meant to hold 0..255; nothing here clamps them.
     */
    public Pixel(int r, int g,int b,int a) {
        red=r;
        green=g;
        blue=b;
        alpha=a;
    }
}
