/*
 * Shows an options dialog for one tweet. onCreate sets the layout, and onStart fills the links
 * container with one button for each link, mention, hashtag and phone number in the tweet, then
 * wires the fixed profile, copy, map and share buttons. Each listener dismisses the dialog before
 * or after starting its action. A download-picture button sets resultCode to 12292 before
 * dismissing, so whoever reads the public field afterwards can tell it was chosen. Every Button
 * fetched by id or added as a link gets the same pixel text size, computed once from the font-size
 * preference.
 */
package com.galvibex.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.MediaUtils;
import com.galvibex.helper.Navigator;
import com.galvibex.helper.SafeUiHelper;
import com.galvibex.helper.ViewUtils;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.net.api.AnalyticsTracker;
import com.galvibex.net.service.TweetActionHandler;
import com.galvibex.net.interaction.TaskListener;
import com.solronex.helper.LogHelper;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.ui.LinkifyHelper;
import com.solronex.ui.StringSpanInfo;
import com.lantator.R;

import java.util.regex.Matcher;

public class TweetOptionsDialog extends android.support.v7.app.l {
	
	/**
	 * Starts at 12288 and changes only to 12292, when a download-picture button is tapped; no
	 * other action touches it.
	 */
	public int resultCode = 12288;
	LinearLayout listLayout;
	Tweet tweet;
	TaskListener listener;	
	Activity activity;
	protected LayoutInflater inflater;


	

	public TweetOptionsDialog(Activity activity, Tweet entity, TaskListener listener) {
		super(activity);
		
		tweet = entity;
		this.listener = listener;
		this.activity = activity;
		// A failure here is only printed and leaves inflater null, yet addLinkButton relies on it.
		try
		{

			 this.inflater = LayoutInflater.from(activity); 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
    /**
     * -1 marks the size as not yet computed; once set it is reused for the life of this dialog, so
     * a preference change only shows in a new dialog.
     */
    private int cachedTextSize = -1;

    /**
     * Overridden so every Button looked up by id, including the fixed ones wired in onStart, picks
     * up the preference-based text size as a side effect.
     */
    @Override
    public View findViewById(final int id) {
        final View view = super.findViewById(id);
        if (view instanceof Button) {
            applyTextSize((Button) view);
        }
        return view;
    }

    void applyTextSize(final Button button) {
        if (cachedTextSize == -1) {
            final int textSizeSetting = UberSocialApplication.getInstance().getPreferences().getFontSize();
            this.cachedTextSize = ViewUtils.dpToPx(getContext(), textSizeSetting);
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, cachedTextSize);
    }
	
	/**
	 * Besides answering whether the first media entity is an image-like type that is not a
	 * VideoEntity, this empties the container; populateLinks only appends, so without the clear a
	 * repeated onStart would duplicate every link button. A tweet with no media returns false.
	 */
	protected boolean hasImageMedia(LinearLayout links){
		boolean hasImage = false;
		links.removeAllViews();
		
		for(int i = 0; i < tweet.getMediaEntities().length; i++){
			MediaEntity media = tweet.getMediaEntities()[i];
			
			//Force image-only downloading when the media is an image type, but not video
			if((media.getType() == 3 || media.getType() == 5 || media.getType() == 4) 
					&& !(media instanceof VideoEntity)){
				hasImage = true;
			}
			//Only process the first media entity
			break;
		}
		return hasImage;
	}
	
	@SuppressWarnings("deprecation")
	protected void populateLinks(LinearLayout links, boolean foundImages){
	    final URLSpan[] data = tweet.getDisplayText().getUrlSpans();
		
		// Covers the cases the loop below cannot reach: no span array at all, or an empty one
		// while the first media is an image. When data is null the button is added even if
		// foundImages is false.
		if(data == null || (data.length == 0 && foundImages)){
			addLinkButton(links, SafeUiHelper.getString((Context) activity, R.string.menu_download_picture), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultCode = 12292;
                    TweetOptionsDialog.this.dismiss();
                }
            });
		}
		
		// Keeps the loop to at most one download button, however many links qualify.
		boolean addedDownloadLink = false;
		
		
		if (data != null) {
		for(URLSpan ref : data){
			if(ref instanceof StringSpanInfo){
				StringSpanInfo span = ((StringSpanInfo) ref);
			    addLinkButton(links, span.text.toString(), new UrlClickListener(span.url.toString()));

				//Check whether the current link has an inline preview
				boolean containsVideo = (tweet.mediaEntities.length == 1 && tweet.mediaEntities[0] instanceof VideoEntity);
				// A null or EMPTY preview means this link has no inline media to download.
				MediaUtils.MediaPreview preview = MediaUtils.buildPreview(span.getURL(), 200);
				// With foundImages true the download button follows the first link. Otherwise the
				// link needs a real preview and the tweet must not have exactly one media entity
				// that is a video. For example, a single VideoEntity plus a previewable link gives
				// no button.
				if((foundImages || (preview != null && preview != MediaUtils.EMPTY && !containsVideo && !foundImages)) && !addedDownloadLink)
				{
					//The current link has an inline preview
					addLinkButton(links, SafeUiHelper.getString((Context) activity, R.string.menu_download_picture), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							resultCode = 12292;
							TweetOptionsDialog.this.dismiss();
						}
					});
					addedDownloadLink = true;
				}
			}
			else{
				// Spans that are not StringSpanInfo only get a button when their URL starts with @
				// (profile or list) or # (hashtag); any other span is skipped.
				String url = ref.getURL().toString();
				if (url.startsWith("@")) {
					addLinkButton(links, url, new ProfileLinkListener(url));
				} else if (url.startsWith("#")) {
	                addLinkButton(links, url, new HashtagClickListener(url));
				}

			}
		}
		}
		
		Matcher m = LinkifyHelper.PHONE_PATTERN.matcher(tweet.getText() + " ");
		//stops at the first match of one character, such as 1-digit phone numbers and invalid telephone regions
		while (m.find() && m.group().trim().length() > 1) {
			// The trimmed match serves both as the caption and as the number to dial.
			addLinkButton(links, m.group().trim(), new PhoneClickListener(m.group().trim()));
		}			
	}
	
	/**
	 * Link buttons bypass findViewById, so the text size is applied here directly. Inflating with
	 * a null parent leaves layout parameters to addView's defaults.
	 */
	private void addLinkButton(LinearLayout content, String caption, View.OnClickListener onClickListener){
		Button btn = (Button) inflater.inflate(R.layout.referencebutton,  null);
		applyTextSize(btn);
		btn.setIncludeFontPadding(false);
        btn.setText(caption);
        btn.setOnClickListener(onClickListener);
        content.addView(btn);
	}
	
	@Override
	public void onStart() {
		// Must run before populateLinks, because it clears the container and its result decides
		// where download buttons go.
		boolean containsImage = hasImageMedia((LinearLayout) findViewById(R.id.links)); //find out in advance if the screen has media
		
		LinearLayout listView = (LinearLayout) findViewById(R.id.links);
		populateLinks(listView, containsImage);
		
        Button profile = (Button) findViewById(R.id.buttonProfile);
        profile.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        	   	if (tweet != null) {
             		Navigator.openProfile(activity, tweet.user_screenname, tweet.account_id);
             	}
        		TweetOptionsDialog.this.dismiss();
        	}        	
        });
		
        Button copyText = (Button) findViewById(R.id.buttonCopy);
        copyText.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
		    	   TweetActionHandler.copyTweet(activity, tweet);        		
		    	   TweetOptionsDialog.this.dismiss();
			}
		});
        
        Button map = (Button) findViewById(R.id.buttonMap);
        map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewMap = new Intent(android.content.Intent.ACTION_VIEW, 
		    	          Uri.parse("http://maps.google.com/maps?q="+tweet.latitude+","+tweet.longitude+" "));
		    	viewMap.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		  	    viewMap.putExtra (Browser.EXTRA_APPLICATION_ID, activity.getPackageName()); 
				activity.startActivity(viewMap);
				TweetOptionsDialog.this.dismiss();
			     AnalyticsTracker.trackEvent("tweet", "show_map");

			}
		});
        // A zero in either coordinate counts as no location, so a tweet exactly on the equator or
        // prime meridian also hides the map button.
        if (tweet.latitude == 0.0 || tweet.longitude == 0.0) {
        	 map.setVisibility(View.GONE);
        } else {
        	 map.setVisibility(View.VISIBLE);        	 
        }

	        Button buttonShareText = (Button) findViewById(R.id.buttonShare);
		     buttonShareText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TweetActionHandler.shareTweet(activity, tweet, listener);
					TweetOptionsDialog.this.dismiss();
				}
			});
        
        profile.setVisibility(View.VISIBLE);
		((ScrollView)findViewById(com.elnotec.R.id.scrollView)).scrollTo(0,0);
	}
	
	/**
	 * A subclass may override this to use another layout; it must set the content view, because
	 * onCreate then looks up R.id.list in it.
	 */
	protected void inflateLayout() {
		setContentView(R.layout.dialog_tweet_anonymous);	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inflateLayout();
	    
		setTitle(activity.getText(R.string.dialogtitle_tweet_options));
		listLayout = (LinearLayout) findViewById(R.id.list);
	}
	
	
	private class UrlClickListener implements View.OnClickListener{

		private String url;

		protected UrlClickListener(String url){
			this.url = url;
		}
		
		@Override
		public void onClick(View v) {
			String realurl=url;
			Uri uri;
			TweetOptionsDialog.this.dismiss();
			
			//If the link is a mailto: link then open the mailer
			if(url.startsWith("mailto:")){
				Intent openMailer = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url.substring(url.indexOf("mailto:") + "mailto:".length()), null));
				activity.startActivity(Intent.createChooser(openMailer , activity.getString(R.string.label_send)));
			} else {//Else open the web browser
				if(!url.startsWith("http")) realurl="http://"+url;

				uri = Uri.parse(realurl) ;
				AnalyticsTracker.trackEvent("tweetdialog", "url", realurl);

		    	Intent viewWeb = new Intent(android.content.Intent.ACTION_VIEW, uri);
				viewWeb.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
				LogHelper.logDebug("TweetDialogAnonymous", "Following uri with realname " + uri.toString() + " but t.co: " + uri.toString());
				activity.startActivity(viewWeb);
			}
		}
		
	}

	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
	 * call.
	 */
	private class PhoneClickListener implements View.OnClickListener{
			
			protected PhoneClickListener(String phonenumber){
				this.phoneNumber = phonenumber;
			}

			private String phoneNumber;
			
			@Override
			public void onClick(View v) {
				TweetOptionsDialog.this.dismiss();
	            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
	            dialIntent.setData(Uri.parse("tel:"+phoneNumber.trim()));
	            activity.startActivity(dialIntent);				
	            AnalyticsTracker.trackEvent("tweetdialog", "phone", phoneNumber);
			}
		}
	
	private class HashtagClickListener implements View.OnClickListener{
		
		private String hashtag;
		
		protected HashtagClickListener(String hashtag){
			this.hashtag = hashtag;
		}
		
		@Override
		public void onClick(View v) {
			TweetOptionsDialog.this.dismiss();
			// The hashtag is passed trimmed but still starting with #.
			Navigator.broadcastTabSearch(activity, hashtag.trim());
			AnalyticsTracker.trackEvent("tweetdialog", "hashtag", hashtag);
		}
	}
	
	private class ProfileLinkListener implements View.OnClickListener{
		
		private String link;
		
		protected ProfileLinkListener(String link){
			this.link = link;
		}
		
		@Override
		public void onClick(View v) {
			TweetOptionsDialog.this.dismiss();
			if (!link.trim().contains("/")) {
				Navigator.openProfile(activity, link.trim().substring(1), tweet.account_id);
				AnalyticsTracker.trackEvent("tweetdialog", "open_profile");
			} else {
				link = "/" + link.trim().substring(1);
				Navigator.doNothing(getContext(),link);
				AnalyticsTracker.trackEvent("tweetdialog", "open_list");
			}
		}
	}

	public Tweet getTweet()
	{
		return tweet;
	}
	
}
