package com.lantator.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the entities of a tweet (hashtag, url, media, mention): the start and end of the entity
 * in the text and a type code (1 marks a mention). Parcels start, end and type, in that order,
 * before the fields of the subclass.
 */
public abstract class TweetEntity implements Parcelable {

    protected int start;
    protected int end;
    protected int type;

    protected TweetEntity() {
    }

    protected TweetEntity(int start, int end) {
        this(start, end, 0);
    }

    protected TweetEntity(int start, int end, int type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }

    protected TweetEntity(Parcel source) {
        start = source.readInt();
        end = source.readInt();
        type = source.readInt();
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(start);
        dest.writeInt(end);
        dest.writeInt(type);
    }
}
