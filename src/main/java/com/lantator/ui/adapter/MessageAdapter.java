/*
 * Shows a direct-message conversation, placing each message on the left or the right depending on
 * whether one of the user's own accounts sent it. Messages come from the inherited tweets list,
 * and styling comes from TweetAdapter fields. getView inflates one of two layouts by view type and
 * caches child views in a ViewHolder. It then binds the sender name, text, relative date,
 * highlight separator and avatar. Tapping an avatar opens the profile screen for the screen name
 * stored in the icon's tag.
 */
package com.lantator.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialProfile;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.HashtagHelper;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.helper.util.TimeFormatUtils;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.ui.ImageCache;
import com.lantator.ui.MyLinkify;
import com.lantator.ui.drawable.RoundedCornerInvertedDrawable;
import com.lantator.ui.widgets.ThumbView;

import java.util.List;

public class MessageAdapter extends TweetAdapter{
    private final String TAG = "MessageAdapter";
    public MessageAdapter(Activity activity, List messages,boolean useThemeBackground) {
        super(activity, messages, useThemeBackground);
        // A no-argument Handler binds to the Looper of the constructing thread. refresh posts
        // notifyDataSetChanged onto that thread, so callers on other threads can request a redraw.
        localHandler = new Handler();
    }
    private Handler localHandler;

    public void refresh(){
        localHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Object getItem(int position) {
        return tweets.get(position);
    }

    /**
     * Positions outside the list return -1 instead of throwing; positions inside return the
     * DirectMessage id.
     */
    @Override
    public long getItemId(int position) {
        if (position >= 0 && position < getCount())
            return ((DirectMessage) tweets.get(position)).getId();
        return -1;
    }


    private static final int VIEW_TYPE_LEFT = 0;
    private static final int VIEW_TYPE_RIGHT = 1;

    /**
     * Two view types make ListView recycle left rows only into left rows and right rows only into
     * right rows; the values are VIEW_TYPE_LEFT and VIEW_TYPE_RIGHT.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        DirectMessage msg = (DirectMessage)tweets.get(position);
        // Messages sent by one of the user's accounts take the right-hand layout.
        boolean isMe = twApi.isMyUserId(msg.sender_id);
        return (!isMe) ? VIEW_TYPE_LEFT : VIEW_TYPE_RIGHT;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Because recycling keeps the types apart, a recycled convertView already has the
            // layout its position needs.
            switch (getItemViewType(position))
            {
                case VIEW_TYPE_LEFT:
                    convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_tweet, null);
                    break;
                case VIEW_TYPE_RIGHT:
                    convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_tweet_right, null);
                    break;
            }

            holder = new ViewHolder();
            holder.text = (TextView)convertView.findViewById(R.id.text);
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.avatar_holder_overlay =  convertView.findViewById(R.id.rounded_corner_overlay);
            holder.image_preview_holder_overlay = convertView.findViewById(R.id.rounded_corner_overlay_image);
            holder.image_preview_holder = convertView.findViewById(R.id.tweet_image_holder);

            // Both overlays are drawn in the body background color with corner_radius, giving the
            // avatar and the image preview rounded corners.
            holder.avatar_holder_overlay.findViewById(R.id.rounded_corner_overlay)
                    .setBackgroundDrawable(
                            new RoundedCornerInvertedDrawable(theme.bodyBackgroundColor, corner_radius)
                    );

            holder.image_preview_holder_overlay.findViewById(R.id.rounded_corner_overlay_image)
                    .setBackgroundDrawable(
                            new RoundedCornerInvertedDrawable(theme.bodyBackgroundColor, corner_radius)
                    );

            if (useThemeBackground) {
                holder.text.setLinkTextColor(linkColor);
                holder.text.setTextColor(globalTextColor);
            }
            // This runs after the theme-background branch, so this color is the one the text
            // keeps.
            holder.text.setTextColor(theme.getTweetPlainTextColor());

            holder.icon = (ThumbView)convertView.findViewById(R.id.icon);
            holder.date = (TextView)convertView.findViewById(R.id.date);

            holder.seperator = convertView.findViewById(R.id.sep);
            // The date size scales with the chosen font size against a base of 15. For example,
            // fontSize 18 and smallfontSize 10 give 10 * 1.2 = 12 dip.
            holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.smallfontSize * (fontSize / 15.f));
            holder.date.setTypeface(null, textStyle);

            if (!enableAvatars)
                holder.icon.setVisibility(View.GONE);
            holder.date.setTextColor(theme.tweetSmallTextColor);
            convertView.setTag(holder);

            // The listener is attached once per inflated view. It reads the screen name from the
            // icon's tag at click time, so it stays correct after the view is recycled for another
            // message.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, " User icon clicked");
                    Intent intent = new Intent(parent.getContext(), UberSocialProfile.class)
                            .setData(Uri.parse("http://twitter.com/" + view.getTag().toString()));
                    parent.getContext().startActivity(intent);
                }
            });
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        DirectMessage tweet = (DirectMessage) tweets.get(position);
        // The tag is set on every bind because the click listener reads it.
        if (holder.icon != null)
            holder.icon.setTag(tweet.user_screenname);
        // With display names on and a name present, only the full name is shown; otherwise the
        // screen name is shown with the name as the second part.
        if (displayScreenNames && tweet.user_name != null)
            holder.username.setText(getSpannable(tweet.user_name, null));
        else
            holder.username.setText(getSpannable(tweet.user_screenname, tweet.user_name));

        holder.text.setText(tweet.getText());
        // The message id is kept on the text view as a Long.
        holder.text.setTag(new Long(tweet.getId()));

        if (holder.seperator != null) {
            // The separator shows only on the row whose id equals highLightTweetId.
            if (highLightTweetId == tweet.getId())
                holder.seperator.setVisibility(View.VISIBLE);
            else
                holder.seperator.setVisibility(View.GONE);
        }

        holder.date.setText(TimeFormatUtils.getCreatedAsDistance(tweet.getCreatedAt()));

        // Turns user mentions and hashtags in the text into links under the given scheme prefix;
        // it runs after setText because it works on the text already set.
        MyLinkify.addCustomLinksAll(
                holder.text,
                TwitterApiPlus.USER_MATCHER,
                HashtagHelper.HASHTAG_MATCHER,
                "twitter://com.lantator.twidroidprofile/",
                null,
                transformFilter);

        if (enableAvatars) {
            // Uses the image fetcher when present. Otherwise the icon is cleared when ImageCache
            // reports no image or throws, so a recycled row does not keep the previous avatar.
            if (mImageFetcher != null) {
                mImageFetcher.loadImage(tweet.getUserAvatarForResolution(), avatar_image_size, holder.icon);
            } else {
                try {
                    if (!ImageCache.getImage(this, holder.icon, UberSocialPreferences.getImageCachePath()+tweet.getAvatarHash(), tweet.getUserAvatarForResolution(), avatar_image_size, use_high_res_avatars, true, true)) {
                        holder.icon.setImageDrawable(null);
                    }
                } catch (Exception e) {
                    holder.icon.setImageDrawable(null);
                }

            }
        }

        return convertView;
    }
}
