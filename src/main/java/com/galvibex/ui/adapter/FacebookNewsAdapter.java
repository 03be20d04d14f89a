/*
 * Renders a Facebook news feed, binding each FacebookNewsModel to a row with the author's picture,
 * message or story text, an optional link block with thumbnail or a standalone preview picture,
 * comment and like counts, and a relative creation time. Text sizes and colours come from the
 * application's ThemeStyle plus one theme attribute. When the constructor receives a list, items
 * is that same list object, which the ArrayAdapter superclass also counts, so additions through
 * addNews show up in the count. Every image load goes through loadImage, which clears the view
 * first and reports completion to the listener given by the caller.
 */
package com.galvibex.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ThemeUtils;
import com.galvibex.model.facebook.FacebookNewsModel;
import com.galvibex.net.BitmapSaver;
import com.galvibex.ui.drawables.RoundedBackgroundDrawable2;
import com.galvibex.ui.accounts.ThemeStyle;
import com.galvibex.ui.widgets.CachedImageView;
import com.lantator.R;

import java.util.ArrayList;
import java.util.List;

public class FacebookNewsAdapter extends ArrayAdapter {

    private final ThemeStyle theme;
    private List<FacebookNewsModel> items;
    private Context context;
    private CachedImageView.OnImageLoadedListener imageListener;

    public FacebookNewsAdapter(Context context, List<FacebookNewsModel> objects, UberSocialApplication app, CachedImageView.OnImageLoadedListener imageListener) {
        // getView inflates its own layout, so resource id 1 is only a placeholder for the
        // superclass.
        super(context,1,objects);
        theme = app.getThemeStyle();
        this.imageListener = imageListener;

        // A null list is replaced by an empty one so getNews and addNews always have a list to
        // work on.
        if(objects == null) {
            items = new ArrayList<FacebookNewsModel>();
        } else {
            items = objects;
        }
        this.context = context;
    }

    @Override
    public Object getItem(int i) {
        // Reads from items rather than the superclass storage.
        return getNews(i);
    }

    public FacebookNewsModel getNews(int i) {
        return items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_facebook_news, parent, false);
        }

        CachedImageView profileImage = (CachedImageView) convertView.findViewById(R.id.fb_profile_image);
        TextView fbUserName = (TextView) convertView.findViewById(R.id.fb_user_name);
        TextView fbMessageText = (TextView) convertView.findViewById(R.id.fb_message_text);
        TextView fbLinkText = (TextView) convertView.findViewById(R.id.fb_link_text);
        CachedImageView fbLinkImage = (CachedImageView) convertView.findViewById(R.id.fb_link_image);
        TextView fbCommentsText = (TextView) convertView.findViewById(R.id.fb_comments_text);
        TextView fbCreatedDate = (TextView) convertView.findViewById(R.id.fb_created_date_text);
        TextView fbLikesText = (TextView) convertView.findViewById(R.id.fb_likes_text);
        CachedImageView fbPreviewImage = (CachedImageView) convertView.findViewById(R.id.fb_preview_image);

        profileImage.setImageDrawable(null);
        FacebookNewsModel news = getNews(position);
        // One BitmapSaver is reused for every image in this row; the link and preview branches
        // below change its settings before their own loads.
        BitmapSaver bitmaps = new BitmapSaver().setApplyFilter(true);

        loadImage("http://graph.facebook.com/v2.7/"+news.getFromId()+"/picture?type=square", profileImage, bitmaps);

        // The username colour comes from a theme attribute, while the mention colour from
        // ThemeStyle is used for the link background.
        int usernameColor	= ThemeUtils.resolveThemeData(context.getTheme() , R.attr.usernameTextColor);
        int mentionColor	= theme.getMentionColor();

        fbUserName.setTextColor(usernameColor);
        fbMessageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.bodySize);
        fbCreatedDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.captionSize);
        fbUserName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.bodySize);
        fbLinkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.bodySize);

        fbUserName.setText(news.getFromName());

        // Message rule: the message if present; otherwise, for a "status" post, a non-empty story;
        // otherwise the text is hidden. The photo and link branches below may still replace it
        // with the story.
        if (news.getMessage() != null) {
            fbMessageText.setText(news.getMessage());
            fbMessageText.setVisibility(View.VISIBLE);
        } else {
            if ("status".equals(news.getType()) && !TextUtils.isEmpty(news.getStory())) {
                fbMessageText.setText(news.getStory());
                fbMessageText.setVisibility(View.VISIBLE);
            } else {
                fbMessageText.setVisibility(View.GONE);
            }
        }

        // A non-empty link text selects the link layout, in which the standalone preview image is
        // always cleared and hidden.
        if (news.getLinkText(theme.getDmTextColor()).length() > 0) {
            fbLinkText.setText(news.getLinkText(theme.getDmTextColor()));
            fbPreviewImage.setImageBitmap(null);
            fbPreviewImage.setVisibility(View.GONE);

            if (news.getPictureUrl() == null) {
                // Without a picture the link text gets a rounded mention-coloured background built
                // from 6 dp in pixels: 6 × density, plus 0.5 before truncation, so density 2.0
                // gives 12.
                fbLinkText.setBackgroundDrawable(new RoundedBackgroundDrawable2((int) (6 * getContext().getResources().getDisplayMetrics().density + 0.5f), mentionColor, mentionColor));
                fbLinkImage.setVisibility(View.GONE);
            } else {
                fbLinkImage.setVisibility(View.VISIBLE);
                // With a thumbnail the link text background is cleared to transparent (colour 0).
                fbLinkText.setBackgroundColor(0);

                // The thumbnail is 48 dp square in pixels: at density 1.5, 48 × 1.5 + 0.5 = 72.5,
                // truncated to 72.
                int px = (int) (48 * getContext().getResources().getDisplayMetrics().density + 0.5f);
                bitmaps.setSaveToGallery(true).setSize(px, px);

                loadImage(news.getPictureUrl(), fbLinkImage, bitmaps);

                // A photo post with no message but a story shows the story in the message slot.
                if ("photo".equals(news.getType()) && TextUtils.isEmpty(news.getMessage()) && !TextUtils.isEmpty(news.getStory())) {
                    fbMessageText.setText(news.getStory());
                    fbMessageText.setVisibility(View.VISIBLE);
                }
            }

            fbLinkText.setVisibility(View.VISIBLE);
        } else {
            // Without link text the link block is hidden, and the post's picture, if any, is shown
            // as a standalone preview instead.
            fbLinkText.setVisibility(View.GONE);
            fbLinkImage.setVisibility(View.GONE);

            if (news.getPictureUrl() == null) {
                fbPreviewImage.setVisibility(View.GONE);
            } else {
                fbPreviewImage.setVisibility(View.VISIBLE);

                int px = (int) (48 * getContext().getResources().getDisplayMetrics().density + 0.5f);
                bitmaps.setSaveToGallery(true).setSize(px, px);

                loadImage(news.getPictureUrl(), fbPreviewImage, bitmaps);

                if ("photo".equals(news.getType())) {
                    if (TextUtils.isEmpty(news.getMessage()) && !TextUtils.isEmpty(news.getStory())) {
                        fbMessageText.setText(news.getStory());
                        fbMessageText.setVisibility(View.VISIBLE);
                    }
                } else if ("link".equals(news.getType()) && TextUtils.isEmpty(news.getMessage())) {
                    if (!TextUtils.isEmpty(news.getStory())) {
                        fbMessageText.setText(news.getStory());
                        fbMessageText.setVisibility(View.VISIBLE);
                    } else {
                        fbMessageText.setText(news.getFromName() + getContext().getText(R.string.facebook_action_posted_a_link));
                        fbMessageText.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Runs whether or not there is a picture, so in this layout a link post's non-empty
            // story always replaces any message text.
            if ("link".equals(news.getType()) && !TextUtils.isEmpty(news.getStory())) {
                fbMessageText.setText(news.getStory());
                fbMessageText.setVisibility(View.VISIBLE);
            }
        }

        // Counts are rendered as plain numbers.
        fbCommentsText.setText(String.valueOf(news.getCommentCount()));
        fbLikesText.setText(String.valueOf(news.getLikeCount()));
        showRelativeTime(fbCreatedDate, news.getCreatedTime());

        return convertView;
    }

    /**
     * Clearing the drawable first keeps a recycled view from showing the previous image until the
     * new one loads.
     */
    public void loadImage(String url, CachedImageView imageView, BitmapSaver bitmaps) {

        imageView.setImageDrawable(null);
        imageView.loadImage(url, bitmaps, imageListener);
    }

    /**
     * Same truncated units as the comment list, but under one second, or for a future time, it
     * shows zero seconds.
     */
    public void showRelativeTime(TextView textView, long time) {
        long now = System.currentTimeMillis();
        // time is in epoch milliseconds and is compared against the device clock.
        long diff = now - time;
        // Units are truncated, not rounded: 2 hours 59 minutes gives hrs 2, so the text is "2"
        // plus the hours string.
        long days = diff / (1000 * 60 * 60 * 24);
        long hrs = diff / (1000 * 60 * 60);
        long mins = diff / (1000 * 60);
        long secs = diff / 1000;

        if (days >= 1) {
            textView.setText(String.valueOf(days) + " " + getContext().getResources().getString(R.string.time_days));
        } else if (hrs >= 1) {
            textView.setText(String.valueOf(hrs) + " " + getContext().getResources().getString(R.string.time_hours));
        } else if (mins >= 1) {
            textView.setText(String.valueOf(mins) + " " + getContext().getResources().getString(R.string.time_minutes));
        } else {
            textView.setText(String.valueOf(Math.max(secs, 0)) + " " + getContext().getResources().getString(R.string.time_seconds));
        }
    }

    /**
     * Appends to items and redraws; call it on the UI thread.
     */
    public void addNews(List<FacebookNewsModel> news) {
        items.addAll(news);
        notifyDataSetChanged();
    }
}
