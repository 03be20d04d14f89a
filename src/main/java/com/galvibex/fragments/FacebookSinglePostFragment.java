/*
 * Shows one Facebook post as a header (author, profile picture, message, and either a link block
 * or a picture) above a list of comments, and lets the user like or unlike the post and add
 * comments. A caller hands in the post through setNewsFromFragment or setNewsWithListener.
 * refreshViews then clears the comment list, asks the server for the current like state, binds the
 * header views, loads the profile image and fetches the comments. Every server call builds a
 * Bundle whose "paramRequestString" is the post id plus an edge, and runs it through
 * FacebookRequestTask with a numeric request kind. After a like change or a new comment succeeds,
 * the updated model is pushed back to the listener or to the newsfeed fragment.
 */
package com.galvibex.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.galvibex.UberSocialApplication;
import com.galvibex.fragments.base.BaseUberSocialFragment;
import com.galvibex.fragments.uberbarfragments.FacebookNewsfeedFragment;
import com.galvibex.helper.FacebookLoginHelper;
import com.galvibex.helper.ThemeUtils;
import com.galvibex.model.facebook.FacebookCommentModel;
import com.galvibex.model.facebook.FacebookNewsModel;
import com.galvibex.net.BitmapSaver;
import com.galvibex.net.FacebookRequestTask;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsTracker;
import com.galvibex.ui.drawable.RoundedBackgroundDrawable2;
import com.galvibex.ui.drawable.SolidColorDrawable;
import com.galvibex.ui.adapter.FacebookCommentAdapter;
import com.galvibex.ui.widgets.CachedImageView;
import com.galvibex.ui.widgets.ThemedProgressDialog;
import com.solronex.helper.LogHelper;
import com.lantator.R;

import java.util.ArrayList;

public class FacebookSinglePostFragment extends BaseUberSocialFragment
{

	/**
	 * Created in onCreate and stopped in onDestroy; on a token change it only logs whether the
	 * session is closed.
	 */
	AccessTokenTracker accessTokenTracker;

	private FacebookNewsModel newsModel;
	/**
	 * The two possible receivers of an edited model; either may be null, depending on which setter
	 * the caller used.
	 */
	private FacebookNewsfeedFragment uberbarFragment;
	private View rootView;
	private View headerView;
	private TextView authorName;
	private CachedImageView profileImage;
	private TextView messageText;
	private CachedImageView postPicture;
	private TextView linkText;
	private CachedImageView linkPicture;
	private Button likeButton;
	private EditText commentEditText;
	private NewsChangeListener newsChangeListener;
	private ImageButton commentButton;
	/**
	 * Mirrors the server's like state for the current user. It is set by checkLikeStatus and by
	 * successful like results, and it picks request kind 3 or 2 in toggleLike.
	 */
	private boolean liked;
	private CallbackManager callbackManager;

	public FacebookSinglePostFragment() {
		// Nothing is written in onSaveInstanceState, so a recreated instance starts with newsModel
		// null and shows nothing until a setter is called again.
		setRetainInstance(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView and onViewCreated, so the header views exist. If no post has
		// been set yet, refreshViews does nothing.
		loadContent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Shared by every login started from this fragment; onActivityResult must forward to it
		// for those logins to complete.
		callbackManager = CallbackManager.Factory.create();
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				logAccessState(currentAccessToken, null);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept in a field because the setters test it to decide whether the views are ready to be
		// refreshed.
		rootView = inflater.inflate(R.layout.fragment_facebook_single, null);

		// Inflated on its own and added as a list header in onViewCreated, so the post scrolls
		// together with its comments.
		headerView = inflater.inflate(R.layout.partial_facebook_post_header, null);
		authorName = (TextView) headerView.findViewById(R.id.fb_author_name);
		profileImage = (CachedImageView) headerView.findViewById(R.id.fb_user_profile_image);
		likeButton = (Button) headerView.findViewById(R.id.fb_like_button);
		messageText = (TextView) headerView.findViewById(R.id.fb_post_message);
		postPicture = (CachedImageView) headerView.findViewById(R.id.fb_post_picture);
		linkText = (TextView) headerView.findViewById(R.id.fb_link_text);
		linkPicture = (CachedImageView) headerView.findViewById(R.id.fb_link_picture);

		commentEditText = (EditText) rootView.findViewById(R.id.fb_post_comment_text);
		commentButton = (ImageButton) rootView.findViewById(R.id.fb_post_comment_button);

		setupListeners();

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		rootView.findViewById(R.id.dividerline).setBackgroundDrawable(new SolidColorDrawable(accountManager.dividerColor));

		// Stays disabled until checkLikeStatus reports the current state, so a first tap cannot
		// send the wrong request kind.
		likeButton.setEnabled(false);

		// Added here, before refreshViews attaches any adapter to the list.
		getListView().addHeaderView(headerView);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only logs the session state; it does not trigger a refresh.
		if (AccessToken.getCurrentAccessToken() != null) {
			logAccessState(AccessToken.getCurrentAccessToken(), null);
		}
	}

	@Override
	public void onDestroy() {
		accessTokenTracker.stopTracking();
		super.onDestroy();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void logAccessState(AccessToken accessToken, Exception exception) {

		// A token counts as closed when it is absent or expired.
		boolean closed = accessToken == null || accessToken.isExpired();

		LogHelper.logDebug("SingleFacebookView", "closed: " + closed);

	}

	@Override
	public void onPause() {
		super.onPause();
	}



	@Override
	protected void loadContent() {
		refreshViews();

		AnalyticsTracker.trackEvent("facebook_integration", "single_post");
	}

	private void setupListeners()
	{
		likeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The like action is gated by the login helper and proceeds only in
				// onAlreadyGranted. The other callbacks are empty, so after a fresh login the user
				// has to tap again.
				FacebookLoginHelper.logInWithFragment(FacebookSinglePostFragment.this, callbackManager, new FacebookLoginHelper.FacebookLoginListener()
				{
					@Override
					public void onLoginSucceeded(LoginResult loginResult)
					{

					}

					@Override
					public void onLoginCancelled()
					{

					}

					@Override
					public void onLoginError(FacebookException error)
					{

					}

					@Override
					public void onAlreadyGranted() {
						// Disabled while the request is pending to block double taps. Every result
						// path in toggleLike enables it again.
						likeButton.setEnabled(false);
						toggleLike();
					}
				});
			}
		});

		commentButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String txt = commentEditText.getText().toString();
				// Empty text is ignored, and the keyboard is hidden only after a submit.
				if ( txt.length() > 0  )
				{
					submitComment();

					InputMethodManager imm = (InputMethodManager)commentEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
				}
			}
		});

		commentEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});



		commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only the IME send action is handled and consumed. Returning false for other
				// actions leaves them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND)
				{
					submitComment();
                    
					InputMethodManager imm = (InputMethodManager)commentEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
	}

	private void toggleLike()
	{

		Bundle data1 = new Bundle();
		// Non-cancelable, so the user waits for the result; every callback below dismisses it.
		final ProgressDialog progressDialog = new ThemedProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getActivity().getText(R.string.info_loading));
		progressDialog.show();

		// For example, post id "123_456" gives the path "123_456/likes".
		data1.putString("paramRequestString", newsModel.getId() + "/likes");

		// 3 removes the like, 2 adds it
		new FacebookRequestTask(this, "YOUR_FACEBOOK_APP_ID",
				liked ? 3 : 2,
				new FacebookRequestTask.PostResultListener()
				{
					// On failure the count, the button label and liked are left unchanged; only
					// the button and the dialog are restored.
					@Override
					public void onError(com.galvibex.net.api.facebook.FacebookException e)
					{
						likeButton.setEnabled(true);
						progressDialog.dismiss();
						if (getActivity() != null) {
							NetworkManager.sendNetworkError(FacebookSinglePostFragment.this, e, getActivity());
						}
					}

					@Override
					public void onDeleteResult(Bundle result)
					{

						// A false booleanResult leaves the state untouched, exactly as in the
						// error path.
						if (result.getBoolean("booleanResult"))
						{
							// Local update with no reload: a count of 10 becomes 9, and with liked
							// now false the next tap sends kind 2.
							newsModel.setLikeCount(newsModel.getLikeCount() - 1);
							likeButton.setText(R.string.facebook_like);
							liked = false;

							likeButton.setEnabled(true);
							dismissAndNotify();
						}
						else
						{
							likeButton.setEnabled(true);
							progressDialog.dismiss();
						}

					}

					@Override
					public void onPostResult(Bundle result)
					{

						if (result.getBoolean("booleanResult"))
						{
							newsModel.setLikeCount(newsModel.getLikeCount() + 1);
							likeButton.setText(R.string.facebook_unlike);
							liked = true;

							likeButton.setEnabled(true);
							dismissAndNotify();
						}
						else
						{
							likeButton.setEnabled(true);
							progressDialog.dismiss();
						}
					}

					// The listener takes precedence. The newsfeed fragment is updated only when
					// there is no listener and the feed is visible.
					private void dismissAndNotify()
					{
						progressDialog.dismiss();

						if ( newsChangeListener != null )
						{
							newsChangeListener.onNewsChanged(newsModel);
						}
						else if (uberbarFragment != null && uberbarFragment.isVisible())
						{
							uberbarFragment.saveNewsModel(newsModel);
						}
					}
				}).executeRequest(data1);
	}

	private void submitComment()
	{
		final String message = commentEditText.getText().toString();
		// The editor's send action reaches here without an emptiness check, so blank text is
		// filtered at this point as well.
		if (message != null && !"".equals(message))
		{
			FacebookLoginHelper.logInWithFragment(this, callbackManager, new FacebookLoginHelper.FacebookLoginListener()
			{
				@Override
				public void onLoginSucceeded(LoginResult loginResult)
				{

				}

				@Override
				public void onLoginCancelled()
				{

				}

				@Override
				public void onLoginError(FacebookException error)
				{

				}

				@Override
				public void onAlreadyGranted() {
					postComment();
				}
			});
		}
	}

	private void postComment()
	{
		// Captured before the request, so the local comment model holds the text that was actually
		// sent.
		final String commentText = commentEditText.getText().toString();
		// Re-enabled when the reply carries "stringResult" or when an error is reported.
		commentButton.setEnabled(false);

          Bundle data1 = new Bundle();
		  data1.putString("paramRequestString", newsModel.getId() + "/comments");
		  data1.putString("message", commentText);


		new FacebookRequestTask(this, "YOUR_FACEBOOK_APP_ID", 5, new FacebookRequestTask.CommentListListener()
		{
			@Override
			public void onCommentListLoaded(Bundle bundle)
			{
				// "stringResult" carries the new comment's id. A local model is built and appended
				// instead of reloading the whole thread.
				if ( bundle.containsKey("stringResult") )
				{
					FacebookCommentModel newComment = new FacebookCommentModel();
					newComment.setId(bundle.getString("stringResult"));
					newComment.setMessage(commentText);
					// Stored as epoch milliseconds from the device clock, not as the server's
					// timestamp.
					newComment.setCreatedTime(System.currentTimeMillis());
					newComment.setFromId(tweetService.getFacebookUserId());
					newComment.setFromName(tweetService.getFacebookUserName());
					// The adapter can be null because refreshViews cleared it and loadComments may
					// not have set one yet.
					if (getListAdapter() == null)
					{
						setListAdapter(new FacebookCommentAdapter(getActivity(), new ArrayList<FacebookCommentModel>()));
					}

					FacebookCommentAdapter adapter = (FacebookCommentAdapter)getListAdapter();
					adapter.addComment(newComment);

					// The count is taken from the adapter: three loaded comments plus this one
					// give 4.
					newsModel.setCommentCount( adapter.getCount() );

					commentButton.setEnabled(true);
					commentEditText.setText("");
					// Unlike dismissAndNotify, both receivers are notified here when both are
					// present.
					if (uberbarFragment != null && uberbarFragment.isVisible())
					{
						uberbarFragment.saveNewsModel(newsModel);
					}

					if ( newsChangeListener != null )
					{
						newsChangeListener.onNewsChanged(newsModel);
					}
				}
			}

			@Override
			public void onError(com.galvibex.net.api.facebook.FacebookException e)
			{
				commentButton.setEnabled(true);
				if (getActivity() != null) {
					NetworkManager.sendNetworkError(FacebookSinglePostFragment.this, e, getActivity());
				}
			}
		}).executeRequest(data1);
	}

	/**
	 * Refreshes immediately only once the views exist; otherwise loadContent binds the post later.
	 * This does not clear a listener set earlier.
	 */
	public void setNewsFromFragment(FacebookNewsfeedFragment fragment, FacebookNewsModel news)
	{
		newsModel = news;
		uberbarFragment = fragment;
		if (rootView != null)
		{
			refreshViews();
		}
	}

	/**
	 * Same as setNewsFromFragment, but updates go to the listener, which dismissAndNotify prefers
	 * over the feed.
	 */
	public void setNewsWithListener(FacebookNewsModel news, NewsChangeListener listener)
	{
		newsChangeListener = listener;
		newsModel = news;
		if (rootView != null)
		{
			refreshViews();
		}
	}

	/**
	 * Request kind 6 on the post's likes, filtered by uid. booleanResult true means this user
	 * already likes the post. The button is enabled only on success, so after an error it stays
	 * disabled.
	 */
	private void checkLikeStatus( final String postId, String uid )
	{
		Bundle data = new Bundle();

		data.putString("paramRequestString", postId + "/likes");
		data.putString("uid", uid);

		new FacebookRequestTask(this, "YOUR_FACEBOOK_APP_ID", 6, new FacebookRequestTask.FriendListListener()
		{

			@Override
			public void onFriendListLoaded(Bundle bundle)
			{

				likeButton.setEnabled(true);

				if (bundle.getBoolean("booleanResult"))
				{
					likeButton.setText(R.string.facebook_unlike);
					liked = true;

				}
				else
				{
					likeButton.setText(R.string.facebook_like);
					liked = false;
				}

			}

			@Override
			public void onError(com.galvibex.net.api.facebook.FacebookException e)
			{
				if (getActivity() != null) {
					NetworkManager.sendNetworkError(FacebookSinglePostFragment.this, e, getActivity());
				}
			}
		}).executeRequest(data);

	}

	private void refreshViews()
	{
		if ( newsModel != null )
		{
			// Clears the previous post's comments before the new ones arrive.
			setListAdapter(null);
			// The like status and the comments load asynchronously through FacebookRequestTask,
			// and the images through CachedImageView, so these calls return before any data
			// arrives.
			checkLikeStatus(newsModel.getId(), tweetService.getFacebookUserId() );
			bindPostText();
			loadProfileImage();
			bindLinkAndPicture();
			loadComments();

		}
	}

	private void bindPostText()
	{
		authorName.setText(newsModel.getFromName());

		// Base choice: the message if present; for "status" posts, the description; otherwise the
		// text view is hidden. The type checks below can then override it.
		if (newsModel.getMessage() != null)
		{
			messageText.setText(newsModel.getMessage());
			messageText.setVisibility(View.VISIBLE);
		}
		else
		{
			if ("status".equals(newsModel.getType()) && !TextUtils.isEmpty(newsModel.getDescription()))
			{
				messageText.setText(newsModel.getDescription());
				messageText.setVisibility(View.VISIBLE);
			}
			else
			{
				messageText.setVisibility(View.GONE);
			}
		}

		// For photos with an empty message, a non-empty description is shown instead.
		if ("photo".equals(newsModel.getType()))
		{
			if (TextUtils.isEmpty(newsModel.getMessage()) && !TextUtils.isEmpty(newsModel.getDescription()))
			{
				messageText.setText(newsModel.getDescription());
				messageText.setVisibility(View.VISIBLE);
			}
		}
		else if ("link".equals(newsModel.getType()) || "video".equals(newsModel.getType()))
		{
			// For links and videos with an empty message, the description is shown, or else the
			// author's name followed by the "posted a link" string.
			if (TextUtils.isEmpty(newsModel.getMessage())) {
				if (!TextUtils.isEmpty(newsModel.getDescription())) {
					messageText.setText(newsModel.getDescription());
					messageText.setVisibility(View.VISIBLE);
				} else
					{
					messageText.setText(newsModel.getFromName() + getActivity().getText(R.string.facebook_action_posted_a_link));
					messageText.setVisibility(View.VISIBLE);
				}
			}
		}
		else if ("video".equals(newsModel.getType()))
		{

		}
	}

	private void bindLinkAndPicture()
	{
		String imageUrl;
		// The large picture is preferred, with the plain picture URL as the fallback.
		if ( newsModel.getLargePictureUrl() != null )
		{
			imageUrl = newsModel.getLargePictureUrl();
		} else {
			imageUrl = newsModel.getPictureUrl();
		}

		// A non-empty link text shows the link block and hides the post picture, so a post never
		// shows both.
		if (newsModel.getLinkText(accountManager.getLinkDisplayMode()).length() > 0)
		{
			linkText.setText(newsModel.getLinkText(accountManager.getLinkDisplayMode()));

			postPicture.setVisibility(View.GONE);

			if (imageUrl == null)
			{
				// With no picture, the link gets a rounded background with a 6dp radius: at
				// density 2.0 that is 6*2+0.5 = 12.5, truncated to 12 px.
				linkText.setBackgroundDrawable(new RoundedBackgroundDrawable2((int) (6 * getResources().getDisplayMetrics().density + 0.5f), accountManager.getLinkBackgroundColor(), accountManager.getLinkBackgroundColor()));
				linkPicture.setVisibility(View.GONE);
			}
			else
			{
				linkPicture.loadImage(imageUrl, new CachedImageView.ImageLoadListener()
				{
					@Override
					public void onImageLoaded(CachedImageView cachedImageView)
					{

					}
				});
				// When a link picture is shown, the link text's background is cleared to
				// transparent.
				linkText.setBackgroundColor(0);
				linkPicture.setVisibility(View.VISIBLE);
			}

			linkText.setVisibility(View.VISIBLE);
		}
		else
		{
			// Without link text, the post picture is shown when a URL exists; video posts take the
			// separate bindVideoPicture path.
			linkText.setVisibility(View.GONE);
			linkPicture.setVisibility(View.GONE);

			if ( imageUrl == null )
			{
				postPicture.setVisibility(View.GONE);
			}
			else
			{
				if ("video".equals(newsModel.getType()))
				{
					bindVideoPicture();

				}
				else
				{
					postPicture.loadImage(imageUrl, new CachedImageView.ImageLoadListener()
					{
						@Override
						public void onImageLoaded(CachedImageView cachedImageView)
						{

						}
					});

					postPicture.setVisibility(View.VISIBLE);
				}

			}
		}
	}

	/**
	 * Recomputes the same large-or-small URL as bindLinkAndPicture and shows it in the post
	 * picture.
	 */
	private void bindVideoPicture()
	{
		String imageUrl;
		if ( newsModel.getLargePictureUrl() != null )
		{
			imageUrl = newsModel.getLargePictureUrl();
		} else {
			imageUrl = newsModel.getPictureUrl();
		}

		postPicture.loadImage( imageUrl, new CachedImageView.ImageLoadListener()
		{
			@Override
			public void onImageLoaded(CachedImageView cachedImageView)
			{

			}
		});

		postPicture.setVisibility(View.VISIBLE);
	}

	private void loadComments()
	{

		Bundle data = new Bundle();
		data.putString("paramRequestString", newsModel.getId() + "/comments");
		// The limit is passed as a string, like every other parameter in the Bundle.
		data.putString("limit", String.valueOf(5000));

		new FacebookRequestTask(this, "YOUR_FACEBOOK_APP_ID", 7, new FacebookRequestTask.NewsListListener()
		{
			@Override
			public void onNewsListLoaded(Bundle bundle)
			{
				ArrayList<FacebookCommentModel> result = bundle.getParcelableArrayList("commentsListResult");


				FragmentActivity actv = getActivity();
				// When the list is null or the fragment is detached, no adapter is set and the
				// comment area stays empty.
				if ( result != null && actv != null )
				{
					setListAdapter( new FacebookCommentAdapter(actv, result) );
				}

			}

			@Override
			public void onError(com.galvibex.net.api.facebook.FacebookException e)
			{
				if (getActivity() != null) {
					NetworkManager.sendNetworkError(FacebookSinglePostFragment.this, e, getActivity());
				}

			}
		}).executeRequest(data);
	}

	private void loadProfileImage()
	{
		// Passed with the load so the fetched bitmap is handled with saving enabled.
		BitmapSaver bitmapSaver = new BitmapSaver().setSaveEnabled(true);

		// The URL is built from the author's id and asks for the square variant.
		profileImage.loadImageWithOptions("http://graph.facebook.com/v2.7/" + newsModel.getFromId() + "/picture?type=square", bitmapSaver, new CachedImageView.ImageLoadListener()
		{
			@Override
			public void onImageLoaded(CachedImageView imageView)
			{
			}
		});
	}

	@Override
	protected void onContentReady() {
		super.onContentReady();

		// Theme colors and sizes are applied here rather than in onCreateView, once content is
		// reported ready.
		authorName.setTextColor(ThemeUtils.resolveThemeData(getActivity().getTheme(), R.attr.usernameTextColor));
		likeButton.setTextColor(accountManager.getAccentColor());
		UberSocialApplication app = (UberSocialApplication)getActivity().getApplication();
		ThemeUtils.setSendButtonIcon(commentButton, app);
		linkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, accountManager.fontSize);

		ListView listView = getListView();
		listView.setDivider(new SolidColorDrawable(accountManager.dividerColor));
		// Divider height is 1 pixel, not 1dp.
		listView.setDividerHeight(1);
		listView.setFooterDividersEnabled(true);
	}

	@Override
	public void refresh() {
	}

	/**
	 * Implemented by callers of setNewsWithListener to receive the model after a like change or a
	 * new comment.
	 */
	public interface NewsChangeListener
	{
		void onNewsChanged(FacebookNewsModel newsModel);
	}

}
