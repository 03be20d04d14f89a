package com.lantator.ui.adapter;

import android.content.Context;

public class AutoCompleteFollowersAdapter extends AutoCompleteUsersAdapter {

    /**
     * Constructor
     * 
     * @param context The Context this is associated with.
     */
    public AutoCompleteFollowersAdapter(Context context) {
        super(context);
    }

    /**
     * Limits queries to rows with isfollower=1.
     */
    protected Users getUsersFilter() {
        return Users.FOLLOWERS;
    }
}
