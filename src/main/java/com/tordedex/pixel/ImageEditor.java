/*
 * Holds one image as a flat int array of red, green, blue and alpha values, four per pixel and
 * meant to stay within 0 to 255, next to an ARGB_8888 bitmap that only receives those values when
 * toBitmap runs. Two inner filter sets rewrite that array: ColorFilters runs per-pixel ops or
 * convolutions and returns itself for chaining, while BlendFilters combines this image with
 * another editor of the same size through a BlendOp. Per-pixel ops and blend ops fill a single
 * thread-local Pixel from obtainPixel, which the loops copy out before the next one is obtained.
 */
package com.tordedex.pixel;

import android.graphics.Bitmap;
import android.graphics.Color;

import junit.framework.Assert;

/**
 * An editor for manipulating a bitmap image.
 */
public class ImageEditor {

    /**
     * One reusable Pixel per thread, so per-pixel ops allocate nothing; each op on a thread gets
     * this same object, so its fields hold only until the next obtainPixel call.
     */
    private static ThreadLocal<Pixel> pixelPool = new ThreadLocal<Pixel>();

    /**
     * Both filter objects are inner-class instances bound to this editor, so they read and replace
     * this editor's pixels and dimensions.
     */
    public ColorFilters colorFilters = new ColorFilters();
    public BlendFilters blendFilters = new BlendFilters();

    private Bitmap bitmap;
    private int width;
    private int height;
    /**
     * Pixel (x, y) starts at (y*width + x)*4; for a width of 10, pixel (3, 2) starts at index 92.
     */
    private int[] pixels;

    public ImageEditor(Bitmap bitmap) {
        // Copying into a mutable ARGB_8888 bitmap lets toBitmap later write pixels into it without
        // touching the caller's bitmap.
        this.bitmap = bitmap.copy( Bitmap.Config.ARGB_8888,true);
        width = this.bitmap.getWidth();
        height = this.bitmap.getHeight();

        // An empty bitmap fails this junit assertion, which throws AssertionFailedError before any
        // array is allocated.
        Assert.assertTrue(width > 0 && height > 0);
        int[] argbArr = new int[width * height];
        pixels = new int[width * height * 4];
        this.bitmap.getPixels(argbArr, 0, width, 0, 0, width, height);

        for (int i = 0; i < argbArr.length; i++) {
            // Color's extractors unpack each packed ARGB int, so the flat array holds plain
            // channel values that the filters can do arithmetic on.
            pixels[i * 4] = Color.red(argbArr[i]);
            pixels[i * 4 + 1] = Color.green(argbArr[i]);
            pixels[i * 4 + 2] = Color.blue(argbArr[i]);
            pixels[i * 4 + 3] = Color.alpha(argbArr[i]);
        }


    }

    /**
     * Expects the same four-per-pixel layout with length w*h*4; the array is copied so the new
     * editor does not share storage with its source, and a fresh bitmap is built from it.
     */
    public ImageEditor(int[] pixels, int w, int h) {
        width=w;
        height=h;
        this.pixels = new int[pixels.length];
        System.arraycopy(pixels, 0, this.pixels, 0, pixels.length);
        int[] arr = toArgb(this.pixels, w, h);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        bitmap.setPixels(arr,0, w, 0,0,w,h);
    }

    public static Pixel obtainPixel() {
        Pixel pixel = pixelPool.get();

        // Created lazily on first use in each thread and stored in the pool, so later calls on
        // that thread return the same instance.
        if(pixel == null) {
            pixel = new Pixel();
            pixelPool.set(pixel);
        }

        return pixel;
    }



    /**
     * Limits an int channel to 0 to 255, e.g. 300 gives 255 and -4 gives 0.
     */
    public int clamp(int val) {
        return Math.min(255, Math.max(0,val));
    }

    /**
     * The cast truncates toward zero before clamping, so 188.9 gives 188 and -0.5 gives 0; the
     * floating-point filters rely on this to land back in 0 to 255.
     */
    public int clampDouble(double val) {
        return Math.min(255, Math.max(0,(int)val));
    }

    /**
     * Writes the current pixels into the held bitmap and returns that same object, so a later
     * toBitmap call on this editor overwrites what an earlier call returned.
     */
    public Bitmap toBitmap() {
        int[] arr = toArgb(pixels, width, height);
        bitmap.setPixels(arr, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private int[] toArgb(int[] pixels, int width, int height) {
        int[] arr = new int[width * height];
        for (int i = 0; i < arr.length; i++) {
            // Reverse of the constructor's unpacking: Color.argb takes alpha first, so index i*4+3
            // is passed before red, green and blue.
            arr[i] = Color.argb(pixels[i * 4 + 3], pixels[i * 4], pixels[i * 4 + 1], pixels[i * 4 + 2]);
        }
        return arr;
    }

    /**
     * The copy owns its own pixel array, so filtering it leaves this editor unchanged; the presets
     * use this to take snapshots before grading the base.
     */
    public ImageEditor copy() {
        return new ImageEditor(pixels,width,height);

    }

    public class BlendFilters {

        /**
         * Walks this editor's pixel count, passing each pixel of fill as the op's first argument
         * and this image's pixel as the second, and writes the result back into this image only;
         * fill must hold at least as many pixels or indexing runs past its array.
         */
        public void blendWith(ImageEditor fill, BlendOp blendOp) {

            int[] bottomPixels = fill.pixels;
            int[] topPixels = pixels;

            int numPixels = width * height;
            for (int i = 0; i < numPixels; i++) {

                // Fresh Pixel objects hold the inputs, so an op may call obtainPixel for its
                // result without overwriting either argument.
                Pixel bottom = new Pixel(bottomPixels[i * 4],
                        bottomPixels[i * 4 + 1],
                        bottomPixels[i * 4 + 2],
                        bottomPixels[i * 4 + 3]);
                Pixel top = new Pixel(topPixels[i * 4],
                        topPixels[i * 4 + 1],
                        topPixels[i * 4 + 2],
                        topPixels[i * 4 + 3]);
                Pixel blended = blendOp.blend(bottom, top);
                // The blended values are copied out at once because the returned Pixel is the
                // shared thread-local one.
                topPixels[i * 4] = blended.red;
                topPixels[i * 4 + 1] = blended.green;
                topPixels[i * 4 + 2] = blended.blue;
                topPixels[i * 4 + 3] = blended.alpha;

            }
        }

        /**
     * Multiply blend between this image and the other.
     *
     * Values of the other image represent a multiplier for this image
     * @param other the image to multiply with
     */
    public void multiply(ImageEditor other) {
        blendWith(other, new BlendOp() {
            @Override
            public Pixel blend(Pixel in, Pixel pixel) {
                Pixel result = obtainPixel();
                // Each channel is other * this / 255, so a white other leaves this image unchanged
                // and black gives black; 200 times 128 gives 100. Alpha stays that of this image.
                result.red = clampDouble(in.red * pixel.red / 255f);
                result.green = clampDouble(in.green * pixel.green / 255f);
                result.blue = clampDouble(in.blue * pixel.blue / 255f);
                result.alpha = pixel.alpha;
                return result;
            }
        });
    }

    /**
     * baseChannel comes from this image and bottomChannel from the other. Above 128 the upper
     * branch applies: base 200, bottom 100 gives 255 - 2*155*55/255, about 188. Otherwise base
     * 100, bottom 100 gives 100*100*2/255, about 78.
     */
    private float overlayChannel(int baseChannel, int bottomChannel) {
        return baseChannel > 128 ?
                255f - 2f * (255 - bottomChannel) * (255 - baseChannel) / 255f :
                baseChannel * bottomChannel * 2 / 255f;
    }

    /**
     * Overlay blend between this image and the other.
     *
     * @param other the image to blend with
     */
    public void overlay(ImageEditor other) {
        blendWith(other, new BlendOp() {
            @Override
            public Pixel blend(Pixel in, Pixel pixel) {
                Pixel result = obtainPixel();
                result.red = clampDouble(overlayChannel(pixel.red, in.red));
                result.green = clampDouble(overlayChannel(pixel.green, in.green));
                result.blue = clampDouble(overlayChannel(pixel.blue, in.blue));
                result.alpha = pixel.alpha;
                return result;
            }
        });
    }

    /**
     * Same argument order as overlayChannel. Base 200, bottom 100 takes the upper branch: 255 -
     * 55*283/255 is 193.96, truncated to 193 by clampDouble. Base 100, bottom 100 gives
     * 228*100/255, about 89.
     */
    public float softLightChannel(int baseChannel, int bottomChannel) {
        return baseChannel > 128 ?
                255 - (((255 - baseChannel) * (255 - (bottomChannel - 128))) / 255f) :
                ((bottomChannel + 128) * baseChannel) / 255f;
    }

    /**
     * Soft-light blend between this image and the other.
     *
     * @param other the image to blend with
     */
    public void softLight(ImageEditor other) {
        blendWith(other, new BlendOp() {
            @Override
            public Pixel blend(Pixel in, Pixel pixel) {
                Pixel result = obtainPixel();
                result.red = clampDouble(softLightChannel(pixel.red, in.red));
                result.green = clampDouble(softLightChannel(pixel.green, in.green));
                result.blue = clampDouble(softLightChannel(pixel.blue, in.blue));
                result.alpha = pixel.alpha;
                return result;
            }
        });
    }
    }

    public class ColorFilters {

        /**
         * Runs fn over the pixels in index order and writes each result back into the same slot,
         * so each chained filter sees the output of the one before; cursor = i << 2 is the pixel's
         * start index i*4.
         */
        public void applyPixelOp(PixelOp fn) {
            int[] arr = pixels;
            int width = ImageEditor.this.width;
            int height = ImageEditor.this.height;
            int len = width * height;
            int cursor = 0;
            for (int i = 0; i < len; i++) {
                cursor = i << 2;
                int red = arr[cursor];
                int green = arr[cursor + 1];
                int blue = arr[cursor + 2];
                int alpha = arr[cursor + 3];
                Pixel pixel = fn.transform(red, green, blue, alpha);

                // fn returns the shared thread-local Pixel, so its fields are copied out before
                // the next iteration calls transform again.
                arr[cursor] = pixel.red;
                arr[cursor + 1] = pixel.green;
                arr[cursor + 2] = pixel.blue;
                arr[cursor + 3] = pixel.alpha;
            }


        }

        /**
         * Convolves the red, green and blue channels with the given kernel.
         * The alpha of the result is set to 255.
         *
         * @param kernel the convolution kernel
         * @return the convolved pixel data
         */
        public int[] convolve(float[][] kernel) {
            // A null or empty kernel fails this assertion. The kernel is read as centered on
            // half-sizes ky2 and kx2, so a 3x3 kernel covers offsets -1 to 1 and a 5x5 kernel -2
            // to 2.
            Assert.assertTrue(kernel != null && kernel.length != 0);
            // Output goes to a new array so that neighbors are read unchanged while the pass runs;
            // callers replace pixels with the returned array.
            int[] result = new int[width * height * 4];
            int[] c = pixels;
            int ky2 = kernel.length / 2;
            int kx2 = kernel[0].length / 2;


            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int cursor = width * y * 4 + x * 4;
                    int redPix = 0;
                    int greenPix = 0;
                    int bluePix = 0;
                    for (int ky = (-ky2); ky <= ky2; ++ky) {
                        for (int kx = (-kx2); kx <= kx2; ++kx) {

                            // Neighbors outside the image are skipped rather than padded, so edge
                            // pixels sum fewer weights: with blurSmall a corner gets only 2+2+2+1
                            // = 7 of 14.
                            if (y + ky < 0 ||
                                    y + ky >= height ||
                                    x + kx < 0 ||
                                    x + kx >= width) {
                                continue;
                            }

                            float f = kernel[ky + ky2][kx + kx2];

                            // Zero weights are skipped, which in sharpen avoids reading the four
                            // diagonal neighbors.
                            if (f == 0.0f) {
                                continue;
                            }
                            int ix = (y + ky) * width * 4 + (x + kx) * 4;
                            // Each product is truncated to int before it is added, so fractions
                            // are dropped per neighbor rather than once per sum.
                            redPix += (int) (c[ix] * f);
                            greenPix += (int) (c[ix + 1] * f);
                            bluePix += (int) (f * c[ix + 2]);
                        }
                    }

                    // Sums are clamped because negative weights, as in sharpen, can push them
                    // outside 0 to 255; alpha is written as 255 for every pixel, dropping any
                    // transparency.
                    result[cursor] = clamp(redPix);
                    result[cursor + 1] = clamp(greenPix);
                    result[cursor + 2] = clamp(bluePix);
                    result[cursor + 3] = 255;
                }
            }

            return result;
        }


        /**
         * Scales the red, green and blue components of the image with the given values.
         */
        public ColorFilters scaleRgb(final float rScale, final float gScale, final float bScale) {
            // The float constructor stores the three factors in weightR, weightG and weightB; each
            // channel is multiplied by factor + 1, so 0 leaves it as it is and 0.5 raises 100 to
            // 150.
            this.applyPixelOp(new PixelOp(rScale, gScale, bScale) {
                @Override
                public Pixel transform(int r, int g, int b, int a) {

                    Pixel result = obtainPixel();
                    result.red = clampDouble(r * (weightR + 1.0));
                    result.green = clampDouble(g * (weightG + 1.0));
                    result.blue = clampDouble(b * (weightB + 1.0));
                    result.alpha=a;
                    return result;
                }
            });

            return this;
        }

        /**
         * Adds a constant value to each channel of the image.
         */
        public ColorFilters brighten(final int amnt) {
            // The int constructor stores amnt in weightR only, so weightR is added to all three
            // channels; brighten(20) turns 240 into 255 after clamping and 10 into 30.
            this.applyPixelOp(new PixelOp(amnt) {

                @Override
                public Pixel transform(int r, int g, int b, int a) {
                    Pixel result = obtainPixel();
                    result.red = clampDouble(r + weightR);
                    result.green = clampDouble(g + weightR);
                    result.blue = clampDouble(b + weightR);
                    result.alpha=a;
                    return result;
                }
            });
            return this;
        }

        /**
         * Clamps each channel of the image to the range 0..255.
         */
        public ColorFilters clampChannels(int rVal, int gVal, int bVal) {
            this.applyPixelOp(new PixelOp() {
                @Override
                public Pixel transform(int r, int g, int b, int a) {
                    Pixel result = obtainPixel();
                    result.red = clamp(r);
                    result.green = clamp(g);
                    result.blue = clamp(b);
                    result.alpha=a;
                    return result;
                }
            });
            return this;
        }

        /**
         * Adjust the colorimetric saturation of the image.
         *
         * i.e. - between 0 (greyscale), 1 (unchanged) and large values for super vivid.
         */
        public ColorFilters saturate(final float amnt) {
            // amnt sits in weightR and scales each channel's distance from the plain mean of the
            // three; for 200, 100, 0 the mean is 100 and amnt 0.5 gives 150, 100, 50.
            this.applyPixelOp(new PixelOp(amnt) {

                @Override
                public Pixel transform(int r, int g, int b, int a) {
                    Pixel result = obtainPixel();
                    float tavg = (r + g + b) / 3f;
                    result.red = clampDouble(tavg + weightR * (r - tavg));
                    result.green = clampDouble(tavg + weightR * (g - tavg));
                    result.blue = clampDouble(tavg + weightR * (b - tavg));
                    result.alpha=a;
                    return result;
                }
            });
            return this;

        }



        /**
         * Forces the image into a more limited color range.
         *
         * @param div An amount to posterize the image (divides 255/div)
         */
        public ColorFilters posterize(final float div) {
            this.applyPixelOp(new PixelOp(div) {
                @Override
                public Pixel transform(int r, int g, int b, int a) {
                    Pixel result = obtainPixel();
                    // The step is floor(255 / div) and each channel is rounded down to a multiple
                    // of it; div 70 gives step 3, so 100 becomes 99.
                    double x = Math.floor(255.0 / weightR);
                    result.red = clamp((int)(x * Math.floor(r / x)));
                    result.green = clamp((int)(x * Math.floor(g / x)));
                    result.blue = clamp((int)(x * Math.floor(b / x)));
                    result.alpha=a;
                    return result;
                }
            });
            return this;
        }

        /**
         * Converts the image to greyscale
         */
        public ColorFilters grayscale() {
            this.applyPixelOp(new PixelOp() {
                @Override
                public Pixel transform(int r, int g, int b, int alpha) {
                    Pixel result = obtainPixel();
                    // Integer division truncates the mean, so 10, 20 and 31 all become 20.
                    int avg = (r + g + b) / 3;
                    result.red = clamp(avg);
                    result.green = clamp(avg);
                    result.blue = clamp(avg);
                    result.alpha = alpha;
                    return result;
                }
            });
            return this;
        }

        /**
         * Changes image levels leveling to a new range.
         *
         * @param inLow - An array of floats for red, green and blue, respectively
         * @param inHigh - An array of floats for red, green and blue, respectively
         */
        public ColorFilters levels(final float[] inLow, final float[] inHigh) {

            // lowBound and highBound carry the two arrays as Object and are cast back per channel;
            // each channel maps linearly so low goes to 0 and high to 255. For low 60 and high
            // 170, a red of 115 gives 255/110*55 = 127.5, truncated to 127; values outside the
            // range clip.
            this.applyPixelOp(
                    new PixelOp(inLow,inHigh){

                        @Override
                        public Pixel transform(int r, int g, int b, int a) {
                            Pixel result = obtainPixel();

                            result.red = clampDouble(255f /
                                    (((float[])highBound)[0] - ((float[])lowBound)[0]) *
                                            (r - ((float[])lowBound)[0]));

                            result.green =  clampDouble(255f /
                                    (((float[])highBound)[1] - ((float[])lowBound)[1]) *
                                            (g - ((float[])lowBound)[1]));

                            result.blue =  clampDouble(255f /
                                    (((float[])highBound)[2] - ((float[])lowBound)[2]) *
                                            (b - ((float[])lowBound)[2]));

                            result.alpha=a;
                            return result;

                        }

                    });
            return this;
        }

        /**
         * Sepia tone the image
         */
        public ColorFilters sepia() {
            this.applyPixelOp(new PixelOp(){
                @Override
                public Pixel transform(int r, int g, int b, int a) {
                    Pixel result = obtainPixel();
                    // The red and green weight rows sum above one, so white clips to 255 in both,
                    // while blue reaches 255*0.937, truncated to 238.
                    result.red = clampDouble(r * 0.393 + g * 0.769 + b * 0.189);
                    result.green = clampDouble(r * 0.349 + g * 0.686 + b * 0.168);
                    result.blue = clampDouble(r * 0.272 + g * 0.534 + b * 0.131);
                    result.alpha = a;
                    return result;
                }
            });


            return this;
        }

        private double gammaCurve(float x, float y) {
            // x is the channel divided by 255 and y the gamma value; the result is a factor that
            // gamma multiplies back onto the unscaled channel.
            return x / ((1.0 / y - 1.9) * (0.9 - x) + 1.0);
        }

        /**
         * Adjust image gamma
         */
        public ColorFilters gamma(final float v) {

            this.applyPixelOp(new PixelOp(v){

                @Override
                public Pixel transform(int r, int g, int b, int a) {
                    Pixel result = obtainPixel();
                    // For v = 1 the factor at full white is 1/1.09, so 255 becomes 233; at 128 it
                    // is about 0.78, giving 100.
                    result.red = clampDouble(r * gammaCurve(r / 255f, (float)weightR));
                    result.green = clampDouble(g * gammaCurve(g / 255f, (float)weightR));
                    result.blue = clampDouble(b * gammaCurve(b / 255f, (float)weightR));
                    result.alpha = a;
                    return result;
                }
            });
            return this;
        }

        private double contrastCurve(float a, float x) {
            return (a - 0.5) * x + 0.5;
        }

        /**
         * Modifies the contrast of the image.
         */
        public ColorFilters contrast(final float amnt) {
            this.applyPixelOp(new PixelOp(amnt){
                @Override
                public Pixel transform(int r, int g, int b, int a) {
                    Pixel result = obtainPixel();

                    // Each normalized channel's distance from mid-grey 0.5 is scaled by amnt, so
                    // values below one flatten contrast: amnt 0.8 maps 255 to 255*0.9, truncated
                    // to 229, and 0 to 25.
                    result.red = clampDouble(255f * contrastCurve(r / 255f, (float)weightR));
                    result.green = clampDouble(255f * contrastCurve(g / 255f, (float)weightR));
                    result.blue = clampDouble(255f * contrastCurve(b / 255f, (float)weightR));
                    result.alpha = a;
                    return result;
                }
            });

            return this;

        }

        /**
         * Convolve with a small 3x3 kernel.
         */
        public ColorFilters blurSmall() {
            // The weights sum to 14/14, so flat areas keep their value apart from per-neighbor
            // truncation and the border loss in convolve.
            float[][] kernel = {
                    {1f / 14f, 2f / 14f, 1f / 14f},
                    {2f / 14f, 2f / 14f, 2f / 14f},
                    {1f / 14f, 2f / 14f, 1f / 14f}
            };
            // convolve returns a fresh array, which replaces pixels here; this also sets every
            // alpha to 255.
            pixels = convolve(kernel);

            return this;
        }

        /**
         * Apply a slight sharpen
         */
        public ColorFilters sharpen() {
            // The center weight of 1.8 minus four neighbors at 0.2 sums to one, so flat areas keep
            // their value while differences from the neighbors are enlarged.
            float[][] kernel = {
                    {0f, -.2f, 0f},
                    {-.2f, 1.8f, -.2f},
                    {0f, -.2f, 0f}
            };

            pixels = convolve(kernel);

            return this;

        }

        /**
         * Apply a large blur.
         */
        public ColorFilters blurLarge() {
            // The integer weights sum to 273, so away from the borders average brightness is kept.
            float[][] kernel = {
                    {1f / 273f, 4f / 273f, 7f / 273f, 4f / 273f, 1f / 273f},
                    {4f / 273f, 16f / 273f, 26f / 273f, 16f / 273f, 4f / 273f},
                    {7f / 273f, 26f / 273f, 41f / 273f, 26f / 273f, 7f / 273f},
                    {4f / 273f, 16f / 273f, 26f / 273f, 16f / 273f, 4f / 273f},
                    {1f / 273f, 4f / 273f, 7f / 273f, 4f / 273f, 1f / 273f}
            };

            pixels = convolve(kernel);

            return this;

        }
    }
}
