/*
 * Base adapter for lists of Twitter users: each row shows name, screen name, a description block
 * with follower and following counts and website, and an avatar loaded through AvatarLoader. Font
 * sizes, avatar size and the round-avatar flag are read from app preferences once in the
 * constructor. addUsers and setUsers post their list change to the UI thread, while clearUsers
 * changes the list directly on the caller's thread.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnotec.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.AppPreferences;
import com.galvibex.model.twitter.User;
import com.galvibex.ui.AvatarLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public abstract class UserListAdapter extends BaseAdapter {
	
	private static final String TAG = UserListAdapter.class.getName();
	
	protected Activity activity;
	protected List<User> users = new ArrayList<User>();
	/**
	 * The default 12 is replaced by the preference font size in the constructor.
	 */
	protected int textSize=12;
	/**
	 * The default is replaced in the constructor by 48 dp in pixels.
	 */
	private int avatarSize = 10;
	private boolean checked;
	private final boolean roundAvatars;
	
	protected String query;
	
	protected Linkify.TransformFilter linkFilter;
	
	public UserListAdapter(Activity activity, String query) {
		AppPreferences appPrefs	= UberSocialApplication.getInstance().getPreferences();  
		textSize	= appPrefs.getFontSize();
		// 48 dp in pixels: at density 3.0, 48 × 3.0 + 0.5 = 144.5, truncated to 144.
		avatarSize = (int) (48 * activity.getResources().getDisplayMetrics().density + 0.5f);
		roundAvatars = appPrefs.isHighResAvatars();
		this.activity = activity;
		this.query = query;
		
		// strips the leading character of a matched link
		linkFilter = new Linkify.TransformFilter() {
			@Override
			public String transformUrl(Matcher match, String url) {
				// The URL is trimmed before the first character is dropped, so " @name" becomes
				// "name".
				return url.trim().substring(1);
			}
		};
	}
	
	
	/**
	 * The change runs later on the UI thread, so worker threads may call this, but the list is not
	 * yet updated when it returns.
	 */
	public void addUsers(final List newUsers) {		
		activity.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				users.addAll(newUsers);
				notifyDataSetChanged();	
			}
		});
	}
	
	/**
	 * Clearing and refilling happen in one posted step, so the list is never drawn empty in
	 * between.
	 */
	public void setUsers(final List newUsers) {		
		activity.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				users.clear();
				users.addAll(newUsers);
				notifyDataSetChanged();	
			}
		});
	}
	
	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int pos) {
		return users.get(pos);
	}
	
	@Override
	public long getItemId(int pos) {
		// The user's id field serves as the row id.
		return users.get(pos).id;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		User user	= (User) getItem(position);
				
		ViewHolder holder;
		
	    // A view is reused only if it has the text child; any other view is inflated fresh rather
	    // than having its tag cast to ViewHolder.
	    if (view == null || view.findViewById(R.id.text) == null) {        	
	        view = activity.getLayoutInflater().inflate(com.lantator.R.layout.list_item_user, null);
	        holder = new ViewHolder();	        
	        holder.description	= (TextView) view.findViewById(R.id.text);
	        holder.description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
	        
	        holder.avatar		= (ImageView) view.findViewById(R.id.icon);
	        holder.name		= (TextView) view.findViewById(com.lantator.R.id.sender);
	        holder.date		= (TextView) view.findViewById(com.lantator.R.id.date);
	        holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UberSocialApplication.getInstance().getPreferences().getSmallFontSize());
	        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UberSocialApplication.getInstance().getPreferences().getFontSize());
	        
	        holder.source		= (TextView) view.findViewById(com.lantator.R.id.source);
	        holder.source.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UberSocialApplication.getInstance().getPreferences().getSmallFontSize());
	        holder.following	= (TextView) view.findViewById(com.lantator.R.id.user_following);
	        
	        view.setTag(holder);
	    } else {
	        holder = (ViewHolder) view.getTag();
	    }
		
		if(user != null) {
			
			holder.avatar.setTag(user.screenName);
			
			// Layout of the text: description, blank line, "Followers: 120 / Following: 45" with
			// the localized labels, newline, then the website.
			holder.description.setText(
				user.getDescription() + "\n\n" +
				activity.getString(com.lantator.R.string.followers) + ": " + String.valueOf(user.followers_count) + " / " +
				activity.getString(com.lantator.R.string.following) + ": " + String.valueOf(user.friends_count)+ "\n" +
				user.website.toString()
			);
			
			holder.name.setText(user.name);
			holder.date.setText(user.screenName);
			
			// Re-applied on every bind so a recycled row picks up the current preference sizes.
			holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UberSocialApplication.getInstance().getPreferences().getSmallFontSize());
	        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UberSocialApplication.getInstance().getPreferences().getFontSize());
	        
	        // Any failure while loading the avatar is logged, and the image is cleared.
	        try {
				String profileImageUrl	= user.getProfileImageUrl().toString();
				// The local cache path is the external data directory joined directly with the
				// user's avatar hash.
				String hash				= AppPreferences.getExternalDataDir() + user.getAvatarHash();
				boolean avatarLoaded	= AvatarLoader.loadAvatar(this, holder.avatar, hash, profileImageUrl, avatarSize, roundAvatars, true,true);
				
				// A false result clears the image so a recycled row does not keep the previous
				// user's avatar.
				if(!avatarLoaded) {
					holder.avatar.setImageDrawable(null);
				}
	        }	        
	        catch(Exception e) {	        	
	        	e.printStackTrace();
	        	Log.e(TAG,"FollowersAdapter::getView failed ",e);
	        	holder.avatar.setImageDrawable(null);
	        }
		}
		return view;
	}
	
	private static class ViewHolder {
		
		TextView description;
		ImageView avatar;	
		TextView name;
		TextView source;
		TextView date;
		TextView following;
	}

	/**
	 * Only stored here; nothing in this class reads it.
	 */
	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Unlike addUsers and setUsers this runs at once on the caller's thread, so call it on the UI
	 * thread.
	 */
	public void clearUsers() {
		users.clear();
		notifyDataSetChanged();
	}
}
