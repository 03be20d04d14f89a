/*
 * Lets the user choose which channels appear in the uberbar. onViewCreated starts
 * LoadUberTopicsTask, which fetches all topics in the background; on a non-empty result it takes
 * the first as the featured topic, marks as checked every channel already in the uberbar settings
 * plus ids restored from saved state, and fills the list. onStop, only once loading has succeeded
 * (inited), writes the featured toggle and, if the adapter reports changes, every row's checked
 * state back into SlideMenuSettings, saving and broadcasting only when something changed. Checked
 * ids survive recreation through onSaveInstanceState.
 */
package com.lantator.fragments.whatshotfragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.async.AbsAsyncTask;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.uberchannels.UberTopicsAdapter;
import com.lantator.uberchannels.api.UberChannelsAPI;
import com.lantator.uberchannels.models.UberTopic;
import com.lantator.ui.uberbar.ChannelMenuItem;
import com.lantator.ui.uberbar.SlideMenuSettings;
import com.lantator.ui.uberbar.UberBarItem;
import com.lantator.ui.widgets.CachedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelsFragment extends WhatsHotBaseFragment {

	/**
	 * Bundle key under which the adapter's checked ids are saved and read back.
	 */
	private static String CHECKED_ITEMS_EXTRA = ChannelsFragment.class.getPackage() + ".checkedItems";

	private CachedImageView featuredIcon;
	private TextView featuredDescription;
	private ToggleButton featuredAddToBar;;

	private LoadUberTopicsTask loadTask;

	private View emptyView;
	private View progressView;

	private UberTopic featuredTopic;
	/**
	 * Mirrors the featured toggle; onStop turns it into an add or remove.
	 */
	private boolean isFeaturedChecked;

	public ChannelsFragment() {
	}

	private UberSocialApplication application;

	/**
	 * This constructor and onAttach set application, and onStop and the load task both
	 * read it.
	 */
	public ChannelsFragment(UberSocialApplication application) {
		this.application = application;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Retained across configuration changes, so fields such as application and featuredTopic
		// stay set.
		setRetainInstance(true);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps an application passed to the constructor; with the no-argument constructor the
		// activity is the only source.
		if (application == null) {
			application = (UberSocialApplication) activity.getApplication();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		UberTopicsAdapter adapter = (UberTopicsAdapter) getListAdapter();
		if (adapter != null) {
			outState.putIntegerArrayList(CHECKED_ITEMS_EXTRA, adapter.getCheckedItems());
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_select_uberchannels, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView channelsListView = (ListView) view.findViewById(android.R.id.list);
		channelsListView.setItemsCanFocus(true);

		ArrayList<Integer> checkedItems = null;
		// Null on first creation, in which case the task starts from an empty checked list.
		if (savedInstanceState != null) {
			checkedItems = savedInstanceState.getIntegerArrayList(CHECKED_ITEMS_EXTRA);
		}

		featuredIcon = (CachedImageView) view.findViewById(R.id.select_channel_featured_image);
		featuredDescription = (TextView) view.findViewById(R.id.select_channel_featured_description);
		featuredAddToBar = (ToggleButton) view.findViewById(R.id.select_channel_featured_add_to_bar);

		// Stays disabled until setupFeaturedTopic has a topic to bind it to.
		featuredAddToBar.setEnabled(false);

		emptyView = view.findViewById(R.id.empty);
		progressView = view.findViewById(android.R.id.progress);

		loadTask = new LoadUberTopicsTask(this, checkedItems);
		loadTask.execute();

		channelsListView.setBackgroundColor(Color.BLACK);
	}

	private boolean needsSave = false;
	/**
	 * Set only by the load task after a non-empty result, so onStop never touches featuredTopic or
	 * the adapter before they exist.
	 */
	private boolean inited;

	@Override
	public void onStop() {
		super.onStop();
		// Combined with |= below, so one successful add or remove anywhere is enough to trigger
		// the save.
		boolean needSave = false;
		if (inited) {
			SlideMenuSettings uberbarSettings = application.getUberbarSettings();

			UberTopicsAdapter adapter = (UberTopicsAdapter) getListView().getAdapter();

			// Handle a featured topic
			if (isFeaturedChecked) {
				// then add it to the list
				UberBarItem item = createBarItem(featuredTopic);
				needSave = uberbarSettings.addItem(item);
			} else {
				// or remove it from the list
				needSave = uberbarSettings.removeItem(featuredTopic.id, UberBarItem.TYPE_CHANNEL);
			}

			// Rows are written back only when the adapter reports a change: each checked topic is
			// added, each unchecked one removed, e.g. unchecking one channel removes only that
			// entry.
			if (adapter.isChanged()) {
				for (int i = 0; i < adapter.getCount(); i++) {
					UberTopic topic = adapter.getItem(i);
					if (adapter.isChecked(topic.id)) {
						// then add it to the list
						UberBarItem item = createBarItem(topic);
						needSave |= uberbarSettings.addItem(item);
					} else {
						// or remove it from the list
						needSave |= uberbarSettings.removeItem(topic.id, UberBarItem.TYPE_CHANNEL);
					}
				}
			}

			// Save uberbar settings
			if (needSave) {
				uberbarSettings.save();

				// Notify of settings changing
				Intent intent = new Intent("ubersocial.broadcast.uberbar.configchanged");
				// Sent through the activity as a global broadcast, not via LocalBroadcastManager.
				getActivity().sendBroadcast(intent);
			}
		}
	}

	/**
	 * Builds a channel bar item carrying the topic's image, title, id and the topic itself.
	 */
	private UberBarItem createBarItem(UberTopic topic) {
		ChannelMenuItem item = new ChannelMenuItem();

		item.setIconUrl(topic.getImageUri());
		item.setTitle(topic.title);
		item.setId(topic.id);
		item.setTopic(topic);

		return item;
	}

	private void setupFeaturedTopic(final UberTopic topic) {
		featuredIcon.downloadFromUrl(topic.getLogoUri(), new CachedImageView.ImageDownloadListener() {
			@Override
			public void imageDownloaded(CachedImageView view) {
				featuredIcon.invalidate();
			}
		});

		featuredDescription.setText(topic.description);

		featuredAddToBar.setEnabled(true);
	}

	@Override
	public void setListShown(boolean shown) {
		ListView listView = getListView();
		// The list is visible only when shown and non-empty; the empty view only when empty and
		// loading has finished.
		boolean notEmpty = listView.getCount() > 0;

		listView.setVisibility(shown && notEmpty ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(!notEmpty && !isLoading() ? View.VISIBLE : View.GONE);
		progressView.setVisibility(!shown || !isLoading() ? View.VISIBLE : View.GONE);
	}

	private boolean isLoading() {
		// Counts as loading from task creation until FINISHED, including before it starts running.
		return loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED;
	}

	private static class LoadUberTopicsTask extends AbsAsyncTask<ChannelsFragment, Void, Void, List<UberTopic>> {

		final ArrayList<Integer> checkedItems;

		public LoadUberTopicsTask(ChannelsFragment fragment, ArrayList<Integer> checkedItems) {
			super(fragment);
			// A null restore becomes an empty list so the contains and add calls in
			// onSafePostExecute work.
			this.checkedItems = (checkedItems != null ? checkedItems : new ArrayList<Integer>(10));
		}

		@Override
		protected void onSafePreExecute(ChannelsFragment owner) {
			super.onSafePreExecute(owner);

			owner.setListShown(false);
		}

		@Override
		protected List<UberTopic> doInBackground(Void... params) {
			List<UberTopic> topics;
			try {
				UberSocialApplication application = (UberSocialApplication) owner.get().getActivity().getApplication();
				topics = UberChannelsAPI.getAllTopicsAndChannels(owner.get().getActivity(), UberSocialPreferences.getImageCachePath(), application.getPrefs().getChannelUrl(), -1);
				// A null result becomes an empty list and an exception an empty immutable list;
				// both reach onCancelled below instead of filling the list.
				if (topics == null) {
					topics = new ArrayList<UberTopic>(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				topics = Collections.emptyList();
			}

			return topics;
		}

		@Override
		protected void onSafePostExecute(ChannelsFragment owner, List<UberTopic> result) {
			super.onSafePostExecute(owner, result);

			if (result != null && owner.getActivity() != null) {
				if (result.size() == 0) {
					onCancelled();
				} else {
					owner.inited = true;
					// Removing the first topic makes it the featured one and keeps it out of the
					// list rows.
					owner.featuredTopic = result.remove(0);
					owner.setupFeaturedTopic(owner.featuredTopic);

					SlideMenuSettings uberbarSettings = owner.application.getUberbarSettings();
					// Each channel already in the uberbar is added to checkedItems once, even if
					// restored state already held it, and flags the featured topic when the ids
					// match.
					for (int i = 0; i < uberbarSettings.getItemCount(); i++) {
						UberBarItem barItem = uberbarSettings.getItem(i);
						if (UberBarItem.TYPE_CHANNEL == barItem.getType()) {
							// Cast relies on channel bar item ids being Integers.
							Integer selectedTopicId = (Integer) barItem.getId();
							if (!checkedItems.contains(selectedTopicId)) checkedItems.add(selectedTopicId);

							if (selectedTopicId.intValue() == owner.featuredTopic.id) owner.isFeaturedChecked = true;

						}
					}
					// Set before the listener is attached, so restoring the state does not fire
					// it.
					owner.featuredAddToBar.setChecked(owner.isFeaturedChecked);

					owner.featuredAddToBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Checking the featured toggle finishes the activity, after which
							// onStop stores the choice.
							owner.isFeaturedChecked = isChecked;

							if (owner.isFeaturedChecked) {
								owner.getActivity().finish();
							}
						}
					});

					UberTopicsAdapter arrayAdapter = new UberTopicsAdapter(owner, result, checkedItems);
					owner.setListAdapter(arrayAdapter);

					owner.setListShown(true);
				}
			}
		}
	}

	@Override
	protected void showContent() {
	}

	@Override
	public void updateContent() {
	}

	@Override
	public String getCaption() {
		// Empty while detached, since getText needs an attached activity.
		return getActivity() == null ? "" : getText(R.string.title_uberchannels).toString();
	}

}
