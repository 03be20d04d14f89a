/*
 * Binds a list of users to rows showing an avatar, the screen name prefixed with "@" and the
 * display name, all styled with the app theme's text color and font size. The constructor keeps
 * the caller's list by reference, so add and remove change that same list and then notify
 * observers so the list view redraws. getView reuses or inflates a row, fills its text and loads
 * the avatar. It loads through the injected ImageFetcher when one was set with setmImageFetcher;
 * otherwise it loads through ImageCache and falls back to a default picture.
 */
package com.lantator.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.User;
import com.lantator.net.image.ImageFetcher;
import com.lantator.ui.ImageCache;
import com.lantator.ui.themes.UberSocialTheme;
import com.lantator.ui.widgets.ThumbView;

import java.util.List;

public class SimpleUserAdapter extends BaseAdapter {

    private Context context;
    private List<User> items;
    private UberSocialTheme theme;
    /**
     * Starts at 10 but the constructor always overwrites it with the pixel size of a dimension
     * resource.
     */
    protected int mAvatarImageSize = 10;
    /**
     * Optional; while null, getView loads avatars through ImageCache instead.
     */
    protected ImageFetcher mImageFetcher;

    public SimpleUserAdapter(Context context, List<User> items) {
        this.context = context;
        this.items = items;
        this.theme = UberSocialApplication.getApp().getUberSocialTheme();
        Resources resources = context.getResources();
        mAvatarImageSize = resources.getDimensionPixelSize(R.dimen.innercircle_manage_avatar_size);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; a new one is inflated with the parent for layout params
        // but not attached, since the list view attaches it.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_simple_user_view, parent, false);
        }
        // position must lie in [0, getCount()), or get throws.
        final User item = items.get(position);
        ThumbView icon;
        TextView screenNameText, nameText;
        icon = (ThumbView) convertView.findViewById(R.id.icon);
        screenNameText = (TextView) convertView.findViewById(R.id.text_name1);
        nameText = (TextView) convertView.findViewById(R.id.text_name2);
        //Set text colors
        screenNameText.setTextColor(theme.getGlobalTextColor());
        nameText.setTextColor(theme.getGlobalTextColor());
        screenNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.fontSize);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.fontSize);
        screenNameText.setText("@" + item.screenName);
        nameText.setText(item.name);
				
		/*
		 * Set avatars
		 */
        try {
            // If this throws, for example on a null URL, the catch below logs it. The row still
            // shows its text, and the icon shows the default avatar.
            String cacheUrlStr = item.getProfileImageUrl().toString();
            String path = UberSocialPreferences.getImageCachePath() + item.getAvatarHash();
            // 48dp converted to pixels with rounding, e.g. density 2.0 gives 48*2+0.5 = 96.5, cast
            // to 96; density 1.5 gives 72.5, cast to 72.
            int imageSize = (int) (48 * context.getResources().getDisplayMetrics().density + 0.5f);
            boolean highQuality = UberSocialApplication.getApp().getPrefs().useHighResAvatars();
            if (mImageFetcher != null) {
                mImageFetcher.loadImage(cacheUrlStr, icon);
            } else {
                // When getImage returns false the row shows the default avatar at once.
                if (!ImageCache.getImage(this, icon, path, cacheUrlStr, imageSize, highQuality, true, true))
                    icon.setImageResource(R.drawable.default_profile_normal);
            }
        } catch (Exception e) {
            e.printStackTrace();
            icon.setImageResource(R.drawable.default_profile_normal);
        }

        return convertView;
    }

    /**
     * Matches by user id rather than equals and stops at the first hit; a null argument returns
     * false without scanning.
     */
    public boolean isContain(User temp) {
        boolean isContained = false;
        if (temp != null) {
            for (User user : this.items) {
                if (user.getId() == temp.getId()) {
                    isContained = true;
                    break;
                }
            }
        }
        return isContained;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The user's id doubles as the row id, so rows stay tied to users even after the list
        // changes order.
        return items.get(position).getId();
    }


    public void add(User item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Uses List.remove(Object), so it removes only the first element equal to item; observers are
     * notified even when nothing was removed.
     */
    public void remove(Object item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    public void setmImageFetcher(ImageFetcher mImageFetcher) {
        this.mImageFetcher = mImageFetcher;
    }
}
