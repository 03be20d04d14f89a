/*
 * Hosts a ViewPager of discovery pages under a title indicator. The pager holds at most one page,
 * a PremiumThemeFragment, which is added only when the selected theme is premium. onCreate binds
 * the progress views declared in the base activity, builds the pager, then sizes the indicator
 * text. showTweets rebuilds the pager from scratch.
 */
package com.lantator.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.fragments.adapter.EditableFragmentPager;
import com.lantator.fragments.whatshotfragments.PremiumThemeFragment;
import com.lantator.helper.ThemeHelper;
import com.lantator.ui.themes.UberSocialTheme;
import com.viewpagerindicator.TitlePageIndicator;

public class DiscoveryActivity extends UberSocialBaseActivity
{
	static final String TAG = "com.lantator.activity.DiscoveryActivity";
	ViewPager viewPager;
	TitlePageIndicator mIndicator;
	private EditableFragmentPager pagerAdapter;


	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.main_discovery);
		ThemeHelper.ActionBarStyling((UberSocialApplication)this.getApplication(),this,R.string.title_discovery, getSupportActionBar(),true);
		activitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);
		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		setUpFragmentPager();
		handleColorTheming();

	}

	/**
	 * Rebuilds the fragment pager.
	 */
	protected void showTweets(boolean next)
	{
		// The next flag is ignored; each call replaces the adapter, so the pages follow the theme
		// that is selected at the time of the call.
		setUpFragmentPager();
	}



	private void setUpFragmentPager()
	{
		viewPager = (ViewPager) findViewById(R.id.pager);
		// A fresh adapter is made on each call, so fragments from an earlier build are not carried
		// over.
		pagerAdapter = new EditableFragmentPager(getSupportFragmentManager());

		if(UberSocialTheme.isPremiumTheme(application.getPrefs().getSelectedTheme()))
			pagerAdapter.addFragment(new PremiumThemeFragment(application));



			viewPager.setAdapter(pagerAdapter);
			// The indicator is hidden whatever the page count.
			mIndicator.setVisibility(View.GONE);
			viewPager.setCurrentItem(1, false);
	}

	private void handleColorTheming()
	{
		// The text size is read in pixels from a dimension resource.
		if(application != null)
		{
			Resources res  = getResources();
			mIndicator.setTextSize(res.getDimensionPixelSize(R.dimen.viewpagerindicator_text));
		}

	}



	/**
	 * Display the activity indicator.
	 * @param enable Whether to enable the indicator
	 */
	protected void showSpinner(boolean enable)
	{
		if (enable) {
			// Indeterminate mode is set on each show, so the bar animates without needing a
			// progress value.
			activitySpinner.setIndeterminate(true);
			activitySpinner.setVisibility(View.VISIBLE);
		} else
			activitySpinner.setVisibility(View.GONE);
	}

}
