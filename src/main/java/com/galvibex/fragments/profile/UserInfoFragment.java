/*
 * Profile fragment holding a user field, whose refresh and content loading do nothing.
 */
package com.galvibex.fragments.profile;

import com.galvibex.fragments.base.BaseUberSocialFragment;
import com.galvibex.model.twitter.User;

public class UserInfoFragment extends BaseUberSocialFragment {
    User user;

    @Override
    public void refresh() {
    }

    @Override
    protected void loadContent() {
    }

}
