/*
 * Resolves image URLs to Bitmaps through three layers: an in-memory map that is emptied wholesale
 * once more than 60 s have passed since its last clear, files in a cache directory named by the
 * hash of the request key and treated as fresh for 30 minutes, and a download through
 * ImageDownloadTask. init must run first, since it sets the directory every file lookup uses; it
 * also empties that directory when more than 24 hours have passed since the time stored in shared
 * preferences. getPicture coalesces concurrent requests for the same key in filesInProgress, so
 * one download answers every listener waiting on it.
 */
package com.lantator.net;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.lantator.helper.UCLogger;
import com.lantator.helper.util.SimpleMD5;
import com.lantator.net.tasks.ImageDownloadTask;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageCache2 {
    private static Application context;
    /**
     * Decoded bitmaps keyed by the request key, either the url or the url plus "_small"; entries
     * are only ever dropped all at once or by an explicit remove.
     */
    private static HashMap<String, Bitmap> runtimeCache = new HashMap<String, Bitmap>();

    /**
     * Maps a key whose download is running to the listeners waiting for it; an entry lives from
     * registration until the download reports success or failure. Check-then-put sequences lock on
     * the map itself.
     */
    private static Map<String, HashSet<ImageCacheListener>> filesInProgress = Collections
            .synchronizedMap(new HashMap<String, HashSet<ImageCacheListener>>());

    private static Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Starting at -1 makes the first getPicture call clear the runtime cache and set the timer.
     */
    private static long lastCacheClearTime = -1;

    private static final String TAG = "WaaxImageCache";
    protected static final String LAST_FILE_CACHE_CLEANUP_TIME = "lastFileCacheCleanupTime";

    private static long fileCacheLastCleanupTime = 0;

    /**
     * cache period in ms
     */
    private static final long CACHE_EXPIRE_TIME = (3600 * 1000) / 2; // 30 min
    /**
     * How long the image will be added to the runtime cache.
     */
    private static final long RUNTIME_CACHE_EXPIRE_TIME = 60000;

    public static String IMAGE_CACHE_PATH;
    /**
     * Number of decode attempts for a fresh cached file, with the runtime cache emptied between
     * attempts after an OutOfMemoryError.
     */
    private static final int LOAD_TRYOUTS = 2;
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms between directory cleanups.
     */
    private static final long CLEANUP_PERIOD = 24 * 3600 * 1000;

    public static void init(Application context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        ImageCache2.context = context;
        // Only a mounted external storage selects the external directory. The path
        // ends in "/" so a hash can be appended directly.
        IMAGE_CACHE_PATH = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment
                .getExternalStorageDirectory() + "/data/twidroyd/facebook/" : context.getCacheDir().getAbsolutePath()
                + "/";
        UCLogger.d(TAG, "Cache dir: " + IMAGE_CACHE_PATH);
        // Clean-up cache
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        long now = System.currentTimeMillis();
        fileCacheLastCleanupTime = prefs.getLong(LAST_FILE_CACHE_CLEANUP_TIME, 0);

        // On first launch the stored time defaults to 0, so the difference exceeds the period and
        // cleanup runs.
        if (now - fileCacheLastCleanupTime > CLEANUP_PERIOD) {
            UCLogger.d(TAG, "Cleaning cache...");
            // Clears the contents of the image cache directory, keeping the directory itself. Any
            // exception is swallowed, and the timestamp below is still written.
            deleteCache(context);
            UCLogger.d(TAG, "cleanup done!");
            prefs.edit().putLong(LAST_FILE_CACHE_CLEANUP_TIME, now).commit();
        } else {
            UCLogger.d(TAG, "No need to clean cache for now.");
        }

    }

    private static void deleteCache(Context context) {
        try {
            File dir = new File(IMAGE_CACHE_PATH);
            // Only the entries inside the directory are removed; if the path is not a directory,
            // nothing happens.
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    deleteDir(new File(dir, children[i]));
                }
            }
        }
        catch (Exception cache) {
        }
    }

    /**
     * Deletes depth first: children go before their parent, and the first failed delete stops the
     * walk and returns false, leaving remaining siblings in place. A plain file is deleted
     * directly.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public static void getPicture(final String url, final ImageBuilder imageBuilder, ImageCacheListener callback) {

        final String urlKey;
        // Thumbnails are cached under their own key
        if (imageBuilder == null || !imageBuilder.isMakeThumb()) {
            urlKey = url;
        } else {
            urlKey = url + "_small";
        }

        // If cache is clear for certain time, purge runtimeCache
        if (System.currentTimeMillis() - lastCacheClearTime > RUNTIME_CACHE_EXPIRE_TIME) {
            runtimeCache.clear();
            lastCacheClearTime = System.currentTimeMillis();
        }
        // A download for this key is already running, so the caller joins its listener set and
        // returns without touching disk.
        synchronized (filesInProgress) {
            // If there is such task in progress, add to existing
            if (filesInProgress.containsKey(urlKey)) {
                filesInProgress.get(urlKey).add(callback);
                return;
            }
        }

        final String hash = getStringHash(urlKey);

        // The file name is the hash of the key, so a thumbnail request and a full-size request for
        // one url map to different files.
        File f = new File(IMAGE_CACHE_PATH + hash);

        // already cached image
        if (f.exists()) {

            // cached file is still fresh
            if (System.currentTimeMillis() - f.lastModified() < CACHE_EXPIRE_TIME) {
                // Checking if it is already in runtime cache and return if true
                if (runtimeCache.containsKey(urlKey)) {
                    // Runtime hit: answered synchronously on the caller's thread with the cached
                    // bitmap and the file path.
                    callback.pictureDownloaded(runtimeCache.get(urlKey), f.getAbsolutePath(), url);
                    return;
                }
                Bitmap bm = null;
                // otherwise decode the file and put it into runtimeCache map
                for (int i = 0; i < LOAD_TRYOUTS; i++) {
                    // Possible OOM Exception on this row
                    try {
                        // If both attempts throw OutOfMemoryError, bm stays null and the callback
                        // below receives null.
                        bm = BitmapFactory.decodeFile(f.getAbsolutePath());
                        runtimeCache.put(urlKey, bm);
                    } catch (OutOfMemoryError e) {
                        Log.w(TAG, "Out of memory error occured. Clearing cache and retrying...");
                        runtimeCache.clear();
                        System.gc();
                        continue;
                    }
                    // Reached only after a decode that did not throw, ending the retry loop; the
                    // continue above skips it.
                    break;
                }
                callback.pictureDownloaded(bm, f.getAbsolutePath(), url);
                return;
            } else {
                // expired file: drop the runtime cache entry
                runtimeCache.remove(urlKey);
            }
        }

        // The set is built outside the lock so the synchronized block only checks and inserts.
        HashSet<ImageCacheListener> set = new HashSet<ImageCacheListener>();
        set.add(callback);
        synchronized (filesInProgress) {
            // Checked again because another caller may have registered this key between the first
            // check and this point; without it a second download would replace the first caller's
            // listener set.
            if (filesInProgress.containsKey(urlKey)) {
                filesInProgress.get(urlKey).add(callback);
                return;
            }
            filesInProgress.put(urlKey, set);
        }

        new ImageDownloadTask(new ImageDownloadTask.ImageDownloadListener() {
            @Override
            public void taskFinished(long taskId) {
            }

            @Override
            public void taskFailed(long taskId, int reason) {
                // The entry is removed without notifying its listeners, so those callers get no
                // callback for this request; a later call starts a new download.
                filesInProgress.remove(urlKey);
            }

            @Override
            public synchronized void pictureDownloaded(String path, String url) {
                // Removing the entry first ends coalescing, so requests arriving after this point
                // start their own lookup instead of joining a finished set.
                HashSet<ImageCacheListener> callbacks = filesInProgress.remove(urlKey);
                Bitmap picture = null;
                // Without a builder the downloaded file is decoded as is; an OutOfMemoryError
                // leaves picture null and empties the runtime cache.
                if (imageBuilder == null) {
                    try {
                        picture = BitmapFactory.decodeFile(path);
                    } catch (OutOfMemoryError e1) {
                        UCLogger.e(TAG, "OOM happened. Returning null, but most likely will fail anyway later");
                        runtimeCache.clear();
                        System.gc();
                    }
                } else {
                    picture = imageBuilder.compose(path, hash);
                }
                // Only a non-null result is cached, but every waiting listener below is called,
                // with null if decoding failed.
                if (picture != null) {
                    runtimeCache.put(urlKey, picture);
                }
                for (ImageCacheListener listener : callbacks) {
                    listener.pictureDownloaded(picture, path, url);
                }
            }
        }).execute(url);
    }

    public interface ImageCacheListener {
        public void pictureDownloaded(Bitmap picture, String path, String sourceUrl);
    }

    /**
     * A null input yields the fixed name "FALLBACK_FILE", so all null keys share one cache file.
     */
    public static String getStringHash(String imagePath) {
        String hashtext = "FALLBACK_FILE";

        if (imagePath == null) {
            UCLogger.e(TAG, "imagePath is null, this is abnormal.");
        } else {
            hashtext = SimpleMD5.MD5(imagePath);
        }

        return hashtext;
    }

    public static String getCachePath() {
        return IMAGE_CACHE_PATH;
    }

    /**
     * Shows the result in an ImageView by posting setImageBitmap to the Activity's UI thread; with
     * a null Activity the result is dropped.
     */
    public static class SimpleImageListener implements ImageCacheListener {
        private ImageView view;
        private Activity context;

        public SimpleImageListener(Activity context, ImageView view) {
            this.context = context;
            this.view = view;
        }

        public void pictureDownloaded(final Bitmap picture, final String path, final String sourceUrl) {
            if (context != null) {
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        view.setImageBitmap(picture);
                    }
                });
            }
        }
    }
}
