/*
 * Keeps an ordered list of timeline entries (tweets, direct messages and timeline gap markers) and
 * turns each into a row for an Android list view. The constructor and refreshSettings copy display
 * preferences and theme colors into fields that every later bind reads. getItemViewType picks one
 * of four row layouts. getView then inflates or reuses a row with its cached ViewHolder and hands
 * it to bindTweet or bindDirectMessage, which call bindMedia, loadAvatar and loadImage to fetch
 * pictures. The mutators that add, merge or remove entries change the backing list in place, and
 * getView reads it by position.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.AppPreferences;
import com.galvibex.helper.HashtagExtractor;
import com.galvibex.helper.MediaUtils;
import com.galvibex.helper.ThemeUtils;
import com.galvibex.helper.ViewUtils;
import com.galvibex.model.TimelineGap;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.User;
import com.galvibex.net.ImageCache;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.image.ImageLoader;
import com.galvibex.ui.AvatarLoader;
import com.galvibex.ui.StringUrlSpan;
import com.galvibex.ui.accounts.ThemeStyle;
import com.galvibex.ui.drawable.BubbleDrawable;
import com.galvibex.ui.drawable.RoundedBackgroundDrawable;
import com.solronex.helper.DeviceInfo;
import com.solronex.helper.LogHelper;
import com.solronex.helper.util.TimeFormat;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.ui.LinkifyHelper;
import com.solronex.ui.StringSpanInfo;
import com.solronex.ui.widgets.TextViewCrashSafe;
import com.lantator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/**
 * 
 * Has list of tweets and builds views for rows
 * 
 *
 */
public class TweetAdapter extends BaseAdapter 
{
    
    /**
     * Static so the static buildLabel can use it, which means every adapter instance shares it.
     * refreshSettings sets it to textSize/(textSize+2); for example, a font preference of 14 gives
     * 13/15, about 0.87.
     */
    private static float relativeSizeRatio; 
    protected static int bubbleRadius = 10;
    protected static int bubbleStrokeWidth = 3;

	/**
	 * Holds a row's child views, looked up once in createViewHolder and stored as the row's tag so
	 * recycled rows skip findViewById. Some fields are null-checked before use because not every
	 * inflated layout carries every view.
	 */
	public static class ViewHolder {
        public TextView username;
        public TextViewCrashSafe text;
        public ImageView icon;
        public ImageView protectedIcon;
        public TextView source;
        public TextView date;
        public ImageView unreadIcon;
        public ImageView verifiedIcon;
        public ImageView tweetImage;
        public RelativeLayout tweetContent;
        public View contextHolder;
        public View tweetImageHolder;
        public TextView mediaCount;

        public TextView quoteText;
        public TextView quoteScreenName;
        public TextView quoteUsername;
        public TextView quoteMediaCount;
        public View quoteHolder;
        public ImageView quoteImage;
        public View quoteImageHolder;
        public View quoteOverlayImage;

        public boolean highlighted = true;
        public View roundedOverlay;
        public View roundedOverlayImage;
    }
	
	protected boolean showAvatars;
	protected boolean showRealNames;

	/**
	 * Backing list for getCount, getItem and getView. Every mutator below changes it in place, but
	 * only some of them call notifyDataSetChanged.
	 */
	protected ArrayList<CommunicationEntity> entities = new ArrayList<CommunicationEntity>(0);
    /**
     * Once setImageLoader supplies one, avatar and picture loads go through it instead of the file
     * cache and ImageCache paths.
     */
    protected ImageLoader imageLoader;

    /**
     * Overwritten in createViewHolder with the username view's left padding, then passed to each
     * BubbleDrawable through withPadding.
     */
    protected int bubblePadding = 3;


    protected final Activity activity;
    private boolean useAbsoluteDates;
    private int labelSize;
    /**
     * Font size in dip, set by refreshSettings to the preference minus one. metaTextSize is two
     * less again and is used for date and source.
     */
    private int textSize = 12;
    protected AppPreferences settings;
    private int metaTextSize;

    private final String LOG_TAG = "TweetAdapter";
    protected boolean compactList;
	
    
    // --
    public int cornerPadding = 10;
    /**
     * Read once in the constructor. When true and avatars are shown, rows from the user's own
     * accounts use the right-aligned layout.
     */
    private boolean highlightOwnTweets;
    LayoutInflater inflater;
    String retweetPrefix = "Retweeted by ";
    private int rowHeight = 10;
    /**
     * The unread filter preference. Only "all" and "onlymentionsdm" let the unread icon appear,
     * and for tweets "onlymentionsdm" counts only mentions.
     */
    private String filterMode;
    
    boolean bubbleStyle = true;
    
    /**
     * Changed only through setOnlyMentions. bindTweet shows the unread icon only while this is
     * true.
     */
    private boolean onlyMentions = false;
	protected TwitterApiPlus accountStore;
	
	/**
	 * Used here only to ask whether the network is connected before an avatar download.
	 */
	NetworkManager imageDownloader;
	Linkify.TransformFilter urlTransform;
	protected int previewSize = 10;

	protected int avatarSize = 10;


	protected int dmBubbleColor;
	protected int userBubbleColor;
	protected int plainBubbleColor;
	protected int mentionBubbleColor;
	protected int bubbleShadeColor;
	protected int bodyBackgroundColor;
	protected int genericBackgroundColor;
	private int iconTintColor;
	public ForegroundColorSpan usernameSpan;
	StyleSpan plainStyleSpan;
	boolean showRetweetCounts;
	int textStyle = Typeface.NORMAL;
	/**
	 * Replaced in the constructor by one eighth of the 48 dp row height in pixels.
	 */
	protected int cornerRadius = 6;
    
    /**
     * Copies the given entries into a fresh list, so later changes to the caller's list do not
     * reach the adapter, then sorts them by their natural order. A null list gives an empty
     * adapter.
     */
    public TweetAdapter(Activity activity, List<? extends CommunicationEntity> entities, boolean compactList) {
    	UberSocialApplication app = (UberSocialApplication) activity.getApplication(); 
        accountStore = app.getTwitterApi();
        	
    	this.entities = new ArrayList<CommunicationEntity>();
         if(entities != null) this.entities.addAll(entities);
        Collections.sort(this.entities);

        this.activity = activity;
        this.compactList = compactList;

        inflater = LayoutInflater.from(activity);
        this.settings = app.getPreferences();
        setBubbleStyle(settings.getTweetStyle().equals("bubble"));
        highlightOwnTweets = app.getPreferences().isHighlightOwnTweets();
        
    	// Converts 48 dp to pixels with rounding. At density 2.0 this gives 96.5, truncated to 96,
    	// so cornerRadius becomes 96 / 8 = 12 px.
    	rowHeight = (int) (48 * activity.getResources().getDisplayMetrics().density + 0.5f);
        cornerRadius = rowHeight / 8; 

        showRetweetCounts = settings.isShowRetweetCounts();
    	 
		// Runs after setBubbleStyle, so its own test decides bubbleStyle: any style other than
		// "normal" gives bubbles. It needs settings and activity, which are assigned above.
		refreshSettings();

         // -- strip the leading character of a matched link
         urlTransform = new Linkify.TransformFilter() {
				     	public String transformUrl(Matcher match, String url) {
				     		// For example, a match of " #tag" is trimmed to "#tag" and "tag" is
				     		// returned; a match that is empty after trimming would throw from
				     		// substring.
				     		return url.trim().substring(1);
				     	}
				     }; 
				     
		// Combines flags with bitwise OR. NORMAL is 0, BOLD is 1 and ITALIC is 2, so both options
		// give 3 (BOLD_ITALIC) and neither gives 0.
		this.textStyle = Typeface.NORMAL | (settings.isItalicFont() ? Typeface.ITALIC : Typeface.NORMAL) | (settings.isBoldFont() ? Typeface.BOLD : Typeface.NORMAL);
		filterMode = settings.getUnreadFilterMode();

        // -- preload some labels
        accountStore.refreshAccounts();
        // Each label carries its own spacing so it can be joined straight onto a name. replyLabel
        // also gets a leading space because it follows the bullet in the source line.
        retweetPrefix = activity.getText(R.string.info_retweettext).toString() + " ";
        fromLabel = activity.getText(R.string.tweet_label_from ) + " ";
        replyLabel  = " " + activity.getText(R.string.tweet_label_in_reply_to) + " ";
        // Same rounding as rowHeight: 6 dp at density 2.0 gives 12 px.
        cornerPadding = (int) (6 * activity.getResources().getDisplayMetrics().density + 0.5f);

        imageDownloader = NetworkManager.getInstance();
    	avatarSize = activity.getResources().getDimensionPixelSize(R.dimen.tweet_avatar_size);
    	previewSize = activity.getResources().getDimensionPixelSize(R.dimen.tweet_preview_size);

    	//-- string color db
    	Resources.Theme theme = app.getTheme();
    	dmBubbleColor = resolveThemeColor(theme, R.attr.directmessageBubbleColor);
    	userBubbleColor = resolveThemeColor(theme, R.attr.usertweetBubbleColor);
    	plainBubbleColor = resolveThemeColor(theme, R.attr.plaintweetBubbleColor);
    	mentionBubbleColor = resolveThemeColor(theme, R.attr.mentionBubbleColor);
    	bubbleShadeColor = resolveThemeColor(theme, R.attr.bubbleShadeColor);
    	bodyBackgroundColor = resolveThemeColor(theme, R.attr.bodyBgColor);
    	genericBackgroundColor = resolveThemeColor(theme, R.attr.genericBgColor);
    	iconTintColor = resolveThemeColor(theme, R.attr.iconTintColor);
    	
     	// This one span instance is reused in every label the adapter builds.
     	usernameSpan = new ForegroundColorSpan(resolveThemeColor(theme, R.attr.usernameTextColor));
    	plainStyleSpan = new StyleSpan(Typeface.NORMAL);

    }
    
    /**
     * Returns the live backing list, not a copy. Changes made through it do not call
     * notifyDataSetChanged.
     */
    public List<? extends CommunicationEntity> getEntities() {
		return entities;
	}

    /**
     * With resolveRefs set to true, resolveAttribute follows references down to the final value,
     * and for a color that value is in data. A fresh TypedValue has data 0, so an attribute the
     * theme lacks yields 0, which is a fully transparent color.
     */
    private int resolveThemeColor(Resources.Theme theme, int themeAttrId) {
    	TypedValue value = new TypedValue();
        theme.resolveAttribute(themeAttrId, value, true);
        return value.data;
	}

	/**
	 * Returns this for chaining. It does not redraw the list.
	 */
	public TweetAdapter setBubbleStyle(boolean bubbleStyle) {
		this.bubbleStyle = bubbleStyle;
		return this;
	}

    /**
     * Reverses the caller's list in place, then inserts each entry at index 0, which puts the
     * batch at the front in its original order. For example, [a,b,c] becomes [c,b,a], and
     * inserting c, then b, then a gives [a,b,c,...]. Entries already present (by equals) are
     * skipped. The list is not resorted or notified.
     */
    public void prependEntities(List<? extends CommunicationEntity> entities) {
        if ( (entities != null) && (entities.size() != 0) ) {
        	Collections.reverse(entities);
        	for (CommunicationEntity ent : entities) {
        		if (!this.entities.contains(ent)) this.entities.add(0, ent);
        	}
        }
    }

    /**
     * Adds new entries at the end in the given order and skips any already present by equals. It
     * neither sorts nor notifies the list.
     */
    public void appendEntities(List<? extends CommunicationEntity> entities) {
        if ( (entities != null) && (entities.size() != 0) ) {
        	for (CommunicationEntity ent : entities) {
        		if (!this.entities.contains(ent)) this.entities.add(ent);
        	}
        }
    }

    /**
     * Sizes and visibility flags set here reach views only when createViewHolder builds a holder,
     * so rows that already exist keep their old text sizes.
     */
    public void refreshSettings(){
//    	set relative size of metatext to primary text
    	useAbsoluteDates = settings.isUseAbsoluteDates();
        showRealNames = settings.isShowRealNames();
        showAvatars = settings.isShowAvatars();
        // For example, a font preference of 14 gives textSize 13 and metaTextSize 11.
        textSize = settings.getFontSize() - 1;
        metaTextSize = textSize - 2;
        relativeSizeRatio = (float)textSize/(textSize + 2);
        bubbleStyle = !settings.getTweetStyle().equals("normal");
        notifyDataSetChanged();
        // Pixel size for the part after the name in labels, passed to buildSizedLabel as an
        // AbsoluteSizeSpan size.
        labelSize = ViewUtils.dpToPx(activity, textSize);
    }    

    /**
     * Swaps the whole content without sorting or checking duplicates. A null list throws
     * NullPointerException from addAll after the old entries are already cleared.
     */
    public void replaceEntities(List<? extends CommunicationEntity> entities) {
    	this.entities.clear();
    	this.entities.addAll(entities);
    	notifyDataSetChanged();
    }

    /**
     * The default merge: trims trailing non-tweet entries and resorts.
     */
    public void addEntities(List<? extends CommunicationEntity> entities) {
    	mergeEntities(entities, true, true);
    }

    /**
     * Merge new set of entities with current set. Optionally sort the set and drop trailing entries that are not tweets
     * @param entities
     */
    public void mergeEntities(List<? extends CommunicationEntity> entities, boolean removeDuplicates, boolean resort) {
 
    	// Adds every given entry without checking whether it is already present; the
    	// removeDuplicates flag only controls the trailing trim below. Resorting first puts the
    	// new entries in order before the trim looks at the tail.
    	if ( (entities != null) && (!entities.isEmpty()) ) {

        	this.entities.addAll(entities);
        	            
            if (resort) { 
            	Collections.sort(this.entities);
            }

            // drop all entries after the last tweet
            if (removeDuplicates) {
	        	int lastPosition;
				// Walks back from the end to the last Tweet and stops at index 0 even if no tweet
				// is found. For example, [T, T, DM, Gap] stops at index 1, and indices 3 and 2 are
				// removed, leaving [T, T].
				for (lastPosition = this.entities.size() - 1; lastPosition > 0 && !(this.entities.get(lastPosition) instanceof Tweet); lastPosition--) {
				}
				
				if (lastPosition < this.entities.size() - 1) {
					// Removes from the highest index down, so each removal leaves the lower
					// indices still to be removed where they were.
					for (int i = this.entities.size() - 1; i > lastPosition; i--) {
						this.entities.remove(i);
					}
				}
				
            }
        }

    	
    	LogHelper.logInfo(LOG_TAG, "Total list size now: " + this.entities.size());
	}

	public int getCount() {
        return entities.size();
    }

	public Object getItem(int position) {
        return entities.get(position);
    }

	public long getItemId(int position) {
        // Uses the entity's numeric id as the row id.
        return entities.get(position).id;
    }

    /**
     * Called once for each newly inflated row. It looks up all child views and applies the current
     * typeface, sizes and tints. Views missing from a layout come back as null. The unguarded
     * calls below need source, date, quote text, username, text, verified and protected views in
     * every tweet layout.
     */
    protected ViewHolder createViewHolder(View rowView) {
        ViewHolder holder = new ViewHolder();
        holder.contextHolder = rowView.findViewById(R.id.context_holder);
        holder.text = (TextViewCrashSafe) rowView.findViewById(com.elnotec.R.id.text);
        holder.username = (TextView) rowView.findViewById(R.id.username);
        holder.source = (TextView) rowView.findViewById(R.id.source);
        holder.date = (TextView) rowView.findViewById(R.id.date);
        holder.tweetContent = (RelativeLayout) rowView.findViewById(R.id.tweet_content);
        holder.unreadIcon = (ImageView) rowView.findViewById(R.id.unread);
        holder.verifiedIcon = (ImageView) rowView.findViewById(R.id.verified);
        holder.tweetImage = (ImageView) rowView.findViewById(R.id.tweet_image);
        holder.protectedIcon = (ImageView) rowView.findViewById(R.id.ic_stat_protected);
        holder.icon = (ImageView) rowView.findViewById(com.elnotec.R.id.icon);
        holder.roundedOverlay = rowView.findViewById(R.id.rounded_corner_overlay);
        holder.roundedOverlayImage = rowView.findViewById(R.id.rounded_corner_overlay_image);
        holder.tweetImageHolder = rowView.findViewById(R.id.tweet_image_holder);
        holder.mediaCount = (TextView) rowView.findViewById(R.id.media_count);

        holder.quoteHolder = rowView.findViewById(R.id.quote_holder);
        holder.quoteScreenName= (TextView) rowView.findViewById(R.id.quote_screen_name);
        holder.quoteText= (TextView) rowView.findViewById(R.id.quote_text);
        holder.quoteUsername= (TextView) rowView.findViewById(R.id.quote_username);
        holder.quoteImage= (ImageView) rowView.findViewById(R.id.quote_image);
        holder.quoteOverlayImage = rowView.findViewById(R.id.quote_overlay_image);
        holder.quoteImageHolder = rowView.findViewById(R.id.quote_image_holder);
        holder.quoteMediaCount = (TextView) rowView.findViewById(R.id.quote_media_count);

        //-- show / hide ui elements based on adapter settings
        if(!showAvatars){
        	// The text-only layout may omit these views, hence the null checks.
        	if (holder.icon != null) holder.icon.setVisibility(View.GONE);
        	if (holder.tweetImageHolder != null) holder.tweetImageHolder.setVisibility(View.GONE);
       }

        // -- set text formatting 
        holder.source.setTypeface(null, textStyle );
        holder.date.setTypeface(null, textStyle );
        holder.quoteText.setTypeface(null, textStyle );
        holder.quoteScreenName.setTypeface(null, textStyle );

        // With textSize 13, the username is 15 dip, the body 13, date and source 11, and quote
        // texts 10.4.
        holder.username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize+2);
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, metaTextSize);
        holder.source.setTextSize(TypedValue.COMPLEX_UNIT_DIP, metaTextSize);
        holder.quoteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize*0.8f);
        holder.quoteScreenName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize*0.8f);

        //-- icon tints
        DrawableCompat.setTint(holder.verifiedIcon.getBackground(), iconTintColor);
        DrawableCompat.setTint(holder.protectedIcon.getBackground(), iconTintColor);
        bubblePadding = holder.username.getPaddingLeft();
        // Takes the tablet branch only when the tablet-layout preference is on and the device
        // reports as a tablet and not as a phone. That branch hides the date and copies the layout
        // params of the tweet image views onto the quote image views.
        if((settings.isTabletLayoutEnabled() && DeviceInfo.isTablet(activity)) && !DeviceInfo.isPhone((Context) activity)){
        		
        	holder.date.setVisibility(View.GONE);
        
        	if(holder.tweetImageHolder != null)
        	{	
        		// -- re-layout the rounded image frame if available for quotes
        		holder.quoteImageHolder.setLayoutParams(holder.tweetImageHolder.getLayoutParams());
        			
			}
			// -- re-layout the rounded image frame if available
				
			if(holder.tweetImage != null)
			{
				// adjust and align
				holder.quoteImage.setLayoutParams(holder.tweetImage.getLayoutParams());
			}
			if(holder.roundedOverlayImage != null)
			{
				holder.quoteOverlayImage.setLayoutParams(holder.roundedOverlayImage.getLayoutParams());
			}
				
	    }else{
	        // Sets the date visible explicitly in every other case.
	        holder.date.setVisibility(View.VISIBLE);
	    }

        return holder;
    }

    /**
     * These four values must stay 0 to 3, because Android requires each getItemViewType result to
     * be below getViewTypeCount.
     */
    final static int TWEET = 0;
    
    static String fromLabel = " from ";
    static String replyLabel = " in reply to ";
    private final static int TWEET_RIGHT = 1;
    private final static int TWEET_TEXTONLY= 2;


	private final static int TIMELINEGAP= 3;

	/**
	 * Must equal the number of row type constants so that ListView keeps a separate recycle pool
	 * for each layout.
	 */
	public int getViewTypeCount(){
	    return 4;
	}
	
	@Override
	public int getItemViewType(int position) {
		// A null entry is treated as a plain tweet row.
		if (getItem(position) == null ) return TWEET;			
		if (getItem(position) instanceof TimelineGap ) return TIMELINEGAP;			

		boolean isOwn = false;

		// Any entry that is neither a gap nor a Tweet is cast to DirectMessage, so the list must
		// hold only these types.
		if (getItem(position) instanceof Tweet)
		{
			Tweet tweet = (Tweet) getItem(position);
			isOwn =  highlightOwnTweets && accountStore.isOwnAccount(tweet.sender_id);
		} else {
			DirectMessage dm = (DirectMessage) getItem(position);
			isOwn = highlightOwnTweets && accountStore.isOwnAccount(dm.sender_id);
		}

		// For example, an own tweet with highlighting on and avatars shown gives TWEET_RIGHT. With
		// avatars hidden every entry gives TWEET_TEXTONLY, whoever sent it.
		if (showAvatars) {
			if (isOwn && highlightOwnTweets)  {
				return TWEET_RIGHT;
			}else {
				return TWEET;
			}				
		} else	{
			return TWEET_TEXTONLY;				
		}
		
	}
	
	/**
	 * ListView recycles rows by view type, so a non-null convertView always comes from the same
	 * layout as data_type. That is why the holder taken from its tag fits.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		int data_type = getItemViewType(position);				
		
		// A gap row only switches between a loading state with a spinner and a "load more" prompt.
		if (data_type == TIMELINEGAP) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_timelinegap, null);
			}
			
			TimelineGap gap = (TimelineGap) entities.get(position);
			
			TextView textHolder = (TextView) convertView.findViewById(com.elnotec.R.id.text);
			ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.spinner);
			if (gap.isLoading()) {
				textHolder.setText(R.string.gap_loading);
				progress.setVisibility(View.VISIBLE);
			} else {
				textHolder.setText(R.string.gap_loadmore);
				progress.setVisibility(View.GONE);
			}
		} else {
			
			boolean isOwn = false;
			
			Tweet tweet = null;
			DirectMessage dm = null;
			
			// An entry counts as a direct message when it is not a Tweet. Unlike in
			// getItemViewType, isOwn here ignores highlightOwnTweets and only drives the colors.
			boolean isDM = getItem(position) instanceof CommunicationEntity && !(getItem(position) instanceof Tweet);
			if (!isDM) {
				tweet = (Tweet) getItem(position);
				isOwn =  accountStore.isOwnAccount(tweet.sender_id);
			} else {
				dm = (DirectMessage) getItem(position);
				isOwn = accountStore.isOwnAccount(dm.sender_id);
			}

			ViewHolder holder = null;
			if (convertView == null) {
				switch(data_type){
		            case TWEET:
		        	convertView = inflater.inflate(R.layout.list_item_tweet, null);
		            break;

		            case TWEET_RIGHT:
	    			convertView = inflater.inflate(R.layout.list_item_tweet_right, null);
		            break;

		            case TWEET_TEXTONLY:
	    			convertView = inflater.inflate(R.layout.list_item_tweet_textonly, null);
		            break;
				}
				// The holder is built once per inflated row and stored as its tag, so it keeps the
				// settings that were current when it was created.
				holder = createViewHolder( convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	

			 						
			// The typeface is applied on every bind because it can change through settings.
			holder.text.setTypeface(null, textStyle);
			
			
				if (tweet != null){
					// With real names on, the label is "Real Name @screen"; otherwise the screen
					// name comes first and the real name is the smaller trailing part.
					if (showRealNames && tweet.user_name != null) {					
						
							holder.username.setText( buildSizedLabel(tweet.user_name, "@" + tweet.user_screenname, textStyle, usernameSpan, plainStyleSpan, labelSize) );
							
					} else {
						
							holder.username.setText( buildSizedLabel("@" + tweet.user_screenname, tweet.user_name, textStyle, usernameSpan, plainStyleSpan, labelSize));	
							
					}

					// The row id is tagged on the text view so that click handling can find the
					// entry.
					holder.text.setText( appendMediaUrls( tweet, tweet.getDisplayText() ));
					holder.text.setTag( new Long( tweet.getId() ) );	
					
				} else 
				if (dm != null) {
					if (showRealNames && dm.user_name != null) {					
						
							holder.username.setText( buildSizedLabel(dm.user_name, "@" + dm.user_screenname, textStyle, usernameSpan, plainStyleSpan, labelSize) );
							
					} else {
						
							holder.username.setText( buildSizedLabel("@" + dm.user_screenname, dm.user_name, textStyle, usernameSpan, plainStyleSpan, labelSize));	
							
					}

					holder.text.setText( dm.getDisplayText() );
					holder.text.setTag( new Long( dm.getId() ) );	
					
				}

				
				// Resets parts a recycled row may carry over. The bind methods below show the
				// image holder again when there is a preview.
				if (holder.tweetImageHolder != null){
					holder.tweetImageHolder.setVisibility(View.GONE);
					convertView.setBackgroundDrawable(null);
					holder.icon.setVisibility(View.VISIBLE);
				}

				// bindDirectMessage sets the username and text again with its own rules, so those
				// settings replace the ones above for messages.
				if (isDM)
					bindDirectMessage(isOwn,parent, holder, convertView, dm, filterMode);
				
				else
					bindTweet(isOwn, parent, holder, convertView, tweet, filterMode);
				
				//-- create rounded dialogs for images/icons as needed

		        if (isOwn ) {

		        	holder.roundedOverlay.setBackgroundDrawable(new RoundedBackgroundDrawable(bubbleStyle ? bodyBackgroundColor : userBubbleColor, cornerRadius));
		        	holder.roundedOverlayImage.setBackgroundDrawable(new RoundedBackgroundDrawable(userBubbleColor, cornerRadius));
		        	holder.quoteOverlayImage.setBackgroundDrawable(new RoundedBackgroundDrawable(userBubbleColor, cornerRadius));
		        	
				} else if (isDM) {
		        	holder.roundedOverlay.setBackgroundDrawable(new RoundedBackgroundDrawable(bubbleStyle ? bodyBackgroundColor : dmBubbleColor, cornerRadius));
		        	holder.roundedOverlayImage.setBackgroundDrawable(new RoundedBackgroundDrawable(dmBubbleColor, cornerRadius));
		        	holder.quoteOverlayImage.setBackgroundDrawable(new RoundedBackgroundDrawable(dmBubbleColor, cornerRadius));
				} else if (tweet.isMention) {
		        	holder.roundedOverlay.setBackgroundDrawable(new RoundedBackgroundDrawable(bubbleStyle ? bodyBackgroundColor : mentionBubbleColor, cornerRadius));
		        	holder.roundedOverlayImage.setBackgroundDrawable(new RoundedBackgroundDrawable(mentionBubbleColor, cornerRadius));
		        	holder.quoteOverlayImage.setBackgroundDrawable(new RoundedBackgroundDrawable(mentionBubbleColor, cornerRadius));
				} else {
		        	holder.roundedOverlay.setBackgroundDrawable(new RoundedBackgroundDrawable(bubbleStyle ? bodyBackgroundColor : genericBackgroundColor, cornerRadius));
		        	holder.roundedOverlayImage.setBackgroundDrawable(new RoundedBackgroundDrawable(bubbleStyle ? plainBubbleColor : genericBackgroundColor, cornerRadius));
		        	holder.quoteOverlayImage.setBackgroundDrawable(new RoundedBackgroundDrawable(bubbleStyle ? plainBubbleColor : genericBackgroundColor, cornerRadius));
				}
			}
		
		return convertView;
	}

	/**
	 * Used only for the text-only layout, where no image preview is shown. It appends each media
	 * display URL the text does not already contain, each with a leading space.
	 */
	private CharSequence appendMediaUrls(Tweet entity,
			StringUrlSpan displayText) {
		
		CharSequence result = displayText;
		
		// handle additional entities here that might get lost
		// make sure entity is part of urls
		if (!showAvatars) {
			List<String> urlList = new ArrayList<String>();
			MediaEntity[] mediaEntities = entity.getMediaEntities();
			if (mediaEntities != null && mediaEntities.length > 0) {
				for (MediaEntity media : mediaEntities) {
					// urlList stops a URL shared by several media entries from being appended
					// twice. For example, two entries with the same display URL add it only once.
					if (!urlList.contains(media.getDisplayUrl()) && displayText.toString().indexOf(media.getDisplayUrl()) == -1 ) {
						Spannable meta = new SpannableString(" " + media.getDisplayUrl());
						
						meta.setSpan(new StyleSpan(textStyle), 0, meta.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						meta.setSpan(new StyleSpan(Typeface.NORMAL), 0, meta.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						meta.setSpan(usernameSpan, 0, meta.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						meta.setSpan(plainStyleSpan, 0, meta.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						result = TextUtils.concat(result, meta);
					}
					
					urlList.add(media.getDisplayUrl());
				}
			}
		}
		
		return result;
		
	}

	/**
	 * Fills a row for a direct message. The background follows bubbleStyle and color coding, and
	 * the quote block, source line and verified badge are always cleared.
	 */
	private void bindDirectMessage(boolean isOwn, View parent, final ViewHolder holder, View row,
			final DirectMessage dm, String filterMode) {

		holder.quoteHolder.setVisibility(View.GONE);
		// Clears the retweet or location icon that a recycled tweet row may still show.
		holder.source.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		
		// -- draw a solid bubble color
		if (bubbleStyle){
			
        	//-- draw bubble
	        if(settings.isColorCodingEnabled()) {
	        	holder.tweetContent.setBackgroundDrawable( new BubbleDrawable(bubbleRadius ,bubbleStrokeWidth,-1,dmBubbleColor, dmBubbleColor, bubbleShadeColor,false).withPadding(bubblePadding));
			} else {
	        	holder.tweetContent.setBackgroundDrawable( new BubbleDrawable(bubbleRadius ,bubbleStrokeWidth,-1,plainBubbleColor, plainBubbleColor,bubbleShadeColor,false).withPadding(bubblePadding));
		        }

			row.setBackgroundResource(
					ThemeUtils.resolveThemeResourceId(activity.getTheme(), R.attr.tweetBackgroundBubble) 
					);			
		}
		else {
	        if(settings.isColorCodingEnabled()) {
				row.setBackgroundResource(
						ThemeUtils.resolveThemeResourceId(activity.getTheme(), R.attr.tweetBackgroundDm));			
			} else {
				row.setBackgroundResource(
						ThemeUtils.resolveThemeResourceId(activity.getTheme(), R.attr.tweetBackgroundGeneric)
						);			
			}
		}

        holder.verifiedIcon.setVisibility(View.GONE);

        // The unread icon appears only for unread messages and only under the "all" or
        // "onlymentionsdm" filter.
        if (filterMode.equals("all") || filterMode.equals("onlymentionsdm")) {
        	holder.unreadIcon.setVisibility(dm.isRead ? View.GONE : View.VISIBLE);
		} else {
			holder.unreadIcon.setVisibility(View.GONE);
		}

		holder.icon.setTag(new Long(dm.getId()));
        bindMedia(dm, holder, true);

        // With real names off and a null label, the label is the bare screen name without "@".
        if (showRealNames && dm.user_name != null) {
         	
 				holder.username.setText(buildSizedLabel(dm.user_name, "@" + dm.user_screenname, textStyle, usernameSpan, plainStyleSpan, labelSize) );
 			
 	} else {
 		holder.username.setText(buildSizedLabel(dm.user_screenname, null, textStyle, usernameSpan, plainStyleSpan, labelSize) );
 	}
        holder.text.setText(dm.getDisplayText());
        holder.text.setTag(new Long(dm.getId()));
        
        //-- linkify - turn mentions and hashtags into clickable links
        LinkifyHelper.addLinks(holder.text, TwitterApiPlus.TWITTER_PATTERN, HashtagExtractor.HASHTAG_PATTERN, "twitter://com.galvibex.GalvibexProfile/", null, urlTransform);
        
		// Any exception from the avatar load or date formatting is printed and swallowed, so the
		// row keeps whatever avatar or date it already showed.
		try {
			
			// When AvatarLoader.load returns false, the default profile picture is shown.
			if (showAvatars && !AvatarLoader.load(this, holder.icon, AppPreferences.getExternalDataDir() + dm.getAvatarHash(), dm.getUserAvatarForResolution(), 72, false, true, imageDownloader.isConnected()))
			{
				holder.icon.setImageResource(R.drawable.default_profile_normal);
			}
			
            
            holder.source.setText("");
            holder.date.setText(useAbsoluteDates?TimeFormat.formatDateTime(dm.getCreatedAt()):TimeFormat.relativeTime(dm.getCreatedAt()));
            
	
		} catch (Exception e) {
				e.printStackTrace();
		}
        // The text-only layout never shows these badges.
        if (!showAvatars) {
        	holder.unreadIcon.setVisibility(View.GONE);
        	holder.verifiedIcon.setVisibility(View.GONE);
		}

	} 
	
	/**
	 * Shows the loading placeholder first, so a recycled row never briefly shows the previous
	 * sender's avatar. The picture then comes from the image loader, the cached file, or a
	 * download.
	 */
	private void loadAvatar(boolean prependUser, final ViewHolder holder,
			CommunicationEntity tweet) {
		/* avatar image */
		holder.icon.setImageResource(R.drawable.ic_avatar_loading);

		String hash = tweet.getAvatarHash();
		String url = tweet.getUserAvatarForResolution();
		
		// -- use new image loader
		if (imageLoader != null) imageLoader.load(url, holder.icon, R.drawable.ic_avatar_loading);
		else {
			File f = new File(AppPreferences.getExternalDataDir() + hash);
			// A zero-length file is treated as missing and downloaded again.
			if (f.exists() && (f.length()) > 0) {
				try {
						// Clearing the URI first means the next call is not skipped when the
						// recycled view already holds the same file URI.
						holder.icon.setImageURI(null);
						holder.icon.setImageURI(Uri.fromFile(f));
						// -- refresh the cached avatar when it is older than 10200 seconds
						if (f.lastModified() < System.currentTimeMillis() - 10200000L) {
							AvatarLoader.load(this, holder.icon, AppPreferences.getExternalDataDir() + hash, url, 72, false, true, imageDownloader.isConnected());
						}
				} catch(Exception e){
					// An out-of-memory error or any other failure falls back to the placeholder
					// after requesting garbage collection.
					System.gc();
					e.printStackTrace();
   	         	 	holder.icon.setImageResource(R.drawable.ic_avatar_loading);
				} catch(OutOfMemoryError oome){
					System.gc();
					oome.printStackTrace();
   	         	 	holder.icon.setImageResource(R.drawable.ic_avatar_loading);
				}
			}       	      // -- avatar does not exist. At first request it
			else {						boolean result = AvatarLoader.load(this, holder.icon, AppPreferences.getExternalDataDir() + hash, url, 72, false, true, imageDownloader.isConnected());
				if( !result){
					holder.icon.setImageResource(R.drawable.ic_avatar_loading);
				}
			}
		}
	}

	/**
	 * Fills a row for a tweet with its background, date, source line, badges, media preview and
	 * quoted tweet. The style is read from settings at bind time here, not from the bubbleStyle
	 * field.
	 */
	private void bindTweet(final boolean isOwn, View parent, final ViewHolder holder, View row, final Tweet tweet, String filterMode) {
		if (showAvatars) loadAvatar(false, holder, tweet);
		
		if (settings.getTweetStyle().equals("bubble")) {
	        if(settings.isColorCodingEnabled()) {
	        	if (isOwn){
	    	        	holder.tweetContent.setBackgroundDrawable( new BubbleDrawable(bubbleRadius ,bubbleStrokeWidth,-1,userBubbleColor, userBubbleColor, bubbleShadeColor, highlightOwnTweets).withPadding(bubblePadding));	        		
	        	} else {
		        	if (tweet.isMention) {
						holder.tweetContent.setBackgroundDrawable( new BubbleDrawable(bubbleRadius ,bubbleStrokeWidth,-1,mentionBubbleColor, mentionBubbleColor, bubbleShadeColor).withPadding(bubblePadding));
					} else {
						holder.tweetContent.setBackgroundDrawable( new BubbleDrawable(bubbleRadius ,bubbleStrokeWidth,-1,plainBubbleColor, plainBubbleColor, bubbleShadeColor).withPadding(bubblePadding));
					}
		        }				
			} else {
				if (isOwn){
		        	holder.tweetContent.setBackgroundDrawable( new BubbleDrawable(bubbleRadius ,bubbleStrokeWidth,-1,plainBubbleColor, plainBubbleColor, bubbleShadeColor, highlightOwnTweets).withPadding(bubblePadding));	        		
				} else {
					holder.tweetContent.setBackgroundDrawable( new BubbleDrawable(bubbleRadius ,bubbleStrokeWidth,-1,bodyBackgroundColor, bodyBackgroundColor, bubbleShadeColor).withPadding(bubblePadding));
					
				}				
			}

			row.setBackgroundResource(
					ThemeUtils.resolveThemeResourceId(activity.getTheme(), R.attr.tweetBackgroundBubble)
					);			
		}
		else {
	        // Without color coding, an active ThemeStyle gives a transparent row; otherwise the
	        // generic background is used.
	        if(!settings.isColorCodingEnabled() && ThemeStyle.active) {
				row.setBackgroundColor(Color.TRANSPARENT);			
			} else if(settings.isColorCodingEnabled()) {
				if (isOwn){
					row.setBackgroundResource(
							ThemeUtils.resolveThemeResourceId(activity.getTheme(), R.attr.tweetBackgroundUsertweet)
							);			
				} else {
					if (tweet.isMention) {
						row.setBackgroundResource(
								ThemeUtils.resolveThemeResourceId(activity.getTheme(), R.attr.tweetBackgroundMention)
								);			
					} else 
						row.setBackgroundResource(
								ThemeUtils.resolveThemeResourceId(activity.getTheme(), R.attr.tweetBackgroundGeneric)
								);			
					
				}				
			} else {
				row.setBackgroundResource(
						ThemeUtils.resolveThemeResourceId(activity.getTheme(), R.attr.tweetBackgroundGeneric)
						);			
			}
	        
		}
		
		// Hidden here, and bindMedia shows it again only when it finds a preview.
		if (holder.tweetImageHolder != null)
			holder.tweetImageHolder.setVisibility(View.GONE);

		holder.date.setText(useAbsoluteDates?TimeFormat.formatDateTime(tweet.createdAt):TimeFormat.relativeTime(tweet.createdAt));

		bindMedia(tweet, holder, true);
		
		holder.source.setVisibility(View.VISIBLE);
		
				// The source line uses the first case that applies: retweet, place name,
				// coordinates, then the source or reply line if that setting is on; otherwise the
				// view is hidden. For example, a retweet with real names on shows the localized
				// prefix followed by the retweeter's name.
				if (tweet.retweeted_status_id > 0) {
					holder.source.setText( retweetPrefix + (showRealNames && (tweet.retweeted_username != null) && tweet.retweeted_username.length()>0?tweet.retweeted_username:"@" + tweet.retweeted_screenname) );
				holder.source.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stat_retweeted, 0,0,0);
		} else if (tweet.hasLocationName()) {
			holder.source.setText( tweet.location_name );
			holder.source.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stat_location, 0,0,0);
		} else if (tweet.hasLocation()) {
			holder.source.setText(tweet.latitude  + "/" + tweet.longitude);
			holder.source.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stat_location, 0,0,0);
		} else  if(settings.isShowTweetSource()){ 
			// The string "null" counts as no reply user. The line then reads, for example, "• in
			// reply to ann" or "• from " followed by the source.
			holder.source.setText( "\u2022 " + (tweet.reply_user != null && !tweet.reply_user.equals("null")? replyLabel + tweet.reply_user : fromLabel + tweet.source));
			holder.source.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		} else {
			holder.source.setVisibility(View.GONE);
		}

		// -- tint the source icons as needed
		Drawable[] drawables = holder.source.getCompoundDrawables();
		for (Drawable drawable : drawables) {
			if (drawable != null)
				DrawableCompat.setTint( drawable, iconTintColor);
		}
		holder.source.setCompoundDrawables( drawables[0], drawables[1],drawables[2], drawables[3] );
        
        if (showAvatars){
            holder.verifiedIcon.setVisibility(tweet.verified ? View.VISIBLE : View.GONE);
    		holder.protectedIcon.setVisibility(tweet.is_public ? View.GONE: View.VISIBLE);
            // The unread icon needs onlyMentions to be true and the filter to allow it. For
            // example, a non-mention under "onlymentionsdm" never shows it.
            if ((filterMode.equals("all") || (tweet.isMention && filterMode.equals("onlymentionsdm"))) && onlyMentions) {
            	holder.unreadIcon.setVisibility(tweet.isRead ? View.GONE : View.VISIBLE);
    		} else {
    			holder.unreadIcon.setVisibility(View.GONE);
    		}
        	holder.icon.setTag(new Long(tweet.id));
        }
		
		// Own tweets never show the verified or protected badges.
		if (showAvatars) { 	if(isOwn){
	         	holder.verifiedIcon.setVisibility(View.GONE);
	         	holder.protectedIcon.setVisibility(View.GONE);
        	 }
		} 
		
      	 if( ! showAvatars){
      		 holder.unreadIcon.setVisibility(View.GONE);
        	 holder.verifiedIcon.setVisibility(View.GONE);
      		 holder.protectedIcon.setVisibility(View.GONE);
        	}
      	 
      	 // -- try to load quoted pic if available - rounded corners
      	 if (tweet.getQuotedId() > 0 ){
				holder.quoteHolder.setVisibility(View.VISIBLE);
				holder.quoteText.setText(tweet.getQuotedText());
				
				if (showRealNames) {					
				
						holder.quoteScreenName.setText(buildLabel(tweet.getQuotedUserName(), "@" + tweet.getQuotedScreenName(), textStyle, usernameSpan, plainStyleSpan) );
						
				} else {
						holder.quoteScreenName.setText( buildLabel("@" + tweet.getQuotedScreenName(), tweet.getQuotedUserName(),textStyle, usernameSpan, plainStyleSpan));	
				}
				
				// --- show the image if available
				if (TextUtils.isEmpty(tweet.getQuotedPicture()) || !showAvatars){
					
					String picture = null;
					// -- check if the tweet has an image associated with it
					Matcher matcher = LinkifyHelper.URL_PATTERN.matcher(tweet.getQuotedText());
					while (matcher.find()) {
						String url =  "http://" + matcher.group();
						MediaUtils.MediaPreview pv = MediaUtils.buildPreview(url, 200);

						// Compares by identity with the EMPTY marker that buildPreview returns
						// when a link has no preview.
						if (pv != MediaUtils.EMPTY ) {
							picture = pv.getId(); 
							break;
						}
					}					
					
					if (!TextUtils.isEmpty(picture) && showAvatars ){
						holder.quoteImageHolder.setVisibility(View.VISIBLE);
						loadImage(picture, holder.quoteImage);
					} else {
						holder.quoteImageHolder.setVisibility(View.GONE);
					}
				} else {
					holder.quoteImageHolder.setVisibility(View.VISIBLE);
					// A quoted video gets a play icon with no number; two or more quoted media get
					// their count; anything else hides the badge.
					if (tweet.isQuotedVideo()) {
						holder.quoteMediaCount.setText("");
						holder.quoteMediaCount.setVisibility(View.VISIBLE);
						holder.quoteMediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
					} else if (tweet.getQuotedMediaCount() > 1) {
						holder.quoteMediaCount.setText(String.valueOf(tweet.getQuotedMediaCount()));
						holder.quoteMediaCount.setVisibility(View.VISIBLE);
						holder.quoteMediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					} else {
						holder.quoteMediaCount.setText("");
						holder.quoteMediaCount.setVisibility(View.GONE);
						holder.quoteMediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
					loadImage(tweet.getQuotedPicture(), holder.quoteImage);
				}
      	 } else {
      		 holder.quoteHolder.setVisibility(View.GONE);
      	 }
	}

	/**
	 * Loads the picture through imageLoader when there is one; otherwise it fetches through
	 * ImageCache and sets the bitmap on the UI thread, since views may only be touched there.
	 */
	private void loadImage(String url, final ImageView imageView) {
		if (imageLoader != null) {
			imageLoader.load(url, imageView);
		} else {
			ImageCache.fetch(url, null, new ImageCache.Callback() {
				@Override
				public void onImageLoaded(final Bitmap bitmap, String imageUrl, String path) {
					if (TweetAdapter.this.activity != null) {
						TweetAdapter.this.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Chooses one preview picture for the row and a media count. It tries media entities first,
	 * then previewable link spans, and finally raw URLs found in the text. The preview shows only
	 * when avatars are shown.
	 */
	protected void bindMedia(CommunicationEntity entity, final ViewHolder holder, boolean withPreview) {
		URLSpan[] spans = entity.getDisplayText().getUrlSpans();
		MediaUtils.MediaPreview preview = null;
		List<String> mediaUrls = new ArrayList<String>();
		MediaEntity[] mediaEntities;
		String imageUrl;
		if (entity instanceof Tweet && (mediaEntities = ((Tweet) entity).getMediaEntities()) != null) {
			imageUrl = null;
			for (MediaEntity media : mediaEntities) {
				// Once imageUrl is set, buildPreview is no longer called, so preview keeps the
				// first usable media preview. Every media URL is still collected.
				if (imageUrl == null) preview = MediaUtils.buildPreview(media.getMediaUrl(), 200);
				if (preview != MediaUtils.EMPTY && imageUrl == null) {
					imageUrl = preview.getId();
				}
				mediaUrls.add(media.getMediaUrl());
			}
		} else {
			preview = null;
			imageUrl = null;
		}

		// -- count previewable links that are not media entities
		int extraCount = 0;
		// Each link span that is not a media URL and has a preview adds one to extraCount. The
		// first preview found stays the one displayed.
		for (URLSpan span : spans) {
			if (span instanceof StringSpanInfo && !mediaUrls.contains(span.getURL())) {
				MediaUtils.MediaPreview spanPreview = MediaUtils.buildPreview(span.getURL(), 200);
				if (spanPreview != MediaUtils.EMPTY) {
					if (preview == null) {
						imageUrl = imageUrl == null ? spanPreview.getUrl() : imageUrl;
					} else {
						spanPreview = preview;
					}
					preview = spanPreview;
					extraCount++;
				}
			}
		}

		// -- fall back to links found in the plain text
		if (imageUrl == null) {
			Matcher matcher = LinkifyHelper.URL_PATTERN.matcher(entity.getText());
			while (matcher.find()) {
				preview = MediaUtils.buildPreview("http://" + matcher.group(), 200);
				if (preview != MediaUtils.EMPTY) {
					imageUrl = preview.getId();
					break;
				}
			}
		}

		if (imageUrl != null && showAvatars) {
			holder.tweetImage.setImageResource(R.drawable.photoframe);
			holder.tweetImageHolder.setVisibility(View.VISIBLE);
			holder.tweetImage.setVisibility(View.VISIBLE);
			if (imageLoader != null) {
				imageLoader.load(preview.getUrl(), holder.tweetImage);
			} else {
				// The requested URL is tagged on the view so a callback that arrives after the row
				// was recycled for another entry sees a different tag and leaves the image alone.
				final String requestedUrl = imageUrl;
				holder.tweetImage.setTag(requestedUrl);
				ImageCache.fetch(imageUrl, null, new ImageCache.Callback() {
					@Override
					public void onImageLoaded(final Bitmap bitmap, String url, String path) {
						if (TweetAdapter.this.activity != null) {
							TweetAdapter.this.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (requestedUrl.equals(holder.tweetImage.getTag())) {
										holder.tweetImage.setImageBitmap(bitmap);
									}
								}
							});
						}
					}
				});
			}
			// The count is the number of media entities plus extraCount. For example, two photos
			// and one previewable link show "3".
			if (entity.mediaEntities != null && entity.mediaEntities.length + extraCount > 1) {
				holder.mediaCount.setText(String.valueOf(entity.mediaEntities.length + extraCount));
				holder.mediaCount.setVisibility(View.VISIBLE);
				holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else if (entity.mediaEntities != null && entity.mediaEntities.length > 0
					&& entity.mediaEntities.length + extraCount == 1) {
				// A single video gets a play icon with no number; a single picture hides the
				// badge.
				if (entity.mediaEntities[0] instanceof VideoEntity) {
					holder.mediaCount.setText("");
					holder.mediaCount.setVisibility(View.VISIBLE);
					holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
				} else if (holder.mediaCount != null) {
					holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					holder.mediaCount.setVisibility(View.GONE);
				}
			} else if (holder.mediaCount != null) {
				holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				holder.mediaCount.setVisibility(View.GONE);
			}
		} else if (holder.tweetImageHolder != null) {
			holder.tweetImageHolder.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the given user's profile image URL on every entity in the list, then redraws. An empty
	 * list is left untouched and not redrawn.
	 */
	public void updateUserAvatar(User user) {
		if (entities != null && !entities.isEmpty()) {
			for (CommunicationEntity entity : entities) {
				entity.setUser_avatar(user.getProfileImageUrl());
			}
			notifyDataSetChanged();
		}
	}

	public Long getLastTweetId() {
		return getLastIdOf(Tweet.class);
	}

	public Long getFirstTweetId() {
		return getFirstIdOf(Tweet.class);
	}

	/**
	 * Matches the exact runtime class, so subclasses of type are not found. Scans from the end and
	 * returns null when nothing matches.
	 */
	public Long getLastIdOf(Class<? extends CommunicationEntity> type) {
		for (int i = entities.size() - 1; i >= 0; i--) {
			if (type == entities.get(i).getClass()) {
				return entities.get(i).getId();
			}
		}
		return null;
	}

	/**
	 * Same exact-class match as getLastIdOf, scanning from the front.
	 */
	public Long getFirstIdOf(Class<? extends CommunicationEntity> type) {
		for (int i = 0; i < entities.size(); i++) {
			if (type == entities.get(i).getClass()) {
				return entities.get(i).getId();
			}
		}
		return null;
	}

	/**
	 * An entry whose class matches is cast to Tweet, so type must be Tweet or a Tweet subclass;
	 * any other matching type throws ClassCastException.
	 */
	public Long getLastIdOf(Class<? extends CommunicationEntity> type, boolean isMention) {
		for (int i = entities.size() - 1; i >= 0; i--) {
			CommunicationEntity entity = entities.get(i);
			if (type == entity.getClass() && ((Tweet) entity).isMention == isMention) {
				return entities.get(i).getId();
			}
		}
		return null;
	}

	public Long getFirstIdOf(Class<? extends CommunicationEntity> type, boolean isMention) {
		for (int i = 0; i < entities.size(); i++) {
			CommunicationEntity entity = entities.get(i);
			if (type == entity.getClass() && ((Tweet) entity).isMention == isMention) {
				return entities.get(i).getId();
			}
		}
		return null;
	}

	/**
	 * Passing -1 as the size makes the label part use the shared relativeSizeRatio instead of a
	 * pixel size.
	 */
	public static Spannable buildLabel(String name, String label, int style, ForegroundColorSpan nameColor, StyleSpan nameStyle) {
		return buildSizedLabel(name, label, style, nameColor, nameStyle, -1);
	}

	public static Spannable buildSizedLabel(String name, String label, int style, ForegroundColorSpan nameColor, StyleSpan nameStyle, int labelSize) {
		if (name == null) {
			name = "";
		}
		Spannable spannable;
		if (label != null) {
			spannable = new SpannableString(name + " " + label);
		} else {
			if (name == null) {
				return new SpannableString("");
			}
			spannable = new SpannableString(name);
		}
		// The base style covers the whole text. The NORMAL span and the spans added after it then
		// apply to the name part, from 0 to nameLength.
		spannable.setSpan(new StyleSpan(style), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		int nameLength;
		if (name == null) {
			nameLength = 0;
		} else {
			nameLength = name.length();
		}
		spannable.setSpan(new StyleSpan(Typeface.NORMAL), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(nameColor, 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(nameStyle, 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// -- shrink the label that follows the name
		if (nameLength + 1 <= spannable.length()) {
			spannable.setSpan(labelSize > 0 ? new AbsoluteSizeSpan(labelSize) : new RelativeSizeSpan(relativeSizeRatio), nameLength, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), nameLength, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/**
	 * Does not notify the list; clearAndRefresh does the same and redraws.
	 */
	public void clearEntities() {
		entities.clear();
	}

	public void clearAndRefresh() {
		entities.clear();
		notifyDataSetChanged();
	}

	/**
	 * Scans the whole list, so when several entries share the id only the last one found is
	 * removed. The list is redrawn even when nothing matched.
	 */
	public void removeEntity(long id) {
		if (entities != null && !entities.isEmpty()) {
			CommunicationEntity found = null;
			for (CommunicationEntity candidate : entities) {
				if (candidate.getId() == id) {
					found = candidate;
				}
			}
			if (found != null) {
				entities.remove(found);
			}
		}
		notifyDataSetChanged();
	}

	public void setOnlyMentions(boolean onlyMentions) {
		this.onlyMentions = onlyMentions;
	}

	/**
	 * Takes effect on the next bind. Rows already loaded through the fallback paths keep their
	 * images.
	 */
	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
}
