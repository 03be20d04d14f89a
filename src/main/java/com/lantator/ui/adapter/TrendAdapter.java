/*
 * Renders tweets as plain list rows: either one bold, centred line of tweet text or, in two-column
 * mode, the text above the user_name. Styling is applied only when a row is inflated; recycled
 * rows are reused through the ViewHolder in their tag, and only their text is rebound.
 */
package com.lantator.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.model.twitter.Tweet;
import com.lantator.ui.themes.ApkTheme;

import java.util.List;

public class TrendAdapter extends TweetAdapter {
	/**
	 * This instance field is reassigned on every getView call and points to the holder of the row
	 * being bound.
	 */
	protected TrendAdapter.ViewHolder holder;

	/**
	 * Decides which layout a newly inflated row uses and whether text2 is filled.
	 */
	public boolean use_two_column_view = false;

	public TrendAdapter(Activity activity, final List<? extends Tweet> tweets, boolean use_two_column_view, boolean useThemeBackground) {
		super(activity,tweets,useThemeBackground);
		this.use_two_column_view = use_two_column_view;
	}

	@Override
	public int getCount() {
		return tweets.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new TrendAdapter.ViewHolder();
			if (use_two_column_view) {
				convertView = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, null);
				holder.text1 = (TextView)convertView.findViewById(android.R.id.text1);
				holder.text1.setTextColor(activity.getResources().getColor(R.color.text_color));
				holder.text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);		
				holder.text2 = (TextView)convertView.findViewById(android.R.id.text2);
				holder.text2.setTextColor(activity.getResources().getColor(R.color.text_color));
				holder.text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);		
				holder.text2.setPadding(0, 0, 0, 8);
			}
			else {
				convertView = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, null);
        holder.text1 = (TextView)convertView.findViewById(android.R.id.text1);
        holder.text1.setTextColor(theme.getGlobalTextColor());
        holder.text1.setTypeface(null, Typeface.BOLD);
        holder.text1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);    
        holder.text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);    
			}
			// With the theme background, text and link colours come from the theme; text2 is null
			// in one-line mode, hence the null check.
			if(useThemeBackground){
				holder.text1.setLinkTextColor(linkColor);
        holder.text1.setTextColor(theme.getGlobalTextColor());
        holder.text1.setTypeface(null, Typeface.BOLD);
        holder.text1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);    
        if (holder.text2 != null) {
          holder.text2.setLinkTextColor(linkColor);
          holder.text2.setTextColor(theme.getGlobalTextColor());        	
        }
			}
			// The inflated background is dropped; a theme that is not an ApkTheme then gets a
			// solid background colour, while ApkTheme rows stay without one.
			convertView.setBackgroundDrawable(null);
			convertView.setTag(holder);
			if(!(theme instanceof ApkTheme))
				convertView.setBackgroundColor(theme.getBackgroundColor());
		}
		else {
			holder = (TrendAdapter.ViewHolder)convertView.getTag();
		}

		final Tweet tweet = (Tweet) tweets.get(position);
		holder.text1.setText(tweet.getText());
		if (use_two_column_view)
			holder.text2.setText(tweet.user_name);

		return convertView;
	}

	private static class ViewHolder {
		TextView text1;
		TextView text2;

	}

}
