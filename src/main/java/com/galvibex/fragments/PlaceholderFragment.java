/*
 * Shows a placeholder layout tinted with the application theme's background color. The inflated
 * root is kept in a field, colored in onViewCreated and released in onDestroyView.
 */
package com.galvibex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvibex.UberSocialApplication;
import com.lantator.R;

public class PlaceholderFragment extends Fragment {

	UberSocialApplication app;

	View rootView;

	public PlaceholderFragment() {
		setRetainInstance(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		app = (UberSocialApplication) getActivity().getApplication();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_placeholder, container,
				false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The application is fetched again here because onViewCreated runs before
		// onActivityCreated, so the field is not yet set on first use.
		app = (UberSocialApplication) getActivity()
				.getApplication();

		if (app != null) {
			rootView.setBackgroundColor(app.getThemeManager().getBackgroundColor());
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the root reference so the fragment holds no destroyed view hierarchy until the
		// next onCreateView.
		rootView = null;
	}

}
