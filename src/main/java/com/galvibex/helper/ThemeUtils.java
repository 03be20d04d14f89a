/*
 * Theme helpers: set up the action bar, choose send and menu icons from the theme preferences,
 * look up the theme's display name, read values from a theme's attributes and format colours as
 * hex. Failures in the preference-based lookups are caught and leave defaults in place.
 */
package com.galvibex.helper;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.ImageButton;

import com.galvibex.UberSocialApplication;
import com.galvibex.ui.accounts.ThemeCatalog;
import com.galvibex.ui.accounts.ThemeStyle;
import com.solronex.helper.LogHelper;
import com.lantator.R;

public class ThemeUtils {

	public static void setHomeUpEnabled(UberSocialApplication app, Activity activity, ActionBar actionBar, boolean enabled) {
		// Nothing happens when enabled is false; no call is made to switch anything off.
		if (actionBar != null && enabled) {
			actionBar.c(true);
		}
	}

	public static void setupActionBar(UberSocialApplication app, Activity activity, int iconResId, ActionBar actionBar, boolean enabled) {
		setHomeUpEnabled(app, activity, actionBar, enabled);
		if (actionBar != null) {
			actionBar.a(iconResId);
			// Zero elevation removes the action bar's shadow.
			actionBar.setElevation(0f);
		}
	}

	public static int getSendIconRes(UberSocialApplication app) {
		int iconResId = R.drawable.ic_menu_send_dark;
		try {
			String theme = ThemeStyle.getThemeNameFromIndex(app.getPrefs().getThemeId());
			// Theme names containing "dark" get ic_menu_send; others and any lookup failure keep
			// ic_menu_send_dark.
			if (theme.contains("dark")) {
				iconResId = R.drawable.ic_menu_send;
			}
		} catch (Exception e) {/* nothing to do here */}

		return iconResId;
	}

	public static void setSendButtonIcon(ImageButton ibSend, UberSocialApplication app) {
		ibSend.setImageResource(getSendIconRes(app));
	}


	public static void applyMenuItemTheme(MenuItem aItem, UberSocialApplication app) {

	}

	public static void setMenuIcon(MenuItem item, String name, UberSocialApplication app, Activity activity) {
		try {
			Resources res = activity.getResources();
			// Builds "com.lantator:drawable/<name>", adding "_dark" for every brightness
			// except "bright". Any exception leaves the icon unchanged.
			String iconName = "com.lantator:drawable/" + name;
			if (!app.getPrefs().getThemeBrightness().equals("bright")) {
				iconName += "_dark";
			}
			// getIdentifier yields 0 when no drawable has that name.
			item.setIcon(res.getIdentifier(iconName, null, null));
		} catch (Exception e) {/* nothing to do here */}
	}

	public static String getThemeDisplayName(UberSocialApplication app) {
		String themeId = null;
		try {
			String currentTheme = app.getPrefs().getThemeId();
			// Matches ids without regard to case; null is returned when nothing matches or a
			// lookup throws, the latter also being logged.
			for (ThemeEntry e : ThemeCatalog.themeChoices) {
				if (e.getThemeId().equalsIgnoreCase(currentTheme)) {
					return e.getDisplayName();
				}
			}
		} catch (Exception e) {
			LogHelper.logErrorWithThrowable("ThemeHelper", "error getting themes", e);
		}
		return themeId;
	}


	public static int resolveThemeData(Resources.Theme theme, int type) {
		TypedValue typedValue = new TypedValue();
		// With resolveRefs true, references are followed to the final value; an unresolved
		// attribute leaves data at 0.
		theme.resolveAttribute(type, typedValue, true);
		return typedValue.data;
	}

	public static int resolveThemeResourceId(Resources.Theme theme, int type) {
		TypedValue typedValue = new TypedValue();
		theme.resolveAttribute(type, typedValue, true);
		// Gives 0 when the attribute does not resolve to a resource.
		return typedValue.resourceId;
	}

	public static String toHexColor(int color) {
		/* to prevent negative alpha #FFxxxxxx */
		int mask = 0xffffff;
		// Keeps only the RGB bits: 0x80FF8800 becomes "#FF8800", and -1 becomes "#FFFFFF".
		color &= mask;
		return String.format("#%06X", color);
	}


	/**
	 * Pairs a theme id with the name shown for it; getThemeDisplayName searches these.
	 */
	public static class ThemeEntry {

		private String themeId;
		private String displayName;

		public ThemeEntry(String themeId, String displayName) {
			this.themeId = themeId;
			this.displayName = displayName;
		}

		public String getThemeId() {
			return themeId;
		}

		public String getDisplayName() {
			return displayName;
		}
	}
}
