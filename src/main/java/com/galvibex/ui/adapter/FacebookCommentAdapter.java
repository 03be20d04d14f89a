/*
 * Renders a list of Facebook comments, one row per FacebookCommentModel, showing the author's
 * square profile picture, name, elapsed time and message in colours from the application's
 * ThemeStyle. The theme is fetched once in the constructor and kept for every row. getView fills
 * the row and hands off to loadImage for the picture and to showTimeAgo for the elapsed-time
 * label. addComment appends a comment and refreshes the list.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.model.facebook.FacebookCommentModel;
import com.galvibex.net.BitmapSaver;
import com.galvibex.ui.accounts.ThemeStyle;
import com.galvibex.ui.widgets.CachedImageView;
import com.lantator.R;

import java.util.Date;
import java.util.List;

public class FacebookCommentAdapter extends ArrayAdapter<FacebookCommentModel> {

    private Activity activity;
    private ThemeStyle theme;

    public FacebookCommentAdapter(Activity activity, List<FacebookCommentModel> objects) {
        // getView is overridden and inflates its own layout, so the -1 resource id passed here is
        // not used.
        super(activity, -1, objects);
        this.activity = activity;
        // The cast requires the activity's Application to be an UberSocialApplication, otherwise
        // it throws ClassCastException.
        this.theme = ((UberSocialApplication) activity.getApplication()).getThemeStyle();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; the three text views are all overwritten below, so no
        // text from the previous comment remains.
        if(convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_simple_comment, parent, false);
        }

        TextView userName = (TextView) convertView.findViewById(R.id.simple_comment_user_name);
        TextView time = (TextView) convertView.findViewById(R.id.simple_comment_time);
        TextView text = (TextView) convertView.findViewById(R.id.simple_comment_text);
        CachedImageView profileImage = (CachedImageView) convertView.findViewById(R.id.simple_comment_profile_image);

        userName.setTextColor(theme.getReplyTextColor());
        time.setTextColor(theme.getMentionColor());
        text.setTextColor(theme.getTweetTextColor());

        FacebookCommentModel comment = getItem(position);
        // The picture URL is the Graph API square profile-picture endpoint, built from the comment
        // author's id.
        loadImage(profileImage, "http://graph.facebook.com/v2.7/"+comment.getFromId()+"/picture?type=square");
        userName.setText(comment.getFromName());
        showTimeAgo(time, comment.getCreatedTime());
        text.setText(comment.getMessage());

        return convertView;
    }


    /**
     * Changes the adapter's backing list and notifies the list view, so call it on the UI thread.
     */
    public void addComment(FacebookCommentModel comment){
        add(comment);
        notifyDataSetChanged();
    }

    /**
     * Each call builds a fresh BitmapSaver with filtering on; the listener only invalidates the
     * view so it redraws once the bitmap arrives.
     */
    public void loadImage(CachedImageView imageView, String url) {

        BitmapSaver bitmaps = new BitmapSaver().setApplyFilter(true);

        imageView.loadImage(url, bitmaps, new CachedImageView.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(CachedImageView imageContainer) {
                imageContainer.invalidate();
            }
        });
    }

    /**
     * Shows the elapsed time in the largest whole unit, truncated: a diff of 90,000 ms gives days
     * 0, hrs 0, mins 1, so the text is "1" plus the minutes string. A diff under one second, or a
     * future time (negative diff), falls through to "Now".
     */
    public void showTimeAgo(TextView textView, Date time) {
        long now = System.currentTimeMillis();
        long diff = now - time.getTime();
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
        } else if (secs >= 1) {
            textView.setText(String.valueOf(secs) + " " + getContext().getResources().getString(R.string.time_seconds));
        } else {
            textView.setText("Now");
        }
    }
}
