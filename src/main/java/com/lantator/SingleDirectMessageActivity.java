package com.lantator;

import android.content.Intent;
import android.os.Bundle;

import com.lantator.activity.UberSocialBaseActivity;
import com.lantator.fragments.SingleDirectMessageFragment;
import com.lantator.helper.ThemeHelper;
import com.lantator.model.twitter.DirectMessage;

/**
 * Hosts SingleDirectMessageFragment where the layout has no message pane: the thread of
 * EXTRA_MESSAGE, else the one with EXTRA_ACTION_SCREENNAME (closed after sending when
 * EXTRA_CLOSE_AFTER_SEND_FLAG is set).
 */
public class SingleDirectMessageActivity extends UberSocialBaseActivity
{

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.fragment_single_fragmentview);
		ThemeHelper.ActionBarStyling((UberSocialApplication)this.getApplication(),this,R.string.activity_title_dm, getSupportActionBar(),true);

		final Intent intent = getIntent();
		SingleDirectMessageFragment fragment;
		if (intent.hasExtra("EXTRA_MESSAGE"))
			fragment = new SingleDirectMessageFragment((DirectMessage) intent.getParcelableExtra("EXTRA_MESSAGE"));
		else
			fragment = new SingleDirectMessageFragment(intent.getStringExtra("EXTRA_ACTION_SCREENNAME"));
		fragment.setCloseAfterSendFlag(intent.getBooleanExtra("EXTRA_CLOSE_AFTER_SEND_FLAG", false));
		getSupportFragmentManager().beginTransaction().replace(R.id.single_tweet_fragment, fragment).commit();
	}

}
