/*
 * A visible header row in the UberBar, with an optional button. The button consists of its text
 * and a click listener.
 */
package com.lantator.ui.uberbar;

import android.view.View;

public class HeaderMenuItem extends AbstractMenuItem {

    private String buttonText;
    private View.OnClickListener buttonClickListener;

    public HeaderMenuItem(String caption, String buttonText, View.OnClickListener buttonClickListener) {
        // Headers have no icon.
        super(null, caption);
        this.buttonText = buttonText;
        this.buttonClickListener = buttonClickListener;
    }

    public HeaderMenuItem(String caption) {
        super(null, caption);
        buttonText = null;
        buttonClickListener = null;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    public String getButtonText() {
        return buttonText;
    }

    public View.OnClickListener getButtonClickListener() {
        return buttonClickListener;
    }

    /**
     * True if either the text or the listener is set, e.g. text with a null listener still counts
     * as a button.
     */
    public boolean hasButton() {
        return buttonClickListener != null || buttonText != null;
    }
}
