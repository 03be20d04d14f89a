/*
 * Shows a Facebook home news feed in a pull-to-refresh list, with a login panel that takes the
 * list's place whenever no saved session can be restored. onCreateView stacks the login view and
 * the base timeline list in one FrameLayout, and handleFacebookEnable chooses which one is
 * visible, then fills the list from cached posts or starts a fresh load. loadNews runs
 * FacebookNewsfeedLoadTask against "me/home" and either replaces the adapter and cache or appends
 * an older page, using a limit/until cursor that each result can update. Scroll position is stored
 * two ways: onPause saves the first visible post's created time and pixel offset as timeline
 * state, and onStop saves the last visible post id in prefs.
 */
package com.lantator.fragments.uberbarfragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lantator.R;
import com.lantator.SingleFacebookViewActivity;
import com.lantator.UberSocialApplication;
import com.lantator.UberSocialCustomization;
import com.lantator.fragments.SingleFacebookViewFragment;
import com.lantator.fragments.base.BaseTimelineFragment;
import com.lantator.fragments.base.TimelineState;
import com.lantator.helper.UCLogger;
import com.lantator.model.facebook.FacebookNewsModel;
import com.lantator.net.FacebookNewsfeedLoadTask;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.facebook.AsyncRequestListener;
import com.lantator.net.api.facebook.FacebookException;
import com.lantator.net.api.facebook.FacebookSession;
import com.lantator.ui.adapter.FacebookNewsAdapter;
import com.lantator.ui.widgets.CachedImageView;

import java.util.List;

import org.json.JSONObject;

/**
 * Registered as the image listener of every FacebookNewsAdapter it creates, so rows are redrawn
 * when their images finish downloading.
 */
public class FacebookNewsfeedFragment extends BaseTimelineFragment implements CachedImageView.ImageDownloadListener {

	/** constants **/
	public static final int REQUEST_CODE_FB_SINGLE_VIEW = 1001;
	/**
	 * Prefs key for the last visible post id; saveLastVisiblePostPosition writes it,
	 * restoreLastVisiblePostPosition reads it, and onDestroy resets it to empty.
	 */
	private static final String PREFS_LAST_SEEN_POST_ID = "lastSeenPostId";
	private static final String TAG = "FacebookNewsfeedFragment";
	/**
	 * Paired with SAVE_TIMELINE_TAG as the key under which this feed's timeline state is saved and
	 * read back.
	 */
	private static final long FB_ACCOUNT_ID =-2;
	public static final String SAVE_TIMELINE_TAG = "FacebookNewsfeed";	

	/** fields **/
	private String mSelectedItemId;
	/**
	 * Page size, sent as "limit" only on appending requests; replaced by any "limit" value a load
	 * result returns.
	 */
	private String pagingLimit = "25";
	/**
	 * Paging cursor sent as "until" on appending requests; set from the oldest cached post or from
	 * a result's "until" value.
	 */
	private String pagingUntil;
	/**
	 * Kept so a running load can be cancelled before a new one starts and again in onStop.
	 */
	private AsyncTask<Bundle, Void, Bundle> facebookNewsfeedLoadTask;
	private FacebookSession fbSession;
	private Button mLoginButton;
	private View facebookLoginView;
	private View listLayoutView;
	public static final int ERROR_FACEBOOK_SESSION_IS_INVALID = 3;

	public FacebookNewsfeedFragment() {
		// Retaining the instance keeps fields such as the paging cursor and the running task
		// across activity recreation on configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void imageDownloaded(CachedImageView mImageView) {		
		// The list and the image view are both invalidated so the newly downloaded bitmap is
		// drawn.
		getListView().invalidate();
		mImageView.invalidate();
	}

	private void initListeners() {
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				executeAuthorize();
			}
		});
	}

	private void handleFacebookEnable() {
		if (getActivity() != null) {
			UberSocialApplication app = (UberSocialApplication) getActivity().getApplication();			
			// A null result means no saved session, which shows the login panel and skips all
			// loading below.
			fbSession = FacebookSession.restore(getActivity());  
			boolean sessionValid = fbSession != null;
			showLoginView(!sessionValid);

			if (sessionValid) {
				fbSession.getFb().extendAccessTokenIfNeeded(getActivity(), null);

				// Cached posts are shown at once with no network call; a fresh load starts only
				// when the cache is empty.
				List<FacebookNewsModel> oldnews = twApiPlus.getAllFacebookNews();
				if (oldnews.size() > 0) {
					FacebookNewsAdapter adapter = new FacebookNewsAdapter(getActivity(), oldnews, app, this);
					setListAdapter(adapter);
					// The oldest cached post's created time is divided by 1000 for the cursor,
					// e.g. 1400000123456 becomes "1400000123".
					pagingUntil = String.valueOf(oldnews.get(oldnews.size() - 1).getCreatedTime() / 1000);
					
					// Set last seen
					TimelineState timelineState = twApiPlus.getTimelineState(SAVE_TIMELINE_TAG, FB_ACCOUNT_ID);
					if (timelineState!=null) {
						long createdtime =timelineState.getTimestamp();

						// Finds the post whose created time equals the saved timestamp and
						// restores it with its saved pixel offset; with no match the list keeps
						// its default position.
						for (int i = 0; i < oldnews.size(); i++) {
							if (oldnews.get(i).getCreatedTime() == createdtime) {

								getListView().setSelectionFromTop(i, timelineState.getyPos());
								break;
							}
						}

					}

				} else {
					// Clearing the adapter first makes loadNews see no content and show the
					// progress bar.
					setListAdapter(null);
					updateContent();
				}	
			}
		}
	}

	private void showLoginView(boolean showLoginView) {
		if (showLoginView) {
			// Re-enabled here because executeAuthorize disables the button while authorization is
			// in progress.
			mLoginButton.setEnabled(true);
			facebookLoginView.setVisibility(View.VISIBLE);
			listLayoutView.setVisibility(View.GONE);
		} else {
			facebookLoginView.setVisibility(View.GONE);
			listLayoutView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both views fill the same FrameLayout, with the list added on top; showLoginView toggles
		// their visibility so only one is seen.
		FrameLayout root = new FrameLayout(getActivity());
		View view = inflater.inflate(R.layout.fragment_facebook_login, null);
		TextView logintext = (TextView) view.findViewById(R.id.facebook_login_text);
		logintext.setTextColor(theme.getGlobalTextColor());
		mLoginButton = (Button) view.findViewById(R.id.facebook_login_button);
		initListeners();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		root.addView(view, params);
		facebookLoginView = view;
		listLayoutView = super.onCreateView(inflater, container, savedInstanceState);
		root.addView(listLayoutView, params);
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The string resource id doubles as the menu item id, which onOptionsItemSelected matches
		// against.
		menu.add(0, R.string.menu_jump_to_top, 7, R.string.menu_jump_to_top).setIcon(R.drawable.ic_menu_jump_to_top);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if (id == R.string.menu_jump_to_top) {
			// Jumping happens only once the pull-to-refresh list exists; otherwise the item is
			// reported as not handled.
			if(getPullToRefreshListView()!=null){
				getListView().setSelection(0);
				result = true;
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(R.string.no_news_found);
		getPullToRefreshListView().setPullLabel(getText(R.string.p2r_from_bottom_pull_label_messages).toString(), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH); 
	}

	private void executeAuthorize() {
		final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// Registers this instance before authorizing so onActivityResult can hand the login
		// activity's result back to it through wakeupForAuthCallback.
		FacebookSession.waitForAuthCallback(facebook);

		mLoginButton.setEnabled(false);
		showProgressBar();

		// On success the profile at "/me" is fetched, a session with its id and name is saved, and
		// the list is set up on the main thread; every failure path hides the progress bar and
		// calls handleFacebookEnable, which shows the login panel again while no session is saved.
		facebook.authorize(getActivity(), UberSocialCustomization.FACEBOOK_PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				// Captured before the async request so the nested callback can save the session
				// against this activity.
				final FragmentActivity activity = getActivity();
				AsyncFacebookRunner runner = new AsyncFacebookRunner(facebook);
				runner.request("/me", new AsyncRequestListener() {
					@Override
					public void onComplete(JSONObject obj, Object state) {
						// optString yields an empty string for a missing key rather than throwing.
						final String uid = obj.optString("id");
						final String login = obj.optString("name");
						FacebookSession fs = new FacebookSession(facebook, uid, login);
						fs.save(activity);						
						// AsyncFacebookRunner calls back on a background thread, so the view work
						// is posted to the main thread.
						invokeOnMainThread(new Runnable() {
							@Override
							public void run() {
								handleFacebookEnable();

							}
						});
					}
				}, null);
			}

			@Override
			public void onFacebookError(FacebookError error) {
				hideProgressBar();
				UCLogger.e(TAG, "executeAuthorize onFacebookError error code=" + error.getErrorCode() + " error message=" + error.getMessage());
				handleFacebookEnable();
			}

			@Override
			public void onError(DialogError e) { 
				hideProgressBar();
				UCLogger.d(TAG, e.getMessage());
				e.printStackTrace();
				handleFacebookEnable();
			}

			@Override
			public void onCancel() { 
				hideProgressBar();
				UCLogger.d(TAG, "Logining canceled.");
				handleFacebookEnable();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returns the instance registered by waitForAuthCallback, or null when none is waiting, in
		// which case the result is not forwarded.
		Facebook facebook = FacebookSession.wakeupForAuthCallback();
		if (facebook != null) {
			UCLogger.i(TAG, "Facebook authorizeCallback");
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	@Override
	protected void performPrimaryClickAction(Object object) {
		if (object instanceof FacebookNewsModel) {
			FacebookNewsModel newsModel = (FacebookNewsModel) object;
			// Remembered so updatePostInList can find this post in the adapter later.
			mSelectedItemId = newsModel.getId();
			openFacebookPost(newsModel);
		}
	}

	@Override
	protected void performSecondaryClickAction(Object object) {
		if (object instanceof FacebookNewsModel) {
		}
	}

	private void openFacebookPost(FacebookNewsModel newsModel) {
		if (getActivity() != null) {
			// Without a detail container the post opens in a separate activity; with one, a detail
			// fragment replaces the container's content.
			View container = getActivity().findViewById(R.id.single_tweet_fragment);			
			boolean isLarge = container==null;
			if (isLarge)  {
				Intent i = new Intent(getActivity(), SingleFacebookViewActivity.class);
				i.putExtra("EXTRA_FACEBOOK_POST", newsModel);
				getActivity().startActivity(i);
			} else {				
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				SingleFacebookViewFragment singleFacebookItemFragment = new SingleFacebookViewFragment();
				fragmentTransaction.replace(R.id.single_tweet_fragment, singleFacebookItemFragment);
				fragmentTransaction.commit();
				singleFacebookItemFragment.updateFacebookPost(this, newsModel);
			}
		}
	}

	private void loadNews(String requestType, final boolean isNewRequest) {

		// The progress bar is shown only when no posts are on screen.
		if (getListAdapter()==null || getListAdapter().isEmpty()) {
			showProgressBar();
		}

		Bundle params = new Bundle();
		params.putString("paramRequestString", requestType);
		// New requests send no cursor and fetch the newest posts; appending requests add both,
		// e.g. limit "25" and until "1400000123".
		if (!isNewRequest) { 
			if (!TextUtils.isEmpty(pagingLimit))
				params.putString("limit", pagingLimit);
			if (!TextUtils.isEmpty(pagingUntil))
				params.putString("until", pagingUntil);
		}

		final FragmentActivity activity = getActivity(); 
		FacebookSession fs = FacebookSession.restore(getActivity());
		// Cancels any unfinished load so a new one does not run beside it.
		if(facebookNewsfeedLoadTask!=null && facebookNewsfeedLoadTask.getStatus()!=AsyncTask.Status.FINISHED)
			facebookNewsfeedLoadTask.cancel(true);
		// With no saved session, handleFacebookEnable shows the login panel instead of loading.
		if (fs == null) {
			handleFacebookEnable();
			if(facebookNewsfeedLoadTask!=null && facebookNewsfeedLoadTask.getStatus()!=AsyncTask.Status.FINISHED)
				facebookNewsfeedLoadTask.cancel(true);
		} else {
			facebookNewsfeedLoadTask = new FacebookNewsfeedLoadTask(this, fs.getFb(), FacebookNewsfeedLoadTask.MODE_LOAD_NEWS, new FacebookNewsfeedLoadTask.LoadNewsListener() {

				@Override
				public void onNewsDownloaded(Bundle result) {
					// A result without the list key is treated like an empty feed.
					if(result.containsKey("newsListResult")) {
						FacebookNewsAdapter adapter = (FacebookNewsAdapter) getListAdapter();
						List<FacebookNewsModel> newsList = result.getParcelableArrayList("newsListResult");
						if (newsList.isEmpty()) {
							showEmptyViews();
						}
						// The cursor is updated before the activity check, so it advances even
						// when the view is gone.
						String newPagingLimit = result.getString("limit");
						if (newPagingLimit != null)
							pagingLimit = newPagingLimit;
						String newPagingUntil = result.getString("until");
						if (newPagingUntil != null)
							pagingUntil = newPagingUntil;
						if(getActivity() == null) {
							// Activity no longer exists.
							return;
						}
						// A new request clears the cache and swaps in a fresh adapter; an
						// appending request adds to the current one; in both cases the posts are
						// then saved to the cache.
						if (isNewRequest) {
							twApiPlus.clearFacebookCache();	        	   
							UberSocialApplication app = (UberSocialApplication) getActivity().getApplication();
							FacebookNewsAdapter adapter1 = new FacebookNewsAdapter(getActivity(), newsList, app, FacebookNewsfeedFragment.this);
							setListAdapter(adapter1);
						} else if (adapter != null) {
							adapter.addMoreNews(newsList);
						}

						twApiPlus.saveFacebookNews(newsList);
						FlurryLogging.trackEvent("facebook_integration", "news_loaded");
						getPullToRefreshListView().onRefreshComplete();
					} else {
						showEmptyViews();
					}
					hideProgressBar();
				}

				@Override
				public void onDownloadingFailed(FacebookException error) {
					hideProgressBar();
					getPullToRefreshListView().onRefreshComplete();
					NetworkManager.broadcastError(FacebookNewsfeedFragment.this, error, getActivity());
					UCLogger.e(TAG, "onDownloadingFailed reaason=" + error.getReason() + " error=" + error);
					// An authentication error clears the saved session, so handleFacebookEnable
					// switches to the login panel.
					if (error.getReason() == FacebookException.AUTHENTICATION_ERROR) {
						FacebookSession.clearSavedSession(activity);
						handleFacebookEnable();
					} else {
						showEmptyViews();
					}
				}
			});
			facebookNewsfeedLoadTask.execute(params);
		}
	}

	/**
	 * Scrolls to the post whose id was saved in prefs, or to position 0 when no id is saved.
	 */
	private void restoreLastVisiblePostPosition(FacebookNewsAdapter adapter) {
		if (adapter.getCount()==0) {
			return;
		}
		int lastVisibleItemPosition = 0;
		String lastSeenPostId = prefs.getLastVisiblePostId(PREFS_LAST_SEEN_POST_ID);
		if (!TextUtils.isEmpty(lastSeenPostId)) {
			lastVisibleItemPosition = adapter.getItemPosition(lastSeenPostId);
		}
		getListView().setSelection(lastVisibleItemPosition);
	}

	public void updatePostInList(FacebookNewsModel mFacebookPostModel) {
		FacebookNewsAdapter adapter = (FacebookNewsAdapter) getListAdapter();
		// Looks up the post by the id saved in performPrimaryClickAction and copies the updated
		// post's data into it before refreshing the rows.
		FacebookNewsModel newsModel = adapter.getItem(mSelectedItemId);
		newsModel.setNewsModel(mFacebookPostModel);
		adapter.notifyDataSetChanged();
	}

	private void saveLastVisiblePostPosition() {
		FacebookNewsAdapter adapter = (FacebookNewsAdapter) getListAdapter();
		if (adapter==null || adapter.getCount() == 0)
			return;
		// Header and footer counts are subtracted from the last visible position, e.g. 12 with one
		// header and one footer gives 10.
		int lastVisibleItemPosition = getListView().getLastVisiblePosition() - getListView().getHeaderViewsCount() - getListView().getFooterViewsCount();
		int count = getListView().getCount();
		// Clamps the position into the list's range before reading the post id.
		if (lastVisibleItemPosition < 0)
			lastVisibleItemPosition = 0;
		if (lastVisibleItemPosition > count)
			lastVisibleItemPosition = count - 1;
		prefs.setLastVisiblePostId(PREFS_LAST_SEEN_POST_ID, adapter.getItem(lastVisibleItemPosition).getId());
	}

	@Override
	public void onResume() {
		super.onResume();
		showContent();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Any unfinished load is cancelled before the scroll position is saved.
		if (facebookNewsfeedLoadTask!=null && facebookNewsfeedLoadTask.getStatus()!=AsyncTask.Status.FINISHED)
			facebookNewsfeedLoadTask.cancel(true);
		saveLastVisiblePostPosition();
		UCLogger.d(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the saved post id when this fragment is destroyed.
		prefs.setLastVisiblePostId(PREFS_LAST_SEEN_POST_ID, "");
		UCLogger.d(TAG, "onDestroy");
	}

	@Override
	protected void setUpListAdapter() {
	}

	@Override
	protected void showContent() {
		handleFacebookEnable();
	}

	@Override
	public void updateContent() {
		// Always reloads the newest page and replaces the current list.
		String requestType = "me/home";
		loadNews(requestType, true);
	}

	@Override
	public void onRefresh(boolean isAppending) {
		super.onRefresh(isAppending);
		String requestType = "me/home";
		// The list refreshes by pulling up from the bottom, so a true isAppending fetches the next
		// older page and anything else reloads the newest posts.
		if (isAppending) {			
			loadNews(requestType, false);
		} else {
			loadNews(requestType, true);
		}
	}

	@Override
	public String getCaption() {
		return uiInteractionListener.getTxt(R.string.facebook_newsfeed).toString();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UCLogger.d(TAG, "onSaveInstanceState");
    }
	
	/**
	 * Saves the first visible post's created time and the top offset of the first child view,
	 * which handleFacebookEnable uses to restore the scroll position.
	 */
	protected void saveTimelineposition() {
		
		 ListView listView = getListView(); 
		 ListAdapter listadapter = getListAdapter(); 
		 int firstVisibleItemPosition =0;
		 firstVisibleItemPosition= listView.getFirstVisiblePosition(); 
		 if(listadapter!=null && listadapter.getCount()>0 && firstVisibleItemPosition>=0){
			 FacebookNewsModel obj = (FacebookNewsModel) listadapter.getItem(firstVisibleItemPosition); 
		     int yPos =0;
		     View v = listView.getChildAt(0);
			 if(v!=null){
				 yPos =	v.getTop();	
				 UCLogger.d(TAG, "yPos = " + yPos);
			 }					     
	         
	         long createdTime = obj.getCreatedTime();
	 
		 twApiPlus.saveTimelineState(SAVE_TIMELINE_TAG, createdTime, 0L, FB_ACCOUNT_ID, yPos); 
		 }
		 
	}
	@Override
	public void onPause() {
		super.onPause();
		// The timeline position is saved on every pause.
		saveTimelineposition();
	}


}
