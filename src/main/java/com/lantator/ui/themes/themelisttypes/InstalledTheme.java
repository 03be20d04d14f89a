/*
 * A theme-list entry for a theme found on the device. It adds the package name that identifies it
 * and an icon drawable that was already loaded.
 */
package com.lantator.ui.themes.themelisttypes;

import android.graphics.drawable.Drawable;

public class InstalledTheme extends UberSocialRemoteTheme {
    private String themePackageName;
    private Drawable iconDrawable;

    public InstalledTheme(String id, String name, String description, String icon, String theme_url, String creator, boolean offical, String themePackageName, Drawable iconDrawable) {
        super(id, name, description, icon, theme_url, creator, offical);
        this.themePackageName = themePackageName;
        this.iconDrawable = iconDrawable;
    }

    public String getThemePackageName() {
        return themePackageName;
    }

    public void setThemePackageName(String themePackageName) {
        this.themePackageName = themePackageName;
    }

    /**
     * This no-argument overload returns the stored drawable; the inherited
     * getIconDrawable(Context) still returns null.
     */
    public Drawable getIconDrawable() {
        return iconDrawable;
    }
}
