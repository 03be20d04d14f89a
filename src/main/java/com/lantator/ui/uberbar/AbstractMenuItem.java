/*
 * Base for UberBar items that carry their own icon drawable. These items are hidden by default
 * unless a subclass says otherwise.
 */
package com.lantator.ui.uberbar;

import android.graphics.drawable.Drawable;

public abstract class AbstractMenuItem extends UberBarItem {

    protected Drawable icon;
    public AbstractMenuItem(Drawable icon, String title) {
        super(title);
        this.icon = icon;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    /**
     * HeaderMenuItem overrides this to return false.
     */
    @Override
    public boolean isHidden() {
        return true;
    }

    /**
     * Returns this item so calls can be chained.
     */
    @Override
    public UberBarItem setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }
}
