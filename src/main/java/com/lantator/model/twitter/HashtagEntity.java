/*
 * Holds a hashtag's text plus the start and end offsets kept by TweetEntity, built from a JSON
 * entity object or read back from a Parcel. writeToParcel writes the parent's fields before the
 * text, and the Parcel constructor reads them in that same order, so the two must change together.
 */
package com.lantator.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashtagEntity extends TweetEntity implements Parcelable {

  private String text;

  public static final Parcelable.Creator<HashtagEntity> CREATOR = new Parcelable.Creator<HashtagEntity>() {

    @Override
    public HashtagEntity createFromParcel(Parcel source) {
      
      return new HashtagEntity(source);
    }

    @Override
    public HashtagEntity[] newArray(int size) {
      
      return new HashtagEntity[size];
    }
  };

  protected HashtagEntity(String text, int start, int end) {
    super(start, end);
    this.text = text;
  }

  public HashtagEntity(Parcel source) {
    super(source);
    this.text = source.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(this.text);
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }
  
  /**
   * Reads "text" and the two-element "indices" array: for "indices":[5,12], start is 5 and end is
   * 12. A missing key throws JSONException.
   */
  public static HashtagEntity fromJSON(JSONObject jsonObject) throws JSONException {
    String text = jsonObject.getString("text");

    JSONArray indices = jsonObject.getJSONArray("indices");
    int start = indices.getInt(0);
    int end = indices.getInt(1);

    return new HashtagEntity(text, start, end);
  }
}
