/*
 * Lays out video tweets in list or grid mode. Positions cover, in order, the sorted tweets given
 * to setTweets, one spacer slot when their count is odd, then the entities passed to the base
 * adapter. getItem, getItemId, getCount and getView all follow that position mapping and oddCount,
 * which setTweets recomputes. Each row shows a user label over a thumbnail of the tweet's first
 * video link, plus a separator on the trailing slots of the tweets block. All positions share one
 * view type, so getView resets visibilities and layout size on every bind.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvibex.helper.AppPreferences;
import com.galvibex.helper.MediaUtils;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.ui.AvatarLoader;
import com.solronex.helper.LogHelper;
import com.solronex.ui.StringSpanInfo;
import com.lantator.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoGridAdapter extends TweetAdapter {

	private List<Tweet> tweets = new ArrayList<Tweet>();

	private boolean oddCount = false;

	private boolean gridMode = false;

	public VideoGridAdapter(Activity activity, List<? extends CommunicationEntity> entities, boolean showAbsoluteTimes) {
		super(activity, entities, showAbsoluteTimes);
	}

	public void setGridMode(boolean gridMode) {
		this.gridMode = gridMode;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////

	public void setTweets(List<Tweet> searchingTweets) {
		// Example: 3 tweets gives true and adds a spacer slot at position 3; 4 tweets adds none.
		oddCount = searchingTweets.size() % 2 != 0;
		tweets.clear();
		tweets.addAll(searchingTweets);
		// Uses Tweet's natural ordering, which Collections.sort requires Tweet to provide.
		Collections.sort(tweets);
	}

	private VideoViewHolder createHolder(View base) {
		VideoViewHolder holder = new VideoViewHolder();

		holder.username = (TextView) base.findViewById(R.id.video_grid_username);

		holder.thumbnail = (ImageView) base.findViewById(R.id.video_grid_thumbnail);

		holder.separator = (ImageView) base.findViewById(R.id.video_grid_separator);

		holder.playIcon = (ImageView) base.findViewById(R.id.video_grid_play);

		return holder;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////

	private class VideoViewHolder {
		public TextView username;
		public ImageView thumbnail;
		public ImageView separator;
		public ImageView playIcon;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////

	public Tweet getFirstTweet() {
		Tweet theReturn = null;
		if (entities != null) {
			if (entities.size() >= 1) {
				theReturn = (Tweet) entities.get(0);
			}
		}
		return theReturn;
	}

	public Tweet getLastTweet() {
		Tweet theReturn = null;
		if (entities != null) {
			if (entities.size() >= 1) {
				theReturn = (Tweet) entities.get(entities.size() - 1);
			}
		}
		return theReturn;
	}

	@Override
	public Object getItem(int position) {
		CommunicationEntity item;

		if (oddCount && isSpacer(position)) {
			item = null;
		} else if (position < tweets.size()) {
			item = tweets.get(position);
		} else {
			// Example: with 3 tweets and 2 entities, positions 0-2 are tweets, 3 is the spacer,
			// and 4 and 5 map to entities 4-3-1=0 and 1.
			item = entities.get(position - tweets.size() - (oddCount ? 1 : 0));
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		Object item = getItem(position);
		long itemId = 0;
		// The spacer gets id 0; every other item must be a Tweet.
		itemId = (item == null) ? 0 : ((Tweet) item).id;
		return itemId;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////

	private boolean isSpacer(int position) {
		return ((tweets.size() != 0) && oddCount && (position == tweets.size()));
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	private boolean isTrailingItem(int position) {
		// With an even count the last two tweets are trailing (4 tweets: positions 2 and 3); with
		// an odd count the last tweet and the spacer are (3 tweets: positions 2 and 3).
		return ((tweets.size() != 0) && ((oddCount) ? (position == tweets.size()) ? true : (position == tweets.size() - 1) ? true : false : (position == tweets.size() - 1) ? true
				: (position == tweets.size() - 2) ? true : false));
	}

	// //////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int getCount() {
		// Example: 3 tweets and 2 entities give 3+1+2=6 positions.
		return (oddCount) ? tweets.size() + 1 + entities.size() : tweets.size() + entities.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Tweet tweet = (Tweet) getItem(position);
		VideoViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_video_item, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (VideoViewHolder) convertView.getTag();
		}

		if (!isSpacer(position)) {
			// Restores the normal size, because in grid mode the recycled view may have been a
			// spacer collapsed to 0 by 0.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			holder.username.setVisibility(View.VISIBLE);
			holder.playIcon.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.video_grid_text_background).setVisibility(View.VISIBLE);

			if (isTrailingItem(position)) {
				// Example, landscape grid with 4 tweets: position 2 has the trailing non-spacer
				// position 3 after it, so its separator hides while 3 keeps one; with 3 tweets,
				// position 2 keeps its separator because 3 is the spacer.
				if (gridMode && (isTrailingItem(position + 1)) && (isTrailingItem(position + 1)) && (!isSpacer(position + 1))
						&& (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
					holder.separator.setVisibility(View.GONE);
				} else {
					holder.separator.setVisibility(View.VISIBLE);
				}
			} else {
				holder.separator.setVisibility(View.GONE);
			}

			usernameSpan = new ForegroundColorSpan(Color.WHITE);
			// Before Honeycomb, View.setAlpha does not exist, so a zero-length AlphaAnimation that
			// fills after holds the background at 0.3 alpha instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				convertView.findViewById(R.id.video_grid_text_background).setAlpha(0.3f);
			} else {
				final AlphaAnimation alphaAnimator = new AlphaAnimation(0, .3f);
				alphaAnimator.setDuration(0);
				alphaAnimator.setFillAfter(true);
				convertView.findViewById(R.id.video_grid_text_background).startAnimation(alphaAnimator);
			}

			// The real name leads only when showRealNames is on and the tweet has one; otherwise
			// the @screen name leads.
			if (showRealNames && (tweet.user_name != null)) {
				holder.username.setText(buildLabel(tweet.user_name, "@" + tweet.user_screenname, textStyle, usernameSpan, plainStyleSpan));
			} else {
				holder.username.setText(buildLabel("@" + tweet.user_screenname, tweet.user_name, textStyle, usernameSpan, plainStyleSpan));
			}
			holder.username.setTextColor(Color.WHITE);

			MediaUtils.MediaPreview mediaPreview = MediaUtils.EMPTY;
			String url = null;
			URLSpan[] urls = tweet.getDisplayText().getUrlSpans();

			int spanCount = urls.length;

			// Takes the first StringSpanInfo link whose preview is not EMPTY and that MediaUtils
			// treats as video; if none matches, url stays null and mediaPreview goes unused.
			for (int i = 0; i < spanCount; i++) {
				URLSpan span = urls[i];

				if (span instanceof StringSpanInfo) {
					mediaPreview = MediaUtils.buildPreview(span.getURL(), 200);
					if ((mediaPreview != MediaUtils.EMPTY) && (MediaUtils.isVideoUrl(span.getURL()))) {
						url = span.getURL();
						break;
					}
				}
			}

			if (url != null) {

				try {
					// The placeholder stays until a loader replaces it, and it remains if loading
					// runs out of memory.
					holder.thumbnail.setImageResource(R.drawable.photoframe);

					if (imageLoader != null) {
						// Use ImageFetcher

						LogHelper.logDebug("VideoGridAdapter", "Using ImageFetcher for preview.");
						imageLoader.loadImage(mediaPreview.getFullUrl(), 0, holder.thumbnail);
					} else {

						// Without an image loader, AvatarLoader gets a cache path made of the
						// external data directory plus the preview id.
						AvatarLoader.loadImage(this, holder.thumbnail, AppPreferences.getExternalDataDir() + mediaPreview.getId(), mediaPreview.getFullUrl(), 200, false, true, imageSettings.getImageType());
					}
				} catch (OutOfMemoryError oe) {
					// We can recover from this.
					LogHelper.logErrorWithThrowable("VideoGridAdapter", "OOM in video gallery adapter", oe);
				}
			} else {
				// Clearing is needed because a recycled view may still hold another tweet's
				// thumbnail.
				holder.thumbnail.setImageBitmap(null);
			}
		} else {
			if (gridMode) {
				// In grid mode the spacer collapses to zero size; in list mode it keeps its size
				// but shows only the separator.
				convertView.setLayoutParams(new AbsListView.LayoutParams(0, 0));
			} else {
				holder.separator.setVisibility(View.VISIBLE);
				holder.thumbnail.setImageBitmap(null);
				holder.username.setVisibility(View.INVISIBLE);
				holder.playIcon.setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.video_grid_text_background).setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}
}
