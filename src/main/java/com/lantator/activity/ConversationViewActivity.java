/*
 * Shows a single tweet in conversation mode. onCreate styles the action bar and places a
 * SingleTweetFragment, switched into conversation view, into the single_tweet_fragment container.
 * When the launching intent carries an EXTRA_TWEET parcelable, it passes that Tweet to the
 * fragment.
 */
package com.lantator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.fragments.SingleTweetFragment;
import com.lantator.helper.ThemeHelper;
import com.lantator.model.twitter.Tweet;

public class ConversationViewActivity extends UberSocialBaseActivity
{

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.fragment_single_fragmentview);
		ThemeHelper.ActionBarStyling((UberSocialApplication)this.getApplication(),this,R.string.dialog_conversation, getSupportActionBar(),true);



		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		SingleTweetFragment fragment = new SingleTweetFragment();
		// Conversation mode is set on the new fragment before the transaction attaches it.
		fragment.enableConversationViewMode();

		fragmentTransaction.replace(R.id.single_tweet_fragment, fragment);
		fragmentTransaction.commit();

		final Intent intent = getIntent();
		// Without this extra, the fragment is shown without being given any tweet.
		if (intent.hasExtra("EXTRA_TWEET"))
			fragment.updateTweet((Tweet) intent.getParcelableExtra("EXTRA_TWEET"));
	}

}
