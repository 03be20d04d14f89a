/*
 * Fragment that shows the placeholder layout with its background set to the application theme's
 * background color. Its showContent and updateContent hooks do nothing.
 */
package com.lantator.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.fragments.base.BaseUberSocialFragment;

/**
 * Placeholder page showing the placeholder layout in the theme's background
 * color
 * 
 */
public class PlaceHolderFragment extends BaseUberSocialFragment {

	UberSocialApplication application;
	View mainView;

	public PlaceHolderFragment() {

		// The instance is not kept across activity recreation, so a new fragment is built each
		// time.
		setRetainInstance(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		application = (UberSocialApplication) getActivity().getApplication();

	}

	@Override
	protected void showContent() {
		// DO NOTHING

	}

	@Override
	public void updateContent() {
		// DO NOTHING

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.fragment_placeholder, container,
				false);
		return mainView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The application is fetched here as well, because onViewCreated runs before
		// onActivityCreated and the field would otherwise still be null.
		application = (UberSocialApplication) getActivity().getApplication();
		if (application != null) {
			mainView.setBackgroundColor(application.getUberSocialTheme()
					.getBackgroundColor());

		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the destroyed view; onCreateView assigns a fresh one if the view is created
		// again.
		mainView = null;

	}

}
