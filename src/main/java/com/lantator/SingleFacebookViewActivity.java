package com.lantator;

import android.os.Bundle;

import com.lantator.activity.UberSocialBaseActivity;
import com.lantator.fragments.SingleFacebookViewFragment;
import com.lantator.helper.ThemeHelper;
import com.lantator.model.facebook.FacebookNewsModel;

/**
 * Hosts SingleFacebookViewFragment for the post in EXTRA_FACEBOOK_POST where the layout has no
 * post pane.
 */
public class SingleFacebookViewActivity extends UberSocialBaseActivity
{

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.fragment_single_fragmentview);
		ThemeHelper.ActionBarStyling((UberSocialApplication)this.getApplication(),this,R.string.facebook_newsfeed, getSupportActionBar(),true);

		SingleFacebookViewFragment fragment = new SingleFacebookViewFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.single_tweet_fragment, fragment).commit();
		// The post is set before the fragment is attached; it is shown when its view is created.
		fragment.updateFacebookPost((FacebookNewsModel) getIntent().getParcelableExtra("EXTRA_FACEBOOK_POST"), null);
	}

}
