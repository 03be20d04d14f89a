package com.lantator.helper;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

/**
 * Thumbnails of bitmaps. The result is always another bitmap than the source, as the callers
 * recycle the source once they have the thumbnail; null when there is no source.
 */
public class ThumbnailUtilsHelper {

    /** Scales and center-crops the bitmap to width x height. */
    public static Bitmap createTumbnail(Bitmap source, int width, int height) {
        return notSource(source, ThumbnailUtils.extractThumbnail(source, width, height));
    }

    /** Scales the bitmap down, keeping its proportions, so that it fits in size x size. */
    public static Bitmap createProportionalThumbnail(Bitmap source, int size) {
        if (source == null) return null;
        float scale = Math.min(1f, (float) size / Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        return notSource(source, Bitmap.createScaledBitmap(source, width, height, true));
    }

    private static Bitmap notSource(Bitmap source, Bitmap thumbnail) {
        return thumbnail == source ? source.copy(source.getConfig(), false) : thumbnail;
    }
}
