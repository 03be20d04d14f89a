/*
 * Lists suggested users with screen name, real name, bio, avatar and a follow toggle, acting
 * through the owning SuggestedUsersFragment. The adapter keeps followingIds, a list of ids seeded
 * in the constructor from users whose following field is non-zero, and reads it to label each
 * row's button. A touch on the button flips that state. Unfollowing updates the list and the
 * button at once and tells the fragment. Following asks the fragment and updates both only when
 * its callback's onDone runs.
 */
package com.galvibex.ui.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.dialogs.account.AccountDialogCallback;
import com.galvibex.fragments.whatshotfragments.SuggestedUsersFragment;
import com.galvibex.helper.AppPreferences;
import com.galvibex.model.twitter.User;
import com.galvibex.ui.AvatarLoader;
import com.galvibex.ui.accounts.ThemeStyle;
import com.galvibex.ui.widgets.CachedImageView;
import com.lantator.R;

import java.util.ArrayList;
import java.util.List;

public class SuggestedUsersAdapter extends ArrayAdapter<User>
{

		/**
		 * Caches a row's views; built once per inflated row and kept in the row's tag.
		 */
		private static class ViewHolder
			{
				CachedImageView	avatar;
				TextView displayNameView;
				TextView realNameView;
				TextView bioView;
        TextView	followButton;

				public ViewHolder(View v)
				{
					avatar = (CachedImageView)v.findViewById(R.id.suggesteduser_avatar_icon);
					displayNameView = (TextView)v.findViewById(R.id.suggesteduser_displayname);
					realNameView = (TextView)v.findViewById(R.id.suggesteduser_realname);
					bioView = (TextView)v.findViewById(R.id.suggesteduser_bio);
					followButton = (TextView)v.findViewById(R.id.suggesteduser_follow);
          followButton.setFocusable(false);
          followButton.setFocusableInTouchMode(true);
        }
			}

	private SuggestedUsersFragment fragment;
	/**
	 * Replaced in the constructor by 48 dip in pixels.
	 */
	private int avatarSize = 10;
	private final boolean roundAvatars;
	/**
	 * Ids of followed users; isFollowing scans it with contains.
	 */
	private ArrayList<Long> followingIds;

  int nameColor;
	int bioColor;

	public SuggestedUsersAdapter(SuggestedUsersFragment fragment, List<User> users)
	{
		// getView inflates list_item_suggesteduser itself, so the -1 resource passed here is not
		// used by it.
		super(fragment.getActivity(), -1, users);
		this.fragment = fragment;
		//get number of pixels from density independent pixel values
		avatarSize = (int)(48 * fragment.getActivity().getResources().getDisplayMetrics().density + 0.5f);
		roundAvatars = UberSocialApplication.getInstance().getAppSettings().isRoundAvatars();
		ThemeStyle settings = UberSocialApplication.getInstance().getThemeStyle();
		// The bio uses the theme's text color, while both name views use its reply text color.
		bioColor = settings.getTextColor();
		nameColor = settings.getReplyTextColor();

		// Seeds followingIds from the constructor's list only; no other code in this class
		// rebuilds it.
		rebuildFollowingIds(users);
	}

	/**
	 * collects the ids of the users that are already followed
	 */
	private void rebuildFollowingIds(final List<User> users)
	{
		followingIds = new ArrayList<Long>();
		for (User u : users)
		{
			// Any non-zero following value counts as followed.
			if (u.following != 0)
			{
				followingIds.add(u.id);
			}
		}
	}

	@Override
	public View getView(int i, View contentView, ViewGroup parent)
	{
		if (contentView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			contentView = inflater.inflate(R.layout.list_item_suggesteduser, parent, false);

		}

		// A view without a holder tag gets a new holder, stored for reuse.
		ViewHolder holder = (ViewHolder)contentView.getTag();
		if (holder == null)
		{
			holder = new ViewHolder(contentView);
			contentView.setTag(holder);
		}

    // Colors are reapplied on every bind, not only when the view is created.
    holder.displayNameView.setTextColor(nameColor);
    holder.realNameView.setTextColor(nameColor);
    holder.bioView.setTextColor(bioColor);

		final User user = getItem(i);

		holder.displayNameView.setText("@" + user.screenName);
		holder.realNameView.setText(user.name);
		holder.bioView.setText(user.description);

    // A new listener is set on each bind so it acts on this row's user. Only ACTION_UP is handled
    // and consumed; other events return false.
    holder.followButton.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        if (MotionEvent.ACTION_UP == event.getAction()) {
          // following is the state at touch time; !following is the new state shown on the button.
          final boolean following = isFollowing(user.id);
          // Unfollow changes the list and button right away, while follow changes them only inside
          // onDone.
          if (following) {
            // Long.valueOf selects remove(Object), so the id value is removed rather than an
            // index.
            followingIds.remove(Long.valueOf(user.id));
            fragment.unfollowUser(user.screenName, user.id);
            updateFollowButton((TextView) v, !following);
          } else {
            fragment.followUser(user.screenName, user.id, new AccountDialogCallback()
          {
            @Override
            public void onDone()
            {
              followingIds.add(user.id);
              updateFollowButton((TextView) v, !following);
            }
          });
          }
          return true;
        }
        return false;
      }
    });
    // The button starts from whatever followingIds says for this user.
    updateFollowButton(holder.followButton, isFollowing(user.id));

		boolean ok = AvatarLoader.loadAvatar(this, holder.avatar, AppPreferences.getExternalDataDir() + user.getAvatarHash(),
				user.getProfileImageUrl().toString(), avatarSize, roundAvatars, true, true);

		// A failed avatar load shows the default profile image.
		if (!ok)
		{
			holder.avatar.setImageResource(R.drawable.default_profile_normal);
		}

		contentView.setFocusable(false);
		contentView.setFocusableInTouchMode(false);

		return contentView;
	}

	public boolean isFollowing(long id)
	{
		// The id is boxed to Long and matched with equals.
		return followingIds.contains(id);
	}


	private void updateFollowButton(TextView button, final boolean following)
	{
		// Followed users get a red unfollow button, others a green follow button.
		button.setBackgroundResource(following ? R.drawable.button_red : R.drawable.button_green);
    button.setText(following ? R.string.unfollow : R.string.follow);
	}

}
