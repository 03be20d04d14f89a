/*
 * Downloads one image URL into the ImageFileCache directory, under a file name from
 * ImageFileCache.toCacheKey, and reports the local path or a failure to a DownloadListener. The
 * input is stripped of a fixed character sequence and given an http scheme if it has none. Only
 * then is the directory created and the connection opened. A 301, 302 or 303 answer is followed by
 * hand once; any other non-200 result, an empty input or an exception ends with onFailed(-1, 0).
 * Success reports the file's absolute path together with the normalized request URL.
 */
package com.galvibex.net.async;

import android.text.TextUtils;

import com.galvibex.net.ImageFileCache;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LogHelper;
import com.solronex.net.HttpRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ImageDownloadTask extends AsyncTask<String, Void, Void> {

    private String url;
    private DownloadListener listener;

    public ImageDownloadTask(DownloadListener listener){
      this.listener = listener;
    }
    
    @Override
    protected Void doInBackground(String... arg) {
        // Only the first argument is used; any others are ignored.
        String uri = arg[0];
        
        if(TextUtils.isEmpty(uri)){
          listener.onFailed(-1,0);
          return null;
        }

        LogHelper.logDebug("ImageDownloadTask", "Start loading "+uri);
        
        // String.replace removes each occurrence of that exact character sequence as a whole, not
        // its single characters.
        this.url = uri.replace("\"[]", "");
        
        if(!this.url.startsWith("http://") && !this.url.startsWith("https://")) {
            LogHelper.logWarning("ImageDownloadTask", "Adding http:// to uri");
            this.url = "http://" + this.url;
        }
        
        // make sure directory exists
        new File(ImageFileCache.getCacheDirectory()).mkdirs();

        
        // prepare file
        File file = new File(ImageFileCache.getCacheDirectory() + ImageFileCache.toCacheKey(this.url));

          // Download to cache
          int code = 0;
          HttpURLConnection conn = null;
          try {
                HttpRequestBuilder requestBuilder = new HttpRequestBuilder(url);
                requestBuilder.setRequestMethod("GET");
                
                conn = requestBuilder.openConnection();

                conn.setInstanceFollowRedirects(true); // normally true by default, but set anyway just in case
                conn.connect();
                code = conn.getResponseCode();
                
                // normally, 3xx is redirect
                if(code != HttpURLConnection.HTTP_OK) {
                    // HttpURLConnection does not follow a redirect that switches between http and
                    // https by itself. Such a redirect is retried here exactly once. If the second
                    // answer is again a redirect, code stays non-200 and the download fails.
                    if (code == HttpURLConnection.HTTP_MOVED_TEMP
                            || code == HttpURLConnection.HTTP_MOVED_PERM
                            || code == HttpURLConnection.HTTP_SEE_OTHER) {
                        // get redirect url from "location" header field
                        String newUrl = conn.getHeaderField("Location");
                        // The first connection is closed before reopening, because the finally
                        // block only disconnects whichever connection conn holds last.
                        conn.disconnect();

                        // open the new connection again
                        requestBuilder = new HttpRequestBuilder(newUrl);
                        requestBuilder.setRequestMethod("GET");
                        
                        conn = requestBuilder.openConnection();

                        
                        conn.setInstanceFollowRedirects(true);
                        conn.connect();
                        code = conn.getResponseCode();
                    }
                }
                
                // createNewFile does nothing if the file exists, and FileOutputStream truncates
                // it, so an earlier copy is overwritten.
                if(code == HttpURLConnection.HTTP_OK) {
                    file.createNewFile();
                    FileOutputStream ostream = new FileOutputStream(file);
                    try {
                        InputStream is = conn.getInputStream();
                        try {
                            byte[] buf = new byte[1024];
                            int r;
                            // Copies in 1 KB chunks until read returns 0 or -1.
                            while ((r = is.read(buf)) > 0) {
                                ostream.write(buf, 0, r);
                            }
                            ostream.flush();
                        } finally {
                            is.close();
                        }
                    } finally {
                        ostream.close();
                    }
                } else {
                    // Any final status other than 200 is a failure; this branch creates no file.
                    listener.onFailed(-1,0);
                    LogHelper.logDebug("ImageDownloadTask", "Failed to download, code "+conn.getResponseCode());
                    return null;
                }
          } catch ( Exception e) {
              // code is 200 only once the write stage was reached, so a partly written file is
              // deleted. Earlier failures leave any existing file alone.
              if (code == HttpURLConnection.HTTP_OK) file.delete();
              // This callback and the success callback below run while holding the listener's
              // monitor, so a listener shared by several tasks gets them one at a time.
              if( listener!= null ) synchronized(listener) {
                listener.onFailed(-1,0);
              }
              return null;
          } finally {
              // Runs on every exit, including the early return for a non-200 status.
              if(conn != null) conn.disconnect();
          }

        
        if(listener != null) synchronized(listener){
          // Reports the normalized request URL, not a redirect target.
          listener.onDownloaded(file.getAbsolutePath(), url);
        }

        return null;
    }
    
    public interface DownloadListener {
        void onDownloaded(String fileName, String url);
        void onFailed(long reason, int errorCode);
    }
}
