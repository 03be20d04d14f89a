package com.lantator.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.tordedex.pixel.EffectPresets;
import com.tordedex.pixel.ImageEditor;
import com.lantator.net.api.image.PhotoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FilterHelper {



	public static String applyFilterToGeTJPEGImagePath(Activity ctx,
			String originalPhotoPath, int mPhotoEffect, int imageQuality,
			boolean try_resample) {
		// The rotation is applied after the effect, so the preset always works on the unrotated
		// pixels.
		int rotate = PhotoProvider.getRotation(ctx, originalPhotoPath);
		File originalFile = new File(originalPhotoPath);
		try {
			File outFile = File.createTempFile("temp_image", ".png");
	        
			// inSampleSize makes the decoder skip pixels. For example, a value of 2 halves the
			// width and the height and quarters the memory used. PhotoProvider picks the value
			// from the file and imageQuality.
			int sampleSize = PhotoProvider.getSampleSize(originalFile, imageQuality);
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inSampleSize = sampleSize;
			Bitmap image = BitmapFactory
					.decodeFile(originalFile.getAbsolutePath(), bounds);
			ImageEditor sample = new ImageEditor(image);
			Bitmap fimage = EffectPresets.applyEffect(sample, mPhotoEffect)
					.toBitmap();
			 
			FileOutputStream out = null;
			boolean saved = false;
			try {
				out = new FileOutputStream(outFile);

				if (fimage != null) {
					if (rotate != 0) {
						   Matrix matrix = new Matrix();
				           matrix.postRotate(rotate);
				           // createBitmap may hand back the same instance when the matrix changes
				           // nothing, so the source is recycled only when a new bitmap was made.
				           Bitmap m_fimage = Bitmap.createBitmap(fimage, 0, 0, fimage.getWidth(), fimage.getHeight(), matrix, true);
				           if(m_fimage != fimage){
				        	   fimage.recycle();
				           }
				           fimage = m_fimage;
					}
				}
			    // PNG is lossless, so the quality of 100 has no effect. saved stays false if
			    // compress returns false or anything in this block throws.
			    saved = fimage.compress(Bitmap.CompressFormat.PNG, 100, out);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// A failed close counts as a failed save, so the temp file, which may be
						// incomplete, is deleted below and the original path is returned.
						saved = false;
					}
				}
			}
			// Both bitmaps are released on every path that reaches here, whether or not the save
			// worked.
			if (fimage != null && fimage.isRecycled() == false)
				fimage.recycle();
			if (image != null && image.isRecycled() == false)
				image.recycle();
			if (!saved) {
				outFile.delete();
				return "file://" + originalPhotoPath;
			}
			return "file://" + outFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// cut the size of the file, if still have problem, stop it.
			System.gc();
			// The recursive call passes false, so at most one resampled attempt is made. If that
			// attempt also fails, it returns the original URI.
			if (try_resample == true) {
				return applyFilterToGeTJPEGImagePath(ctx, originalPhotoPath,
						mPhotoEffect, 6, false);
			}

		}
		// resize failed
		return "file://" + originalPhotoPath;
	}
	
	
}
