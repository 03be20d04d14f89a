/*
 * Shows the "About" page of a user profile: bio, location, website, time zone, muted status and
 * the following, followers and tweets counts. newInstance puts the User in the arguments and
 * onCreate reads it back. onViewCreated then binds the views, applies theme colours, sets the
 * counts and calls fillUserInfo. onAttach requires the host activity to implement
 * PagerInteractionListener, so that tapping a count switches the profile pager to the matching
 * tab. updateUser replaces the user and fills the text fields again.
 */
package com.lantator.fragments.twitterprofile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.fragments.adapter.ProfileFragmentsAdapter;
import com.lantator.model.twitter.User;
import com.lantator.ui.drawable.RoundedCornerRectDrawable;

import java.text.DateFormat;
import java.util.Date;

/**
 * About profile fragment
 */
public class AboutFragment extends ProfileBaseFragment {
    TextView userBioLabel;
    TextView userBioTextView;
    TextView userLocationLabel;
    TextView userLocationTextView;
    TextView userWebSiteLabel;
    TextView userWebSiteTextView;
    TextView userTweetingSinceTextView;
    TextView userTweetingSinceLabel;
    TextView userTimezoneLabel;
    TextView userTimezoneTextView;
    TextView userLanguageLabel;
    TextView userLanguageTextView;
    LinearLayout profileFacts;
    TextView mutedTextView;
    /**
     * Set in onAttach. The count click handlers call it without a null check.
     */
    private PagerInteractionListener mPagerListener = null;

    /**
     * Create an instance of this fragment.
     *
     * @return new fragment
     */
    public static AboutFragment newInstance(User user) {
        AboutFragment af = new AboutFragment();
        Bundle args = new Bundle();
        // This key must match the one read in onCreate.
        args.putParcelable("user", user);
        af.setArguments(args);
        return af;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no container layout parameters apply. The layout root must
        // be a ScrollView or the cast fails.
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.fragment_profile_about, null);
        layout.setBackgroundColor(Color.TRANSPARENT);
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigns the inherited user field that fillUserInfo and setCountNumbers read.
        user = getArguments().getParcelable("user");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message that names the activity.
            mPagerListener = (PagerInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PagerInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userBioLabel = (TextView) view.findViewById(R.id.user_bio_label);
        userBioTextView = (TextView) view.findViewById(R.id.user_bio);
        userLocationLabel = (TextView) view.findViewById(R.id.user_location_label);
        userLocationTextView = (TextView) view.findViewById(R.id.user_location);
        userWebSiteLabel = (TextView) view.findViewById(R.id.user_website_label);
        userWebSiteTextView = (TextView) view.findViewById(R.id.user_website);
        userTweetingSinceLabel = (TextView) view.findViewById(R.id.user_tweetingsince_label);
        userTweetingSinceTextView = (TextView) view.findViewById(R.id.user_tweetingsince);
        userTimezoneLabel = (TextView) view.findViewById(R.id.user_timezone_label);
        userTimezoneTextView = (TextView) view.findViewById(R.id.user_timezone);
        userLanguageLabel = (TextView) view.findViewById(R.id.user_language_label);
        userLanguageTextView = (TextView) view.findViewById(R.id.user_language);
        profileFacts = (LinearLayout) view.findViewById(R.id.profilefacts_container);
        // Rounded background whose corner radius comes from a dimension resource and whose two
        // colours come from the inherited theme.
        profileFacts.setBackgroundDrawable(new RoundedCornerRectDrawable(getResources().getDimensionPixelSize(R.dimen.viewpagerindicator_corner_radius),
                theme.getTweetPlainTextColor(), theme.getBackgroundColor()
        ));
        ((TextView) view.findViewById(R.id.profile_fact_item_following)).setTextColor(theme.getGlobalTextColor());
        ((TextView) view.findViewById(R.id.profile_fact_item_followers)).setTextColor(theme.getGlobalTextColor());
        ((TextView) view.findViewById(R.id.profile_fact_item_tweets)).setTextColor(theme.getGlobalTextColor());
        ((TextView) view.findViewById(R.id.profile_fact_itemsmall_following)).setTextColor(theme.getGlobalTextColor());
        ((TextView) view.findViewById(R.id.profile_fact_itemsmall_followers)).setTextColor(theme.getGlobalTextColor());
        ((TextView) view.findViewById(R.id.profile_fact_itemsmall_tweets)).setTextColor(theme.getGlobalTextColor());
        // The counts are set only here. updateUser does not refresh them, so they keep the values
        // of the user held when the view was created.
        setCountNumbers(view);
        mutedTextView = (TextView) view.findViewById(R.id.user_muted);
        // Each count item, when tapped, moves the pager to its tab with smooth scrolling.
        view.findViewById(R.id.profile_fact_item_following)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mPagerListener.setCurrentItem(ProfileFragmentsAdapter.ITEM_FOLLOWING, true);
                    }
                });
        view.findViewById(R.id.profile_fact_item_followers)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mPagerListener.setCurrentItem(ProfileFragmentsAdapter.ITEM_FOLLOWERS, true);
                    }
                });
        view.findViewById(R.id.profile_fact_item_tweets)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mPagerListener.setCurrentItem(ProfileFragmentsAdapter.ITEM_TWEETS, true);
                    }
                });
        // Only the bio, location and website views get the theme text colour here. The time zone,
        // language and tweeting-since views keep their layout colours.
        theme.applyTextColor(
                userBioLabel,
                userBioTextView,
                userLocationLabel,
                userLocationTextView,
                userWebSiteLabel,
                userWebSiteTextView
        );
        fillUserInfo();
    }

    /**
     * Fill out user infomrations
     */
    private void fillUserInfo() {
        Activity parent = getActivity();
        // Does nothing when there is no activity or no user.
        if (parent != null && user != null) {
            userBioTextView.setText(user.description);
            userLocationTextView.setText(user.location);

            // The website appears only when its string is longer than five characters; otherwise
            // the view is removed from layout.
            if (user.getWebsite() != null && user.getWebsite().toString().length() > 5) {
                userWebSiteTextView.setVisibility(View.VISIBLE);
                userWebSiteTextView.setText(user.getWebsite().toString());
                userWebSiteTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The URI is read from user when the click happens, so after updateUser it
                        // opens the current user's site.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(user.getWebsite().toString()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID,
                                getActivity().getPackageName());
                        startActivity(intent);
                    }
                });
            } else {
                userWebSiteTextView.setVisibility(View.GONE);
            }
            userTimezoneTextView.setText(user.timezone);
            // Remaining mute time is (timeout minus now) / 1000 seconds; a timeout 90,000 ms ahead
            // gives 90. A value above the threshold shows the "forever" text; otherwise the
            // timeout is shown as a long date and time in the default locale.
            if (twApiPlus.isMutedU(user.screenName)) {
                final long mutedTimeout = twApiPlus.mutedUserTimeout(user.screenName);
                final long diffSec = (mutedTimeout - System.currentTimeMillis()) / 1000;
                if (diffSec > 26297430L) { // about ten months
                    mutedTextView.setText(R.string.profile_user_muted_forever);
                } else {
                    mutedTextView.setText(parent.getText(R.string.muted_until) + " " + DateFormat.getDateTimeInstance(DateFormat.LONG,
                            DateFormat.LONG).
                            format(
                                    new Date(twApiPlus.mutedUserTimeout(user.screenName))
                            ));
                }
                mutedTextView.setTextColor(Color.RED);
                mutedTextView.setVisibility(View.VISIBLE);
            } else {
                // Clears and hides the label for a user who is not muted, so a refill after
                // updateUser leaves no stale text.
                mutedTextView.setText("");
                mutedTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set followers, tweets, following count numbers
     *
     * @param view Container view used for lookup tview views
     */
    private void setCountNumbers(View view) {
        // The counts become plain decimal strings through string concatenation.
        if (user != null) {
            ((TextView) view.findViewById(R.id.profile_fact_item_following)).setText("" + user.friends_count);
            ((TextView) view.findViewById(R.id.profile_fact_item_followers)).setText("" + user.followers_count);
            ((TextView) view.findViewById(R.id.profile_fact_item_tweets)).setText("" + user.statuses_count);
        }
    }

    @Override
    public String getCaption() {
        // Returns an empty caption while detached from an activity.
        return getActivity() == null ? "" : getText(R.string.menu_profile).toString();
    }

    /**
     * Update user
     *
     * @param user user profile
     */
    public void updateUser(User user) {
        this.user = user;
        // Refills only while the fragment is not detached. fillUserInfo also checks for an
        // activity and a user.
        if (!isDetached()) fillUserInfo();
    }

    /**
     * Controlls navigation betware sub-fragments on profile
     */
    public interface PagerInteractionListener {
        /**
         * Set current item in profile view
         *
         * @param item         position of target fragment view
         * @param smoothScroll enable smooth scrolling
         */
        public void setCurrentItem(int item, boolean smoothScroll);
    }

}
