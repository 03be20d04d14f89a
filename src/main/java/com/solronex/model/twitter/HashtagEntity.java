/*
 * Models a hashtag span in a tweet: its text plus start and end offsets, parcelable through
 * CREATOR with the parent's fields written before the text.
 */
package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashtagEntity extends TweetEntity implements Parcelable {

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

    private String text;

    public HashtagEntity(String text, int start, int end) {
        // Hashtags use entity type code 0.
        super(start, end, 0);
        this.text = text;
    }

    public HashtagEntity(Parcel parcel) {
        super(parcel);
        // Must come after super(parcel) to match the order writeToParcel writes.
        text = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public static HashtagEntity fromJSON(JSONObject hashtagObject)
            throws JSONException {
        // text and indices are required and throw JSONException when absent; indices [10, 17]
        // gives start 10 and end 17.
        String text = hashtagObject.getString("text");
        JSONArray indices = hashtagObject.getJSONArray("indices");
        int start = indices.getInt(0);
        int end = indices.getInt(1);
        return new HashtagEntity(text, start, end);
    }
}
