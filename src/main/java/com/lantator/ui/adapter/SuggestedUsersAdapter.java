/*
 * Lists suggested users with an avatar, screen name, real name, bio and a follow toggle, and
 * tracks the ids of followed users in checkedItems. The constructor seeds those ids from users
 * whose following field is nonzero. Each row's button then shows Unfollow on red or Follow on
 * green to match. Releasing a touch on the button either unfollows at once through the fragment or
 * asks the fragment to follow, and adds the id only when that request reports success. Rows keep
 * their child views in a holder stored in the view's tag.
 */
package com.lantator.ui.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dialog.AccountDialog;
import com.lantator.fragments.whatshotfragments.SuggestedUsersFragment;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.User;
import com.lantator.ui.ImageCache;
import com.lantator.ui.widgets.CachedImageView;

import java.util.ArrayList;
import java.util.List;

public class SuggestedUsersAdapter extends ArrayAdapter<User> {

    private ArrayList<Long> checkedItems;
    private SuggestedUsersFragment fragment;
    private int avatar_image_size = 10;
    private final boolean use_high_res_avatars;

    public SuggestedUsersAdapter(SuggestedUsersFragment onefragment, List<User> objects) {
        // The -1 layout id is never inflated by ArrayAdapter, because getView is overridden and
        // inflates its own layout.
        super(onefragment.getActivity(), -1, objects);
        this.fragment = onefragment;
        // 48dp rounded to pixels, e.g. density 3.0 gives 144.5, cast to 144.
        avatar_image_size = (int) (48 * onefragment.getActivity().getResources().getDisplayMetrics().density +
                0.5f);
        use_high_res_avatars = (UberSocialApplication
                .getApp()).getPrefs().useHighResAvatars();
        fillCheckedItems(objects);
    }

    private void fillCheckedItems(List<User> objects) {


        // Only the list given at construction is scanned, so the followed set reflects those
        // users' following values at that moment.
        checkedItems=new ArrayList<Long>();
        for (User u : objects) {
            if(u.following!=0)
            checkedItems.add(u.id);
        }

    }

    public ArrayList<Long> getCheckedItems() {
        return checkedItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UberItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_suggesteduser, parent, false);
        }
        // A freshly inflated view has no tag yet, so a holder is built once per view and reused on
        // later binds.
        holder = (UberItemHolder) convertView.getTag();
        if (holder == null) {
            holder = new UberItemHolder(convertView);
            convertView.setTag(holder);
        }
        final User user = getItem(position);

        holder.displayname.setText(user.screenName);
        holder.realname.setText(user.name);
        holder.bio.setText(user.description);
        // A new listener is set on every bind so a recycled button captures the user now in its
        // row. Only ACTION_UP acts, and only then is the event reported as consumed.
        holder.followButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result=false;
                if(MotionEvent.ACTION_UP==motionEvent.getAction()){
                    result=true;
                    final View v = view;
                        // checked is read before any change, so passing !checked to
                        // restoreButtonState flips the button to the new state.
                        final boolean checked = isChecked(user.id);
                        if (checked) {
                            // Explicit boxing selects remove(Object), which deletes the id by
                            // value rather than treating it as an index.
                            checkedItems.remove(Long.valueOf(user.id));
                            // An unfollow updates the set and the button at once, without waiting
                            // for the fragment's result.
                            fragment.unfollow(user.screenName, user.id);
                            restoreButtonState((TextView) v, !checked);

                        } else {
                            fragment.follow(user.screenName, user.id, new AccountDialog.AccountDialogCallbackListener() {
                                @Override
                                public void onSuccess() {
                                    // The id is added and the button flipped only on success; on
                                    // cancel the set and the button stay unchanged.
                                    checkedItems.add(user.id);
                                    restoreButtonState((TextView) v, !checked);

                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                        }



                }
                return result;
            }
        });
        // The button state is refreshed on each bind, because a recycled row may still show the
        // previous user's state.
        restoreButtonState(holder.followButton,this.isChecked(user.id));
        if (!ImageCache.getImage(this, holder.avatarView, UberSocialPreferences.getImageCachePath() + user.getAvatarHash(),
                user.getProfileImageUrl().toString(), avatar_image_size, use_high_res_avatars, true, true)) {
            holder.avatarView.setImageResource(R.drawable.default_profile_normal);
        }

        convertView.setFocusable(false);
        convertView.setFocusableInTouchMode(false);

        return convertView;
    }

    public boolean isChecked(long id){
        // The long is boxed and compared by equals, with a linear scan of the list.
        return checkedItems.contains(id);
    }

    private void restoreButtonState(TextView textView, boolean checked){


        textView.setBackgroundResource(checked ? R.drawable.button_red : R.drawable.button_green);
        textView.setText(checked ? R.string.unfollow : R.string.follow);
    }
    /**
     * Holds a row's child views so each bind skips the findViewById lookups.
     */
    private static class UberItemHolder {

        CachedImageView avatarView;
        TextView displayname,realname,bio;
        TextView followButton;
        public UberItemHolder(View v) {

            avatarView = (CachedImageView) v.findViewById(R.id.suggesteduser_avatar_icon);
            displayname = (TextView) v.findViewById(R.id.suggesteduser_displayname);
            realname = (TextView) v.findViewById(R.id.suggesteduser_realname);
            bio = (TextView) v.findViewById(R.id.suggesteduser_bio);
            followButton = (TextView) v.findViewById(R.id.suggesteduser_follow);
            followButton.setFocusable(false);
            followButton.setFocusableInTouchMode(true);

        }

    }
}
