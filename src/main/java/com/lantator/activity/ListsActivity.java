/*
 * Hosts the lists fragment for the cached API's current account in a FrameLayout built in code;
 * the fragment is added only on first creation, since after recreation the fragment manager
 * restores it.
 */
package com.lantator.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.lantator.R;
import com.lantator.fragments.uberbarfragments.ListsFragment;

public class ListsActivity extends UberSocialBaseActivity {
	
	public static final int FRAGMENT_ID = (ListsActivity.class.getPackage() + ".lists.fragment").hashCode();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FrameLayout frameLayout = new FrameLayout(this);
		// The layout resource id is reused as the container view id that the transaction adds to.
		frameLayout.setId(R.layout.fragment_list_layout);
		setContentView(frameLayout);
		
		if (savedInstanceState == null) {
			final ListsFragment listsFragment = new ListsFragment(application.getCachedApi().getAccount());
			getSupportFragmentManager().beginTransaction().add(R.layout.fragment_list_layout, listsFragment).commit();
		}
	}
}
