/*
 * Shows a list of Facebook comments, each row with the author name, a round-cornered profile
 * picture, the comment text and a relative age, all coloured from the application's theme. getView
 * reads each comment from the ArrayAdapter's own storage, starts the picture download and hands
 * the creation date to setCreatedTime, which picks the largest whole time unit. addComment appends
 * a comment and refreshes the list.
 */
package com.lantator.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.model.facebook.FacebookCommentModel;
import com.lantator.net.ImageBuilder;
import com.lantator.ui.themes.UberSocialTheme;
import com.lantator.ui.widgets.CachedImageView;

import java.util.Date;
import java.util.List;

public class FacebookCommentsAdapter extends ArrayAdapter<FacebookCommentModel> {

	private Activity context;

    private UberSocialTheme theme;


	private static final String TAG = "FacebookNewsAdapter";


	public FacebookCommentsAdapter(Activity ctx, List<FacebookCommentModel> list) {
		// The resource id -1 goes unused because getView inflates its own layout.
		super(ctx, -1, list);
		this.context = ctx;
		// The theme is read once here, so rows keep these colours for the life of the adapter.
		theme = ((UberSocialApplication)ctx.getApplication()).getUberSocialTheme();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_simple_comment, parent, false);
        }
        TextView mUserName = (TextView)convertView.findViewById(R.id.simple_comment_user_name);
		TextView mCreatedTime = (TextView)convertView.findViewById(R.id.simple_comment_time);
        TextView mCommentText = (TextView)convertView.findViewById(R.id.simple_comment_text);
        CachedImageView mProfileImage = (CachedImageView)convertView.findViewById(R.id.simple_comment_profile_image);

        // Colours are applied on every bind, not only when a row is inflated.
        mUserName.setTextColor(theme.getTweetNameColor());
        mCreatedTime.setTextColor(theme.getSmallTextColor());
        mCommentText.setTextColor(theme.getTweetPlainTextColor());

        FacebookCommentModel comment = getItem(position);
        // The picture URL is built from the commenter's id on each bind.
        setProfileImage(mProfileImage, "http://graph.facebook.com/"+comment.getFromId()+"/picture?type=square");

        mUserName.setText(comment.getFromName());
        setCreatedTime(mCreatedTime, comment.getCreatedTime());
        mCommentText.setText(comment.getMessage());

        return convertView;

	}

	public void addComment(FacebookCommentModel comment){
		add(comment);
		notifyDataSetChanged();
	}

	public void setProfileImage(CachedImageView imgView, String url){
        ImageBuilder imgBuilder = new ImageBuilder().setRoundCorners(true);
        imgView.downloadFromUrl(url, imgBuilder, new CachedImageView.ImageDownloadListener() {
            @Override
            public void imageDownloaded(CachedImageView image) {
                // Redraws the view once its bitmap has arrived.
                image.invalidate();
            }
        });
    }


    /**
     * Tries days, then hours, minutes and seconds, stopping at the first unit whose whole count is
     * at least 1; e.g. 5,400,000 ms ago gives 0 days, then 1 under the hours label. Under one
     * second, or a creation time in the future (negative difference), falls through every test to
     * "Now".
     */
    public void setCreatedTime(TextView view, Date created_time){
        long currentDateMillis = System.currentTimeMillis();
		long createdDateMillis = created_time.getTime();

		long diffMillis = currentDateMillis - createdDateMillis;

		long diffToReturn;

		diffToReturn = diffMillis / (60 * 60 * 1000 * 24);
		if(diffToReturn >= 1){
			view.setText(String.valueOf(diffToReturn) + " " + getContext().getResources().getString(R.string.time_days));
			return;
		}

		diffToReturn = diffMillis / ( 60 * 60 * 1000);
		if(diffToReturn >= 1){
			view.setText(String.valueOf(diffToReturn) + " " + getContext().getResources().getString(R.string.time_hours));
			return;
		}

		diffToReturn = diffMillis / ( 60 * 1000);
		if(diffToReturn >= 1){
			view.setText(String.valueOf(diffToReturn) + " " + getContext().getResources().getString(R.string.time_minutes));
			return;
		}

		diffToReturn = diffMillis / ( 1000);
		if(diffToReturn >= 1){
			view.setText(String.valueOf(diffToReturn) + " " + getContext().getResources().getString(R.string.time_seconds));
		}else{
			view.setText("Now");
		}
    }

}
