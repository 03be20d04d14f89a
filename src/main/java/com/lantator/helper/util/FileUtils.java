/*
 * Provides file helpers for the app. It deletes old cache files by age and deletes directory
 * trees. It queues downloads with the system DownloadManager and reports how a download ended
 * through a one-shot broadcast receiver. It also copies a cached media file into a public pictures
 * folder and registers the copy with the media scanner. The remaining helper copies one file to
 * another as a stream.
 */
package com.lantator.helper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.ImagePreviewHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.net.ImageCache2;
import com.lantator.net.api.image.FlickrAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;

public class FileUtils {
	private static final String TAG = "FileUtils";

	/**
	 * Walks the tree depth-first and deletes old files, but leaves every directory in place. A
	 * null listing (not a directory, or an I/O error) ends that branch. Example: with
	 * lastWipingTime 100,000,000, a file modified at 60,000,000 gives 88,800,000 < 100,000,000 and
	 * is deleted; one modified at 80,000,000 gives 108,800,000 and is kept.
	 */
	public static void deleteFilesInDirectory(File dir, long lastWipingTime) {
		File[] startList = dir.listFiles();
		if (startList == null) {
			return;
		}

		for (File f : startList) {
			if (f.isDirectory()) {
				deleteFilesInDirectory(f, lastWipingTime);
			} else {
				// Files older than 8 hours are removed, theme cache excluded
				if (!f.getName().equals(".nomedia") && !f.getAbsoluteFile().toString().contains(UberSocialPreferences.getThemeCachePath())
						&& (f.lastModified() + 28800000L < lastWipingTime)) {
					// The result of delete() is ignored, so a file that cannot be deleted is left
					// without notice.
					f.delete();
				}
			}
		}
	}

	/**
	 * Deletes children before their parent because a directory must be empty to be deleted. It
	 * stops at the first failure and returns false, and children already deleted stay deleted. A
	 * plain file skips the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Shows a "downloading" toast and registers a receiver for download-complete broadcasts on the
	 * application context. The receiver unregisters itself on the first broadcast it gets, so it
	 * handles exactly one completion, whichever download that broadcast belongs to.
	 */
	public static void handleDownloadFile(final Activity activity, final Runnable r) {
		UberSocialApplication app = UberSocialApplication.getApp(activity);

		CrashAvoidanceHelper.showToast(activity, (CrashAvoidanceHelper.getText(activity, R.string.info_downloading_media)));

		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				UCLogger.d(TAG, "received downloads intent " + intent);

				// Unregistering first keeps a later completion broadcast from running this handler
				// and r a second time.
				UberSocialApplication.getApp(activity).unregisterReceiver(this);

				// A value of -1 marks a broadcast without an id; the query is skipped, but r still
				// runs.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

				UCLogger.d(TAG, "downloadId " + downloadId);
				if (downloadId != -1) {
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);

					Cursor c;

					DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

					if (dm != null) {
						c = dm.query(query);
					} else {
						c = null;
					}

					if (c != null) {
						if (c.moveToFirst()) {
							int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

							// Paused, pending and running states need no reaction here; only
							// success and failure give feedback.
							switch (status) {
								case DownloadManager.STATUS_PAUSED:
									break;

								case DownloadManager.STATUS_PENDING:
									break;

								case DownloadManager.STATUS_RUNNING:
									break;

								case DownloadManager.STATUS_SUCCESSFUL: {
									CrashAvoidanceHelper.showToast(context, CrashAvoidanceHelper.getText(context, R.string.info_download_finished), Toast.LENGTH_SHORT);
									UCLogger.d(TAG, "Success downloading dm message file");
									break;
								}

								case DownloadManager.STATUS_FAILED: {
									// The dialog is built on the activity, not the receiver's
									// context, because a dialog needs an activity window.
									AlertDialog.Builder builder = new AlertDialog.Builder(activity);
									builder.setTitle(R.string.dialog_title_error);

									int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

									// 1006 means there is not enough space left
									if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
										builder.setMessage(R.string.dialog_not_enough_space_for_download);
									} else {
										// Other download errors (wifi is out, etc)
										builder.setMessage(R.string.dialog_download_unknown_error);
									}

									builder.setPositiveButton(R.string.ok, null);
									CrashAvoidanceHelper.showDialog(builder.create());
									break;
								}
							}
						}
						// The cursor is closed whether or not it held a row.
						c.close();
					}
				}

				// r runs in every path, including a missing id, a missing DownloadManager or an
				// empty result.
				if (r != null) {
					r.run();
				}
			}

		}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

	/**
	 * Returns without notifying the listener when the URL is empty or the context is null. Flickr
	 * page URLs are first resolved to a direct photo URL on a background thread, which then calls
	 * this method again. Every other URL is queued with DownloadManager into the public Downloads
	 * directory under fileName.
	 */
	public static void downloadFile(final String url, final String fileName, final Context context, final DownloadFileListener listener) {
		if (TextUtils.isEmpty(url) || context == null) {
			UCLogger.d(TAG, "media url = " + url + " ctx " + context);
			return;
		}
		if (ImagePreviewHelper.isFlickr(url)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String newUrl = FlickrAPI.getPhotoUrl(ImagePreviewHelper.extractFlickrPhotoID(url), true);
						// If the resolved URL comes back empty, the recursive call stops at the
						// first check.
						downloadFile(newUrl, fileName, context, listener);
					} catch (JSONException e) {
						UCLogger.e(TAG, "Can't process Flickr image", e);
					}
                }
            }).start();
        } else {
            try {
                UCLogger.d(TAG, "Trying to download file");
                // Creates the public Downloads directory if needed, before it is set as the
                // destination below.
                File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				downloadsDirectory.mkdirs();
				DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));

				req.setTitle(context.getString(R.string.info_downloading_media));
				UCLogger.d(TAG, "Set notification title");
				try {
					req.allowScanningByMediaScanner();
					req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					UCLogger.d(TAG, "Set notification visibility");
				} catch (NoSuchMethodError e) {
					UCLogger.e(TAG, "NoSuchMethod", e);
					// fallback when the methods above are missing
					req.setVisibleInDownloadsUi(true);
					req.setShowRunningNotification(true);
				}
				// This runs on both paths, so the download is listed in the Downloads UI even when
				// the newer methods were available.
				req.setVisibleInDownloadsUi(true);
				UCLogger.d(TAG, "set visible downloadsUI");
				req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
				UCLogger.d(TAG, "setDestinationInExternalPublicDir " + Environment.DIRECTORY_DOWNLOADS + " w/ filename: " + fileName);

				DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				// The id is only logged; completion is reported by the receiver that
				// handleDownloadFile registers.
				long id = downloadManager.enqueue(req);
				UCLogger.d(TAG, "enqueued request " + id);
			} catch (Exception e) {
				UCLogger.e(TAG, "Can't download file", e);
				if (listener != null)
					listener.onError(DownloadFileListener.REASON_UNKNOWN);
			}
		}
	}

	/**
	 * The target name is the hash of mediaUrl plus ".jpg", so the same URL always maps to the same
	 * file. If that file exists and is non-empty, an "already copied" toast is shown and nothing
	 * is copied. Otherwise mediaUrl is read as a local file path, copied, scanned, and a success
	 * toast is shown.
	 */
	public static void copyDownloaded(File mDownload, String mediaUrl, Application ctx) {
		try {

			// If the external storage root is null, the Downloads directory-name constant is used
			// as the base path instead.
			String destinationDir = (Environment.getExternalStorageDirectory() != null ? Environment.getExternalStorageDirectory() : Environment.DIRECTORY_DOWNLOADS) + "/Pictures/Echofon/";
			File dstDir = new File(destinationDir);
			if (dstDir != null && !dstDir.exists()) {
				dstDir.mkdirs();
			}

			File dst = new File(destinationDir + ImageCache2.getStringHash(mediaUrl) + ".jpg");
			if (dst != null && dst.exists() && dst.length() > 0) {
				Toast.makeText(ctx, CrashAvoidanceHelper.getString(ctx, R.string.dialog_error_already_copied), Toast.LENGTH_SHORT).show();
			} else {

				FileUtils.copyFile(new File(mediaUrl), dst);
				// Scanning adds the copied file to the media store so that gallery apps can list
				// it.
				new MediaScannerClient(ctx).scan(dst, ctx);
				Toast.makeText(ctx, CrashAvoidanceHelper.getString(ctx, R.string.dialog_copy_ok), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "error copying file", e);
			Toast.makeText(ctx, CrashAvoidanceHelper.getString(ctx, R.string.dialog_error_copy), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Connects to the media scanner service. Once connected, it scans the stored destination path,
	 * and it disconnects when the scan completes.
	 */
	private static class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mScanner;
		private File mDst;
		private Application application;

		public MediaScannerClient(Application ctx) {
			mScanner = new MediaScannerConnection(ctx, this);
			mScanner.connect();
		}

		public void scan(File dst, Application ctx) {
			this.mDst = dst;
			this.application = ctx;
			mScanner.connect();
		}

		public void onMediaScannerConnected() {
			if (mScanner != null) {
				mScanner.scanFile(mDst.getAbsolutePath(), null);
			}
		}

		public void onScanCompleted(String path, Uri uri) {
			mScanner.disconnect();
		}
	}

	/**
	 * Creates dst if it is missing; opening the output stream truncates an existing file. Bytes
	 * move in 1024-byte chunks until read returns -1 at end of stream. The nested finally blocks
	 * close the output before the input, and they close the input even when the output cannot be
	 * opened.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if (!dst.exists()) {
			dst.createNewFile();
		}

		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
	/**
	 * The reason constants are the values passed to onError; downloadFile reports failures with
	 * REASON_UNKNOWN.
	 */
	public interface DownloadFileListener {
		public static final int REASON_NOT_ENOUGH_SPACE = 0;
		public static final int REASON_UNKNOWN = 1;

		void downloadFinished();

		void onError(int reason);
	}
}
