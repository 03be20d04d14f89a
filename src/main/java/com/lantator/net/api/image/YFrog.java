package com.lantator.net.api.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.api.twitter.TwitterException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.Header;

/**
 * Photo upload to yfrog.com (plain login, or OAuth echo on xauth_upload). The reply is XML: <rsp stat="ok"><mediaurl>...</mediaurl></rsp>.
 */
public class YFrog extends PhotoProvider {

    public YFrog(TwitterAccount account, int imageQuality) {
        super(account, imageQuality);
    }

    /**
     * With OAuth echo headers the account's name and password are not sent.
     */
    @Override
    public String uploadPhoto(TwitterAccount account, String photoPath, Activity activity,
            UberSocialPreferences prefs, Handler handler, String message, Header[] header,
            OnPhotoUploadListener listener) throws TwitterException, IOException {
        Map<String, String> vars = header == null ? asMap("username", name, "password", password, "message", message) : asMap("message", message);
        PhotoConnection connection = openPhotoConnection(vars, header == null ? "https://yfrog.com/api/upload" : "https://yfrog.com/api/xauth_upload", null, 0, header);
        Bitmap bitmap = getBitmapToPost(activity, photoPath);
        OutputStream out = bitmap == null ? uploadFile("media", photoPath, connection, handler, activity)
                : uploadBitmap("media", handler, connection, bitmap);
        handler.sendEmptyMessage(90);
        close(out);
        String response = getConnectionResponse(handler);
        handler.sendEmptyMessage(100);
        return parseResponse(response);
    }

    @Override
    public String getServiceDomainName() {
        return "yfrog.com";
    }

    @Override
    public String getServiceName() {
        return "YFrog";
    }
}
