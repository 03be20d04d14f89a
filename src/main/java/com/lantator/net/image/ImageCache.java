/*
 * Two-level bitmap cache: an in-memory LRU keyed by CacheKey and sized in bytes, plus an optional
 * DiskLruCache holding compressed bitmaps under a hashed string key. Every disk operation runs
 * under lock. initializing starts true, and getBitmapFromDiskCache waits until initDiskCache has
 * run at least once, so initDiskCache must be called, directly or through initDiskCacheOnCreate,
 * before any disk read. Writes go to memory first, then to disk only if the key is not yet stored
 * there. ImageCacheParams supplies sizes, directory and compression, and the static helpers pick
 * the storage directory and measure bitmaps and free space.
 */
package com.lantator.net.image;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.lantator.net.image.util.ApiLevel;
import com.jakewharton.disklrucache.DiskLruCache;
import com.solronex.helper.LogHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageCache {

  /**
   * PNG is lossless, so Bitmap.compress ignores compressQuality with this default.
   */
  private static final CompressFormat DEFAULT_COMPRESS_FORMAT = CompressFormat.PNG;
  private DiskLruCache diskCache;
  private LruCache<CacheKey, Bitmap> memoryCache;
  private ImageCacheParams params;
  private final Object lock = new Object();
  /**
   * Disk reads block while this is true; clearCache sets it again, and initDiskCache clears it.
   */
  private boolean initializing = true;

  public ImageCache(ImageCacheParams cacheParams) {
    init(cacheParams);
  }

  private void init(ImageCacheParams cacheParams) {
    params = cacheParams;

    // Set up memory cache
    if (params.memoryCacheEnabled) {
      // Entries are weighed by their byte count, so memCacheSize is a byte budget: 5 MB by
      // default.
      memoryCache = new LruCache<CacheKey, Bitmap>(params.memCacheSize) {
        @Override
        protected int sizeOf(CacheKey key, Bitmap bitmap) {
          return sizeOfEntry(key, bitmap);
        }

        protected int sizeOfEntry(CacheKey key, Bitmap bitmap) {
          return getBitmapSize(bitmap);
        }
      };
    }

    // The disk cache is only opened here when requested by the params.
    if (params.initDiskCacheOnCreate) {
      initDiskCache();
    }
  }

  public void initDiskCache() {
    synchronized (lock) {
      // Opens only when there is no disk cache or it is closed. The flag reset and notifyAll below
      // happen on every call anyway.
      if (diskCache == null || diskCache.isClosed()) {
        File diskCacheDir = params.cacheDir;
        if (params.diskCacheEnabled && diskCacheDir != null) {
          if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
          }
          // The disk cache is opened only if free space exceeds diskCacheSize, e.g. more than 10
          // MB with the defaults. Otherwise diskCache stays null, writes skip the disk and reads
          // return null.
          if (getUsableSpace(diskCacheDir) > params.diskCacheSize) {
            try {
              // App version 1 and one value per entry, so every entry is read and written at index
              // 0.
              diskCache = DiskLruCache.open(diskCacheDir, 1, 1, params.diskCacheSize);
            } catch (Exception e) {
              // Clearing cacheDir makes later initDiskCache calls skip opening altogether.
              params.cacheDir = null;
              Log.e("ImageCache", "initDiskCache - " + e);
            }
          }
        }
      }
      // Reached on every path, including disabled or failed opening, so waiting readers are always
      // released after a call.
      initializing = false;
      lock.notifyAll();
    }
  }

  public void addBitmapToCache(CacheKey data, Bitmap bitmap) {
    if (data == null || bitmap == null) return;

    // An existing memory entry for the same key is kept, not replaced.
    if (memoryCache != null && memoryCache.get(data) == null) memoryCache.put(data, bitmap);

    synchronized (lock) {
      if (diskCache == null) return;

      String key = getCacheKey(data);
      OutputStream out = null;
      try {
        DiskLruCache.Snapshot snapshot = diskCache.get(key);
        // An entry already on disk is never rewritten; only the first bitmap stored for a key is
        // kept there.
        if (snapshot != null) {
          snapshot.getInputStream(0).close();
          return;
        }
        DiskLruCache.Editor editor = diskCache.edit(key);
        // DiskLruCache returns null while another edit of the same key is open, and the write is
        // then skipped.
        if (editor != null) {
          out = editor.newOutputStream(0);
          bitmap.compress(params.compressFormat, params.compressQuality, out);
          editor.commit();
          out.close();
        }
      } catch (IOException e) {
        Log.e("ImageCache", "addBitmapToCache - " + e);
      } catch (Exception e) {
        Log.e("ImageCache", "addBitmapToCache - " + e);
      } finally {
        try {
          if (out != null) out.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Reads only memory and never touches lock, so it does not wait for disk initialization.
   */
  public Bitmap getBitmapFromMemCache(CacheKey data) {
    if (memoryCache != null) {
      final Bitmap memBitmap = memoryCache.get(data);
      if (memBitmap != null) return memBitmap;
    }
    return null;
  }

  public Bitmap getBitmapFromDiskCache(CacheKey data) {
    Bitmap bitmap = null;

    String key = getCacheKey(data);

    synchronized (lock) {
      // Wait for disk cache to initialize
      while (initializing) {
        try {
          lock.wait();
        } catch (InterruptedException e) {
        }
      }

      if (diskCache != null) {
        InputStream inputStream = null;
        try {
          final DiskLruCache.Snapshot snapshot = diskCache.get(key);
          if (snapshot == null) return null;
          inputStream = snapshot.getInputStream(0);
          if (inputStream != null) {
            try {
              bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (OutOfMemoryError ooe) {
              // After an OutOfMemoryError, bitmap stays null and the caller sees a miss.
              System.gc();
            }
          }
        } catch (IOException e) {
          Log.e("ImageCache", "getBitmapFromDiskCache - " + e);
        } finally {
          try {
            if (inputStream != null) inputStream.close();
          } catch (IOException e) {
          }
        }
      }
      return bitmap;
    }
  }

  public void clearCache() {
    if (memoryCache != null) memoryCache.evictAll();
    synchronized (lock) {
      if (diskCache != null && !diskCache.isClosed()) {
        // initDiskCache, called right after, reopens an empty cache in the same directory and
        // clears this flag again.
        initializing = true;
        try {
          diskCache.delete();
        } catch (IOException e) {
          Log.e("ImageCache", "clearCache - " + e);
        }
        diskCache = null;
        initDiskCache();
      }
    }
  }

  public void clearMemoryCache() {
    if (memoryCache != null) memoryCache.evictAll();
  }

  public void flush() {
    synchronized (lock) {
      if (diskCache != null) {
        try {
          diskCache.flush();
        } catch (IOException e) {
          Log.e("ImageCache", "flush - " + e);
        }
      }
    }
  }

  public void close() {
    synchronized (lock) {
      if (diskCache != null) {
        try {
          if (!diskCache.isClosed()) {
            diskCache.close();
            diskCache = null;
          }
        } catch (IOException e) {
          Log.e("ImageCache", "close - " + e);
        }
      }
    }
  }

  public static File getDiskCacheDir(Context context, String uniqueName) {
    try {
      final String cachePath;
      // && binds tighter than ||, so external storage is used when it is mounted, or when it is
      // not removable and has a cache directory. Otherwise the app's internal cache directory is
      // used.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable() && getExternalCacheDir(context) != null) {
        cachePath = getExternalCacheDir(context).getPath();
      } else {
        cachePath = context.getCacheDir().getPath();
      }

      return new File(cachePath + File.separator + uniqueName);
    } catch (Exception e) {
      LogHelper.logErrorWithThrowable("ImageCache", "NPE in getDiskCache()", e);
      return new File(Environment.getDownloadCacheDirectory() + File.separator + uniqueName);
    }
  }

  public static class ImageCacheParams {
    /**
     * Both sizes are in bytes: 5 MB for memory and 10 MB for disk.
     */
    public int memCacheSize = 1024 * 1024 * 5;
    public int diskCacheSize = 1024 * 1024 * 10;
    public File cacheDir;
    public CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
    public int compressQuality = 100;
    public boolean memoryCacheEnabled = true;
    public boolean diskCacheEnabled = true;
    public boolean clearDiskOnStart = false;
    public boolean initDiskCacheOnCreate = false;

    public ImageCacheParams(Context context, String uniqueName) {
      cacheDir = getDiskCacheDir(context, uniqueName);
    }

    public void setMemCacheSizePercent(Context context, float percent) {
      // Example: percent 0.25 with a memory class of 64 gives round(0.25 * 64 * 1024 * 1024) =
      // 16,777,216 bytes.
      if (percent < 0.05f || percent > 0.8f) { throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.05 and 0.8 (inclusive)"); }
      memCacheSize = Math.round(percent * getMemoryClass(context) * 1024 * 1024);
    }

    private static int getMemoryClass(Context context) {
      // ActivityManager reports the memory class in megabytes.
      return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }
  }

  /**
   * Identifies a bitmap by its source key and requested size; width and height of -1 mean unsized.
   */
  protected static class CacheKey {
    private String key;
    private int width;
    private int height;

    public CacheKey(String key, int width, int height) {
      this.key = key;
      this.width = width;
      this.height = height;
    }

    public boolean isUnsized() {
      return height == -1 && width == -1;
    }

    public CacheKey(String key, int widthAndHeight) {
      this.key = key;
      width = widthAndHeight;
      height = widthAndHeight;
    }

    public String getKey() {
      return key;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

    /**
     * All three fields take part, so the same key at two sizes gives two separate memory entries.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((key == null) ? 0 : key.hashCode());
      result = prime * result + width;
      result = prime * result + height;
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      CacheKey other = (CacheKey) obj;
      if (key == null) {
        if (other.key != null) return false;
      } else if (!key.equals(other.key)) return false;
      if (width != other.width) return false;
      if (height != other.height) return false;
      return true;
    }

    @Override
    public String toString() {
      return key;
    }
  }

  /**
   * Returns the lowercase hex MD5 of the key's string, 32 characters, followed by "_width_height"
   * unless the key is unsized. Width 100 and height 200 give "<hex>_100_200". If MD5 is
   * unavailable, the decimal hashCode is used instead.
   */
  public static String getCacheKey(CacheKey cacheKey) {
    String result = null;
    try {
      final MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(cacheKey.getKey().getBytes());
      result = bytesToHexString(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      result = String.valueOf(cacheKey.hashCode());
    }

    if (!cacheKey.isUnsized()) {
      final StringBuilder sb = new StringBuilder(result);
      sb.append("_").append(cacheKey.getWidth()).append("_").append(cacheKey.getHeight());
      result = sb.toString();
    }

    return result;
  }

  private static String bytesToHexString(byte[] bytes) {
    final StringBuilder builder = new StringBuilder();
    for (int i = 0; i < bytes.length; i++) {
      // Masking with 0xFF turns byte -1 into "ff" rather than a sign-extended value, and a single
      // digit is padded, so 0x0a becomes "0a".
      String hex = Integer.toHexString(0xFF & bytes[i]);
      if (hex.length() == 1) {
        builder.append('0');
      }
      builder.append(hex);
    }
    return builder.toString();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public static int getBitmapSize(Bitmap bitmap) {
    // From API 12 getByteCount is used; earlier levels get the same figure as row bytes times
    // height.
    if (ApiLevel.hasHoneycombMR1()) {
      return bitmap.getByteCount();
    }
    // Pre HC-MR1
    return bitmap.getRowBytes() * bitmap.getHeight();
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public static boolean isExternalStorageRemovable() {
    // Before Gingerbread, external storage is treated as removable.
    if (ApiLevel.hasGingerbread()) { return Environment.isExternalStorageRemovable(); }
    return true;
  }

  @TargetApi(Build.VERSION_CODES.FROYO)
  public static File getExternalCacheDir(Context context) {
    if (ApiLevel.hasFroyo()) { return context.getExternalCacheDir(); }

    // Builds the usual per-package cache path under the external storage root.
    final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
    return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public static long getUsableSpace(File path) {
    if (ApiLevel.hasGingerbread()) { return path.getUsableSpace(); }
    final StatFs stats = new StatFs(path.getPath());
    // Both factors are cast to long before multiplying. 4096-byte blocks times 1,000,000 free
    // blocks is 4,096,000,000, which would overflow an int.
    return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
  }
}
