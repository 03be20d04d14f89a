package com.lantator.net.legacytasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.EditText;

import com.lantator.helper.UCLogger;
import com.lantator.net.HttpTransport;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Replaces the links in a tweet with short links from bit.ly (the user's login and API key),
 * tinyurl.com or goo.gl, chosen by the url service setting.
 */
public class ShortenLinks {
    private static final String TAG = "ShortenLinks";

    public interface OnShortenLinksCompleteListener {
        void complete(ShortenTweetParams task);
    }

    public static class ShortenTweetParams {
        Activity activity;
        String urlService;
        EditText textMessage;
        String text;
        String bitlyUser;
        String bitlyApiKey;
        String result;
        OnShortenLinksCompleteListener listener;
    }

    /**
     * The text is taken now; the task shortens it off the main thread and puts it back.
     */
    public static ShortenTweetParams getInstance(Activity activity, String urlService, EditText textMessage, String bitlyUser, String bitlyApiKey,
            OnShortenLinksCompleteListener listener) {
        ShortenTweetParams params = new ShortenTweetParams();
        params.activity = activity;
        params.urlService = urlService;
        params.textMessage = textMessage;
        params.text = textMessage.getText().toString();
        params.bitlyUser = bitlyUser;
        params.bitlyApiKey = bitlyApiKey;
        params.listener = listener;
        return params;
    }

    public static class ShortenLinksTask extends AsyncTask<ShortenTweetParams, Integer, ShortenTweetParams> {

        @Override
        protected ShortenTweetParams doInBackground(ShortenTweetParams... params) {
            ShortenTweetParams p = params[0];
            StringBuilder sb = new StringBuilder();
            for (String word : p.text.split(" ")) {
                sb.append(' ').append(isLink(word) ? shortenWith(p, word) : word);
            }
            p.result = sb.toString().trim();
            return p;
        }

        @Override
        protected void onPostExecute(ShortenTweetParams p) {
            p.textMessage.setText(p.result);
            if (p.listener != null) {
                p.listener.complete(p);
            }
        }
    }

    private static boolean isLink(String word) {
        return word.startsWith("http://") || word.startsWith("Http://") || word.startsWith("https://");
    }

    /**
     * True when putting a bit.ly-long link in place of every link makes the text shorter.
     */
    public static boolean canShortenLinks(String text) {
        StringBuilder sb = new StringBuilder();
        for (String word : text.split(" ")) {
            sb.append(' ').append(isLink(word) ? "http://bit.ly/AAAAAAAAAAAAAAAA" : word);
        }
        return sb.toString().trim().length() < text.length();
    }

    /**
     * Any failure leaves the link as it is. Unknown services fall back to bit.ly.
     */
    private static String shortenWith(ShortenTweetParams p, String url) {
        try {
            url = url.replace("http://http://", "http://");
            if ("disabled".equals(p.urlService)) {
                return url;
            } else if ("tinyurl.com".equals(p.urlService)) {
                return HttpTransport.httpGetString("http://tinyurl.com/api-create.php?url=" + URLEncoder.encode(url, "UTF-8"), null, null).trim();
            } else if ("goo.gl".equals(p.urlService)) {
                JSONObject json = new JSONObject().put("longUrl", url);
                String result = HttpTransport.httpPostString("https://www.googleapis.com/urlshortener/v1/url", json.toString(),
                        HttpTransport.asMap("Content-Type", "application/json"), null);
                return new JSONObject(result).getString("id");
            } else if (!url.startsWith("http://bit.ly")) {
                String result = HttpTransport.httpGetString("http://api.bitly.com/v3/shorten?format=json&longUrl=" + URLEncoder.encode(url, "UTF-8")
                        + "&login=" + URLEncoder.encode(p.bitlyUser, "UTF-8") + "&apiKey=" + URLEncoder.encode(p.bitlyApiKey, "UTF-8"), null, null);
                return new JSONObject(result).getJSONObject("data").getString("url");
            }
        } catch (Exception e) {
            UCLogger.i(TAG, "Shortening failed: " + e.toString());
        }
        return url;
    }

    /**
     * Asks bit.ly whether the login and API key are valid. The settings screen calls this on the
     * main thread, so the request runs on its own thread and is waited for.
     */
    public static boolean verfiyBitlyLogin(final String user, final String apiKey) {
        final boolean[] valid = new boolean[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    String u = URLEncoder.encode(user, "UTF-8");
                    String k = URLEncoder.encode(apiKey, "UTF-8");
                    String result = HttpTransport.httpGetString("http://api.bitly.com/v3/validate?format=json&x_login=" + u + "&x_apiKey=" + k
                            + "&login=" + u + "&apiKey=" + k, null, null);
                    valid[0] = new JSONObject(result).getJSONObject("data").getInt("valid") == 1;
                } catch (Exception e) {
                    UCLogger.i(TAG, "Bit.ly verification failed: " + e.toString());
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
        }
        return valid[0];
    }
}
