/*
 * Replaces links inside a text with short links from a chosen service. createRequest bundles an
 * activity, a text field, the service name and a callback; ShortenTask reads the field in the
 * background and runs shortenText. shortenText splits on spaces and passes each http or https word
 * to shortenWith, which picks a service by name. onPostExecute writes the trimmed result back to
 * the field and calls the callback, or shows an error. containsUrl predicts whether shortening
 * would make the text shorter.
 */
package com.galvibex.net.service;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.galvibex.helper.SafeUiHelper;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LogHelper;
import com.solronex.net.HttpTransport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlShortener {
    private static String logTag = "ShortenLinks";

    public static ShortenRequest createRequest(Activity activity, String url, EditText textField, ShortenCallback callback) {
        ShortenRequest request = new ShortenRequest();
        // Despite its name, url holds the shortening method name, which doInBackground passes to
        // shortenText as shortifyMethod.
        request.url = url;
        request.activity = activity;
        request.textField = textField;
        request.callback = callback;
        return request;
    }

    public static class ShortenTask extends AsyncTask<ShortenRequest, Integer, ShortenRequest> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ShortenRequest doInBackground(ShortenRequest... params) {
            ShortenRequest request = params[0];
            request.result = UrlShortener.shortenText(request.activity, request.textField.getText().toString(), request.url);
            return request;
        }

        @Override
        protected void onPostExecute(ShortenRequest request) {
            if (request.result != null) {
                // Trimmed because shortenText puts a space before every word, including the first.
                request.textField.setText(request.result.trim());
                if (request.callback != null) request.callback.onShortened(request);
            } else {
                SafeUiHelper.showError(request.activity, 1);
            }
        }
    }

    public static abstract class ShortenCallback {
        public abstract void onShortened(ShortenRequest request);
    }

    public static class ShortenRequest {
        EditText textField;
        String url;
        Activity activity;
        String result;
        ShortenCallback callback;
    }

    // ============================================================================================
    public static String shortenText(Context context, String text, String shortifyMethod) {
        String[] separatedString = text.split(" ");
        String final_string = "";
        for (int i = 0; i < separatedString.length; i++) {
            if (separatedString[i].startsWith("http://") || separatedString[i].startsWith("Http://") || separatedString[i].startsWith("https://")) {
                final_string += " " + UrlShortener.shortenWith(context, separatedString[i], shortifyMethod);
            } else {
                final_string += " " + separatedString[i];
            }
            LogHelper.logInfo("TwitterApiPlus", "Shortify Text: " + final_string);
        }

        return final_string;

    }

    // ============================================================================================
    public static String shortenBitly(String url) {
        // Links that already start with the bit.ly host are returned as they are.
        if (!url.startsWith("http://bit.ly")) {
            // A doubled scheme is collapsed before encoding; the one-argument encode uses the
            // platform default charset.
            String longUrl = URLEncoder.encode(url.replace("http://http://", "http://"));

            longUrl = longUrl.replace("http://maps.google.com", "http://maps.google.com/");

            LogHelper.logInfo(logTag, "longUrl: " + longUrl);
            String result = HttpTransport.get("http://api.bitly.com/v3/shorten?longUrl=" + longUrl
                    + "&login=example_user&apiKey=YOUR_BITLY_API_KEY", null, null);
            LogHelper.logInfo("Shortified URL", "Shortified URL -" + result + "-");
            try {
                // The short link is read from data.url; on a JSON error the input url is returned.
                url = (String) new JSONObject(result).getJSONObject("data").get("url");
            } catch (JSONException e) {
                LogHelper.logInfo("Bit.Ly Service", "Shortening failed: " + e.toString());
            }
        }

        return url;
    }

    // ============================================================================================
    public static String shortenTinyUrl(String url) throws UnsupportedEncodingException {
        // The response body is returned as the short link without parsing.
        url = URLEncoder.encode(url.replace("http://http://", "http://"), "UTF-8");
        String result = HttpTransport.get("http://tinyurl.com/api-create.php?url=" + url, null, null);
        LogHelper.logInfo("Shortified URL", "Shortified URL -" + result + "-");

        return result;

    }

    // ============================================================================================
    public static String shortenGoogl(String url) throws UnsupportedEncodingException {
        // Sends {"longUrl": url} as a JSON POST and takes the response's "id" field; on a JSON
        // error the input url is returned.
        JSONObject json = new JSONObject();
        try {
            json.put("longUrl", url);
            String result = HttpTransport.postBody("https://www.googleapis.com/urlshortener/v1/url?key=YOUR_GOOGLE_API_KEY", json.toString(),
                    HttpTransport.toMap("Content-Type", "application/json"), null);
            LogHelper.logInfo("Shortified URL", "Goo.gl response -" + result + "-");
            JSONObject wrapper = new JSONObject(result);
            url = wrapper.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return url;
    }

    // ============================================================================================
    public static String shortenWith(Context context, String url, String shortifyMethod) {

        String shortifiedUrl = url;
        try {
            LogHelper.logInfo("TwitterApiPlus", "Shortify with: " + shortifyMethod + " url: " + url);

            // "disabled" keeps the link, and any unknown method name falls back to bit.ly;
            // exceptions from any service leave the original url as the result.
            if (shortifyMethod.equals("tinyurl.com")) {
                shortifiedUrl = shortenTinyUrl(url);
            } else if (shortifyMethod.equals("bit.ly")) {
                shortifiedUrl = shortenBitly(url);
            } else if (shortifyMethod.equals("goo.gl")) {
                shortifiedUrl = shortenGoogl(url);
            } else if (shortifyMethod.equals("disabled")) {
                shortifiedUrl = url;
            } else { // use as default
                shortifiedUrl = shortenBitly(url);
            }

        } catch (Exception e) {
        }

        return shortifiedUrl;
    }


    // ============================================================================================
    public static boolean containsUrl(String inputString) {
        // Each word becomes " " plus itself, so a text with no links grows by one character and is
        // never reported.
        boolean returnValue = false;
        int inputLength = inputString.length();

        StringBuffer replaceString = new StringBuffer();


        String[] separatedInputString = inputString.split(" ");

        for (int i = 0; i < separatedInputString.length; i++) {

            if (separatedInputString[i].startsWith("http://") || separatedInputString[i].startsWith("Http://") || separatedInputString[i].startsWith("https://")) {
                // The placeholder is 30 characters, the length of a short link, so only links
                // longer than that shorten the text.
                replaceString.append(" " + "http://bit.ly/AAAAAAAAAAAAAAAA");
            } else {
                replaceString.append(" " + separatedInputString[i]);
            }
        }

        // the text got shorter, so it contains links longer than a short link
        if (replaceString.toString().length() < inputLength) {
            returnValue = true;
        }
        return returnValue;
    }


}
