/*
 * Hosts a ListsFragment for the current account inside a FrameLayout built in code.
 */
package com.galvibex.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.galvibex.fragments.uberbarfragments.ListsFragment;
import com.lantator.R;

public class ListsActivity extends UberSocialBaseActivity {

    /**
     * Package.toString prefixes "package ", so the hashed text is "package
     * com.galvibex.activity.lists.fragment".
     */
    public static final int listsFragmentId = (ListsActivity.class.getPackage() + ".lists.fragment").hashCode();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the container
        FrameLayout frameLayout = new FrameLayout(this);
        // The layout resource id is reused as the container's view id so the fragment transaction
        // can target it.
        frameLayout.setId(R.layout.fragment_list_layout);

        setContentView(frameLayout);

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the one already added.
        if (savedInstanceState == null) {
            final ListsFragment dmFragment = new ListsFragment(application.getTwitterApi().getCurrentAccount());
            getSupportFragmentManager().beginTransaction().add(R.layout.fragment_list_layout, dmFragment).commit();
        }

    }

}
