/*
 * Shows the direct-message inbox as a pull-to-refresh list and keeps it current. Reloads come from
 * pull refresh, a broadcast announcing a changed message, and, when streaming on Wifi is enabled,
 * a Handler message that re-posts itself every five minutes while the fragment is started.
 * updateContent checks the rate limit, the network and whether a refresh is already running, then
 * fetches messages on an AbsAsyncTask and ends in showContent. showContent asks the
 * MessageThreadsdapter to rebuild its list and retries while it stays empty. Tapping a message
 * opens it in a side pane if the activity layout has one, otherwise in its own activity.
 */
package com.lantator.fragments.uberbarfragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lantator.R;
import com.lantator.SingleDirectMessageActivity;
import com.lantator.async.AbsAsyncTask;
import com.lantator.fragments.SingleDirectMessageFragment;
import com.lantator.fragments.base.BaseTweetTimelineFragment;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.net.NetworkManager;
import com.lantator.ui.adapter.MessageThreadsdapter;
import com.lantator.ui.drawable.TwoColorDividerLine;

import java.util.ArrayList;
import java.util.List;

public class DirectMessageFragment extends BaseTweetTimelineFragment {

    // ----------------------------------------------------------
    // Constants
    private final static String TAG = "SingleDirectMessageFragment";

    /**
     * What code of the self-repeating poll message; onStart, the handler and onStop all match on
     * it.
     */
    private static final int DM_WHAT = 1;

	/**
	 * Built from the package name, so the action is
	 * "com.lantator.fragments.uberbarfragments.DIRECT_MESSAGE_CHANGED"; senders must use exactly
	 * this to make the fragment reload.
	 */
	public static final String DIRECT_MESSAGE_CHANGED = DirectMessageFragment.class
			.getPackage().getName()
			+ ".DIRECT_MESSAGE_CHANGED";

    // ----------------------------------------------------------
    // Member variables
    private Handler mHandler;

    /**
     * Counts reloads started because the adapter came back empty; showContent stops retrying once
     * it reaches 3.
     */
    private int mAttempts;
    // ----------------------------------------------------------

	private boolean mShowContent = true;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered on the attaching activity and unregistered in onDetach, so the receiver lives
		// exactly as long as the attachment.
		activity.registerReceiver(messageDeletedReceiver, new IntentFilter(DIRECT_MESSAGE_CHANGED));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().unregisterReceiver(messageDeletedReceiver);
	}

	@Override
	protected boolean isAutoRefreshSupported() {
		return true;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case DM_WHAT:
                        if (NetworkManager.getInstance().isNetworkAvailable()) {
                            updateContent();
                            UCLogger.d(TAG, "Update content");
                        }
                        // 300000 ms is five minutes; the repost happens even without network, so
                        // the loop runs until onStop removes it.
                        sendMessageDelayed(obtainMessage(DM_WHAT), 300000);
                        break;
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // The hasMessages check stops a restart from starting a second, parallel poll chain when
        // one is already pending.
        if(prefs.useStreamingOnWifi() && !mHandler.hasMessages(DM_WHAT)){
            UCLogger.d(TAG, "Sending initial message to fake streaming");
            Message m = mHandler.obtainMessage(DM_WHAT);
            mHandler.sendMessage(m);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the pending message ends the poll loop; the next onStart begins it again.
        mHandler.removeMessages(DM_WHAT);
    }

	private BroadcastReceiver messageDeletedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateContent();
		}
	};

	@Override
	public void onRefresh(boolean isAppending) {
		super.onRefresh(isAppending);
		updateContent();
	}

	@Override
	protected void showContent() {
		// A spinner appears only when the list is still empty, so a visible list is not covered
		// while it refreshes.
		if(getListAdapter() != null && getListAdapter().isEmpty()) {
			showProgressBar();
		}
		ListAdapter adapter = getListAdapter();
		if (adapter != null && adapter instanceof MessageThreadsdapter) {
			((MessageThreadsdapter)adapter).updateList(new MessageThreadsdapter.UpdateListListener() {
				@Override
				public void onComplete(MessageThreadsdapter adapter) {
					// Example: the first three empty completions raise mAttempts to 1, 2 and 3 and
					// each reloads; the fourth empty completion only hides the progress bar.
					if (adapter.getCount() == 0 && mAttempts < 3) {
						mAttempts++;
						updateContent();
					} else {
						hideProgressBar();
					}
				}
			});
		} else {
			hideProgressBar();
		}
	}

	@Override
	public void hideProgressBar() {
		super.hideProgressBar();
		getPullToRefreshListView().onRefreshComplete();
	}

    /**
     * getString throws while the fragment is detached; the fixed fallback text keeps the error
     * broadcast working.
     */
    private String getStringSafe(int id) {
        String string;
        try {
            string = getString(id);
        } catch (Exception e) {
            UCLogger.i(TAG, "Get String by id failed");
            e.printStackTrace();
            string = "Activity not attached.";
        }
        return string;
    }

    @Override
	public void updateContent() {
        // Every early exit ends the pull-to-refresh and hides progress, so the list never stays in
        // a loading state.
        if (application.getCachedApi().getTwitterApi().isRateLimited()) {
            getPullToRefreshListView().onRefreshComplete();
            hideProgressBar();
            NetworkManager.broadcastError(this,
                    new Exception(getStringSafe(R.string.alert_rate_limit_title)),
                    getActivity());
        } else if (!getStatusOfRefreshing() && application != null) {
            if(!NetworkManager.getInstance().isNetworkAvailable()) {
                getPullToRefreshListView().onRefreshComplete();
                hideProgressBar();
                NetworkManager.broadcastError(this,
                        new Exception(getStringSafe(R.string.alert_connection_failed_sentence)),
                        getActivity());
                return;
            }
		    setStatusOfRefreshing(true);
            new AbsAsyncTask<DirectMessageFragment, Void, Void, List<DirectMessage>>(this) {

                @Override
                protected boolean needShowProgress() {
                    // Shows the task's progress only when there is nothing listed yet.
                    return getListAdapter() != null ? getListAdapter().isEmpty() : false;
                }

                @Override
                protected List<DirectMessage> doInBackground(Void... params) {
                    List<DirectMessage> list;
                    try {
                        // The stored last-check value is passed to the fetch. On failure the error
                        // is broadcast only while attached, and an empty list is returned, so
                        // post-execute takes its empty path.
                        long notify_watermark = application.getPrefs().getLastDirectMessageCheck(db);
                        list = twApiPlus.UpdateAllDirectMessages(notify_watermark);
                    } catch (Exception e) {
                        if (getActivity() != null) {
                            NetworkManager.broadcastError(DirectMessageFragment.this, e, getActivity());
                        }
                        list = new ArrayList<DirectMessage>(0);
                    }
                    return list;
                }

                @Override
                protected void onSafePostExecute(DirectMessageFragment owner, List<DirectMessage> result) {
                    super.onSafePostExecute(owner, result);
                    UCLogger.i(TAG, "onSafePostExecute");
                    getPullToRefreshListView().onRefreshComplete();
                    hideProgressBar();
                    setStatusOfRefreshing(false);
                    // An empty or null result shows the empty views, but showContent still runs so
                    // the adapter reloads its own data.
                    if (result == null || result.size() == 0) {
                        showEmptyViews();
                    }
                    showContent();
                }

                @Override
                protected void onSafeCancell(DirectMessageFragment owner) {
                    // Clearing the refreshing flag here matters: without it every later
                    // updateContent would fall into the busy branch.
                    super.onSafeCancell(owner);
                    UCLogger.w(TAG, "task was killed by TaskManager");
                    getPullToRefreshListView().onRefreshComplete();
                    hideProgressBar();
                    setStatusOfRefreshing(false);
                }
            }.execute();
        } else {
            // Reached when a refresh is already in flight; this request is dropped rather than
            // queued.
            UCLogger.i(TAG, "::updateInbox Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
            getPullToRefreshListView().onRefreshComplete();
            hideProgressBar();
        }
	}

	@Override
    public void onResume() {
        super.onResume();
        if (mShowContent) {
            mShowContent = false;
            showContent();
        }
    }

    @Override
    protected void setUpListAdapter() {
        // The adapter needs an attached activity as its context; it starts with an empty list that
        // showContent fills.
        if (getActivity() != null) {
            MessageThreadsdapter listadapter = new MessageThreadsdapter(getActivity(), new ArrayList<DirectMessage>(), true);
            listadapter.setmImageFetcher(mImageFetcher);
            setListAdapter(listadapter);
        }
    }

    @SuppressWarnings("unused")
    @Override
	protected void performSecondaryClickAction(Object object) {
		// No action
	}

    @Override
    protected void performPrimaryClickAction(Object object) {
        DirectMessage message = (DirectMessage) object;
        openDirectMessage(message);
    }

    protected void openDirectMessage(DirectMessage message) {
        if (getActivity() == null) {
            return;
        }
        // Without the single_tweet_fragment container, the message goes to a new activity as the
        // "EXTRA_MESSAGE" extra; with it, the pane's fragment is replaced.
        if (getActivity().findViewById(R.id.single_tweet_fragment) == null) {
            Intent i = new Intent(getActivity(), SingleDirectMessageActivity.class);
            i.putExtra("EXTRA_MESSAGE", message);
            getActivity().startActivity(i);
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            SingleDirectMessageFragment fragment = new SingleDirectMessageFragment(message);
            fragmentTransaction.replace(R.id.single_tweet_fragment, fragment).commit();
            // Runs the commit at once so the new fragment is in place before updateContent is
            // called on it.
            fragmentManager.executePendingTransactions();
            fragment.updateContent(message);
        }
    }

	@Override
	protected void resetMessageCounterForCurrentTimeline() {
		if (getActivity() == null) {
			return;
		}
		// Resets and refreshes the indicators only when there is a positive count, skipping
		// needless work.
		if(UberSocialPreferences.getDirectCount(getActivity())>0){
			prefs.resetDirectMessageCount(getActivity());
			checkMessageIndicators();
		}
	}

	@Override
	protected void handleColorThemeing() {
		super.handleColorThemeing();
		TwoColorDividerLine dividerLine = new TwoColorDividerLine(theme.linePairs);
		getListView().setDivider(dividerLine);
		// Draws the two-colour divider one pixel high between rows.
		getListView().setDividerHeight(1);
	}

	@Override
	public int getUnreadItemsCount() {
		// Reports zero unread while detached, because the count is read through the activity
		// context.
		return getActivity() == null ? 0 : UberSocialPreferences
				.getDirectCount(getActivity());
	}

	@Override
	protected boolean isUnreadMarksEnabled() {
		// Unread marks are off only when the unread option is exactly "none".
		return !prefs.getUnreadOptions().equals("none");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A new view needs filling again, so the one-shot flag is re-armed for the next onResume.
		mShowContent = true;
		setEmptyText(R.string.no_direct_messages);
		getPullToRefreshListView().setPullLabel(
				getText(R.string.p2r_from_bottom_pull_label_messages)
						.toString(), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
	}

	@Override
	public String getCaption() {
		return uiInteractionListener.getTxt(R.string.activity_title_dm).toString();
	}

}
