package com.lantator.ui.adapter;

import android.content.Context;

public class AutoCompleteFriendsAdapter extends AutoCompleteUsersAdapter {

    /**
     * Constructor
     * 
     * @param context The Context this is associated with.
     */
    public AutoCompleteFriendsAdapter(Context context) {
        super(context);
    }

    /**
     * ALL adds no isfollower condition, so both followers and following rows match.
     */
    protected Users getUsersFilter() {
        return Users.ALL;
    }
}
