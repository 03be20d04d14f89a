/*
 * Resolves a picked image or video URI to a local path and hands it to a MediaResultListener, or
 * rejects it with a numeric reason. queryMediaContent is the entry point: it queries the content
 * resolver for the caller's columns and checks video duration, size and resolution. It then
 * reports the column path, looks the document up in MediaStore by its id, or falls back to
 * ImageDownloadTask, which copies the content into a cache file before calling onMediaReady.
 * Callers learn the outcome only through the listener, never through a return value.
 */
package com.solronex.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import com.solronex.async.AsyncTask;
import com.solronex.resources.AppResources;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implements the handling of media contents
 * 
 */
public class MediaContentHelper {

	/**
	 * Listener interface for media content calls back
	 * 
	 */
	public interface MediaResultListener {
		/**
		 * Reasons passed by the code below: 1 for a resolution above 1280x1024, 2 for a size of at
		 * least 15 MiB, 3 for a duration of at least 30000 ms, and 4 when no file path can be
		 * resolved for a document.
		 */
		public void onRejected(int reason);
		/**
		 * mediaPath may be a URI string, a file path or, after a failed download, null;
		 * orientation is -1 and duration 0 when they are unknown.
		 */
		public void onMediaReady(Uri mediaSrcUri, String mediaPath, int mediaOrientation, int mediaDuration, boolean isVideo);
	}
	

    /**
     * @return Whether the URI is a media Uri.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
	    
    /**
     * @return Whether the URI is a "Google Image/Content".
     */
    public static boolean isGoogleDocsUri(Uri uri) {
        // Unlike the equality checks beside it, this matches any authority containing the docs
        // package name; a URI with no authority makes getAuthority return null, and this call then
        // throws.
        return uri.getAuthority().contains("com.google.android.apps.docs");
    }
    
    /**
     * @return Whether the URI is a downloads document.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    
    /**
     * @return Whether the URI points to a video.
     */
    public static boolean isVideoUri(Activity activity, Uri uri) {
        // Only the MIME type is read: a first row whose MIME type starts with "video/" counts as
        // video, and anything else, including a missing column or a null value, does not.
        String[] queryColumns = {MediaStore.Video.Media.MIME_TYPE};
        Cursor videoCursor = activity.getContentResolver().query(uri, queryColumns, null, null, null);
        if (videoCursor != null) {
            videoCursor.moveToFirst();
            String mimeType = null;
            int mimeTypeIndex = videoCursor.getColumnIndex(queryColumns[0]);
            if (mimeTypeIndex >= 0)
               mimeType = videoCursor.getString(mimeTypeIndex);
            videoCursor.close();
            if (mimeType == null || !mimeType.startsWith("video/"))
                return false;
            return true;
        }
        else {
            // Without a cursor, guess from the file name
            if (uri != null) {
                // With no cursor the decision rests on the lower-cased last path segment:
                // "VID_0001.MP4" matches both tests, while "clip.mov" gives false.
                String filename = uri.getLastPathSegment();
            	if (filename != null && filename.length() > 0) {
            		filename = filename.toLowerCase();
        			if (filename.contains("vid_") || 
        					filename.contains(".mp4"))
        				return true;
            	}
            }
        }
        return false;
    }
	
    /**
     * Holds the size in bytes from File.length, and the width, height and duration parsed from
     * MediaMetadataRetriever strings.
     */
    private static class VideoInfo {
    	
    	private long size;
    	private long width;
    	private long height;
    	private long duration;
    	
    	public VideoInfo(long size, long width, long height, long duration) {
    		this.size = size;
    		this.width = width;
    		this.height = height;
    		this.duration = duration;
    	}

		public long getSize() {
			return size;
		}
		
		public long getWidth() {
			return width;
		}
		
		public long getHeight() {
			return height;
		}
		
		public long getDuration() {
			return duration;
		}
    }
    
	/**
	 * Strips a "file:/" prefix so a file URI string becomes a path, then reads metadata through
	 * the stream's file descriptor. A missing file throws FileNotFoundException before the try, so
	 * at that point there is nothing to release.
	 */
	public static VideoInfo getVideoInfo(String filename) throws Throwable {
		VideoInfo videoInfo = null;
		FileInputStream in = new FileInputStream(new File(filename.replace("file:/", "")).getAbsolutePath()); 

		MediaMetadataRetriever retriever = null;
		try {

			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(in.getFD());

			String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			String videoWidth = retriever .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String videoHeight = retriever .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			
			long size = new File(filename.replace("file:/", "")).length();
			// When a key is absent, extractMetadata yields null and Long.parseLong throws
			// NumberFormatException; the catch below wraps it in a Throwable.
			videoInfo = new VideoInfo(size , Long.parseLong(videoWidth), Long.parseLong(videoHeight), Long.parseLong(durationStr));

         } catch (Exception e) {
            e.printStackTrace();
            throw new Throwable("Exception in retriveVideoDurationFromVideo(String videoPath)" + e.getMessage());

         } finally {
			// The stream and the retriever are released on success and failure alike; the wrapped
			// Throwable passes through here before it leaves the method.
			if (in != null) {
				in.close();
			}
			if (retriever != null) {
				retriever.release();
			}
		} 
		return videoInfo;

	}
	
	/**
	 * Download images that don't have a valid file path
	 * @param image Image Uri
	 * @param orientation Image orientation
	 * @param listener Callback to execute after download is complete
	 */
	private static void downloadImage(Uri image, int orientation, MediaResultListener listener, Context context)
	{
		// A null or empty URI gets only a toast and no listener call, so the caller hears nothing
		// back.
		if (image == null || image.toString().length() <= 0)
		{
    		Toast.makeText(context, "Can't process an image", Toast.LENGTH_SHORT).show();
			return;
		}
		
		ImageDownloadTask imageDownloadTask = new ImageDownloadTask(context, listener);
		// The file name carries the current time in milliseconds, so calls made at different times
		// get different cache files. The arguments must stay in the order doInBackground unpacks
		// them: name, Uri, orientation.
		imageDownloadTask.execute("ec_tmp_img_" + System.currentTimeMillis()  + ".jpg", image, orientation);
	}

	/**
	 * toCopy is read by position: index 0 names the path column, 2 the orientation column and 3
	 * the duration column, each used only if the array is long enough and the cursor has that
	 * column.
	 */
	public static void queryMediaContent(Uri selectedImageUri, String[] toCopy, boolean isVideo, Context context, MediaResultListener listener)
	{
		Uri queryUri = selectedImageUri;
    	// Gallery3d provider URIs are rewritten to the google gallery3d authority, and the check
    	// near the end of the cursor branch sends that rewritten prefix to downloadImage.
    	if (queryUri.toString().startsWith("content://com.android.gallery3d.provider")) {
    		final String cleanUri = queryUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d");	
    		queryUri = Uri.parse(cleanUri);
    	
    	}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(queryUri, toCopy, null, null, null);
		}
		catch (Exception e) {
			// query failures are handled below as a missing cursor
		}
		// On a null or failed query, context must be an Activity for the cast below. Videos are
		// held to the limits only if getVideoInfo succeeds; otherwise they pass with the URI
		// string as path, orientation -1 and duration 0. Anything that is not a video is
		// downloaded.
		if (cursor == null) {
			if (isVideoUri((Activity)context, queryUri)) {
				VideoInfo videoInfo = null;
				try {
					videoInfo = getVideoInfo(queryUri.toString());
				}
				catch(Throwable t) {
					t.printStackTrace();
				}
				if (videoInfo != null) {
					// Checks run in the order duration, resolution, size, and the first limit
					// broken decides the reason: a 45 s, 20 MiB clip is rejected with 3.
					if (videoInfo.getDuration() >= 30000) {
						listener.onRejected(3);
						return;
					}
					if (videoInfo.getWidth() > 1280 || videoInfo.getHeight() > 1024) {
						listener.onRejected(1);
						return;
					}
					if (videoInfo.getSize() >= (15 * 1024 * 1024)) {
						listener.onRejected(2);
						return;
					}
				}
				listener.onMediaReady(queryUri, queryUri.toString(), -1, 0, isVideo);
			}
			else {
				downloadImage(queryUri, -1, listener, context);
			}
		} 
		else {
			cursor.moveToFirst();

			//Getting the file path
			String filePath = null;
			if (toCopy.length > 0) {
				int pathIndex = cursor.getColumnIndex(toCopy[0]);
				if (pathIndex >= 0)
					filePath = cursor.getString(pathIndex);
			}

			//Getting the orientation for the thumb
			int orientation = -1;
			if (toCopy.length > 2) {
				int orientationIndex = cursor.getColumnIndex(toCopy[2]);
				if (orientationIndex >= 0)
					orientation = cursor.getInt(orientationIndex);
			}
			
			int duration = 0;
			if (toCopy.length > 3) {
				int durationIndex = cursor.getColumnIndex(toCopy[3]);
				//Getting the video duration for the thumb
				if (durationIndex >= 0)
					duration = cursor.getInt(durationIndex);
			}
			cursor.close();
			
			if (isVideo) {
				String[] queryColumns;
				// Before API 16 the WIDTH and HEIGHT columns are left out of the projection, so
				// there dimensions come only from RESOLUTION.
				if (android.os.Build.VERSION.SDK_INT < 16)
					queryColumns = new String[] {Video.Media.DURATION, Video.Media.RESOLUTION, Video.Media.SIZE};
				else
					queryColumns = new String[] {Video.Media.DURATION, Video.Media.RESOLUTION, Video.Media.SIZE, Video.Media.HEIGHT, Video.Media.WIDTH};

				try {
					cursor = context.getContentResolver().query(queryUri, queryColumns, null, null, null);
				}
				catch (Exception e) {
					// ignored, the video checks are skipped
					cursor = null;
				}

				// If this second query fails or returns no row, all three limits are skipped and
				// the video goes on to path resolution unchecked.
				if (cursor != null && cursor.moveToFirst()) {
					long videoDuration = cursor.getLong(cursor.getColumnIndex(Video.Media.DURATION));
					long size = cursor.getLong(cursor.getColumnIndex(Video.Media.SIZE));
					String resolution = cursor.getString(cursor.getColumnIndex(Video.Media.RESOLUTION));

					LogHelper.logDebug("MediaContentHelper", "Duration " + videoDuration);
					LogHelper.logDebug("MediaContentHelper", "Size " + size);
					LogHelper.logDebug("MediaContentHelper", "Resolution " + resolution);

					if (videoDuration >= 30000) {
						cursor.close();
						listener.onRejected(3);
						return;
					}
					// 15 * 1024 * 1024 is 15728640 bytes, so a file of exactly that size is
					// already rejected with 2. Here size is tested before resolution, the reverse
					// of the cursor-less branch.
					if (size >= (15 * 1024 * 1024)) {
						cursor.close();
						listener.onRejected(2);
						return;
					}
					int width = 0;
					int height = 0;
					
					if (resolution != null) {
						// RESOLUTION is parsed as width "x" height: "1920x1080" gives width 1920
						// and is rejected with 1, while "1280x720" passes. A value not in that
						// form throws out of this method.
						String[] resolutionPair = resolution.split("x");
						width = Integer.parseInt(resolutionPair[0]);
						height = Integer.parseInt(resolutionPair[1]);
					}
					else if (android.os.Build.VERSION.SDK_INT >= 16 ) {
						width = cursor.getInt(cursor.getColumnIndex(Video.Media.WIDTH));
						height = cursor.getInt(cursor.getColumnIndex(Video.Media.HEIGHT));
						
						LogHelper.logDebug("MediaContentHelper", "Width " + width);
						LogHelper.logDebug("MediaContentHelper", "Height " + height);
					}
					if (width > 1280 || height > 1024) {
						cursor.close();
						listener.onRejected(1);
						return;
					}
				}
				
				// The reject paths above close the cursor before returning.
				if (cursor != null) {
					cursor.close();
				}
			
			}
			
			// Rewritten gallery3d URIs are downloaded even when the path column held a value.
			if (queryUri.toString().startsWith("content://com.google.android.gallery3d")){
				
				downloadImage(queryUri, orientation, listener, context);
				
			}
			else if (filePath != null) {			
				listener.onMediaReady(queryUri, filePath, orientation, duration, isVideo);
			} 
			else if (Build.VERSION.SDK_INT >= 19){
				
				// Google Drive documents start a download, and execution then continues into the
				// document-id lookup below.
				if (isGoogleDocsUri(queryUri)){
					downloadImage(queryUri, orientation, listener, context);
					
				}		
				final String docId = DocumentsContract.getDocumentId(queryUri);
				
				String id = docId;
				try {
					// A document id such as "image:42" yields "42"; an id without a colon makes
					// split[1] throw, and the whole id is used instead.
					String[] split = docId.split(":");
					id = split[1];
				}
				catch(Exception e) {
					
				}

				final String selection = "_id=?";
				final String[] selectionArgs = new String[] {
						id
				};

				final String[] projection;
				if (isVideo)
					projection = new String[] {MediaStore.Video.Media.DATA};
				else
					projection = new String[] {MediaStore.Images.Media.DATA};
				
				// Downloads documents map to the public downloads table and media documents to the
				// images, video or audio table named by the id's type prefix. Any other URI goes
				// to the video or image table according to isVideo, and the _id selection then
				// picks the row.
				Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			    // Download ids must be numeric; any other id is rejected with 4.
			    if (isDownloadsDocument(queryUri)) {
			        try {
			            contentUri = ContentUris.withAppendedId(
			                    Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
			        } catch (NumberFormatException e) {
			            listener.onRejected(4);
			            return;
			        }
			    } else if (isMediaDocument(queryUri)) {
				    final String docIdSplit = DocumentsContract.getDocumentId(queryUri);
				    final String[] split = docIdSplit.split(":");
			        final String type = split[0];
			        if ("image".equals(type)) {
			            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			        } else if ("video".equals(type)) {
			            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			        } else if ("audio".equals(type)) {
			            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			        }
			    } else {
			    	contentUri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			    }
				cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
				// If the query fails or no row matches, path stays null and leads to rejection 4,
				// as does a null column value.
				String path = null;

				if (cursor != null) {
					final int column_index = cursor.getColumnIndex(projection[0]);
					if (cursor.moveToFirst()) {
						path = cursor.getString(column_index);
					}
					cursor.close();
				}
				if (path != null) {
					
					listener.onMediaReady(queryUri, path, orientation, duration, isVideo);
						
				}
				else {
					listener.onRejected(4);
				}
			}
		}
	}
	
	/**
	 * Copies an image from a content URI or a URL into the app's cache while a horizontal progress
	 * dialog shows percent done. It then reports the file path through the listener, with the
	 * requested orientation and duration 0.
	 */
	public static class ImageDownloadTask extends
	AsyncTask<Object, Integer, File>{
		
		private Context context; 
		private ProgressDialog progressDialog;
		private MediaResultListener callback;
		private Uri imageUri;
		private int orientation;
		
		public ImageDownloadTask(Context context, MediaResultListener callback)
		{
			this.context = context;
			this.callback = callback;
		}
		
		/**
		 * A new dialog is built only when none is showing, so repeated calls do not stack dialogs.
		 * Back and outside touches cannot dismiss it, leaving the Cancel button, which cancels the
		 * task, as the only way out.
		 */
		private void showProgressDialog(){
			if (progressDialog == null
					|| !progressDialog.isShowing()) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setTitle(context.getText(AppResources.DialogResources.dialog_downloading_image));
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setIndeterminate(false);
				progressDialog.setMax(100);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
						context.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						cancel(true);

					}
				});
				progressDialog.show();
			}
		}

		private void dismissProgressDialog(){
			
			if (progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			
		}
		
		/**
		 * Relies on onPreExecute having created the dialog; params[0] is a percentage from 0 to
		 * 100, matching setMax(100).
		 */
		protected void updateProgress(Integer... params) {
			
			super.onProgressUpdate(params);
			
			progressDialog.setProgress(params[0]);
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(File result)
		{

			handleResult(result);
		}


		@Override
		protected void onProgressUpdate(Integer... values)
		{

			updateProgress(values);
		}

		@SuppressWarnings("resource")
		@Override
		protected File doInBackground(Object... params) {
			// params must be a String file name, a Uri and an Integer orientation, in that order;
			// the Uri and orientation are kept in fields for handleResult.
			String name = (String)params[0];
			imageUri = (Uri)params[1];
			orientation = (Integer)params[2];
			
			File directory;

			// The external cache is used only when external storage is mounted; otherwise the
			// internal cache directory is used.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				directory = context.getExternalCacheDir();
			} else {
				// (sdcard not available)
				 directory = context.getCacheDir();
			}
			 if (!directory.exists()) {
						directory.mkdirs();
			        }
			File result = new File(directory, name);
			InputStream is = null;
			OutputStream output = null;
			try {
				
                int lenghtOfFile = 0;
                if (imageUri.toString().startsWith("content://com.google.android.gallery3d") ||
                		imageUri.toString().startsWith("content://com.google.android.apps.docs.storage") ||//for Google Drive
                		imageUri.toString().startsWith("content://")) {
                	is = context.getContentResolver().openInputStream(imageUri);
                	
                	Cursor cursor = context.getContentResolver().query(imageUri, null, null, null, null);
			        cursor.moveToFirst();

			        lenghtOfFile = cursor.getInt(cursor.getColumnIndex(OpenableColumns.SIZE));
			        cursor.close();
                }
                else {
                	URL url = new URL(imageUri.toString());
	                URLConnection conexion = url.openConnection();
	                conexion.connect();

	                // download the file
	                is = new BufferedInputStream(url.openStream());

	                // this will be useful so that you can show a tipical 0-100%
	                // progress bar
	                lenghtOfFile = conexion.getContentLength();
                }

                
                long total = 0;

                output = new FileOutputStream(result);

                byte data[] = new byte[1024];

                int count;
                // Progress is published only when the length is known: 512000 bytes read out of
                // 2048000 gives 25. Because total is a long, total * 100 cannot overflow int on
                // large files.
                while ((count = is.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    output.write(data, 0, count);
                    if (lenghtOfFile > 0){
                    	publishProgress((int) (total * 100 / lenghtOfFile));
                    }

                }
                output.close();
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.d("", "Exception: " + e.getMessage());
				result = null;
			}
			finally {
				try {
					if (is != null)
						is.close();
				}
				catch (Exception e) {
				}
				try {
					if (output != null)
						output.close();
				}
				catch (Exception e) {
				}
			}
			return result;
		}

		 /**
		  * The dialog is dismissed in every case, but the listener runs only while isCancelled
		  * reports false, so pressing Cancel produces no callback.
		  */
		 protected void handleResult(File result) {
				dismissProgressDialog();
				if (!isCancelled())
				{
					callback.onMediaReady(imageUri, (result != null)?result.getPath():null, orientation, 0, false);
				}
		     }

	}

}
