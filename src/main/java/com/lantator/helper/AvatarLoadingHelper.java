package com.lantator.helper;

import android.net.Uri;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lantator.R;
import com.lantator.net.NetworkManager;
import com.lantator.ui.ImageCache;

import java.io.File;

public class AvatarLoadingHelper {

	private static final String TAG = "AvatarLoadingHelper";

	public static void loadProfileImage(BaseAdapter adapter,
			ImageView imageView, String imageHash, String imageUrl) {
		// Imageview initially gets the loading placeholder to prevent incorrect images from displaying when scrolling

		NetworkManager networkManager = NetworkManager.getInstance();

		imageView.setImageResource(R.drawable.ic_avatar_loading);
		
		File f = new File(UberSocialPreferences.getImageCachePath() + imageHash);
		// A cache file of zero length is treated as missing.
		if (f.exists() && f.length() > 0) {
			
			try {

				
				imageView.setImageURI(Uri.parse(UberSocialPreferences.getImageCachePath() + f.getName()));
				// if the image is too old, start an avatar refresh async task.
				if (f.lastModified() < System.currentTimeMillis() - 10200000) {
					// 10200000 ms is 170 minutes. The cached image stays on screen while the
					// refresh runs.
					ImageCache.getImage(adapter, imageView, UberSocialPreferences.getImageCachePath()
							+ imageHash, imageUrl, 72, false, true,
							networkManager.isNetworkAvailable());
				}

			} catch (Exception bf) {
				System.gc();
				bf.printStackTrace();
				imageView.setImageResource(R.drawable.ic_avatar_loading);
			} catch (OutOfMemoryError e) {
				// Reached for OutOfMemoryError, which the Exception catch above does not cover.
				// Both paths fall back to the placeholder.
				System.gc();
				e.printStackTrace();
				imageView.setImageResource(R.drawable.ic_avatar_loading);
			}
		} else { // We don't have the file, so start an avatar task
			if(!ImageCache.getImage(adapter, imageView, UberSocialPreferences.getImageCachePath()
					+ imageHash, imageUrl, 72, false, true, networkManager.isNetworkAvailable())) {
				imageView.setImageResource(R.drawable.ic_avatar_loading);
			}
		}
		

	}

}
