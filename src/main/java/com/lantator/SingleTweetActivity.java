package com.lantator;

import android.os.Bundle;

import com.lantator.activity.UberSocialBaseActivity;
import com.lantator.fragments.SingleTweetFragment;
import com.lantator.helper.ThemeHelper;

/**
 * Hosts SingleTweetFragment where the layout has no tweet pane. The extras EXTRA_STATUS_ID,
 * EXTRA_TWEET and EXTRA_HIDE_DETAILS are handed to the fragment as its arguments.
 */
public class SingleTweetActivity extends UberSocialBaseActivity
{

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.fragment_single_fragmentview);
		ThemeHelper.ActionBarStyling((UberSocialApplication)this.getApplication(),this,R.string.app_name, getSupportActionBar(),true);

		SingleTweetFragment fragment = new SingleTweetFragment();
		fragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().replace(R.id.single_tweet_fragment, fragment).commit();
	}

}
