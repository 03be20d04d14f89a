/*
 * Keeps images fetched by path or URL in a disk directory, one file per key named by the MD5 of
 * the key, plus a static in-memory map of decoded bitmaps. init must run first: it sets the
 * directory and, if more than a day has passed since the cleanup time stored in the default shared
 * preferences, deletes the whole directory. loadImage serves a disk file younger than 30 minutes
 * from memory or by decoding it, and otherwise starts a download task. Callers asking for the same
 * key while a download is running are queued and all told at once when it finishes. saveBitmap
 * writes a PNG into the same directory.
 */
package com.galvibex.net;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.galvibex.net.async.ImageDownloadTask;
import com.solronex.helper.LogHelper;
import com.solronex.helper.util.Md5Hash;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageCache {

    private static final String LOG_TAG = "WaaxImageCache";

    /**
     * Keyed by the loadImage key (path, or path plus "_small"), not by the MD5 file name; written
     * from both loadImage and the download listener.
     */
    private static HashMap<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();
    /**
     * A key present here means a download for it is in flight; its set holds every callback to
     * notify, and the entry is removed on success or failure.
     */
    private static Map<String, HashSet<Callback>> pendingCallbacks = Collections.synchronizedMap(new HashMap<String, HashSet<Callback>>());
    public static String cacheDirectory;

    public static interface Callback {
        public void onLoaded(Bitmap bitmap, String url, String googleUrl);
    }

    private static Application application;
    private static Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Starting at -1 makes the very first loadImage clear the memory map, since the gap is always
     * above 60 seconds.
     */
    private static long lastMemoryClearTime = -1;
    private static long lastCleanupTime = 0;

    // ============================================================================================
    public static void init(Application pApplication) {
        if (pApplication == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        application = pApplication;
        // Ends with "/" so file names can be appended by plain string concatenation.
        cacheDirectory = com.galvibex.net.image.ImageCache.getDiskCacheDir(application, "ImageCache2").getPath() + "/";

        LogHelper.logDebug(LOG_TAG, "Cache dir: " + cacheDirectory);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pApplication);

        long currentTime = System.currentTimeMillis();
        lastCleanupTime = prefs.getLong("lastFileCacheCleanupTime", 0);
        // 1000 * 60 * 60 * 24 = 86,400,000 ms; on first run the stored default of 0 makes the gap
        // huge, so cleanup runs.
        if (currentTime - lastCleanupTime > 1000 * 60 * 60 * 24) {

            LogHelper.logDebug(LOG_TAG, "Cleaning cache...");

            clearOldCache(pApplication);

            LogHelper.logDebug(LOG_TAG, "cleanup done!");

            // The time is stored after the cleanup attempt even if deletion failed, since
            // clearOldCache swallows errors; commit writes synchronously.
            prefs.edit().putLong("lastFileCacheCleanupTime", currentTime).commit();
        } else {
            LogHelper.logDebug(LOG_TAG, "No need to clean cache for now.");
        }
    }

    // ============================================================================================
    private static void clearOldCache(Context pApplication) {
        try {
            File mCacheDir = new File(cacheDirectory);
            if (mCacheDir != null && mCacheDir.isDirectory()) {
                // Removes the directory itself as well; saveBitmap recreates it with mkdirs.
                deleteRecursive(mCacheDir);
            }

        } catch (Exception e) {
        }
    }

    // ============================================================================================
    private static boolean deleteRecursive(File base) {
        // Depth-first delete: a plain file skips the loop and is deleted directly; the first child
        // that cannot be deleted stops the walk and returns false, leaving later siblings and the
        // base in place.
        boolean success = false;
        if (base != null && base.isDirectory()) {
            String[] children = base.list();
            for (int i = 0; i < children.length; i++) {
                if (! deleteRecursive(new File(base, children[i])))
                    return success;
            }
        }
        success = base.delete();
        return success;
    }

    // ============================================================================================
    public static void loadImage(String imagePath, final BitmapSaver saver, final Callback callback) {
        // A gallery-saving saver gets its own entry, e.g. "a.jpg" becomes "a.jpg_small", so both
        // variants of one path are cached apart.
        final String key = (saver != null && saver.isSaveToGallery()) ? imagePath + "_small" : imagePath;

        // The whole memory map is dropped whenever more than 60,000 ms have passed since the last
        // clear.
        if (System.currentTimeMillis() - lastMemoryClearTime > 60 * 1000) {
            memoryCache.clear();
            lastMemoryClearTime = System.currentTimeMillis();
        }

        // check if we are already downloading
        synchronized (pendingCallbacks) {
            if (pendingCallbacks.containsKey(key)) {
                pendingCallbacks.get(key).add(callback);
                return;
            }
        }

        // check if already in cache
        final String cacheKey = toCacheKey(key);
        File file = new File(cacheDirectory + cacheKey);

        if (file.exists()) {
            // Fresh means modified less than 1,800,000 ms (30 minutes) ago; older files fall
            // through to a new download.
            if (System.currentTimeMillis() - file.lastModified() < 1000 * 60 * 30) {
                if (memoryCache.containsKey(key)) {
                    callback.onLoaded(memoryCache.get(key), file.getAbsolutePath(), imagePath);
                } else {
                    Bitmap returnBitmap = null;
                    // Two decode attempts: after an OutOfMemoryError the memory map is cleared and
                    // GC requested before retrying; if both fail the callback receives null.
                    for (int i = 0; i < 2; i++) {
                        try {
                            returnBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            memoryCache.put(key, returnBitmap);
                            break;
                        } catch (OutOfMemoryError oom) {
                            android.util.Log.w(LOG_TAG, "Out of memory error occured. Clearing cache and retrying...");
                            memoryCache.clear();
                            System.gc();
                        }
                    }

                    // The callback gets the local file path as url and the original imagePath as
                    // its third argument.
                    callback.onLoaded(returnBitmap, file.getAbsolutePath(), imagePath);
                }
                return;
            } else {
                memoryCache.remove(key);
            }
        }

        // in all other cases (not in cache / older than 30 minutes) re-download
        final HashSet<Callback> pendingTasks = new HashSet<Callback>();
        pendingTasks.add(callback);

        // Checked again under the lock because another caller may have registered the key since
        // the first check; only the caller that puts the set starts a download.
        synchronized (pendingCallbacks) {
            if (pendingCallbacks.containsKey(key)) {
                pendingCallbacks.get(key).add(callback);
                return;
            }
            pendingCallbacks.put(key, pendingTasks);
        }

        ImageDownloadTask task = new ImageDownloadTask(new ImageDownloadTask.DownloadListener() {
            @Override
            public void onFailed(long taskId, int error) {
                // Waiting callbacks are dropped without being called; the next loadImage for this
                // key starts a fresh download.
                pendingCallbacks.remove(key);
            }

            @Override
            public synchronized void onDownloaded(String filePath, String remoteUrl) {
                HashSet<Callback> updates = pendingCallbacks.remove(key);

                Bitmap bitmap = null;

                // Without a saver the downloaded file is decoded directly; with one, the saver
                // builds the bitmap from the downloaded path and the MD5 cache key.
                if (saver == null) {
                    try {
                        bitmap = BitmapFactory.decodeFile(filePath);
                    } catch (OutOfMemoryError ooe) {
                        LogHelper.logError(LOG_TAG, "OOM happened. Returning null, but most likely will fail anyway later");
                        memoryCache.clear();
                        System.gc();
                    }
                } else {
                    bitmap = saver.saveBitmap(filePath, cacheKey);
                }

                if (bitmap != null) {
                    memoryCache.put(key, bitmap);
                }

                // Every queued callback receives the same bitmap (possibly null), the downloaded
                // file path and the remote URL.
                for (Callback update : updates) {
                    update.onLoaded(bitmap, filePath, remoteUrl);
                }
            }
        });

        task.execute(new String[]{imagePath});
    }

    // ============================================================================================
    public static String toCacheKey(String imagePath) {
        // All null paths share the single file name "FALLBACK_FILE".
        String cacheKey = "FALLBACK_FILE";

        if (imagePath == null) {
            LogHelper.logError(LOG_TAG, "imagePath is null, this is abnormal.");
        } else {
            cacheKey = Md5Hash.md5(imagePath);
        }

        return cacheKey;
    }


    // ============================================================================================
    public static String getCacheDirectory() {
        return cacheDirectory;
    }

    public static String saveBitmap(String url, Bitmap bitmap) {
        new File(getCacheDirectory()).mkdirs();

        File imageFile = new File(getCacheDirectory() + toCacheKey(url));
        FileOutputStream fos = null;

        try {
            imageFile.createNewFile();
            fos = new FileOutputStream(imageFile);
            // PNG is lossless, so Android ignores the quality value 85 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
            String path = imageFile.getAbsolutePath();

            // Keyed by the raw url, which matches loadImage's key only when no "_small" suffix was
            // used.
            memoryCache.put(url, bitmap);

            // Returns the absolute path on success and null after any exception; the stream is
            // closed in both cases.
            return path;
        } catch (Exception e) {
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
