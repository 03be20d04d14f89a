/*
 * Runs one Facebook Graph request on a background thread and hands the parsed outcome to a
 * listener on the UI thread. The mode given to the constructor picks the request in sendRequest:
 * load the home feed, like or unlike a post, add a comment, check whether a user is among a post's
 * likers, or load comments. doInBackground stores the argument Bundle in mParams. The request
 * helpers and parsers record any failure in mException, and onPostExecute reads it to choose
 * between the failure callback and the success callback that matches the listener's interface. An
 * AsyncTask runs only once, so a new task is built for each request.
 */
package com.lantator.net;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.lantator.R;
import com.lantator.fragments.base.BaseUberSocialFragment;
import com.lantator.model.facebook.FacebookCommentModel;
import com.lantator.model.facebook.FacebookNewsModel;
import com.lantator.net.api.facebook.FacebookException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookNewsfeedLoadTask extends AsyncTask<Bundle, Void, Bundle>{
	
	private static final String TAG = "FacebookNewsfeedLoadTask";
	/**
	 * Message of the INCORRECT_PARAMETERS_ERROR exception raised when a mode's required keys are
	 * missing from mParams.
	 */
	private static final String INCORRECT_PARAMS_TEXT = 
		"List of parameters not containes all needeble parameters.";

	public static final String QUERY_ME_HOME = "me/home";
	/**
	 * Filled with a photo's object id, a size name and the current access token to build the three
	 * picture links of a photo post.
	 */
	private static final String PICTURE_URL_TEMPLATE = "https://graph.facebook.com/%1$s/picture?type=%2$s&access_token=%3$s";
	
	/**
	 * Key of the Graph path to request; every mode requires it in the argument Bundle.
	 */
	public static final String PARAM_REQUEST_STRING = "paramRequestString";
	public static final String PARAM_LIMIT = "limit";
	public static final String PARAM_UNTIL = "until";
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_QUERIES = "queries";
	public static final String PARAM_METHOD = "method";
	public static final String PARAM_USER_ID = "uid";

	/**
	 * Keys under which results go into the Bundle handed to the listener; the mode decides which
	 * one is set.
	 */
	public static final String RESULT_NEWS_LIST = "newsListResult";
	public static final String RESULT_COMMENTS_LIST = "commentsListResult";
	public static final String RESULT_BOOLEAN_RESULT = "booleanResult";
	public static final String RESULT_STRING_RESULT = "stringResult";
	public static final String RESULT_EXCEPTION = "exceptionResult";
	
	/**
	 * Request modes read by sendRequest and onPostExecute; any other value leaves the result
	 * Bundle empty.
	 */
	public static final int MODE_LOAD_NEWS = 1;
	public static final int MODE_LIKE_THIS =2;
	public static final int MODE_UNLIKE_THIS = 3;
	public static final int MODE_ADD_COMMENT = 5;
	public static final int MODE_CHECK_LIKE_POSSIBILITY = 6;
	public static final int MODE_LOAD_COMMENTS = 7;
	
	/**
	 * Held weakly so a running task does not keep the fragment alive. It is only used to look up
	 * the localized connection error text, and it may already be cleared when that lookup runs.
	 */
	private WeakReference<BaseUberSocialFragment> owner;
	/**
	 * Written by the background helpers and parsers and read in onPostExecute. A non-null value
	 * suppresses the success callback even when a partial result was built, and a later failure
	 * overwrites an earlier one.
	 */
	private FacebookException mException = null;
	private Facebook mFacebook;
	private LoadTaskListener mTaskListener;
	private int mRequestMode;
	/**
	 * Argument Bundle from execute, set in doInBackground before any helper reads it.
	 */
	private Bundle mParams;
	
	
	/**
	 * onPostExecute dispatches by listener type, not by mode, so the listener has to implement the
	 * sub-interface that matches the mode; both like modes need a LikeListener.
	 */
	public FacebookNewsfeedLoadTask(BaseUberSocialFragment fragment, Facebook fb, int mode, LoadTaskListener listener){
		this.mFacebook = fb;
		this.mTaskListener = listener;
		this.mRequestMode = mode;
		this.owner = new WeakReference<BaseUberSocialFragment>(fragment);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	

	@Override
	protected Bundle doInBackground(Bundle... params) {
		Bundle result = new Bundle();
		if (params.length > 0) {
			mParams = params[0];
			result = sendRequest();
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Bundle result) {
		super.onPostExecute(result);
		// A recorded error takes precedence over any result: only onDownloadingFailed is called.
		if (mException != null){
			mTaskListener.onDownloadingFailed(mException);
			return;
		}
		// The listener gets the callback of the first interface in this chain that it implements,
		// so a listener implementing several interfaces gets only the first match. A listener that
		// implements only LoadTaskListener gets no success call.
		if (mTaskListener instanceof LoadNewsListener) ((LoadNewsListener)mTaskListener).onNewsDownloaded(result);
		else if (mTaskListener instanceof LoadCommentsListener) ((LoadCommentsListener)mTaskListener).onCommentsDownloaded(result);
		else if (mTaskListener instanceof CheckLikePossibilityListener) ((CheckLikePossibilityListener)mTaskListener).onCheckingComplete(result);
		else if (mTaskListener instanceof LikeListener){
			// Both like modes share LikeListener, so the mode picks onLike or onUnLike; with any
			// other mode a LikeListener gets no callback.
			if (MODE_LIKE_THIS == mRequestMode) ((LikeListener)mTaskListener).onLike(result);
			else if (MODE_UNLIKE_THIS == mRequestMode) ((LikeListener)mTaskListener).onUnLike(result);
		}
		else if (mTaskListener instanceof AddCommentListener) ((AddCommentListener)mTaskListener).onCommentAdded(result);
	}
	
	
	/**
	 * Runs the helper for the current mode and turns its raw response into the result Bundle. On
	 * failure the helpers set mException and return null, except the like check, which returns an
	 * empty string.
	 */
	private Bundle sendRequest(){
		String result = null;
		Bundle resultBundle = new Bundle();
		switch (mRequestMode){
		case MODE_LOAD_NEWS:
			result = loadNews();
			resultBundle = handleNewsLoadingResult(result);
			break;
		case MODE_LIKE_THIS:
			// Boolean.parseBoolean yields true only for a response equal to "true", ignoring case;
			// the null response of a failed request gives false.
			resultBundle.putBoolean(RESULT_BOOLEAN_RESULT, Boolean.parseBoolean(doLikeOrUnlike()));
			break;
		case MODE_UNLIKE_THIS:
			resultBundle.putBoolean(RESULT_BOOLEAN_RESULT, Boolean.parseBoolean(doLikeOrUnlike()));
			break;
		case MODE_ADD_COMMENT:
			result = addComment();
			resultBundle.putString(RESULT_STRING_RESULT, handleCommentAddedResult(result));
			break;
		case MODE_CHECK_LIKE_POSSIBILITY:
			result = checkLikesPossibility();
			resultBundle.putBoolean(RESULT_BOOLEAN_RESULT, handleLikePossibilityResult(result));
			break;
		case MODE_LOAD_COMMENTS:
			result = LoadComments();
			resultBundle.putParcelableArrayList(RESULT_COMMENTS_LIST, handleCommentsLoadingResult(result));
			break;
		default:
			break;
		}
		return resultBundle;
	}
	
	/* Loads the news feed from Facebook. 
	 * Params - Bundle object containing data needed for loading. Must contain PARAM_REQUEST_STRING.
	 */
	private String loadNews(){
		String result = null;
		if (mParams.containsKey(PARAM_REQUEST_STRING)){
			try {
				// The whole argument Bundle, including the path key, is passed as the request
				// parameters, so keys such as limit and until reach the request.
				result = this.mFacebook.request(mParams.getString(PARAM_REQUEST_STRING), mParams);
			} catch (Exception e) {
				// The nested try covers a cleared owner reference, or getString failing; in that
				// case the original exception's text is used instead.
				try {
					mException = new FacebookException(owner.get().getString(R.string.connection_error));
					e.printStackTrace();
				} catch (Exception e2) {
					mException = new FacebookException(e.toString());
					e2.printStackTrace();
				}
			} 
		}
		else{
			mException = new FacebookException(INCORRECT_PARAMS_TEXT, FacebookException.INCORRECT_PARAMETERS_ERROR);
		}
		return result;
	}
	
	/* Do like (POST) or unlike (DELETE) some post.
	 * Params - Bundle object containing data needed for the request. Must contain PARAM_REQUEST_STRING.
	 */
	private String doLikeOrUnlike(){
		String result = null;
		if (mParams.containsKey(PARAM_REQUEST_STRING)){
			try {
				if (mRequestMode == MODE_LIKE_THIS){
					// Likes are created with POST and removed with DELETE on the same path. An
					// empty Bundle is sent, so the keys of mParams are not forwarded.
					result = this.mFacebook.request(mParams.getString(PARAM_REQUEST_STRING), new Bundle(), "POST");
				}
				if (mRequestMode == MODE_UNLIKE_THIS){
					result = this.mFacebook.request(mParams.getString(PARAM_REQUEST_STRING), new Bundle(), "DELETE");
				}
			}
			catch (Exception e) {
				try {
					mException = new FacebookException(owner.get().getString(R.string.connection_error));
					e.printStackTrace();
				} catch (Exception e2) {
					mException = new FacebookException(e.toString());
					e2.printStackTrace();
				}
			} 
		}
		else{
			mException = new FacebookException(INCORRECT_PARAMS_TEXT, FacebookException.INCORRECT_PARAMETERS_ERROR);
		}
		return result;
	}
	
	/* Add comment to the facebook post.
	 * Params - Bundle object containing data needed for the request. Must contain PARAM_REQUEST_STRING
	 * and PARAM_MESSAGE - comment content.
	 */
	private String addComment(){
		String result = null;
		if (mParams.containsKey(PARAM_MESSAGE) && mParams.containsKey(PARAM_REQUEST_STRING)){
			try {
				// mParams, including PARAM_MESSAGE, is passed as the request parameters of the
				// POST.
				result = this.mFacebook.request(mParams.getString(PARAM_REQUEST_STRING), mParams, "POST");
			}
			catch (Exception e) {
				try {
					mException = new FacebookException(owner.get().getString(R.string.connection_error));
					e.printStackTrace();
				} catch (Exception e2) {
					mException = new FacebookException(e.toString());
					e2.printStackTrace();
				}
			}
		}
		else{
			mException = new FacebookException(INCORRECT_PARAMS_TEXT, FacebookException.INCORRECT_PARAMETERS_ERROR);
		}
		return result;
	}
	
	/* Loads comments for current post. 
	 * Params - Bundle object containing data needed for loading. Must contain PARAM_REQUEST_STRING
	 * and PARAM_LIMIT - comments limit in one request.
	 */
	private String LoadComments(){
		String result = null;
		if (mParams.containsKey(PARAM_REQUEST_STRING) && mParams.containsKey(PARAM_LIMIT)){
			try {
				result = this.mFacebook.request(mParams.getString(PARAM_REQUEST_STRING), mParams);
			}
			catch (Exception e) {
				try {
					mException = new FacebookException(owner.get().getString(R.string.connection_error));
					e.printStackTrace();
				} catch (Exception e2) {
					mException = new FacebookException(e.toString());
					e2.printStackTrace();
				}
			}
		}
		else{
			mException = new FacebookException(INCORRECT_PARAMS_TEXT, FacebookException.INCORRECT_PARAMETERS_ERROR);
		}
		return result;
	}
	
	/**
	 * Fetches the path with no extra parameters; handleLikePossibilityResult later searches the
	 * response for PARAM_USER_ID. The result starts as an empty string rather than null, so after
	 * a failed request handleLikePossibilityResult gets "". Parsing "" fails, and handleException
	 * then replaces mException with the connection error text and JSON_PARSING_ERROR.
	 */
	private String checkLikesPossibility(){
		String result = "";
		if (mParams.containsKey(PARAM_REQUEST_STRING) && mParams.containsKey(PARAM_USER_ID)){
			try {
				if (mRequestMode == MODE_CHECK_LIKE_POSSIBILITY){
					result = this.mFacebook.request(mParams.getString(PARAM_REQUEST_STRING));
				}
			}
			catch (Exception e) {
				try {
					mException = new FacebookException(owner.get().getString(R.string.connection_error));
					e.printStackTrace();
				} catch (Exception e2) {
					mException = new FacebookException(e.toString());
					e2.printStackTrace();
				}
			}
		}
		else{
			mException = new FacebookException(INCORRECT_PARAMS_TEXT, FacebookException.INCORRECT_PARAMETERS_ERROR);
		}
		return result;
	}
	
	/**
	 * Collects the id of each entry in data and reports whether the requested user id is among
	 * them. For example, data [{id "7"}, {id "42"}] with uid "42" gives true. The error fields set
	 * mException but parsing goes on, and error_msg, checked second, overwrites error.
	 */
	private boolean handleLikePossibilityResult(String result){
		List<String> mIdsListResult = new ArrayList<String>();
		if (result != null) {
			try {
				JSONObject jObj = new JSONObject(result);
				if (jObj.has("error")) {
					JSONObject error = jObj.getJSONObject("error");
					if (error.has("message")) {
						mException = new FacebookException(error.getString("message"), FacebookException.FACEBOOK_ERROR);
						mException.printStackTrace();
					}
				}
				if (jObj.has("error_msg")) {
					mException = new FacebookException(jObj.getString("error_msg"), FacebookException.FACEBOOK_ERROR);
					mException.printStackTrace();
				}
				if (jObj.has("data")){
					JSONArray array = jObj.getJSONArray("data");
					for (int i = 0; i < array.length(); i++){
						JSONObject obj = array.getJSONObject(i);
						if (obj.has("id")){
							mIdsListResult.add(obj.getString("id"));
						} 
					}
				}
			} catch (JSONException e) {
				mException = handleException(e, result);
				mException.printStackTrace();
			}
		}
		// A null or unparsable response leaves the list empty, so the result is false.
		return mIdsListResult.contains(mParams.getString(PARAM_USER_ID));
	}
	
	/**
	 * Builds the feed Bundle: the parsed posts go under RESULT_NEWS_LIST. When the response has a
	 * next-page link, its limit and until query values go under PARAM_LIMIT and PARAM_UNTIL so the
	 * following page can be requested.
	 */
	private Bundle handleNewsLoadingResult(String result){
		ArrayList<FacebookNewsModel> newsListResult = new ArrayList<FacebookNewsModel>();
		Bundle newsResult = new Bundle();
		
		if (result != null) {
			try {
				JSONObject object = new JSONObject(result);
				JSONArray jsonArray = object.getJSONArray("data");
				
				for (int i = 0; i < jsonArray.length(); i++) {
					// One malformed post stops the loop. The posts parsed before it are still
					// returned, but mException makes onPostExecute report failure.
					newsListResult.add(parseJSONObjectPost(jsonArray.getJSONObject(i)));
				}
				if (object.has("paging")) {
					JSONObject paging = object.getJSONObject("paging");
					if (paging.has("next")) {
						String nextQuery = paging.getString("next");
						Uri next = Uri.parse(nextQuery);
						// For a next link whose query holds limit=25 and until=1400, this stores
						// "25" and "1400"; a parameter absent from the link is stored as null.
						newsResult.putString(PARAM_LIMIT, next.getQueryParameter(PARAM_LIMIT));
						newsResult.putString(PARAM_UNTIL, next.getQueryParameter(PARAM_UNTIL));
					}
				}
			} catch (JSONException e) {
				mException = handleException(e, result);
				mException.printStackTrace();
			}
		}
		newsResult.putParcelableArrayList(RESULT_NEWS_LIST, newsListResult);
		return newsResult;
	}
	
	/**
	 * id, from.id, from.name and created_time are required and throw JSONException when absent;
	 * every other field is optional.
	 */
	private FacebookNewsModel parseJSONObjectPost(JSONObject object) throws JSONException{
		FacebookNewsModel post = new FacebookNewsModel();
		post.setId(object.getString("id"));
		JSONObject from = object.getJSONObject("from");
		post.setFromId(from.getString("id"));
		post.setFromName(from.getString("name"));
		if (object.has("message")){
			post.setMessage(object.getString("message"));
		}
		if (object.has("type")){
			String type = object.getString("type");
			post.setType(type);
			// Only photo posts that carry object_id get the three size variants; other posts keep
			// just the picture field read below.
			if (type.equals("photo") && object.has("object_id")) {
				String objectId = object.getString("object_id");
				post.setThumbnailPictureUrl(String.format(PICTURE_URL_TEMPLATE, objectId, "thumbnail", mFacebook.getAccessToken()));
				post.setNormalPictureUrl(String.format(PICTURE_URL_TEMPLATE, objectId, "normal", mFacebook.getAccessToken()));
				post.setAlbumPictureUrl(String.format(PICTURE_URL_TEMPLATE, objectId, "album", mFacebook.getAccessToken()));
			}
		}
		if(object.has("picture")){
			post.setPictureUrl(object.getString("picture"));
		}
		if (object.has("link")){
			post.setLink(object.getString("link"));
		}
		if (object.has("caption")){
			post.setLinkCaption(object.getString("caption"));
		}
		if (object.has("story")){
			post.setStory(object.getString("story"));
		}
		if (object.has("name")){
			post.setLinkName(object.getString("name"));
		}
		if (object.has("description")){
			post.setLinkDescription(object.getString("description"));
		}
		post.setCreatedTime(object.getString("created_time"));
		if (object.has("likes")){
			JSONObject likes = object.getJSONObject("likes");
			// likes.count is required whenever likes is present.
			post.setLikesCount(likes.getInt("count"));
		}
		else{
			post.setLikesCount(0);
		}
		// The comment count is the number of entries in comments.data as returned, not a separate
		// total. A missing comments object and a missing data array both give 0.
		JSONObject comments = object.optJSONObject("comments");
		if (comments != null){
			JSONArray data = comments.optJSONArray("data"); 
			if (data != null){
				post.setCommentsCount(data.length());
			}
			else {
				post.setCommentsCount(0);
			}
		}
		else {
			post.setCommentsCount(0);
		}
		return post;
	}
	
	/**
	 * Converts a Graph comments response. Each entry needs id, created_time and a from object with
	 * id and name; message is optional.
	 */
	private ArrayList<FacebookCommentModel> parseJSONObjectCommentsGraph(String result) throws JSONException{
		ArrayList<FacebookCommentModel> comments = new ArrayList<FacebookCommentModel>();
		JSONObject jsonObject = new JSONObject(result);
		JSONArray commentsArray = jsonObject.getJSONArray("data");
		for (int i = 0; i < commentsArray.length(); i++){
			JSONObject commentObject = commentsArray.getJSONObject(i);
			FacebookCommentModel comment = new FacebookCommentModel();
			comment.setId(commentObject.getString("id"));
			if (commentObject.has("message")){
				comment.setMessage(commentObject.getString("message"));
			}
			comment.setCreatedTime(commentObject.getString("created_time"));
			JSONObject from = commentObject.getJSONObject("from");
			comment.setFromId(from.getString("id"));
			comment.setFromName(from.getString("name"));
			comments.add(comment);
		}
		return comments;
	}
	
	/**
	 * Parses a two-element array of FQL results: element 0 holds the comments and element 1 the
	 * users. The users are first mapped from uid to name so that each comment's fromid can be
	 * resolved; a fromid with no matching user leaves the name null. An empty string yields an
	 * empty list.
	 */
	private List<FacebookCommentModel> parseJSONObjectCommentsFQL(String result) throws JSONException{
		List<FacebookCommentModel> comments = new ArrayList<FacebookCommentModel>();
		if (!"".equals(result)){
			JSONArray json = new JSONArray(result);
			JSONArray array = json.getJSONObject(1).getJSONArray("fql_result_set");
			Map<Long, String> users = new HashMap<Long,String>(); 
			for (int i = 0; i < array.length(); i++){
				users.put(array.getJSONObject(i).getLong("uid"), array.getJSONObject(i).getString("name"));
			}
			array = json.getJSONObject(0).getJSONArray("fql_result_set");
			for (int i = 0; i < array.length(); i++){
				FacebookCommentModel comment = new FacebookCommentModel();
				comment.setId(array.getJSONObject(i).getString("id"));
				// FQL gives the time as a number, so it is read with getLong here, unlike the
				// Graph parsers, which read created_time as a string.
				comment.setCreatedTime(array.getJSONObject(i).getLong("time"));
				comment.setMessage(array.getJSONObject(i).optString("text"));
				long fromId = array.getJSONObject(i).getLong("fromid");
				comment.setFromId(String.valueOf(fromId));
				comment.setFromName(users.get(fromId));
				comments.add(comment);
			}
		}
		return comments;
	}
	
	/**
	 * Builds the exception from the response body rather than from the parse failure.
	 * error.message becomes the text, and an OAuthException type gives AUTHENTICATION_ERROR;
	 * otherwise the reason is FACEBOOK_ERROR and the text may be empty. If the body is not a JSON
	 * object at all, the localized connection error with JSON_PARSING_ERROR is used.
	 */
	private FacebookException handleException(Exception ex, String json){
		FacebookException exception = null;
		int reason = FacebookException.FACEBOOK_ERROR;
		try {
			JSONObject errorObject = new JSONObject(json);
			String errorMessage = "";
			if (errorObject.has("error")){
				JSONObject error = errorObject.getJSONObject("error");
				if (error.has("message")){
					errorMessage = error.getString("message");
				}
				if (error.has("type") && "OAuthException".equals(error.get("type"))){
					reason = FacebookException.AUTHENTICATION_ERROR;
				}
			}
			exception = new FacebookException(errorMessage, reason);
		} catch (JSONException e) {
			try {
				exception = new FacebookException(owner.get().getString(R.string.connection_error), FacebookException.JSON_PARSING_ERROR);
				e.printStackTrace();
			} catch (Exception e2) {
				exception = new FacebookException(e.toString(), FacebookException.JSON_PARSING_ERROR);
				e2.printStackTrace();
			}
		}
		return exception;
	}
	
	/**
	 * A null result from a failed request gives an empty list. A parse failure also gives an empty
	 * list, because addAll runs only after the whole response has parsed.
	 */
	private ArrayList<FacebookCommentModel> handleCommentsLoadingResult(String result){
		ArrayList<FacebookCommentModel> commentsListResult = new ArrayList<FacebookCommentModel>();
		if (result != null){
			try {
				commentsListResult.addAll(parseJSONObjectCommentsGraph(result));
			} catch (JSONException e) {
				mException = handleException(e, result);
				mException.printStackTrace();
			}
		}
		return commentsListResult;
	}
	
	/**
	 * Returns the id of the created comment, or an empty string when the response is null, empty,
	 * has no id or fails to parse.
	 */
	private String handleCommentAddedResult(String result){
		String stringResult = "";
		// result is null when the request failed; the error is already stored in mException
		if (result != null && !"".equals(result)){
			try {
				JSONObject obj = new JSONObject(result);
				if (obj.has("id")) stringResult = obj.getString("id");
			} catch (Exception e) {
				mException = handleException(e, result);
				mException.printStackTrace(); 
			}
		}
		return stringResult;
	}
	
	/**
	 * Failure callback shared by all listener types; each sub-interface adds the success callback
	 * that onPostExecute chooses.
	 */
	public interface LoadTaskListener{
		public void onDownloadingFailed(FacebookException exception);
	}
	
	public interface LoadNewsListener extends LoadTaskListener{
		public void onNewsDownloaded(Bundle data);
	}
	
	public interface LikeListener extends LoadTaskListener{
		public void onLike(Bundle result);
		public void onUnLike(Bundle result);
	}
	
	public interface LoadCommentsListener extends LoadTaskListener{
		public void onCommentsDownloaded(Bundle data);
	}
	
	public interface AddCommentListener extends LoadTaskListener{
		public void onCommentAdded(Bundle result);
	}
	
	public interface CheckLikePossibilityListener extends LoadTaskListener{
		public void onCheckingComplete(Bundle result);
	}
}
