/*
 * Binds a sorted, in-memory list of CommunicationEntity items (tweets, direct messages and
 * timeline gaps) to Android list rows. The constructor copies theme colours and user preferences
 * into fields, and reloadTheme later re-reads the preference-driven ones and redraws. getView
 * picks one of four row layouts through getItemViewType and caches the child views in a ViewHolder
 * tag. It then hands off to styleTweet or styleDirectMessage, which choose bubble or bar
 * backgrounds, load avatars and image previews, and fill the source, date and unread indicators.
 * The add, set, remove and clear methods change the shared tweets list that every binding method
 * reads; some of them notify the list and others leave that to the caller.
 */
package com.lantator.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.base.TimelineGap;
import com.lantator.helper.HashtagHelper;
import com.lantator.helper.ImagePreviewHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.helper.util.TimeFormatUtils;
import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.UrlEntity;
import com.lantator.net.NetworkManager;
import com.lantator.net.image.ImageFetcher;
import com.lantator.ui.ImageCache;
import com.lantator.ui.MyLinkify;
import com.lantator.ui.MyURLSpan;
import com.lantator.ui.StringSpanInfo;
import com.lantator.ui.StringUrlSpan;
import com.lantator.ui.drawable.BubbleDrawable;
import com.lantator.ui.drawable.RoundedCornerInvertedDrawable;
import com.lantator.ui.themes.ApkTheme;
import com.lantator.ui.themes.UberSocialTheme;
import com.lantator.ui.widgets.VerticalAdjustmentSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

/**
 * An adapter for displaying tweets.
 */
public class TweetAdapter extends BaseAdapter {

    /**
     * Row view types returned by getItemViewType; their values 0 to 3 must stay below the 4
     * returned by getViewTypeCount so the list can recycle rows per type.
     */
    protected static final int VIEW_TYPE_LEFT = 0;
    protected static final int VIEW_TYPE_RIGHT = 1;
    protected static final int VIEW_TYPE_TEXT = 2;
    protected static final int VIEW_TYPE_GAP = 3;
    /**
     * Padding and triangle size are passed to every BubbleDrawable this adapter builds;
     * triangleSize is static and not final, so changing it affects every instance.
     */
    protected static final int padding = 3; // default padding
    protected static int triangleSize = 10;

    protected final Activity activity;
    /**
     * Backing list behind every position; all adds, removals and lookups work on it, and the
     * constructor replaces this initial empty list with a new one.
     */
    protected List<CommunicationEntity> tweets = new ArrayList<CommunicationEntity>(0);
    private final String TAG = "TweetAdapter";

    protected int fontSize = 12;

    /**
     * These labels are static, so each new adapter's constructor overwrites them for all instances
     * with the localized strings.
     */
    static String label_from = " from ";
    static String label_in_reply_to = " in reply to ";
    protected boolean displayScreenNames;
    private boolean showExactTimestamp;
    protected boolean enableAvatars;
    /**
     * Prefix of the source line for retweets; the constructor replaces it with the localized
     * string plus a trailing space.
     */
    String retweetText = "Retweeted by ";
    protected UberSocialTheme theme;

    private int usertweetBubbleColor;
    private int mentionBubbleColor;

    public int usernameColor;
    public int globalTextColor;
    public int smallTextColor;
    public int linkColor;
    public int plaintweetBubbleColor;
    public int bubbleShadeColor;
    public int directmessageBubbleColor;
    public int tweetplaintextColor;
    public int contextRailWidth;
    /**
     * Set in the constructor to 48 dp in pixels; corner_radius is derived from it.
     */
    int avatar_image_size;
    public StateListDrawable highlightGradient;
    public ForegroundColorSpan appHighlightColor;
    StyleSpan appHighlightStyle;
    /**
     * Only stored and returned by the current-position accessors; row binding never reads it.
     */
    int currentPosition = 0;
    /**
     * Typeface style bits taken from the italic and bold preferences; applied to tweet text,
     * source, date and the username spans.
     */
    int textStyle = 0;
    boolean useThemeBackground = false;
    /**
     * assignTheme sets this from the theme, then reloadTheme overwrites it from the layout
     * preference; it chooses the colour behind the avatar corner overlay.
     */
    boolean bubbleLayout = true;
    private boolean showOwnTweetsInverted;
    boolean use_high_res_avatars;
    /**
     * False by default; styleTweet shows a tweet's unread mark only while this is true, in
     * addition to the unreadOptions rule.
     */
    private boolean unreadMarksEnabled = false;
    /**
     * Radius for the rounded-corner overlays; the constructor recomputes it as avatar_image_size /
     * 8.
     */
    protected int corner_radius = 6;
    /**
     * Callback for load failures; this class only stores it through setOnLoadListener.
     */
    public interface OnLoadListener {
        /**
         * Called when loading failed.
         *
         * @param adaptr the adapter which did not find anything.
         */
        void onLoadFailed(TweetAdapter adaptr);

    }

    OnLoadListener loadListener;
    protected UberSocialPreferences prefs;

    protected TwitterApiPlus twApi;
    /**
     * Unread-mark preference value; the styling methods test it against "all" and
     * "onlymentionsdm".
     */
    private String unreadOptions;
    /**
     * Shared by every row when direct message text is linkified in styleDirectMessage.
     */
    Linkify.TransformFilter transformFilter;
    LayoutInflater mInflater;
    NetworkManager networkManager;

    /**
     * Create an instance of TweetAdapter by providing it an existing list of tweets
     * and an activity.
     *
     * @param act                the activity responsible for creating this adapter.
     * @param twitts             an existing list of tweets to populate the listview with.
     * @param useThemeBackground whether the theme background is used.
     */
    public TweetAdapter(Activity act, List<? extends CommunicationEntity> twitts,
                        boolean useThemeBackground) {

        // Theme, cached API and preferences all come from the application object, so act must
        // belong to an UberSocialApplication.
        UberSocialApplication app = (UberSocialApplication) act.getApplication();
        theme = app.getUberSocialTheme();
        twApi = app.getCachedApi();
        // assignTheme does not read prefs, so it can run before prefs is assigned further down.
        assignTheme(theme);
        // The items are copied, so later changes to the caller's list don't reach the adapter;
        // null input leaves the list empty.
        tweets = new ArrayList<CommunicationEntity>();
        if (twitts != null) {
            this.tweets.addAll(twitts);
        }
        // Sorted by CommunicationEntity's natural order; the oldest/newest id lookups treat list
        // order as time order.
        Collections.sort(tweets);
        this.activity = act;
        this.useThemeBackground = useThemeBackground;
        mInflater = LayoutInflater.from(act);
        // prefs has to be set before reloadTheme runs, because reloadTheme reads it.
        prefs = app.getPrefs();
        this.showOwnTweetsInverted = app.getPrefs().isShowOwnTweetsInverted();
        // Rounds 48 dp to whole pixels: density 2.0 gives 96.5, which truncates to 96, so
        // corner_radius becomes 96 / 8 = 12.
        avatar_image_size = (int) (48 * act.getResources().getDisplayMetrics().density + 0.5f);
        corner_radius = avatar_image_size / 8;

        use_high_res_avatars = prefs.useHighResAvatars();

        // Overrides some values assignTheme just set, including appHighlightColor and
        // bubbleLayout, and loads the font size, avatar and timestamp preferences.
        reloadTheme(app.getUberSocialTheme());
        transformFilter = new Linkify.TransformFilter() {
            public final String transformUrl(final Matcher match, String url) {
                // Turns a matched mention or hashtag into the link suffix by trimming it and
                // dropping its first character, so " @alice" becomes "alice".
                return url.trim().substring(1);
            }
        };
        // Typeface.BOLD is 1 and Typeface.ITALIC is 2, so with both preferences on the sum is 3,
        // which is Typeface.BOLD_ITALIC.
        textStyle = (prefs.isItalicStyleSelectedForTweets() ? Typeface.ITALIC : 0)
                + (prefs.isBoldStyleSelectedForTweets() ? Typeface.BOLD : 0);
        unreadOptions = prefs.getUnreadOptions();
        app.getCachedApi().getAccount();
        retweetText = act.getText(R.string.info_retweettext).toString() + ' ';
        // Keeps the spacing the source line relies on: label_from ends with a space, and
        // label_in_reply_to is padded on both sides.
        label_from = act.getText(R.string.tweet_label_from) + " ";
        label_in_reply_to = " " + act.getText(R.string.tweet_label_in_reply_to) + " ";
        // 6 dp in pixels with the same rounding; density 1.5 gives 9.5, which truncates to 9.
        contextRailWidth = (int) (6 * act.getResources().getDisplayMetrics().density + 0.5f);
        networkManager = NetworkManager.getInstance();

        // mPreviewImageSize is the target size styleTweet passes to ImageFetcher for previews.
        this.mAvatarImageSize = activity.getResources().getDimensionPixelSize(R.dimen.tweet_avatar_size);
        this.mPreviewImageSize = activity.getResources().getDimensionPixelSize(R.dimen.tweet_preview_size);

    }

    public List<? extends CommunicationEntity> getTweets() {
        // Returns the live backing list rather than a copy, so a caller's changes to it affect
        // what the adapter shows.
        return tweets;
    }

    /**
     * Assign some shared theme attributes to instance variables
     *
     * @param theme
     */
    protected void assignTheme(UberSocialTheme theme) {

        // Theme colours are copied into fields so binding a row does not query the theme for each
        // one.
        globalTextColor = theme.getGlobalTextColor();
        usernameColor = theme.getTweetNameColor();
        smallTextColor = theme.getSmallTextColor();
        linkColor = theme.getLinkColor();
        tweetplaintextColor = theme.getTweetPlainTextColor();
        // reloadTheme replaces this with the theme's own highlight span as soon as it runs.
        appHighlightColor = new ForegroundColorSpan(usernameColor);

        // set bubble layout
        setBubbleLayout(theme.isBubbleLayout());
        mentionBubbleColor = theme.mentionBubbleColor;
        plaintweetBubbleColor = theme.normalBubbleColor;
        directmessageBubbleColor = theme.dmBubbleColor;
        usertweetBubbleColor = theme.fromMeBubbleColor;
        bubbleShadeColor = theme.bubbleShadeColor;
        highlightGradient = theme.getSelectorDrawable();

    }

    /**
     * Returns this so that calls can be chained.
     */
    public TweetAdapter setBubbleLayout(boolean bubbleLayout) {
        this.bubbleLayout = bubbleLayout;
        return this;
    }

    /**
     * Add a list of new tweets (at the head part of the list).
     *
     * @param newtweets the list of new tweets.
     */
    public void addTweetsToTop(List<? extends CommunicationEntity> newtweets) {
        // Null or empty input returns without touching the list.
        if (newtweets == null || newtweets.size() == 0) {
            return;
        }
        // Reverses the caller's list in place, then inserts each item at index 0, so new items end
        // up on top in their original order: [A, B, C] becomes [C, B, A], and inserting C, B and
        // then A at index 0 yields A, B, C above the old items. The caller's list stays reversed
        // afterwards.
        Collections.reverse(newtweets);
        for (CommunicationEntity ct : newtweets) {
            // Items already present by CommunicationEntity equality are skipped; neither add
            // method sorts or notifies, so the caller must call notifyDataSetChanged.
            if (!tweets.contains(ct))
                tweets.add(0, ct);
        }
        return;
    }

    /**
     * Add a list of new tweets (at the tail part of the list).
     *
     * @param newtweets the list of new tweets.
     */
    public void addTweetsToBottom(List<? extends CommunicationEntity> newtweets) {
        if (newtweets == null || newtweets.size() == 0) {
            return;
        }
        // Appends in the given order and skips duplicates; each contains call is a linear scan of
        // the list.
        for (CommunicationEntity ct : newtweets) {
            if (!tweets.contains(ct))
                tweets.add(ct);
        }
    }

    public void reloadTheme(UberSocialTheme theme) {
        // Re-reads the display preferences and notifies, so visible rows rebind; text sizes and
        // avatar visibility set in initiateHolder only reach rows inflated after this.
        appHighlightColor = theme.getAppHighlightColor();
        appHighlightStyle = theme.getAppHighlightStyle();
        showExactTimestamp = prefs.showExactTimestamp();
        displayScreenNames = prefs.isEnableRealNames();
        enableAvatars = prefs.isAvatarsEnabled();
        fontSize = prefs.getFontSize();
        // Any layout value other than "normal" selects the bubble layout.
        bubbleLayout = !prefs.getThemeTweetLayout().equals("normal");
        notifyDataSetChanged();
    }

    /**
     * Set a listener for load failures.
     *
     * @param loadListener the object implementing the handler.
     */
    public void setOnLoadListener(OnLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setTweets(List<? extends CommunicationEntity> tweets) {
        // Replaces the contents without sorting, so the caller supplies the order; a null argument
        // throws from addAll.
        this.tweets.clear();
        this.tweets.addAll(tweets);
        notifyDataSetChanged();
    }

    /**
     * Add a list of new tweets (at the correct position) for mixed lists.
     *
     * @param newtweets the list of new tweets.
     */
    public void addThreadedList(List<? extends CommunicationEntity> newtweets) {
        // Defaults to trimming trailing non-tweets and sorting.
        addThreadedList(newtweets, true, true);
    }

    /**
     * Add a list of new tweets (at the correct position) for mixed lists.
     *
     * @param newtweets     the list of new tweets.
     * @param processDMs    whether we should process the list as mix of DMs and Tweets
     * @param requSort      whether we need to sort the list
     */
    public void addThreadedList(List<? extends CommunicationEntity> newtweets, boolean processDMs, boolean requSort) {

        if (newtweets != null && !newtweets.isEmpty()) {

            // Unlike addTweetsToTop and addTweetsToBottom, this does not skip items that are
            // already in the list.
            tweets.addAll(newtweets);
            if (requSort)
                Collections.sort(tweets);

            if (processDMs) {
                /** Drop the trailing non-tweet entries after the last tweet in the list. */
                int tweetposition = tweets.size() - 1;
                // Walks back from the last index but stops at 0, so index 0 is kept even when it
                // is not a Tweet: [Tweet, DM, DM] stops at 0 and removes indices 2 and 1, and [DM,
                // DM] keeps only the first DM.
                for (; tweetposition > 0; tweetposition--) {
                    CommunicationEntity tweetObject = tweets.get(tweetposition);
                    if (tweetObject instanceof Tweet)
                        break;
                }
                if (tweetposition < tweets.size() - 1) {
                    // Deletes from the end so the indices still to be visited stay valid.
                    for (int i = tweets.size()-1; i > tweetposition; i--) {
                        tweets.remove(i);
                    }
                }
            }
        }
        // Logged even when nothing was added; this method does not notify the list.
        UCLogger.i(TAG, "Total list size now: " + tweets.size());
    }

    @SuppressWarnings("unused")
    private void dumpTweets() {
        for (CommunicationEntity twe : tweets) {
            Log.i(TAG, new Date(twe.getCreatedAt())
                    + " " + twe.getClass().getSimpleName().toString()
                    + ": " + twe.getUser_screenname());
        }
    }

    /**
     * Get the total number of tweets in this view.
     *
     * @see BaseAdapter#getCount() getCount
     */
    public int getCount() {
        return tweets.size();
    }

    /**
     * Return a tweet object at the specified position in the list of tweets.
     *
     * @see BaseAdapter#getItem(int) getItem
     */
    public Object getItem(int position) {
        return tweets.get(position);
    }

    /**
     * Return the item id at this position.
     *
     * @see BaseAdapter#getItemId(int) getItemId
     */
    public long getItemId(int position) {
        // The entity's public id field serves as the row id.
        return tweets.get(position).id;
    }



    /**
     * Object to facilitate getting views much faster.
     */
    public static class ViewHolder {
        public TextView text;
        public ImageView icon;
        public ImageView imgPreview;
        public TextView username;
        public TextView date;
        public ImageView ic_stat_protected;
        public ImageView verifiedIndicator;
        public ImageView unreadIndicator;
        public TextView source;
        public View seperator;
        public RelativeLayout tweetContent;
        public View context_holder;
        public View image_preview_holder;
        public View image_preview_holder_overlay;
        public View avatar_holder_overlay;
        /**
         * Nothing in this class assigns or reads this flag.
         */
        public boolean leftOriented = true;


    }

    private ViewHolder initiateHolder(View conView){
        ViewHolder holder = new ViewHolder();
        holder.context_holder = conView.findViewById(R.id.context_holder);
        holder.text = (TextView) conView.findViewById(R.id.text);
        holder.username = (TextView) conView.findViewById(R.id.username);
        holder.seperator=conView.findViewById(R.id.sep);
        holder.source = (TextView) conView.findViewById(R.id.source);
        holder.date = (TextView) conView.findViewById(R.id.date);
        holder.tweetContent = (RelativeLayout) conView.findViewById(R.id.tweet_content);
        holder.unreadIndicator = (ImageView) conView.findViewById(R.id.unread);
        holder.verifiedIndicator = (ImageView) conView.findViewById(R.id.verified);
        holder.imgPreview = (ImageView) conView.findViewById(R.id.tweet_image);
        holder.ic_stat_protected = (ImageView) conView.findViewById(R.id.ic_stat_protected);
        holder.icon = (ImageView) conView.findViewById(R.id.icon);
        holder.avatar_holder_overlay = conView.findViewById(R.id.rounded_corner_overlay);
        holder.image_preview_holder_overlay = conView.findViewById(R.id.rounded_corner_overlay_image);
        holder.image_preview_holder = conView.findViewById(R.id.tweet_image_holder);
        // Only icon and image_preview_holder are null-checked, so every tweet layout must contain
        // the text, username, date and source views used below.
        if (!enableAvatars) {
            if (holder.icon != null)
                holder.icon.setVisibility(ImageView.GONE);
            if (holder.image_preview_holder != null)
                holder.image_preview_holder.setVisibility(View.GONE);
        }
        holder.username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        // The date scales with the font size relative to 15: smallfontSize 10 and fontSize 12 give
        // 10 × 0.8 = 8 dip.
        holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP,theme.smallfontSize*(fontSize/15.0f));
        holder.source.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.smallfontSize);
        holder.date.setTextColor(smallTextColor);
        holder.source.setTextColor(smallTextColor);
        holder.text.setLinkTextColor(linkColor);
        holder.text.setTextColor(tweetplaintextColor);
        holder.source.setTypeface(null, textStyle);
        holder.date.setTypeface(null, textStyle);
        return holder;
    }

    /**
     * Total number of view types, needed to support recycling.
     *
     * @return the total number of view types (4 in this particular class).
     */
    public int getViewTypeCount() {
        // Must cover all four VIEW_TYPE constants, because the list sizes its recycling pools from
        // it.
        return 4;
    }

    /**
     * Return type of the tweet at a given position.
     *
     * @param position the position in list of tweets in this view.
     * @return view type, constant for fast retrieval.
     */
    public int getItemViewType(int position) {
        boolean leftOriented = true;
        // Gap rows get their own type so they never reuse a tweet layout.
        if (getItem(position) instanceof TimelineGap) {
            return VIEW_TYPE_GAP;
        } else {
            Tweet tweet = null;
            DirectMessage dm = null;
            if (getItem(position) instanceof Tweet) {
                tweet = (Tweet) getItem(position);
                if (showOwnTweetsInverted && twApi.isMyUserId(tweet.sender_id))
                    leftOriented = false;
                else
                    leftOriented = true;
            } else {

                // Any item that is neither a gap nor a Tweet is cast to DirectMessage, so the list
                // may hold only these three kinds.
                dm = (DirectMessage) getItem(position);
                if (showOwnTweetsInverted && twApi.isMyUserId(dm.sender_id))
                    leftOriented = false;
                else
                    leftOriented = true;
            }
            // Without avatars every message uses the text-only type. leftOriented is false only
            // when inversion is on, so VIEW_TYPE_RIGHT goes exactly to the user's own messages
            // while showOwnTweetsInverted is set.
            if (enableAvatars) {
                if (leftOriented || !showOwnTweetsInverted)
                    return VIEW_TYPE_LEFT;
                else
                    return VIEW_TYPE_RIGHT;
            } else
                return VIEW_TYPE_TEXT;
        }
    }

    /**
     * Returns a view for a given position in the list. Most of the times, it
     * will reuse an existing view to maximize performance and eliminate
     * flicker.
     *
     * @see android.widget.BaseAdapter#getView(int, View, ViewGroup) getView
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_GAP) {

            if (convertView == null) {
                // Inflated without a parent, so the root's XML layout parameters are not resolved
                // against the list.
                convertView = this.mInflater.inflate(R.layout.item_timelinegap, null);
            }
            TimelineGap gap = (TimelineGap) tweets.get(position);
            TextView text = (TextView) convertView.findViewById(R.id.text);

            ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.spinner);
            // The label and spinner follow the gap's loading state on every bind, since recycled
            // gap rows keep their last state.
            if (gap.isLoading()) {
                text.setText(R.string.gap_loading);
                pb.setVisibility(ProgressBar.VISIBLE);
            } else {
                text.setText(R.string.gap_loadmore);
                pb.setVisibility(ProgressBar.GONE);
            }
        } else {
            Tweet tweet = null;
            DirectMessage dm = null;
            boolean isDM = false;
            boolean isUsersTweet;
            if (getItem(position) instanceof Tweet) {
                tweet = (Tweet) getItem(position);
                // isUsersTweet later drives bubble colours, overlay colours and indicator
                // visibility.
                isUsersTweet = twApi.isMyUserId(tweet.sender_id);
            } else {
                dm = (DirectMessage) getItem(position);
                isUsersTweet = twApi.isMyUserId(dm.sender_id);
                isDM = true;
            }

            ViewHolder holder = null;

            // The list only hands back a convertView of the same view type, so a recycled row's
            // tag is a ViewHolder for the matching layout.
            if (convertView == null) {

                // The gap type cannot reach this switch, because the outer branch handles it.
                switch (this.getItemViewType(position)) {
                    case VIEW_TYPE_LEFT:
                        convertView = mInflater.inflate(R.layout.list_item_tweet, null);
                        break;
                    case VIEW_TYPE_RIGHT:
                        convertView = mInflater.inflate(R.layout.list_item_tweet_right, null);
                        break;
                    case VIEW_TYPE_TEXT:
                        convertView = mInflater.inflate(R.layout.list_item_tweet_textonly, null);
                        break;
                }

                // Text sizes and colours are applied here, at inflation only.
                holder = initiateHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Reapplied on every bind, unlike the rest of the text styling in initiateHolder.
            holder.text.setTypeface(null, textStyle);

            if (tweet != null) {
                // With real names on and a name present, the real name leads and "@screen" follows
                // in smaller text, e.g. "Alice @alice"; otherwise "@alice" leads and the real name
                // follows.
                if (displayScreenNames && tweet.user_name != null)
                    holder.username.setText(getSpannable(tweet.user_name, "@" + tweet.user_screenname));
                else
                    holder.username.setText(getSpannable("@" + tweet.user_screenname, tweet.user_name));

                holder.text.setText(tweet.getDisplayText());
                // Tags the text view with the item id so code holding the view can identify the
                // item.
                holder.text.setTag(new Long(tweet.getId()));
            } else if (dm != null) {
                if (displayScreenNames && dm.user_name != null)
                    holder.username.setText(getSpannable(dm.user_name, "@" + dm.user_screenname));
                else
                    holder.username.setText(getSpannable("@" + dm.user_screenname, dm.user_name));
                holder.text.setText(dm.getDisplayText());
                holder.text.setTag(new Long(dm.getId()));
            }


            if (holder.image_preview_holder != null) {

                // Undoes what an earlier bind may have left on a recycled row (preview shown, row
                // background, hidden icon) before the style methods apply new values; only layouts
                // with a preview holder get this reset.
                holder.image_preview_holder.setVisibility(View.GONE);
                convertView.setBackgroundDrawable(null);
                holder.icon.setVisibility(View.VISIBLE);
            }

            if (isDM) {
                this.styleDirectMessage(isUsersTweet, parent, holder, convertView,
                        dm, this.unreadOptions);
            } else {
                this.styleTweet(isUsersTweet, parent, holder, convertView,
                        tweet, this.unreadOptions);
            }

            if (isUsersTweet) {
                // Corner overlays take the colour behind them: own, DM, mention or plain. In
                // bubble layout the avatar overlay uses the page body colour instead of the bubble
                // colour. Own messages are tested first, so an own DM gets the own-message colour.
                holder.avatar_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(bubbleLayout ? theme.bodyBackgroundColor : usertweetBubbleColor, corner_radius));
                holder.image_preview_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(usertweetBubbleColor, corner_radius));
            } else if (isDM) {
                holder.avatar_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(bubbleLayout ? theme.bodyBackgroundColor : directmessageBubbleColor, corner_radius));
                holder.image_preview_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(directmessageBubbleColor, corner_radius));
            } else if (tweet.isMention) {
                holder.avatar_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(bubbleLayout ? theme.bodyBackgroundColor : mentionBubbleColor, corner_radius));
                holder.image_preview_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(mentionBubbleColor, corner_radius));
            } else {
                holder.avatar_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(bubbleLayout ? theme.bodyBackgroundColor : theme.bodyBackgroundColor, corner_radius));
                holder.image_preview_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(plaintweetBubbleColor, corner_radius));
            }
        }
        return convertView;
    }

    private void styleDirectMessage(boolean isUsersTweet, View parent, ViewHolder holder, View convertView, DirectMessage dm, String unreadOptions) {

        // Clears any retweet or location icon a recycled row left on the source line.
        holder.source.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.unreadIndicator.getLayoutParams();
        if (isUsersTweet) {
            // Bubbles are used only when the theme both uses and allows them; otherwise a bar
            // drawable covers the whole row. The else-if condition reduces to: colours on, theme
            // not an ApkTheme, and no background image.
            if (theme.useBubbleLayout && theme.allowBubbles) {
                if (prefs.showColorsInTimeline()) {
                    // Own DMs pass true as the last BubbleDrawable argument and other DMs pass
                    // false; with colours off, both use the plain bubble colour.
                    holder.tweetContent.setBackgroundDrawable(new BubbleDrawable(triangleSize, padding, Color.WHITE, usertweetBubbleColor, usertweetBubbleColor, bubbleShadeColor, true));
                } else {
                    holder.tweetContent.setBackgroundDrawable(new BubbleDrawable(triangleSize, padding, Color.WHITE, plaintweetBubbleColor, plaintweetBubbleColor, bubbleShadeColor, true));
                }
            } else if (prefs.showColorsInTimeline() && !(theme instanceof ApkTheme) &&
                    (theme instanceof ApkTheme || !UberSocialTheme.hasBackgroundImage)) {
                convertView.setBackgroundDrawable(theme.getUserTweetBarBackgroundDrawable());
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            if (theme.useBubbleLayout && theme.allowBubbles) {
                if (prefs.showColorsInTimeline()) {
                    holder.tweetContent.setBackgroundDrawable(new BubbleDrawable(triangleSize, padding, Color.WHITE, directmessageBubbleColor, directmessageBubbleColor, bubbleShadeColor, false));
                } else {
                    holder.tweetContent.setBackgroundDrawable(new BubbleDrawable(triangleSize, padding, Color.WHITE, plaintweetBubbleColor, plaintweetBubbleColor, bubbleShadeColor, false));
                }
            } else if (prefs.showColorsInTimeline() && !(theme instanceof ApkTheme) &&
                    (theme instanceof ApkTheme || !UberSocialTheme.hasBackgroundImage)) {
                convertView.setBackgroundDrawable(theme.getDirectMessageBarDrawable());
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

        }

        if (enableAvatars && isUsersTweet) {

        }

        holder.verifiedIndicator.setVisibility(View.GONE);

        // Shows the unread mark for unread DMs when the option is "all" or "onlymentionsdm"; other
        // options hide it.
        if (unreadOptions.equals("all") || unreadOptions.equals("onlymentionsdm"))
            holder.unreadIndicator
                    .setVisibility(dm.isRead ? View.GONE : View.VISIBLE);
        else {
            holder.unreadIndicator.setVisibility(View.GONE);
        }
        holder.icon.setTag(new Long(dm.getId()));
        // Overwrites the username getView set; the fallback shows the bare screen name without "@"
        // and without the real name.
        if (displayScreenNames && dm.user_name != null)
            holder.username.setText(getSpannable(dm.user_name, "@" + dm.user_screenname));
        else
            holder.username.setText(getSpannable(dm.user_screenname, null));

        holder.text.setText(dm.getDisplayText());
        holder.text.setTag(new Long(dm.getId()));
        // Only the DM whose id equals highLightTweetId shows the separator; recycled rows reset it
        // on every bind.
        if (highLightTweetId == dm.getId()) {
            holder.seperator.setVisibility(View.VISIBLE);
        } else {
            holder.seperator.setVisibility(View.GONE);
        }
        // Links mentions and hashtags to the profile URI, with the suffix produced by
        // transformFilter.
        MyLinkify.addCustomLinksAll(holder.text,
                TwitterApiPlus.USER_MATCHER,
                HashtagHelper.HASHTAG_MATCHER,
                "twitter://com.lantator.GalvibexProfile/", null,
                transformFilter);

        try {
            // ImageCache.getImage returns false when it cannot supply an image for this request;
            // the default avatar is shown in that case. Resolution 72 is requested.
            if (enableAvatars
                    && !ImageCache.getImage(this, holder.icon,
                    UberSocialPreferences.getImageCachePath() + dm.getAvatarHash(),
                    dm.getUserAvatarForResolution(), 72, false,
                    true, networkManager.isNetworkAvailable())) {
                holder.icon.setImageResource(R.drawable.default_profile_normal);
            }
            holder.source.setText("");
            // Shows an exact timestamp or a relative distance, depending on the preference.
            holder.date.setText(showExactTimestamp ? TimeFormatUtils.getCreatedAsTimestamp(dm.getCreatedAt()) : TimeFormatUtils.getCreatedAsDistance(dm.getCreatedAt()));
        } catch (Exception e) {
            // An exception from avatar loading or date formatting is printed, and the row keeps
            // whatever it already showed.
            e.printStackTrace();
        }
        if (!enableAvatars) {
            // Text-only mode hides both indicators whatever was decided above.
            holder.unreadIndicator.setVisibility(View.GONE);
            holder.verifiedIndicator.setVisibility(View.GONE);
        }
    }

    private void loadProfileImage(boolean isDM, ViewHolder holder, final CommunicationEntity tweet) {
        // The placeholder goes in first so a recycled row never shows the previous user's avatar
        // while the new one loads.
        holder.icon.setImageResource(R.drawable.default_profile_normal);
        String avatarHashCode = tweet.getAvatarHash();
        String userAvatarUrl = tweet.getUserAvatarForResolution();

        // When an ImageFetcher is set, it does the loading; otherwise the cache file named by the
        // avatar hash is used.
        if (mImageFetcher != null) {
            mImageFetcher.loadImage(userAvatarUrl, holder.icon);
        } else {
            int avatarResolution = 72;
            File f = new File(UberSocialPreferences.getImageCachePath() + avatarHashCode);
            // A zero-length cache file counts as missing and takes the fetch branch.
            if (f.exists() && f.length() > 0) {
                try {
                    // Clearing the URI first makes ImageView reload the file even when its URI
                    // equals the one already shown.
                    holder.icon.setImageURI(null);
                    holder.icon.setImageURI(Uri.fromFile(f));
                    // refresh cached avatars older than 2 hours 50 minutes
                    if (f.lastModified() < System.currentTimeMillis() - 3 * 60 * 60 * 1000 - 10 * 60 * 1000) {
                        // The cutoff is 3·60·60·1000 + 10·60·1000 = 11,400,000 ms (3 h 10 min)
                        // before now; an older file is still shown and is then refetched through
                        // ImageCache.
                        ImageCache.getImage(this, holder.icon,
                                UberSocialPreferences.getImageCachePath() + avatarHashCode, userAvatarUrl,
                                avatarResolution, false, true, networkManager.isNetworkAvailable());
                    }
                } catch (Exception e) {
                    // On an exception or out-of-memory error while decoding, GC is requested and
                    // the app icon is shown instead.
                    System.gc();
                    e.printStackTrace();
                    holder.icon.setImageResource(R.drawable.appicon_ut);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    e.printStackTrace();
                    holder.icon.setImageResource(R.drawable.appicon_ut);
                }
            } else {
                // With no usable cache file, the avatar is fetched through ImageCache at
                // resolution 72; if it can't deliver, the default avatar is kept.
                if (!ImageCache.getImage(this, holder.icon,
                        UberSocialPreferences.getImageCachePath() + avatarHashCode, userAvatarUrl,
                        avatarResolution, false,
                        true, networkManager.isNetworkAvailable())) {
                    holder.icon.setImageResource(R.drawable.default_profile_normal);
                }
            }
        }
    }

    private void styleTweet(boolean isUsersTweet, View parent, ViewHolder holder, View convertView, Tweet tweet, String unreadOptions) {

        if (enableAvatars) {
            loadProfileImage(false, holder, tweet);
        }

        // With colours on, bubbles use the own, mention or plain colour; with colours off, all
        // bubbles are plain and own tweets still pass true. Own bubbles pass showOwnTweetsInverted
        // as the last argument, while mention and plain bubbles use the shorter constructor.
        if (theme.useBubbleLayout && theme.allowBubbles) {
            if (prefs.showColorsInTimeline()) {
                if (isUsersTweet) {
                    holder.tweetContent.setBackgroundDrawable(new BubbleDrawable(triangleSize, padding, Color.WHITE, usertweetBubbleColor, usertweetBubbleColor, bubbleShadeColor, showOwnTweetsInverted));
                } else if (tweet.isMention) {
                    holder.tweetContent.setBackgroundDrawable(new BubbleDrawable(triangleSize, padding, Color.WHITE, mentionBubbleColor, mentionBubbleColor, bubbleShadeColor));
                } else {
                    holder.tweetContent.setBackgroundDrawable(new BubbleDrawable(triangleSize, padding, Color.WHITE, plaintweetBubbleColor, plaintweetBubbleColor, bubbleShadeColor));
                }
            } else {
                if (isUsersTweet) {
                    holder.tweetContent.setBackgroundDrawable(new BubbleDrawable(triangleSize, padding, Color.WHITE, plaintweetBubbleColor, plaintweetBubbleColor, bubbleShadeColor, true));
                } else {
                    holder.tweetContent.setBackgroundDrawable(new BubbleDrawable(triangleSize, padding, Color.WHITE, plaintweetBubbleColor, plaintweetBubbleColor, bubbleShadeColor));
                }
            }
        } else if (prefs.showColorsInTimeline() && !(theme instanceof ApkTheme) &&
                (theme instanceof ApkTheme || !UberSocialTheme.hasBackgroundImage)) {
            // Bar mode (colours on, not an ApkTheme, no background image): own tweets and mentions
            // get bar drawables, and every other row is transparent.
            if (isUsersTweet) {
                convertView.setBackgroundDrawable(theme.getUserTweetBarBackgroundDrawable());
            } else if (tweet.isMention) {
                convertView.setBackgroundDrawable(theme.getMentionsBarDrawable());
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (holder.image_preview_holder != null)
            holder.image_preview_holder.setVisibility(View.GONE);
        // Set here, but cleared again below when an image preview is shown.
        holder.date.setText(showExactTimestamp ? TimeFormatUtils.getCreatedAsTimestamp(tweet.createdAt) : TimeFormatUtils.getCreatedAsDistance(tweet.createdAt));

        String mediaUrl = null;
        // Looks for a previewable image first among the display text's spans, then among raw URLs
        // in the plain text.
        StringUrlSpan twText = tweet.getDisplayText();
        URLSpan spns[] = twText.getSpans();
        ImagePreviewHelper.RemoteImage remoteImage = null;

        for (URLSpan span : spns) {
            // Only StringSpanInfo spans are candidates. The first span whose preview is not the
            // EMPTY_REMOTE_IMAGE instance (compared by reference) wins.
            if (span instanceof StringSpanInfo) {
                remoteImage = ImagePreviewHelper.getPreviewImage(span.getURL(),
                        200);
                if (remoteImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                    mediaUrl = span.getURL();
                    break;
                }

            }
        }
        if (mediaUrl == null) {
            Matcher m = MyLinkify.WEB_URL_PATTERN2
                    .matcher(tweet.getText());
            while (m.find()) {
                remoteImage = ImagePreviewHelper.getPreviewImage("http://"
                                + m.group(),
                        200);
                if (remoteImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                    mediaUrl = remoteImage.getImgName();
                    break;
                }

            }
        }
        // mediaUrl is set only together with a non-empty remoteImage, so remoteImage is valid in
        // this branch. Previews appear only with avatars enabled.
        if (mediaUrl != null && enableAvatars) {
            final int imgVwIconResource = R.drawable.photoframe;
            // The photo frame placeholder is shown until the preview loads.
            holder.imgPreview.setImageResource(imgVwIconResource);
            holder.image_preview_holder.setVisibility(View.VISIBLE);
            if (this.mImageFetcher != null) {
                UCLogger.d(TAG, "Using ImageFetcher for preview.");
                this.mImageFetcher.loadImage(remoteImage.getPreviewUrl(), this.mPreviewImageSize, holder.imgPreview);
            } else {
                ImageCache.getImage(this, holder.imgPreview,
                        UberSocialPreferences.getImageCachePath() + remoteImage.getImgName(),
                        remoteImage.getPreviewUrl(), 200, false, true,
                        networkManager.isNetworkAvailable());
            }

            // The username sits left of the preview and the date is cleared. addRule replaces any
            // earlier LEFT_OF anchor left on a recycled row's params.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.username.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, holder.image_preview_holder.getId());
            holder.username.setLayoutParams(lp);
            holder.date.setText("");
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.username.getLayoutParams();
            // Without a preview, the username is anchored left of the date.
            lp.addRule(RelativeLayout.LEFT_OF, holder.date.getId());
            holder.username.setLayoutParams(lp);
        }

        holder.source.setVisibility(View.VISIBLE);
        // Source line priority is retweet, then named location, then raw coordinates, then
        // optional source attribution; e.g. "Retweeted by @bob", or "Retweeted by Bob" with real
        // names on.
        if (tweet.retweeted_status_id > 0) {
            holder.source.setText(retweetText
                    + (displayScreenNames ? tweet.retweeted_username : "@"
                    + tweet.retweeted_screenname));
            holder.source
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_stat_retweeted, 0, 0, 0);
        } else if (tweet.hasLocationName()) {
            holder.source.setText(tweet.location_name);
            holder.source
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_stat_location, 0, 0, 0);
        } else if (tweet.hasLocation()) {
            holder.source.setText(tweet.latitude + "/" + tweet.longitude);
            holder.source
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_stat_location, 0, 0, 0);
        } else {
            if (prefs.isShowSourceAttribution()){

                // Shows "• in reply to X" when reply_user is set and is not the literal string
                // "null", otherwise "• from <source>"; the icon is cleared.
                holder.source.setText("\u2022 " + (tweet.reply_user != null
                        && !tweet.reply_user.equals("null") ? label_in_reply_to
                        + tweet.reply_user : label_from + tweet.source));
                holder.source
                        .setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, 0, 0);
            }
            else{
                holder.source.setVisibility(View.GONE);
            }
        }


        if (enableAvatars) {
            holder.verifiedIndicator.setVisibility(tweet.verified ? View.VISIBLE
                    : View.GONE);
            holder.ic_stat_protected.setVisibility(tweet.is_public ? View.GONE
                    : View.VISIBLE);
            // An unread mark needs option "all", or "onlymentionsdm" for a mention, plus
            // unreadMarksEnabled and an unread tweet.
            if (unreadOptions.equals("all")
                    || (tweet.isMention && unreadOptions
                    .equals("onlymentionsdm"))) {
                if (unreadMarksEnabled)
                    holder.unreadIndicator.setVisibility(tweet.isRead ? View.GONE
                            : View.VISIBLE);
                else
                    holder.unreadIndicator.setVisibility(View.GONE);
            } else {
                holder.unreadIndicator.setVisibility(View.GONE);
            }

            // The id passes through the shared tweetlong field, which ends up holding the id of
            // the last tweet bound.
            tweetlong = tweet.id;
            holder.icon.setTag(tweetlong);
        }

        if (enableAvatars && isUsersTweet) {
            // Own tweets never show the verified or protected icons.
            holder.verifiedIndicator.setVisibility(View.GONE);
            holder.ic_stat_protected.setVisibility(View.GONE);
        }
        if (!enableAvatars) {
            // Text-only rows hide all three indicators.
            holder.unreadIndicator.setVisibility(View.GONE);
            holder.verifiedIndicator.setVisibility(View.GONE);
            holder.ic_stat_protected.setVisibility(View.GONE);
        }
    }

    /**
     * One field reused on every bind, so it holds only the most recent tweet id.
     */
    Long tweetlong = new Long(0);

    /**
     * urlEntities must be ordered by start offset, since substring throws if a start precedes
     * lastchar. Each display URL is appended with a MyURLSpan carrying the entity's full URL, and
     * the result replaces the TextView's text.
     */
    private void processUrls(ArrayList<UrlEntity> urlEntities, TextView text, String fullString) {
        SpannableStringBuilder sbuilder = new SpannableStringBuilder();
        int lastchar = 0;
        for (UrlEntity url : urlEntities) {
            sbuilder.append(fullString.substring(lastchar,url.getStart()));
            lastchar = url.getStart();
            sbuilder.append(url.getDisplayUrl());
            MyURLSpan span = new MyURLSpan(url.getUrl(),null);
            sbuilder.setSpan(span, lastchar, sbuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            lastchar+=url.getDisplayUrl().length();
        }
       text.setText(sbuilder);
    }

    public Long getOldestId() {
        // Restricted to Tweet.class, so DMs and gaps never supply these ids.
        return getOldestId(Tweet.class);
    }

    public Long getNewestId() {
        return getNewestId(Tweet.class);
    }

    /**
     * Get the id of the last entry of the given class in the list.
     *
     * @param forType the type of object to match against
     * @return the oldest id found or null
     */
    public Long getOldestId(Class<? extends CommunicationEntity> forType) {
        for (int i = tweets.size() - 1; i >= 0; i--) {
            // Class identity is compared with ==, so instances of a subclass of forType don't
            // match. Scanning from the end returns the last matching entry.
            if (forType == tweets.get(i).getClass()) {
                return this.tweets.get(i).getId();
            }
        }
        return null;
    }

    /**
     * Returns the id of the first entry of the given class in the list.
     *
     * @param forType the type of object to match against
     * @return the newest id found or null
     */

    public Long getNewestId(Class<? extends CommunicationEntity> forType) {
        for (int i = 0; i < tweets.size(); i++) {
            // Scanning from the start returns the first matching entry, or null when none exists
            // or the list is empty.
            if (forType == tweets.get(i).getClass()) {
                return this.tweets.get(i).getId();
            }
        }
        return null;
    }

    public Long getOldestId(Class<? extends CommunicationEntity> forType, boolean isMention) {
        for (int i = tweets.size() - 1; i >= 0; i--) {
            CommunicationEntity obj = tweets.get(i);
            // Thanks to &&, the Tweet cast runs only after the class check; forType must therefore
            // be Tweet or a Tweet subclass, or the cast fails.
            if (forType == obj.getClass() && ((Tweet)obj).isMention == isMention) {
                return this.tweets.get(i).getId();
            }
        }
        return null;
    }

    public Long getNewestId(Class<? extends CommunicationEntity> forType, boolean isMention) {
        for (int i = 0; i < tweets.size(); i++) {
            CommunicationEntity obj = tweets.get(i);
            if (forType == obj.getClass() && ((Tweet)obj).isMention == isMention) {
                return this.tweets.get(i).getId();
            }
        }
        return null;
    }

    protected Spannable getSpannable(String text1, String text2) {
        Spannable ss;
        // Joins the parts with a space when text2 exists; when both are null, it returns empty
        // text with no spans.
        if (text2 != null) {
            ss = new SpannableString(text1 + ' ' + text2);
        } else if (text1 != null) {
            ss = new SpannableString(text1);
        } else {
            return new SpannableString("");
        }
        // The whole string gets the tweet text style; the leading part is then bolded and
        // highlighted.
        ss.setSpan(new StyleSpan(textStyle), 0, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int lSpan = text1.length();

        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, lSpan,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // appHighlightColor and appHighlightStyle are single span objects taken from the theme and
        // attached to every row's text.
        ss.setSpan(appHighlightColor, 0, lSpan,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(appHighlightStyle, 0, lSpan,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Applies only when text2 exists. For "Alice @alice" (length 12) lSpan is 5, so 0–5 is
        // bold and highlighted and 5–12 is drawn at 70% size.
        if (lSpan + 1 <= ss.length()) {
            ss.setSpan(new RelativeSizeSpan(.7f), lSpan, ss.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new VerticalAdjustmentSpan(0), lSpan, ss.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    protected int mAvatarImageSize;
    protected int mPreviewImageSize;
    protected ImageFetcher mImageFetcher;
    /**
     * -1 by default; styleDirectMessage shows the separator only on the DM whose id equals this
     * value.
     */
    protected long highLightTweetId = -1;

    public void setHighLightTweetId(long tweetId) {
        // Does not notify, so visible rows change only when they are next bound.
        this.highLightTweetId = tweetId;
    }

    public int getCurrentPosition() {
        return this.currentPosition;
    }

    public void setCurrentPosition(int positn) {
        this.currentPosition = positn;
    }

    public void clear() {
        // Does not notify; the caller must call notifyDataSetChanged.
        tweets.clear();
    }

    public void clearWithNotify() {
        tweets.clear();
        notifyDataSetChanged();
    }

    public void removeTweet(Tweet tw) {
        // Removes the first equal entry, if any, and notifies so the row disappears.
        tweets.remove(tw);
        notifyDataSetChanged();

    }

    public boolean isUnreadMarksEnabled() {
        return unreadMarksEnabled;
    }

    public void setUnreadMarksEnabled(boolean unreadMarksEnabled) {
        this.unreadMarksEnabled = unreadMarksEnabled;
    }

    public void setmImageFetcher(ImageFetcher mImageFetcher) {
        // Once set, avatars and previews load through this fetcher instead of the cache-file path
        // in loadProfileImage and styleTweet.
        this.mImageFetcher = mImageFetcher;
    }
}
