/*
 * Builds ten fixed photo looks on top of ImageEditor. applyEffect maps a preset number from 1 to
 * 10 to one static method. Each method chains the editor's color filters and blend filters onto
 * the passed image, changing it in place and returning that same instance. Extra layers are taken
 * with copy() before the base is touched, so each layer is an independent snapshot of the input.
 * The order of chained calls matters because each call runs a full pass over the pixels the
 * previous one produced.
 */
package com.tordedex.pixel;

import junit.framework.Assert;

/**
 * Classes for creating different effect presets.
 * 
 */
public class EffectPresets {


    /**
     * Any number outside 1 to 10 reaches the default branch, whose assertion compares a string
     * literal with null; a literal is never null, so junit throws AssertionFailedError there.
     */
    public static ImageEditor applyEffect(ImageEditor image, int preset) {
        ImageEditor result = null;
        switch (preset){
            case 1:
                result =  warm(image);
                break;
            case 2:
                result =  fade(image);
                break;
            case 3:
                result =  cool(image);
                break;
            case 4:
                result =  tealOrange(image);
                break;
            case 5:
                result =  vivid(image);
                break;
            case 6:
                result =  dusk(image);
                break;
            case 7:
                result =  duotone(image);
                break;
            case 8:
                result =  glow(image);
                break;
            case 9:
                result =  highlight(image);
                break;
            case 10:
                result =  darken(image);
                break;
            default:
                Assert.assertTrue("Not Supported Effection" == null);
                return result;
        }
        return result;
    }


    /**
     * Multiplies the image with a desaturated, blurred copy of itself,
     * then applies levels, contrast and brightness.
     *
     */
    public static ImageEditor warm(ImageEditor image) {
        // The overlay is copied before the base is graded, so it holds the untouched colors;
        // saturate(0) turns it grey and the blur softens it before it serves as the multiplier.
        ImageEditor overlay = image.copy();
        overlay.colorFilters.
                saturate(0).
                blurSmall();
        // Multiply scales each channel by overlay/255, so the result is never brighter than
        // before; a base red of 200 over an overlay value of 128 gives 100.
        image.blendFilters.multiply(overlay);
        image.colorFilters.
                levels(new float[] {60,35,10},new float[] {170,140,160}).
                contrast(0.8f).
                brighten(10);
        return image;
    }


    public static ImageEditor fade(ImageEditor image) {
        image.colorFilters.
                saturate(0.3f).
                posterize(70f).
                levels(new float[] {50,35,10},new float[] {190,190,230});
        return image;
    }

    public static ImageEditor cool(ImageEditor image) {
        image.colorFilters.
                levels(new float[] {60,35,10},new float[] {170,170,230}).
                contrast(0.8f);
        return image;
    }

    public static ImageEditor tealOrange(ImageEditor image) {
        image.colorFilters.
                grayscale().
                levels(new float[] {60,60,30},new float[] {210,210,210});
        return image;
    }

    public static ImageEditor vivid(ImageEditor image) {
        image.colorFilters.
                levels(new float[] {30,40,30},new float[] {120,170,210}).
                contrast(0.75f).
                gamma(1f).
                saturate(0.6f).
                brighten(20);
        return image;
    }

    public static ImageEditor dusk(ImageEditor image) {
        image.colorFilters.
                saturate(0.4f).
                contrast(0.75f).
                levels(new float[] {20,35,10}, new float[] {150,160,230});
        return image;
    }


    /**
     * duotone
     * Scales the color channels of the image and multiplies it with a leveled copy.
     *
     */

    public static ImageEditor duotone(ImageEditor image) {
        // odd is copied before the base is scaled, so the multiply at the end combines the leveled
        // original with the tinted base.
        ImageEditor odd = image.copy();
        odd.colorFilters.
                levels(new float[] {20,35,10},new float[] {150,160,230}).
                saturate(0.6f);
        // scaleRgb adds one to each factor, so red, green and blue rise by 10, 70 and 40 percent;
        // a grey of 100 becomes 110, 170 and 140 before saturation and contrast.
        image.colorFilters.
                scaleRgb(.1f,0.7f,0.4f).
                saturate(0.6f).
                contrast(0.8f);
        image.blendFilters.multiply(odd);
        return image;
    }

    /**
     * glow
     *
     * Overlays a desaturated copy, soft-lights a blurred copy and another copy,
     * then adjusts saturation and contrast.
     */
    public static ImageEditor glow(ImageEditor image) {


        // All three layers are copied from the unmodified input before any blend runs, so each
        // blend source reflects only the input and its own filters.
        ImageEditor colorLayer = image.copy();
        ImageEditor grad1 = image.copy();
        ImageEditor grad2 = image.copy();
        grad2.colorFilters.clampChannels(167,118,12);

        grad1.colorFilters.
                blurLarge();


        colorLayer.colorFilters.
                saturate(0.0f);


        // Blend order matters: the overlay with the grey layer runs first, then each soft-light
        // pass reads the image as left by the pass before it.
        image.blendFilters.
                overlay(colorLayer);
        image.blendFilters.
                softLight(grad1);
        image.blendFilters.
                softLight(grad2);
        image.colorFilters.
                saturate(0.5f).
                contrast(0.86f);
        return image;
    }

    /**
     * Builds a blurred, desaturated layer multiplied with a second desaturated layer,
     * multiplies the leveled image with it, then brightens, sharpens and raises contrast.
     *
     */

    public static ImageEditor highlight(ImageEditor image) {


        ImageEditor grad1 = image.copy();
        ImageEditor grad2 = image.copy();
        grad2.colorFilters.clampChannels(226,217,113).
                saturate(0.2f);
        grad1.colorFilters.
                blurLarge().
                saturate(0.2f);
        // grad1 is finished here as the blurred, desaturated layer times grad2, before it becomes
        // the multiplier of the base.
        grad1.blendFilters.multiply(grad2);
        image.colorFilters.
                saturate(0.2f).
                levels(new float[] {30,45,40}, new float[] {110,190,110});
        image.blendFilters.multiply(grad1);
        // sharpen runs after brighten and also sets every alpha to 255, since convolve writes a
        // fixed alpha.
        image.
                colorFilters.
                brighten(20).
                sharpen().
                contrast(1.1f);
        return image;
    }
    /**
     * darken
     *
     * Applies a sepia tone followed by a gamma adjustment.
     */
    public static ImageEditor darken(ImageEditor image) {
        image.colorFilters.sepia().gamma(0.6f);
        return image;
    }




}
