/*
 * Describes a theme choice shown as a tab. Key, name and title come from the caller. For positive
 * ids, a default title and a style come from the theme catalog, where id n maps to entry n-1.
 */
package com.galvibex.ui.tabinfo;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.galvibex.ui.accounts.ThemeCatalog;
import com.galvibex.ui.accounts.ThemeStyle;

/**
 * Base simple object for defining tab content
 *
 */
public class TabInfo {

    public String key;
    public String name;
    public String title; // tab title
    int id;
    public String tag;
    private String defaultTitle;
    private String defaultName;

    ThemeStyle style;

    public TabInfo(String key, int id, String name) {
        this.key = key;
        this.name = name;
        this.title = this.name;

        this.id = id;
        this.tag = "";


        // An id of zero or below leaves style and the defaults null, so loadIcon then throws
        // NullPointerException. An id above the catalog size throws ArrayIndexOutOfBoundsException
        // here.
        if (id > 0) {
            defaultTitle = ThemeCatalog.themeChoices[id - 1].getName();
            style = ThemeCatalog.createTheme(id);

            defaultName = ThemeCatalog.themeChoices[id - 1].getName();
        }
    }

    public Drawable loadIcon(Context context) {
        return style.getBackgroundDrawable(context);

    }

    public String getIdString() {
        return String.valueOf(id);
    }

    public int getId() {
        return id;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

}
