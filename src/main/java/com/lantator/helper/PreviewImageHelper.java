/*
 * Turns links to known image-hosting pages into thumbnail and larger-image URLs, and loads,
 * downsamples, rotates and saves local bitmaps. To load a preview, getImagePreview reads the
 * stored rotation through getRotation, opens a read-only descriptor, asks getSampleSize for a
 * power-of-two reduction, decodes, and then rotates with correctOrientation.
 * saveBitmapInTemporaryStorage writes a bitmap to the external storage root only when
 * externalStorageAvailable reports read-write media. getPreviewImage maps a link by prefix to a
 * RemoteImage and falls back to the shared EMPTY_REMOTE_IMAGE. No mutable state is shared between
 * calls.
 */
package com.lantator.helper;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

public class PreviewImageHelper {

    static final String TWIT_PIC_SIG = "http://twitpic.com/";
    static final String TWIT_PIC_SIG2 = "http://www.twitpic.com/";
    static final String MYPICT_SIG = "http://mypict.me/";
    static final String YFROG_SIG = "http://yfrog.com/";
    static final String MOBYPICTURE_SIG = "http://mobypicture.com/";
    static final String MOBYPICTURE_SIG2 = "http://moby.to/";
    static final String MOBYPICTURE_SIG3 = "http://api.mobypicture.com";
    static final String TWIT_VID_SIG = "http://twitvid.com/";
    static final String TWEET_PHOTO_SIG1 = "http://pic.gd/";
    static final String TWEET_PHOTO_SIG2 = "http://www.pic.gd/";
    static final String TWEET_PHOTO_SIG3 = "http://tweetphoto.com/";
    static final String TWEET_PHOTO_SIG4 = "http://tweetpho.to/";
    static final String TWEET_PHOTO_SIG5 = "http://dev.tweetphoto.com/";
    static final String TWEET_PHOTO_SIG6 = "http://plixi.com/p/";
    static final String TWEET_PHOTO_SIG7 = "http://lockerz.com/s/";
    static final String TWEET_PHOTO_SIG8 = "http://uat.nonprodlockerz.com/s/";
    static final String TWITSNAP_SIG = "http://twitsnap.com/";
    static final String FLICKR_PHOTO_SIG = "http://flic.kr/p/";
    static final String TWITGOO_SIG = "http://twitgoo.com/";
    static final String IMGUR_SIG = "http://i.imgur.com/";
    static final String INSTAGRAM_SIG = "http://instagr.am/p/";
    /**
     * Returned for every unusable link, so callers get a non-null result whose URLs are empty
     * strings; it has no setters and cannot be changed.
     */
    public static final RemoteImage EMPTY_REMOTE_IMAGE = new RemoteImage("", "");

    /**
     * Calls startsWith on url directly, so a null url throws NullPointerException.
     */
    public static boolean isPlixi(String url) {
        return (url.startsWith(TWEET_PHOTO_SIG1)
                || url.startsWith(TWEET_PHOTO_SIG2)
                || url.startsWith(TWEET_PHOTO_SIG3)
                || url.startsWith(TWEET_PHOTO_SIG4)
                || url.startsWith(TWEET_PHOTO_SIG5)
                || url.startsWith(TWEET_PHOTO_SIG6)
                || url.startsWith(TWEET_PHOTO_SIG7)
                || url.startsWith(TWEET_PHOTO_SIG8)
        );
    }

    /**
     * Covers the same prefixes that getPreviewImage handles, but true here does not promise a
     * non-empty RemoteImage: a short mypict link or an imgur name without a dot still maps to
     * EMPTY_REMOTE_IMAGE.
     */
    public static boolean isPicture(String url) {
        return (url.startsWith(TWIT_PIC_SIG)
                || url.startsWith(TWIT_PIC_SIG2)
                || url.startsWith(MYPICT_SIG)
                || url.startsWith(YFROG_SIG)
                || url.startsWith(MOBYPICTURE_SIG)
                || url.startsWith(MOBYPICTURE_SIG2)
                || url.startsWith(TWIT_VID_SIG)
                || url.startsWith(TWEET_PHOTO_SIG1)
                || url.startsWith(TWEET_PHOTO_SIG2)
                || url.startsWith(TWEET_PHOTO_SIG3)
                || url.startsWith(TWEET_PHOTO_SIG4)
                || url.startsWith(TWEET_PHOTO_SIG5)
                || url.startsWith(TWEET_PHOTO_SIG6)
                || url.startsWith(TWEET_PHOTO_SIG7)
                || url.startsWith(TWEET_PHOTO_SIG8)
                || url.startsWith(TWITSNAP_SIG)
                || url.startsWith(FLICKR_PHOTO_SIG)
                || url.startsWith(TWITGOO_SIG)
                || url.startsWith(IMGUR_SIG)
                || url.startsWith(INSTAGRAM_SIG)
        );
    }

    /**
     * Both flags must be true, so read-only media, like any other state, makes this return false.
     */
    public static boolean externalStorageAvailable() {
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
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * Returns the written file's path, or null for a null or empty argument, unavailable storage,
     * a failed compress or any exception. The name is lower-cased and an extension is added only
     * when neither ".jpg" nor ".png" occurs anywhere in it: "Photo" with JPEG becomes "photo.jpg",
     * while "shot.PNG" stays "shot.png" even for JPEG. Any non-JPEG format gets ".png". An
     * existing file of that name is overwritten at quality 100.
     */
    static public String saveBitmapInTemporaryStorage(Bitmap image, String name, Bitmap.CompressFormat cpmpressFormat) {
        String path = null;
        if (image != null && cpmpressFormat != null && name != null && !name.equals("")) {
            if (externalStorageAvailable()) {
                String fileName = name.toLowerCase();
                if (fileName.indexOf(".jpg") == -1 && fileName.indexOf(".png") == -1) {
                    fileName += (cpmpressFormat == Bitmap.CompressFormat.JPEG) ? ".jpg" : ".png";
                }
                File imageTmpFile = new File(Environment.getExternalStorageDirectory(), fileName);

                FileOutputStream fos = null;
                if (cpmpressFormat != null) {
                    try {
                        fos = new FileOutputStream(imageTmpFile);
                        if (image.compress(cpmpressFormat, 100, fos)) {
                            path = imageTmpFile.getPath();
                        }
                    } catch (Exception e) {
                    } finally {
                        // Closing in finally releases the stream even when compress throws; a
                        // close failure is ignored and an already set path is still returned.
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }
        return path;
    }

    /**
     * Treats the string as a content URI and reads the ORIENTATION column of the first row, in
     * degrees. The result is 0 when there is no cursor, no row or no such column.
     */
    private static int getRotation(Activity ctx, String filename) {
        int rotate = 0; // degrees
        Uri fileUri = Uri.parse(filename);
        Cursor cur = ctx.getContentResolver().query(fileUri, null, null, null, null);
        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            int orientationIndex = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            if (orientationIndex != -1) {
                rotate = cur.getInt(orientationIndex);
            }
            cur.close();
        }
        return rotate;
    }

    /**
     * With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are allocated.
     * The longer side is halved until it fits, and the sample size doubles each time. For
     * 3000x2000 and maxSize 800: 3000→1500 (2), 1500→750 (4), so 4 is returned and the decode is
     * about 750x500. maxSize of 0 or less, or an image that already fits, gives 1.
     */
    public static int getSampleSize(ParcelFileDescriptor file, int maxSize)
            throws IOException {

        BitmapFactory.Options decode_opts = new BitmapFactory.Options();
        decode_opts.inJustDecodeBounds = true;
        FileDescriptor fd = file.getFileDescriptor();
        BitmapFactory.decodeFileDescriptor(fd, null, decode_opts);

        int sample_size = 1;

        int height = decode_opts.outHeight;
        int width = decode_opts.outWidth;

        if (maxSize > 0 && (width > maxSize || height > maxSize)) {
            if (height > width) {
                width = height;
            }

            while (width > maxSize) {
                width /= 2;
                sample_size *= 2;
            }
        }
        return sample_size;
    }

    /**
     * Returns null on any IOException, including a missing plain file. The rotation is read before
     * the descriptor is opened, and imageSize only limits the decoded size through a power-of-two
     * sample, so the bitmap can be up to twice imageSize on its longer side.
     */
    public static Bitmap getImagePreview(Activity ctx, String filePath, int imageSize) {
        Bitmap bitmap = null;
        try {
            int rotate = getRotation(ctx, filePath);
            ParcelFileDescriptor file = null;
            try {
                // A content resolver lookup is tried first; FileNotFoundException is swallowed so
                // that a plain filesystem path can be tried next.
                file = ctx.getContentResolver().openFileDescriptor(Uri.parse(filePath), "r");
            } catch (FileNotFoundException e) {
            }
            if (file == null) {
                file = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
            }
            try {
                BitmapFactory.Options decode_opts = new BitmapFactory.Options();
                decode_opts.inSampleSize = getSampleSize(file, imageSize);
                bitmap = BitmapFactory.decodeFileDescriptor(file.getFileDescriptor(), null, decode_opts);
            } finally {
                // Closed in finally so the descriptor is released even when decoding throws.
                file.close();
            }

            // Rotation is skipped when decoding returned null or no rotation is stored.
            if (bitmap != null && rotate != 0) {
                bitmap = correctOrientation(bitmap, rotate);
            }
        } catch (IOException e1) {
        }
        return bitmap;
    }

    /**
     * Builds a rotated copy through a matrix; for 90 or 270 degrees the result has width and
     * height swapped. When a new bitmap is created, the passed one is recycled, so callers must
     * use only the returned bitmap afterwards.
     */
    public static Bitmap correctOrientation(Bitmap bitmap_to_post, int rotate) {
        // rotate
        if (rotate != 0) {
            // Getting width & height of the given image.
            int w = bitmap_to_post.getWidth();
            int h = bitmap_to_post.getHeight();
            // Setting post rotate to the given degrees
            Matrix mtx = new Matrix();
            mtx.postRotate(rotate);
            // Rotating Bitmap
            Bitmap m_bitmap_to_post = Bitmap.createBitmap(bitmap_to_post, 0, 0, w, h, mtx, true);
            // createBitmap can return the same instance, and recycling it then would destroy the
            // returned bitmap, so only a distinct original is recycled.
            if (m_bitmap_to_post != bitmap_to_post) {
                bitmap_to_post.recycle();
                bitmap_to_post = m_bitmap_to_post;
            }
        }
        return bitmap_to_post;
    }

    /**
     * Immutable pair of a small preview URL and a larger image URL; the constructors are private,
     * so only the enclosing helper creates instances.
     */
    public static class RemoteImage {
        private String previewUrl;
        private String fullImageUrl;

        private RemoteImage() {
        }

        private RemoteImage(String pictUrl, String bigPictUrl) {
            this.previewUrl = pictUrl;
            this.fullImageUrl = bigPictUrl;
        }

        public String getPreviewUrl() {
            return previewUrl;
        }

        public String getFullImageUrl() {
            return fullImageUrl;
        }
    }

    /**
     * A null link or a maxWidth of 0 or less gives EMPTY_REMOTE_IMAGE; otherwise maxWidth is used
     * only as the size parameter in the mypict branch. Branches are tried in order, and the first
     * prefix that matches decides the URLs.
     */
    public static RemoteImage getPreviewImage(String embeddedURL, int maxWidth) {
        String pictURL = null;
        String bigPictURL = null;

        if (embeddedURL == null) {
            return EMPTY_REMOTE_IMAGE;
        }
        if (maxWidth <= 0) {
            return EMPTY_REMOTE_IMAGE;
        }
        String remoteFileName = "";
        if (embeddedURL.startsWith(TWIT_PIC_SIG)) {
            remoteFileName = embeddedURL.substring(TWIT_PIC_SIG.length());
            pictURL = "http://twitpic.com/show/mini/" + remoteFileName;
            bigPictURL = "http://twitpic.com/show/large/" + remoteFileName;
        } else if (embeddedURL.startsWith(TWIT_PIC_SIG2)) {
            remoteFileName = embeddedURL.substring(TWIT_PIC_SIG2.length());
            pictURL = "http://twitpic.com/show/mini/" + remoteFileName;
            bigPictURL = "http://twitpic.com/show/large/" + remoteFileName;
        } else if (embeddedURL.startsWith(MYPICT_SIG)) {
            if (embeddedURL.length() >= (MYPICT_SIG + "show.php?id=").length()) {
                remoteFileName = embeddedURL.substring((MYPICT_SIG + "show.php?id=").length());
                pictURL = "http://mypict.me/getthumb.php?id=" + remoteFileName;
                bigPictURL = "http://mypict.me/getthumb.php?id=" + remoteFileName + "&size=" + maxWidth;
            }
        } else if (embeddedURL.startsWith(YFROG_SIG)) {
            pictURL = embeddedURL + ".th.jpg";
            bigPictURL = embeddedURL + ":iphone";
        } else if (embeddedURL.startsWith(TWIT_VID_SIG)) {
            pictURL = embeddedURL + ":thumb";
            bigPictURL = pictURL;
        } else if (embeddedURL.startsWith(MOBYPICTURE_SIG) || embeddedURL.startsWith(MOBYPICTURE_SIG2)) {
            // The whole link is URL-encoded and passed as the t parameter, with the size chosen by
            // s.
            String enc = URLEncoder.encode(embeddedURL);
            pictURL = "http://api.mobypicture.com?t=" + enc + "&s=thumbnail&k=YOUR_MOBYPICTURE_API_KEY&format=plain";
            bigPictURL = "http://api.mobypicture.com?t=" + enc + "&s=medium&k=YOUR_MOBYPICTURE_API_KEY&format=plain";
        } else if (embeddedURL.startsWith(TWEET_PHOTO_SIG4)) {
            pictURL = embeddedURL + "/thumb";
            bigPictURL = embeddedURL + "/medium";
        } else if (embeddedURL.startsWith(TWEET_PHOTO_SIG1) || embeddedURL.startsWith(TWEET_PHOTO_SIG2)
                || embeddedURL.startsWith(TWEET_PHOTO_SIG3) || embeddedURL.startsWith(TWEET_PHOTO_SIG5)
                || embeddedURL.startsWith(TWEET_PHOTO_SIG6) || embeddedURL.startsWith(TWEET_PHOTO_SIG7)
                || embeddedURL.startsWith(TWEET_PHOTO_SIG8)) {
            String encodedURL = URLEncoder.encode(embeddedURL);
            pictURL = "http://pic.gd//imagefromurl?size=thumbnail&url=" + encodedURL;
            bigPictURL = "http://pic.gd//imagefromurl?size=mobile&url=" + encodedURL;
        } else if (embeddedURL.startsWith(FLICKR_PHOTO_SIG)) {
            remoteFileName = embeddedURL.substring(FLICKR_PHOTO_SIG.length());
            pictURL = "http://flic.kr/p/img/" + remoteFileName + "_s.jpg";
            bigPictURL = "http://flic.kr/p/img/" + remoteFileName + "_m.jpg";
        } else if (embeddedURL.startsWith(TWITGOO_SIG)) {
            pictURL = embeddedURL + "/thumb";
            bigPictURL = embeddedURL + "/img";
        } else if (embeddedURL.startsWith(TWITSNAP_SIG)) {
            remoteFileName = embeddedURL.substring(TWITSNAP_SIG.length());
            pictURL = "http://twitsnap.com/mini/" + remoteFileName;
            bigPictURL = "http://twitsnap.com/snap/" + remoteFileName;
        } else if (embeddedURL.startsWith(IMGUR_SIG)) {
            remoteFileName = embeddedURL.substring(IMGUR_SIG.length());
            if (remoteFileName != null && remoteFileName.length() > 0 && remoteFileName.lastIndexOf('.') > 0) {
                int indx = remoteFileName.lastIndexOf('.');
                String num = remoteFileName.substring(0, indx);
                pictURL = IMGUR_SIG + num + "s" + remoteFileName.substring(indx);
                bigPictURL = IMGUR_SIG + num + "m" + remoteFileName.substring(indx);
            }
        } else if (embeddedURL.startsWith(INSTAGRAM_SIG)) {
            // The suffix is appended with no separator, so ".../p/xyz/" gives
            // ".../p/xyz/media/?size=t".
            pictURL = embeddedURL + "media/?size=t";
            bigPictURL = embeddedURL + "media/?size=l";
        }

        // Both URLs must be set. The imgur or mypict branch, or no matching prefix, can leave them null.
        if (pictURL == null || bigPictURL == null) {
            return EMPTY_REMOTE_IMAGE;

        }

        return new RemoteImage(pictURL, bigPictURL);
    }
}
