/*
 * Shows a fixed, hard-coded set of theme entries, each row holding a title, a description and an
 * icon loaded from its entry. The constructor fills the entries once through loadThemes. getView
 * turns entries with a negative id into plain bold header text and all others into inflated rows
 * that reuse a ThemeViewHolder. selectedPosition marks one row whose title is drawn red; its
 * starting value of -1 matches no position, so no row starts highlighted.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ThemeUtils;
import com.galvibex.ui.tabinfo.TabInfo;
import com.lantator.R;

import java.util.ArrayList;

public class ThemeAdapter extends BaseAdapter {
	/** List items to be displays in the list. **/

	private ArrayList<TabInfo> themes = new ArrayList<TabInfo>();
	protected LayoutInflater inflater;

	Activity activity;
	long userId;
	UberSocialApplication app;
	Handler handler;
	long selectedPosition = -1;

	/**
	 * Public constructor.
	 * 
	 * @param activity
	 *            The activity.
	 */
	public ThemeAdapter(Activity activity, long userId, UberSocialApplication theApp) {
		this.activity = activity;
		handler = new Handler();
		this.inflater = LayoutInflater.from(activity);
		this.userId = userId;
		this.app = theApp;
		loadThemes(activity);
	}

	/**
	 * Appends 15 entries on each call without clearing, so any call after construction shows every
	 * entry twice.
	 */
	public void loadThemes(Context context) {
		themes.add(new TabInfo("1", 5, "file:///android_asset/themes/icon_timeline_ice.png"));
		themes.add(new TabInfo("1", 4, "file:///android_asset/themes/appicon_ut.png"));
		themes.add(new TabInfo("1", 3, "file:///android_asset/themes/appicon_ut.png"));
		themes.add(new TabInfo("1", 1, "file:///android_asset/themes/appicon_ut.png"));
		themes.add(new TabInfo("1", 2, "file:///android_asset/themes/appicon_ut.png"));
		themes.add(new TabInfo("1", 6, "file:///android_asset/themes/appicon_ut.png"));
		themes.add(new TabInfo("1", 7, "file:///android_asset/themes/appicon_ut.png"));
        themes.add(new TabInfo("1", 8, "file:///android_asset/themes/appicon_ut.png"));
        themes.add(new TabInfo("1", 9, "file:///android_asset/themes/appicon_ut.png"));
        themes.add(new TabInfo("1", 10, "file:///android_asset/themes/appicon_ut.png"));
        themes.add(new TabInfo("1", 11, "file:///android_asset/themes/appicon_ut.png"));
        themes.add(new TabInfo("1", 12, "file:///android_asset/themes/appicon_ut.png"));
        themes.add(new TabInfo("1", 13, "file:///android_asset/themes/appicon_ut.png"));
        themes.add(new TabInfo("1", 14, "file:///android_asset/themes/appicon_ut.png"));
        themes.add(new TabInfo("1", 15, "file:///android_asset/themes/appicon_ut.png"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return themes.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return themes.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ThemeViewHolder holder;
		final TabInfo tab = themes.get(position);

		// Header rows are built new on every call and never recycled, and a TextView made here
		// fails the RelativeLayout check below, so it is never reused as a themed row.
		if (tab.getId() < 0) {
			TextView schannelTitle = new TextView(activity);

			schannelTitle.setTextColor(Color.DKGRAY);
			schannelTitle.setText(tab.getDefaultTitle());
			schannelTitle.setPadding(4, 4, 4, 4);
			schannelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			schannelTitle.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
			convertView = schannelTitle;

		} else {
			// create view
			if (convertView != null && convertView instanceof RelativeLayout) {
				holder = (ThemeViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.list_item_theme, null);

				// init view holder
				holder = new ThemeViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.name);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.description = (TextView) convertView.findViewById(R.id.description);
				holder.creator = (TextView) convertView.findViewById(R.id.creator);
				convertView.setTag(holder);
			}

			// The color is set in both branches because a recycled view may still be red from a
			// row that was highlighted earlier.
			if (selectedPosition == position) {
				holder.title.setTextColor(Color.RED);
			} else {
				// Unselected titles take the app theme's primary text color, which is resolved
				// again on each bind.
				holder.title.setTextColor(ThemeUtils.resolveThemeData(app.getTheme(), android.R.attr.textColorPrimary));
			}

			holder.title.setText(tab.getDefaultTitle());
			// The description line shows the entry's tag field.
			holder.description.setText(tab.tag);

			showThemeIcon(parent.getContext(), tab, holder.icon);
		}
		return convertView;
	}

	/**
	 * FIT_XY stretches the entry's icon to fill the ImageView exactly, ignoring its aspect ratio.
	 */
	public void showThemeIcon(Context context, TabInfo smplTab, ImageView icon) {
		icon.setImageDrawable(smplTab.loadIcon(context));
		icon.setScaleType(ScaleType.FIT_XY);
	}

	/**
	 * Caches a row's child views so that findViewById runs only once per inflated row.
	 */
	class ThemeViewHolder {
		TextView title;
		TextView description;
		TextView creator;
		ImageView icon;
	}
}
