/*
 * Turns a numeric theme id into a newly built ThemeStyle and publishes the id and name list that a
 * chooser can show. themeChoices pairs each id string "1" through "15" with a display name, and
 * createTheme takes the integer form of one of those ids. It fills a long positional constructor
 * argument list from literals and a few per-branch arrays, then adjusts the background on the
 * result. The name in each entry equals the name passed to the constructor in the branch for the
 * same number, so a caller holding an entry's id string must parse it to an int first. createTheme
 * reads no fields and allocates new arrays and a new style on every call, so repeated calls do not
 * depend on each other.
 */
package com.galvibex.ui.accounts;

import com.galvibex.helper.ThemeUtils;
import com.lantator.R;

/**
 * Has only static members, so callers reach everything through the class name and never need an
 * instance.
 */
public class ThemeCatalog {

    /**
     * Fifteen entries in id order: index i holds id i + 1, so themeChoices[0] is "1" with Clean
     * Slate and themeChoices[14] is "15" with Sky Blue. String.valueOf makes each id a plain
     * decimal string. Adding a theme means adding an entry here and a switch case below with the
     * same number and the same name, or the listed name and the built style will disagree.
     */
    public static ThemeUtils.ThemeEntry[] themeChoices = {
        new ThemeUtils.ThemeEntry(String.valueOf(1), "Clean Slate"),
        new ThemeUtils.ThemeEntry(String.valueOf(2), "Jack-O-Lantern"),
        new ThemeUtils.ThemeEntry(String.valueOf(3), "Mint Leaf"),
        new ThemeUtils.ThemeEntry(String.valueOf(4), "Berry Sorbet"),
        new ThemeUtils.ThemeEntry(String.valueOf(5), "Blue Raspberry"),
        new ThemeUtils.ThemeEntry(String.valueOf(6), "Grape Ice"),
        new ThemeUtils.ThemeEntry(String.valueOf(7), "Midnight Blue"),
        new ThemeUtils.ThemeEntry(String.valueOf(8), "Peppermint Stick"),
        new ThemeUtils.ThemeEntry(String.valueOf(9), "Safari"),
        new ThemeUtils.ThemeEntry(String.valueOf(10), "Cotton Candy"),
        new ThemeUtils.ThemeEntry(String.valueOf(11), "Green Tea"),
        new ThemeUtils.ThemeEntry(String.valueOf(12), "Ocean Air"),
        new ThemeUtils.ThemeEntry(String.valueOf(13), "Mandarin Orange"),
        new ThemeUtils.ThemeEntry(String.valueOf(14), "Tangerine Whip"),
        new ThemeUtils.ThemeEntry(String.valueOf(15), "Sky Blue")
    };

	// Builds the style for the given theme id; unknown ids fall back to Clean Slate.
	public static ThemeStyle createTheme(final int themeId) {

		// Exactly one branch assigns this. The default label catches every id that no case names,
		// so the compiler treats td as definitely assigned at the return.
		ThemeStyle td;

        // colors1 and darkgreys are used by every branch, in the same argument positions near the
        // end of each constructor call. They are allocated anew on each call, so styles from
        // separate calls are not handed the same array objects.
        int[] colors1 = new int[] {0xFF858585, 0xFF858585};
		// Twelve entries: six copies of one value followed by six copies of another.
		int[] darkgreys = new int[] {0xFF73AAF7, 0xFF73AAF7, 0xFF73AAF7, 0xFF73AAF7, 0xFF73AAF7, 0xFF73AAF7,
				0xFF004DBD, 0xFF004DBD, 0xFF004DBD, 0xFF004DBD, 0xFF004DBD, 0xFF004DBD};

        // Cases are listed out of numeric order, but a switch matches by value, so their order has
        // no effect. Each branch passes its own local txtFilters, buttonGradients, shadowColors
        // and shadowFilters arrays by position, so the position of every literal matters. Swapping
        // two adjacent int arguments still compiles, yet it silently changes the style.
        switch (themeId) {
            // The arguments match the Clean Slate branch except for the name, the first txtFilters
            // entry (0xFF00BCD4 instead of 0xFF37474F) and the style resource. Like Clean Slate
            // and Tangerine Whip, it sets no background resource id.
            case 15:  {
                int[] txtFilters = new int[] {0xFF00BCD4, 0xFF414042, 0xFF2E2D2E};
                int[] buttonGradients = new int[] {0x14000000, 0x14000000};
                int[] shadowColors = new int[] {0xFFDDDDDD, 0xFFDDDDDD};
                // Entries alternate a hex value with a small integer, giving three pairs here (75,
                // 100, 10 as the integers). Every branch keeps this value-then-number layout,
                // though Cotton Candy passes only two pairs.
                int[] shadowFilters = new int[] {0xFF000000, 75, 0xFFFFFFFF, 100, 0xFF000000, 10};
                // txtFilters[1] fills a later parameter, so every txtFilters array must hold at
                // least two entries or this line throws ArrayIndexOutOfBoundsException. Here that
                // slot receives 0xFF414042.
                td = new ThemeStyle("Sky Blue", 0xFF000000, 0xFFFFFFFF, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFD7D7D7, 0xFF555555, 0xFF000000, 0xFF333333,
                        0xFF004C73, 0xFFFFFFFF, 0xFF8D9EA6, buttonGradients, 0xFF004C73, 0xFFBABABA, 0xFFB7B6B6,
                        0xFF333333, txtFilters[1], shadowFilters, 0xFFFFFFFF, 0xFF333333, 0xFFFFFFFF, 0xFF027ABB, 0xFFFFFFFF, 0xFF333333, 0xFF333333, false, 10,
                        shadowColors, 0xFF004C73, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB7B6B6,
                        0xFF000000, 0xFF9F9F9F, 0xFF004C73, 0xFFF1F2F4, 0xFFF2F8E0, 0xFFFEF4DF, 0xFFE2F4FB, 0xFF8C8E94,
                        0xFFDDDDDD, 0xFFC2C2C2, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFF006699, R.style.Theme_UberSocialSky );
                // Every branch ends by disabling the background, including branches that have just
                // set a background resource id. Each returned style therefore leaves here with the
                // flag set to false.
                td.setBackgroundEnabled(false);
                break;
            }

            // txtFilters has two entries, so the later txtFilters[1] slot gets 0xFFEEA82F. This
            // branch never calls setBackgroundResId.
            case 14: {
                int[] txtFilters = new int[] {0xFFF8D012, 0xFFEEA82F};
                int[] buttonGradients = new int[] {0x14000000, 0x14000000};
                int[] shadowColors = new int[] {0x22000000, 0x22000000};
                // The first integer is 25 here and in Ocean Air, where most branches use 75.
                int[] shadowFilters = new int[] {0xFF000000, 25, 0xFFFFFFFF, 100, 0xFF000000, 10};
                td = new ThemeStyle("Tangerine Whip", 0xFF000000, 0xFF555555, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFF3CC, 0xFFD7D7D7, 0xFF555555, 0xFF333333, 0xFFFFFFFF,
                        0xFFFF9900, 0xFFFFFFFF, 0xFF8D9EA6, buttonGradients, 0xFFFF9900, 0xFFBABABA, 0xFFB7B6B6,
                        0xFF333333, txtFilters[1], shadowFilters, 0xFFFFFFFF, 0xFF333333, 0xFFFFFFFF, 0xFF027ABB, 0xFFFFFFFF, 0xFF333333, 0xFF333333, false, 10,
                        shadowColors, 0xFFFF9900, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB7B6B6,
                        0xFF333333, 0xFFF04400, 0xFFFF9900, 0xFFF1F2F4, 0xFFF2F8E0, 0xFFFEF4DF, 0xFFE2F4FB, 0xFF8C8E94,
                        0xFFDDDDDD, 0xFFC2C2C2, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFFFF9900, R.style.Theme_UberSocialTangerine );
                td.setBackgroundEnabled(false);
                break;
            }
            // Mandarin Orange, Green Tea, Midnight Blue and Jack-O-Lantern pass 0xFF000000,
            // 0xFF2F351D, 0xFF3B311C, 0xFF013149, 0xFF000000, 0xFF111111, 0xFF484848 near the end.
            // In the same slots, the other branches pass 0xFFF2F8E0, 0xFFFEF4DF, 0xFFE2F4FB,
            // 0xFFDDDDDD and 0xFFC2C2C2, around a first and a fifth value that vary.
            case 13: {
                int[] txtFilters = new int[] {0xFFFF9900, 0xFFCC6600};
                int[] buttonGradients = new int[] {0x14000000, 0x14000000};
                int[] shadowColors = new int[] {0x66000000, 0x66000000};
                int[] shadowFilters = new int[] {0xFF000000, 75, 0xFF9F9F9F, 100, 0xFF000000, 10};
                td = new ThemeStyle("Mandarin Orange", 0xFFFFFFFF, 0xFF555555, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF555555, 0xFFD7D7D7, 0xFF555555, 0xFF333333, 0xFFFFFFFF,
                        0xFFFF9900, 0xFFFFFFFF, 0xFFFFFFFF, buttonGradients, 0xFFFF9900, 0xFFBABABA, 0xFFB7B6B6,
                        0xFF333333, txtFilters[1], shadowFilters, 0xFFFFFFFF, 0xFF333333, 0xFFFFFFFF, 0xFF027ABB, 0xFFFFFFFF, 0xFF333333, 0xFF333333, false, 10,
                        shadowColors, 0xFFFF9900, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB7B6B6,
                        0xFFFFFFFF, 0xFFFFFFFF, 0xFFFF9900, 0xFF000000, 0xFF2F351D, 0xFF3B311C, 0xFF013149, 0xFF000000,
                        0xFF111111, 0xFF484848, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFFFF9900, R.style.Theme_UberSocialOrange );
                // The drawable is set first and the flag is cleared right after, so the style
                // holds a resource id while its background stays disabled.
                td.setBackgroundResId(R.drawable.mab_mandarin_orange);
                td.setBackgroundEnabled(false);
                break;
            }
			// The third constructor argument and the sixth value after txtFilters are both
			// 0xFFEDFBFE, and the same value is repeated later where Clean Slate passes
			// 0xFFF1F2F4.
			case 12: {
				int [] txtFilters = new int[] {0xFF03A9F4, 0xFF3399CC};
                int [] buttonGradients = new int[] {0x14000000, 0x14000000};
                int [] shadowColors = new int [] {0x22000000, 0x22000000};
                int [] shadowFilters = new int [] {0xFF000000, 25, 0xFF9F9F9F, 100, 0xFF000000, 10};
                td = new ThemeStyle("Ocean Air", 0xFF000000, 0xFFEDFBFE, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFEDFBFE, 0xFFD7D7D7, 0xFF555555, 0xFF333333, 0xFF333333,
                        0xFF1185BB, 0xFFFFFFFF, 0xFF333333, buttonGradients, 0xFF1185BB, 0xFFBABABA, 0xFFB7B6B6,
                        0xFF333333, txtFilters[1], shadowFilters, 0xFFFFFFFF, 0xFF333333, 0xFFFFFFFF, 0xFF027ABB, 0xFFFFFFFF, 0xFF333333, 0xFF333333, false, 10,
                        shadowColors, 0xFF1185BB, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB7B6B6,
                        0xFF333333, 0xFF333333, 0xFF1185BB, 0xFFEDFBFE, 0xFFF2F8E0, 0xFFFEF4DF, 0xFFE2F4FB, 0xFF8C8E94,
                        0xFFDDDDDD, 0xFFC2C2C2, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFF33CCFF, R.style.Theme_UberSocialOcean);
				td.setBackgroundResId(R.drawable.mab_ocean_air);
				td.setBackgroundEnabled(false);
				break;
			}

            // Matches the Mandarin Orange branch argument for argument, except that 0xFFBFD98B
            // replaces each 0xFFFF9900. It also uses its own txtFilters, name, drawable and style
            // resource; shadowColors and shadowFilters are the same as Mandarin Orange's.
            case 11: {
                int[] txtFilters = new int[] {0xFFCDDC39, 0xFF86BC1B};
                int[] buttonGradients = new int[] {0x14000000, 0x14000000};
                int[] shadowColors = new int[] {0x66000000, 0x66000000};
                int[] shadowFilters = new int[] {0xFF000000, 75, 0xFF9F9F9F, 100, 0xFF000000, 10};
                td = new ThemeStyle("Green Tea", 0xFFFFFFFF, 0xFF555555, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF555555, 0xFFD7D7D7, 0xFF555555, 0xFF333333, 0xFFFFFFFF,
                        0xFFBFD98B, 0xFFFFFFFF, 0xFFFFFFFF, buttonGradients, 0xFFBFD98B, 0xFFBABABA, 0xFFB7B6B6,
                        0xFF333333, txtFilters[1], shadowFilters, 0xFFFFFFFF, 0xFF333333, 0xFFFFFFFF, 0xFF027ABB, 0xFFFFFFFF, 0xFF333333, 0xFF333333, false, 10,
                        shadowColors, 0xFFBFD98B, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB7B6B6,
                        0xFFFFFFFF, 0xFFFFFFFF, 0xFFBFD98B, 0xFF000000, 0xFF2F351D, 0xFF3B311C, 0xFF013149, 0xFF000000,
                        0xFF111111, 0xFF484848, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFFBFD98B, R.style.Theme_UberSocialGreenTea );
                td.setBackgroundResId(R.drawable.mab_green_tea);
                td.setBackgroundEnabled(false);
                break;
            }

            case 10: {
                int[] txtFilters = new int[] {0xFF9C27B0, 0xFFCC33CC};
                int[] buttonGradients = new int[] {0x14000000, 0x14000000};
                int[] shadowColors = new int[] {0x11000000, 0x11000000};
                // Only two value and number pairs, where the other branches pass three, so
                // ThemeStyle receives a four-element array for this theme. Code that reads a fifth
                // or sixth element must allow for this length.
                int[] shadowFilters = new int[] {0xFF000000, 30, 0xFF9F9F9F, 100};
                td = new ThemeStyle("Cotton Candy", 0xFF000000, 0xFFFFDFFF, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFDFFF, 0xFFD7D7D7, 0xFF555555, 0xFF333333, 0xFF333333,
                        0xFF990099, 0xFFFFFFFF, 0xFF333333, buttonGradients, 0xFF990099, 0xFFBABABA, 0xFFB7B6B6,
                        0xFF333333, txtFilters[1], shadowFilters, 0xFFFFFFFF, 0xFF333333, 0xFFFFFFFF, 0xFF027ABB, 0xFFFFFFFF, 0xFF333333, 0xFF333333, false, 10,
                        shadowColors, 0xFF990099, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB7B6B6,
                        0xFF333333, 0xFF333333, 0xFF990099, 0xFFF1F2F4, 0xFFF2F8E0, 0xFFFEF4DF, 0xFFE2F4FB, 0xFF8C8E94,
                        0xFFDDDDDD, 0xFFC2C2C2, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFFFF33FF, R.style.Theme_UberSocialCotton );
                td.setBackgroundResId(R.drawable.mab_cotton_candy);
                td.setBackgroundEnabled(false);
                break;
            }

            // shadowColors holds opaque values (0xFFFFD0D0) here, as in Sky Blue, Mint Leaf, Grape
            // Ice, Blue Raspberry, Berry Sorbet, Jack-O-Lantern, Midnight Blue and Clean Slate.
            // The remaining branches pass values whose top byte is 0x11, 0x22 or 0x66.
            case 8: {
                int[] txtFilters = new int[] {0xFFE11E22, 0xFF8F1A1E};
                int[] buttonGradients = new int[] {0x14000000, 0x14000000};
                int[] shadowColors = new int[] {0xFFFFD0D0, 0xFFFFD0D0};
                int[] shadowFilters = new int[] {0xFF000000, 75, 0xFFFFFFFF, 100, 0xFF000000, 10};
                td = new ThemeStyle("Peppermint Stick", 0xFF000000, 0xFFFFFFFF, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFD7D7D7, 0xFF555555, 0xFF000000, 0xFF333333,
                        0xFF990000, 0xFFFFFFFF, 0xFF333333, buttonGradients, 0xFF990000, 0xFFBABABA, 0xFFB7B6B6,
                        0xFF333333, txtFilters[1], shadowFilters, 0xFFFFFFFF, 0xFF333333, 0xFFFFFFFF, 0xFF027ABB, 0xFFFFFFFF, 0xFF333333, 0xFF333333, false, 10,
                        shadowColors, 0xFF990000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB7B6B6,
                        0xFF000000, 0xFF9F9F9F, 0xFF990000, 0xFFF1F2F4, 0xFFF2F8E0, 0xFFFEF4DF, 0xFFE2F4FB, 0xFF8C8E94,
                        0xFFDDDDDD, 0xFFC2C2C2, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFFCC0000, R.style.Theme_UberSocialPepStick );
                td.setBackgroundResId(R.drawable.mab_peppermint_stick);
                td.setBackgroundEnabled(false);
                break;
            }

            case 7: {
                int[] txtFilters = new int[] {0xFF313131, 0xFF202020};
                // This is the only branch whose buttonGradients use 0x1F000000; every other branch
                // passes 0x14000000 twice.
                int[] buttonGradients = new int[] {0x1F000000, 0x1F000000};
                int[] shadowColors = new int[] {0xFF333536, 0xFF333536};
                int[] shadowFilters = new int[] {0xFF000000, 75, 0xFF9F9F9F, 100, 0xFF000000, 10};
                td = new ThemeStyle("Midnight Blue", 0xFFFFFFFF, 0xFF1E1E1E, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF1E1E1E, 0xFFD7D7D7, 0xFF555555, 0xFF000000, 0xFFFFFFFF,
                        0xFF3EA1E5, 0xFFFFFFFF, 0xFFFFFFFF, buttonGradients, 0xFF3EA1E5, 0xFFBABABA, 0xFFB7B6B6,
                        0xFF333333, txtFilters[1], shadowFilters, 0xFFFFFFFF, 0xFF333333, 0xFFFFFFFF, 0xFF027ABB, 0xFFFFFFFF, 0xFF333333, 0xFF333333, false, 10,
                        shadowColors, 0xFF3EA1E5, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB7B6B6,
                        0xFFFAFAFA, 0xFF9F9F9F, 0xFF3EA1E5, 0xFF000000, 0xFF2F351D, 0xFF3B311C, 0xFF013149, 0xFF000000,
                        0xFF111111, 0xFF484848, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFF3EA1E5, R.style.Theme_UberSocialMidnight );
                td.setBackgroundResId(R.drawable.mab_midnight_blue);
                td.setBackgroundEnabled(false);
                break;
            }
            // The value before the style resource is 0xFF99CC33, the same as in Mint Leaf, while
            // the repeated accent value 0xFF993300 appears in four other slots.
            case 9: {
                int[] txtFilters = new int[] {0xFF99CC33, 0xFF669900};
                int[] buttonGradients = new int[] {0x14000000, 0x14000000};
                int[] shadowColors = new int[] {0x11000000, 0x11000000};
                int[] shadowFilters = new int[] {0xFF000000, 75, 0xFF9F9F9F, 100, 0xFF000000, 10};
                td = new ThemeStyle("Safari", 0xFF000000, 0xFFE6E0C2, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFE6E0C2, 0xFFD7D7D7, 0xFF555555, 0xFF333333, 0xFF333333,
                        0xFF993300, 0xFFFFFFFF, 0xFF333333, buttonGradients, 0xFF993300, 0xFFBABABA, 0xFFB7B6B6,
                        0xFF333333, txtFilters[1], shadowFilters, 0xFFFFFFFF, 0xFF333333, 0xFFFFFFFF, 0xFF027ABB, 0xFFFFFFFF, 0xFF333333, 0xFF333333, false, 10,
                        shadowColors, 0xFF993300, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB7B6B6,
                        0xFF333333, 0xFF333333, 0xFF993300, 0xFFF1F2F4, 0xFFF2F8E0, 0xFFFEF4DF, 0xFFE2F4FB, 0xFF8C8E94,
                        0xFFDDDDDD, 0xFFC2C2C2, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFF99CC33, R.style.Theme_UberSocialSafari );
                td.setBackgroundResId(R.drawable.mab_safari);
                td.setBackgroundEnabled(false);
                break;
            }
            case 3: {
                // A three-entry txtFilters; index 1 (0xFF669900) feeds the later txtFilters[1]
                // slot, and index 2 is never read in this method.
                int[] txtFilters = new int[] {0xFF66BB6A, 0xFF669900, 0xFF5B8702};
                int[] buttonGradients = new int[] {0x14000000, 0x14000000};
                int[] shadowColors = new int[] {0xFFDDDDDD, 0xFFDDDDDD};
                int[] shadowFilters = new int[] {0xFF000000, 75, 0xFFFFFFFF, 100, 0xFF000000, 10};
                td = new ThemeStyle("Mint Leaf", 0xFF000000, 0xFFFFFFFF, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFD7D7D7, 0xFF555555, 0xFF000000, 0xFF333333,
                        0xFF339900, 0xFFFFFFFF, 0xFF333333, buttonGradients, 0xFF339900, 0xFFBABABA, 0xFFB7B6B6,
                        0xFF333333, txtFilters[1], shadowFilters, 0xFFFFFFFF, 0xFF333333, 0xFFFFFFFF, 0xFF027ABB, 0xFFFFFFFF, 0xFF333333, 0xFF333333, false, 10,
                        shadowColors, 0xFF339900, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB7B6B6,
                        0xFF000000, 0xFF9F9F9F, 0xFF339900, 0xFFF1F2F4, 0xFFF2F8E0, 0xFFFEF4DF, 0xFFE2F4FB, 0xFF8C8E94,
                        0xFFDDDDDD, 0xFFC2C2C2, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFF99CC33, R.style.Theme_UberSocialMint );
                td.setBackgroundResId(R.drawable.mab_mint_leaf);
                td.setBackgroundEnabled(false);
                break;
            }

            case 6: {
                int[] txtFilters = new int[] {0xFF673AB7, 0xFFAA66CC, 0xFF9B5CBB};
                int[] buttonGradients = new int[] {0x14000000, 0x14000000};
                int[] shadowColors = new int[] {0xFFDDDDDD, 0xFFDDDDDD};
                int[] shadowFilters = new int[] {0xFF000000, 75, 0xFFFFFFFF, 100, 0xFF000000, 10};
                td = new ThemeStyle("Grape Ice", 0xFF000000, 0xFFFFFFFF, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFD7D7D7, 0xFF555555, 0xFF000000, 0xFF333333,
                        0xFF9B5CBB, 0xFFFFFFFF, 0xFF333333, buttonGradients, 0xFF9B5CBB, 0xFFBABABA, 0xFFB7B6B6,
                        0xFF333333, txtFilters[1], shadowFilters, 0xFFFFFFFF, 0xFF333333, 0xFFFFFFFF, 0xFF027ABB, 0xFFFFFFFF, 0xFF333333, 0xFF333333, false, 10,
                        shadowColors, 0xFF9B5CBB, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB7B6B6,
                        0xFF000000, 0xFF9F9F9F, 0xFF9B5CBB, 0xFFF1F2F4, 0xFFF2F8E0, 0xFFFEF4DF, 0xFFE2F4FB, 0xFF8C8E94,
                        0xFFDDDDDD, 0xFFC2C2C2, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFF9B5CBB, R.style.Theme_UberSocialGrape );
                td.setBackgroundResId(R.drawable.mab_grape_ice);
                td.setBackgroundEnabled(false);
                break;
            }
            // Here the second argument, the tenth value and the repeated accent are all
            // 0xFF004C73, and 0xFF003366 appears in two later accent slots.
            case 5: {
                int[] txtFilters = new int[] {0xFF004C73, 0xFF006292, 0xFF00496D};
                int[] buttonGradients = new int[] {0x14000000, 0x14000000};
                int[] shadowColors = new int[] {0xFFDDDDDD, 0xFFDDDDDD};
                int[] shadowFilters = new int[] {0xFF000000, 75, 0xFFFFFFFF, 100, 0xFF000000, 10};
                // Unlike the other branches, this one passes 0 in the slot right after 0xFFE2F4FB,
                // where most pass 0xFF8C8E94. It also uses Theme_UberSocialDefault rather than a
                // style resource named after the theme.
                td = new ThemeStyle("Blue Raspberry", 0xFF004C73, 0xFFFFFFFF, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFD7D7D7, 0xFF555555, 0xFF004C73, 0xFF333333,
                        0xFF004C73, 0xFFFFFFFF, 0xFF8D9EA6, buttonGradients, 0xFF004C73, 0xFFBABABA, 0xFFB7B6B6,
                        0xFF333333, txtFilters[1], shadowFilters, 0xFFFFFFFF, 0xFF333333, 0xFFFFFFFF, 0xFF027ABB, 0xFFFFFFFF, 0xFF333333, 0xFF333333, false, 10,
                        shadowColors, 0xFF003366, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB7B6B6,
                        0xFF000000, 0xFF9F9F9F, 0xFF003366, 0xFFF1F2F4, 0xFFF2F8E0, 0xFFFEF4DF, 0xFFE2F4FB, 0,
                        0xFFDDDDDD, 0xFFC2C2C2, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFF006699, R.style.Theme_UberSocialDefault );
                td.setBackgroundResId(R.drawable.mab_blue_raspberry);
                td.setBackgroundEnabled(false);
                break;
            }

            case 4: {
                // Entries 1 and 2 are equal (0xFFC42795), so the later txtFilters[1] slot and the
                // third entry carry the same value.
                int[] txtFilters = new int[] {0xFFE91E63, 0xFFC42795, 0xFFC42795};
                int[] buttonGradients = new int[] {0x14000000, 0x14000000};
                int[] shadowColors = new int[] {0xFFF9ECF3, 0xFFF9ECF3};
                // This branch's pairs use 50, 50 and 75 with its own three values, unlike the
                // shared 75, 100, 10 pattern.
                int[] shadowFilters = new int[] {0xFFB30A5D, 50, 0xFFF2DBE8, 50, 0xFFFFFFFF, 75};
                td = new ThemeStyle("Berry Sorbet", 0xFF000000, 0xFFFFFFFF, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFEDEDED, 0xFFD7D7D7, 0xFF555555, 0xFF000000, 0xFF333333,
                        0xFFA31180, 0xFFFFFFFF, 0xFF333333, buttonGradients, 0xFFA31180, 0xFFBABABA, 0xFFB7B6B6,
                        0xFF333333, txtFilters[1], shadowFilters, 0xFFFFFFFF, 0xFF333333, 0xFFFFFFFF, 0xFF027ABB, 0xFFFFFFFF, 0xFF333333, 0xFF333333, false, 10,
                        shadowColors, 0xFFA31180, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB7B6B6,
                        0xFF000000, 0xFF9F9F9F, 0xFFA31180, 0xFFEDEDED, 0xFFF2F8E0, 0xFFFEF4DF, 0xFFE2F4FB, 0xFFC107EE,
                        0xFFDDDDDD, 0xFFC2C2C2, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFFCF289D, R.style.Theme_UberSocialBerry );
                td.setBackgroundResId(R.drawable.mab_berry_sorbet);
                td.setBackgroundEnabled(false);
                break;
            }

            // Several values that the other branches keep fixed are different in this branch,
            // including the slots after txtFilters that hold 0xFFD7D7D7 and 0xFF555555 elsewhere.
            case 2: {
                int[] txtFilters = new int[] {0xFF212121, 0xFF222222};
                int[] buttonGradients = new int[] {0x14000000, 0x14000000};
                int[] shadowColors = new int[] {0xFF111111, 0xFF111111};
                int[] shadowFilters = new int[] {0xFF1D1D1D, 100, 0xFF737373, 100, 0xFFFFFFFF, 75};
                // Instead of txtFilters[1] (0xFF222222), this call passes the literal 0xFF242424,
                // so editing txtFilters does not change that slot. It also passes 3 after false,
                // where every other branch passes 10.
                td = new ThemeStyle("Jack-O-Lantern", 0xFFFFFFFF, 0xFF555555, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF2F3030, 0xFF666666, 0xFF5B5B5B, 0xFF000000, 0xFFFFFFFF,
                        0xFFFF9900, 0xFF375100, 0xFFFFFFFF, buttonGradients, 0xFFFF9900, 0xFF5F5F5F, 0xFFD6EDFE,
                        0xFF242424, 0xFF242424, shadowFilters, 0xFFC2E275, 0xFF333333, 0xFFFFFFFF, 0xFF242424, 0xFFFFFFFF, 0xFF333333, 0xFFFB901E, false, 3,
                        shadowColors, 0xFFFF9900, 0xFF375100, 0xFFFFFFFF, 0xFFC2E275, 0xFF0168A0,
                        0xFFFFFFFF, 0xFF9F9F9F, 0xFFFF9900, 0xFF000000, 0xFF2F351D, 0xFF3B311C, 0xFF013149, 0xFF000000,
                        0xFF111111, 0xFF484848, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFFFF9900, R.style.Theme_UberSocialJack );
                td.setBackgroundResId(R.drawable.mab_jack_o_lantern);
                td.setBackgroundEnabled(false);
                break;
            }

            // case 1 and default share this block. So createTheme(1), createTheme(0),
            // createTheme(-3) and createTheme(16) all return a style named Clean Slate with
            // Theme_UberSocialSlate, no background resource id and the background flag off.
            case 1:
            default: {
                int [] txtFilters = new int[] {0xFF37474F, 0xFF414042, 0xFF2E2D2E};
                int [] buttonGradients = new int[] {0x14000000, 0x14000000};
				int [] shadowColors = new int [] {0xFFDDDDDD, 0xFFDDDDDD};
                int [] shadowFilters = new int [] {0xFF000000, 75, 0xFFFFFFFF, 100, 0xFF000000, 10};
                td = new ThemeStyle("Clean Slate", 0xFF000000, 0xFFFFFFFF, txtFilters, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFD7D7D7, 0xFF555555, 0xFF000000, 0xFF333333,
                        0xFF004C73, 0xFFFFFFFF, 0xFF8D9EA6, buttonGradients, 0xFF004C73, 0xFFBABABA, 0xFFB7B6B6,
                        0xFF333333, txtFilters[1], shadowFilters, 0xFFFFFFFF, 0xFF333333, 0xFFFFFFFF, 0xFF027ABB, 0xFFFFFFFF, 0xFF333333, 0xFF333333, false, 10,
                        shadowColors, 0xFF004C73, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB7B6B6,
                        0xFF000000, 0xFF9F9F9F, 0xFF004C73, 0xFFF1F2F4, 0xFFF2F8E0, 0xFFFEF4DF, 0xFFE2F4FB, 0xFF8C8E94,
                        0xFFDDDDDD, 0xFFC2C2C2, null, null, null, null, null, null, null, true, colors1, darkgreys, 0xFF004DBD, 0xFF004DBD, 0xFF006699, R.style.Theme_UberSocialSlate );
                td.setBackgroundEnabled(false);
                break;
            }
		}

		// Never null, since every path through the switch assigns a newly constructed ThemeStyle
		// before breaking out.
		return td;
	}

}
