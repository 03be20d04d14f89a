/*
 * Holds one theme's colors, text sizes, fonts, margins and sound asset paths, mostly as public
 * fields filled by the long constructor, and derives drawables and effective colors from them.
 * updateBubbleStyle reads the timeline style preference, and isBubbleStyle then switches several
 * color getters to other colors, so those getters follow the preference only after
 * updateBubbleStyle has run. Background drawables come from a resource id when backgroundEnabled
 * is set, otherwise from gradientColors. Sound methods open an asset path and play it through a
 * MediaPlayer. Static helpers treat a theme string as a 1-based index into
 * ThemeCatalog.themeChoices.
 */
package com.galvibex.ui.accounts;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ThemeUtils;
import com.galvibex.helper.AppPreferences;

import java.io.IOException;

public class ThemeStyle {

	/**
	 * Colors are packed ARGB ints as read by android.graphics.Color, which hsvGradient splits into
	 * channels.
	 */
	public int textColor, highlightColor, linkColor, quoteColor,
			bubbleColor, hintColor, tintColor, titleColor, subtitleColor,
			disabledColor, linkHighlight, separatorColor, selectionColor,
			pressedColor, focusColor, iconTint, backColor, borderColor,
			iconColor;

	/**
	 * gradientColors[0] is read as the plain background color by getBackgroundColor and
	 * getBackgroundDrawable, so gradientColors must be non-null and non-empty before either is
	 * called.
	 */
	public int[] gradientColors, shadeColors, listColors, gradientStart, gradientEnd;
	public boolean useGradient;
	private boolean backgroundEnabled;
	private int backgroundResId;
    public String themeName;

    public int tweetBgColor, tweetTextColor, replyBgColor, replyTextColor, dmBgColor,
	dmTextColor, mentionBgColor, mentionColor, listBgColor, listTextColor, searchColor, profileColor,
			headerColor, footerColor, accentColor;

	public int tagColor, badgeColor, hashtagColor, favoriteColor, retweetColor, fontStyle;
	public boolean bubbleEnabled;
	/**
	 * Set only by updateBubbleStyle, and isBubbleStyle ignores it unless bubbleEnabled is also
	 * true.
	 */
	public boolean bubbleStyle = false;
	public boolean showAvatars = false;
	/**
	 * Neither constructor assigns these sizes, so they keep these defaults unless a caller writes
	 * the fields directly.
	 */
	public int titleSize = 18;
	public int bodySize = 14;
	public int captionSize = 10;
	public int smallSize = 14;
	public int padding;
	public String titleFont, bodyFont;
	/**
	 * The long constructor sets the tweet, reply, like, mention and refresh paths. dmSound and
	 * followSound stay null until assigned, and playSound does nothing for a null path.
	 */
	public String tweetSound, replySound, likeSound, mentionSound, dmSound, followSound, refreshSound;
    public int marginLeft, marginRight;
    public int[] tintColors;
	public int themeResId = com.lantator.R.style.Theme_UberSocialDefault;
	private static String defaultThemeName = "bright";
	/**
	 * Static, so one flag is shared by every ThemeStyle instance and isActive reports it for all
	 * of them.
	 */
	public static boolean active = false;
	
	public ThemeStyle() {
		
	}
	
	/**
	 * Arrays are stored by reference, not copied. The parameter order differs from the field
	 * declaration order, so callers must match positions to this list.
	 */
	public ThemeStyle(String name, int textColor, int linkColor, int[] gradientColors, int highlightColor,
                      int quoteColor, int bubbleColor, int hintColor,
                      int backColor, int borderColor, int tweetTextColor, int replyTextColor, int mentionColor,
                      int dmTextColor, int[] listColors, int listTextColor,
                      int titleColor, int subtitleColor, int accentColor, int tintColor, int[] tintColors,
                      int iconColor, int fontStyle, int linkHighlight, int separatorColor,
                      int selectionColor, int pressedColor,	int focusColor, boolean useGradient, int disabledColor,
                      int[] shadeColors, int tweetBgColor, int retweetColor, int favoriteColor,
	int replyBgColor, int hashtagColor, int dmBgColor, int mentionBgColor,
			int listBgColor, int searchColor, int profileColor, int headerColor, int footerColor,
			int tagColor, int badgeColor,	int iconTint, String titleFont, String bodyFont,
            String tweetSound, String replySound, String likeSound, String mentionSound, String refreshSound,
			boolean bubbleEnabled, int[] gradientStart, int[] gradientEnd, int marginLeft, int marginRight, int padding, int themeResId){

        this.themeName = name;
				this.textColor = textColor;
				this.linkColor = linkColor;
				this.gradientColors = gradientColors;
				this.highlightColor = highlightColor;
				this.quoteColor = quoteColor;
				this.bubbleColor = bubbleColor;
				this.hintColor = hintColor;

				this.backColor = backColor;
                this.borderColor = borderColor;
				this.tweetTextColor = tweetTextColor;
				this.replyTextColor = replyTextColor;
				this.mentionColor = mentionColor;
				this.dmTextColor = dmTextColor;
				this.listColors = listColors;
				this.listTextColor = listTextColor;
				this.titleColor = titleColor;
				this.subtitleColor = subtitleColor;
				this.accentColor = accentColor;
				this.tintColor = tintColor;
				this.tintColors = tintColors;
				this.iconColor = iconColor;
				this.fontStyle = fontStyle;
				this.linkHighlight = linkHighlight;
				this.separatorColor = separatorColor;
				this.selectionColor = selectionColor;
				this.pressedColor = pressedColor;
				this.focusColor = focusColor;
				this.useGradient = useGradient;
				this.disabledColor = disabledColor;
				this.shadeColors = shadeColors;

				this.tweetBgColor = tweetBgColor;
				this.retweetColor = retweetColor;
				this.favoriteColor = favoriteColor;
				this.replyBgColor = replyBgColor;
				this.hashtagColor = hashtagColor;
				this.dmBgColor = dmBgColor;
				this.mentionBgColor = mentionBgColor;
				this.listBgColor = listBgColor;
				this.searchColor = searchColor;
				this.profileColor = profileColor;
				this.headerColor = headerColor;
				this.footerColor = footerColor;
				this.tagColor = tagColor;
				this.badgeColor = badgeColor;
				this.iconTint = iconTint;
				this.titleFont = titleFont;
				this.bodyFont = bodyFont;

				this.tweetSound = tweetSound;
				this.replySound = replySound;
				this.likeSound = likeSound;
				this.mentionSound = mentionSound;
				this.refreshSound = refreshSound;

				this.bubbleEnabled = bubbleEnabled;
				this.gradientStart = gradientStart;
				this.gradientEnd = gradientEnd;

				this.marginLeft = marginLeft;
				this.marginRight = marginRight;
				this.padding = padding;
				
				this.themeResId = themeResId;
	}
	
	public int getBackgroundResId() {
		return backgroundResId;
	}

	public void setBackgroundResId(int backgroundResId) {
		this.backgroundResId = backgroundResId;
	}

	public boolean getBackgroundEnabled() {
		return backgroundEnabled;
	}

	public void setBackgroundEnabled(boolean backgroundEnabled) {
		this.backgroundEnabled = backgroundEnabled;
	}

	/**
	 * The color is converted to HSV. The first and last stops are rebuilt from unchanged copies,
	 * so both equal the input color. Only the middle stop differs: it is either white, or the
	 * input with its value scaled by 1.5 and capped at 1. For example, a value of 0.4 becomes 0.6,
	 * and 0.8 becomes 1.0 rather than 1.2.
	 */
	private int[] hsvGradient(int deflt, boolean whiteMiddle){
		float[] hsv = new float[3];
		int result[] = new int[3];

		Color.RGBToHSV(Color.red(deflt), Color.green(deflt),
				Color.blue(deflt), hsv);

		float[] start = hsv.clone();
		float[] end = hsv.clone();

		if(whiteMiddle){
			result[1] = Color.WHITE;
		}else{
			// brighten the middle stop
			end[2] = Math.min(hsv[2] * 1.5f, 1f);
			result[1] = Color.HSVToColor(end);
		}

		result[0] = Color.HSVToColor(start);
		result[2] = Color.HSVToColor(hsv);

		return result;
	}

	/**
	 * Bubble mode needs both the theme's permission (bubbleEnabled) and the preference value
	 * "bubble" exactly. Any other style string leaves it off.
	 */
	public void updateBubbleStyle(AppPreferences appPrefs) {

		if (bubbleEnabled) {
			String style = appPrefs.getTimelineStyle();
			bubbleStyle = style.equals("bubble");
		} else {
			bubbleStyle = false;
		}
	}

	/**
	 * The bottom layer is the body background and the top is the accent color clipped horizontally
	 * from the left. Both are resolved from the application theme, not from this object's fields.
	 * A ClipDrawable shows nothing at level 0, so setting the level (0 to 10000) reveals that
	 * fraction of the accent; for example, 5000 shows the left half.
	 */
	public Drawable createBackgroundDrawable(){
		return new LayerDrawable(new Drawable[]{
				new ColorDrawable(ThemeUtils.resolveColor(UberSocialApplication.getInstance().getTheme(), com.lantator.R.attr.bodyBgColor)),
				new ClipDrawable(new ColorDrawable(ThemeUtils.resolveColor(UberSocialApplication.getInstance().getTheme(), com.elnotec.R.attr.colorAccent)), Gravity.LEFT, ClipDrawable.HORIZONTAL)
		});
	}

    public int getTextColor(){
        return this.textColor;
    }

	/**
	 * In bubble mode these getters return background-type colors in place of text colors. Reply
	 * text also uses tweetBgColor, and DM text uses listBgColor.
	 */
	public int getTweetTextColor(){
		return isBubbleStyle() ? tweetBgColor : tweetTextColor;
	}

	public int getReplyTextColor(){
		return isBubbleStyle() ? tweetBgColor : replyTextColor;
	}

	public int getMentionColor(){
		return isBubbleStyle() ? mentionBgColor : mentionColor;
	}

	public int getDmTextColor(){
		return isBubbleStyle() ? listBgColor : dmTextColor;
	}

	public int getBubbleColor(){
		return isBubbleStyle() ? bubbleColor : linkColor;
	}

	/**
	 * Top-to-bottom gradient whose middle stop is the brightened bubble or link color, depending
	 * on bubble mode.
	 */
	public Drawable createGradientDrawable(){
		GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
		int[] colors = hsvGradient(getBubbleColor(), false);
		return new GradientDrawable(orientation, colors);
	}

    /**
     * Any exception from the resource lookup, such as an unknown id, falls back to a gradient over
     * all of gradientColors. A disabled background or a null context gives a solid fill of the
     * first gradient color.
     */
    public Drawable getBackgroundDrawable(Context context) {
        Drawable drawable;

        if (getBackgroundEnabled() && context != null) {
            try {
                drawable = context.getResources().getDrawable(getBackgroundResId());
            } catch (Exception e) {
                // We get here if a referenced drawable could not be found
                drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            }
        } else {
            drawable = new ColorDrawable(gradientColors[0]);
        }

        return drawable;
    }

	public boolean isBubbleStyle(){
		return bubbleEnabled ? bubbleStyle : false;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	/**
	 * An IOException, such as a missing asset, is printed and swallowed, so the call just plays
	 * nothing. The context must be non-null whenever the path is set.
	 */
	protected void playSound(Context context, String soundPath){
		if(soundPath != null) {
			try {
				AssetFileDescriptor descriptor = context.getAssets().openFd(soundPath);
				playDescriptor(descriptor);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An asset descriptor can point into a larger file, so the start offset and length are passed
	 * to setDataSource. If setting up or preparing fails, the player is released before rethrowing
	 * so that playSound's catch sees the error.
	 */
	protected void playDescriptor(AssetFileDescriptor descriptor) throws IOException{
		MediaPlayer mediaPlayer=new MediaPlayer();

		long loc=descriptor.getStartOffset();

		long longSize = descriptor.getLength();
		try {
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), loc, longSize);

			// The listener starts playback and loops until isPlaying reports false, then releases
			// the player.
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					while (mp.isPlaying()){

					}
					mp.release();
				}
			});

			mediaPlayer.prepare();
		} catch (IOException e) {
			mediaPlayer.release();
			throw e;
		}
	}

	public void playTweetSound(Context context){
		playSound(context, tweetSound);
	}

	public void playReplySound(Context context){
		playSound(context, replySound);
	}

	public void playMentionSound(Context context){
		playSound(context, mentionSound);
	}

	public void playDmSound(Context context){
		playSound(context, dmSound);
	}

	public void playFollowSound(Context context){
		playSound(context, followSound);
	}

	/**
	 * True whenever Integer.parseInt throws: on null, an empty string, non-digits, or a value
	 * outside int range such as "3000000000".
	 */
	public static boolean isNotNumber(String theme){
		try {
			parseThemeIndex(theme);
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Only the lower bound is checked here. An index past the end of the catalog is handled by the
	 * catch in getThemeNameFromIndex.
	 */
	public static boolean isValidIndex(String theme){
		try {
			int themeIndex = parseThemeIndex(theme);
			return themeIndex >= 1;
		} catch (Exception e) {
			return false;
		}
	}

	public static int parseThemeIndex(String theme){
		return Integer.parseInt(theme);
	}

	/**
	 * For example, "3" gives the lowercased name of themeChoices[2]. "0", "abc" or null are
	 * returned unchanged. An index larger than the catalog throws inside the try and yields
	 * "unknown theme".
	 */
	public static String getThemeNameFromIndex(String theme){
		String themeName = theme;
		try{
			if(isValidIndex(theme)){
				themeName = ThemeCatalog.themeChoices[parseThemeIndex(theme) -1].getName().toLowerCase();
			}
		}catch(Exception e){
			themeName = "unknown theme";
		}
		return themeName;
	}

	/**
	 * Uses the raw textColor field, not the bubble-adjusted getters.
	 */
	public void applyTextColor(TextView... views){
		for(TextView view : views){
			view.setTextColor(textColor);
		}
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Same color as the solid fallback in getBackgroundDrawable.
	 */
	public int getBackgroundColor() {
		return gradientColors[0];
	}

	public int getPadding() {
		return padding;
	}
}
