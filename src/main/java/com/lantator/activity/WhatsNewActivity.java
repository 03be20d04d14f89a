/*
 * Shows a paged tour of four slides, each with a title, a description and an image, in a
 * MyGallery; the action bar title reads "n of total". The selection listener keeps that title and
 * the single menu item's label in step with the selected position. The label reads done on the
 * last slide and next elsewhere. The menu item advances one slide, or finishes the tour on the
 * last one. Both that item and Back log the position where the tour was left.
 */
package com.lantator.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.helper.ThemeHelper;
import com.lantator.net.api.FlurryLogging;
import com.lantator.ui.widgets.MyGallery;

import java.util.ArrayList;

public class WhatsNewActivity extends UberSocialBaseActivity {
	/**
	 * Menu.FIRST + 1 identifies the next/done item in onOptionsItemSelected.
	 */
	private final int MENU_ITEM_NEXT_DONE = Menu.FIRST + 1;
	MyGallery mGallery;
	/**
	 * Stays null until onCreateOptionsMenu runs, so the selection listener checks it before
	 * relabeling.
	 */
	MenuItem mNextDoneMenuItem;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		setContentView(R.layout.main_whats_new);
		ThemeHelper.ActionBarStyling(
				(UberSocialApplication) getApplication(), this,
				R.string.title_discovery, getSupportActionBar(), true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		mGallery = (MyGallery)findViewById(R.id.gallery);

		// Gallery spacing is in pixels between neighbouring slides.
		mGallery.setSpacing(200);

		setupGallery();
	}

	private void setupGallery() {
		final ArrayList<WhatsNewItem> whatsNewItems = new ArrayList<WhatsNewItem>();
		whatsNewItems.add(new WhatsNewItem(getText(R.string.whats_new_slidein_title), getText(R.string.whats_new_slidein_description), R.drawable.wizard1));
		whatsNewItems.add(new WhatsNewItem(getText(R.string.whats_new_swipe_title), getText(R.string.whats_new_swipe_description), R.drawable.wizard2));
		whatsNewItems.add(new WhatsNewItem(getText(R.string.whats_new_camera_title), getText(R.string.whats_new_camera_description), R.drawable.wizard3));
		whatsNewItems.add(new WhatsNewItem(getText(R.string.whats_new_jump_title), getText(R.string.whats_new_jump_description), R.drawable.wizard4));

		// The title is set here for the first slide; the listener updates it on each later
		// selection.
		getSupportActionBar().setTitle("1 of " + whatsNewItems.size());
		
		mGallery.setAdapter(new WhatsNewItemsAdapter(whatsNewItems));

		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position is zero-based, so position 0 shows "1 of 4".
				getSupportActionBar().setTitle(String.valueOf(position+1) + " of " + whatsNewItems.size());
				if (mNextDoneMenuItem != null) {
					if (position == whatsNewItems.size() - 1) {
						mNextDoneMenuItem.setTitle(R.string.whats_new_done);
					}else{
						mNextDoneMenuItem.setTitle(R.string.whats_new_next);
					}
				}
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		mNextDoneMenuItem = menu.add(-1, MENU_ITEM_NEXT_DONE, 1, R.string.whats_new_next);
		mNextDoneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ITEM_NEXT_DONE) {
			
			// Logs the position before moving, which is the slide the item was pressed on.
			FlurryLogging.trackEvent("tour-exit", FlurryLogging.asMap("exit-position", String.valueOf(mGallery.getSelectedItemPosition())));

			// On the last slide (index 3 of 4) the tour closes; otherwise it animates to the next
			// slide.
			if (mGallery.getSelectedItemPosition() == mGallery.getAdapter().getCount() - 1) {
				finish();
			} else {
				mGallery.setSelection(mGallery.getSelectedItemPosition() + 1, true);
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back also logs the gallery position where the tour was left.
		FlurryLogging.trackEvent("tour-exit", FlurryLogging.asMap("exit-position", String.valueOf(mGallery.getSelectedItemPosition())));
	}

	/**
	 * Plain holder for one slide's title, description and drawable id.
	 */
	private static class WhatsNewItem {
		CharSequence title;
		CharSequence description;
		int drawable_resource_id;

		public WhatsNewItem(CharSequence title, CharSequence description, int drawable_resource_id) {
			this.title = title;
			this.description = description;
			this.drawable_resource_id = drawable_resource_id;
		}
	}

	/**
	 * Serves the slide list to the gallery; item ids equal positions.
	 */
	public class WhatsNewItemsAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;
		protected ArrayList<WhatsNewItem> whatsNewItems;

		public WhatsNewItemsAdapter(ArrayList<WhatsNewItem> whatsNewItems) {
			this.whatsNewItems = whatsNewItems;
		}

		@Override
		public int getCount() {
			return this.whatsNewItems.size();
		}

		@Override
		public WhatsNewItem getItem(int position) {
			return this.whatsNewItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WhatsNewItem whatsNewItem = this.whatsNewItems.get(position);

			ViewHolder holder;

			// A null convertView means there is no recycled row, so one is inflated and its child
			// views are cached in a ViewHolder tag. Recycled rows reuse that tag, so findViewById
			// runs once per row.
			if (convertView == null) {
				// The inflater is created lazily from the first parent's context and reused
				// afterwards.
				if (mInflater == null) {
					mInflater = LayoutInflater.from(parent.getContext());
				}

				convertView = mInflater.inflate(R.layout.list_item_whats_new, null);

				holder = new ViewHolder();

				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.description = (TextView)convertView.findViewById(R.id.description);
				holder.image = (ImageView)convertView.findViewById(R.id.image);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// Binding runs for new and recycled rows alike, so a reused row shows this position's
			// slide.
			holder.title.setText(whatsNewItem.title);
			holder.description.setText(whatsNewItem.description);
			holder.image.setImageResource(whatsNewItem.drawable_resource_id);

			return convertView;

		}

		class ViewHolder {
			TextView title;
			TextView description;
			ImageView image;
		}

	}

}
