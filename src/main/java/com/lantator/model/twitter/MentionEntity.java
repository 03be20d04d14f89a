/*
 * Models an @-mention inside a tweet as a character span plus the mentioned account's screen name,
 * display name and numeric id. Instances come from fromJSON, from the field constructor, or from a
 * Parcel through CREATOR. writeToParcel writes the parent's fields first and then screen name,
 * name and id, and the Parcel constructor reads them back in that same order, so the two must
 * change together.
 */
package com.lantator.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mention entitity for tweet
 *
 */
public class MentionEntity extends TweetEntity implements Parcelable {

    public static final Parcelable.Creator<MentionEntity> CREATOR = new Parcelable.Creator<MentionEntity>() {

        @Override
        public MentionEntity createFromParcel(Parcel source) {
            return new MentionEntity(source);
        }

        @Override
        public MentionEntity[] newArray(int size) {
            return new MentionEntity[size];
        }
    };
    private String screenName;
    private String name;
    private Long id;

    public MentionEntity(String screenName, String name, int start, int end, long id) {
        // Passes 1 as the entity type code to TweetEntity.
        super(start, end, 1);
        this.screenName = screenName;
        this.name = name;
        this.id = id;
    }

    public MentionEntity(Parcel parcel) {
        super(parcel);
        screenName = parcel.readString();
        name = parcel.readString();
        id = parcel.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(screenName);
        dest.writeString(name);
        // id must be non-null when parceling, since writeLong unboxes the Long.
        dest.writeLong(id);
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public static MentionEntity fromJSON(JSONObject mentionObject)
            throws JSONException {
        String name = mentionObject.getString("name");
        String screenName = mentionObject.getString("screen_name");
        JSONArray indices = mentionObject.getJSONArray("indices");
        // indices holds the span as [start, end], so [0, 9] gives start 0 and end 9; a missing key
        // or element throws JSONException to the caller.
        int start = indices.getInt(0);
        int end = indices.getInt(1);
        long id = mentionObject.getLong("id");
        return new MentionEntity(screenName, name, start, end, id);
    }
}
