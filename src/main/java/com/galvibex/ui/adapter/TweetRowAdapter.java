/*
 * Renders each tweet in entities as a built-in Android list row. When showUserName is true the row
 * has two lines, the text above the user's name; otherwise it is a single bold, centered line of
 * text. Views are styled once when inflated, and recycled views only get new text.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvibex.model.twitter.Tweet;
import com.lantator.R;

import java.util.List;

public class TweetRowAdapter extends TweetAdapter {

	/**
	 * Holds the holder of the row being bound; it is overwritten on each getView call, so it means
	 * nothing outside that call.
	 */
	protected TweetRowHolder holder;

	public boolean showUserName = false;

	public TweetRowAdapter(Activity activity, List<? extends Tweet> entities, boolean showUserName, boolean showAbsoluteTimes) {
		super(activity, entities, showAbsoluteTimes);
		this.showUserName = showUserName;
	}

	@Override
	public int getCount() {
		return entities.size();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int layout;
		if (view == null) {
			holder = new TweetRowHolder();

			// The layout is chosen only at inflation, so a recycled view has a subtitle only if
			// showUserName was true when that view was created.
			if (showUserName) {
				layout = android.R.layout.simple_list_item_2;
				view = LayoutInflater.from(activity).inflate(layout, null);

				holder.title = (TextView) view.findViewById(android.R.id.text1);
				holder.title.setTextColor(activity.getResources().getColor(R.color.text_color));
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

				holder.subtitle = (TextView) view.findViewById(android.R.id.text2);
				holder.subtitle.setTextColor(activity.getResources().getColor(R.color.text_color));
				holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				holder.subtitle.setPadding(0, 0, 0, 8);
			} else {
				layout = android.R.layout.simple_list_item_1;
				view = LayoutInflater.from(activity).inflate(layout, null);

				holder.title = (TextView) view.findViewById(android.R.id.text1);

				holder.title.setTypeface(null, Typeface.BOLD);
				holder.title.setGravity(Gravity.CENTER);
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			}

			if (compactList) {
				holder.title.setTypeface(null, Typeface.BOLD);
				holder.title.setGravity(Gravity.CENTER);

				if (holder.subtitle != null) {
				}
			}

			// Removes any background the inflated layout carries.
			view.setBackgroundDrawable(null);
		} else {
			holder = (TweetRowHolder) view.getTag();
		}
		// Every entity must be a Tweet, or this cast throws.
		Tweet tw = (Tweet) entities.get(position);

		holder.title.setText(tw.getText());

		if (showUserName) {
			holder.subtitle.setText(tw.user_name);
		}

		view.setTag(holder);
		return view;
	}

	protected static class TweetRowHolder {
		TextView title;
		TextView subtitle;
	}

}
