/*
 * Models a link span in a tweet with its short, display and expanded URLs, using entity type code
 * 2. Two parsing paths exist: readFromJson and readFromJSON print any JSONException and return
 * null, while fromJSON throws it and, for expanded URLs matching a listed fragment, stores the
 * expanded URL as url. toJsonObject writes the same keys readFromJSON reads, so an entity can be
 * saved as a JSON string and read back.
 */
package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Url entity for tweet
 *
 */
public class UrlEntity extends TweetEntity {
    private String url;
    private String display_url;
    private String expanded_url;
    /**
     * Fragments are checked with String.contains anywhere in the expanded URL, not only against
     * its host part.
     */
    private static String[] EXPANDABLE_URLS = new String[] {"youtube.com", "facebook.com", "instagr.am"};

    public static final Parcelable.Creator<UrlEntity> CREATOR = new Parcelable.Creator<UrlEntity>() {

        @Override
        public UrlEntity createFromParcel(Parcel source) {
            return new UrlEntity(source);
        }

        @Override
        public UrlEntity[] newArray(int size) {
            return new UrlEntity[size];
        }
    };

    /**
     * Used only by the static parsers, which fill the fields and span afterwards; sets type to 2
     * directly to match the public constructor.
     */
    private UrlEntity()
    {
        type = 2;
    }

    public UrlEntity(String url, String displayUrl, String expandedUrl, int start, int end) {
        super(start, end, 2);
        this.url = url;
        this.display_url = displayUrl;
        this.expanded_url = expandedUrl;
    }

    public UrlEntity(Parcel parcel) {
        super(parcel);
        url = parcel.readString();
        display_url = parcel.readString();
        expanded_url = parcel.readString();
    }

    /**
     * Returns null for malformed JSON text as well as for any missing key caught in readFromJSON.
     */
    public static UrlEntity readFromJson(String jsonString) {
        UrlEntity entity = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            entity = readFromJSON(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Any missing key resets the result to null, so callers never get a half-filled entity and
     * must check for null.
     */
    public static UrlEntity readFromJSON(JSONObject jsonObject) {
        UrlEntity entity = null;
        try {
            entity = new UrlEntity();
            entity.url = jsonObject.getString("url");
            entity.display_url = jsonObject.getString("display_url");
            entity.expanded_url = jsonObject.getString("expanded_url");
            final JSONArray indices = jsonObject.getJSONArray("indices");
            entity.start = indices.getInt(0);
            entity.end = indices.getInt(1);
        } catch (JSONException e) {
            e.printStackTrace();
            entity = null;
        }
        return entity;
    }

    /**
     * Writes the keys readFromJSON expects, with indices as [start, end]; a JSONException is only
     * printed and whatever was put so far is returned.
     */
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("url", url);
            object.put("display_url", display_url);
            object.put("expanded_url", expanded_url);
            JSONArray indices = new JSONArray();
            indices.put(start);
            indices.put(end);
            object.put("indices", indices);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    public String toJSONString() {
        return toJsonObject().toString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDisplayUrl() {
        return display_url;
    }

    public void setDisplay_url(String display_url) {
        this.display_url = display_url;
    }

    public String getExpandedUrl() {
        return expanded_url;
    }

    public void setExpanded_url(String expanded_url) {
        this.expanded_url = expanded_url;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public void setStart(int start) {
        this.start = start;
    }

    @Override
    public int getEnd() {
        return end;
    }

    @Override
    public void setEnd(int end) {
        this.end = end;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeString(display_url);
        dest.writeString(expanded_url);
    }

    public static UrlEntity fromJSON(JSONObject urlObject)
            throws JSONException {
        // expanded_url is read first because it decides which key supplies url: an expanded URL
        // containing "instagr.am" makes url the expanded value, any other keeps the short "url"
        // value.
        UrlEntity result = new UrlEntity();
        result.expanded_url = urlObject.getString("expanded_url");

        if(is_expandable_url(result.expanded_url)) {
            result.url = urlObject.getString("expanded_url");
        } else {
            result.url = urlObject.getString("url");
        }
        result.display_url = urlObject.getString("display_url");

        final JSONArray indices = urlObject.getJSONArray("indices");
        result.start = indices.getInt(0);
        result.end = indices.getInt(1);
        return result;
    }

	/**
	 * Returns on the first fragment found; the argument must be non-null, which getString
	 * guarantees in fromJSON.
	 */
	private static boolean is_expandable_url(String expanded_url) 
	{
		
		for(String url: EXPANDABLE_URLS)
		{
			if(expanded_url.contains(url))
			{
				return true;
			}
		}
		return false;
	}

}
