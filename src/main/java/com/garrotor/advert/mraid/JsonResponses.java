/*
 * Builds the JSON strings that answer the ad's web content: size, visibility, location, scroll
 * state, device volume, styling and a shared success/error/result envelope. Each builder fills an
 * org.json JSONObject and returns its toString(). Most builders turn a failure into the errorJson
 * envelope. The exceptions are sizeJson and visibilityJson, which return null, and
 * scrollStateJson, which returns an empty string. The small envelope methods and every errorJson
 * fallback end in buildResponse, and no state is kept between calls.
 */
package com.garrotor.advert.mraid;

import android.graphics.Point;
import android.location.Location;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Size;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponses {
    /**
     * Gives an object with width and height taken from the Size, e.g. a 320x50 size gives width
     * 320 and height 50. A null size or a failed put yields null rather than an error object, so
     * callers must be ready for null.
     */
    static String sizeJson(Size size) {
        String result = null;

        if (size != null) {
            JSONObject sizeObject = new JSONObject();
            try {
                sizeObject.put("width", size.getWidth());
                sizeObject.put("height", size.getHeight());
            } catch (JSONException e) {
                return result;
            }
            result = sizeObject.toString();
        }

        return result;
    }

    /**
     * Maps the flag to one state field, "visible" for true and "hidden" for false; null comes back
     * only if the put throws.
     */
    static String visibilityJson(boolean isVisible) {
        JSONObject visibilityObject = new JSONObject();
        String result = null;
        try {
            visibilityObject.put("state", isVisible ? "visible" : "hidden");
        } catch (JSONException e) {
            return result;
        }
        result = visibilityObject.toString();
        return result;
    }


    /**
     * The success reply carries latitude, longitude, accuracy and the request's locationOverridden
     * flag. A missing request or location gives the "No location available" error envelope
     * instead.
     */
    public static String locationJson(AdRequest adRequest) {
        String result = null;
        if (adRequest == null || adRequest.getLocation() == null) {
            result = errorJson("No location available");
        }  else {
            JSONObject resultObject = new JSONObject();
            try {
                Location location = adRequest.getLocation();
                resultObject.put("success", true);
                resultObject.put("latitude", location.getLatitude());
                resultObject.put("longitude", location.getLongitude());
                // Accuracy is a float, so it is formatted with %f (six decimals, English locale so
                // the separator is a dot that parseDouble accepts) and parsed back, e.g. 12.3f
                // becomes "12.300000" and then 12.3 instead of the widened 12.300000190734863.
                double accuracy = Double.parseDouble(String.format(Locale.ENGLISH,"%f", location.getAccuracy()));
                resultObject.put("accuracy", accuracy);
                resultObject.put("overridden", adRequest.locationOverridden);
            } catch (JSONException | NullPointerException e) {
                return errorJson(e.getMessage());
            }

            result = resultObject.toString();

        }
        return result;
    }

    /**
     * Nests three objects under scrollView: frame (scroll position plus client size), contentSize
     * (scroll size) and offset (exposure position). scrollPosition, clientSize, scrollSize and
     * exposurePosition are read directly and must be non-null; only adPosition and adSize may be
     * null.
     */
    static String scrollStateJson(Point scrollPosition, Size clientSize, Size scrollSize, Point exposurePosition, Point adPosition, Size adSize, boolean isVisible) {
        JSONObject attachContainer = new JSONObject();

        try{
            JSONObject innerContainer = new JSONObject();
            JSONObject firstChildContainer = new JSONObject();
            firstChildContainer.put("x",scrollPosition.x);
            firstChildContainer.put("y",scrollPosition.y);
            firstChildContainer.put("width", clientSize.getWidth());
            firstChildContainer.put("height", clientSize.getHeight());
            innerContainer.put("frame",firstChildContainer);
            JSONObject secondChildContainer = new JSONObject();
            secondChildContainer.put("width",scrollSize.getWidth());
            secondChildContainer.put("height",scrollSize.getHeight());
            innerContainer.put("contentSize",secondChildContainer);
            JSONObject thirdChildContainer = new JSONObject();
            thirdChildContainer.put("x",exposurePosition.x);
            thirdChildContainer.put("y",exposurePosition.y);
            innerContainer.put("offset",thirdChildContainer);
            innerContainer.put("contentSize",secondChildContainer);

            JSONObject adviewContainer = new JSONObject();
            JSONObject frameContainer = new JSONObject();
            // When visible, an adView frame is always sent, with the ad's position and size or all
            // zeros if either of them is missing.
            if(isVisible){
                if(adPosition != null && adSize != null){
                    frameContainer.put("x",adPosition.x);
                    frameContainer.put("y",adPosition.y);
                    frameContainer.put("width",adSize.getWidth());
                    frameContainer.put("height",adSize.getHeight());
                }else{
                    frameContainer.put("x",0);
                    frameContainer.put("y",0);
                    frameContainer.put("width",0);
                    frameContainer.put("height",0);
                }
                adviewContainer.put("frame",frameContainer);
                attachContainer.put("adView", adviewContainer);
            }else if(adPosition == null && adSize == null){
                frameContainer.put("x",0);
                frameContainer.put("y",0);
                frameContainer.put("width",0);
                frameContainer.put("height",0);
                adviewContainer.put("frame",frameContainer);
                attachContainer.put("adView", adviewContainer);
            }

            attachContainer.put("scrollView", innerContainer);
        }catch(JSONException e){
            e.printStackTrace();
            // On a JSON failure the caller gets an empty string, not an error envelope.
            return "";
        }
        return(attachContainer.toString());
    }


    static String deviceAttributesJson(float volume) {
        String result = null;

        JSONObject deviceAttributes = new JSONObject();
        try {
            deviceAttributes.put("success", true);
            JSONObject attributesObject = new JSONObject();
            // Volume is rounded to two decimals through an English-locale string, e.g. 0.666f
            // becomes "0.67" and then 0.67. It is placed under deviceAttributes.volume next to
            // success true.
            double volumeDouble = Double.parseDouble(String.format(Locale.ENGLISH,"%.2f", volume));
            attributesObject.put("volume", volumeDouble);
            deviceAttributes.put("deviceAttributes", attributesObject);
        } catch (JSONException | NumberFormatException e) {
            return errorJson(e.getMessage());
        }

        result = deviceAttributes.toString();
        return result;
    }

    static String volumeJson(float volume) {
        JSONObject volumeObject = new JSONObject();
        try {
            // Uses the same two-decimal rounding as deviceAttributesJson, but returns a bare
            // volume object without a success flag.
            double volumeDouble = Double.parseDouble(String.format(Locale.ENGLISH,"%.2f", volume));
            volumeObject.put("volume", volumeDouble);
        } catch (JSONException | NumberFormatException e) {
            return errorJson(e.getMessage());
        }
        return volumeObject.toString();

    }
    /**
     * Wraps the caller's style object under the styling key together with success true.
     */
    static String stylingJson(JSONObject styleJson) {
        String result = null;

        JSONObject styling = new JSONObject();
        try {
            styling.put("success", true);
            styling.put("styling", styleJson);
        } catch (JSONException | NumberFormatException e) {
            return errorJson(e.getMessage());
        }

        result = styling.toString();
        return result;
    }

    static String successJson() {
        return buildResponse(true, null, null);
    }

    /**
     * Reports success and carries the given boolean as result.
     */
    static String resultJson(boolean result) {
        return buildResponse(true, null, result);
    }

    /**
     * Reports failure with the message but still carries the boolean result.
     */
    static String boolResultJson(String errorMessage, boolean result) {
        return buildResponse(false, errorMessage, result);
    }

    static String errorJson(String error) {
        return buildResponse(false, error, null);
    }

    /**
     * success is always written; error and result are added only when non-null, so successJson
     * yields just a success true object. If building fails, a hand-built string reports success
     * false with the exception message.
     */
    private static String buildResponse(boolean success, String error, Boolean result) {
        JSONObject successObject = new JSONObject();
        String json = null;
        try {
            successObject.put("success", success);

            if (error != null) {
                successObject.put("error", error);
            }

            if (result != null) {
                successObject.put("result", result);
            }
            json = successObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            json = "{\"success\": " + false + ", \"error\":\"" + e.getMessage() + "\"}";
        }
        return json;
    }
}
