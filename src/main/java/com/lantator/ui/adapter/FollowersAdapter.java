/*
 * Base for user lists such as followers: each User becomes a row with avatar, name, screen name
 * and a text block holding the description, follower and following counts and website. setUsers
 * and addThreadedList post their list change to the activity's UI thread, so background loaders
 * may call them. Subclasses supply onUserSelected, and the canLoadMore flag is only stored here
 * for callers to read and set.
 */
package com.lantator.ui.adapter;

import android.app.Activity;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.User;
import com.lantator.ui.ImageCache;
import com.lantator.ui.themes.UberSocialTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public abstract class FollowersAdapter extends BaseAdapter{

    private static final String TAG = FollowersAdapter.class.getName();
    protected List<User> users = new ArrayList<User>();
    protected UberSocialTheme theme;
    /**
     * Overwritten by the preference in the constructor and applied to the text view only when a
     * row is inflated.
     */
    protected int fontSize = 12;
    protected Activity ctx;

    protected String slug;
    protected Linkify.TransformFilter transformFilter;

    /**
     * Avatar size in pixels, set to 48dp in the constructor; e.g. at density 3.0 this is 144.5,
     * cast to 144 px.
     */
    private int avatar_image_size = 10;
    private final boolean use_high_res_avatars;
    private boolean canLoadMore;

    public FollowersAdapter(Activity ctx, String username){
        UberSocialApplication app = UberSocialApplication.getApp();

        theme = app.getUberSocialTheme();

        UberSocialPreferences prefs = app.getPrefs();
        fontSize = prefs.getFontSize();

        // 48dp avatars
        avatar_image_size = (int)(48 * ctx.getResources().getDisplayMetrics().density + 0.5f);
        use_high_res_avatars = prefs.useHighResAvatars();

        this.ctx = ctx;
        slug = username;

        // drops the leading marker character of the match
        transformFilter = new Linkify.TransformFilter() {
            // E.g. " #tag" trims to "#tag" and comes back as "tag".
            public String transformUrl(Matcher match, String url) {
                return url.trim().substring(1);
            }
        };
    }

    public void addThreadedList(final List newusers) {
        // The list change and notifyDataSetChanged both run on the UI thread, so the list is not
        // altered from another thread while the list view reads it.
        ctx.runOnUiThread(new Runnable(){
            public void run(){
                  users.addAll(newusers);
                  notifyDataSetChanged();
            }
        });
    }

    /**
     * Clear and add run in one UI-thread step, so the list view sees a single replacement.
     */
    public void setUsers(final List newusers) {
        ctx.runOnUiThread(new Runnable(){
            public void run(){
                  users.clear();
                  users.addAll(newusers);
                  notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the users' ids.
        return users.get(position).id;
    }

    /**
     * Holds the row's looked-up views in the row's tag, so rebinding skips findViewById.
     */
    private static class ViewHolder{
        TextView text;
        ImageView icon;
        TextView sender;
        TextView source;
        TextView following;
        TextView date;
        Button followButton;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        User user = (User) this.getItem(position);

        ViewHolder holder;

        // A recycled view without R.id.text came from another layout and has no holder, so a fresh
        // row is inflated instead.
        if(convertView == null || convertView.findViewById(R.id.text) == null){
            convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_user, null);
            holder = new ViewHolder();
            holder.text = (TextView)convertView.findViewById(R.id.text);

            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.sender = (TextView)convertView.findViewById(R.id.sender);
            holder.date = (TextView)convertView.findViewById(R.id.date);
            holder.source = (TextView)convertView.findViewById(R.id.source);
            holder.following = (TextView) convertView.findViewById(R.id.user_following);

            holder.sender.setTextColor(theme.getTweetNameColor());
            holder.date.setTextColor(theme.getTweetNameColor());
            holder.source.setTextColor(theme.getSmallTextColor());
            holder.following.setTextColor(theme.getGlobalTextColor());

            holder.text.setTextColor(theme.getGlobalTextColor());
            holder.text.setLinkTextColor(theme.getLinkColor());

            convertView.setTag(holder);
        }else
            holder = (ViewHolder) convertView.getTag();

        // A null user leaves the row with whatever content it had before.
        if (user != null){
            holder.icon.setTag(user.screenName);
            // E.g. the description, a blank line, "Followers: 10 / Following: 5" with localized
            // labels, a line break and the website.
            holder.text.setText(user.getDescription() + "\n\n" + ctx.getString(R.string.followers) + ": " + String.valueOf(user.followers_count) + " / " + ctx.getString(R.string.following) + ": " + String.valueOf(user.friends_count) + "\n" + user.website.toString());
            holder.sender.setText(user.name);
            holder.date.setText(user.screenName);
            try {
                String url = user.getProfileImageUrl().toString();
                // The cache file name is the cache path plus the avatar hash, so each avatar maps
                // to one file.
                String fileName = UberSocialPreferences.getImageCachePath() + user.getAvatarHash();
                // getImage reports whether an image was set; if not, the icon is cleared so a
                // recycled row does not keep another user's avatar.
                boolean hasImage = ImageCache.getImage(this, holder.icon, fileName, url, avatar_image_size, use_high_res_avatars, true, true);

                if(!hasImage)
                    holder.icon.setImageDrawable(null);

            } catch(Exception exception) {

            	// Image errors are logged and the recycled avatar is cleared. The row is still
            	// returned with its text set.
            	exception.printStackTrace();
                Log.e(TAG, "FollowersAdapter::getView failed ", exception);
                holder.icon.setImageDrawable(null);
            }

        }
        return convertView;
    }


    public abstract void onUserSelected(String username);



    public boolean canLoadMore() {
        return canLoadMore;
    }

    public void setCanLoadMore(boolean b) {
        canLoadMore = b;

    }

    /**
     * Runs on the calling thread, unlike setUsers and addThreadedList.
     */
    public void clear(){
        users.clear();
        notifyDataSetChanged();
    }
}
