/*
 * Uploads a photo to the MyPict.me service and returns the URL it reports. uploadPhoto builds a
 * form map from the tweet text, account details and an auth value derived from the supplied
 * headers, and adds GPS data if enabled. It then opens a photo connection, writes the decoded
 * bitmap or the raw file, and reads the JSON reply. parseResponse pulls the url out of that reply.
 */
package com.lantator.net.api.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.HttpParameter;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.legacytasks.UberSocialCheckInService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class MyPictMe extends PhotoProvider {

    private static final String TAG = "MyPictApi";

    protected final String MYPICT_UPLOAD_URL = "https://mypict.me/uploader_auth.php";

    public MyPictMe(TwitterAccount account, int imageQuality) {
        super(account, imageQuality);
    }

    @Override
    public boolean requireFrontendTask() {
        return false;
    }

    @Override
    public boolean needXMLSignature() {
        return true;
    }

    /*
     * Builds the auth value from the first header's value followed by the
     * quoted key/value pairs of the second header, encoded as query parameters.
     */
    private static String createAuthValue(Header[] header) {
        // Room for seven pairs; slots beyond the pairs found stay null.
        int index = 0;
        final HttpParameter[] params = new HttpParameter[7];
        // Drops the first six characters of the second header value, then splits the rest into
        // comma-separated name=value pairs.
        final String[] pairs = header[1].getValue().substring(6).split(",");
        for (String s : pairs) {
            final String[] tmp = s.split("=");
            // Each value loses its first and last character, so a pair like name="abc" becomes
            // name with value abc.
            params[index] = new HttpParameter(tmp[0], tmp[1].substring(1, tmp[1].length() - 1));
            index++;
        }
        // The first header's value is the base, with the pairs appended as an encoded query
        // string.
        return header[0].getValue()+"?"+HttpParameter.encodeParameters(params);
    }

    @Override
    public String uploadPhoto(TwitterAccount account, String photoPath, Activity activity,
            UberSocialPreferences prefs, Handler handler, String message, Header[] header,
            OnPhotoUploadListener listener) throws TwitterException, IOException {


        // Orientation is 6 only when the image quality preference is 1 and the photo reads as
        // rotated 90 degrees; otherwise it is 0.
        Map<String, String> map = asMap(
                "tweet", message,
                "twitter_user", account.getUsername(),
                "twitter_uid", String.valueOf(account.getUser_id()),
                "auth", createAuthValue(header),
                "is_verified", account.isVerified() ? "true" : "false",
                "bb_pin", UberSocialCheckInService.getDeviceID(activity),
                "mime_type", "image/jpeg",
                "pic_name", photoPath,
                "size", "1",
                "method", "new",
                "orientation", prefs.getImageQuality(activity) == 1 ? ((getRotation(activity, photoPath) == 90) ? 6 : 0) : 0);
        if (prefs.isEnableGPS()) {
            // Location fields are written into the same map before the connection is opened, so
            // they go out with the form.
            getGPSLocationFromUri(activity, map, photoPath);
        }
        final PhotoConnection connection = openPhotoConnection(map, MYPICT_UPLOAD_URL, null, 0, header);
        OutputStream out = null;
        Bitmap bi = getBitmapToPost(activity, photoPath);
        // If the photo cannot be decoded into a bitmap, the file bytes are sent as they are.
        if (bi == null) {
            UCLogger.i(TAG, "Image decoding failed: uploading raw image");
            out = uploadFile("pic", photoPath, connection, handler, activity);
        } else {
            out = uploadBitmap("pic", handler, connection, bi);
        }
        UCLogger.i(TAG, "::Image Upload Complete");
        // The handler gets code 90 once the body is written and code 100 after the response has
        // been read.
        handler.sendEmptyMessage(90);
        // The output stream is closed before the response is read, ending the request body.
        close(out);
        final String jsonResponse = getConnectionResponse(handler);
        UCLogger.i(TAG, "::Upload response: " + jsonResponse.toString());
        handler.sendEmptyMessage(100);
        return parseResponse(jsonResponse);
    }

    @Override
    public String parseResponse(String jsonresponse) {
        String url = null;
        try {
            UCLogger.i(TAG, "JSON: " + jsonresponse);
            JSONObject json = new JSONObject(jsonresponse);
            // Any parse failure or missing url key is swallowed, so the method returns null
            // instead of throwing.
            url = json.getString("url");
        } catch (Exception e) {
            
        }
        return url;
    }

    @Override
    public String getServiceDomainName() {
        return "mypict.me";
    }

    @Override
    public String getServiceName() {
        return "MyPict.me";
    }

}
