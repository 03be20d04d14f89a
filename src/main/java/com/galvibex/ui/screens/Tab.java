/*
 * Holds the state shared by every tab: a caption that falls back to a fixed default name, an id,
 * flags for selection, hiding, locking and theme use, a numeric kind code set by subclasses, and
 * one icon source. Both icon setters clear every icon source first and then return the tab for
 * chaining, so after either call only that source is set. Equality and hashing look only at
 * caption, theme flag and kind, and the tab manager's contains and removeTab depend on this.
 */
package com.galvibex.ui.screens;

import android.graphics.drawable.Drawable;

public abstract class Tab {

    private String caption = "";
    private int id;
    private boolean selected;
    protected boolean themeItem = false;
    private boolean hidden;
    protected int type; // 0 - simple, 1 - user, 2 - list
    public int position = 0;

    private String defaultName = "no_app_tag_assigned_to_item";

    protected boolean locked = false;

    // icon info
    int icon = -1;
    String iconUrl = null;
    Drawable iconDrawable = null;


    public Tab(String defaultName) {
        this.defaultName = defaultName;
        this.caption = defaultName;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCaption() {
        // Only a null caption falls back to the default name. A caption set through setCaption is
        // returned exactly as stored.
        return caption == null ? defaultName : caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isFixed() {
        return false;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getType() {
        return type;
    }

    public boolean isThemeItem() {
        return themeItem;
    }

    public Tab setThemeItem(boolean themeItem) {
        this.themeItem = themeItem;
        return this;
    }

    public int getIcon() {
        return icon;
    }

    public Tab setIconUrl(String iconUrl) {
        clearIcon();
        this.iconUrl = iconUrl;
        return this;
    }

    public Tab setIconDrawable(Drawable iconDrawable) {
        clearIcon();
        this.iconDrawable = iconDrawable;
        return this;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public boolean isLocked() {
        return locked;
    }

    private void clearIcon() {
        icon = -1;
        iconUrl = null;
        iconDrawable = null;
    }

    /**
     * Hashes the same three fields that equals compares, so equal tabs share a hash. Id, hidden,
     * selected and icons are left out, so two tabs with different ids but the same caption, theme
     * flag and type are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((caption == null) ? 0 : caption.hashCode());
        result = prime * result + (themeItem ? 1231 : 1237);
        result = prime * result + type;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a UserTab and a ListTab never compare equal even with
        // identical fields.
        if (getClass() != obj.getClass())
            return false;
        Tab other = (Tab) obj;
        if (caption == null) {
            if (other.caption != null)
                return false;
        } else if (!caption.equals(other.caption))
            return false;
        if (themeItem != other.themeItem)
            return false;
        if (type != other.type)
            return false;
        return true;
    }
}
