/*
 * Builds a display bitmap from an image file, using options set through chained setters before
 * compose is called. In thumbnail mode it writes a PNG copy into the cache under the given key,
 * resizes that copy and decodes it. Otherwise it can round the corners and overwrite the source
 * file, or return the decoded image unchanged.
 */
package com.lantator.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lantator.ui.ImageCache;

import java.io.File;
import java.io.FileOutputStream;

public class ImageBuilder{
	
	private int width;
	private int height;
	 private boolean makeThumb = false;
	private boolean roundCorners = false;
	 
	 public ImageBuilder setRoundCorners(boolean roundCorners) {
		  this.roundCorners = roundCorners;
		  return this;
	 }
	 
	 public ImageBuilder setWidthAndHeights(int width, int height){
		  this.width = width;
		  this.height = height;
		  return this;
	 }
	 
	 public ImageBuilder setMakeThumb(boolean makeThumb){
		  this.makeThumb = makeThumb;
		  return this;
	 }
	 
	 public boolean isMakeThumb(){
		  return this.makeThumb;
	 }
	 
	 /**
	  * Any failure is caught, including an undecodable file that leaves source null. The result is
	  * then null, or the rounded bitmap if only the rewrite of the file failed.
	  */
	 public Bitmap compose(String bmpPath, String urlKeyHash){
		  Bitmap output = null;
		  Bitmap source = BitmapFactory.decodeFile(bmpPath);
		  try{
			   if (makeThumb){	
					// makeThumb takes precedence over roundCorners, which is then passed to the
					// resize step; width and height are 0 unless set.
					File f = new File(ImageCache2.getCachePath() + urlKeyHash);
				       f.createNewFile();

				       FileOutputStream os = new FileOutputStream(f);
				       try{
				            source.compress(Bitmap.CompressFormat.PNG, 100, os);
				       }
				       finally{
				            os.close();
				       }
				       // resizes the cached copy in place
				       ImageCache.resizeImage(null, f.getAbsolutePath(), width, height, roundCorners);
				       Bitmap resizedBm = BitmapFactory.decodeFile(f.getAbsolutePath());
				       
				       output = resizedBm;
				}
			   else if (roundCorners){
				    output = ImageCache.getRoundedCornerBitmap(source);
					FileOutputStream os = new FileOutputStream(bmpPath);
				    output.compress(Bitmap.CompressFormat.PNG, 100, os);
				    os.close();
			   }
			   else{
				    output = source;
			   }
		  }
		  catch (Exception ex){
			   ex.printStackTrace();
		  }

		  return output;
	 }
}
