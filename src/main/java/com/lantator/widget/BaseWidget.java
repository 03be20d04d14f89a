package com.lantator.widget;

import android.appwidget.AppWidgetProvider;
import android.widget.RemoteViews;

import com.lantator.helper.UCLogger;
import com.lantator.helper.util.SimpleMD5;
import com.lantator.ui.ImageCache;

public class BaseWidget extends AppWidgetProvider 
{
	//Log
	private static final String TAG = "BaseWidget";

	/**
	 * Example: "bob", url ending ".png" gives "bob_" + MD5 of the id + ".png". A suffix longer
	 * than four characters, counting the dot, is replaced by ".jpg", as with ".jpeg" or a dot
	 * inside the host name.
	 */
	static String getImageFileName (String username, long user_id, String profileUrl) {
		UCLogger.i(TAG, "get Image Name:"+username+" id:"+user_id+" url:"+profileUrl);
		// The file name is built from the user name and a hash of the user id,
		// followed by the url's extension or ".jpg"
	    String iconFileName = profileUrl.substring(profileUrl.lastIndexOf('.'));
	    //if profileUrl doesn't contain extension
	    if(iconFileName.length() > 4){
	    	iconFileName = username + "_" + SimpleMD5.MD5(String.valueOf(user_id)) + ".jpg";
	    }
	    else{
	    	iconFileName = username + "_" + SimpleMD5.MD5(String.valueOf(user_id)) +
	    					profileUrl.substring(profileUrl.lastIndexOf('.'));
	    }

		return iconFileName;
	}

	/**
	 * The user id hash keeps the icon file apart for users whose names match.
	 */
	static void assignRemoteImageToIcon (RemoteViews views, int imageViewId, String username, long user_id, String profileUrl) {
		
		String iconFileName = getImageFileName(username, user_id, profileUrl);
    	ImageCache.assignRemoteImageToIcon(iconFileName, profileUrl, views, imageViewId, 0, true);		
	}
}
