/*
 * Saves bitmaps to the app's external cache directory and loads images scaled down and turned
 * upright. Loading reads the stored orientation for a URI, derives a power-of-two sample size from
 * a bounds-only decode of the same descriptor, decodes, then rotates when the angle is non-zero.
 * Saving and loading catch I/O failures, and loading also catches running out of memory, returning
 * null instead.
 */
package com.galvibex.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	public static final ImageFile EMPTY = new ImageFile("", "");

	public static class ImageFile {
		private ImageFile() {
		}

		private ImageFile(String name, String path) {
			this.name = name;
			this.path = path;
		}

		private String name;
		private String path;
	}

	/**
	 * True only for MEDIA_MOUNTED; a read-only mount leaves writable false, so the final equality
	 * check fails.
	 */
	public static boolean isExternalStorageMounted() {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();
		if (state != null && Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (state != null && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states,
			// but all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		return (mExternalStorageAvailable == mExternalStorageWriteable && mExternalStorageAvailable == true);
	}

	/**
	 * 保存图片
	 */
	public static String saveBitmap(Bitmap bitmap, String fileName, Bitmap.CompressFormat format, Context context) {
		String resultFilePath = null;
		// Null comes back for a missing bitmap, format or name, for unwritable storage, or for a
		// failure while opening or writing the file.
		if (bitmap == null || format == null || fileName == null || fileName.equals("")) {
			return resultFilePath;
		}

		if (isExternalStorageMounted()) {
			// Lowercases the name and appends an extension only when neither ".jpg" nor ".png"
			// occurs anywhere in it: "Photo" with JPEG becomes "photo.jpg", overwriting any file
			// of that name.
			String lowerFileName = fileName.toLowerCase();
			if (lowerFileName.indexOf(".jpg") == -1 && lowerFileName.indexOf(".png") == -1) {
				lowerFileName += format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".png";
			}
			File file = new File(context.getExternalCacheDir(), lowerFileName);
			if (format != null) {
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(file);
					// The path is recorded only after compress returns without throwing.
					bitmap.compress(format, 100, out);
					resultFilePath = file.getPath();
				} catch (Exception e) {
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		return resultFilePath;
	}

	/**
	 * 查询图片旋转角度
	 */
	private static int getOrientation(Activity activity, String file) {
		// Treats the string as a content URI and reads ORIENTATION from the first row; a null
		// string, no rows or an IllegalStateException give 0.
		if (file != null) {
			Cursor cursor = activity.getContentResolver().query(
					Uri.parse(file),
					null, null, null,
					null);
			if (cursor != null && cursor.getCount() > 0) {
				try {
					cursor.moveToFirst();
					return cursor.getInt(cursor.getColumnIndex(Images.Media.ORIENTATION));
				} catch (IllegalStateException e) {
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						try {
							cursor.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return 0; // no orientation.
	}

	/**
	 * 计算inSampleSize值
	 */
	public static int calculateSampleSize(ParcelFileDescriptor fileDescriptor, int requiredSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);

		int originalWidth = options.outWidth;
		int originalHeight = options.outHeight;

		int sampleSize = 1;
		// The longer side is halved until it fits, doubling the sample each time: 3000x2000 with
		// requiredSize 800 goes 3000, 1500, 750, giving 4. A requiredSize of zero or less, or an
		// image already within it, gives 1.
		if (requiredSize > 0 && (originalWidth > requiredSize || originalHeight > requiredSize)) {
			int originalSize = (originalHeight > originalWidth) ? originalHeight : originalWidth;

			while (originalSize > requiredSize) {
				originalSize /= 2;
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}

	/**
	 * 加载缩放过的图片
	 */
	public static Bitmap loadScaledBitmap(Activity activity, String fileUri, int squareSize) {
		try {
			final int orientation = getOrientation(activity, fileUri);
			if (fileUri != null) {
				ParcelFileDescriptor imageFile = null;
				try {
					// The string is first tried as a content URI; if that fails or no resolver is
					// available it is opened as a plain file path, and a missing file then throws
					// into the outer catch, giving null.
					if (activity != null && activity.getContentResolver() != null) {
						imageFile = activity.getContentResolver()
								.openFileDescriptor(Uri.parse(fileUri), "r");
					}
				} catch (FileNotFoundException fileNotFoundException) {
				}
				if (imageFile == null) {
					imageFile = ParcelFileDescriptor.open(new File(fileUri), ParcelFileDescriptor.MODE_READ_ONLY);
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				try {
					// One descriptor serves both the bounds pass and the real decode, and the
					// finally closes it whatever the outcome.
					options.inSampleSize = BitmapUtils.calculateSampleSize(imageFile, squareSize);
					Bitmap decodedBitmap = BitmapFactory.decodeFileDescriptor(imageFile.getFileDescriptor(), null, options);
					if (decodedBitmap != null && orientation != 0) {
						return BitmapUtils.rotateBitmap(decodedBitmap, orientation);
					}
					return decodedBitmap;
				} finally {
					try {
						imageFile.close();
					} catch (IOException e) {
					}
				}
			}
		} catch (IOException | OutOfMemoryError e1) {
		}
		return null;
	}


	/**
	 * 将图片旋转指定角度
	 */
	public static Bitmap rotateBitmap(Bitmap source, int angle) throws OutOfMemoryError {
		// An angle of 0 hands back the source untouched. Otherwise a filtered, rotated copy is
		// made and the source is recycled when it differs, so callers must stop using the source
		// bitmap after this call.
		if (angle == 0) {
			return source;
		} else {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			Bitmap rotated =
					Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			if (rotated != source) {
				source.recycle();
			}
			return rotated;
		}
	}

}
