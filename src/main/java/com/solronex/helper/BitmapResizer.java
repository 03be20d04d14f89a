package com.solronex.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Build;

/**
 * Implements resize operations for bitmaps
 * 
 */
public final class BitmapResizer {

    /**
     * Scales image to fit within a maxSide of given maxSize.
     * @param bitmap Bitmap to scale.
     * @param maxSize Maximum allowed size for the side of bitmap
     * @return The extracted thumbnail, or null if the bitmap already fits.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int maxSize){
        // The result stays null when the bitmap already fits, so callers must keep the original
        // then.
        Bitmap result = null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > maxSize || height > maxSize){
            if (height > width){
                // The longer side becomes maxSize and the other side keeps the ratio. For example,
                // 2000x1000 with maxSize 500 gives 500x250. The multiplication comes before the
                // division, so the integer result is truncated only once.
                width = width * maxSize/height;
                height = maxSize;
            }
            else{
                height = height * maxSize/width;
                width = maxSize;
            }
            result = extractThumbnail(bitmap, width, height);
        }
        return result;
    }    
    
    /**
     * Creates a centered bitmap of the desired size.
     * 
     * @param source Original bitmap source
     * @param width Targeted bitmap size (width)
     * @param height Targeted bitmap size (height)
     * @return The extracted thumbnail, or null on failure.
     */
    public static Bitmap extractThumbnail(Bitmap source, int width, int height) {       
        Bitmap bitmap = null;
        try {
        	// ThumbnailUtils exists from API 8 (FROYO). Older versions use the local scaling.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        		bitmap = ThumbnailUtils.extractThumbnail(source, width, height);
        	}
        	else {
        		bitmap = scaleBitmap(source, width, height);
        	}
        } catch (OutOfMemoryError ex) {
            // In case of the out of memory error we just return null
            System.gc();
        } catch (Exception ex) {
            // In any other error we just return null
        }
        return bitmap;
    }
    
    /**
     * Scale bitmap to best fit given w h
     * 
     * @param bitmap Bitmap to be scaled
     * @param w
     * @param h
     * @return scale bitmap
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
    	Bitmap resultImage = null;
        if (bitmap == null) {
        	return resultImage;
        }
        
        float scaleFactor = 1.0f;
        
        if (bitmap.getWidth() < bitmap.getHeight()) {
        	scaleFactor = (float)w / bitmap.getWidth(); 
        }
        else {
        	scaleFactor = (float)h / bitmap.getHeight();
        }

        Matrix imageMatrix = new Matrix();
        imageMatrix.setScale(scaleFactor, scaleFactor);
        
        //just crop centered area of image -no extractThumbnail
        // option 1: scale up, the source is not recycled
        resultImage = cropBitmap(imageMatrix, bitmap, w, h, 1);

        return resultImage;
    }

    /**
     * Transform source Bitmap to targeted width and height.
     */
    private static Bitmap cropBitmap(Matrix imageScaleFactor,
            Bitmap source, int targetWidth, int targetHeight, int options) {
        // bit 1: scale up
        boolean scaleUp = (options & 1) != 0;
        // Recycling is requested with the ThumbnailUtils recycle flag. scaleBitmap passes only bit
        // 1, so its source is never recycled.
        boolean recycle = (options & ThumbnailUtils.OPTIONS_RECYCLE_INPUT) != 0;

        int deltaX = source.getWidth() - targetWidth;
        int deltaY = source.getHeight() - targetHeight;
        Bitmap b2 = null;
        // Only reached when scale-up is off; scaleBitmap always takes the else branch.
        if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
            /*
             * In this case the bitmap is smaller, at least in one dimension,
             * than the target.  Transform it by placing as much of the image
             * as possible into the target and leaving the top/bottom or
             * left/right (or both) black.
             */
            b2 = Bitmap.createBitmap(targetWidth, targetHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b2);

            int deltaXHalf = Math.max(0, deltaX / 2);
            int deltaYHalf = Math.max(0, deltaY / 2);
            Rect src = new Rect(
                    deltaXHalf,
                    deltaYHalf,
                    deltaXHalf + Math.min(targetWidth, source.getWidth()),
                    deltaYHalf + Math.min(targetHeight, source.getHeight()));
            int dstX = (targetWidth  - src.width())  / 2;
            int dstY = (targetHeight - src.height()) / 2;
            Rect dst = new Rect(
                    dstX,
                    dstY,
                    targetWidth - dstX,
                    targetHeight - dstY);
            c.drawBitmap(source, src, dst, null);
            if (recycle) {
                source.recycle();
            }
        } else {
        	
        	float bitmapRatio = source.getWidth()/(float)source.getHeight();
        	float newRatio = targetWidth/(float)targetHeight;
        	
        	Matrix matrix = null;
        	Bitmap scaledBitmap = null;
        	// A wider source is matched to the target height, and a taller one to the target
        	// width, so the scaled image covers the target and only the overflow is cropped.
        	if (bitmapRatio > newRatio) {
            	float factor = targetHeight /(float)source.getHeight();
            	// A factor between 0.9 and 1.0 skips the scaling step and relies on the crop
            	// alone. The passed matrix only carries the factor set here, because setScale
            	// replaces its earlier scale.
            	if (factor < 0.9f || factor > 1.0f) {
            		matrix = imageScaleFactor;
                	matrix.setScale(factor, factor);
            	}
        	}
        	else {
            	float factor = targetWidth /(float)source.getWidth();
            	if (factor < 0.9f || factor > 1.0f) {
                	matrix = imageScaleFactor;
                	matrix.setScale(factor, factor);
            	}
        	}
        	
        	if (matrix != null)
        		scaledBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        	else
        		scaledBitmap = source;
        	
        	if (recycle && scaledBitmap != source) {
        		source.recycle();
        	}
        	
        	// For example, a 1000x500 source with a 200x200 target scales by 0.4 to 400x200, and
        	// the crop starts at x = 100.
        	deltaX = Math.max(0, scaledBitmap.getWidth() - targetWidth);
            deltaY = Math.max(0, scaledBitmap.getHeight() - targetHeight);
            
        	b2 = Bitmap.createBitmap(scaledBitmap, deltaX / 2, deltaY / 2, targetWidth, targetHeight);
        	// The intermediate scaled copy is freed, but never the returned bitmap or a
        	// caller-owned source whose recycling was not requested.
        	if (b2 != scaledBitmap && (recycle || scaledBitmap != source)) {
        		scaledBitmap.recycle();
        	}
        }
        
        return b2;
    }
}
