/*
 * Reads a channel's display styling from a JSON style object. It picks image URLs by a
 * screen-density code, reads a version string, and reads colors that keep their defaults when a
 * key is absent or does not parse. Each color has its own try block, so one bad value leaves the
 * others intact. A second pass fills images that are still null from un-suffixed keys, and the
 * hash getters join the version with an MD5 of an image URL.
 */
package com.lantator.uberchannels.models;

import android.graphics.Color;
import android.text.TextUtils;

import com.lantator.helper.util.SimpleMD5;

import org.json.JSONException;
import org.json.JSONObject;

public class UberChannelTheme {
	
	protected static final String TAG = "UberChannelTheme";

	String avatar;
	String logo;
	String background_image;
	String version;
	/**
	 * Colors are ARGB ints.
	 */
	public int textColor = 0xFFFFFFFF;
	public int linkColor = 0xFF444444;
	public int smallTextColor = 0xFFCCCCCC;
	public boolean useBubbleLayout = true;
	public int bubbleBackgroundColor = 0xAAFFFFFF;
	public int bubbleStrokeColor = 0xFFCCCCCC;


	public UberChannelTheme(JSONObject styleObject, int screen_density) {
		try {
			// For example, density code 2 gives "avatar_48x48". Any code other than 1 or 2 falls
			// to the largest size.
			String avatrKey = createKey("avatar", densityPostfixForAvatars(screen_density));
			// Skips keys whose value is JSON null as well as missing keys.
			if(checkExistance(styleObject, avatrKey))
			avatar = styleObject.getString(avatrKey);
			
			String logoKey = createKey("logo", densityPostfixForLogo(screen_density));
			if(checkExistance(styleObject, logoKey))
			logo = styleObject.getString(logoKey);
			
			String bgImageKey = createKey("background_image", densityPostfixForBackground(screen_density));
			if(checkExistance(styleObject, bgImageKey))
			background_image = styleObject.getString(bgImageKey);
			
			// "version" is required. If it is missing, the JSONException jumps to the outer catch,
			// skipping every color and the nullify calls.
			version = styleObject.getString("version");
			
			
			try {
				if (styleObject.has("text_color")) {
					textColor = Color.parseColor(styleObject.getString("text_color"));
				}
			} catch (Exception ex) {}
			try {
				if (styleObject.has("link_color")) {
				linkColor = Color.parseColor(styleObject.getString("link_color"));
				}
			} catch (Exception ex) {}
			try {
				if (styleObject.has("small_text_color")) {
				smallTextColor = Color.parseColor(styleObject.getString("small_text_color"));
				}
			} catch (Exception ex) {}
			
			try {
				// transparency is given in percent, converted to an alpha value 0..255
				// when no transparency is given, the bubble color is used as it is
				int opacity = styleObject.has("value_transparency") ? Math.round( 
						Float.parseFloat(
								styleObject.getString("value_transparency")) * 2.55f) : -1;
				if (styleObject.has("bubble_background_color")) {
					// Example: transparency 50 gives 50 × 2.55 = 127.5, rounded to 128 = "80", so
					// "#FFFFFF" becomes "#80FFFFFF". Transparency 4 gives 10 = "a", padded to
					// "0a". Above 100 the hex has three digits, parseColor fails, and the default
					// stays.
					String str = 
						("#"+ 
								(opacity >= 0 && opacity < 16 ? "0" : "")
								+ (opacity >= 0 ? Integer.toHexString(opacity) : "")
								+ (styleObject.getString("bubble_background_color").replace("#", ""))
						);
					bubbleBackgroundColor = Color.parseColor(str );
					
				}
			} catch (Exception ex) {}
			try {
			if (styleObject.has("use_bubble_layout")) {
				useBubbleLayout = styleObject.getBoolean("use_bubble_layout");
			}
			} catch (Exception ex) {}
			try {
				if (styleObject.has("bubble_stroke_color")) {
				bubbleStrokeColor = Color.parseColor(styleObject.getString("bubble_stroke_color"));
				}
			} catch (Exception ex) {}
			
			// Empty strings become null, so callers test only for null.
			avatar = nullify(avatar);
			logo = nullify(logo);
			background_image = nullify(background_image);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
	private String createKey(String imageType, String postfix) {
		return String.format("%s_%s", imageType, postfix); 
	}
	
	private boolean checkExistance(JSONObject styleObject, String key) {
		return styleObject.has(key) && !styleObject.isNull(key);
	}
	
	
	/**
	 * Fills images that are still missing from the keys without a density postfix.
	 */
	public void overLoadiPhoneStyling(JSONObject styleObject) {
		
		// Fills only fields still null, from the keys without a size postfix.
		if (background_image == null && styleObject.has("background_image"))
			try {
				background_image = styleObject.getString("background_image");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		if (avatar == null && styleObject.has("avatar"))
			try {
				avatar = styleObject.getString("avatar");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		if (logo == null && styleObject.has("logo"))
			try {
				logo = styleObject.getString("logo");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		// Repeated so that empty fallback values also become null.
		avatar = (nullify(avatar));
		logo = (nullify(logo));
		background_image = (nullify(background_image));
	}

	
	public String getBackgroundImageHash() {
		// Requires version to be set. If construction failed before reading it, version is null
		// and StringBuffer throws.
		return (new StringBuffer(version)).append("_bckgr_").append(SimpleMD5.MD5(background_image)).toString();
	}
	
	public String getBackgroundImage() {
		return background_image;
	}
	
	public String getLogoHash() {
		return (new StringBuffer(version)).append("_logo_").append(SimpleMD5.MD5(logo)).toString();
	}
	
	public String getLogo() {
		return logo;
	}
	
	
	/**
	 * Code 1 selects the smallest size, 2 the middle, and any other value the largest.
	 */
	private static String densityPostfixForAvatars(int m) {
		switch (m) {
		case 1:
			return "36x36";
		case 2:
			return "48x48";
		default:
			return "72x72";
		}
	}

	private static String densityPostfixForLogo(int m) {
		switch (m) {
		case 1:
			return "240x48";
		case 2:
			return "320x48";
		default:
			return "480x48";
		}
	}

	private static String densityPostfixForBackground(int m) {
		switch (m) {
		case 1:
			return "240x320";
		case 2:
			return "320x480";
		default:
			return "480x854";
		}
	}
	
	/**
	 * Returns null for both null and "".
	 */
	public static String nullify(String s) {
		return (TextUtils.isEmpty(s) ? null : s);
	}

}
