/*
 * Shows the available themes through ThemeAdapter in a black list whose footer row opens an
 * external theme page in a browser. onCreate() must run before onViewCreated(): it fills in
 * application when the no-argument constructor was used and builds the footer view that
 * onViewCreated() adds.
 */
package com.lantator.fragments.whatshotfragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.ui.adapter.ThemeAdapter;
import com.lantator.ui.themes.UberSocialTheme;

public class ThemeSelectorFragment extends WhatsHotBaseFragment {
    private UberSocialApplication application;
    private View moreThemeBarView;

    public ThemeSelectorFragment() {
    }
    public ThemeSelectorFragment(final UberSocialApplication application) {
        this.application = application;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android recreates fragments through the no-argument constructor, which leaves
		// application null until this point.
		if (application == null) {
			application = (UberSocialApplication) getActivity().getApplication();
		}
		setCaption("TEST");
        // Inflated with no parent, so the footer gets no layout params from a container.
        moreThemeBarView = LayoutInflater.from(this.getActivity()).inflate(R.layout.partial_more_themes, null);
        moreThemeBarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://themes.example/factory"));
				// NEW_TASK starts the browser in its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// EXTRA_APPLICATION_ID tells the browser which app opened the page, so it can
				// reuse that app's window.
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, ThemeSelectorFragment.this.getActivity().getPackageName());
				ThemeSelectorFragment.this.startActivity(intent);
			}
		});
	}

    @Override
    public void onViewCreated(View v, Bundle savedInstanreState) {
        super.onViewCreated(v, savedInstanreState);

        getListView().setBackgroundColor(Color.BLACK);
        getListView().setCacheColorHint(Color.BLACK);
        // The footer is added before setListAdapter, because older Android versions reject
        // addFooterView after an adapter is set.
        getListView().addFooterView(moreThemeBarView);
        // Needs application, which is set by the one-argument constructor or in onCreate, and the default
        // account's user id.
        setListAdapter(new ThemeAdapter(getActivity(), application.getCachedApi().getDefaultAccount().getUser_id(), application));
    }

    @Override
    protected void showContent() {
        
    }

    @Override
    public void updateContent() {
        
    }

	@Override
	public String getCaption() {
		return (this.getActivity() == null) ? "" : this.getText(R.string.fragment_title_themes).toString();
	}

    private void handleColorTheming() {
        UberSocialTheme theme = application.getUberSocialTheme();
        getListView().setBackgroundColor(theme.getBackgroundColor());

    }
    
}
