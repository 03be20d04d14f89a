/*
 * Applies one of ten fixed presets to a SuperFilter, chosen by a 1-based index through effection.
 * Each preset edits the image it is given in place through its core and blend chains and returns
 * that same object. Presets that blend layers first duplicate the input, style the copies, then
 * blend them back into it, so duplicates must be taken before img itself is changed.
 */
package com.peldaro.android.library.image.filtering;

import junit.framework.Assert;

public class FilterTemplate{

	/**
	 * Matches the highest index effection accepts; valid indices run from 1 to this value, not
	 * from 0.
	 */
	public final static int EFFECTION_COUNT = 10;
	public static SuperFilter effection(SuperFilter img, int index){
		SuperFilter filter = null;
		switch(index){
		case 1:
			filter = e1(img);
			break;
		case 2:
			filter = e2(img);
			break;
		case 3:
			filter = e3(img);
			break;
		case 4:
			filter = e4(img);
			break;
		case 5:
			filter = e5(img);
			break;
		case 6:
			filter = e6(img);
			break;
		case 7:
			filter = e7(img);
			break;
		case 8:
			filter = e8(img);
			break;
		case 9:
			filter = e9(img);
			break;
		case 10:
			filter = e10(img);
			break;
		default :
			// A string literal is never null, so this condition is always false and the assertion
			// throws for any unsupported index, such as 0 or 11.
			Assert.assertTrue("Not Supported Effection" == null);
			break;
		}
		return filter;
	}
	public static SuperFilter e1(SuperFilter img){
		// The copy is desaturated and blurred separately, then multiplied into img before img's
		// tint, contrast and brightness run.
		SuperFilter filt1 = img.duplicate();
		filt1.core.saturation(0f).blur();
		img.blend.multiply(filt1);
		img.core
		.tint(new float[] {60f, 35f, 10f}, new float[] {170f, 140f, 160f})
		.contrast(0.8f)
		.brightness(10);
		return img;
	}
	public static SuperFilter e2(SuperFilter img){
		img.core
		.saturation(0.3f)
		.posterize(70f)
		.tint(new float[] {50f, 35f, 10f}, new float[] {190f, 190f, 230f});
		return img;
	}
	public static SuperFilter e3(SuperFilter img){
		img.core
		.tint(new float[] {60f, 35f, 10f}, new float[] {170f, 170f, 230f})
		.contrast(0.8f);
		return img;
	}
	public static SuperFilter e4(SuperFilter img){
		img.core
		.grayScale()
		.tint(new float[]{60f, 60f, 30f}, new float[]{210f, 210f, 210f});
		return img;
	}
	public static SuperFilter e5(SuperFilter img){
		img.core
		.tint(new float[]{30f, 40f, 30f}, new float[]{120f, 170f, 210f})
		.contrast(0.75f)
		.bias(1.0f)
		.saturation(0.6f)
		.brightness(20);
		return img;
	}
	public static SuperFilter e6(SuperFilter img){
		img.core
		.saturation(0.4f)
		.contrast(0.75f)
		.tint(new float[] {20f, 35f, 10f}, new float[] {150f, 160f, 230f});
		return img;
	}
	public static SuperFilter e7(SuperFilter img){
		// Taken before img.core.adjust runs, so the tinted layer starts from the unadjusted
		// pixels.
		SuperFilter filter1 = img.duplicate();
		filter1.core
		.tint(new float[]{20f, 35f, 10f}, new float[]{150f, 160f, 230f})
		.saturation(0.6f);
		img.core.adjust(0.1f, 0.7f, 0.4f)
		.saturation(0.6f)
		.contrast(0.8f);
		img.blend.multiply(filter1);
		return img;
	}
	public static SuperFilter e8(SuperFilter img){
		// All three copies come from the untouched input, then blend into img in turn: overlay of
		// the gray copy, soft light of the blurred copy, soft light of the fill.
		SuperFilter filter1 = img.duplicate();
		SuperFilter filter2 = img.duplicate();
		SuperFilter filter3 = img.duplicate();
		
		filter3.core.fill(167, 118, 12);
		filter2.core.gaussianBlur();
		filter1.core.saturation(0f);
		img.blend.overlay(filter1);
		img.blend.softLight(filter2);
		img.blend.softLight(filter3);
		img.core.saturation(0.5f)
		.contrast(0.86f);
		return img;
	}
	public static SuperFilter e9(SuperFilter img){
		SuperFilter filter1 = img.duplicate();
		SuperFilter filter2 = img.duplicate();
		filter2.core.fill(226, 217, 113)
		.saturation(0.2f);
		filter1.core.gaussianBlur()
		.saturation(0.2f);
		// The blurred copy absorbs the tinted fill first, and only this combined layer is
		// multiplied into img.
		filter1.blend.multiply(filter2);
		img.core.saturation(0.2f)
		.tint(
				new float[]{30f, 45f, 40f}, 
				new float[]{110f, 190f, 110f}
				);
		img.blend
		.multiply(filter1);
		img.core
		.brightness(20)
		.sharpen()
		.contrast(1.1f);
		return img;
	}
	public static SuperFilter e10(SuperFilter img){
		img.core
		.sepia().bias(0.6f);
		return img;
	}
}
