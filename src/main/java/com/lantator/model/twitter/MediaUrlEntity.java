/*
 * Holds one media entry of a tweet: five URL and type strings plus the start and end offsets from
 * TweetEntity. fromJSON turns a JSON entity object into an instance, while writeToParcel and the
 * Parcel constructor, reached through CREATOR, carry it across a Parcel. Both Parcel paths handle
 * the parent's fields first, then the strings in the fixed order mediaUrl, display_url,
 * expanded_url, type, url. A new field must be added at the same place in both paths.
 */
package com.lantator.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaUrlEntity extends TweetEntity {

  private String mediaUrl;
  private String display_url;
  private String expanded_url;
  private String type;
  private String url;

  private MediaUrlEntity() {
    super();
  }

  /**
   * The url argument comes first, ahead of mediaUrl, which differs from the field order; fromJSON
   * passes its arguments in this order.
   */
  public MediaUrlEntity(String url, String mediaUrl, String display_url, String expanded_url,
      String type, int start, int end) {
    super(start, end);
    this.mediaUrl = mediaUrl;
    this.display_url = display_url;
    this.expanded_url = expanded_url;
    this.type = type;
    this.url = url;
  }

  public MediaUrlEntity(Parcel source) {
    super(source);
    this.mediaUrl = source.readString();
    this.display_url = source.readString();
    this.expanded_url = source.readString();
    this.type = source.readString();
    this.url = source.readString();
  }

  public String getMediaUrl() {
    return mediaUrl;
  }

  public void setMediaUrl(String mediaUrl) {
    this.mediaUrl = mediaUrl;
  }

  public String getDisplayUrl() {
    return display_url;
  }

  public void setDisplayUrl(String display_url) {
    this.display_url = display_url;
  }

  public String getExpandedUrl() {
    return expanded_url;
  }

  public void setExpandedUrl(String expanded_url) {
    this.expanded_url = expanded_url;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(this.mediaUrl);
    dest.writeString(this.display_url);
    dest.writeString(this.expanded_url);
    dest.writeString(this.type);
    dest.writeString(this.url);
  }

  public static final Parcelable.Creator<MediaUrlEntity> CREATOR =
      new Parcelable.Creator<MediaUrlEntity>() {

        @Override
        public MediaUrlEntity createFromParcel(Parcel source) {

          return new MediaUrlEntity(source);
        }

        @Override
        public MediaUrlEntity[] newArray(int size) {

          return new MediaUrlEntity[size];
        }
      };

  /**
   * Every key is read with getString, so a missing key throws JSONException rather than leaving a
   * field null. Elements [0] and [1] of indices become start and end, so [23,46] gives 23 and 46.
   */
  public static MediaUrlEntity fromJSON(JSONObject jsonObject) throws JSONException {

    String mediaUrl = jsonObject.getString("media_url");
    String display_url = jsonObject.getString("display_url");
    String expanded_url = jsonObject.getString("expanded_url");
    String type = jsonObject.getString("type");
    String url = jsonObject.getString("url");

    JSONArray indices = jsonObject.getJSONArray("indices");
    int start = indices.getInt(0);
    int end = indices.getInt(1);

    return new MediaUrlEntity(url, mediaUrl, display_url, expanded_url, type, start, end);
  }
}
