package com.lantator.net.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lantator.helper.UCLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads remote images into ImageViews off the main thread: memory cache, then disk cache, then
 * the network. Images are scaled down to about the requested size (size 0 keeps the full size).
 * A view that was asked for another url in the meantime is left alone.
 */
public class ImageFetcher {
    private static final String TAG = "ImageFetcher";

    private final int imageSize;
    private ImageCache imageCache;
    private int loadingImage;
    private volatile boolean exitTasksEarly = false;
    private final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public ImageFetcher(Context context, int imageSize) {
        this.imageSize = imageSize;
    }

    public void setImageCache(final ImageCache cache) {
        imageCache = cache;
        if (cache != null) {
            // Opens the disk cache (again, after closeCache); readers wait for it. Not on the
            // loader threads, which may be the ones waiting.
            new Thread(new Runnable() {
                public void run() {
                    cache.initDiskCache();
                }
            }).start();
        }
    }

    public void setLoadingImage(int resId) {
        loadingImage = resId;
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
    }

    public void loadImage(String url, ImageView imageView) {
        loadImage(url, imageSize, imageView);
    }

    public void loadImage(final String url, final int size, final ImageView imageView) {
        if (imageView == null) return;
        final ImageCache cache = imageCache;
        final ImageCache.CacheKey key = new ImageCache.CacheKey(url, size);
        Bitmap bitmap = (url == null || cache == null) ? null : cache.getBitmapFromMemCache(key);
        synchronized (requests) {
            requests.put(imageView, url);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (loadingImage != 0) {
            imageView.setImageResource(loadingImage);
        }
        if (url == null) return;
        executor.execute(new Runnable() {
            public void run() {
                if (exitTasksEarly || !isWanted(imageView, url)) return;
                Bitmap result = cache == null ? null : cache.getBitmapFromDiskCache(key);
                if (result == null && !exitTasksEarly) {
                    result = download(url, size);
                }
                if (result == null) return;
                if (cache != null) {
                    cache.addBitmapToCache(key, result);
                }
                final Bitmap image = result;
                handler.post(new Runnable() {
                    public void run() {
                        if (isWanted(imageView, url)) {
                            imageView.setImageBitmap(image);
                        }
                    }
                });
            }
        });
    }

    private boolean isWanted(ImageView imageView, String url) {
        synchronized (requests) {
            return url.equals(requests.get(imageView));
        }
    }

    private static Bitmap download(String url, int size) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();

            BitmapFactory.Options options = new BitmapFactory.Options();
            if (size > 0) {
                // Halves the image while both sides stay at least the requested size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int sample = 1;
                while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
                    sample *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            UCLogger.e(TAG, "Can't load image " + url, e);
        } catch (OutOfMemoryError e) {
            UCLogger.e(TAG, "Out of memory loading " + url);
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    public void flushCache() {
        if (imageCache != null) imageCache.flush();
    }

    public void closeCache() {
        if (imageCache != null) imageCache.close();
    }

    public void clearMemoryCache() {
        if (imageCache != null) imageCache.clearMemoryCache();
    }
}
