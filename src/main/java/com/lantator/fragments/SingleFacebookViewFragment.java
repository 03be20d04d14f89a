/*
 * Shows one Facebook newsfeed post as a list whose header holds the post and whose rows are its
 * comments, and lets the user like, unlike and comment on it. A caller hands in the post through
 * one of the two updateFacebookPost overloads, either before or after the view exists.
 * onCreateView inflates the main view and a separate header view and restores the Facebook
 * session, onViewCreated attaches the header, and onActivityCreated then fills the header, checks
 * the like state and downloads comments. Every network call runs through FacebookNewsfeedLoadTask,
 * whose listener callbacks update the widgets and shared fields such as isLiked and the post's
 * counts. After a like, unlike or added comment, the changed model is reported to the change
 * listener or the parent newsfeed fragment.
 */
package com.lantator.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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

import com.lantator.R;
import com.lantator.SingleFacebookViewActivity;
import com.lantator.UberSocialApplication;
import com.lantator.fragments.base.BaseUberSocialFragment;
import com.lantator.fragments.uberbarfragments.FacebookNewsfeedFragment;
import com.lantator.helper.ThemeHelper;
import com.lantator.model.facebook.FacebookCommentModel;
import com.lantator.model.facebook.FacebookNewsModel;
import com.lantator.net.FacebookNewsfeedLoadTask;
import com.lantator.net.ImageBuilder;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.facebook.FacebookException;
import com.lantator.net.api.facebook.FacebookSession;
import com.lantator.ui.adapter.FacebookCommentsAdapter;
import com.lantator.ui.drawable.TwoColorDividerLine;
import com.lantator.ui.drawable.VerticalDividerLine;
import com.lantator.ui.widgets.CachedImageView;

import java.util.ArrayList;
import java.util.List;

public class SingleFacebookViewFragment extends BaseUberSocialFragment {

    /**
     * Set only by the overload of updateFacebookPost that takes a parent fragment; while it is
     * visible, it is told to redraw the changed post in its own list.
     */
    private FacebookNewsfeedFragment   mParentFragment;

    private static final String TAG   = "SingleFacebookView";

    /**
     * Post being shown; its like and comment counts are changed in place, and the same object is
     * passed back to the listener or parent.
     */
    private FacebookNewsModel          mCurrentPost;

    protected FacebookCommentsAdapter  adpater;

    private CachedImageView            mProfileImage;

    private TextView                   mUserName;

    private Button                     mLikeButton;

    private TextView                   mMessageArea;

    private CachedImageView            mPicture;

    private TextView                   mLinkText;

    private CachedImageView            mLinkPicture;

    private EditText                   mPostCommentArea;

    private ImageButton                mPostCommentButton;

    private View                       mMainView;

    private ListView                   mCommentsList;

    private FacebookSession            mFacebookSession;

    /**
     * Whether the current user likes the post, as reported by checkLikePossibility and flipped
     * after each successful like or unlike; it picks the request mode on the next click.
     */
    private boolean                    isLiked;

    /**
     * Set only by the overload of updateFacebookPost that takes a listener; each overload leaves
     * the other notification target as it was.
     */
    private ChangePostListener         mChangeListener;

    /**
     * Header row that carries the post's widgets, so the post scrolls together with the comments
     * below it.
     */
    private View                       mListHeader;

    /**
     * Callback that receives the same post model after its like or comment count has been changed
     * here.
     */
    public interface ChangePostListener {
        void onPostChanged(FacebookNewsModel model);
    }

    public SingleFacebookViewFragment() {
        super();
        // The instance is not kept when the activity is re-created, so in a new instance the post
        // and listener are null until updateFacebookPost is called again.
        this.setRetainInstance(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so the header is already attached when this first sets the
        // list adapter.
        showContent();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Post widgets are looked up in the header view and the comment entry widgets in the main
        // view; initListeners must come after these lookups because it attaches to those views.
        mMainView = inflater.inflate(R.layout.fragment_facebook_single, null);
        mListHeader = inflater.inflate(R.layout.partial_facebook_post_header, null);
        mProfileImage = (CachedImageView) mListHeader.findViewById(R.id.fb_user_profile_image);
        mUserName = (TextView) mListHeader.findViewById(R.id.fb_author_name);
        mLikeButton = (Button) mListHeader.findViewById(R.id.fb_like_button);
        mMessageArea = (TextView) mListHeader.findViewById(R.id.fb_post_message);
        mPicture = (CachedImageView) mListHeader.findViewById(R.id.fb_post_picture);
        mLinkText = (TextView) mListHeader.findViewById(R.id.fb_link_text);
        mLinkPicture = (CachedImageView) mListHeader.findViewById(R.id.fb_link_picture);
        mPostCommentArea = (EditText) mMainView.findViewById(R.id.fb_post_comment_text);
        mPostCommentButton = (ImageButton) mMainView.findViewById(R.id.fb_post_comment_button);
        initListeners();
        // The session is restored once per view creation, and every request below takes its
        // Facebook client and user id from it.
        handleFacebookEnable();
        return mMainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View dividerline = mMainView.findViewById(R.id.dividerline);
        dividerline.setBackgroundDrawable(new TwoColorDividerLine(theme.linePairs));
        // Stays disabled until checkLikePossibility reports the like state, so a click cannot send
        // a like or unlike while isLiked is not yet known.
        mLikeButton.setEnabled(false);
        getListView().addHeaderView(mListHeader);
    }

    @Override
    public void updateContent() {
    }

    @Override
    protected void showContent() {
        // Does nothing if no post has been handed in yet; updateFacebookPost fills the view later.
        fillFacebookPostInfo();
        FlurryLogging.trackEvent("facebook_integration", "single_post");
    }

    private void initListeners() {

        mLikeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLikeButton.setEnabled(false);
                doLikeOrUnlike();
            }

        });

        mPostCommentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only non-empty text is sent; the keyboard is hidden with the main view's window
                // token once the comment request has started.
                if ((mPostCommentArea.getText().toString()).length() > 0) {
                    addComment();
                    InputMethodManager imm = (InputMethodManager)mPostCommentArea.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mMainView.getWindowToken(), 0);
                }
            }

        });

        mPostCommentArea.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPostCommentArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the send action; any other editor action returns false
                // so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Disabled until the request fails or the comment is added, so a repeated send
                    // cannot post twice. Empty text sends nothing, so the button stays enabled.
                    if (mPostCommentArea.getText().length() > 0) mPostCommentButton.setEnabled(false);
                    addComment();
                    InputMethodManager imm = (InputMethodManager)mPostCommentArea.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mMainView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Sends a like or unlike request for the post, choosing the mode from isLiked. On success the
     * callback adjusts the local count by one, for example 10 likes become 11 after a like,
     * switches the button label to the opposite action, and notifies the listener or parent. A
     * refused request only re-enables the button and closes the dialog.
     */
    private void doLikeOrUnlike() {
        Bundle params = new Bundle();
        final ProgressDialog progress = new ProgressDialog(getActivity());
        // The non-cancelable dialog blocks the screen until update(), a refused request or the
        // failure callback dismisses it.
        progress.setCancelable(false);
        progress.setMessage(getActivity().getText(R.string.info_loading));
        progress.show();
        // The request path is the post id followed by "/likes".
        params.putString("paramRequestString", mCurrentPost.getId() + "/likes");
        // task type 3 unlikes, 2 likes
        new FacebookNewsfeedLoadTask(this, mFacebookSession.getFb(), isLiked ? FacebookNewsfeedLoadTask.MODE_UNLIKE_THIS : FacebookNewsfeedLoadTask.MODE_LIKE_THIS, new FacebookNewsfeedLoadTask.LikeListener() {

            @Override
            public void onDownloadingFailed(FacebookException error) {
                mLikeButton.setEnabled(true);
                progress.dismiss();
                if (getActivity() != null) {
                    NetworkManager.broadcastError(SingleFacebookViewFragment.this, error, getActivity());
                }
            }

            @Override
            public void onUnLike(Bundle result) {
                if (result.getBoolean("booleanResult")) {
                    mCurrentPost.setLikesCount(mCurrentPost.getLikesCount() - 1);
                    mLikeButton.setText(R.string.facebook_like);
                    isLiked = false;
                    mLikeButton.setEnabled(true);
                    update();
                } else {
                    mLikeButton.setEnabled(true);
                    progress.dismiss();
                }
            }

            @Override
            public void onLike(Bundle result) {
                if (result.getBoolean("booleanResult")) {
                    mCurrentPost.setLikesCount(mCurrentPost.getLikesCount() + 1);
                    mLikeButton.setText(R.string.facebook_unlike);
                    isLiked = true;
                    mLikeButton.setEnabled(true);
                    update();
                } else {
                    mLikeButton.setEnabled(true);
                    progress.dismiss();
                }
            }

            // Closes the dialog and notifies exactly one target: the change listener if one is
            // set, otherwise the parent fragment, and the parent only while it is visible.
            private void update() {
                progress.dismiss();
                if (mChangeListener != null) {
                    mChangeListener.onPostChanged(mCurrentPost);
                } else if (mParentFragment != null && mParentFragment.isVisible()) {
                    mParentFragment.updatePostInList(mCurrentPost);
                }
            }
        }).execute(params);
    }

    /**
     * Posts the comment text to the post's "/comments" path and, on success, builds the comment
     * locally instead of reloading the list. postText is captured here so the model uses the text
     * that was sent even if the field changes during the request.
     */
    private void addComment() {
        final String postText = mPostCommentArea.getText().toString();
        if (postText == null || "".equals(postText)) {
            return;
        }

        Bundle params = new Bundle();
        params.putString("paramRequestString", mCurrentPost.getId() + "/comments");
        params.putString("message", postText);
        // task type 5 adds a comment
        new FacebookNewsfeedLoadTask(this, mFacebookSession.getFb(), FacebookNewsfeedLoadTask.MODE_ADD_COMMENT, new FacebookNewsfeedLoadTask.AddCommentListener() {

            @Override
            public void onDownloadingFailed(FacebookException error) {
                mPostCommentButton.setEnabled(true);
                if (getActivity() != null) {
                    NetworkManager.broadcastError(SingleFacebookViewFragment.this, error, getActivity());
                }
            }

            @Override
            public void onCommentAdded(Bundle result) {
                // The new comment's id arrives under "stringResult"; without that key nothing is
                // updated, and the send button stays as it was.
                if (result.containsKey("stringResult")) {
                    FacebookCommentModel comment = new FacebookCommentModel();
                    comment.setId(result.getString("stringResult"));
                    comment.setMessage(postText);
                    comment.setCreatedTime(System.currentTimeMillis());
                    comment.setFromId(mFacebookSession.getUid());
                    comment.setFromName(mFacebookSession.getName());
                    // No adapter exists yet if the comments download has not finished or brought
                    // back no list; a later download replaces this adapter with the full list.
                    if (getListAdapter() == null) {
                        setListAdapter(new FacebookCommentsAdapter(getActivity(), new ArrayList<FacebookCommentModel>()));
                    }

                    FacebookCommentsAdapter adapter = (FacebookCommentsAdapter)getListAdapter();
                    adapter.addComment(comment);
                    // The comment count is taken from the adapter, so a post with 4 listed
                    // comments ends up with a count of 5.
                    mCurrentPost.setCommentsCount(adapter.getCount());
                    mPostCommentButton.setEnabled(true);
                    mPostCommentArea.setText("");

                    // Unlike the like path, both the parent and the change listener may be
                    // notified here.
                    if (mParentFragment != null && mParentFragment.isVisible()) {
                        mParentFragment.updatePostInList(mCurrentPost);
                    }

                    if (mChangeListener != null) {
                        mChangeListener.onPostChanged(mCurrentPost);
                    }
                }
            }

        }).execute(params);
    }

    /**
     * Stores the post; if the view already exists it is refilled at once, otherwise showContent
     * fills it after the activity is created.
     */
    public void updateFacebookPost(FacebookNewsfeedFragment parentFragment, FacebookNewsModel post) {
        mCurrentPost = post;
        mParentFragment = parentFragment;
        if (mMainView != null) {
            fillFacebookPostInfo();
        }
    }

    public void updateFacebookPost(FacebookNewsModel post, ChangePostListener listener) {
        mChangeListener = listener;
        mCurrentPost = post;
        if (mMainView != null) {
            fillFacebookPostInfo();
        }
    }

    private void handleFacebookEnable() {
        if (getActivity() != null) {
            mFacebookSession = FacebookSession.restore(getActivity());
        }
    }

    /**
     * Asks whether the given user already likes the object; the answer under "booleanResult" sets
     * the button label, isLiked and re-enables the button. On failure only the error is broadcast,
     * and only while the fragment is attached.
     */
    private void checkLikePossibility(String objectId, String userId) {
        Bundle params = new Bundle();
        params.putString("paramRequestString", objectId + "/likes");
        params.putString("uid", userId);
        // task type 6 checks whether the user already likes the object
        new FacebookNewsfeedLoadTask(this, mFacebookSession.getFb(), FacebookNewsfeedLoadTask.MODE_CHECK_LIKE_POSSIBILITY, new FacebookNewsfeedLoadTask.CheckLikePossibilityListener() {

            @Override
            public void onDownloadingFailed(FacebookException error) {
                if (getActivity() != null) {
                    NetworkManager.broadcastError(SingleFacebookViewFragment.this, error, getActivity());
                }
            }

            @Override
            public void onCheckingComplete(Bundle result) {
                mLikeButton.setEnabled(true);
                if (result.getBoolean("booleanResult")) {
                    mLikeButton.setText(R.string.facebook_unlike);
                    isLiked = true;
                } else {
                    mLikeButton.setText(R.string.facebook_like);
                    isLiked = false;
                }
            }

        }).execute(params);
    }

    private void fillFacebookPostInfo() {
        if (mCurrentPost != null) {
            // Clearing the adapter removes the previous post's comments while the new ones
            // download.
            setListAdapter(null);
            checkLikePossibility(mCurrentPost.getId(), mFacebookSession.getUid());
            fillMainContent();
            loadProfileImage();
            fillLinkContent();
            loadComments();

        }
    }

    /**
     * Picks the header text. A non-null message is shown first; failing that, a status post shows
     * its story, otherwise the text is hidden. Photo and link posts then override an empty
     * message: a photo uses its story if there is one, and a link uses its story or, with no
     * story, the author's name followed by the "posted a link" text.
     */
    private void fillMainContent() {
        mUserName.setText(mCurrentPost.getFromName());
        if (mCurrentPost.getMessage() != null) {
            mMessageArea.setText(mCurrentPost.getMessage());
            mMessageArea.setVisibility(View.VISIBLE);
        } else if ("status".equals(mCurrentPost.getType()) && !TextUtils.isEmpty(mCurrentPost.getStory())) {
            mMessageArea.setText(mCurrentPost.getStory());
            mMessageArea.setVisibility(View.VISIBLE);
        } else {
            mMessageArea.setVisibility(View.GONE);
        }

        if ("photo".equals(mCurrentPost.getType())) {
            if (TextUtils.isEmpty(mCurrentPost.getMessage()) && !TextUtils.isEmpty(mCurrentPost.getStory())) {
                mMessageArea.setText(mCurrentPost.getStory());
                mMessageArea.setVisibility(View.VISIBLE);
            }
        } else if ("link".equals(mCurrentPost.getType())) {
            if (TextUtils.isEmpty(mCurrentPost.getMessage())) {
                if (!TextUtils.isEmpty(mCurrentPost.getStory())) {
                    mMessageArea.setText(mCurrentPost.getStory());
                    mMessageArea.setVisibility(View.VISIBLE);
                } else {
                    mMessageArea.setText(mCurrentPost.getFromName() + getActivity().getText(R.string.facebook_action_posted_a_link));
                    mMessageArea.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Chooses between the link layout and the plain picture layout. The picture URL prefers the
     * normal-size URL over the default one. When the post has a styled link description, the main
     * picture is hidden and the link picture shows if a URL exists; otherwise the main picture
     * alone shows if a URL exists.
     */
    private void fillLinkContent() {
        String pictureUrl = null;
        if (mCurrentPost.getNormalPictureUrl() != null) {
            pictureUrl = mCurrentPost.getNormalPictureUrl();
        } else {
            pictureUrl = mCurrentPost.getPictureUrl();
        }
        if (mCurrentPost.getStyledLinkDescription(theme.getLinkColor()).length() > 0) {
            mLinkText.setText(mCurrentPost.getStyledLinkDescription(theme.getLinkColor()));
            mPicture.setVisibility(View.GONE);
            if (pictureUrl == null) {
                mLinkText.setBackgroundDrawable(new VerticalDividerLine((int)(6 * this.getResources().getDisplayMetrics().density + 0.5f), theme.getSmallTextColor(), theme.getSmallTextColor()));
                mLinkPicture.setVisibility(View.GONE);
            } else {
                mLinkPicture.downloadFromUrl(pictureUrl, new CachedImageView.ImageDownloadListener() {
                    @Override
                    public void imageDownloaded(CachedImageView imageView) {
                    }
                });
                mLinkText.setBackgroundColor(Color.TRANSPARENT);
                mLinkPicture.setVisibility(View.VISIBLE);
            }
            mLinkText.setVisibility(View.VISIBLE);
        } else {
            mLinkText.setVisibility(View.GONE);
            mLinkPicture.setVisibility(View.GONE);
            if (pictureUrl == null) {
                mPicture.setVisibility(View.GONE);
            } else {
                mPicture.downloadFromUrl(pictureUrl, new CachedImageView.ImageDownloadListener() {
                    @Override
                    public void imageDownloaded(CachedImageView imageView) {
                    }
                });
                mPicture.setVisibility(View.VISIBLE);
            }
        }

    }

    private void loadComments() {
        Bundle params = new Bundle();
        params.putString("paramRequestString", mCurrentPost.getId() + "/comments");
        // Asks for up to 5000 comments, so the whole thread normally arrives in one request.
        params.putString("limit", String.valueOf(5000));
        // task type 7 loads the comments
        new FacebookNewsfeedLoadTask(this, mFacebookSession.getFb(), FacebookNewsfeedLoadTask.MODE_LOAD_COMMENTS, new FacebookNewsfeedLoadTask.LoadCommentsListener() {

            @Override
            public void onDownloadingFailed(FacebookException error) {
                if (getActivity() != null) {
                    NetworkManager.broadcastError(SingleFacebookViewFragment.this, error, getActivity());
                }
            }

            @Override
            public void onCommentsDownloaded(Bundle result) {
                // The download replaces the adapter only when a list came back and the fragment is
                // still attached to an activity.
                List<FacebookCommentModel> commentsList = result.getParcelableArrayList("commentsListResult");
                Activity activity = getActivity();
                if (commentsList != null && activity != null) {
                    setListAdapter(new FacebookCommentsAdapter(activity, commentsList));
                }
            }

        }).execute(params);
    }

    private void loadProfileImage() {
        ImageBuilder imgBuilder = new ImageBuilder();
        imgBuilder.setRoundCorners(true);
        // The author's square profile picture is requested from the Graph API by the author's id,
        // with rounded corners; the completion listener does nothing.
        mProfileImage.downloadFromUrl("http://graph.facebook.com/" + mCurrentPost.getFromId() + "/picture?type=square", imgBuilder, new CachedImageView.ImageDownloadListener() {
            @Override
            public void imageDownloaded(CachedImageView imageView) {
            }
        });
    }

    /**
     * Applies the current theme's colors and font size to the header widgets, the comment list and
     * its divider.
     */
    protected void handleColorThemeing() {
        super.handleColorThemeing();

        mUserName.setTextColor(theme.getTweetNameColor());
        mMessageArea.setTextColor(theme.getTweetPlainTextColor());
        mLikeButton.setTextColor(theme.getButtonTextColor());

        UberSocialApplication application = (UberSocialApplication)getActivity().getApplication();
        ThemeHelper.setSendIcon(mPostCommentButton, application);

        // The comment field's text is always black, whatever the theme.
        mPostCommentArea.setTextColor(Color.BLACK);
        mLinkText.setTextColor(theme.getTweetPlainTextColor());
        mLinkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.fontSize);

        ListView list = getListView();
        list.setCacheColorHint(theme.singleViewBackground);
        list.setBackgroundColor(theme.singleViewBackground);
        TwoColorDividerLine dividerLine = new TwoColorDividerLine(theme.linePairs);
        list.setDivider(dividerLine);
        list.setDividerHeight(1);
        list.setFooterDividersEnabled(true);

        // Hosted in its own single-post activity, the views use the theme's general background; in
        // any other activity they use the single-view background.
        if (getActivity() instanceof SingleFacebookViewActivity) {
            mListHeader.setBackgroundColor(theme.getBackgroundColor());
            mMainView.setBackgroundColor(theme.getBackgroundColor());
        } else {
            mListHeader.setBackgroundColor(theme.singleViewBackground);
            mMainView.setBackgroundColor(theme.singleViewBackground);
        }
    }

}
