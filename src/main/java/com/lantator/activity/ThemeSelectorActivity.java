/*
 * Builds a two-page swipeable screen with a channels page at index 0 and a theme-selection page at
 * index 1, and links a title indicator to the pager. onCreate styles the action bar, looks up the
 * progress views and the indicator, then builds the pager and sets the indicator text size.
 * showTweets rebuilds the whole pager with new fragments and returns to the theme page.
 * jump_to_channel_fragment switches to the channels page by looking up its position in the
 * adapter.
 */
package com.lantator.activity;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.fragments.adapter.EditableFragmentPager;
import com.lantator.fragments.whatshotfragments.ChannelsFragment;
import com.lantator.fragments.whatshotfragments.ThemeSelectorFragment;
import com.lantator.helper.ThemeHelper;
import com.viewpagerindicator.TitlePageIndicator;

/**
 * Pager screen for choosing channels and a theme; it opens on the theme page. The title indicator
 * is styled to show page titles only, with no footer marker.
 */
public class ThemeSelectorActivity extends UberSocialBaseActivity {

    static final String TAG = "com.lantator.activity.DiscoveryActivity";

    ViewPager viewPager;
    private EditableFragmentPager pagerAdapter;
    TitlePageIndicator mIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main_discovery);

        ThemeHelper.ActionBarStyling((UberSocialApplication) getApplication(), this, R.string.title_themeselector, getSupportActionBar(), true);

        activitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
        activityText = (TextView) findViewById(R.id.progresstext);
        mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);

        // Must run after mIndicator is looked up, because setUpFragmentPager attaches the
        // indicator to the pager.
        setUpFragmentPager();

        handleColorTheming();
    }

    @Override
    protected void showTweets(boolean show) {
        // The show flag is ignored; the adapter and both fragments are replaced with new instances
        // on every call.
        setUpFragmentPager();
    }

    private void setUpFragmentPager() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new EditableFragmentPager(getSupportFragmentManager());
        // The order of addFragment calls sets the page positions: channels is 0 and the theme
        // selector is 1, which the setCurrentItem(1) call below relies on.
        pagerAdapter.addFragment(new ChannelsFragment(application));
        pagerAdapter.addFragment(new ThemeSelectorFragment(application));
        viewPager.setAdapter(pagerAdapter);
        mIndicator.setViewPager(viewPager);
        mIndicator.setFooterColor(Color.TRANSPARENT);
        mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.None);
        // Opens on the theme page at index 1 with no scroll animation, so the user never sees the
        // channels page slide past.
        viewPager.setCurrentItem(1, false);
    }

    private void handleColorTheming() {
        if (application != null) {
            Resources res = getResources();
            // Text size is set only when application is non-null; otherwise the indicator keeps
            // its default size.
            mIndicator.setTextSize(res.getDimensionPixelSize(R.dimen.viewpagerindicator_text));
        }
    }

    @Override
    protected void showSpinner(boolean show) {
        if (show) {
            activitySpinner.setIndeterminate(true);
            activitySpinner.setVisibility(View.VISIBLE);
        } else {
            activitySpinner.setVisibility(View.GONE);
        }
    }

    public void jump_to_channel_fragment() {
        // The position comes from the adapter, looked up by the class's toString value, rather
        // than from a fixed index.
        viewPager.setCurrentItem(pagerAdapter.getPositionByType(ChannelsFragment.class.toString()), false);
    }

}
