/*
 * A plain icon-and-caption menu item, hidden by default, with an integer key that callers can use
 * to tell items apart.
 */
package com.lantator.ui.uberbar;

import android.graphics.drawable.Drawable;

public class SimpleMenuItem extends AbstractMenuItem {

    /**
     * Stays 0 when the two-argument constructor is used.
     */
    private int mKey ;

    public int getKey() {
        return mKey;
    }

    public void setKey(int key) {
        this.mKey = key;
    }

    public SimpleMenuItem(Drawable icon, String caption) {
        super(icon, caption);
    }

    public SimpleMenuItem(Drawable icon, String caption, int key) {
        super(icon, caption);
        setKey(key);
    }

    @Override
    public boolean isHeader() {
        return false;
    }
}
