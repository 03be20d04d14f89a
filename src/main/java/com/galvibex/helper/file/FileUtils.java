/*
 * Static helpers for files on device storage: pruning stale files from a directory tree,
 * downloading a URL into the public Downloads folder, and copying an image into a Pictures
 * subfolder followed by a media scan. downloadFile first resolves Flickr links to a direct photo
 * URL on a background thread and then calls itself again with that URL. On API 11 and later it
 * hands the transfer to the system DownloadManager. On older devices it streams the bytes itself
 * and reports the outcome through DownloadCallback. copyFileToPictures uses copyFile for the byte
 * copy and the private MediaScanListener to register the result with the media store.
 */
package com.galvibex.helper.file;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.galvibex.helper.AppPreferences;
import com.galvibex.helper.MediaUtils;
import com.galvibex.helper.SafeUiHelper;
import com.galvibex.net.ImageCache;
import com.galvibex.net.api.flickr.Base58Codec;
import com.solronex.helper.LogHelper;
import com.lantator.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public class FileUtils {

    // Deletes files not modified within the last eight hours, keeping .nomedia and the preserved path.
    public static void deleteOldFiles(File dir, long millisSinceLastUse) {
        // listFiles returns null when dir is not a directory or cannot be read, so such input
        // makes the call a no-op.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // The recursive call passes the same cutoff down, so nested folders are pruned
                    // by the same rule; folders themselves are never deleted.
                    deleteOldFiles(file, millisSinceLastUse);
                } else {
                    // The preserved path is matched as a substring of the absolute path, so any
                    // file whose path contains it anywhere is kept.
                    if (!file.getName().equals(".nomedia") && !file.getAbsoluteFile().toString().contains(AppPreferences.getPreservedPath())) {
                        // 8 * 3600000 is 28,800,000 ms, which fits in an int before widening.
                        // Example: a file modified at 1,000,000 with a cutoff of 30,000,000 gives
                        // 29,800,000 < 30,000,000, so it is deleted.
                        if (file.lastModified() + 8 * 3600000 < millisSinceLastUse) {
                            // The result of delete is ignored; a file that cannot be removed stays
                            // and is checked again on the next call.
                            file.delete();
                        }
                    }
                }
            }
        }
    }


    /**
     * onError receives 0 when the reported content length exceeds free space and 1 for an
     * exception caught in the non-Flickr path; onSuccess fires only from the manual pre-API-11
     * branch.
     */
    public interface DownloadCallback {
        void onSuccess();
        void onError(int code);
    }

    public static void downloadFile(String url, final String name, final Context context, final DownloadCallback callback){
        // Returns without any callback when url is null or empty or context is null.
        if (url == null || url.length() == 0 || context == null) return;
        // Resolving a Flickr link needs network access, so a new thread does it and calls
        // downloadFile again with the direct URL; that nested call then runs on the background
        // thread. A JSONException is only logged and the callback is not invoked.
        if (MediaUtils.isFlickrUrl(url)) {
            final String contUrl = url;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadFile(Base58Codec.resolvePhotoUrl(MediaUtils.getFlickrId(contUrl), true), name, context, callback);
                    } catch (JSONException e) {
                        LogHelper.logErrorWithThrowable("FileUtils:downloadFile", "Can't process Flickr image", e);
                    }
                }
            }).start();
        } else {
            try {
                // From API 11 the DownloadManager transfers asynchronously; this branch returns
                // after enqueueing and never calls the callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API VERSION >= 11
                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
                    folder.mkdirs();
                    DownloadManager.Request request = new DownloadManager.Request(
                            Uri.parse(url));
                    request.setTitle(context.getString(R.string.info_downloading_media));
                    // If the runtime lacks these request methods, the NoSuchMethodError catch
                    // falls back to the older visibility and running-notification calls.
                    try {
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    } catch (NoSuchMethodError ex) {
                        LogHelper.logErrorWithThrowable("FileUtils", "NoSuchMethod", ex);
                        request.setVisibleInDownloadsUi(true);
                        request.setShowRunningNotification(true);
                    }
                    request.setVisibleInDownloadsUi(true);
                    // The name is used as given here, unlike the manual branch, which appends .jpg
                    // when the name lacks .jpg or .png.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);

                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                } else {
                    File folder = null;
                    // API 8 provides the public Downloads directory; older devices fall back to a
                    // Download folder at the storage root.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) // API VERSION >= 8
                        folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    else
                        folder = new File(Environment.getExternalStorageDirectory() + "/Download/");
                    if (folder != null) {
                        folder.mkdir();

                        String fileName = name;
                        // The extension check is case-insensitive and matches anywhere in the
                        // name: "photo.PNG" stays as is, while "photo" becomes "photo.jpg".
                        if (!fileName.toLowerCase().contains(".jpg") && !fileName.toLowerCase().contains(".png")) fileName = fileName + ".jpg";
                        File file = new File(folder, fileName);

                        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                        c.setRequestMethod("GET");
                        c.setDoOutput(false);
                        c.connect();

                        // getFreeSpace exists from API 9, hence the guard. getContentLength
                        // returns -1 when the length is unknown; that never exceeds free space, so
                        // the download goes ahead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            if (c.getContentLength() > folder.getFreeSpace()) {
                                c.disconnect();
                                if (callback != null) callback.onError(0);
                                return;
                            }
                        }

                        FileOutputStream fos = null;
                        InputStream is = null;
                        try {
                            fos = new FileOutputStream(file);

                            is = c.getInputStream();

                            // Copies in 4 KB chunks until read returns -1 at the end of the
                            // stream.
                            byte[] buffer = new byte[4096];
                            int len1 = 0;
                            int len = 0;
                            while ((len1 = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len1);
                                len += len1;
                            }
                            fos.flush();
                        } finally {
                            // Nested finally blocks close the input stream and drop the connection
                            // even if closing the output stream throws.
                            try {
                                if (fos != null) fos.close();
                            } finally {
                                try {
                                    if (is != null) is.close();
                                } finally {
                                    c.disconnect();
                                }
                            }
                        }
                        // Reached only after the streams are closed. An exception during the copy
                        // skips this line and reaches the outer catch, which reports onError(1).
                        if (callback != null) callback.onSuccess();
                    }
                }
            } catch (Exception e) {
                LogHelper.logErrorWithThrowable("FileUtils", "Can't download file", e);
                if (callback != null) callback.onError(1);
            }
        }
    }

    /**
     * Every exception is caught, logged and shown as an error toast, so callers never see a
     * failure.
     */
    public static void copyFileToPictures(File src, String fileName, Application app){
        try{
            // The destination is a fixed folder under Pictures at the external storage root; the
            // Downloads constant string is used only when the storage directory is null.
            String destPath = (Environment.getExternalStorageDirectory() != null ?
                    Environment.getExternalStorageDirectory() :
                    Environment.DIRECTORY_DOWNLOADS) + "/Pictures/Echofon/";

            File dest1 = new File(destPath);
            if ( dest1 != null && !dest1.exists() ) {
                dest1.mkdirs();
            }
            // The destination name is the cache key of fileName plus .jpg, so the same source name
            // always maps to the same file. A non-empty existing copy triggers the already-copied
            // toast instead of being overwritten.
            File dest = new File(destPath + ImageCache.toCacheKey(fileName) + ".jpg");
            if ( dest != null && dest.exists() && dest.length() > 0 ){
                Toast.makeText(app, SafeUiHelper.getString(app, R.string.dialog_error_already_copied), Toast.LENGTH_SHORT).show();
            } else {
                FileUtils.copyFile(new File(fileName), dest);
                // The scan registers the new file with the media store so galleries can list it.
                MediaScanListener mediaListener = new MediaScanListener(app);
                mediaListener.startScan(dest, app);
                Toast.makeText(app, SafeUiHelper.getString(app, R.string.dialog_copy_ok), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){
            e.printStackTrace();
            Log.e("FileUtils", "error copying file", e);
            Toast.makeText(app, SafeUiHelper.getString(app, R.string.dialog_error_copy), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Connects to the media scanner, scans the one stored file once the connection is up, and
     * disconnects when that scan completes.
     */
    private static class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mMediaScanner;
        private File file;
        private Application app;

        public MediaScanListener(Application app) {
            mMediaScanner = new MediaScannerConnection(app, this);
            mMediaScanner.connect();
        }

        /**
         * The file field must be set before onMediaScannerConnected runs, because that callback
         * reads it to choose the path to scan.
         */
        public void startScan(File f, Application app) {
            file = f;
            this.app = app;
            mMediaScanner.connect();
        }
        @Override
        public void onMediaScannerConnected() {
            if (mMediaScanner != null) {
                mMediaScanner.scanFile(file.getAbsolutePath(), null);
            }
        }
        @Override
        public void onScanCompleted(String path, Uri uri) {
            mMediaScanner.disconnect();
        }
    }

    /**
     * Creates destFile if it is absent, then overwrites it with the bytes of sourceFile in 1 KB
     * chunks; IOExceptions reach the caller after both streams are closed.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileInputStream source = new FileInputStream(sourceFile);
        try {
            FileOutputStream destination = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[1024];
                int bread;

                while ((bread = source.read(buffer)) > 0) {
                    destination.write(buffer, 0, bread);
                }
            } finally {
                destination.close();
            }
        } finally {
            source.close();
        }
    }

}
