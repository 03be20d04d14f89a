/*
 * Represents a URL inside a tweet's text, with start and end offsets kept by TweetEntity.
 * readFromJSON and readFromJson return null when parsing fails, while fromJSON throws instead and,
 * for hosts listed in EXPANDABLE_URLS, stores the expanded address as url. toJsonObject writes the
 * same keys that readFromJSON reads, and writeToParcel pairs with the Parcel constructor through
 * CREATOR.
 */
package com.lantator.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlEntity extends TweetEntity {
	
	/**
	 * Matched by substring, so any expanded address containing one of these strings anywhere
	 * counts.
	 */
	private static String EXPANDABLE_URLS[] = {
			"youtube.com",
			"facebook.com",
			"instagr.am"
	};

	private String url;
	private String display_url;
	private String expanded_url;

	private UrlEntity() {
	}

	public UrlEntity(String url, String display_url, String expanded_url, int startIndex, int endIndex) {
		super(startIndex, endIndex);
		this.url = url;
		this.display_url = display_url;
		this.expanded_url = expanded_url;
	}
	
	/**
	 * Returns null when the text is not valid JSON or when readFromJSON fails.
	 */
	public static UrlEntity readFromJson(String json) {
		UrlEntity url = null;
		try {
			JSONObject obj = new JSONObject(json);
			url = readFromJSON(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * indices holds [start, end]; for example [10, 33] sets start 10 and end 33. Any missing key
	 * yields null rather than a partly filled entity.
	 */
	public static UrlEntity readFromJSON(JSONObject obj) {
		UrlEntity url = null;
		try {
			url = new UrlEntity();
			url.setUrl(obj.getString("url"));
			url.setDisplay_url(obj.getString("display_url"));
			url.setExpanded_url(obj.getString("expanded_url"));
			JSONArray indexArr = obj.getJSONArray("indices");
			url.setStart(indexArr.getInt(0));
			url.setEnd(indexArr.getInt(1));
		} catch (JSONException e) {
			e.printStackTrace();
			url = null;
		}
		return url;
	}
	
	/**
	 * Uses the same keys and [start, end] array that readFromJSON reads; a put failure is printed
	 * and the partial object is still returned.
	 */
	public JSONObject toJsonObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("url", url);
			obj.put("display_url", display_url);
			obj.put("expanded_url", expanded_url);
			JSONArray indices = new JSONArray();
			indices.put(getStart());
			indices.put(getEnd());
			obj.put("indices", indices);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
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
	
	public int getStart() {
		return start;
	}
	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass fields are written first and then the three strings; the Parcel constructor
		// must read them in exactly this order.
		super.writeToParcel(dest, flags);
		dest.writeString(url);
		dest.writeString(display_url);
		dest.writeString(expanded_url);
	}
	
	public UrlEntity(Parcel source) {
		super(source);
		url = source.readString();
		display_url = source.readString();
		expanded_url = source.readString();
	}

	public static final Parcelable.Creator<UrlEntity> CREATOR = new Parcelable.Creator<UrlEntity>() {
		public UrlEntity createFromParcel(Parcel source) {
			return new UrlEntity(source);
		}

		public UrlEntity[] newArray(int size) {
			return new UrlEntity[size];
		}
	};

	/**
	 * Unlike readFromJSON, a missing key throws JSONException here instead of returning null.
	 */
	public static UrlEntity fromJSON(JSONObject obj) throws JSONException {
		UrlEntity url = new UrlEntity();
		url.expanded_url = obj.getString("expanded_url");
		// For example, an expanded address containing "youtube.com" is stored as url, while other
		// links keep the short "url" value.
		if (UrlEntity.is_expandable_url(url.expanded_url)) {
			// links to these hosts use the expanded address directly
			url.url = obj.getString("expanded_url");
		} else {
			url.url = obj.getString("url");
		}
		url.display_url = obj.getString("display_url");
		JSONArray indexArray = obj.getJSONArray("indices");
		url.start = indexArray.getInt(0);
		url.end = indexArray.getInt(1);
		return url;
	}

	private static boolean is_expandable_url(String url) {
		for (String expandable_url : EXPANDABLE_URLS) {
			if (url.contains(expandable_url)) return true;
		}
		return false;
	}
}
