/*
 * Turns an integer theme id into a fully populated UberSocialTheme and publishes the list of ids
 * and display names that can be offered for choosing. builtinThemes pairs each id, in its decimal
 * string form, with the same display-name constant that getTheme later hands to the constructor,
 * so a label shown in a list and the name stored in the built theme always agree. getTheme
 * switches on the int id, fills a new theme with fixed ARGB color ints, color arrays, flags and a
 * few shared focus values, then sets an action-bar drawable on it. The only shared state is the
 * static builtinThemes array; every getTheme call builds fresh objects and arrays.
 */
package com.lantator.ui.themes;

import com.lantator.R;

/**
 * Holds only static members and is used without creating an instance.
 */
public class UberSocialThemeFactory {	
	// Theme list
	public static final int UBERSOCIAL_THEME = 1;
	/**
	 * Ids run consecutively from 1 to 14. They must stay distinct literal constants because
	 * getTheme uses them as switch case labels, and Java rejects two case labels with the same
	 * value.
	 */
	public static final int DARK_THEME = 2;
	public static final int MINT_THEME = 3;
	public static final int PINK_THEME = 4;	
	public static final int ICE_THEME = 5;	
	public static final int PURPLE_THEME = 6;	
	public static final int MIDNIGHT_THEME = 7;	
	public static final int RED_THEME = 8;
	public static final int SAFARI_THEME = 9;
	public static final int COTTONCANDY_THEME = 10;
	public static final int GREENTEA_THEME = 11;
	public static final int OCEANAIR_THEME = 12;
	public static final int ORANGE_THEME = 13;
	/**
	 * A new theme needs an id here, a name constant, an entry in builtinThemes and a case in
	 * getTheme; without the case, getTheme silently falls to its default and returns the Clean
	 * Slate theme.
	 */
	public static final int TANGERINE_THEME = 14;
	
	// Theme names
	private static final String THEME_NAME_DEFAULT_UBERSOCIAL_THEME = "Clean Slate";
	/**
	 * Each name is used twice, once as the list label in builtinThemes and once as the first
	 * constructor argument in getTheme, so renaming it here changes both places together.
	 */
	private static final String THEME_NAME_DARK_THEME = "Jack-O-Lantern";
	private static final String THEME_NAME_MINT_THEME = "Mint Leaf";
	private static final String THEME_NAME_PINK_THEME = "Berry Sorbet";
	private static final String THEME_NAME_ICE_THEME = "Blue Raspberry";
	private static final String THEME_NAME_PURPLE_THEME = "Grape Ice";
	private static final String THEME_NAME_MIDNIGHT_THEME = "Midnight Blue";
	private static final String THEME_NAME_RED_THEME = "Peppermint Stick";
	private static final String THEME_NAME_SAFARI_THEME = "Safari";
	private static final String THEME_NAME_COTTONCANDY_THEME = "Cotton Candy";
	private static final String THEME_NAME_GREENTEA_THEME = "Green Tea";
	private static final String THEME_NAME_OCEANAIR_THEME = "Ocean Air";
	private static final String THEME_NAME_ORANGE_THEME = "Mandarin Orange";
	private static final String THEME_NAME_TANGERINE_THEME = "Tangerine Whip";
	
	/**
	 * Entries follow the ids from 1 to 14 in order, and each id is stored as String.valueOf of the
	 * int constant, for example "14" for TANGERINE_THEME, so a caller that turns the string back
	 * into an int gets a value getTheme has a case for.
	 */
	public static ApkThemeUtils.ThemeItem[] builtinThemes = {
		new ApkThemeUtils.ThemeItem(String.valueOf(UBERSOCIAL_THEME), THEME_NAME_DEFAULT_UBERSOCIAL_THEME),
		new ApkThemeUtils.ThemeItem(String.valueOf(DARK_THEME), THEME_NAME_DARK_THEME),
		new ApkThemeUtils.ThemeItem(String.valueOf(MINT_THEME), THEME_NAME_MINT_THEME),		
		new ApkThemeUtils.ThemeItem(String.valueOf(PINK_THEME), THEME_NAME_PINK_THEME),
		new ApkThemeUtils.ThemeItem(String.valueOf(ICE_THEME), THEME_NAME_ICE_THEME),
		new ApkThemeUtils.ThemeItem(String.valueOf(PURPLE_THEME), THEME_NAME_PURPLE_THEME),
		new ApkThemeUtils.ThemeItem(String.valueOf(MIDNIGHT_THEME), THEME_NAME_MIDNIGHT_THEME),
		new ApkThemeUtils.ThemeItem(String.valueOf(RED_THEME), THEME_NAME_RED_THEME),
		new ApkThemeUtils.ThemeItem(String.valueOf(SAFARI_THEME), THEME_NAME_SAFARI_THEME),
		new ApkThemeUtils.ThemeItem(String.valueOf(COTTONCANDY_THEME), THEME_NAME_COTTONCANDY_THEME),
		new ApkThemeUtils.ThemeItem(String.valueOf(GREENTEA_THEME), THEME_NAME_GREENTEA_THEME),
		new ApkThemeUtils.ThemeItem(String.valueOf(OCEANAIR_THEME), THEME_NAME_OCEANAIR_THEME),
		new ApkThemeUtils.ThemeItem(String.valueOf(ORANGE_THEME), THEME_NAME_ORANGE_THEME),
		new ApkThemeUtils.ThemeItem(String.valueOf(TANGERINE_THEME), THEME_NAME_TANGERINE_THEME)		
	};
	
	/**
	 * Returns the very array object held in builtinThemes rather than a copy, so every caller sees
	 * the same entries.
	 */
	public static ApkThemeUtils.ThemeItem[] getBuiltinThemesDescription() {
		return builtinThemes;
	}	
	
	/**
	 * Get the theme information by theme index
	 * 
	 * @param ix the theme index
	 * @return a theme instance
	 */
	public static UberSocialTheme getTheme(int ix){
		// Starts as null only until the switch runs. Because the default label shares the
		// UBERSOCIAL_THEME block, every path through the switch assigns a new theme here, and the
		// method never returns null.
		UberSocialTheme retTheme = null;
		
		// The four values prepared before the switch are identical for every theme and are passed
		// unchanged as the last-but-one group of constructor arguments. They are created anew on
		// each call, so two themes from two calls never hold the same array objects.
		int[] profileButtonPathGradient = {0xff858585, 0xff858585};
		// Twelve entries: six copies of one color followed by six copies of a second color, given
		// to every theme as its focused profile-button gradient.
		int[] profileButtonPathFocusGradient = {0xff73aaf7, 0xff73aaf7, 0xff73aaf7, 0xff73aaf7, 0xff73aaf7, 0xff73aaf7, 0xff004dbd, 0xff004dbd, 0xff004dbd, 0xff004dbd, 0xff004dbd, 0xff004dbd};
		// Both focus colors equal the second color of the focus gradient above, 0xff004dbd, so a
		// change to that blue has to be made in all three places.
		int buttonShortcutColorFocus = 0xff004dbd;
		int buttonShadowColorFocus = 0xff004dbd;
			
		// Each case body sits in its own braces, which gives it a separate scope so the same local
		// array names can be declared again in every case. All color ints use the 0xAARRGGBB
		// layout, where the top byte is alpha and 0xff means fully opaque.
		switch(ix) {
		// Black and Orange
		case DARK_THEME:
		{
		    // This gradient has two stops. Unlike the other cases, the argument placed after the
		    // header color in this call is the literal 0xff242424, not tweetPathGradientList[1],
		    // which here would be 0xff222222.
		    int[] tweetPathGradientList = {0xff404040, 0xff222222};
		    int[] tweetInteractionHighlightColors = {0xff111111, 0xff111111};
		    // 0x14000000 is black with alpha 0x14, which is 20 of 255, about 8 percent opaque;
		    // every case uses this pair except Midnight Blue.
		    int[] quotedTweetColors = {0x14000000, 0x14000000};
		    // Six entries that alternate an ARGB color with a small integer: here 0x64 is 100 and
		    // 0x4b is 75 in decimal.
		    int[] bubbles = {0xff1d1d1d, 0x64, 0xff737373, 0x64, 0xffffffff, 0x4b};
		    // Nearly every argument is a bare int, so swapping two of them still compiles and only
		    // shows up as wrong colors on screen; the order must match the constructor exactly.
		    // The boolean false, the seven nulls and the later true are the same in every case,
		    // while the int after false is 3 here and 10 in every other theme.
		    retTheme = new UberSocialTheme(
		            THEME_NAME_DARK_THEME,
		            0xffffffff,
		            0xff555555,
		            tweetPathGradientList,
		            0xffffffff,
		            0xffffffff,
		            0xff2f3030,
		            0xff666666,
		            0xff5b5b5b,
		            0xff000000,
		            0xffffffff,
		            0xffff9900,
		            0xff375100,
		            0xffffffff,
		            quotedTweetColors,
		            0xffff9900,
		            0xff5f5f5f,
		            0xffd6edfe,
		            0xff242424,
		            0xff242424,
		            bubbles,
		            0xffc2e275,
		            0xff333333,
		            0xffffffff,
		            0xff242424,
		            0xffffffff,
		            0xff333333,
		            0xfffb901e,
		            false,
		            3,
		            tweetInteractionHighlightColors,
		            0xffff9900,
		            0xff375100,
		            0xffffffff,
		            0xffc2e275,
		            0xff0168a0,
		            0xffffffff,
		            0xff9f9f9f,
		            0xffff9900,
		            0xff000000,
		            0xff2f351d,
		            0xff3b311c,
		            0xff013149,
		            0xff000000,
		            0xff111111,
		            0xff484848,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            true,
		            profileButtonPathGradient,
		            profileButtonPathFocusGradient,
		            buttonShortcutColorFocus,
		            buttonShadowColorFocus,
		            0xffff9900);
		    // The drawable is chosen per case after construction, so each theme carries its own
		    // action-bar graphic.
		    retTheme.setActionBarBackgroundGraphicId(R.drawable.mab_jack_o_lantern);
		    // Every branch sets this flag to true, so every theme returned by getTheme is marked
		    // as using its action-bar graphic.
		    retTheme.setUsingActionBarBackgroundGraphic(true);
		    // Without this break, control would fall into the MINT_THEME block and overwrite
		    // retTheme, so asking for id 2 would return the Mint Leaf theme.
		    break;
		}
		
		// Green and White
		case MINT_THEME:
		{
		    // Three stops; tweetPathGradientList[1], which is 0xff669900, is also passed on its
		    // own as a later argument, so changing the middle stop changes both uses.
		    int[] tweetPathGradientList = {0xff75b000, 0xff669900, 0xff5b8702};
		    int[] tweetInteractionHighlightColors = {0xffdddddd, 0xffdddddd};
		    int[] quotedTweetColors = {0x14000000, 0x14000000};
		    // The same six-entry bubble layout is used by the Blue Raspberry, Grape Ice,
		    // Peppermint Stick and Clean Slate themes.
		    int[] bubbles = { 0xff000000, 0x4b, 0xffffffff, 0x64, 0xff000000, 0x0a };
		    // The accent 0xff339900 repeats through this call, while the final argument is the
		    // lighter 0xff99cc33.
		    retTheme = new UberSocialTheme(
		            THEME_NAME_MINT_THEME,
		            0xff000000,
		            0xffffffff,
		            tweetPathGradientList,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffd7d7d7, 
		            0xff555555,
		            0xff000000,
		            0xff333333,
		            0xff339900,
		            0xffffffff,
		            0xff333333,
		            quotedTweetColors,
		            0xff339900,
		            0xffbababa,
		            0xffb7b6b6,
		            0xff333333,
		            tweetPathGradientList[1],
		            bubbles,
		            0xffffffff,
		            0xff333333,
		            0xffffffff,
		            0xff027abb,
		            0xffffffff,
		            0xff333333,
		            0xff333333,
		            false,
		            10,
		            tweetInteractionHighlightColors,
		            0xff339900,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffb7b6b6,
		            0xff000000,
		            0xff9f9f9f,
		            0xff339900,
		            0xfff1f2f4,
		            0xfff2f8e0,
		            0xfffef4df,
		            0xffe2f4fb,
		            0xff8c8e94,
		            0xffdddddd,
		            0xffc2c2c2,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            true,
		            profileButtonPathGradient,
		            profileButtonPathFocusGradient,
		            buttonShortcutColorFocus,
		            buttonShadowColorFocus,
		            0xff99cc33);
		    // Same drawable-then-flag order as every other case.
		    retTheme.setActionBarBackgroundGraphicId(R.drawable.mab_mint_leaf);
		    retTheme.setUsingActionBarBackgroundGraphic(true);
		    // Ends the Mint Leaf case so the Berry Sorbet block does not run and replace it.
		    break;
		}
		
		// Pink and White
		case PINK_THEME:
		{
		    // The second and third stops are equal, so the separately passed
		    // tweetPathGradientList[1] is 0xffc42795, the same as the last stop.
		    int[] tweetPathGradientList = {0xffdb29a6, 0xffc42795, 0xffc42795};
		    int[] tweetInteractionHighlightColors = {0xfff9ecf3, 0xfff9ecf3};
		    int[] quotedTweetColors = {0x14000000, 0x14000000};
		    // Here the small values are 0x32, which is 50, on both of the first two colors, and
		    // 0x4b on white.
		    int[] bubbles = { 0xffb30a5d, 0x32, 0xfff2dbe8, 0x32, 0xffffffff, 0x4b };
		    // The third color argument is 0xffededed rather than white, and the accent 0xffa31180
		    // differs from the final argument 0xffcf289d.
		    retTheme = new UberSocialTheme(
		            THEME_NAME_PINK_THEME,
		            0xff000000,
		            0xffffffff,
		            tweetPathGradientList,
		            0xffffffff,
		            0xffffffff,
		            0xffededed,
		            0xffd7d7d7, 
		            0xff555555,
		            0xff000000,
		            0xff333333,
		            0xffa31180,
		            0xffffffff,
		            0xff333333,
		            quotedTweetColors,
		            0xffa31180,
		            0xffbababa,
		            0xffb7b6b6,
		            0xff333333,
		            tweetPathGradientList[1],
		            bubbles,
		            0xffffffff,
		            0xff333333,
		            0xffffffff,
		            0xff027abb,
		            0xffffffff,
		            0xff333333,
		            0xff333333,
		            false,
		            10,
		            tweetInteractionHighlightColors,
		            0xffa31180,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffb7b6b6,
		            0xff000000,
		            0xff9f9f9f,
		            0xffa31180,
		            0xffededed,
		            0xfff2f8e0,
		            0xfffef4df,
		            0xffe2f4fb,
		            0xffc107ee,
		            0xffdddddd,
		            0xffc2c2c2,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            true,
		            profileButtonPathGradient,
		            profileButtonPathFocusGradient,
		            buttonShortcutColorFocus,
		            buttonShadowColorFocus,
		            0xffcf289d);
		    // Sets the Berry Sorbet graphic and marks the theme as using it.
		    retTheme.setActionBarBackgroundGraphicId(R.drawable.mab_berry_sorbet);
		    retTheme.setUsingActionBarBackgroundGraphic(true);
		    // Stops fall-through into the Blue Raspberry case.
		    break;
		}
		
		// Blue and White
		case ICE_THEME:
		{
		    // A three-stop blue gradient; its middle stop 0xff006292 is reused through
		    // tweetPathGradientList[1].
		    int[] tweetPathGradientList = {0xff2b80aa, 0xff006292, 0xff00496d};
		    int[] tweetInteractionHighlightColors = {0xffdddddd, 0xffdddddd};
		    int[] quotedTweetColors = {0x14000000, 0x14000000};
		    int[] bubbles = { 0xff000000, 0x4b, 0xffffffff, 0x64, 0xff000000, 0x0a };
		    // Apart from the name, the gradient and the drawable, this call matches the Clean
		    // Slate default argument for argument except one slot, where this theme passes
		    // 0x00000000, alpha zero and so fully transparent, and the default passes 0xff8c8e94.
		    retTheme = new UberSocialTheme(
		            THEME_NAME_ICE_THEME,
		            0xff000000,
		            0xffffffff,
		            tweetPathGradientList,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffd7d7d7, 
		            0xff555555,
		            0xff000000,
		            0xff333333,
		            0xff003366,
		            0xffffffff,
		            0xff333333,
		            quotedTweetColors,
		            0xff003366,
		            0xffbababa, 
		            0xffb7b6b6,
		            0xff333333,
		            tweetPathGradientList[1],
		            bubbles,
		            0xffffffff,
		            0xff333333,
		            0xffffffff,
		            0xff027abb,
		            0xffffffff,
		            0xff333333,
		            0xff333333,
		            false,
		            10,
		            tweetInteractionHighlightColors,
		            0xff003366,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffb7b6b6,
		            0xff000000,
		            0xff9f9f9f,
		            0xff003366,
		            0xfff1f2f4,
		            0xfff2f8e0,
		            0xfffef4df,
		            0xffe2f4fb,
		            0x00000000,
		            0xffdddddd,
		            0xffc2c2c2,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            true,
		            profileButtonPathGradient,
		            profileButtonPathFocusGradient,
		            buttonShortcutColorFocus,
		            buttonShadowColorFocus,
		            0xff006699);
		    // Sets the Blue Raspberry graphic and marks the theme as using it.
		    retTheme.setActionBarBackgroundGraphicId(R.drawable.mab_blue_raspberry);
		    retTheme.setUsingActionBarBackgroundGraphic(true);
		    // Stops fall-through into the Grape Ice case.
		    break;
		}
		
		// Purple and White
		case PURPLE_THEME:
		{
		    // The last stop 0xff9b5cbb is also used as the accent color and as the final argument
		    // of this call.
		    int[] tweetPathGradientList = {0xffb56dd9, 0xffaa66cc, 0xff9b5cbb};
		    int[] tweetInteractionHighlightColors = {0xffdddddd, 0xffdddddd};
		    int[] quotedTweetColors = {0x14000000, 0x14000000};
		    int[] bubbles = { 0xff000000, 0x4b, 0xffffffff, 0x64, 0xff000000, 0x0a };
		    // Laid out like Blue Raspberry but with the purple accent and 0xff8c8e94 in the slot
		    // where Blue Raspberry passes a transparent value.
		    retTheme = new UberSocialTheme(
		            THEME_NAME_PURPLE_THEME,
		            0xff000000,
		            0xffffffff,
		            tweetPathGradientList,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffd7d7d7, 
		            0xff555555,
		            0xff000000,
		            0xff333333,
		            0xff9b5cbb,
		            0xffffffff,
		            0xff333333,
		            quotedTweetColors,
		            0xff9b5cbb,
		            0xffbababa,
		            0xffb7b6b6,
		            0xff333333,
		            tweetPathGradientList[1],
		            bubbles,
		            0xffffffff,
		            0xff333333,
		            0xffffffff,
		            0xff027abb,
		            0xffffffff,
		            0xff333333,
		            0xff333333,
		            false,
		            10,
		            tweetInteractionHighlightColors,
		            0xff9b5cbb,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffb7b6b6,
		            0xff000000,
		            0xff9f9f9f,
		            0xff9b5cbb,
		            0xfff1f2f4,
		            0xfff2f8e0,
		            0xfffef4df,
		            0xffe2f4fb,
		            0xff8c8e94,
		            0xffdddddd,
		            0xffc2c2c2,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            true,
		            profileButtonPathGradient,
		            profileButtonPathFocusGradient,
		            buttonShortcutColorFocus,
		            buttonShadowColorFocus,
		            0xff9b5cbb);
		    // Sets the Grape Ice graphic and marks the theme as using it.
		    retTheme.setActionBarBackgroundGraphicId(R.drawable.mab_grape_ice);
		    retTheme.setUsingActionBarBackgroundGraphic(true);
		    // Stops fall-through into the Midnight Blue case.
		    break;
		}
		
		// Midnight Blue
		case MIDNIGHT_THEME:
		{
		    // A dark two-stop gradient; the highlight pair 0xff333536 is a dark gray suited to the
		    // 0xff1e1e1e background passed below.
		    int[] tweetPathGradientList = {0xff313131, 0xff202020};
		    int[] tweetInteractionHighlightColors = {0xff333536, 0xff333536};
		    // Alpha 0x1f is 31 of 255, about 12 percent, a stronger tint than the 0x14 used by
		    // every other theme.
		    int[] quotedTweetColors = {0x1f000000, 0x1f000000};
		    int[] bubbles = { 0xff000000, 0x4b, 0xff9f9f9f, 0x64, 0xff000000, 0x0a };
		    // White text is passed over dark backgrounds here, and the slot that other light
		    // themes fill with 0xff000000 gets 0xfffafafa instead.
		    retTheme = new UberSocialTheme(
		            THEME_NAME_MIDNIGHT_THEME,
		            0xffffffff,
		            0xff1e1e1e,
		            tweetPathGradientList,
		            0xffffffff,
		            0xffffffff,
		            0xff1e1e1e,
		            0xffd7d7d7, 
		            0xff555555,
		            0xff000000,
		            0xffffffff,
		            0xff3ea1e5,
		            0xffffffff,
		            0xffffffff,
		            quotedTweetColors,
		            0xff3ea1e5,
		            0xffbababa,
		            0xffb7b6b6,
		            0xff333333,
		            tweetPathGradientList[1],
		            bubbles,
		            0xffffffff,
		            0xff333333,
		            0xffffffff,
		            0xff027abb,
		            0xffffffff,
		            0xff333333,
		            0xff333333,
		            false,
		            10,
		            tweetInteractionHighlightColors,
		            0xff3ea1e5,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffb7b6b6,
		            0xfffafafa,
		            0xff9f9f9f,
		            0xff3ea1e5,
		            0xff000000,
		            0xff2f351d,
		            0xff3b311c,
		            0xff013149,
		            0xff000000,
		            0xff111111,
		            0xff484848,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            true,
		            profileButtonPathGradient,
		            profileButtonPathFocusGradient,
		            buttonShortcutColorFocus,
		            buttonShadowColorFocus,
		            0xff3ea1e5);
		    // Sets the Midnight Blue graphic and marks the theme as using it.
		    retTheme.setActionBarBackgroundGraphicId(R.drawable.mab_midnight_blue);
		    retTheme.setUsingActionBarBackgroundGraphic(true);
		    // Stops fall-through into the Peppermint Stick case.
		    break;
		}
		
		// Red and White
		case RED_THEME:
		{
		    // Two red stops; the highlight pair 0xffffd0d0 is an opaque pale red.
		    int[] tweetPathGradientList = {0xffe11e22, 0xff8f1a1e};
		    int[] tweetInteractionHighlightColors = {0xffffd0d0, 0xffffd0d0};
		    int[] quotedTweetColors = {0x14000000, 0x14000000};
		    int[] bubbles = { 0xff000000, 0x4b, 0xffffffff, 0x64, 0xff000000, 0x0a };
		    // Accent 0xff990000 repeats through the call while the final argument is the brighter
		    // 0xffcc0000.
		    retTheme = new UberSocialTheme(
		            THEME_NAME_RED_THEME,
		            0xff000000,
		            0xffffffff,
		            tweetPathGradientList,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffd7d7d7, 
		            0xff555555,
		            0xff000000,
		            0xff333333,
		            0xff990000,
		            0xffffffff,
		            0xff333333,
		            quotedTweetColors,
		            0xff990000,
		            0xffbababa,
		            0xffb7b6b6,
		            0xff333333,
		            tweetPathGradientList[1],
		            bubbles,
		            0xffffffff,
		            0xff333333,
		            0xffffffff,
		            0xff027abb,
		            0xffffffff,
		            0xff333333,
		            0xff333333,
		            false,
		            10,
		            tweetInteractionHighlightColors,
		            0xff990000,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffb7b6b6,
		            0xff000000,
		            0xff9f9f9f,
		            0xff990000,
		            0xfff1f2f4,
		            0xfff2f8e0,
		            0xfffef4df,
		            0xffe2f4fb,
		            0xff8c8e94,
		            0xffdddddd,
		            0xffc2c2c2,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            true,
		            profileButtonPathGradient,
		            profileButtonPathFocusGradient,
		            buttonShortcutColorFocus,
		            buttonShadowColorFocus,
		            0xffcc0000);
		    // Sets the Peppermint Stick graphic and marks the theme as using it.
		    retTheme.setActionBarBackgroundGraphicId(R.drawable.mab_peppermint_stick);
		    retTheme.setUsingActionBarBackgroundGraphic(true);
		    // Stops fall-through into the Safari case.
		    break;
		}
		
		// Safari
		case SAFARI_THEME:
		{
		    // The first stop 0xff99cc33 is also the final constructor argument. The highlight pair
		    // 0x11000000 is black at alpha 17 of 255, so it darkens whatever lies under it instead
		    // of replacing it.
		    int[] tweetPathGradientList = {0xff99cc33, 0xff669900};
		    int[] tweetInteractionHighlightColors = {0x11000000, 0x11000000};
		    int[] quotedTweetColors = {0x14000000, 0x14000000};
		    int[] bubbles = { 0xff000000, 0x4b, 0xff9f9f9f, 0x64, 0xff000000, 0x0a };
		    // The background argument 0xffe6e0c2 appears twice, and 0xff333333 takes slots that
		    // the white-background themes fill with 0xff000000.
		    retTheme = new UberSocialTheme(
		            THEME_NAME_SAFARI_THEME,
		            0xff000000,
		            0xffe6e0c2,
		            tweetPathGradientList,
		            0xffffffff,
		            0xffffffff,
		            0xffe6e0c2,
		            0xffd7d7d7, 
		            0xff555555,
		            0xff333333,
		            0xff333333,
		            0xff993300,
		            0xffffffff,
		            0xff333333,
		            quotedTweetColors,
		            0xff993300,
		            0xffbababa,
		            0xffb7b6b6,
		            0xff333333,
		            tweetPathGradientList[1],
		            bubbles,
		            0xffffffff,
		            0xff333333,
		            0xffffffff,
		            0xff027abb,
		            0xffffffff,
		            0xff333333,
		            0xff333333,
		            false,
		            10,
		            tweetInteractionHighlightColors,
		            0xff993300,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffb7b6b6,
		            0xff333333,
		            0xff333333,
		            0xff993300,
		            0xfff1f2f4,
		            0xfff2f8e0,
		            0xfffef4df,
		            0xffe2f4fb,
		            0xff8c8e94,
		            0xffdddddd,
		            0xffc2c2c2,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            true,
		            profileButtonPathGradient,
		            profileButtonPathFocusGradient,
		            buttonShortcutColorFocus,
		            buttonShadowColorFocus,
		            0xff99cc33);
		    // Sets the Safari graphic and marks the theme as using it.
		    retTheme.setActionBarBackgroundGraphicId(R.drawable.mab_safari);
		    retTheme.setUsingActionBarBackgroundGraphic(true);
		    // Stops fall-through into the Cotton Candy case.
		    break;
		}
		
		// Cotton Candy
		case COTTONCANDY_THEME:
		{
		    // The first stop 0xffff33ff is reused as the final argument, and the highlight pair is
		    // the same translucent black as Safari.
		    int[] tweetPathGradientList = {0xffff33ff, 0xffcc33cc};
		    int[] tweetInteractionHighlightColors = {0x11000000, 0x11000000};
		    int[] quotedTweetColors = {0x14000000, 0x14000000};
		    int[] bubbles = { 0xff000000, 0x1e, 0xff9f9f9f, 0x64 };
		    // The tinted background 0xffffdfff is passed in both background slots, like Safari's
		    // 0xffe6e0c2.
		    retTheme = new UberSocialTheme(
		            THEME_NAME_COTTONCANDY_THEME,
		            0xff000000,
		            0xffffdfff,
		            tweetPathGradientList,
		            0xffffffff,
		            0xffffffff,
		            0xffffdfff,
		            0xffd7d7d7, 
		            0xff555555,
		            0xff333333,
		            0xff333333,
		            0xff990099,
		            0xffffffff,
		            0xff333333,
		            quotedTweetColors,
		            0xff990099,
		            0xffbababa,
		            0xffb7b6b6,
		            0xff333333,
		            tweetPathGradientList[1],
		            bubbles,
		            0xffffffff,
		            0xff333333,
		            0xffffffff,
		            0xff027abb,
		            0xffffffff,
		            0xff333333,
		            0xff333333,
		            false,
		            10,
		            tweetInteractionHighlightColors,
		            0xff990099,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffb7b6b6,
		            0xff333333,
		            0xff333333,
		            0xff990099,
		            0xfff1f2f4,
		            0xfff2f8e0,
		            0xfffef4df,
		            0xffe2f4fb,
		            0xff8c8e94,
		            0xffdddddd,
		            0xffc2c2c2,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            true,
		            profileButtonPathGradient,
		            profileButtonPathFocusGradient,
		            buttonShortcutColorFocus,
		            buttonShadowColorFocus,
		            0xffff33ff);
		    // Sets the Cotton Candy graphic and marks the theme as using it.
		    retTheme.setActionBarBackgroundGraphicId(R.drawable.mab_cotton_candy);
		    retTheme.setUsingActionBarBackgroundGraphic(true);
		    // Stops fall-through into the Green Tea case.
		    break;
		}
		
		// White and Green
		case GREENTEA_THEME:
		{
		    // The first stop 0xffbfd98b doubles as the accent color. The highlight pair 0x66000000
		    // is black at alpha 102 of 255, about 40 percent.
		    int[] tweetPathGradientList = {0xffbfd98b, 0xff86bc1b};
		    int[] tweetInteractionHighlightColors = {0x66000000, 0x66000000};
		    int[] quotedTweetColors = {0x14000000, 0x14000000};
		    int[] bubbles = { 0xff000000, 0x4b, 0xff9f9f9f, 0x64, 0xff000000, 0x0a };
		    // Text is white over 0xff555555 backgrounds, and the later dark group from 0xff000000
		    // to 0xff484848 matches the one in Jack-O-Lantern.
		    retTheme = new UberSocialTheme(
		            THEME_NAME_GREENTEA_THEME,
		            0xffffffff,
		            0xff555555,
		            tweetPathGradientList,
		            0xffffffff,
		            0xffffffff,
		            0xff555555,
		            0xffd7d7d7, 
		            0xff555555,
		            0xff333333,
		            0xffffffff,
		            0xffbfd98b,
		            0xffffffff,
		            0xffffffff,
		            quotedTweetColors,
		            0xffbfd98b,
		            0xffbababa,
		            0xffb7b6b6,
		            0xff333333,
		            tweetPathGradientList[1],
		            bubbles,
		            0xffffffff,
		            0xff333333,
		            0xffffffff,
		            0xff027abb,
		            0xffffffff,
		            0xff333333,
		            0xff333333,
		            false,
		            10,
		            tweetInteractionHighlightColors,
		            0xffbfd98b,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffb7b6b6,
		            0xffffffff,
		            0xffffffff,
		            0xffbfd98b,
		            0xff000000,
		            0xff2f351d,
		            0xff3b311c,
		            0xff013149,
		            0xff000000,
		            0xff111111,
		            0xff484848,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            true,
		            profileButtonPathGradient,
		            profileButtonPathFocusGradient,
		            buttonShortcutColorFocus,
		            buttonShadowColorFocus,
		            0xffbfd98b);
		    // Sets the Green Tea graphic and marks the theme as using it.
		    retTheme.setActionBarBackgroundGraphicId(R.drawable.mab_green_tea);
		    retTheme.setUsingActionBarBackgroundGraphic(true);
		    // Stops fall-through into the Ocean Air case.
		    break;
		}
		
		// White and Blue
		case OCEANAIR_THEME:
		{
		    // The highlight pair 0x22000000 is black at alpha 34 of 255, and the first stop
		    // 0xff33ccff is reused as the final argument.
		    int[] tweetPathGradientList = {0xff33ccff, 0xff3399cc};
		    int[] tweetInteractionHighlightColors = {0x22000000, 0x22000000};
		    int[] quotedTweetColors = {0x14000000, 0x14000000};
		    // The first small value is 0x19, which is 25, lower than the 0x4b used by most themes.
		    int[] bubbles = { 0xff000000, 0x19, 0xff9f9f9f, 0x64, 0xff000000, 0x0a };
		    // The pale background 0xffedfbfe fills both background slots and also the slot where
		    // most light themes pass 0xfff1f2f4.
		    retTheme = new UberSocialTheme(
		            THEME_NAME_OCEANAIR_THEME,
		            0xff000000,
		            0xffedfbfe,
		            tweetPathGradientList,
		            0xffffffff,
		            0xffffffff,
		            0xffedfbfe,
		            0xffd7d7d7, 
		            0xff555555,
		            0xff333333,
		            0xff333333,
		            0xff1185bb,
		            0xffffffff,
		            0xff333333,
		            quotedTweetColors,
		            0xff1185bb,
		            0xffbababa,
		            0xffb7b6b6,
		            0xff333333,
		            tweetPathGradientList[1],
		            bubbles,
		            0xffffffff,
		            0xff333333,
		            0xffffffff,
		            0xff027abb,
		            0xffffffff,
		            0xff333333,
		            0xff333333,
		            false,
		            10,
		            tweetInteractionHighlightColors,
		            0xff1185bb,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffb7b6b6,
		            0xff333333,
		            0xff333333,
		            0xff1185bb,
		            0xffedfbfe,
		            0xfff2f8e0,
		            0xfffef4df,
		            0xffe2f4fb,
		            0xff8c8e94,
		            0xffdddddd,
		            0xffc2c2c2,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            true,
		            profileButtonPathGradient,
		            profileButtonPathFocusGradient,
		            buttonShortcutColorFocus,
		            buttonShadowColorFocus,
		            0xff33ccff);
		    // Sets the Ocean Air graphic and marks the theme as using it.
		    retTheme.setActionBarBackgroundGraphicId(R.drawable.mab_ocean_air);
		    retTheme.setUsingActionBarBackgroundGraphic(true);
		    // Stops fall-through into the Mandarin Orange case.
		    break;
		}
		
		// Orange
		case ORANGE_THEME:
		{
		    // The first stop 0xffff9900 is the accent, and the highlight pair is the same 40
		    // percent black as Green Tea.
		    int[] tweetPathGradientList = {0xffff9900, 0xffcc6600};
		    int[] tweetInteractionHighlightColors = {0x66000000, 0x66000000};
		    int[] quotedTweetColors = {0x14000000, 0x14000000};
		    int[] bubbles = { 0xff000000, 0x4b, 0xff9f9f9f, 0x64, 0xff000000, 0x0a };
		    // Follows the Green Tea argument pattern, with 0xffff9900 in each slot where Green Tea
		    // uses 0xffbfd98b.
		    retTheme = new UberSocialTheme(
		            THEME_NAME_ORANGE_THEME,
		            0xffffffff,
		            0xff555555,
		            tweetPathGradientList,
		            0xffffffff,
		            0xffffffff,
		            0xff555555,
		            0xffd7d7d7, 
		            0xff555555,
		            0xff333333,
		            0xffffffff,
		            0xffff9900,
		            0xffffffff,
		            0xffffffff,
		            quotedTweetColors,
		            0xffff9900,
		            0xffbababa,
		            0xffb7b6b6,
		            0xff333333,
		            tweetPathGradientList[1],
		            bubbles,
		            0xffffffff,
		            0xff333333,
		            0xffffffff,
		            0xff027abb,
		            0xffffffff,
		            0xff333333,
		            0xff333333,
		            false,
		            10,
		            tweetInteractionHighlightColors,
		            0xffff9900,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffb7b6b6,
		            0xffffffff,
		            0xffffffff,
		            0xffff9900,
		            0xff000000,
		            0xff2f351d,
		            0xff3b311c,
		            0xff013149,
		            0xff000000,
		            0xff111111,
		            0xff484848,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            true,
		            profileButtonPathGradient,
		            profileButtonPathFocusGradient,
		            buttonShortcutColorFocus,
		            buttonShadowColorFocus,
		            0xffff9900);
		    // Sets the Mandarin Orange graphic and marks the theme as using it.
		    retTheme.setActionBarBackgroundGraphicId(R.drawable.mab_mandarin_orange);
		    retTheme.setUsingActionBarBackgroundGraphic(true);
		    // Stops fall-through into the Tangerine Whip case.
		    break;
		}
		
		// Tangerine
		case TANGERINE_THEME:
		{
		    // Two warm stops; the accent used below is 0xffff9900, which is not one of these
		    // stops.
		    int[] tweetPathGradientList = {0xfff8d012, 0xffeea82f};
		    int[] tweetInteractionHighlightColors = {0x22000000, 0x22000000};
		    int[] quotedTweetColors = {0x14000000, 0x14000000};
		    int[] bubbles = { 0xff000000, 0x19, 0xffffffff, 0x64, 0xff000000, 0x0a };
		    // Mixes black text with the 0xff555555 background and a separate 0xfffff3cc color, and
		    // passes 0xfff04400 in the slot where Safari and Ocean Air repeat 0xff333333.
		    retTheme = new UberSocialTheme(
		            THEME_NAME_TANGERINE_THEME,
		            0xff000000,
		            0xff555555,
		            tweetPathGradientList,
		            0xffffffff,
		            0xffffffff,
		            0xfffff3cc,
		            0xffd7d7d7, 
		            0xff555555,
		            0xff333333,
		            0xffffffff,
		            0xffff9900,
		            0xffffffff,
		            0xffffffff,
		            quotedTweetColors,
		            0xffff9900,
		            0xffbababa,
		            0xffb7b6b6,
		            0xff333333,
		            tweetPathGradientList[1],
		            bubbles,
		            0xffffffff,
		            0xff333333,
		            0xffffffff,
		            0xff027abb,
		            0xffffffff,
		            0xff333333,
		            0xff333333,
		            false,
		            10,
		            tweetInteractionHighlightColors,
		            0xffff9900,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffb7b6b6,
		            0xff333333,
		            0xfff04400,
		            0xffff9900,
		            0xfff1f2f4,
		            0xfff2f8e0,
		            0xfffef4df,
		            0xffe2f4fb,
		            0xff8c8e94,
		            0xffdddddd,
		            0xffc2c2c2,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            true,
		            profileButtonPathGradient,
		            profileButtonPathFocusGradient,
		            buttonShortcutColorFocus,
		            buttonShadowColorFocus,
		            0xffff9900);
		    // Sets the Tangerine Whip graphic and marks the theme as using it.
		    retTheme.setActionBarBackgroundGraphicId(R.drawable.mab_tangerine_whip);
		    retTheme.setUsingActionBarBackgroundGraphic(true);
		    // Stops fall-through into the default block, which would otherwise replace this theme
		    // with Clean Slate.
		    break;
		}
		
		// Default Uber theme, also used for any unknown theme index
		case UBERSOCIAL_THEME:
		// Every id without its own case lands here, for example 0, -1 or 15, so an unknown or
		// stale id yields the Clean Slate theme instead of null or an exception.
		default:
		{
		    // A three-stop gray gradient whose middle stop 0xff414042 is also passed on its own
		    // through tweetPathGradientList[1].
		    int[] tweetPathGradientList = {0xff505051, 0xff414042, 0xff2e2d2e};
		    int[] tweetInteractionHighlightColors = {0xffdddddd, 0xffdddddd};
		    int[] quotedTweetColors = {0x14000000, 0x14000000};
		    int[] bubbles = { 0xff000000, 0x4b, 0xffffffff, 0x64, 0xff000000, 0x0a };
		    // The reference layout that Blue Raspberry copies, with 0xff003366 as the accent and
		    // 0xff006699 as the final argument.
		    retTheme = new UberSocialTheme(
		            THEME_NAME_DEFAULT_UBERSOCIAL_THEME,
		            0xff000000,
		            0xffffffff,
		            tweetPathGradientList,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffd7d7d7, 
		            0xff555555,
		            0xff000000,
		            0xff333333,
		            0xff003366,
		            0xffffffff,
		            0xff333333,
		            quotedTweetColors,
		            0xff003366,
		            0xffbababa, 
		            0xffb7b6b6,
		            0xff333333,
		            tweetPathGradientList[1],
		            bubbles,
		            0xffffffff,
		            0xff333333,
		            0xffffffff,
		            0xff027abb,
		            0xffffffff,
		            0xff333333,
		            0xff333333,
		            false,
		            10,
		            tweetInteractionHighlightColors,
		            0xff003366,
		            0xffffffff,
		            0xffffffff,
		            0xffffffff,
		            0xffb7b6b6,
		            0xff000000,
		            0xff9f9f9f,
		            0xff003366,
		            0xfff1f2f4,
		            0xfff2f8e0,
		            0xfffef4df,
		            0xffe2f4fb,
		            0xff8c8e94,
		            0xffdddddd,
		            0xffc2c2c2,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            null,
		            true,
		            profileButtonPathGradient,
		            profileButtonPathFocusGradient,
		            buttonShortcutColorFocus,
		            buttonShadowColorFocus,
		            0xff006699);
		    // Sets the Clean Slate graphic and marks the theme as using it.
		    retTheme.setActionBarBackgroundGraphicId(R.drawable.mab_clean_slate);
		    retTheme.setUsingActionBarBackgroundGraphic(true);
		    // As the last block, this break only leaves the switch; it keeps the pattern in place
		    // if another case is added below.
		    break;
		}
		}
				
		// Returns a newly built, non-null theme; callers that keep it hold their own instance,
		// separate from any earlier call.
		return retTheme;
	}
}
