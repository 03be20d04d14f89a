package com.galvibex.ui.screens;

/**
 * This is a type 0 tab. Each caption change is also kept in label.
 */
public class SimpleTab extends Tab {
    // specialization of tab with no extra params

    private String label;

    public SimpleTab(String defaultName) {
        super(defaultName);
        this.type = 0;
    }

    @Override
    public void setCaption(String caption) {
        super.setCaption(caption);
        this.label = caption;
    }
}
