package com.galvibex.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.tordedex.pixel.EffectPresets;
import com.tordedex.pixel.ImageEditor;
import com.galvibex.net.api.image.SampleSizeCalculator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageResizer {
    /**
     * When retry is true, one second attempt follows an OutOfMemoryError with maxSampleSize 6 and
     * retry false, so the recursion is at most one level deep.
     */
    public static String resizeImage(Activity activity, String sourceImagePath, int baseEffectId, int maxSampleSize, boolean retry) {
        // Used below as degrees for Matrix.postRotate; 0 means the bitmap is written without
        // rotation.
        int orientation = SampleSizeCalculator.getOrientation(activity, sourceImagePath);
        File sourceImageFile = new File(sourceImagePath);
        Bitmap resizedBitmap = null;
        Bitmap original = null;

        try {
            // Created before decoding, so an IOException here skips all image work and the source
            // path is returned.
            File outputFile = File.createTempFile("temp_image", ".png");
            int sampleSize = SampleSizeCalculator.calculateSampleSize(sourceImageFile, maxSampleSize);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The decoder keeps one pixel in each sampleSize step: 4 yields a bitmap a quarter as
            // wide and as high, using about 1/16 of the memory.
            options.inSampleSize = sampleSize;
            original = BitmapFactory.decodeFile(sourceImageFile.getAbsolutePath(), options);
            ImageEditor editor = new ImageEditor(original);
            resizedBitmap = EffectPresets.applyEffect(editor, baseEffectId).toBitmap();

            FileOutputStream out = null;
            boolean saved = false;

            try {
                out = new FileOutputStream(outputFile);
                if (resizedBitmap != null && orientation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    Bitmap tmp = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
                    // createBitmap can return the same bitmap when the transform changes nothing,
                    // so the old one is recycled only when a new one was made.
                    if (tmp != resizedBitmap)
                        resizedBitmap.recycle();
                    resizedBitmap = tmp;
                }
                // If rotating or compressing fails, the temp file is discarded and the source
                // image path is returned instead.
                saved = resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    saved = false;
                }
            }

            // Both bitmaps are recycled on every path that reaches this point, freeing their pixel
            // memory before a path is returned.
            if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
                resizedBitmap.recycle();
            }
            if (original != null && !original.isRecycled()) {
                original.recycle();
            }
            if (!saved) {
                outputFile.delete();
                return "file://" + sourceImagePath;
            }
            return "file://" + outputFile.getAbsolutePath();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {

            // Requests a collection before the retry so that the second decode has a better chance
            // of fitting in memory.
            System.gc();

            if (retry) {
                return resizeImage(activity, sourceImagePath, baseEffectId, 6, false);
            }
        }
        return "file://" + sourceImagePath;
    }

}
