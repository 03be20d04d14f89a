/*
 * Models a video or animated gif attached to a tweet, adding the raw variants JSON, aspect ratio,
 * duration and an optional direct video URL to MediaEntity. getSutableVideoUrl chooses the URL to
 * play from these. It parcels every field itself, parent fields included, starting with a constant
 * 1 that the Parcel constructor reads back into isVideo, so writeToParcel and that constructor
 * must list fields in the same order.
 */
package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoEntity extends MediaEntity {
	/**
	 * Kept as unparsed text and parsed again on each getSutableVideoUrl call.
	 */
	private String variants; // array of objects: URL, Bitrate
	private String aspectRatio;
	private Long duration = 0L;
	/**
	 * When set, getSutableVideoUrl returns it without looking at variants.
	 */
	private String mSutableVideoUrl;

	public String getVariants() {
		return variants;
	}

	public void setVariants(String variants) {
		this.variants = variants;
	}

	public String getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(String aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public VideoEntity(String url, String mediaUrl, String mediaUrlHttps,
					   String displyUrl, String expandedUrl, int type, int start, int end,
					   long duration, long id, String sizes, String aspectRatio,
					   String variants) {
		super(url, mediaUrl, mediaUrlHttps, displyUrl, expandedUrl, type, start, end, id, sizes);
		this.isVideo = 1;
		this.duration = duration;
		this.aspectRatio = aspectRatio;
		this.variants = variants;
	}	

	/**
	 * For a known direct video: url doubles as the media URL, type is 4, span and id are 0, and
	 * the other parent fields are passed as null.
	 */
	public VideoEntity(String url, String videoUrl) {
		super(url, url, null, null, null, 4 /* type video */, 0 , 0, 0L, null);
		this.isVideo = 1;
		this.mSutableVideoUrl = videoUrl;
	}

	public static VideoEntity fromJSON(JSONObject mediaObject) throws JSONException {

		String mediaUrl = mediaObject.getString("media_url");
		String mediaUrlHttps = mediaObject.getString("media_url_https");
		String displUrl = mediaObject.getString("display_url");
		String expandedUrl = mediaObject.getString("expanded_url");
		String type = mediaObject.getString("type");
		String url = mediaObject.getString("url");
		long id = mediaObject.getLong("id");
		String sizes = mediaObject.getString("sizes");

		// video_info, aspect_ratio and variants are required; only duration_millis is optional,
		// defaulting to 0. Any type string other than "video" becomes type 5.
		JSONObject videoInfo = mediaObject.getJSONObject("video_info");
		String aspect_ration = videoInfo.getString("aspect_ratio");
		String variants = videoInfo.getString("variants");
		long duration = videoInfo.optLong("duration_millis", 0);
		final JSONArray indices = mediaObject.getJSONArray("indices");
		int start = indices.getInt(0);
		int end = indices.getInt(1);

		// 4 is a video, 5 an animated gif
		int videoType = "video".equals(type) ? 4 : 5;

		return new VideoEntity(url, mediaUrl, mediaUrlHttps, displUrl, expandedUrl,
				videoType, start, end, duration, id, sizes, aspect_ration, variants);
	}


	/**
	 * Tries sources in order: the direct URL, then the first variant whose content_type is exactly
	 * "video/mp4", then, when variants is null and type is 5, the entity's url; otherwise returns
	 * an empty string. For variants [{content_type: "application/x-mpegURL"}, {content_type:
	 * "video/mp4", url: U}] it returns U. A bad variants string or a variant reached without
	 * content_type prints the error and yields an empty string.
	 */
	public String getSutableVideoUrl() {
		String outVideo = "";

		if(mSutableVideoUrl != null) {
			outVideo = mSutableVideoUrl;

		} else {
			try {
				if(variants != null) {
					JSONArray variantsArray = new JSONArray(variants);

					for(int i=0; i<variantsArray.length(); i++) {
						JSONObject objectVariant = variantsArray.getJSONObject(i);

						if(objectVariant.getString("content_type").equals("video/mp4")) {
							return objectVariant.getString("url");
						}
					}
				} else {
					if(type == 5) {
						outVideo = url;
					}
				}

			} catch(JSONException e) {
				e.printStackTrace();
			}
		}

		return outVideo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This 1 is read back into isVideo, so a parceled VideoEntity keeps its video flag.
		dest.writeInt(1);
		dest.writeInt(start);
		dest.writeInt(end);
		dest.writeInt(type);
		dest.writeLong(ownerId);
		
		dest.writeString(mediaUrl);
		dest.writeString(mediaUrlHttps);
		dest.writeString(display_url);
		dest.writeString(expanded_url);
		dest.writeString(url);
		dest.writeLong(id);
		dest.writeString(sizes);
		
		dest.writeLong(duration);
		dest.writeString(aspectRatio);
		dest.writeString(variants);
		dest.writeString(mSutableVideoUrl);
	}
	
	protected VideoEntity(Parcel entityParcel) {
		// Every inherited and own field is assigned below in exactly the order writeToParcel wrote
		// it.
		super(null);
		isVideo = entityParcel.readInt();
		start = entityParcel.readInt();
		end = entityParcel.readInt();
		type = entityParcel.readInt();
		ownerId = entityParcel.readLong();
		
		mediaUrl = entityParcel.readString();
		mediaUrlHttps = entityParcel.readString();
		display_url = entityParcel.readString();
		expanded_url = entityParcel.readString();
		url = entityParcel.readString();
		id = entityParcel.readLong();
		sizes = entityParcel.readString();
		
		duration = entityParcel.readLong();
		aspectRatio = entityParcel.readString();
		variants = entityParcel.readString();
		mSutableVideoUrl = entityParcel.readString();
	}

	public static final Parcelable.Creator<VideoEntity> CREATOR = new Parcelable.Creator<VideoEntity>() {
        @Override
        public VideoEntity createFromParcel(Parcel parcel) {
            return new VideoEntity(parcel);
        }

        @Override
        public VideoEntity[] newArray(int size) {
            return new VideoEntity[size];
        }
    };
}
