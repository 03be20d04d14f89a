/*
 * Binds topics to list rows, each with an icon, title, description and a button that toggles the
 * topic's id in a list of checked ids. A null list passed to the constructor is replaced with a
 * new empty one; otherwise the caller's list is kept and changed in place, and getCheckedItems
 * returns that same object. Adding a topic also finishes the host fragment's activity, while
 * removing one only updates the button.
 */
package com.lantator.uberchannels;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.fragments.whatshotfragments.ChannelsFragment;
import com.lantator.uberchannels.models.UberTopic;
import com.lantator.ui.widgets.CachedImageView;

import java.util.ArrayList;
import java.util.List;

public class UberTopicsAdapter extends ArrayAdapter<UberTopic> {

	private ChannelsFragment fragment;
	/**
	 * Ids of the selected topics. They are stored boxed, so removal must pass an Integer (see the
	 * touch handler).
	 */
	private ArrayList<Integer> checkedItems;
	/**
	 * Set on the first toggle and never reset.
	 */
	private boolean isChanged = false;

	public UberTopicsAdapter(ChannelsFragment fragment,
			List<UberTopic> topics, ArrayList<Integer> checked) {
		// Passing -1 as the resource is harmless because getView inflates its own layout and never
		// calls the superclass version.
		super(fragment.getActivity(), -1, topics);
		this.fragment = fragment;
		if (checked == null)
			checkedItems = new ArrayList<Integer>();
		else
			checkedItems = checked;
	}
	
	public ArrayList<Integer> getCheckedItems() {
		return checkedItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_select_channel,parent,false);
		}

		// The holder lives in the view's tag, so findViewById runs only once per inflated row, not
		// on every recycle.
		UberItemHolder holder = (UberItemHolder) convertView.getTag();
		if (holder == null) {
			holder = new UberItemHolder(convertView);
			convertView.setTag(holder);
		}
		final UberTopic topic = getItem(position);
		holder.titleTextView.setText(topic.title);
		holder.descriptionTextView.setText(topic.description);
		// A new listener is set on every bind so it captures this position's topic, not the topic
		// a recycled view showed before.
		holder.addToBarButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				// Only ACTION_UP toggles. Other events return false so the view's own touch
				// handling still gets them.
				if (MotionEvent.ACTION_UP == event.getAction()) {
					isChanged = true;
					boolean checked = isChecked(topic.id);
					if (checked) {
						// The cast selects remove(Object). Without it, remove(int) would treat the
						// id as an index, so id 3 would drop the fourth entry or throw.
						checkedItems.remove((Integer) topic.id);
					} else {
						checkedItems.add(topic.id);
					}
					// The button shows the flipped state at once; checked still holds the state
					// from before the toggle.
					restoreButtonState((TextView) v, !checked);
					if (!checked)
						fragment.getActivity().finish();
				} else {
					result = false;
				}
				return result;
			}
		});
		// Recycled rows may carry another topic's button look, so the state is reapplied from the
		// checked list on every bind.
		restoreButtonState(holder.addToBarButton, isChecked(topic.id));
		holder.iconImageView.downloadFromUrl(topic.getImageUri(),
				new CachedImageView.ImageDownloadListener() {
					@Override
					public void imageDownloaded(CachedImageView view) {
						// Redraws the row once the image arrives.
						view.invalidate();
					}
				});

		convertView.setFocusable(false);
		convertView.setFocusableInTouchMode(false);
		return convertView;
	}
	
	public boolean isChanged() {
		return isChanged;
	}

	/**
	 * The int is autoboxed, so contains compares by value.
	 */
	public boolean isChecked(int id) {
		return checkedItems.contains(id);
	}

	private static class UberItemHolder {
		CachedImageView iconImageView;
		TextView titleTextView;
		TextView descriptionTextView;
		TextView addToBarButton;
		
		public UberItemHolder(View v) {
			iconImageView = (CachedImageView) v
					.findViewById(R.id.channel_item_icon);
			titleTextView = (TextView) v.findViewById(R.id.channel_item_title);
			descriptionTextView = (TextView) v
					.findViewById(R.id.channel_item_description);
			addToBarButton = (TextView) v.findViewById(R.id.channel_item_add_to_bar);
			addToBarButton.setFocusable(false);
			addToBarButton.setFocusableInTouchMode(true);
		}
	}

	/**
	 * An added topic gets the red background and the remove text; otherwise the button shows the
	 * green background and the add text.
	 */
	private void restoreButtonState(TextView addToBarButton, boolean isAdded) {
		addToBarButton.setBackgroundResource(isAdded ? R.drawable.button_red
				: R.drawable.button_green);
		addToBarButton
				.setText(isAdded ? R.string.channel_remove_from_uberbar
						: R.string.channel_add_to_uberbar);
	}
}
