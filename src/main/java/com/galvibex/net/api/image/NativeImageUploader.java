/*
 * Uploads an image to Twitter's media upload endpoint and returns the media_id from the JSON
 * reply. Pictures that are not GIFs are re-encoded through the inherited loadBitmap and
 * saveToTempFile, and the kind value steps up each time the result is over the size limit stored
 * in preferences; GIF paths are sent unchanged. The fileSize field is shared with the progress
 * callback, which reports the percentage of it written so far.
 */
package com.galvibex.net.api.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.AppPreferences;
import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.helper.LogHelper;
import com.solronex.net.HttpTransport;
import com.solronex.net.ProgressListener;
import com.solronex.net.api.twitter.TwitterException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class NativeImageUploader extends SampleSizeCalculator {

    private static String logTag = "NativeImage";

    public NativeImageUploader(TwitterAccount account, int kind) {
        super(account, kind);
    }


    long fileSize = 1;

    @Override
    public String upload(final TwitterAccount account, String imageFile, Activity activity, AppPreferences appPreferences,
			 Handler handler, String pictureMessage, Map<String, String> headers, final UploadListener listener)
            throws TwitterException, IOException {
        // Delegates with location off, zero coordinates, an empty string and timestamp -1. The
        // longer overload does not read those arguments.
        return upload(account, imageFile, activity, appPreferences, handler, pictureMessage, headers, listener, false, 0.0, 0.0, "", -1);
    }

    @Override
    public String upload(final TwitterAccount account, String pictureUri, Activity activity, AppPreferences appPreferences,
                                               Handler handler, String pictureMessage, Map<String, String> headers, final UploadListener listener, boolean fetchLocation, double latitude, double longitude, String garbage, long timestamp)
            throws TwitterException, IOException {

        if (listener != null) {
            listener.onProgress(0);
        }
        boolean shouldLoop = true;
        long oldSize = 0;
        // A limit of zero or less turns the size check off, so the first re-encode is used.
        long maxFileSize = ((UberSocialApplication) activity.getApplication()).getPrefs().getMaxNativeImageUploadSize();
        File cacheFile = null;
        File tempFile = null;
        // Starts from the instance's kind, and each retry passes the next value to loadBitmap.
        int currentKind = kind;

        while (shouldLoop){

            if(pictureUri.endsWith(".gif")) { // don't futz with GIF files. Just upload them
                shouldLoop = false;
                cacheFile = new File(pictureUri.replace("file://", ""));
            } else {

                try{
                    Bitmap bitmap = loadBitmap(activity, pictureUri, currentKind);

                    LogHelper.logDebug(logTag,"compressing image...");
                    if(bitmap == null) {
                        throw new TwitterException("Image preprocessing failed.");

                    }
                    tempFile = saveToTempFile(activity, bitmap);
                    cacheFile = tempFile;

                    long newSize = cacheFile.length();

                    // Retries only while the file is over a positive limit and its size changed
                    // from the previous attempt. With a 3 MB limit, 5 MB then 2 MB stops at the
                    // second try, and 5 MB then 5 MB also stops, so an image that no longer
                    // shrinks cannot keep the loop going.
                    if (newSize > maxFileSize  &&     (maxFileSize > 0) && oldSize != newSize) { //!=newSize for nonresizable files
                        currentKind++;
                        oldSize = newSize;
                        continue;
                    }
                    else {
                        oldSize = newSize;
                        shouldLoop = false;
                    }
                }catch(OutOfMemoryError e){
                    LogHelper.logErrorWithThrowable(logTag, "", e);
                    throw new TwitterException(e.getMessage());
                }

            }
        }


        fileSize = cacheFile.length();
        LogHelper.logDebug(logTag, "Total Size determined: " + fileSize);
        HttpTransport.ResponseStatus status = new HttpTransport.ResponseStatus();

        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onBytesWritten(long bytePosition) {
                if (listener != null) {
                    int percent = (int)(((float)bytePosition / fileSize) * 100f);
                    listener.onProgress(percent);
                }
            }
        };

        String response;
        try {
            // The shared Twitter HTTP client sends the file as the media part. The finally removes
            // only the re-encoded temp file, so a GIF's own file is left in place.
            response  = UberSocialApplication.getInstance().getTwitterApi().getHttpClient().uploadFile("https://upload.twitter.com/1.1/media/upload.json", null, null, cacheFile, "media", "image/jpeg", status, progressListener);
        } finally {
            if(tempFile != null) tempFile.delete();
        }


        if (listener != null) {
            listener.onProgress(100);
            listener.onSuccess("");
        }
        return parseMediaUrl(response);
    }

    @Override
    public String parseMediaUrl(String response) {
        JSONObject result = null;

        try{
            result = new JSONObject(response);
            // Any parse failure or a missing media_id becomes TwitterException.
            return result.getString("media_id");
        }catch(Exception e) {
            throw new TwitterException(e);
        }


    }



    @Override
    public String init() {
        return "pic.twitter.com";
    }

    @Override
    public String configureKeepAlive() {
        return "twitter";
    }


}
