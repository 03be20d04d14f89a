/*
 * Applies the app's current theme to action bars, menu items and the send button, and writes fixed
 * colors and menu texts onto a set of older premium themes matched by name. Most methods read the
 * selected theme id from mApp's prefs or the loaded theme object from mApp, then pick a drawable
 * resource. On an exception, most methods fall back to a fixed default icon instead of passing it
 * on. ActionBarStyling is the only method that changes shared app state: if the bar background
 * cannot be built, it resets the theme preference and reloads the theme in mApp before retrying.
 * The two old-premium methods return true only when the theme name matches one of their listed
 * names.
 */
package com.lantator.helper;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.ui.themes.ApkTheme;
import com.lantator.ui.themes.ApkThemeUtils;
import com.lantator.ui.themes.UberSocialTheme;
import com.lantator.ui.themes.UberSocialThemeFactory;

public class ThemeHelper {

	private static final String TAG = "ThemeHelper" ;

	/**
	 * A null ab makes this a no-op. The up icon is only ever switched on here, never off, so
	 * passing false leaves the bar's existing setting as it is.
	 */
	public static void ActionBarStyling(UberSocialApplication mApp, Activity a, ActionBar ab, boolean shouldShowUpIcon) {
		if (ab != null) {
			if (shouldShowUpIcon) ab.setDisplayHomeAsUpEnabled(true);
			try {
				// If getting the themed drawable throws, the catch resets the theme preference and
				// reloads before trying again. The retry has no catch of its own, so a second
				// failure reaches the caller.
				ab.setBackgroundDrawable(mApp.getUberSocialTheme().getUberBarDrawable(a));
			} catch (Exception e) {
				//theme could not be loaded, reset to default
				mApp.getPrefs().resetThemeApkTheme();
				// This must run after the preference reset, so the reload reads the default theme
				// rather than the one that just failed.
				mApp.loadUberSocialTheme();
				ab.setBackgroundDrawable(mApp.getUberSocialTheme().getUberBarDrawable(a));
			}
			// The logo is set on both the normal and the recovery path.
			ab.setLogo(R.drawable.ic_menu_timeline);
		}
	}
	/**
	 * Styling runs first, then the title is set. The title step is skipped when ab is null,
	 * matching the null check inside the base method.
	 */
	public static void ActionBarStyling(UberSocialApplication mApp, Activity a, int ab_text_resource, ActionBar ab, boolean shouldShowUpIcon) {
		ActionBarStyling(mApp, a, ab, shouldShowUpIcon);
		if (ab != null) 
			ab.setTitle(ab_text_resource);
	}

	/**
	 * Only built-in themes get a per-theme icon. Its name comes from selectedTheme.moduleName
	 * rather than from the prefs id checked here, so the two must refer to the same theme.
	 */
	public static void setThemeUberIcon(ActionBar ab, UberSocialTheme selectedTheme, UberSocialApplication mApp, Activity a) {
		if (UberSocialTheme.isBuiltinTheme(mApp.getPrefs().getSelectedTheme())) {
			try {
				Resources resources = a.getResources();
				// The name comes from moduleName in lower case. For example, a module "Snow" with
				// the "dark" icon set gives "com.lantator:drawable/ic_menu_snow_dark".
				String IconName = "com.lantator:drawable/ic_menu_" + selectedTheme.moduleName.toLowerCase();
				// The "_dark" suffix follows the static icon set, not the button set that the
				// MenuItem overload uses.
				if (UberSocialTheme.getIconSet().equals("dark")) IconName += "_dark";
				// getIdentifier is given a full "package:type/name" string with null type and
				// package, and returns 0 when no resource matches.
				int timelineIcon = resources.getIdentifier(IconName, null, null);
				ab.setIcon(timelineIcon);
			} catch (Exception e) {
				// The fallback calls setLogo, while the success path calls setIcon.
				ab.setLogo(R.drawable.ic_menu_ubersocial);
			}
		} else {
			ab.setLogo(R.drawable.ic_menu_ubersocial);
		}
	}
	
	/**
	 * This is a substring test on the theme's display name. For example, a name containing "dark"
	 * gets ic_menu_send, and any other name gets ic_menu_send_dark. An exception also yields the
	 * "_dark" drawable.
	 */
	public static void setSendIcon(ImageButton ib, UberSocialApplication mApp) {
		String current = "";
		try {
			current = UberSocialTheme.getThemeName(mApp.getPrefs().getSelectedTheme());
			if (current.contains("dark")) {
				ib.setImageResource(R.drawable.ic_menu_send);
			} else {
				ib.setImageResource(R.drawable.ic_menu_send_dark);
			}
		} catch (Exception e) {
			ib.setImageResource(R.drawable.ic_menu_send_dark);
		}
	}

	public static void setWhatsHotIcon(MenuItem item, UberSocialApplication mApp) {
		try {
			// Premium themes take their icon from the loaded theme object. If that object is not
			// an ApkTheme, the cast throws and the catch sets ic_menu_whatshot.
			if (UberSocialTheme.isPremiumTheme(mApp.getPrefs().getSelectedTheme())) {
				Drawable icon = ((ApkTheme)mApp.getUberSocialTheme()).getThemeActionBarIcon();
				item.setIcon(icon);	
			} else {
				// Only the exact button set "bright" picks the plain drawable. Any other value,
				// including an unexpected one, picks "_dark".
				if (mApp.getPrefs().getThemeButtonset().equals("bright")) {
					item.setIcon(R.drawable.ic_menu_whatshot);
				} else {
					item.setIcon(R.drawable.ic_menu_whatshot_dark);
				}
			}
		} catch (Exception e) {
			item.setIcon(R.drawable.ic_menu_whatshot);
		}
	}

	/**
	 * With iconName "ic_menu_search" and any button set other than "bright", the lookup becomes
	 * "com.lantator:drawable/ic_menu_search_dark". On an exception, the item gets ic_menu_whatshot
	 * whatever iconName was.
	 */
	public static void setThemeUberIcon(MenuItem item, String iconName, UberSocialApplication mApp, Activity a) {
		try {
			Resources resources = a.getResources();
			String IconName = "com.lantator:drawable/" + iconName;
			if (!mApp.getPrefs().getThemeButtonset().equals("bright")) IconName += "_dark";
			int timelineIcon = resources.getIdentifier(IconName, null, null);
			item.setIcon(timelineIcon);
		} catch (Exception e) {
			item.setIcon(R.drawable.ic_menu_whatshot);
		}

	}

	/**
	 * Matches the selected theme id against built-in themes first, then against theme APKs
	 * installed through the package manager. Both comparisons ignore case, and the first match
	 * wins. Returns null when nothing matches, or when a lookup throws, in which case the error is
	 * logged.
	 */
	public static String getCurrentThemeName(UberSocialApplication mApp) {
		String themeName = null;
		try{
			boolean done = false;
			String current = mApp.getPrefs().getSelectedTheme();
			for (ApkThemeUtils.ThemeItem ti : UberSocialThemeFactory.builtinThemes) {
				if (ti.getThemeSubpackage().equalsIgnoreCase(current)) {
					return ti.getThemeName();
				}
			}
			if (!done) {
				//not a built in theme, lets get it from the list of apk themes
				for (ApkThemeUtils.ThemeItem ai : ApkThemeUtils.getInstalledThemes(mApp.getPackageManager())) {
					if (ai.getThemeSubpackage().equalsIgnoreCase(current)) {
						themeName = ai.getThemeName();
						break;
					}	
				}
			}
		}catch(Exception e){
			UCLogger.e(TAG, "error getting themes", e);
		}
		return themeName;
	}

	/**
	 * Changes the theme's public color fields in place. Any field not assigned in a branch keeps
	 * its earlier value. Names are compared exactly and with case, unlike the case-insensitive
	 * lookup in getCurrentThemeName. For any other name nothing is changed and false is returned.
	 */
	public static boolean setBackgroundColorsForOldPremiumThemes(UberSocialTheme theme){
		boolean isOldPremiumTheme = true;
		String themename = theme.getName();
		if (themename.equals("newsforward")) {                            
			theme.bodyBackgroundColor = 		0xffe1e1e1;
			theme.singleViewBackground = 		0xffd4ecf1;
			theme.commentsBackground = 			0xffc2c2c2;
			theme.composeTweetTextColor =		0xff000000;
			theme.tweetUserNameColor = 			0xff000000;
			theme.tweetLinkColor = 				0xffff8800;
		}
		else if (themename.equals("sitter")) {
			theme.bodyBackgroundColor = 		0xffe1e1e1;
			theme.singleViewBackground = 		0xffdddddd;
			theme.commentsBackground = 			0xffc2c2c2;

		}
		else if (themename.equals("aplus")) {
			theme.bodyBackgroundColor = 		0xff000000;
			theme.singleViewBackground = 		0xff313132;
			theme.commentsBackground = 			0xff797979;	
			theme.composeTweetTextColor =		0xff000000;
		}
		else if (themename.equals("burda")) {                            
			theme.bodyBackgroundColor =			0xffe58388;
			theme.singleViewBackground = 		0xffe58388;
			theme.commentsBackground = 			0xffc2c2c2;

		}
		else if (themename.equals("football")) {                            
			theme.bodyBackgroundColor =			0xff000000;
			theme.commentsBackground = 			0xff484848;
			theme.singleViewBackground = 		0xff0b2306;

		}
		else if (themename.equals("mads")) {                            
			theme.bodyBackgroundColor =			0xffe1e1e1;
			theme.singleViewBackground = 		0xffd6d4d4;
			theme.commentsBackground = 			0xffc2c2c2;

		}
		else if (themename.equals("sherlock")) {
			theme.bodyBackgroundColor = 		0xff000000;
			theme.singleViewBackground = 		0xff2e3943;
			theme.commentsBackground = 			0xff111111;
			theme.tweetLinkColor = 				0xff4790bb;
			theme.composeTweetTextColor = 		0xff000000;

		}
		else if (themename.equals("towerheist")) {
			theme.bodyBackgroundColor = 		0xff000000;
			theme.singleViewBackground = 		0xff363636;
			theme.commentsBackground = 			0xff111111;
			theme.composeTweetTextColor =		0xff000000;

		}
		else if (themename.equals("uber50")) {
			theme.bodyBackgroundColor = 		0xffe1e1e1;
			theme.singleViewBackground = 		0xffdddddd;
			theme.commentsBackground = 			0xffc2c2c2;
			theme.tweetUserNameColor = 			0xff000000;
			theme.tweetLinkColor = 				0xffcd1304;

		}
		else if (themename.equals("uber50deluxe")) {
			theme.bodyBackgroundColor = 		0xff000000;
			theme.singleViewBackground = 		0xff111111;
			theme.commentsBackground = 			0xff484848;
			theme.tweetUserNameColor = 			0xffcd1304;
			theme.tweetLinkColor = 				0xffcd1304;
			theme.composeTweetTextColor =		0xff000000;

		}
		else if (themename.equals("uberwarrior")) {
			theme.bodyBackgroundColor = 		0xff000000;
			theme.singleViewBackground = 		0xff111111;
			theme.commentsBackground = 			0xff484848;

		}
		else if (themename.equals("uncleuber")) {
			theme.bodyBackgroundColor =			0xff00b56f;
			theme.singleViewBackground = 		0xff00b56f;
			theme.commentsBackground = 			0xff484848;

		}
		else if (themename.equals("snow")) {
			theme.bodyBackgroundColor = 		0xffe1e1e1;
			theme.singleViewBackground = 		0xffdddddd;
			theme.commentsBackground = 			0xffc2c2c2;
		}
		else {
			isOldPremiumTheme = false;
		}
		return isOldPremiumTheme;
	}

	
	/**
	 * Overwrites item.name and item.description. Within some themes the branch depends on
	 * item.type, item.value or the item's current name, so these must already be set before the
	 * call.
	 */
	public static boolean setDescriptionForOldPremiumTheme(UberSocialTheme theme, ApkTheme.ThemeConfigItem item){
		boolean isOldTheme = true;
		String themename = theme.getName();
		if (themename.equals("newsforward")) {                            
			item.name = "HeadlineHub";
			item.description = "A mashup of the latest breaking news, investigative reports and political opinion.";

		}
		else if (themename.equals("sitter")) {
			if(item.type.equals("channel")) {
				item.name = "Night Watch";
				item.description = "Tweets from @NightWatchFilm and from the film's star @LeadActorExample!";
			}else {
				item.name = "Need a Night Watch?";
				item.description = "Access the movie trailer and other fun content!";
			}
		}
		else if (themename.equals("aplus")) {
			item.name = "TopPick";
			item.description = "Tweets curated for you by Alex.";

		}
		else if (themename.equals("burda")) {                            
			// value is compared as a string, so only the exact text "1993" selects the first
			// entry.
			if(item.value.equals("1993")) {
				item.name = "Starglow.example";
				item.description = "Get the latest Tweets direct from the rich and famous.";
			}else {
				item.name = "Starglow.example Official Site";
				item.description = "Get all the news and stories of the rich and famous from Europe's leading people magazine, STARGLOW.";
			}
		}
		else if (themename.equals("football")) {                            
			if(item.type.equals("channel")) {
				item.name = "Pro Football";
				item.description = "Get the latest news and updates from players, coaches and legends.";

			}else if(item.name.contains("Pro")){
				item.name = "Top Tweets";
				item.description = "Best pics and Tweets from the Pro Football Universe.";
			}else{
				item.name = "End Zone Debate";
				item.description = "Share your opinion on the hottest topics.";
			}

		}
		else if (themename.equals("mads")) {                            
			if(item.value.equals("1994")) {
				item.name = "Mode Vue";
				item.description = "Stay up to date on the latest fashion news.";
			}else {
				item.name = "Mode Vue Official Website";
				item.description = "Everything about fashion, lifestyle, shopping and beauty - brought to zou bz Germany's biggest fashion blog.";
			}
		}
		else if (themename.equals("sherlock")) {
			if(item.type.equals("channel")) {
				item.name = "Inspector Grey: The Fog Cipher";
				item.description = "Tweets from the makers of Inspector Grey: The Fog Cipher.";

			}else {
				item.name = "Inspector Grey 2 Official Site";
				item.description = "Access film trailers, photos and more!";
			}

		}
		else if (themename.equals("towerheist")) {
			if(item.type.equals("channel")) {
				item.name = "Vault Caper Takeover";
				item.description = "Watch trailers, get ringtones, and Tweet Vault Caper from ChirpDeck!";

			}else {
				item.name = "Vault Caper Official Site";
				item.description = "Access to the trailer, movie still, ringtones and more.";

			}

		}
		else if (themename.equals("uber50")) {
			if(item.type.equals("url")) {
				item.name = "Crew Nine Media Portal";
				item.description = "Make sure you're the first of your friends to get the latest Crew Nine news and videos.";

			}else {
				item.name = "Crew Nine Twitter List";
				item.description = "Get super fast access to the Crew Nine Twitter List.";
			}

		}
		else if (themename.equals("uber50deluxe")) {
			if(item.type.equals("list")) {
				item.name = "Crew Nine Twitter List";
				item.description = "Get super fast access to the Crew Nine Twitter List.";

			}else if(item.name.contains("Media")) {
				item.name = "Crew Nine Media Portal";
				item.description = "Make sure you're the first of your friends to get the latest Crew Nine news and videos.";

			}else{
				item.name = "Crew Nine Deluxe Extras";
				item.description = "Exclusive artwork that you can use for your mobile device.";
			}

		}
		else if (themename.equals("uberwarrior")) {
			item.name = "CageChamp";
			item.description = "MMA News and updates from fans and top fighters.";

		}
		else if (themename.equals("uncleuber")) {
			if(item.value.equals("1483")) {
				item.name = "#Talk2Max";
				item.description = "Interact directly with Uncle Max's \"Topic of the Day\" and let  Max know exactly what's on your mind.";

			}else {
				item.name = "Urban Pulse";
				item.description = "Max shares all of the existing happenings in entertainment, music, style and news from his hip-hop website urbanpulse.example";

			}

		}
		else {
			isOldTheme = false;
		}
		return isOldTheme;
	}
}
