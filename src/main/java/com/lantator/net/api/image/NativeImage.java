/*
 * Posts a photo with a status to Twitter's update_with_media endpoint through a multipart request
 * and returns the raw response body. The image is re-encoded into a temporary JPEG, stepping the
 * quality setting until it fits the user's maximum native upload size. Status text, optional
 * location or place, and an optional reply id are added as parts. An anonymous progress callback
 * reports percentages to the listener against the totalSize field. The temporary file is deleted
 * once the request has run, and a non-2xx status becomes a TwitterException.
 */
package com.lantator.net.api.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.lantator.UberSocialApplication;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.MultiPartEntityWithProgress;
import com.lantator.net.api.twitter.TwitterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;

public class NativeImage extends PhotoProvider {

    private static String TAG = "NativeImage";
    private static final String OLD_API_URL = "upload.twitter.com/1";
    private static final String POST_URL = "/statuses/update_with_media.json";
    /**
     * Shared with the progress callback; it is replaced by the full multipart length just before
     * the request is sent.
     */
    long totalSize = 1;

    public NativeImage(TwitterAccount account, int imageQuality) {
        super(account, imageQuality);
    }

    @Override
    public String uploadPhoto(TwitterAccount account, String photoPath, Activity activity,
            UberSocialPreferences prefs, Handler handler, String message, Header[] header,
            OnPhotoUploadListener listener) throws TwitterException, IOException {
        // Delegates with location off, no place id and reply id -1, so only the photo and status
        // parts are sent.
        return uploadPhoto(account, photoPath, activity, prefs, handler, message, header, listener, false, 0, 0, "", -1);
    }

    @Override
    public String uploadPhoto(TwitterAccount account, String photoPath, Activity activity,
            UberSocialPreferences prefs, Handler handler, String message, Header[] header,
            OnPhotoUploadListener listener, boolean postLocation, double current_latitude,
            double current_longitude, String current_place_id, long in_reply_to) throws TwitterException, IOException {
        Bitmap bitmap = null;
        File tmpFile = null;

        if (listener != null) {
            listener.onProgress(0);
        }

        // A new client and post are assigned to the inherited fields on each call.
        httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);


        String API_URL = account.getApiUrl();
        // Accounts whose API URL lacks "1.1" fall back to the older upload host.
        if (!account.getApiUrl().contains("1.1")) {
            API_URL = OLD_API_URL;
        }

        String url = "https://" + API_URL + POST_URL;
        post = new HttpPost(url);

        // The OAuth header is signed for the exact URL built above, so the host choice must be
        // made first.
        String headerString = ((UberSocialApplication) activity.getApplication()).getCachedApi().getTwitterApi().getOAuthHeaders(url);

        post.addHeader("Authorization", headerString);

        MultiPartEntityWithProgress reqEntity = new MultiPartEntityWithProgress(
                HttpMultipartMode.BROWSER_COMPATIBLE,
                new MultiPartEntityWithProgress.ProgressListener() {

                    @Override
                    public void transferred(long num) {
                        // Called when some bytes were transferred

                        if (listener != null) {
                            // For example, 50,000 of 200,000 bytes transferred reports 25.
                            listener.onProgress((int) (((float) num / (float) totalSize) * 100f));
                        }
                    }

                }
        );

        // A limit of zero or less turns off the size check, so the first encoding is used.
        long postImageSize
                = (((UberSocialApplication) activity.getApplication()).getPrefs()).getMaximumNativeImageUploadSize();

        long previousSize = 0;
        boolean autoAdjustQuality = true;

        // Step the quality setting until the image fits the maximum upload size
        // or its size stops changing
        int currentQuality = imageQuality;
        while (autoAdjustQuality) {
            try {
                bitmap = getBitmapToPost(activity, photoPath, currentQuality);
                UCLogger.d(TAG, "compressing image...");
                if (bitmap == null) {
                    throw new TwitterException("Image preprocessing failed.");
                }
                tmpFile = saveBitmapToTemporaryJPGFile(activity, bitmap);
                FileBody photo = new FileBody(tmpFile, "image/jpeg");
                long photoLen = photo.getContentLength();
                // Loop ends when the file fits, the limit is off, or two passes give the same
                // size. For example, with a 3 MB limit, 4 MB then 3.5 MB each raise the setting,
                // and 2.8 MB is added.
                if (postImageSize > 0l && photoLen > postImageSize && previousSize != photoLen) {
                    previousSize = photoLen;
                    currentQuality = currentQuality + 1;
                } else {
                    autoAdjustQuality = false;
                    reqEntity.addPart("media[]", photo);
                }
            } catch (OutOfMemoryError oom) {
                UCLogger.e(TAG, "", oom);
                // Running out of memory while encoding is reported as a TwitterException with the
                // error's message.
                throw new TwitterException(oom.getMessage());
            }
        }


        reqEntity.addPart("status",
                          new StringBody(message, Charset.forName(HTTP.UTF_8)));

        if (postLocation) {
            // A place id, when given, is sent instead of the coordinates.
            if (current_place_id == null) {
                reqEntity.addPart("lat", new StringBody(String.valueOf(current_latitude)));
                reqEntity.addPart("long", new StringBody(String.valueOf(current_longitude)));
            } else {
                reqEntity.addPart("place_id", new StringBody(current_place_id));
            }
        }

        // Only a positive status id adds the reply part, so the -1 default leaves it out.
        if (in_reply_to > 0) {
            reqEntity.addPart("in_reply_to_status_id",
                              new StringBody(java.lang.Long.toString(in_reply_to)));
        }
        // Measured after all parts are added so progress reflects the whole body.
        totalSize = reqEntity.getContentLength();
        UCLogger.d(TAG, "Total Size determined: " + totalSize);

        post.setEntity(reqEntity);
        HttpResponse response;
        try {
            response = httpClient.execute(post);
        } finally {
            // The temporary JPEG is removed whether the request succeeds or throws.
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
        StringBuilder s = new StringBuilder();
        String sResponse;
        // Lines are joined with no separators; this is fine for single-line JSON.
        while ((sResponse = reader.readLine()) != null) {
            s = s.append(sResponse);
        }
        UCLogger.d(TAG, "Twitter response " + s.toString());
        int statusCode = response.getStatusLine().getStatusCode();
        // Any status outside 200 to 299 throws with the code and the response body.
        if (statusCode < 200 || statusCode >= 300) {
            throw new TwitterException("Upload failed with status " + statusCode + ": " + s.toString());
        }

        if (listener != null) {
            listener.onProgress(100);
            // Completion is reported with an empty string; the response itself is only returned.
            listener.onPhotoUploadComplete("");
        }
        return s.toString();
    }

    @Override
    public String parseResponse(String xmlreponse) {
        // The JSON body is returned unchanged; callers parse it themselves.
        return xmlreponse;
    }

    @Override
    public String parseResponseOAUTH(String xmlreponse) {
        return parseResponse(xmlreponse);
    }

    @Override
    public String getServiceName() {
        return "twitter";
    }

    @Override
    public String getServiceDomainName() {
        return "pic.twitter.com";
    }
}
