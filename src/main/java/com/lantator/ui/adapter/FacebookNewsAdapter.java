/*
 * Binds Facebook news posts to rows showing the author, profile picture, message or story, an
 * optional link block or preview picture, comment and like counts and a relative age. getView
 * decides which text and which image view each post fills from its type, message, story, link
 * description and picture URL. setUrlImage clears a view and starts its download with the listener
 * given to the constructor, and setCreatedTime formats the age. Lookups by post id and addMoreNews
 * work on the items list, which is the same object the ArrayAdapter holds whenever a list was
 * passed in.
 */
package com.lantator.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.model.facebook.FacebookNewsModel;
import com.lantator.net.ImageBuilder;
import com.lantator.ui.drawable.VerticalDividerLine;
import com.lantator.ui.themes.UberSocialTheme;
import com.lantator.ui.widgets.CachedImageView;

import java.util.ArrayList;
import java.util.List;

public class FacebookNewsAdapter extends ArrayAdapter<FacebookNewsModel> {

	/**
	 * Backing list read by getItem; when the constructor receives a list it is this same object,
	 * so appending here also changes what the base adapter counts.
	 */
	private List<FacebookNewsModel> items;
	/**
	 * Passed to every download started by setUrlImage.
	 */
	private CachedImageView.ImageDownloadListener imageDownloadListener;
	
	private final UberSocialTheme theme;

	
	private static final String TAG = "FacebookNewsAdapter";
	
	
	public FacebookNewsAdapter(Context ctx, List<FacebookNewsModel> list, UberSocialApplication application,CachedImageView.ImageDownloadListener imgDownloadListener) {
		// The resource id 1 goes unused because getView inflates its own layout.
		super(ctx, 1, list);
		this.theme = application.getUberSocialTheme();
		this.imageDownloadListener = imgDownloadListener;
		if(list == null)
			this.items = new ArrayList<FacebookNewsModel>();
		else
			this.items = list;

	}
	
	
	
	@Override
	public FacebookNewsModel getItem(int position) {
		return items.get(position);
	}

    /**
     * Linear scan by post id; returns null when no post matches.
     */
    public FacebookNewsModel getItem(String postId){
        for(FacebookNewsModel model: items){
            if(model.getId().equals(postId))
                return model;
        }
        return null;
    }

    /**
     * Linear scan by post id; returns 0 when no post matches, the same result as a match in the
     * first row.
     */
    public int getItemPosition(String postId){
        for(int i = 0; i < items.size(); i++){
            if(items.get(i).getId().equals(postId))
                return i;
        }
        return 0;
    }


    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_facebook_news, parent, false);
		}

		View mView = convertView;

		CachedImageView mProfileImage = (CachedImageView)mView.findViewById(R.id.fb_profile_image);
		TextView mUserName = (TextView)mView.findViewById(R.id.fb_user_name);
		TextView mMessageText = (TextView)mView.findViewById(R.id.fb_message_text);
        TextView mLinkText = (TextView)mView.findViewById(R.id.fb_link_text);
        CachedImageView mLinkPicture = (CachedImageView)mView.findViewById(R.id.fb_link_image);
		TextView mCommentsCount = (TextView)mView.findViewById(R.id.fb_comments_text);
		TextView mCreatedDate = (TextView)mView.findViewById(R.id.fb_created_date_text);
        TextView mLikesCount = (TextView)mView.findViewById(R.id.fb_likes_text);
        CachedImageView mPicture = (CachedImageView)mView.findViewById(R.id.fb_preview_image);


		// Cleared so a recycled row does not show the previous author's picture.
		mProfileImage.setImageDrawable(null);

		FacebookNewsModel newsModel = getItem(position);

        // One builder with round corners is made per row; the picture branches below add thumbnail
        // settings to this same builder after the profile download has been started with it.
        ImageBuilder imgBuilder = new ImageBuilder().setRoundCorners(true);
        setUrlImage("http://graph.facebook.com/"+newsModel.getFromId()+"/picture?type=square", mProfileImage, imgBuilder);

        mUserName.setTextColor(theme.getTweetNameColor());
		mMessageText.setTextColor(theme.getTweetPlainTextColor());
        mLinkText.setTextColor(theme.getTweetPlainTextColor());
        mCommentsCount.setTextColor(theme.getTweetPlainTextColor());
        mLikesCount.setTextColor(theme.getTweetPlainTextColor());
        mCreatedDate.setTextColor(theme.getSmallTextColor());


        // Sizes are in dp from the theme and are applied on every bind.
        mMessageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.fontSize);
        mCreatedDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.smallfontSize);
        mUserName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.fontSize);
        mLinkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.fontSize);

        mUserName.setText(newsModel.getFromName());

        // The message wins; a status post without a message falls back to its story; otherwise the
        // message view is hidden. The branches below may still replace this text.
        if(newsModel.getMessage() != null){

            mMessageText.setText(newsModel.getMessage());
            mMessageText.setVisibility(View.VISIBLE);

        }
        else if("status".equals(newsModel.getType()) && !TextUtils.isEmpty(newsModel.getStory())){
            mMessageText.setText(newsModel.getStory());
            mMessageText.setVisibility(View.VISIBLE);
        }
		else
            mMessageText.setVisibility(View.GONE);

        // A non-empty styled link description selects the link layout: the large preview is hidden
        // and the link text is shown, with either a divider line beside it or a thumbnail picture.
        if(newsModel.getStyledLinkDescription(theme.getLinkColor()).length() > 0){

            mLinkText.setText(newsModel.getStyledLinkDescription(theme.getLinkColor()));

            mPicture.setImageBitmap(null);
            mPicture.setVisibility(View.GONE);

            if(newsModel.getPictureUrl() == null){
                // 6dp divider line beside the link text
                int inset = (int)(6.0f * getContext().getResources().getDisplayMetrics().density + 0.5f);
                // Adding 0.5 before the cast rounds to the nearest pixel; e.g. at density 1.5 the
                // inset is 6 × 1.5 + 0.5 = 9.5, cast to 9 px.
                mLinkText.setBackgroundDrawable(new VerticalDividerLine(inset, theme.getSmallTextColor(), theme.getSmallTextColor()));
                mLinkPicture.setVisibility(View.GONE);
            }else{
                mLinkPicture.setVisibility(View.VISIBLE);
                // Clears any divider background left on a recycled row.
                mLinkText.setBackgroundColor(Color.TRANSPARENT);

                // A 48dp square thumbnail; at density 2.0 this is 96.5, cast to 96 px.
                int imgThumbSize = (int)(48.0f * getContext().getResources().getDisplayMetrics().density + 0.5f);
                imgBuilder.setMakeThumb(true).setWidthAndHeights(imgThumbSize, imgThumbSize);

                setUrlImage(newsModel.getPictureUrl(), mLinkPicture, imgBuilder);

                // A photo post with no message shows its story as the message.
                if("photo".equals(newsModel.getType()) && TextUtils.isEmpty(newsModel.getMessage()) && !TextUtils.isEmpty(newsModel.getStory())){
                    mMessageText.setText(newsModel.getStory());
                    mMessageText.setVisibility(View.VISIBLE);
                }
            }

            mLinkText.setVisibility(View.VISIBLE);
        }else{
            // Without a link description both link views are hidden and the picture, if any, goes
            // into the larger preview view.
            mLinkText.setVisibility(View.GONE);
            mLinkPicture.setVisibility(View.GONE);

            if(newsModel.getPictureUrl() == null)
                mPicture.setVisibility(View.GONE);
            else{
                mPicture.setVisibility(View.VISIBLE);

                int imgThumbSize = (int)(48.0f * getContext().getResources().getDisplayMetrics().density + 0.5f);
                imgBuilder.setMakeThumb(true).setWidthAndHeights(imgThumbSize, imgThumbSize);

                setUrlImage(newsModel.getPictureUrl(), mPicture, imgBuilder);

                // Photo posts with no message show the story; link posts with no message show the
                // story, or when that is empty too, the author's name followed by the localized
                // posted-a-link text.
                if("photo".equals(newsModel.getType())){
                    if(TextUtils.isEmpty(newsModel.getMessage()) && !TextUtils.isEmpty(newsModel.getStory())){
                        mMessageText.setText(newsModel.getStory());
                        mMessageText.setVisibility(View.VISIBLE);
                    }
                }else if("link".equals(newsModel.getType())){
                    if(TextUtils.isEmpty(newsModel.getMessage())){
                        if(!TextUtils.isEmpty(newsModel.getStory()))
                        {
                            mMessageText.setText(newsModel.getStory());
                            mMessageText.setVisibility(View.VISIBLE);
                        }
                            else
                        {
                        mMessageText.setText(newsModel.getFromName() + getContext().getText(R.string.facebook_action_posted_a_link));
                        mMessageText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // For link posts a non-empty story is applied last and replaces whatever message text
            // was set above, including a real message.
            if("link".equals(newsModel.getType()))
              if(!TextUtils.isEmpty(newsModel.getStory())){
                mMessageText.setText(newsModel.getStory());
                mMessageText.setVisibility(View.VISIBLE);
              }
        }

		// Both counts are shown as plain numbers.
		mCommentsCount.setText(String.valueOf(newsModel.getCommentsCount()));
        mLikesCount.setText(String.valueOf(newsModel.getLikesCount()));

        setCreatedTime(mCreatedDate, newsModel.getCreatedTime());
		
		return convertView;
	}

    public void setUrlImage(String imgUrl, CachedImageView view, ImageBuilder imgBuilder){

        // Cleared before the download so a recycled view shows nothing, rather than another post's
        // image, until the new bitmap arrives.
        view.setImageDrawable(null);
        view.downloadFromUrl(imgUrl, imgBuilder, imageDownloadListener);

    }
	
	/**
	 * Same units as the comments version, but under one second or for a future time it shows
	 * zero seconds.
	 */
	public void setCreatedTime(TextView view, long created_time){
		long currentDateMillis = System.currentTimeMillis();
		long createdDateMillis = created_time;

		long diffMillis = currentDateMillis - createdDateMillis;

		long diffToReturn;

		// Units are tried largest first; e.g. a post 7,200,000 ms old gives 0 days, then 2 under
		// the hours label.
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

		diffToReturn = Math.max(diffMillis / ( 1000), 0);
		view.setText(String.valueOf(diffToReturn) + " " + getContext().getResources().getString(R.string.time_seconds));
	}
	
	
	
	public void addMoreNews(List<FacebookNewsModel> newsList){

		// Appends to the shared list and refreshes; a null newsList makes addAll throw.
		items.addAll(newsList);
        notifyDataSetChanged();
	}
	

	
}
