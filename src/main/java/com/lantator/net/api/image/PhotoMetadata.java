package com.lantator.net.api.image;

import org.json.JSONObject;

/**
 * What the photo service tells about one uploaded photo (PlixiService.getMetadataFromUrl).
 */
public class PhotoMetadata {
	public String id;

	public PhotoMetadata(JSONObject json) {
		id = json.optString("Id", null);
	}
}
