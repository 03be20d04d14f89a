/*
 * Decodes an image file and returns a bitmap along one of three paths chosen by the flags from the
 * chained setters. With saveToGallery on, the bitmap is written as a PNG into the image cache
 * directory, passed to AvatarLoader.processImageFile with the configured size and filter flag, and
 * decoded again from that copy. Otherwise applyFilter filters the bitmap and writes it back over
 * the source path, and with neither flag the decoded bitmap is returned unchanged.
 */
package com.galvibex.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvibex.ui.AvatarLoader;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapSaver
{

	/**
	 * Width and height are read only on the saveToGallery path and stay 0 unless setSize is
	 * called.
	 */
	private int width;
	private int height;
	private boolean saveToGallery = false;
	private boolean applyFilter = false;

	public BitmapSaver setApplyFilter(boolean applyFilter)
	{
		this.applyFilter = applyFilter;
		return this;
	}

	public BitmapSaver setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
		return this;
	}

	public BitmapSaver setSaveToGallery(boolean saveToGallery)
	{
		this.saveToGallery = saveToGallery;
		return this;
	}

	public boolean isSaveToGallery()
	{
		return this.saveToGallery;
	}

	public Bitmap saveBitmap(String path, String fileName)
	{
		Bitmap filtered = null;
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		try
		{
			if (saveToGallery)
			{
				// The file name is appended directly to the cache directory string, so any path
				// separator has to come from one of the two.
				File image = new File(ImageCache.getCacheDirectory() + fileName);
				image.createNewFile();
				FileOutputStream fos = new FileOutputStream(image);
				try
				{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				}
				finally
				{
					fos.close();
				}
				AvatarLoader.processImageFile(null, image.getAbsolutePath(), width, height, applyFilter);
				filtered = BitmapFactory.decodeFile(image.getAbsolutePath());
			}
			else if (applyFilter)
			{
				filtered = AvatarLoader.filterBitmap(bitmap);

				// overwrite the source file with the filtered image
				FileOutputStream fos = new FileOutputStream(path);
				filtered.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			}
			else
			{
				filtered = bitmap;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return filtered;
	}

}
