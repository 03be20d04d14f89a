/*
 * Makes sure an avatar URL is known for either a Twitter account or a muted user, then loads that
 * image into a CachedImageView. doInBackground resolves the URL, asking the account or the Twitter
 * API only when the stored URL is empty, and returns whether one is available. onPostExecute runs
 * on the UI thread and starts the download only on true. When both an account and a muted user are
 * given, the account wins in both steps.
 */
package com.lantator.async;

import android.os.AsyncTask;

import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.UCLogger;
import com.lantator.model.MutedUser;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.api.FlurryLogging;
import com.lantator.ui.widgets.CachedImageView;

public class LoadAvatarImageTask extends AsyncTask<Void, Void, Boolean> {

    private final static String TAG = "LoadAvatarImageTask";
    private TwitterAccount acc = null;
    private MutedUser mutedUser = null;
    private final CachedImageView imageView;

    public LoadAvatarImageTask(CachedImageView imageView, TwitterAccount acc, MutedUser muteduser) {
        this.imageView = imageView;
        this.acc = acc;
        this.mutedUser = muteduser;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Without a view there is nothing to fill, and false makes onPostExecute do nothing.
        if (imageView==null)
            return false;

        // Load the avatar url
        if (acc!=null) {
            // A non-empty stored URL counts as success without any network call.
            if(acc.getAvatarUrl() != null && acc.getAvatarUrl().length() > 0) {
                return true;
            } else {
                // The account refreshes its own URL, and its success flag is returned unchanged.
                return acc.updateAvatarUrl();
            }
        } else if (mutedUser != null) {
            if(mutedUser.avatar_url != null && mutedUser.avatar_url.length() > 0) {
                return true;
            } else {
                // Get user info from twitter
                try {
                    // The fetched URL is written into the caller's MutedUser object and saved
                    // again with the same muted_until.
                    final User user = TwitterApiPlus.getInstance().getTwitterApi().show(mutedUser.screen_name);
                    mutedUser.avatar_url = user.getProfileImageUrl();
                    TwitterApiPlus.getInstance().muteUser(mutedUser.screen_name, mutedUser.muted_until, mutedUser.avatar_url);
                    UberSocialApplication app = UberSocialApplication.getApp();
                    if (app != null) {
                        if (app.getCachedApi() != null) {
                            // The event reports both counts and their sum; for example, 3 users
                            // and 2 hashtags give a total of 5 mutes.
                            int mutedUsers = app.getCachedApi().getMutesCount(false);
                            int mutedHashtags = app.getCachedApi().getMutesCount(true);
                            FlurryLogging.trackEvent("Mute", FlurryLogging.asMap("source", "profile", "type", "user", "total mutes", (mutedUsers + mutedHashtags), "total hashtags", mutedHashtags, "total users", mutedUsers));
                        }
                    }
                    return true;
                } catch (Exception e) {
                    UCLogger.e(TAG, "error getting user", e);
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (result==true)
        {
            // Uses the same account-first order as doInBackground, so the URL read here is the one
            // that was checked or filled there.
            String imageUrl = "";
            if (acc!=null) {
                imageUrl = acc.getAvatarUrl();
            } else if (mutedUser!=null) {
                imageUrl = mutedUser.avatar_url;
            }
            CachedImageView.ImageDownloadListener listener = new CachedImageView.ImageDownloadListener() {
                @Override
                public void imageDownloaded(CachedImageView cachedImageView) {
                    // Redraws the view once the bitmap has arrived.
                    cachedImageView.invalidate();
                }
            };
            imageView.downloadFromUrl(imageUrl, listener);
        }
    }
}
