/*
 * Shows a profile user's details: counts, bio, location, website, time zone, start date and mute
 * status. newInstance and onCreate pass the User through the arguments, onAttach requires the host
 * activity to implement PagerInteractionListener, and onViewCreated binds the TextViews, applies
 * the font and fills them through populateViews. setUser swaps the user later and refills the
 * views unless the fragment is detached. A missing or empty bio, location, website, time zone or
 * start date shows as a dash.
 */
package com.galvibex.fragments.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvibex.model.twitter.User;
import com.lantator.R;

import java.text.DateFormat;
import java.util.Date;

public class ProfileAboutFragment extends UserInfoFragment
{

    TextView    bioLabel;
    TextView    bio;
    TextView    locationLabel;
    TextView    location;
    TextView    websiteLabel;
    TextView    website;
    TextView    followers;
    TextView    followersLabel;
    TextView    following;
    TextView    tweets;
    TextView    followingLabel;
    TextView    tweetsLabel;
    TextView    muted;
    TextView    timezoneLabel;
    TextView    timezone;
    TextView    tweetingSinceLabel;
    TextView    tweetingSince;
    TextView    languageLabel;
    TextView    language;

    /**
     * Set from the host activity in onAttach.
     */
    private	PagerInteractionListener pagerListener = null;
    public static interface PagerInteractionListener { }

    public static ProfileAboutFragment newInstance(User user)
    {
        ProfileAboutFragment fragment = new ProfileAboutFragment();

        Bundle args = new Bundle();
        args.putParcelable("user", user);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflated without a parent; the fragment framework attaches the returned view to the
        // container.
        ScrollView view = (ScrollView) inflater.inflate( R.layout.fragment_profile_about,null);
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        user = getArguments().getParcelable("user");
    }


    @Override
    public void onAttach(Activity activity)
	{
		super.onAttach(activity);

        try
        {
            pagerListener = (PagerInteractionListener) activity;
        }
        catch (ClassCastException e)
		{
            // Attaching to an activity that lacks PagerInteractionListener fails at once, with the
            // activity named in the message.
            throw new ClassCastException(activity.toString() + " must implement PagerInteractionListener");
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        bioLabel = (TextView) view.findViewById(R.id.user_bio_label);
        bio = (TextView) view.findViewById(R.id.user_bio);

        locationLabel = (TextView) view.findViewById(R.id.user_location_label);
        location = (TextView) view.findViewById(R.id.user_location);

        websiteLabel = (TextView) view.findViewById(R.id.user_website_label);
        website = (TextView) view.findViewById(R.id.user_website);
        
        tweetingSinceLabel = (TextView) view.findViewById(R.id.user_tweetingsince_label);
        tweetingSince = (TextView) view.findViewById(R.id.user_tweetingsince);
        
        timezoneLabel = (TextView) view.findViewById(R.id.user_timezone_label);
        timezone = (TextView) view.findViewById(R.id.user_timezone);
        
        languageLabel = (TextView) view.findViewById(R.id.user_language_label);
        language = (TextView) view.findViewById(R.id.user_language);
        
        followersLabel = (TextView) view.findViewById(R.id.user_followers_label);
        // The colon is added to the label text from the layout, and each onCreateView inflates
        // fresh views, so it appears once per view.
        followersLabel.setText( followersLabel.getText() + ":");
        
        followingLabel = (TextView) view.findViewById(R.id.user_following_label);
        followingLabel.setText( followingLabel.getText() + ":");
        
        tweetsLabel = (TextView) view.findViewById(R.id.user_tweets_label);
        tweetsLabel.setText( tweetsLabel.getText() + ":");
        
        following = (TextView) view.findViewById(R.id.user_following);
        followers = (TextView) view.findViewById(R.id.user_followers);
        tweets = (TextView) view.findViewById(R.id.user_tweets);
        
        muted = (TextView)view.findViewById(R.id.user_muted);
        
        ViewUtils.applyFont(bioLabel, bio, locationLabel, location, websiteLabel,website, followers,followersLabel,following,followingLabel,tweets,tweetsLabel,
                tweetingSinceLabel, tweetingSince, timezoneLabel, timezone, languageLabel, language);

        // Filling runs only after every field is bound, since populateViews writes to all of them.
        populateViews();
    }


    private void populateViews()
    {
    	Activity activity = getActivity();
    	
		// Without an activity or a user nothing is written, and the layout's own text stays.
		if(activity == null || user == null)
			return;
		
        tweets.setText(String.valueOf(user.statuses_count));
        followers.setText(String.valueOf(user.followers_count));
        following.setText(String.valueOf(user.friends_count));

        bio.setText(user.description != null && user.description.length() > 0 ? user.description : "-");

        location.setText(user.location != null && user.location.length() > 0 ? user.location : "-");

        // Only a website string longer than five characters counts; for example "a.com" has five
        // and shows a dash.
        if (user.getWebsite() != null && user.getWebsite().toString().length() > 5)
        {
            website.setVisibility(View.VISIBLE);
            website.setText(user.getWebsite().toString());
            website.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // Opens the address in another app as a new task, tagging the intent with this
                    // app's package name as the browser application id.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(user.getWebsite().toString()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());                    
                    startActivity(intent);                                        
                }
            });
        }
        else
        {
            website.setText("-");
            // Clearing the listener stops an earlier user's website click from staying active
            // after setUser.
            website.setOnClickListener(null);
        }

        timezoneLabel.setVisibility(View.VISIBLE);
        
        // The literal text "null", in any letter case, counts as no time zone.
        if (user.timezone != null && user.timezone.length() > 0 && !user.timezone.equalsIgnoreCase("null"))
        {
            timezone.setText(user.timezone);
        }
        else  
        {
            timezone.setText("-");
        }
        
        if (user.since != null)
        {
            // Uses the device's date format setting for the start date.
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
			tweetingSince.setText(dateFormat.format(user.since));
        
        }
        else 
        {
        	tweetingSince.setText("-");
        }
        
      if ( MuteManager.isMuted(user.screenName,  MuteManager.getCurrentAccount().getAccountId()) )
      {
  		// Seconds left on the mute: the end time in milliseconds minus now, divided by 1000.
  		long secondsRemaining = (MuteManager.getMuteEndTime(user.screenName,  MuteManager.getCurrentAccount().getAccountId()) - System.currentTimeMillis())/1000L;
  		
  		if ( secondsRemaining > 26297430L ) // more than about ten months counts as forever
  		{
  			muted.setText(R.string.profile_user_muted_forever);	
  		}
  		else
  		{
  			// Shorter mutes show their end as a long date and time in the default locale.
  			muted.setText(activity.getText(R.string.muted_until) + " " +
  					DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG).format(new Date(MuteManager.getMuteEndTime(user.screenName,  MuteManager.getCurrentAccount().getAccountId()))) );
  		}
  		
  		muted.setTextColor(Color.RED);
  		muted.setVisibility(View.VISIBLE);
  		
      }
      else
      {
    	  muted.setText("");
    	  // GONE removes the muted line from the layout for users who are not muted.
    	  muted.setVisibility(View.GONE);
      }
        
        
    }


    public void setUser(User user)
    {
        this.user = user; 
        // The views are refilled only while the fragment is attached; otherwise the new user is
        // kept for the next populateViews call from onViewCreated.
        if(!isDetached())
            populateViews();
        
    }
}
