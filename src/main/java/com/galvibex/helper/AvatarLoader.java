/*
 * Shows an avatar in an ImageView. It prefers a cached file in the external data dir named by the
 * hashtag argument, and asks ImageLoader for a fresh copy when that file is missing, empty or
 * stale. The loading drawable is set first and put back on every failure, so the view never keeps
 * whatever image it showed before.
 */
package com.galvibex.helper;

import android.net.Uri;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galvibex.net.NetworkManager;
import com.galvibex.ui.ImageLoader;
import com.lantator.R;

import java.io.File;

public class AvatarLoader {
	public static void loadAvatar(BaseAdapter adapter, ImageView view, String hashtag, String url) {
		NetworkManager networkChecker = NetworkManager.getInstance();
		view.setImageResource(R.drawable.ic_avatar_loading);

        File file = new File(AppPreferences.getExternalDataDir() + hashtag);
        // An empty file counts as missing, so a zero-length download is fetched again instead of
        // shown.
        boolean fileExists = file.exists() && file.length() > 0;
        if (fileExists) {
            try{
                view.setImageURI(Uri.parse(AppPreferences.getExternalDataDir() + file.getName()));
                long lastModified = file.lastModified();
                // Stale means older than 2 h 50 min, i.e. 10,200,000 ms. A file written three
                // hours ago (10,800,000 ms) is refreshed; one written an hour ago is shown as is.
                boolean forceRefresh = lastModified < System.currentTimeMillis()-(2*60*60*1000+50*60*1000);//2h50min
                if (forceRefresh){
                    ImageLoader.loadImage(adapter, view, AppPreferences.getExternalDataDir() + hashtag, url, 72, false, true,
                            networkChecker.isConnected());
                }
            } catch (Exception e) {
                System.gc();
                e.printStackTrace();
                view.setImageResource(R.drawable.ic_avatar_loading);
            } catch (OutOfMemoryError e) {
                System.gc();
                e.printStackTrace();
                view.setImageResource(R.drawable.ic_avatar_loading);
            }
        } else {
            boolean gotAvatar = ImageLoader.loadImage(adapter, view, AppPreferences.getExternalDataDir() + hashtag, url, 72, false, true,
                    networkChecker.isConnected());
            // On a false result from loadImage the loading drawable is set again.
            if (!gotAvatar) {
                view.setImageResource(R.drawable.ic_avatar_loading);
            }
        }
	}


}
