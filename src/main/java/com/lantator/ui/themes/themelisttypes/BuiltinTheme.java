/*
 * Wraps one of the app's built-in themes as a theme-list entry, so it can appear alongside remote
 * and installed themes. It looks up the theme by number in UberSocialThemeFactory and draws its
 * icon from that theme's UberBar drawable.
 */
package com.lantator.ui.themes.themelisttypes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lantator.ui.themes.UberSocialTheme;
import com.lantator.ui.themes.UberSocialThemeFactory;

public class BuiltinTheme extends UberSocialRemoteTheme {
    UberSocialTheme theme;
    private String themePackageName;
    int builtinThemeId;

    public BuiltinTheme(String id, int themeId, String icon) {
        // themeId is 1-based: themeId 1 reads builtinThemes[0]. A value below 1 or above the array
        // length throws. Description, URL and creator are empty, and the entry is marked official.
        super(id, UberSocialThemeFactory.builtinThemes[themeId-1].getThemeName(),"", icon,"","", true);
        theme = UberSocialThemeFactory.getTheme(themeId);
        this.builtinThemeId = themeId;
        this.themePackageName = UberSocialThemeFactory.builtinThemes[themeId-1].getThemeName();
    }

    @Override
    public Drawable getIconDrawable(Context ctx) {
        return theme.getUberBarDrawable(ctx);
    }

    /**
     * Returns the numeric theme id as text, e.g. "3" for theme 3, not the themePackageName field.
     */
    public String getThemePackageName() {
        return String.valueOf(builtinThemeId);
    }

    public void setThemePackageName(String themePackageName) {
        this.themePackageName = themePackageName;
    }
}
