/*
 * Loads a user's avatar into an ImageView. Constructing UserImageLoaderTask stores the size and
 * resolution settings and immediately starts the inner UserImageLoader for a screen name. The
 * loader resolves the User from RuntimeCache or the Twitter API off the UI thread, then passes the
 * profile image URL to ImageCache on the UI thread. The fields must be assigned before execute,
 * because the inner task reads them.
 */
package com.lantator.net.legacytasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import com.lantator.UberSocialApplication;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.misc.RuntimeCache;
import com.lantator.model.twitter.User;
import com.lantator.ui.ImageCache;

public class UserImageLoaderTask {

	
	private final static String TAG = "UserImageLoaderTask";
	
	Handler mHandler;
	UberSocialApplication application;
	int avatar_image_size;
	boolean use_high_res_avatars;
	
	public UserImageLoaderTask(UberSocialApplication application, Handler mHandler, int avatar_image_size, boolean use_high_res_avatars, ImageView icon, String screenName) {
		this.application = application;
		this.mHandler = mHandler;
		this.avatar_image_size = avatar_image_size;
		this.use_high_res_avatars = use_high_res_avatars;
		new UserImageLoader(icon).execute(screenName);
	}

	public class UserImageLoader extends AsyncTask<String, Void, User> 
	{
	
		ImageView imageToUpdate;
		public UserImageLoader(ImageView imageToUpdate) {
			this.imageToUpdate = imageToUpdate;
		}

		private UserImageLoader() {}
		
		@Override
		protected User doInBackground(String... params) {
			UCLogger.d(TAG, "Executing ImageLoader for " +params[0]);
			
			// The runtime cache is checked first. Only on a miss is the API queried and the result
			// added to the cache, so later lookups of the same name skip the network. An API
			// failure is printed and leaves user null.
			User user = RuntimeCache.getInstance().getUser(params[0]);
			if(user == null) {
				try {
					user = application.getCachedApi().getTwitterApi().show(params[0]);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				RuntimeCache.getInstance().addUser(user);
			}
			
			return user;
		}
		
		@Override
		protected void onPostExecute(User user) {
			super.onPostExecute(user);
			// Nothing is drawn without both a user and an image URL. The local cache path is the
			// image cache directory followed by the avatar hash.
			if(user != null && user.profileImageUrl != null) {
				ImageCache.getImage(null, imageToUpdate, UberSocialPreferences.getImageCachePath() + user.getAvatarHash(), user.profileImageUrl,
						avatar_image_size, use_high_res_avatars, true);
			}
		}
		
	}
}
