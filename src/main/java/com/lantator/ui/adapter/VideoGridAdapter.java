/*
 * Subclasses TweetAdapter to show tweets as video tiles: the author's name over a translucent
 * strip, plus a thumbnail for the first link in the tweet text that ImagePreviewHelper treats as a
 * video. It relies on inherited state: mInflater, displayScreenNames, mImageFetcher,
 * networkManager and getSpannable. The thumbnail comes from mImageFetcher when one is set, and
 * otherwise from ImageCache. A single view type means every recycled view carries this class's own
 * ViewHolder.
 */
package com.lantator.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.helper.ImagePreviewHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.model.twitter.Tweet;
import com.lantator.ui.ImageCache;
import com.lantator.ui.StringSpanInfo;
import com.lantator.ui.StringUrlSpan;

import java.util.List;

public class VideoGridAdapter extends TweetAdapter {

    private static final String TAG = "VideoGridAdapter";

    public VideoGridAdapter(Activity activity,
            List<? extends CommunicationEntity> dataobjects, boolean useThemeBackground) {
        super(activity, dataobjects, useThemeBackground);
    }

    private class ViewHolder {
        public TextView username;
        public ImageView thumbnail;
    }

    private ViewHolder initHolder(View convertView) {
        ViewHolder holder = new ViewHolder();

        holder.username = (TextView) convertView.findViewById(R.id.video_grid_username);
        holder.thumbnail = (ImageView) convertView.findViewById(R.id.video_grid_thumbnail);

        return holder;
    }

    @Override
    public int getViewTypeCount() {
        // With one view type, any convertView handed back uses list_item_video_item and holds this
        // ViewHolder.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every item must be a Tweet, because the cast would otherwise throw.
        Tweet tweet = (Tweet) getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_video_item, null);
            holder = initHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Replaces the inherited appHighlightColor with a white span on every bind.
        appHighlightColor = new ForegroundColorSpan(Color.WHITE);

        // From API 11 the strip's alpha is set directly. Older releases get the same 0.3 alpha
        // from a zero-length AlphaAnimation that fillAfter keeps applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            convertView.findViewById(R.id.video_grid_text_background).setAlpha(0.3f);
        } else {
            AlphaAnimation a = new AlphaAnimation(0.0f, 0.3f);
            a.setDuration(0);
            a.setFillAfter(true);
            convertView.findViewById(R.id.video_grid_text_background).startAnimation(a);
        }
        // With screen names on and a user name present, the tile shows the name followed by the
        // @handle; otherwise the @handle comes first.
        if (displayScreenNames && tweet.user_name != null) {
            holder.username.setText(getSpannable(tweet.user_name, "@" + tweet.user_screenname));
        } else {
            holder.username.setText(getSpannable("@" + tweet.user_screenname, tweet.user_name));
        }
        holder.username.setTextColor(Color.WHITE);

        String mediaUrl = null;
        ImagePreviewHelper.RemoteImage remoteImage = null;
        StringUrlSpan twText = tweet.getDisplayText();
        URLSpan[] urls = twText.getSpans();
        // look for any URLSpans with extra link properties included in them
        for (URLSpan u : urls) {
            // Only StringSpanInfo spans are checked. The loop stops at the first one whose preview
            // is non-empty and whose URL is a video, and remoteImage then belongs to that URL.
            if (u instanceof StringSpanInfo) {
                // get the remote image associated with any of the URLs found in the text
                remoteImage = ImagePreviewHelper.getPreviewImage(u.getURL(), 200);
                // if the remote image is valid and it's a video, get it
                if (remoteImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && ImagePreviewHelper.isVideo(u.getURL())) {
                    mediaUrl = u.getURL();
                    break;
                }
            }
        }

        if (mediaUrl != null) {
            // a video link was found...
            holder.thumbnail.setImageResource(R.drawable.photoframe);

            // A configured ImageFetcher takes precedence. Otherwise ImageCache reads or fetches
            // the image under the cache path, at size 200, and is told whether the network is
            // available.
            if (mImageFetcher != null) {
                UCLogger.d(TAG, "Using ImageFetcher for preview.");
                mImageFetcher.loadImage(remoteImage.getFullImageUrl(), 0, holder.thumbnail);
            } else {
                ImageCache.getImage(this, holder.thumbnail, UberSocialPreferences.getImageCachePath() + remoteImage.getImgName(),
                        remoteImage.getFullImageUrl(), 200, false, true, networkManager.isNetworkAvailable());
            }

        }

        return convertView;
    }

}
