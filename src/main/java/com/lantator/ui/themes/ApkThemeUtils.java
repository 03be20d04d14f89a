package com.lantator.ui.themes;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the theme packages installed on the device. A theme package is named
 * ApkTheme.THEMES_BASE_PACKAGE + "." + its subpackage, e.g. "com.ubersocial.theme.snow".
 */
public class ApkThemeUtils {

    private static final String THEME_PACKAGE_PREFIX = ApkTheme.THEMES_BASE_PACKAGE + ".";

    /**
     * A theme by its id (the subpackage for theme packages, the number for built-in themes) and
     * its display name.
     */
    public static class ThemeItem {
        private final String id;
        private final String name;

        public ThemeItem(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getThemeSubpackage() {
            return id;
        }

        public String getThemeName() {
            return name;
        }
    }

    /**
     * The installed theme packages, named by their application labels.
     */
    public static List<ThemeItem> getInstalledThemes(PackageManager pm) {
        List<ThemeItem> themes = new ArrayList<ThemeItem>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (info.packageName.startsWith(THEME_PACKAGE_PREFIX)) {
                themes.add(new ThemeItem(info.packageName.substring(THEME_PACKAGE_PREFIX.length()),
                        pm.getApplicationLabel(info).toString()));
            }
        }
        return themes;
    }

    /**
     * The launcher icon of the theme package with the given subpackage, or null if it is not
     * installed.
     */
    public static Drawable getThemeIcon(String themeSubpackage, PackageManager pm) {
        try {
            return pm.getApplicationIcon(THEME_PACKAGE_PREFIX + themeSubpackage);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
