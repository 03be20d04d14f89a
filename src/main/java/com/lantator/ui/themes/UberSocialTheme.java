/*
 * Holds the colors, gradients, font sizes, layout flags and sound asset paths that the UI reads to
 * style views, built either from user preferences or from a full explicit list of values. The
 * preferences constructor derives most colors from one base color by converting it to HSV and
 * scaling saturation or brightness, while the long constructor copies each value as given. Getters
 * for text and background colors pick the bubble or normal variant through isBubbleLayout, which
 * also requires allowBubbles. The icon-set name and the background-image flag are static, so the
 * latest preferences-built instance sets them for every instance. Static helpers parse theme IDs
 * to classify built-in themes.
 */
package com.lantator.ui.themes;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lantator.helper.UberSocialPreferences;

import java.io.IOException;

public class UberSocialTheme {

	/**
	 * Stays false after the no-argument and explicit constructors until
	 * overrideThemeConfigurationFromPreferences runs; read only through isBubbleLayout, which also
	 * checks allowBubbles.
	 */
	public boolean useBubbleLayout = false;
	public boolean displayRealNames = false;
	public boolean useSmallAvatars;
	public boolean disableAvatars;
	/**
	 * Only fontSize is replaced by the preferences constructor; setStyleNormalText and
	 * setStyleHighlightText apply it in density-independent pixels.
	 */
	public int largefontSize = 18;
	public int fontSize = 14;
	public int smallfontSize = 10;
	public int smallfontSizeSingleTweet = 14;
	public int bubbleBackgroundColor;
	public int bodyBackgroundColor;
	public int singleViewBackground;
	public int commentsBackground;
	/**
	 * Translucent fill that calculateBubbleColor returns for every bubble color while a background
	 * image is set.
	 */
	public static final int bubbleImageBackgroundColor = 0x66000000;

	public int tweetSmallTextColor;
	public int tweetSmallTextColorBubble;

	public int tweetLinkColor;
	public int tweetLinkColorBubble;

	public int tweetPlainTextColor;
	public int tweetPlainTextColorBubble;

	public int tweetUserNameColor;
	public int tweetUserNameColorBubble;

	public int txtColor;

	public int composeTweetTextColor;

	public String retweetSound;
	public String favoriteSound;

	/**
	 * Static, so one value is shared by all instances; the preferences constructor overwrites it
	 * and calculateBubbleColor reads it, so it must be set before bubble colors are computed.
	 */
	public static boolean hasBackgroundImage = false;

	/**
	 * Action bar path color, a 3pt gradient.
	 */
	public int[] uberBarPathGradient;

	/**
	 * Flat list of color and size pairs, so its length is twice the pair count.
	 */
	public int[] linePairs;

	public boolean allowBubbles;
	public boolean useSolidBubbles;
	public int normalBubbleColor;
	public int fromMeBubbleColor;
	public int bubbleShadeColor;
	public int mentionBubbleColor;
	public int dmBubbleColor;

	/**
	 * Name of the selected icon set.
	 */
	private static String selectedIconSet = "bright";

	public int miniIconBarColor;
	public int labelColor;
	public int buttonTextColor;
	public int buttonLinkColor;

	/**
	 * When normalButtonPathGradient is null, getButtonBackgroundDrawable falls back to
	 * uberBarPathGradient.
	 */
	public int[] normalButtonPathGradient;
	public int[] focusButtonPathGradient;
	public int pressedButtonColor;
	public int outerFocusButtonColor;

	public int titleBarColor;
	public int[] highlightGradient;

	public int[] bubbleHighlightGradient;

	public int tweetInvertedLinkColorBubble;

	public int invertedTweetLinkColor;

	public int bubbleHelpColor;
	public int textEditColor;
	public int gradientSize;
	public int uberBarTextColor;
	public int selectedColor;

	public int tweetInvertedUserNameColor;

	public int tweetInvertedSmallTextColor;

	public int buttonInvertedTextColor;

	public int buttonInvertedLinkColor;

	public int tweetInvertedUserNameColorBubble;

	public int selectedColorBubble;

	public int tweetInvertedSmallTextColorBubble;
	public String beforeSendTweetSound;
	public String afterSendTweetSound;
	public String followSound;
	public String unfollowSound;
	public String blockSound;
	public String muteSound;

	public String spamSound;
	public int indicatorBottomColor;

	/**
	 * Module Friendly Name
	 */
	public String moduleName;

	/**
	 * Primary Separator Color
	 */
	public int iconSepColor1;

	/**
	 * Secondary Separator Color
	 */
	public int iconSepColor2;

	/**
	 * Resource ID that getUberBarDrawable loads only while mIsUsingActionBarBackgroundGraphic is
	 * true.
	 */
	private int mActionBarBackgroundGraphicId;
	private boolean mIsUsingActionBarBackgroundGraphic;

	public int getActionBarBackgroundGraphicId() {
		return mActionBarBackgroundGraphicId;
	}

	public void setActionBarBackgroundGraphicId(int actionBarBackgroundGraphicId) {
		this.mActionBarBackgroundGraphicId = actionBarBackgroundGraphicId;
	}

	public boolean isUsingActionBarBackgroundGraphic() {
		return mIsUsingActionBarBackgroundGraphic;
	}

	public void setUsingActionBarBackgroundGraphic(boolean actionBarBackgroundGraphic) {
		this.mIsUsingActionBarBackgroundGraphic = actionBarBackgroundGraphic;
	}

	/**
	 * Leaves every field at its default: the gradient arrays stay null and allowBubbles stays
	 * false, so isBubbleLayout returns false.
	 */
	public UberSocialTheme() {

	}

	/**
	 * Takes a one-time snapshot of the preferences; later changes reach the instance only through
	 * overrideThemeConfigurationFromPreferences, which updates the layout flag alone.
	 */
	public UberSocialTheme(UberSocialPreferences prefs) {
		// Writes the static icon-set name, changing what getIconSet returns for all instances.
		selectedIconSet = prefs.getThemeButtonset();
		// Only the exact string "bubble" selects the bubble layout; any other value, including a
		// different case, gives false.
		useBubbleLayout = prefs.getThemeTweetLayout().equals("bubble");

		// Must precede the calculateBubbleColor calls below, which read this static flag.
		hasBackgroundImage = prefs.hasRemoteBackground();

		bubbleBackgroundColor = prefs.getThemeBackgroundColor();
		bodyBackgroundColor = prefs.getThemeBackgroundColor();
		singleViewBackground = prefs.getThemeBackgroundColor();
		commentsBackground = prefs.getThemeBackgroundColor();

		tweetSmallTextColor = prefs.getThemeTextColor();
		tweetSmallTextColorBubble = prefs.getThemeTextColor();

		tweetLinkColor = UberSocialTheme.calculateLinkColor(
				prefs.getThemeBaseColor(), prefs.getThemeBackgroundColor());
		// Same inputs as the line above, so the bubble and normal link colors are equal.
		tweetLinkColorBubble = UberSocialTheme.calculateLinkColor(
				prefs.getThemeBaseColor(), prefs.getThemeBackgroundColor());

		tweetPlainTextColor = prefs.getThemeTextColor();
		tweetPlainTextColorBubble = prefs.getThemeTextColor();

		//Font size from preferences
		fontSize = prefs.getFontSize();

		tweetUserNameColor = prefs.getThemeTextColor();
		tweetUserNameColorBubble = prefs.getThemeTextColor();

		txtColor = prefs.getThemeTextColor();
		composeTweetTextColor = prefs.getThemeTextColor();

		int base = prefs.getThemeBaseColor();
		float[] basecv = new float[3];
		Color.RGBToHSV(Color.red(base), Color.green(base), Color.blue(base),
				basecv);

		//Our path is a gradient, base, darker version of base, even darker version

		//The gradient will be built from varying the value of the base color
		float[] pathcv = basecv.clone();
		float[] linecv2 = basecv.clone();

		// Worked example: a base with brightness 1.0 gives gradient brightnesses 1.0, 0.70 and
		// 0.49, with hue and saturation unchanged.
		pathcv[2] = basecv[2] * .70f;
		linecv2[2] = pathcv[2] * 0.70f;

		uberBarPathGradient = new int[3];

		uberBarPathGradient[0] = Color.HSVToColor(basecv);//base
		uberBarPathGradient[1] = Color.HSVToColor(pathcv);//darker base
		uberBarPathGradient[2] = Color.HSVToColor(linecv2);//even darker version

		// Three pairs with one color and sizes 75, 40 and 10.
		linePairs = new int[]
				{
						0xFFC8487E, 75,//Color, size
						0xFFC8487E, 40, 0xFFC8487E, 10
			};

		setUberBarItemSeperatorColors(base);

		// allowBubbles must be true before the getBackgroundColor calls below, since
		// isBubbleLayout checks it; both background fields hold the same preference color here, so
		// either branch gives the same value.
		allowBubbles = true;
		useSolidBubbles = false;

		normalBubbleColor = calculateBubbleColor(getBackgroundColor());
		fromMeBubbleColor = calculateBubbleColor(getBackgroundColor());
		bubbleShadeColor = calculateBubbleColor(getBackgroundColor());
		mentionBubbleColor = calculateBubbleColor(getBackgroundColor());
		dmBubbleColor = calculateBubbleColor(getBackgroundColor());

		miniIconBarColor = getBackgroundColor();
		labelColor = getGlobalTextColor();

		buttonTextColor = 0xFFFFFFFF;
		buttonLinkColor = 0xFFFFFFFF;

		// These fields all refer to the one uberBarPathGradient array, so changing an element
		// through any of them changes all of them.
		normalButtonPathGradient = uberBarPathGradient;
		focusButtonPathGradient = uberBarPathGradient;
		pressedButtonColor = 0xFFFFFFFF;
		outerFocusButtonColor = 0xFFFFFFFF;

		titleBarColor = uberBarPathGradient[1];

		// Replaces the preference background assigned near the top; these two fields end up with
		// the middle gradient color.
		singleViewBackground = uberBarPathGradient[1];
		commentsBackground = uberBarPathGradient[1];

		highlightGradient = uberBarPathGradient;

		bubbleHighlightGradient = uberBarPathGradient;

		tweetInvertedLinkColorBubble = 0xFFFFFFFF;

		invertedTweetLinkColor = 0xFFFFFFFF;

		bubbleHelpColor = 0xFFFFFFFF;
		textEditColor = 0xFFFFFFFF;
		gradientSize = 5;
		uberBarTextColor = 0xFFFFFFFF;
		selectedColor = 0xFFFFFFFF;

		tweetInvertedUserNameColor = 0xFFFFFFFF;

		tweetInvertedSmallTextColor = 0xFFFFFFFF;

		buttonInvertedTextColor = 0xFFFFFFFF;

		buttonInvertedLinkColor = 0xFFFFFFFF;

		tweetInvertedUserNameColorBubble = 0xFFFFFFFF;

		selectedColorBubble = 0xFFFFFFFF;

		tweetInvertedSmallTextColorBubble = 0xFFFFFFFF;

		// A null sound path makes the matching play method do nothing.
		beforeSendTweetSound = null;
		afterSendTweetSound = null;
		followSound = null;
		unfollowSound = null;
		blockSound = null;
		muteSound = null;

		spamSound = null;

		indicatorBottomColor = 0xFF006699;

	}

	/**
	 * Copies each argument into its field without checks or derivation; arrays are stored by
	 * reference, so later edits by the caller show through. Unlike the preferences constructor it
	 * leaves the static icon set and background-image flag, useBubbleLayout and fontSize
	 * untouched.
	 */
	public UberSocialTheme(String thmname,
			int txtcolor, int backcolor, int[] gradientpath,
			int uberbartext, int selectedcolor, int bubblebacgroundcolor,
			int seperator1, int seperator2, int composetext, int tweettext,
			int usernametext, int invertedusernametext, int smalltext,
			int[] highlightpath, int linkcolor, int miniiconbarcolor,
			int invertedlinkcolor, int bubblehelpcolor, int titlebarcolor,
			int[] linepairs, int invertedsmalltext, int buttontextcolor,
			int buttoninvertedtextcolor, int linkbuttontextcolor,
			int buttoninvertedlinkcolor, int textEditselectedcolor,
			int labelcolor, boolean solidbubbles, int gradientsz,
			int[] bubblehighlightpath, int bubbleusernametextcolor,
			int bubbleinvertedusernametextcolor, int selectedbubblecolor,
			int bubbleinvertedsmalltext, int bubbleinvertedlinktext,
			int bubbletweettext, int bubblesmallalltext,
			int bubblelinktext, int bubbleidlecolor, int bubblementioncolor,
			int bubbledmcolor, int bubblemecolor, int bubbleimagecolor,
			int singletweetbackgroundcolor, int commentsbackgroundcolor,
			String sendtweeti, String tweetedi, String followi,
			String unfollowi, String blocki, String mutei, String spami,
			boolean showBubbles, int[] buttonnormalgradient, int[] buttonfocusgradient,
			int buttonpressedcolor, int buttonfocuscolor,
			int nav
			) {
		moduleName = thmname;
		this.txtColor = txtcolor;
		this.bodyBackgroundColor = backcolor;
		this.uberBarPathGradient = gradientpath;
		this.uberBarTextColor = uberbartext;
		this.selectedColor = selectedcolor;
		this.bubbleBackgroundColor = bubblebacgroundcolor;
		this.iconSepColor1 = seperator1;
		this.iconSepColor2 = seperator2;
		this.composeTweetTextColor = composetext;
		this.tweetPlainTextColor = tweettext;
		this.tweetUserNameColor = usernametext;
		this.tweetInvertedUserNameColor = invertedusernametext;
		this.tweetSmallTextColor = smalltext;
		this.highlightGradient = highlightpath;
		this.tweetLinkColor = linkcolor;
		this.miniIconBarColor = miniiconbarcolor;
		this.invertedTweetLinkColor = invertedlinkcolor;
		this.bubbleHelpColor = bubblehelpcolor;
		this.titleBarColor = titlebarcolor;
		this.linePairs = linepairs;
		this.tweetInvertedSmallTextColor = invertedsmalltext;
		this.buttonTextColor = buttontextcolor;
		this.buttonInvertedTextColor = buttoninvertedtextcolor;
		this.buttonLinkColor = linkbuttontextcolor;
		this.buttonInvertedLinkColor = buttoninvertedlinkcolor;
		this.textEditColor = textEditselectedcolor;
		this.labelColor = labelcolor;
		this.useSolidBubbles = solidbubbles;
		this.gradientSize = gradientsz;
		this.bubbleHighlightGradient = bubblehighlightpath;
		this.tweetUserNameColorBubble = bubbleusernametextcolor;
		this.tweetInvertedUserNameColorBubble = bubbleinvertedusernametextcolor;
		this.selectedColorBubble = selectedbubblecolor;
		this.tweetInvertedSmallTextColorBubble = bubbleinvertedsmalltext;
		this.tweetInvertedLinkColorBubble = bubbleinvertedlinktext;
		this.tweetPlainTextColorBubble = bubbletweettext;
		this.tweetSmallTextColorBubble = bubblesmallalltext;
		this.tweetLinkColorBubble = bubblelinktext;
		this.normalBubbleColor = bubbleidlecolor;
		this.mentionBubbleColor = bubblementioncolor;
		this.dmBubbleColor = bubbledmcolor;
		this.fromMeBubbleColor = bubblemecolor;
		this.bubbleShadeColor = bubbleimagecolor;
		singleViewBackground = singletweetbackgroundcolor;
		commentsBackground = commentsbackgroundcolor;

		beforeSendTweetSound = sendtweeti;
		afterSendTweetSound = tweetedi;
		followSound = followi;
		unfollowSound = unfollowi;
		blockSound = blocki;
		muteSound = mutei;
		spamSound = spami;
		// With showBubbles false, isBubbleLayout returns false whatever useBubbleLayout holds.
		this.allowBubbles = showBubbles;
		this.normalButtonPathGradient = buttonnormalgradient;
		this.focusButtonPathGradient = buttonfocusgradient;
		this.pressedButtonColor = buttonpressedcolor;
		this.outerFocusButtonColor = buttonfocuscolor;
		indicatorBottomColor = nav;
	}

	/**
	 * Utility method which builds a 3pt gradient out of a base color:
	 * the base color, a brighter version of it (white for DM bubbles),
	 * and the base color again.
	 * 
	 * @return gradient for use in a GradientDrawable
	 */
	private int[] calculateBackgroundGradient(int argb, boolean isDMBubble) {

		float[] backGround3 = new float[3];

		int[] rv = new int[3];

		Color.RGBToHSV(Color.red(argb), Color.green(argb), Color.blue(argb),
				backGround3);

		// The stops are rebuilt through HSVToColor, which returns opaque colors, so the input's
		// alpha is dropped in every stop.
		float[] backGround1 = backGround3.clone();
		float[] backGround2 = backGround3.clone();

		// DM bubbles use opaque white for the middle stop instead of a brightened color.
		if (isDMBubble) {
			rv[1] = 0xFFFFFFFF;
		}
		else {
			// Example: brightness 0.5 gives stops 0.5, 0.75, 0.5; brightness 0.8 caps the middle
			// stop at 1.0.
			backGround2[2] = Math.min(backGround3[2] * 1.5f, 1.0f);
			rv[1] = Color.HSVToColor(backGround2);
		}

		rv[0] = Color.HSVToColor(backGround1);
		rv[2] = Color.HSVToColor(backGround3);

		return rv;
	}

	/**
	 * Utility method which calculates the 'link' color from the base color,
	 * adjusted depending on the saturation of the background color.
	 */
	static public int calculateLinkColor(int base, int bg) {

		float[] basecv = new float[3];
		Color.RGBToHSV(Color.red(base), Color.green(base), Color.blue(base),
				basecv);
		float[] pathcv = basecv.clone();
		float[] linecv2 = basecv.clone();

		float[] linkcolor = basecv.clone();
		pathcv[2] = basecv[2] * .70f;
		linecv2[2] = pathcv[2] * 0.70f;

		float[] buttoncv = new float[3];
		Color.RGBToHSV(Color.red(bg), Color.green(bg), Color.blue(bg), buttoncv);

		// Background saturation below 0.5 desaturates and brightens the link, otherwise it is
		// saturated more and darkened. Example: base saturation 0.8, brightness 0.9 gives 0.704
		// and 1.0 (0.9 × 1.12 capped) on a pale background, and 0.864 and 0.792 on a saturated
		// one.
		if (buttoncv[1] < 0.5) {

			linkcolor[1] = Math.min(basecv[1] * 0.88f, 1.0f);
			linkcolor[2] = Math.min(basecv[2] * 1.12f, 1.0f);
			// A grey base has zero saturation, so its brightness gets a further factor of 1.22.
			if (linkcolor[1] == 0f) {
				linkcolor[2] = linkcolor[2] * 1.22f;
			}

		} else {
			linkcolor[1] = Math.min(basecv[1] * 1.08f, 1.0f);
			linkcolor[2] = basecv[2] * .88f;
		}
		return Color.HSVToColor(linkcolor);
	}

	/**
	 * Generate a decently nice bubble color based on the background color, in
	 * the event that the bubble background is not explicitly set by the
	 * descriptor
	 */
	private int calculateBubbleColor(int base) {
		int rv;
		// Reads the static flag, so the result depends on the last preferences-built instance
		// rather than on this instance's settings.
		if (hasBackgroundImage) {
			rv = bubbleImageBackgroundColor;
		}
		else {
			float[] basecv = new float[3];
			Color.RGBToHSV(Color.red(base), Color.green(base),
					Color.blue(base), basecv);
			// Keeps hue and brightness but fixes saturation at 0.15, giving a pale, opaque tint of
			// the background.
			basecv[1] = 0.15f;
			rv = Color.HSVToColor(basecv);
		}
		return rv;
	}

	/**
	 * Derives the two action bar separator colors from the base color.
	 */
	private void setUberBarItemSeperatorColors(int base) {
		float[] basecv = new float[3];
		Color.RGBToHSV(Color.red(base), Color.green(base), Color.blue(base),
				basecv);
		// Example: brightness 0.5 gives a first color with saturation 0.35 and brightness 0.56,
		// then a second with saturation about 0.413 and brightness about 0.493.
		basecv[1] = 0.35f;
		basecv[2] = Math.min(basecv[2] * 1.12f, 1.0f);
		iconSepColor1 = Color.HSVToColor(basecv);

		// The second color starts from the first color's adjusted values, not from the original
		// base.
		basecv[1] = Math.min(basecv[1] * 1.18f, 1.0f);
		basecv[2] = basecv[2] * .88f;
		iconSepColor2 = Color.HSVToColor(basecv);
	}

	/**
	 * If bubbles are allowed by the theme descriptor, use the user's
	 * preference. If not, don't.
	 */
	public void overrideThemeConfigurationFromPreferences(UberSocialPreferences prefs) {
		// Re-reads the layout preference; with bubbles disallowed the flag is forced to false.
		if (allowBubbles) {
			useBubbleLayout = prefs.getThemeTweetLayout().equals("bubble");
		}
		else {
			useBubbleLayout = false;
		}
	}

	/**
	 * A progress bar sets the level of the clip layer, which reveals the fixed fill from the left
	 * in proportion; the background layer reads uberBarPathGradient[0], so that array must be
	 * non-null.
	 */
	public Drawable getProgressBarDrawable() {
		//Background layer plus a horizontally clipped progress layer
		return new LayerDrawable(new Drawable[] {
				new ColorDrawable(uberBarPathGradient[0]),
				new ClipDrawable(new ColorDrawable(0xFF0099CC),
						Gravity.LEFT, ClipDrawable.HORIZONTAL)
		});
	}

	public int getGlobalTextColor() {
		return txtColor;
	}

	/**
	 * Appropriate color for plain text based on current display mode. Bubble or
	 * Normal.
	 */

	public int getTweetPlainTextColor() {
		return isBubbleLayout() ? tweetPlainTextColorBubble
				: tweetPlainTextColor;
	}

	/**
	 * Appropriate color for Tweet names based on current display mode. Bubble
	 * or Normal.
	 */
	public int getTweetNameColor() {
		return isBubbleLayout() ? tweetUserNameColorBubble : tweetUserNameColor;
	}

	/**
	 * Appropriate color for Tweet subtext based on current display mode. Bubble
	 * or Normal.
	 */
	public int getSmallTextColor() {
		return isBubbleLayout() ? tweetSmallTextColorBubble : tweetSmallTextColor;
	}

	/**
	 * Appropriate color for Tweet links based on current display mode. Bubble
	 * or Normal.
	 */
	public int getLinkColor() {
		return isBubbleLayout() ? tweetLinkColorBubble : tweetLinkColor;

	}

	/**
	 * Used by the bubble color derivation in the preferences constructor, by setBackground and by
	 * the tweet drawables.
	 */
	public int getBackgroundColor() {
		return isBubbleLayout() ? bubbleBackgroundColor : bodyBackgroundColor;
	}

	public int getTextHighlightColor() {
		return buttonInvertedTextColor;
	}

	/**
	 * Created on first use and then returned each time, so all callers share one span object.
	 */
	private StyleSpan appHighlightStyle;

	public StyleSpan getAppHighlightStyle() {
		if (appHighlightStyle == null) {
			appHighlightStyle = new StyleSpan(Typeface.BOLD);
		}
		return appHighlightStyle;
	}

	ForegroundColorSpan appHighlightColor;

	public ForegroundColorSpan getAppHighlightColor() {
		// Builds a new span on every call, since one span object can be attached to a Spannable
		// only once; the color follows the current layout.
		return new ForegroundColorSpan(getTweetNameColor());
	}

	/**
	 * Vertical gradient of background, brighter background, background.
	 */
	public Drawable getTweetBackgroundDrawable() {
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				calculateBackgroundGradient(getBackgroundColor(), false));
	}

	/**
	 * Returns the icon set last stored by a preferences-built instance, or the initial default if
	 * none has been built.
	 */
	public static String getIconSet() {
		return selectedIconSet;
	}

	@Deprecated
	public Drawable getWidgetBackgroundDrawable(Context ctx) {
		return getUberBarDrawable(ctx);
	}

	public Drawable getUberBarDrawable(Context ctx) {
		Drawable drawable;
		// Uses the resource graphic only when enabled and a context is given; any exception while
		// loading, such as an unknown ID, falls back to the gradient.
		if (isUsingActionBarBackgroundGraphic() && ctx != null) {
			try {
				drawable = ctx.getResources().getDrawable(getActionBarBackgroundGraphicId());
			}
			catch (Exception e) {
				drawable = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM,
						uberBarPathGradient);
			}
		}
		else {
			drawable = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM,
					uberBarPathGradient);
		}
		return drawable;
	}

	/**
	 * Always null, so callers must handle a missing drawable.
	 */
	public Drawable getLogoDrawable() {
		return null;
	}

	public Drawable getComposerBg() {
		return null;
	}

	/**
	 * Every bubble-or-normal choice in this class goes through this check.
	 */
	public boolean isBubbleLayout() {
		if (!allowBubbles)
			return false;
		else
			return useBubbleLayout;
	}

	public int getFragmentTitleTextColor() {
		return getGlobalTextColor();
	}

	public int getActionBarTextColor() {
		return uberBarTextColor;
	}

	public Drawable getButtonBackgroundDrawable() {

		Drawable d;

		if (normalButtonPathGradient == null) {
			d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					uberBarPathGradient);
		}
		else {
			d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					normalButtonPathGradient);
		}

		return d;
	}

	public int getButtonTextColor() {
		return this.buttonTextColor;
	}

	/**
	 * Opens soundPath inside the app's assets; a null path plays nothing, and an IOException is
	 * printed rather than thrown.
	 */
	protected void playSound(Context ctx, String soundPath) {
		if (soundPath != null) {
			try {
				AssetFileDescriptor descriptor = ctx.getAssets()
						.openFd(soundPath);
				playSound(descriptor);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * An asset descriptor can point into a larger file, so the start offset and length bound the
	 * data the player reads.
	 */
	protected void playSound(AssetFileDescriptor descriptor) throws IOException {
		MediaPlayer mp = new MediaPlayer();
		long start = descriptor.getStartOffset();
		long length = descriptor.getLength();
		try {
			mp.setDataSource(descriptor.getFileDescriptor(), start, length);

			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					// Busy-wait until playback finishes, then free the player.
					while (mp.isPlaying()) {

					}
					mp.release();
				}
			});
			// prepare runs synchronously; on IOException the player is released before rethrowing
			// so its native resources are freed.
			mp.prepare();
		} catch (IOException e) {
			mp.release();
			throw e;
		}
	}

	public void playFollowSound(Context ctx) {
		playSound(ctx, followSound);
	}

	public void playUnfollowSound(Context ctx) {
		playSound(ctx, unfollowSound);
	}

	public void playMuteSound(Context ctx) {
		playSound(ctx, muteSound);
	}

	public void playSpamSound(Context ctx) {
		playSound(ctx, spamSound);
	}

	public void playBlockSound(Context ctx) {
		playSound(ctx, blockSound);
	}

	public void playFavoriteSound(Context ctx) {
		playSound(ctx, this.favoriteSound);
	}

	public void playRetweetSound(Context ctx) {
		playSound(ctx, this.retweetSound);
	}

	public String getName() {
		return "None";
	}

	public void setBackgroundMiniIconBar(View l) {
		l.setBackgroundColor(miniIconBarColor);
	}

	public void setBackground(View l) {
		l.setBackgroundColor(getBackgroundColor());
	}

	public void setStyleNormalText(TextView v) {
		v.setTextColor(getGlobalTextColor());
		// Density-independent units scale fontSize by screen density.
		v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.fontSize);
	}

	public void setStyleHighlightText(TextView v) {
		v.setTextColor(labelColor);
		v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.fontSize);
	}

	/**
	 * Premium means the ID does not parse as an integer: any numeric ID, even zero or negative,
	 * returns false, while null or non-numeric returns true.
	 */
	public static boolean isPremiumTheme(String ThemeID) {

		boolean rv = true;

		try {
			getBuiltinThemeID(ThemeID);
			rv = false;
		}
		catch (Exception e) {
		}

		return rv;
	}

	/**
	 * True only for the numeric ID -1; any parse failure returns false.
	 */
	public static boolean isTwidroydFactoryTheme(String ThemeID) {
		boolean rv = false;
		try {
			rv = getBuiltinThemeID(ThemeID) == -1;
		} catch (Exception e) {
		}

		return rv;
	}

	/**
	 * Numeric IDs of 1 or more count as built-in; getThemeName treats them as 1-based indexes into
	 * the factory's theme array.
	 */
	public static boolean isBuiltinTheme(String ThemeID) {
		boolean rv = true;
		try {
			rv = getBuiltinThemeID(ThemeID) >= 1;
		} catch (Exception e) {
			rv = false;
		}
		return rv;
	}

	/**
	 * Throws NumberFormatException for null or non-numeric IDs; the classifiers above depend on
	 * that exception.
	 */
	public static int getBuiltinThemeID(String ThemeID) {
		int rv = Integer.parseInt(ThemeID);
		return rv;
	}

	public static String getThemeName(String ThemeID) {
		String rv = ThemeID;
		try {
			// Built-in ID n reads element n - 1; any exception, such as an ID beyond the array,
			// yields the fallback name, and non-built-in IDs are returned unchanged.
			if (isBuiltinTheme(ThemeID)) {
				rv = UberSocialThemeFactory.builtinThemes[
						getBuiltinThemeID(ThemeID) - 1]
						.getThemeName().toLowerCase();
			}
		}
		catch (Exception e) {
			rv = "unknown theme";
		}

		return rv;
	}

	public StateListDrawable getSelectorDrawable() {
		StateListDrawable d = new StateListDrawable();
		// Registers a single wildcard state, so pressed, focused and idle views all show the same
		// gradient.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, isBubbleLayout() ? bubbleHighlightGradient : highlightGradient);
		d.addState(StateSet.WILD_CARD, gd);
		return d;
	}

	public Drawable getUserTweetBarBackgroundDrawable() {
		return new ColorDrawable(0x2233B5E5);
	}

	public Drawable getMentionsBarDrawable() {
		return new ColorDrawable(0x22A8D324);
	}

	public Drawable getDirectMessageBarDrawable() {
		return new ColorDrawable(0x22FFB61C);
	}

	public Drawable getPlainTweetBarDrawable() {

		// Same stops as getTweetBackgroundDrawable, laid out left to right.
		return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, calculateBackgroundGradient(getBackgroundColor(), false));
	}

	public int getLivePreviewBackgroundColor() {
		float[] backGround3 = new float[3];
		Color.RGBToHSV(Color.red(bodyBackgroundColor), Color.green(bodyBackgroundColor), Color.blue(bodyBackgroundColor),
				backGround3);
		// Always uses bodyBackgroundColor, whatever the layout. Example: saturation 0.4 becomes
		// 0.52, 0.6 becomes 0.48, and 0.9 becomes 0.72.
		if (backGround3[1] < 0.5) {
			backGround3[1] = Math.min(1.0f, backGround3[1] * 1.3f);
		}
		else {
			backGround3[1] *= 0.8f;
		}
		return Color.HSVToColor(backGround3);
	}

	/**
	 * Sets only the global text color; an empty argument list does nothing.
	 */
	public void applyTextColor(TextView... tvlist) {
		for (TextView t : tvlist) {
			t.setTextColor(txtColor);
		}
	}

	/**
	 * Instance accessor for the static flag, so it reports the value shared by all instances.
	 */
	public boolean hasBackgroundImage() {
		return hasBackgroundImage;
	}

	/**
	 * Returns the main color, which is the topmost gradient color.
	 */
	public int getMainColor() {
		// Throws NullPointerException when uberBarPathGradient is null, as after the no-argument
		// constructor.
		return uberBarPathGradient[0];
	}

	public int getTabBarIndicatorColor() {
		return indicatorBottomColor;
	}

}
