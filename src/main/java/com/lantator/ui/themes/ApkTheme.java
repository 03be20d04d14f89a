/*
 * Wraps the resources of a separately installed theme package so the app can read its colors,
 * flags, drawables, integer arrays, sound files and an XML config. The constructor stores the
 * subpackage name and a `Resources` object, then looks up every value by building a fully
 * qualified resource name and passing it to `getIdentifier`. It copies the results into fields
 * inherited from `UberSocialTheme` and into drawable ids kept here. The getters then turn stored
 * ids into drawables on demand. `ThemeConfig` parses the theme's config XML into an OAuth key and
 * secret, a theme name and a list of bar items.
 */
package com.lantator.ui.themes;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.lantator.helper.ThemeHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Every lookup helper reads the static `themeResources`, so creating a second instance makes all
 * existing instances resolve ids against the newer package.
 */
public class ApkTheme extends UberSocialTheme {
	
	private static final boolean DEBUG = false;
	private static final String TAG = "TwidroydApkTheme";
	
	public static final String THEMES_BASE_PACKAGE = "com.ubersocial.theme";
	/**
	 * Static and shared by every instance; each constructor call overwrites it, even with null.
	 */
	public static Resources themeResources;

	public static String THEME_CONSUMER_KEY = "theme_consumer_key";
	public static String THEME_CONSUMER_SECRET = "theme_consumer_secret";
	public int uberbarBgId;
	public int timelineDrawableId;
	public int tweetBtnId;
	public boolean useBubbleLayout = true;
	public boolean displayRealNames = false;
	public boolean disableAvatars;
	public boolean useSmallAvatars;
	public int largefontSize = 18;
	public int fontSize = 14;
	public int smallfontSize = 10;
	public int lightbgId;
	public int composeBgId;
	public int composeBgLogoId;
	/**
	 * Subpackage appended to the base package when resource names are built; `getName()` also
	 * returns it.
	 */
	private String themeSubPackage;
	private int iconDirects;
	private int iconTimeline;
	private int iconChannels;
	private int iconRetweets;
	private int iconFavorites;
	private int iconNearby;
	private int iconTrends;
	private int iconMentions;
	private int iconLists;
	private int iconProfile;
	private int iconSearch;
	private int iconMuted;
	private int iconPublictimeline;
	private int iconSuggestedUsers;
	private int iconDeals;
	private int iconList;
	private int iconNewTweet;
	public int composebg_logoId;
	public int fbBtnId;
	public int photoBtnId;
	public int videoBtnId;
	public int thDownBtnId;
	public int thUpBtnId;
	public int gpsOffId;
	public int gpsOnId;
	/**
	 * Stays null when the constructor runs with null resources, because parsing only happens
	 * inside the non-null branch.
	 */
	private ThemeConfig config;
	
	public ThemeConfig getConfig()
	{
		return config;
	}

	/**
	 * With null resources only the name and the static field are set; every color, id and config
	 * field keeps its Java default. With non-null resources, any color, bool, integer or array the
	 * package lacks gets id 0 from `getIdentifier`, and the typed getter then throws
	 * `Resources.NotFoundException`, which ends the constructor.
	 */
	public ApkTheme(String themePackage, Resources res)
	{
		
		themeSubPackage = themePackage;
		themeResources = res;
		// All lookups below need the package's resources, so they are skipped as a block.
		if (themeResources != null)
		{
			this.moduleName = "Apk theme";
			
			// A drawable that is missing only yields id 0 here; the failure shows up later, when a
			// getter turns the id into a drawable.
			uberbarBgId = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_BG);
			timelineDrawableId= getDrawableID(themePackage, ThemeResourceNames.Drawables.LIGHTBG);
			iconDirects = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_DM);
			// Each color is read by its key in `ThemeResourceNames.Colors` from the theme's color
			// resources.
			txtColor= getColor(ThemeResourceNames.Colors.TXT_COLOR);
			uberBarTextColor = getColor(ThemeResourceNames.Colors.UBERBAR_TEXT_COLOR);
			selectedColor = getColor(ThemeResourceNames.Colors.SELECTED_COLOR);
			bubbleBackgroundColor = getColor(ThemeResourceNames.Colors.bubbleBackgroundColor);
			iconSepColor1 = getColor(ThemeResourceNames.Colors.iconSepColor1);
			iconSepColor2 = getColor(ThemeResourceNames.Colors.iconSepColor2);
			composeTweetTextColor = getColor(ThemeResourceNames.Colors.composeTweetTextColor);
			tweetPlainTextColor = getColor(ThemeResourceNames.Colors.tweetPlainTextColor);
			tweetUserNameColor = getColor(ThemeResourceNames.Colors.tweetUserNameColor);
			tweetInvertedUserNameColor = getColor(ThemeResourceNames.Colors.tweetInvertedUserNameColor);
			tweetSmallTextColor = getColor(ThemeResourceNames.Colors.tweetSmallTextColor);
			tweetLinkColor = getColor(ThemeResourceNames.Colors.tweetLinkColor);
			invertedTweetLinkColor = getColor(ThemeResourceNames.Colors.invertedTweetLinkColor);
			bubbleHelpColor = getColor(ThemeResourceNames.Colors.bubbleHelpColor);
			titleBarColor = getColor(ThemeResourceNames.Colors.titleBarColor);
			tweetInvertedSmallTextColor = getColor(ThemeResourceNames.Colors.tweetInvertedSmallTextColor);

			buttonTextColor = getColor(ThemeResourceNames.Colors.buttonTextColor);
			buttonInvertedTextColor = getColor(ThemeResourceNames.Colors.buttonInvertedTextColor);
			buttonLinkColor = getColor(ThemeResourceNames.Colors.buttonLinkColor);
			buttonInvertedLinkColor = getColor(ThemeResourceNames.Colors.buttonInvertedLinkColor);
			
			textEditColor = getColor(ThemeResourceNames.Colors.textEditColor);
			labelColor = getColor(ThemeResourceNames.Colors.labelColor);
			tweetUserNameColorBubble = getColor(ThemeResourceNames.Colors.tweetUserNameColorBubble);
			tweetInvertedUserNameColorBubble = getColor(ThemeResourceNames.Colors.tweetInvertedUserNameColorBubble);
			selectedColorBubble = getColor(ThemeResourceNames.Colors.selectedColorBubble);
			tweetInvertedSmallTextColorBubble = getColor(ThemeResourceNames.Colors.tweetInvertedSmallTextColorBubble);
			tweetInvertedLinkColorBubble = getColor(ThemeResourceNames.Colors.tweetInvertedLinkColorBubble);
			tweetPlainTextColorBubble = getColor(ThemeResourceNames.Colors.tweetPlainTextColorBubble);
			tweetSmallTextColorBubble = getColor(ThemeResourceNames.Colors.tweetSmallTextColorBubble);
			tweetLinkColorBubble = getColor(ThemeResourceNames.Colors.tweetLinkColorBubble);
			
			normalBubbleColor = getColor(ThemeResourceNames.Colors.normalBubbleColor);
			mentionBubbleColor = getColor(ThemeResourceNames.Colors.mentionBubbleColor);
			dmBubbleColor = getColor(ThemeResourceNames.Colors.dmBubbleColor);
			fromMeBubbleColor = getColor(ThemeResourceNames.Colors.fromMeBubbleColor);
			bubbleShadeColor =  getColor(ThemeResourceNames.Colors.bubbleShadeColor);
			pressedButtonColor =  getColor(ThemeResourceNames.Colors.pressedButtonColor);
			outerFocusButtonColor =  getColor(ThemeResourceNames.Colors.outerFocusButtonColor);
			
			// These two flags must exist in the theme; a missing bool makes the lookup throw.
			allowBubbles = getBoolean(ThemeResourceNames.Bools.ALLOW_BUBBLES);
			useSolidBubbles = getBoolean(ThemeResourceNames.Bools.USE_SOLID_BUBBLES);
			
			//specialized magic for plain and custom themes
			miniIconBarColor=calculateMiniIconBar();
			// Overwrites the plain `labelColor` read above, substituting a lighter label for one
			// particular bar/label color pair.
			labelColor=calculateLabelColor();
			//special magic for premium theme
			if (ThemeHelper.setBackgroundColorsForOldPremiumThemes(this))
			{
				// The helper has just decided the backgrounds for this theme, so the bubble
				// background is made equal to whatever `bodyBackgroundColor` holds after that
				// call.
				bubbleBackgroundColor = bodyBackgroundColor;
			}
			else
			{
				// Otherwise all four background colors come from the theme package, replacing the
				// bubble color read earlier.
				bubbleBackgroundColor = getColor(ThemeResourceNames.Colors.bubbleBackgroundColor);
				bodyBackgroundColor = getColor(ThemeResourceNames.Colors.BODY_BG_COLOR);
				commentsBackground  = getColor(ThemeResourceNames.Colors.commentsBackground);
				singleViewBackground  = getColor(ThemeResourceNames.Colors.singleViewBackground);
			}
			
			// Replaces the raw button text color read above with the adjusted value from
			// `calculateButtonTextColor`.
			buttonTextColor = calculateButtonTextColor();
			// Only asset file names are stored here; each file is opened from the theme's assets
			// when `playSound` runs.
			beforeSendTweetSound = ThemeResourceNames.Assets.BEFORE_TWEET;
			afterSendTweetSound = ThemeResourceNames.Assets.AFTER_TWEET;
			followSound = ThemeResourceNames.Assets.FOLLOW;
			unfollowSound = ThemeResourceNames.Assets.UNFOLLOW;
			blockSound = ThemeResourceNames.Assets.BLOCK;
			muteSound = ThemeResourceNames.Assets.MUTE;
			spamSound = ThemeResourceNames.Assets.SPAM;
			favoriteSound =  ThemeResourceNames.Assets.FAVORITE;
			retweetSound = ThemeResourceNames.Assets.RETWEET;
			
			// Unlike the drawable ids, a missing integer makes this throw.
			gradientSize = getInteger(ThemeResourceNames.Integers.GRADIENT_SIZE);
			
			// Bar icon ids are kept as raw ids; 0 marks an icon that the package lacks.
			iconTimeline = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_TIMELINE);
			iconChannels = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_CHANNELS);			
			iconDirects = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_DM);
			iconRetweets = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_RETWEET);
			iconFavorites = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_FAVS);
			iconNearby = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_NEARBY);
			iconTrends = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_TRENDS);
			iconMentions = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_MENTIONS);
			iconLists = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_LISTS); 
			iconProfile = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_PROFILE);
			iconSearch = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_SEARCH);
			iconMuted = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_MUTED);
			iconPublictimeline = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_PUBLICTIMELINE);
			iconSuggestedUsers = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_SUGGESTEDUSERS);
			iconDeals = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_DEALS);
			iconList = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_LIST);
			
			iconNewTweet = getDrawableID(themePackage, ThemeResourceNames.Drawables.UBERBAR_ICON_NEW_TWEET);
			composebg_logoId = getDrawableID(themePackage, ThemeResourceNames.Drawables.COMPOSE_BG_LOGO);
			fbBtnId= getDrawableID(themePackage, ThemeResourceNames.Drawables.FACEBOOK_BUTTON);
			photoBtnId= getDrawableID(themePackage, ThemeResourceNames.Drawables.PHOTO_BUTTON);
			videoBtnId= getDrawableID(themePackage, ThemeResourceNames.Drawables.VIDEO_BUTTON);
			tweetBtnId= getDrawableID(themePackage, ThemeResourceNames.Drawables.TWEET_BUTTON);
			thDownBtnId= getDrawableID(themePackage, ThemeResourceNames.Drawables.THUMBSDOWN_BUTTON);
			thUpBtnId= getDrawableID(themePackage, ThemeResourceNames.Drawables.THUMBSUP_BUTTON);
			gpsOffId= getDrawableID(themePackage, ThemeResourceNames.Drawables.LOCATION_X);
			gpsOnId= getDrawableID(themePackage, ThemeResourceNames.Drawables.LOCATION_GREEN);
			// Each array is read whole; none of the three may be absent.
			uberBarPathGradient = getIntArray(ThemeResourceNames.IntArrays.UBERBAR_PATH_GRADIENT);
			highlightGradient = getIntArray(ThemeResourceNames.IntArrays.HIGHLIGHT_GRADIENT);
			linePairs = getIntArray(ThemeResourceNames.IntArrays.LINE_PAIRS);
			// The config XML must exist: a missing resource makes `getXml` throw rather than
			// return a parser.
			XmlResourceParser resx = getXml(ThemeResourceNames.Xml.THEME_CONFIG);
			// The finally block closes the parser even if parsing throws an unchecked exception,
			// so the XML resource is released on every path.
			try {
				config = new ThemeConfig(resx);
			} finally {
				resx.close();
			}

		}
	}
	/**
	 * Builds the "package:type/name" form that `getIdentifier` accepts with null type and package
	 * arguments; for subpackage "snow", type "drawable" and name "timeline_bg" it yields the base
	 * package + ".snow:drawable/timeline_bg".
	 */
	private String composeResourceString(String themeSubpackage, String resType, String resName)
	{
		return THEMES_BASE_PACKAGE + "." + themeSubpackage + ":" + resType + "/" + resName;
	}
	/**
	 * Returns -1 without resources, and 0 when the package has no drawable by that name, because
	 * that is what `getIdentifier` returns for a miss.
	 */
	private int getDrawableID(String themeSubPackage, String resName)
	{
		if (themeResources != null)
		{
			return themeResources.getIdentifier(composeResourceString(themeSubPackage, "drawable", resName), null, null);
		}
		return -1;
	}
	/**
	 * Returns null only when there are no resources; an id of 0 or -1 makes `getDrawable` throw
	 * `Resources.NotFoundException`.
	 */
	private Drawable getDrawableById(int id)
	{
		if (themeResources != null)
		{
			return themeResources.getDrawable(id);
		}
		return null;
	}
	/**
	 * Yields 0 when there are no resources; when the color name is missing, `getColor(0)` throws
	 * instead of falling back.
	 */
	private int getColor(String name)
	{
		int result = 0;
		
		if (themeResources != null)
		{
			result = themeResources.getColor(themeResources.getIdentifier(composeResourceString(themeSubPackage,"color", name), null, null));
		}
		
		return result;
	}
	/**
	 * Same lookup pattern as `getColor`; yields false only when resources are absent.
	 */
	private boolean getBoolean(String name)
	{
		boolean result = false;
		
		if (themeResources != null)
		{
			result = themeResources.getBoolean(themeResources.getIdentifier(composeResourceString(themeSubPackage,"bool", name), null, null));
		}
		
		return result;
	}
	/**
	 * Yields 0 without resources; the gradient size depends on it.
	 */
	private int getInteger(String name)
	{
		int result = 0;
		
		if (themeResources != null)
		{
			result = themeResources.getInteger(themeResources.getIdentifier(composeResourceString(themeSubPackage,"integer", name), null, null));
		}
		return result;
	}
	/**
	 * Starts from an empty array, so callers get a zero-length array, not null, when resources are
	 * absent.
	 */
	private int[] getIntArray(String name)
	{
		int[] result = new int[0];
		
		if (themeResources != null)
		{
			result = themeResources.getIntArray(themeResources.getIdentifier(composeResourceString(themeSubPackage,"array", name), null, null));
		}
		
		return result;
	}
	/**
	 * Returns null without resources, and the caller then closes that null in its finally block.
	 */
	private XmlResourceParser getXml(String name)
	{
		XmlResourceParser result = null;
		
		if (themeResources != null)
		{
			result = themeResources.getXml(themeResources.getIdentifier(composeResourceString(themeSubPackage,"xml", name), null, null));
		}
		
		return result;
	}
	/**
	 * The logo and the timeline background are the same drawable.
	 */
	@Override
	public Drawable getLogoDrawable() {
		return getTimelineDrawable();
	}
	@Override
	public String getName()
	{
		return themeSubPackage;
	}
	/**
	 * Reads the bar color raw and swaps in 0xff333333 when it equals the fixed value checked
	 * below; any other color passes through unchanged.
	 */
	private int calculateMiniIconBar()
	{
		int bar = getColor(ThemeResourceNames.Colors.miniIconBarColor);
		if (bar == -16777216)
		{
			bar = 0xff333333;
		}
		return bar;
	}
	/**
	 * Both conditions must hold: only when the bar color and the label color each equal their
	 * checked constants does the label become 0xffdddde1; otherwise the theme's label color is
	 * returned as is.
	 */
	private int calculateLabelColor()
	{
		int bar = getColor(ThemeResourceNames.Colors.miniIconBarColor);
		int label = getColor(ThemeResourceNames.Colors.labelColor);
		if ((bar == -16777216) && (label == -15592940))
		{
			label = 0xffdddde1;
		}
		return label;
	}
	/**
	 * Maps a single exact text color to 0xff333333; for example, a theme value of -789517 returns
	 * 0xff333333, while -789516 is returned unchanged.
	 */
	private int calculateButtonTextColor()
	{
		int text = getColor(ThemeResourceNames.Colors.buttonTextColor);
		if (text ==  -789517)
		{
			text = 0xff333333;
		}
		return text;
	}
	private int calculateBubbleBackgroundColor()
	{
		int text = getColor(ThemeResourceNames.Colors.bubbleBackgroundColor);
		if (text == -13619149)
		{
			text = 0xff333333;
		}
		return text;
	}
	private int calculateBackgroundColor()
	{
		int text = getColor(ThemeResourceNames.Colors.BODY_BG_COLOR);
		if (text == -13619149)
		{
			text = 0xff333333;
		}
		return text;
	}
	/**
	 * The drawable is loaded again on every call, so callers get a new instance each time rather
	 * than a cached one.
	 */
	public Drawable getUberBarDrawable()
	{
		return getDrawableById(uberbarBgId);
	}
	public Drawable getFacebookBtnDrawable() {
		return getDrawableById(fbBtnId);
	}

	public Drawable getTimelineDrawable() {
		return getDrawableById(timelineDrawableId);
	}
	public Drawable getPhotoBtnDrawable() {
		return getDrawableById(photoBtnId);
	}
	public Drawable getVideoBtnDrawable() {
		return getDrawableById(videoBtnId);
	}
	public Drawable getTweetBtnDrawable() {
		return getDrawableById(tweetBtnId);
	}

	@Override
	public Drawable getComposerBg() {
		return getDrawableById(composebg_logoId);
	}
	public Drawable getGpsOnDrawable() {
		return getDrawableById(gpsOnId);
	}
	public Drawable getGpsOffDrawable() {
			return getDrawableById(gpsOffId);
	}
	public Drawable getThumbsUpBtnDrawable(){
		return getDrawableById(thUpBtnId);
	}
	public Drawable getThumbsDownBtnDrawable(){
		return getDrawableById(thDownBtnId);
	}

	/**
	 * The three text-color getters hand out the tweet-level colors, not the bubble variants.
	 */
	@Override
	public int getSmallTextColor() {
		return tweetSmallTextColor;
	}

	@Override
	public int getLinkColor() {
		return tweetLinkColor;
	}

	@Override
	public int getGlobalTextColor() {
		return tweetPlainTextColor;
	}

	public Drawable getIconTimeline() {
		return getDrawableById(iconTimeline);
	}
	@Override
	public int getBackgroundColor() {
		return bodyBackgroundColor;
	} 

	/**
	 * Builds a new span on each call; a span object should be attached to only one spanned text at
	 * a time.
	 */
	@Override
	public StyleSpan getAppHighlightStyle() {
		return new StyleSpan(android.graphics.Typeface.BOLD);
	}

	/**
	 * Highlight text uses the user-name color, wrapped in a new span on each call.
	 */
	@Override
	public ForegroundColorSpan getAppHighlightColor() {
		return new ForegroundColorSpan(tweetUserNameColor);
	} 

	/**
	 * The timeline background must be a bitmap resource; any other drawable type makes this cast
	 * throw `ClassCastException`.
	 */
	@Override
	public Drawable getTweetBackgroundDrawable() {
		BitmapDrawable d= (BitmapDrawable) getDrawableById(timelineDrawableId);
		return d;
	}

	/**
	 * The context is ignored; widgets get the same bar background as the bar itself.
	 */
	@Override
	public Drawable getWidgetBackgroundDrawable(Context ctx) {
		return getDrawableById(uberbarBgId);
	}
	
	@Override
	public boolean hasBackgroundImage()
	{
		return true;
	}

	public Map<String, Drawable> getUberbarIcons() {
		 HashMap<String, Drawable> icons = new HashMap<String, Drawable>();

		return icons;
	}
	
	/**
	 * Unlike `getDrawableById`, this returns null both for id 0 and for an id the package cannot
	 * resolve, so callers can pass item ids from the config directly.
	 */
	public Drawable getThemeDrawableById(int id){
		if (id == 0) return null;
		try {
			return getDrawableById(id);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}
	public static boolean useBrightIconSet() {
		return true;
	}
	
	/**
	 * Opens the named file from the theme package's assets, not the app's own assets, and hands
	 * the descriptor to the inherited player.
	 */
	@Override
	protected void playSound(Context ctx, String fileName) {
		if (fileName != null) {
			try {
				AssetFileDescriptor afd= themeResources.getAssets().openFd(fileName);
				playSound(afd);
			} catch (IOException e) {
				// a theme without this sound simply stays silent
			}
		}
	}
	
	/**
	 * Starts from the timeline icon, and for a fixed set of theme names switches to a
	 * theme-specific drawable. Any exception during lookup or loading, including a missing
	 * drawable, falls back to the timeline icon; if that icon is missing too, the fallback call
	 * itself throws.
	 */
	public Drawable getThemeActionBarIcon() {
			
		int iconId = iconTimeline;
			String themename = getName();
			try{
				// `getName()` returns `themeSubPackage`, so this comparison is against the
				// subpackage given to the constructor.
				if (themename.equals("newsforward")) iconId = getDrawableID(themeSubPackage,"newschannel");
				else if (themename.equals("sitter")) iconId = getDrawableID(themeSubPackage,"icon_face");
				else if (themename.equals("aplus")) iconId = iconTimeline;
				else if (themename.equals("burda")) iconId = getDrawableID(themeSubPackage,"bunte_web");
				else if (themename.equals("football")) iconId = getDrawableID(themeSubPackage,"icon_gunit");
				else if (themename.equals("mads")) iconId = getDrawableID(themeSubPackage,"lesmads_mobileweb");
				else if (themename.equals("sherlock")) iconId = iconTimeline;
				else if (themename.equals("towerheist")) iconId = getDrawableID(themeSubPackage,"icon_chain");
				else if (themename.equals("uber50")) iconId = getDrawableID(themeSubPackage,"ico_50cent");
				else if (themename.equals("uber50deluxe")) iconId = getDrawableID(themeSubPackage,"ico_50cent");
				else if (themename.equals("uberwarrior")) iconId = iconTimeline;
				else if (themename.equals("uncleuber")) iconId = getDrawableID(themeSubPackage,"icon_russell_simmons");
				else if (themename.equals("snow")) iconId = iconTimeline;
				return  getDrawableById(iconId);
			}catch(Exception ex){
				return getDrawableById(iconTimeline);
			}
		}
	/**
	 * Built only by `ApkTheme`'s constructor from the theme's config XML; its values are exposed
	 * read-only through getters.
	 */
	public static class ThemeConfig
	{
		private static final String NAME_UBERBAR_ITEM = "UberbarItem";
		private static final String NAME_UBERBAR = "uberbar";
		private static final String NAME_THEME = "theme";
		private static final String NAME_SECRET = "consumersecret";
		private static final String NAME_KEY = "consumerkey";
		private static final String NAME_OAUTH = "oauth";
		private static final String NAME_CONFIG = "config";
		private static final String ATRIBUTE_VALUE= "value";
		private static final String NAME_ = "uberbar";
		private static final String ATRIBUTE_DESCRIPTION = "description";
		private static final String ATRIBUTE_ICON = "icon";
		private static final String ATRIBUTE_TYPE = "type";
		private static final String ATRIBUTE_NAME = "name";
		/**
		 * Each stays null if its tag, or the attribute on it, is missing from the XML.
		 */
		private String consumerKey;
		private String consumerSecret;
		private String themeName;
		public String getConsumerKey() {
			return consumerKey;
		}

		public String getConsumerSecret() {
			return consumerSecret;
		}
		public String getThemeName() {
			return themeName;
		}
		/**
		 * Returns the live list, so changes a caller makes are visible to every other holder of
		 * this config.
		 */
		public List<ThemeConfigItem> getUberbarItems() {
			return uberbarItems;
		}

		private List<ThemeConfigItem> uberbarItems;
		/**
		 * Reads the whole document in a single forward pass; it only acts on start tags, so
		 * nesting does not matter. A parse or I/O error is printed, and whatever was read up to
		 * that point is kept.
		 */
		ThemeConfig(XmlResourceParser xmlParser)
		{
			uberbarItems= new ArrayList<ThemeConfigItem>();
			try {
				// Moves off the initial `START_DOCUMENT` event so the loop starts at the first
				// real event.
				xmlParser.next();
				int eventType = xmlParser.getEventType();
				while (eventType != XmlResourceParser.END_DOCUMENT){
					switch(eventType){
					case XmlResourceParser.START_TAG:
						String name = xmlParser.getName();
						// The checks are independent `if`s on the tag name, so each start tag is
						// compared against all names; at most one can match.
						if (name.equals(NAME_CONFIG))
						{
							
						}
						if (name.equals(NAME_OAUTH))
						{
							
						}
						// If the key, secret or theme tag repeats, the last occurrence wins
						// because each one overwrites the field.
						if (name.equals(NAME_KEY))
						{
							consumerKey = xmlParser.getAttributeValue(null, ATRIBUTE_VALUE);
						}
						if (name.equals(NAME_SECRET))
						{
							consumerSecret= xmlParser.getAttributeValue(null, ATRIBUTE_VALUE); 
						}
						if (name.equals(NAME_THEME))
						{
							themeName = xmlParser.getAttributeValue(null, ATRIBUTE_NAME);	
						}
						if (name.equals(NAME_UBERBAR))
						{
							
						}
						// Each bar item with an accepted type adds one entry, in document order;
						// duplicate items are kept.
						if (name.equals(NAME_UBERBAR_ITEM))
						{
							
							String type = xmlParser.getAttributeValue(null, ATRIBUTE_TYPE);
							String uberbarName = xmlParser.getAttributeValue(null, ATRIBUTE_NAME);
							// The icon is read as a resource reference; an absent attribute gives
							// 0, which `getThemeDrawableById` turns into null.
							int icon = xmlParser.getAttributeResourceValue(null, ATRIBUTE_ICON, 0);
							// The description is never null on an item: an absent attribute leaves
							// it as the empty string.
							String description = "";
							if (xmlParser.getAttributeValue(null, ATRIBUTE_DESCRIPTION)!=null)
							{
								description = xmlParser.getAttributeValue(null, ATRIBUTE_DESCRIPTION);
							}
							String urlValue = xmlParser.getAttributeValue(null, ATRIBUTE_VALUE);
							
							// Only the types "list", "url" and "channel" produce items; each
							// builds the same fields, and any other or missing type is dropped
							// silently.
							if ("list".equals(type))
							{
								ThemeConfigItem item = new ThemeConfigItem();
								item.name=uberbarName;
								item.type=type;
								item.value=urlValue;
								item.icon=icon;
								item.description=description;
								uberbarItems.add(item);
							}
							if ("url".equals(type))
							{
								ThemeConfigItem item = new ThemeConfigItem();
								item.name=uberbarName;
								item.type=type;
								item.value=urlValue;
								item.icon=icon;
								item.description=description;
								uberbarItems.add(item);
							}
							if ("channel".equals(type))
							{
								ThemeConfigItem item = new ThemeConfigItem();
								item.name=uberbarName;
								item.type=type;
								item.value=urlValue;
								item.icon=icon;
								item.description=description;
								uberbarItems.add(item);
							}

						}
					}
					
					
					// Without this advance the loop would never reach `END_DOCUMENT`.
					eventType = xmlParser.next();
					
				}
			} catch (XmlPullParserException e) {
				// Parsing stops at the first error and the caller receives a partly filled config.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			
		}
		

	}
	/**
	 * Plain holder for one bar entry; `value` carries the XML `value` attribute unchanged, and
	 * `icon` is a resource id or 0.
	 */
	public static class ThemeConfigItem {
		
		public String type;
		public String name;
		public String value;
		public int icon;
		public String description;
	}
    /**
     * Resource and asset names the theme package must provide; each nested class groups names by
     * the resource type used in the lookup.
     */
    public static class ThemeResourceNames
    {
    	/**
    	 * Names looked up with type "drawable"; a missing one yields id 0 rather than an error at
    	 * construction.
    	 */
    	public static class Drawables
    	{
    		public static final String UBERBAR_BG="ubersocial_bar_bg";
    		public static final String CONVERSATION ="conversation";
    		public static final String TWEET_BUTTON = "tweet_button";
    		public static final String COMPOSE_BG = "composebg";
    		public static final String LIGHTBG = "timeline_bg";
    		public static final String UBERBAR_ICON_TIMELINE = "icon_timeline";
    		public static final String UBERBAR_ICON_CHANNELS = "icon_channels";			
    		public static final String UBERBAR_ICON_DM="icon_directmessages";
    		public static final String UBERBAR_ICON_RETWEET="icon_retweets";
    		public static final String UBERBAR_ICON_FAVS="icon_favorites";
    		public static final String UBERBAR_ICON_NEARBY="icon_nearby";
    		public static final String UBERBAR_ICON_TRENDS="icon_trendingtopics";
    		public static final String UBERBAR_ICON_MENTIONS="icon_mentions";
    		public static final String UBERBAR_ICON_LISTS="icon_lists"; 
    		public static final String UBERBAR_ICON_PROFILE="icon_profile";
    		public static final String UBERBAR_ICON_SEARCH="icon_search";
    		public static final String UBERBAR_ICON_MUTED="icon_mutedusers";
    		public static final String UBERBAR_ICON_PUBLICTIMELINE="icon_publictimeline";
    		public static final String UBERBAR_ICON_SUGGESTEDUSERS="icon_suggestedusers";
    		public static final String UBERBAR_ICON_DEALS="icon_deals";
    		public static final String UBERBAR_ICON_LIST="icon_list";
    		/**
    		 * Shares its name with `CONVERSATION`, so both resolve to the same drawable.
    		 */
    		public static final String UBERBAR_ICON_NEW_TWEET = "conversation";
    		public static final String UBERBAR_ICON_GIFT = "gift";
    		public static final String UBERBAR_ICON_MULTIUSERS = "multiusers";
    		public static final String COMPOSE_BG_LOGO= "composebg_logo";
    		public static final String FACEBOOK_BUTTON = "facebook_button";
    		public static final String PHOTO_BUTTON = "photo_button";
    		public static final String VIDEO_BUTTON = "video_button";
    		public static final String LOCATION_RED= "location_red";
    		public static final String LOCATION_GREEN= "location_green";
    		public static final String LOCATION_ORANGE= "location_orange";
    		public static final String LOCATION_X= "location_x";
    		public static final String THUMBSDOWN_BUTTON= "thumbsdown_button";
    		public static final String THUMBSUP_BUTTON= "thumbsup_button";
    		public static final String PORTAL= "portal";
    		public static final String G= "g";
    		public static final String U50= "u50";
    		public static final String UBER = "uber";
    		public static final String ICO_50CENT = "ico_50cent";
    		public static final String RECCOMEND = "recommend";
    		public static final String SAVEDSEARCHES = "savedsearches";
    	}
    	public static class Strings
    	{
    		
    	}
    	/**
    	 * Names looked up with type "color"; each one the constructor reads must exist in the
    	 * theme.
    	 */
    	public static class Colors
    	{
    		public static final String TXT_COLOR="txtColor";
    		public static final String UBERBAR_TEXT_COLOR="uberBarTextColor";
    		public static final String SELECTED_COLOR="selectedColor";
    		public static final String bubbleBackgroundColor="bubbleBackgroundColor";
    		public static final String iconSepColor1="iconSepColor1";
    		public static final String iconSepColor2="iconSepColor2";
    		public static final String composeTweetTextColor="composeTweetTextColor";
    		public static final String tweetPlainTextColor="tweetPlainTextColor";
    		public static final String tweetUserNameColor="tweetUserNameColor";
    		public static final String tweetInvertedUserNameColor="tweetInvertedUserNameColor";
    		public static final String tweetSmallTextColor="tweetSmallTextColor";
    		public static final String tweetLinkColor="tweetLinkColor";
    		public static final String invertedTweetLinkColor="invertedTweetLinkColor";
    		public static final String bubbleHelpColor="bubbleHelpColor";
    		public static final String titleBarColor="titleBarColor";
    		public static final String tweetInvertedSmallTextColor="tweetInvertedSmallTextColor";
    		public static final String buttonTextColor = "buttonTextColor";
    		public static final String buttonInvertedTextColor = "buttonInvertedTextColor"; 
    		public static final String buttonLinkColor = "buttonLinkColor";
    		public static final String buttonInvertedLinkColor = "buttonInvertedLinkColor"; 
    		public static final String textEditColor = "textEditColor";
    		public static final String labelColor = "labelColor";
    		public static final String tweetUserNameColorBubble = "tweetUserNameColorBubble";
    		public static final String tweetInvertedUserNameColorBubble = "tweetInvertedUserNameColorBubble";
    		public static final String selectedColorBubble = "selectedColorBubble";
    		public static final String tweetInvertedSmallTextColorBubble = "tweetInvertedSmallTextColorBubble";
    		public static final String tweetInvertedLinkColorBubble = "tweetInvertedLinkColorBubble";
    		public static final String tweetPlainTextColorBubble = "tweetPlainTextColorBubble";
    		public static final String tweetSmallTextColorBubble = "tweetSmallTextColorBubble";
    		public static final String tweetLinkColorBubble = "tweetLinkColorBubble";
    		public static final String normalBubbleColor = "normalBubbleColor";
    		public static final String mentionBubbleColor = "mentionBubbleColor";
    		public static final String dmBubbleColor = "dmBubbleColor";
    		public static final String fromMeBubbleColor = "fromMeBubbleColor";
    		public static final String bubbleShadeColor = "bubbleShadeColor";
    		public static final String pressedButtonColor = "pressedButtonColor";
    		public static final String outerFocusButtonColor = "outerFocusButtonColor";
    		public static final String miniIconBarColor = "miniIconBarColor";
			/**
			 * The constant name differs from its resource name; the package must define
			 * "bodyBackgroundColor".
			 */
			public static final String BODY_BG_COLOR = "bodyBackgroundColor";
			public static final String commentsBackground = "commentsBackground";
			public static final String singleViewBackground = "singleViewBackground";
			
    	}
    	/**
    	 * Looked up with type "bool".
    	 */
    	public static class Bools
    	{
    		public static final String ALLOW_BUBBLES="allowBubbles";
    		public static final String USE_SOLID_BUBBLES="useSolidBubbles";
    	}
    	/**
    	 * Looked up with type "array" and read through `getIntArray`.
    	 */
    	public static class IntArrays
    	{
    		public static final String HIGHLIGHT_GRADIENT = "highlightGradient";
    		public static final String LINE_PAIRS = "linePairs";
    		public static final String UBERBAR_PATH_GRADIENT = "uberBarPathGradient";
    	}
    	
    	/**
    	 * Looked up with type "integer".
    	 */
    	public static class Integers
    	{
    		public static final String GRADIENT_SIZE="gradientSize";
    		
    	}
    	/**
    	 * Asset file paths, opened relative to the theme package's asset root; a missing file only
    	 * silences that sound.
    	 */
    	public static class Assets 
    	{
    		public static final String BEFORE_TWEET="beforeSend.mp3";
    		public static final String AFTER_TWEET="afterSend.mp3";
    		public static final String FOLLOW="follow.mp3";
    		public static final String UNFOLLOW="unfollow.mp3";
    		public static final String BLOCK="blocked.mp3";
    		public static final String MUTE="mute.mp3";
    		public static final String SPAM="spam.mp3";    		
    		public static final String FAVORITE="favorite.mp3";
    		public static final String RETWEET="retweet.mp3";
    	}
    	/**
    	 * Looked up with type "xml" and handed to `ThemeConfig`.
    	 */
    	public static class Xml
    	{
    		public static final String THEME_CONFIG="theme_config";
    	}
    }

}
