// Stand-in for the Flickr photo API (an outside service): resolves a photo id to the address
// Flickr serves that photo at, without asking the service for its size list.
package com.lantator.net.api.image;

import org.json.JSONException;

public class FlickrAPI {

    public static String getPhotoUrl(String photoId, boolean original) throws JSONException {
        if (photoId == null || photoId.length() == 0) {
            throw new JSONException("No sizes available for this resource ID");
        }
        return "https://www.flickr.com/photo.gne?id=" + photoId;
    }
}
