/*
 * An ImageView that loads a picture by URL through ImageCache2 and shows it only if that URL is
 * still the latest one requested. currentAddress holds the awaited URL, and every direct
 * setImageResource, setImageBitmap or setImageDrawable call clears it, so a late download cannot
 * replace an image set afterwards. Results that arrive off the main thread are posted back to it,
 * and the optional listener hears about each image once it is shown.
 */
package com.lantator.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lantator.helper.UCLogger;
import com.lantator.net.ImageBuilder;
import com.lantator.net.ImageCache2;

public class CachedImageView extends ImageView {

    /**
     * URL of the download still being awaited; null when none is pending, the last one was shown,
     * or an image was set directly.
     */
    String currentAddress = null;
    ImageDownloadListener downloadListener;
    private Handler mHandler;

    private static final String TAG = "CachedImageView";
    public CachedImageView(Context context) {
        super(context);
        initHandler();
    }

    public CachedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler();
    }

    public CachedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHandler();
    }

    private void initHandler() {
        // Handler() binds to the looper of the constructing thread.
        mHandler = new Handler();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        currentAddress = null;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        currentAddress = null;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        currentAddress = null;
    }

    public void downloadFromUrl(String address, ImageDownloadListener downloadListener) {
        downloadFromUrl(address, null, downloadListener);
    }

    public void downloadFromUrl(String address, ImageBuilder build, ImageDownloadListener downloadListener) {
        // A null or empty URL is logged and ignored, leaving the current image and any pending URL
        // unchanged.
        if (TextUtils.isEmpty(address)) {
            Log.w(TAG, "Image url is null or empty");
            return;
        }
        UCLogger.i(TAG, "Attempt to assign: " + address);

        // Both values are replaced before the request starts, so a result for an earlier URL is
        // dropped when it arrives.
        this.downloadListener = downloadListener;
        currentAddress = address;
        ImageCache2.getPicture(address, build, new ImageCache2.ImageCacheListener() {

            @Override
            public void pictureDownloaded(final Bitmap picture, String path, final String sourceUrl) {

                // Results for any URL other than the latest request are discarded. On the main
                // thread the bitmap is applied immediately.
                if (sourceUrl.equals(currentAddress)) {
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

                        setImageBitmap(picture);

                        // The instanceof test also acts as the null check for an absent listener.
                        if (CachedImageView.this.downloadListener instanceof ImageDownloadListener) {
                            CachedImageView.this.downloadListener.imageDownloaded(CachedImageView.this);
                        }
                        currentAddress = null;
                    } else {
                        Runnable runnableTask = new Runnable() {

                            @Override
                            public void run() {
                                // Checked again on the main thread, because a newer request or a
                                // direct image set may have happened between posting and running.
                                if (!sourceUrl.equals(currentAddress)) {
                                    return;
                                }
                                UCLogger.i(TAG, "Image downloaded: ");
                                setImageBitmap(picture);
                                if (CachedImageView.this.downloadListener instanceof ImageDownloadListener) {
                                    CachedImageView.this.downloadListener.imageDownloaded(CachedImageView.this);
                                }
                                currentAddress = null;
                            }

                        };

                        // Every constructor sets mHandler, so the view's own post serves only as a
                        // fallback.
                        if (mHandler == null) {
                            CachedImageView.this.post(runnableTask);
                        } else {
                            mHandler.post(runnableTask);
                        }
                    }
                }
            }
        });
    }

    public static interface ImageDownloadListener {

        public void imageDownloaded(CachedImageView sender);

    }
}
