/*
 * Tab of kind 1 tied to a user by screen name, optionally holding the user object and using its
 * profile image URL as the icon.
 */
package com.galvibex.ui.screens;

import com.galvibex.model.twitter.User;

public class UserTab extends SimpleTab {

    private String screenName;
    public User user;

    public UserTab() {
        super("no_app_tag_assigned_to_item");
        this.type = 1;
    }

    public UserTab(User user) {
        // A null user throws NullPointerException here. The screen name serves as both default
        // name and caption.
        super(user.screenName);
        this.user = user;
        this.screenName = user.screenName;
        this.type = 1;
        setIconUrl(user.getProfileImageUrl());
    }

    public UserTab(String screenName) {
        super(screenName);
        this.screenName = screenName;
        this.type = 1;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}
