/*
 * Runs one Graph API request on a background thread, chosen by the integer requestType, and hands
 * the parsed result back as a Bundle to a listener. doInBackground keeps the caller's Bundle as
 * params and calls buildResult, which calls a fetch helper for the raw response text and then a
 * parser that turns it into models, a boolean or an id. Fetch and parse helpers record problems in
 * the shared error field instead of throwing. onPostExecute then calls onError when error is set,
 * or else the callback of the listener's interface. The fragment is held weakly and is only used
 * to load the connection-error text.
 */
package com.galvibex.net;

import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.galvibex.fragments.base.BaseUberSocialFragment;
import com.galvibex.model.facebook.FacebookCommentModel;
import com.galvibex.model.facebook.FacebookNewsModel;
import com.galvibex.net.api.facebook.FacebookException;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LogHelper;
import com.lantator.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRequestTask extends AsyncTask<Bundle, Void, Bundle>
{

	private final String requestTag;
	private ErrorListener listener;
	/**
	 * Set by whichever helper last hits a problem, so a later failure overwrites an earlier one; a
	 * non-null value makes onPostExecute skip the result callbacks.
	 */
	private FacebookException error = null;
	/**
	 * The Bundle passed to execute, kept by reference; the helpers read their keys from it and
	 * fetchFeedRaw adds a fields entry to it.
	 */
	private Bundle params;
	/**
	 * Selects the request in buildResult: 1 feed, 2 post, 3 delete, 5 post message, 6 friendship
	 * check, 7 comments; any other value yields an empty Bundle.
	 */
	private int requestType;
	/**
	 * Weak, so a pending task does not keep the fragment alive; once the fragment has been
	 * collected, the error-text lookups throw and are swallowed.
	 */
	private WeakReference<BaseUberSocialFragment> callbackRef;

	public FacebookRequestTask(BaseUberSocialFragment callback, String tag, int requestType, ErrorListener listener)
	{

		this.requestTag = tag;
		this.listener = listener;
		this.requestType = requestType;
		callbackRef = new WeakReference<BaseUberSocialFragment>(callback);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Bundle doInBackground(Bundle... params)
	{
		Bundle result = new Bundle();
		// With no argument, params stays unset and an empty Bundle reaches the listener.
		if (params.length > 0)
		{
			this.params = params[0];
			result = buildResult();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Bundle result)
	{
		super.onPostExecute(result);
		if (error != null)
		{
			listener.onError(error);

		}
		else
		{
			// Only the first matching interface in this order is called, so a listener
			// implementing several gets just one callback; a PostResultListener gets nothing when
			// requestType is neither 2 nor 3.
			if (listener instanceof BooleanResultListener)
			{
				((BooleanResultListener) listener).onBooleanResult(result);

			}
			else if (listener instanceof NewsListListener)
			{
				((NewsListListener) listener).onNewsListLoaded(result);
			}
			else if (listener instanceof FriendListListener)
			{
				((FriendListListener) listener).onFriendListLoaded(result);
			}
			else if (listener instanceof PostResultListener)
			{
				if (2 == requestType)
				{
					((PostResultListener) listener).onPostResult(result);
				}
				else if (3 == requestType)
				{
					((PostResultListener) listener).onDeleteResult(result);
				}
			}
			else if (listener instanceof CommentListListener)
			{
				((CommentListListener) listener).onCommentListLoaded(result);
			}
		}
	}

	private Bundle buildResult()
	{
		Bundle result = new Bundle();
		String jsonList = null;
		switch (requestType)
		{
		case 1:
			// news feed
			jsonList = fetchFeedRaw();
			result = parseNewsList(jsonList);
			break;
		case 2:
			// post
			result.putBoolean("booleanResult", Boolean.parseBoolean(executePostOrDelete()));
			break;
		case 3:
			// delete
			result.putBoolean("booleanResult", Boolean.parseBoolean(executePostOrDelete()));
			break;
		case 5:
			// post message, returns the new id
			result.putString("stringResult", extractId(postMessage()));
			break;
		case 6:
			// friendship check
			jsonList = checkFriendshipRaw();
			// checkFriendshipRaw returns an empty string rather than null when parameters are
			// missing, so containsUid still parses it, and its parse-failure handling reassigns
			// error.
			result.putBoolean("booleanResult", containsUid(jsonList));
			break;
		case 7:
			// comments
			jsonList = fetchPagedRaw();
			result.putParcelableArrayList("commentsListResult", parseCommentsOrEmpty(jsonList));
			break;
		default:
			break;
		}

		return result;
	}

	private String fetchFeedRaw()
	{
		String result = null;
		// Without paramRequestString no request is sent, error is set with code 4 and the result
		// stays null.
		if (params.containsKey("paramRequestString"))
		{
			try
			{
				// The fields selection is written into the same Bundle that GraphRequest sends as
				// query parameters. It asks for one comment and one like plus their summaries,
				// from which parseNewsItem reads the total counts.
				params.putString("fields",
						"id,from,message,type,picture,link,caption,story,name,description,created_time,object_id," +
								"comments.limit(1).summary(1)," +
								"likes.limit(1).summary(1)," +
								"attachments");
				result = new GraphRequest(AccessToken.getCurrentAccessToken(), params.getString("paramRequestString"), params,
						HttpMethod.GET).executeAndWait().getRawResponse();
			}
			catch (Exception ex)
			{
				// If the fragment is gone, getString throws here and the inner catch swallows it,
				// so error stays null and the listener receives an empty news list.
				try
				{
					error = new FacebookException(callbackRef.get().getString(R.string.connection_error));
					ex.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			error = new FacebookException("List of parameters not containes all needeble parameters.", 4);
		}
		return result;
	}

	private String executePostOrDelete()
	{
		String result = null;
		if (params.containsKey("paramRequestString"))
		{
			try
			{
				GraphRequest mAsyncRunner = new GraphRequest(AccessToken.getCurrentAccessToken(),
						params.getString("paramRequestString"));
				// Types 2 and 3 share one request; only the HTTP method differs, POST or DELETE.
				if (requestType == 2)
				{
					mAsyncRunner.setHttpMethod(HttpMethod.POST);
					result = mAsyncRunner.executeAndWait().getRawResponse();
				}
				if (requestType == 3)
				{
					mAsyncRunner.setHttpMethod(HttpMethod.DELETE);
					result = mAsyncRunner.executeAndWait().getRawResponse();
				}
			}
			catch (Exception ex)
			{
				try
				{
					error = new FacebookException(callbackRef.get().getString(R.string.connection_error));
					ex.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			error = new FacebookException("List of parameters not containes all needeble parameters.", 4);
		}
		// A JSON reply is reduced to its success field; for example {"success":true} becomes
		// "true". A reply without that field becomes null, and text that is not JSON is passed on
		// unchanged.
		if (result != null)
		{
			try
			{
				JSONObject jResponse = new JSONObject(result);
				result = jResponse.optString("success", null);
			}
			catch (JSONException e)
			{
			}
		}
		else
		{
			// Any null response, including from a missing parameter, replaces the earlier error
			// with the connection error while the fragment exists, and reports "false".
			BaseUberSocialFragment callback = callbackRef.get();
			if (callback != null)
			{
				error = new FacebookException(callback.getString(R.string.connection_error));
			}
			result = "false";
		}
		return result;
	}

	private String postMessage()
	{
		String result = null;
		// Both message and paramRequestString must be present; the whole Bundle, these two keys
		// included, is then sent as the POST parameters.
		if (params.containsKey("message") && params.containsKey("paramRequestString"))

		{
			try
			{
				GraphRequest mAsyncRunner = new GraphRequest(AccessToken.getCurrentAccessToken(),
						params.getString("paramRequestString"));
				mAsyncRunner.setHttpMethod(HttpMethod.POST);
				mAsyncRunner.setParameters(params);
				result = mAsyncRunner.executeAndWait().getRawResponse();
			}
			catch (Exception ex)
			{
				try
				{
					error = new FacebookException(callbackRef.get().getString(R.string.connection_error));
					ex.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			error = new FacebookException("List of parameters not containes all needeble parameters.", 4);
		}
		return result;
	}

	private String fetchPagedRaw()
	{
		String result = null;
		// A limit entry must be present before the request is sent, though it reaches the server
		// only as one of the Bundle's query parameters.
		if (params.containsKey("paramRequestString") && params.containsKey("limit"))
		{
			try
			{
				GraphRequest mAsyncRunner = new GraphRequest(AccessToken.getCurrentAccessToken(), params.getString("paramRequestString"),
						params, HttpMethod.GET);
				result = mAsyncRunner.executeAndWait().getRawResponse();
			}
			catch (Exception ex)
			{
				try
				{
					error = new FacebookException(callbackRef.get().getString(R.string.connection_error));
					ex.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			error = new FacebookException("List of parameters not containes all needeble parameters.", 4);
		}

		return result;
	}

	private String checkFriendshipRaw()
	{
		String result = "";
		if (params.containsKey("paramRequestString") && params.containsKey("uid"))
		{
			try
			{
				// requestType is always 6 here, since buildResult calls this method only for that
				// case.
				if (requestType == 6)
				{
					result = new GraphRequest(AccessToken.getCurrentAccessToken(), params.getString("paramRequestString"), params,
							HttpMethod.GET).executeAndWait().getRawResponse();
				}
			}
			catch (Exception ex)
			{
				try
				{
					error = new FacebookException(callbackRef.get().getString(R.string.connection_error));
					ex.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		}
		else
		{
			error = new FacebookException("List of parameters not containes all needeble parameters.", 4);
		}
		return result;

	}

	/**
	 * Collects the id of each entry in the reply's data array and reports whether the uid
	 * parameter is among them; a missing uid never matches.
	 */
	private boolean containsUid(String jsonList)
	{
		boolean result = false;
		List<String> friendsList = new ArrayList<String>();
		if (jsonList != null)
		{
			try
			{
				JSONObject response = new JSONObject(jsonList);

				// Both error shapes are checked and the error_msg one is recorded last, yet the
				// data array is still scanned afterwards.
				if (response.has("error"))
				{
					JSONObject err = response.getJSONObject("error");
					if (err.has("message"))
					{
						error = new FacebookException(err.getString("message"), 3);
						error.printStackTrace();
					}
				}
				if (response.has("error_msg"))
				{
					error = new FacebookException(response.getString("error_msg"), 3);
					error.printStackTrace();
				}
				if (response.has("data"))
				{
					JSONArray events = response.getJSONArray("data");

					for (int i = 0; i < events.length(); i++)
					{
						JSONObject item = events.getJSONObject(i);
						if (item.has("id"))
						{
							friendsList.add(item.getString("id"));
						}

					}
				}
			}
			catch (JSONException e)
			{
				error = toFacebookError(e, jsonList);
				if (error != null)
					error.printStackTrace();
			}
		}
		if (friendsList.contains(params.getString("uid")))
		{
			result = true;
		}
		return result;
	}

	private Bundle parseNewsList(String jsonList)
	{
		ArrayList<FacebookNewsModel> newsList = new ArrayList<FacebookNewsModel>();
		Bundle result = new Bundle();
		if (jsonList != null)
		{
			try
			{

				JSONObject response = new JSONObject(jsonList);
				// A reply without a data array throws here, which yields an empty list together
				// with a parse error.
				JSONArray items = response.getJSONArray("data");
				for (int i = 0; i < items.length(); i++)
				{
					JSONObject item = items.getJSONObject(i);
					newsList.add(parseNewsItem(item));
				}
				// The next-page URL's limit and until query values are handed back for the
				// following request; a next link ending in ?limit=25&until=1400000000 gives limit
				// "25" and until "1400000000". Without a next link both keys are absent.
				if (response.has("paging"))
				{
					JSONObject paging = response.getJSONObject("paging");
					if (paging.has("next"))
					{
						Uri uri = Uri.parse(paging.getString("next"));
						result.putString("limit", uri.getQueryParameter("limit"));
						result.putString("until", uri.getQueryParameter("until"));
					}
				}
			}
			catch (JSONException e)
			{
				// Items parsed before the failing one stay in the list, but the error set here
				// routes the task to onError.
				error = toFacebookError(e, jsonList);
				if (error != null)
					error.printStackTrace();
			}
		}
		result.putParcelableArrayList("newsListResult", newsList);
		return result;
	}

	/**
	 * Builds one news model; id, from.id, from.name and created_time are required and throw
	 * JSONException when absent, which ends parsing of the whole list. Newlines in message, story
	 * and description become spaces.
	 */
	private FacebookNewsModel parseNewsItem(JSONObject post) throws JSONException
	{
		FacebookNewsModel result = new FacebookNewsModel();
		result.setId(post.getString("id"));
		JSONObject author = post.getJSONObject("from");
		result.setFromId(author.getString("id"));
		result.setFromName(author.getString("name"));
		if (post.has("message"))
			result.setMessage(post.getString("message").replace('\n', ' '));
		if (post.has("type"))
		{
			String type = post.getString("type");
			result.setType(type);
			// Photo posts with an object_id get three picture URLs for the same object that differ
			// only in the type size parameter, each formatted with the current access token.
			if (type.equals("photo") && post.has("object_id"))
			{
				String photo_id = post.getString("object_id");
				result.setThumbnailUrl(String.format("https://graph.facebook.com/%1$s/picture?type=%2$s&access_token=%3$s", photo_id, "thumbnail",
						AccessToken.getCurrentAccessToken()));
				result.setSourceUrl(String.format("https://graph.facebook.com/%1$s/picture?type=%2$s&access_token=%3$s", photo_id, "normal",
						AccessToken.getCurrentAccessToken()));
				result.setAlbumUrl(String.format("https://graph.facebook.com/%1$s/picture?type=%2$s&access_token=%3$s", photo_id, "album",
						AccessToken.getCurrentAccessToken()));
			}
			if (type.equals("video"))
			{
				// With attachments, the source URL comes from the first attachment's media image,
				// and object_id URLs are added only when that image has a src; if it has none, no
				// picture URLs are set. Without attachments, video posts get the same three
				// object_id URLs as photos.
				if (post.has("attachments"))
				{
					JSONObject attachments = post.getJSONObject("attachments");
					JSONObject imageData = extractMediaImage(attachments);
					if (imageData != null && imageData.has("src"))
					{
						result.setSourceUrl(imageData.getString("src"));
						if (post.has("object_id"))
						{
							String photo_id = post.getString("object_id");
							result.setThumbnailUrl(String.format("https://graph.facebook.com/%1$s/picture?type=%2$s&access_token=%3$s", photo_id, "thumbnail",
									AccessToken.getCurrentAccessToken()));
							result.setAlbumUrl(String.format("https://graph.facebook.com/%1$s/picture?type=%2$s&access_token=%3$s", photo_id, "album",
									AccessToken.getCurrentAccessToken()));
						}
					}
				}
				else if (post.has("object_id"))
				{
					String photo_id = post.getString("object_id");
					result.setThumbnailUrl(String.format("https://graph.facebook.com/%1$s/picture?type=%2$s&access_token=%3$s", photo_id, "thumbnail",
							AccessToken.getCurrentAccessToken()));
					result.setSourceUrl(String.format("https://graph.facebook.com/%1$s/picture?type=%2$s&access_token=%3$s", photo_id, "normal",
							AccessToken.getCurrentAccessToken()));
					result.setAlbumUrl(String.format("https://graph.facebook.com/%1$s/picture?type=%2$s&access_token=%3$s", photo_id, "album",
							AccessToken.getCurrentAccessToken()));
				}
			}
		}
		if (post.has("picture"))
			result.setPicture(post.getString("picture"));
		if (post.has("link"))
			result.setLink(post.getString("link"));
		if (post.has("caption"))
			result.setCaption(post.getString("caption"));
		if (post.has("story"))
			result.setStory(post.getString("story").replace('\n', ' '));
		if (post.has("name"))
			result.setName(post.getString("name"));
		if (post.has("description"))
			result.setDescription(post.getString("description").replace('\n', ' '));
		result.setCreatedTime(post.getString("created_time"));

		// The likes count comes from the first source found: a count field, then
		// summary.total_count, then the length of the data array, then 0; for example likes
		// {"data":[{},{}]} with no summary gives 2.
		if (post.has("likes"))
		{
			JSONObject likes = post.getJSONObject("likes");
			if (likes.has("count"))
			{
				result.setLikesCount(likes.getInt("count"));
			}
			else
			{
				JSONObject countObj = likes.optJSONObject("summary");
				if (countObj == null)
				{
					LogHelper.logError("FacebookNewsfeedLoadTask", "can't find likes count data in post. will use array length");

					// initialize with data if can't find likes count
					JSONArray tmpLikesData = likes.optJSONArray("data");
					if (tmpLikesData != null)
					{
						result.setLikesCount(tmpLikesData.length());
					}
					else
					{
						LogHelper.logError("FacebookNewsfeedLoadTask", "can't use array length. Setting 0 as likes value");
						result.setLikesCount(0);
					}
				}
				if (countObj != null)
				{
					result.setLikesCount(countObj.optInt("total_count"));
				}
			}
		}
		else
		{
			result.setLikesCount(0);
		}
		// Comments use the same order without the count field: summary.total_count, else the data
		// array length, else 0.
		JSONObject commentsObj = post.optJSONObject("comments");
		if (commentsObj != null)
		{
			JSONArray tmpCommentsData = commentsObj.optJSONArray("data");

			JSONObject countObj = commentsObj.optJSONObject("summary");
			if (countObj == null)
			{
				LogHelper.logError("FacebookNewsfeedLoadTask", "can't find likes count data in post. will use array length");
				if (tmpCommentsData != null)
				{
					result.setCommentsCount(tmpCommentsData.length());
				}
				else
				{
					result.setCommentsCount(0);
				}
			}
			if (countObj != null)
			{
				result.setCommentsCount(countObj.optInt("total_count"));
			}
		}
		else
		{
			result.setCommentsCount(0);
		}

		return result;
	}

	/**
	 * Returns attachments.data[0].media.image, or null when any step is missing or data is empty;
	 * later attachments are ignored.
	 */
	private JSONObject extractMediaImage(JSONObject attachments) throws JSONException
	{
		JSONObject result = null;
		JSONArray data = attachments.optJSONArray("data");
		if (data != null && data.length() != 0)
		{
			JSONObject tmpData = data.getJSONObject(0);
			JSONObject media = tmpData.optJSONObject("media");
			if (media != null && media.has("image"))
			{
				result = media.getJSONObject("image");
			}
		}
		return result;
	}

	/**
	 * Throws on the first comment missing id, created_time or from, and the caller then keeps its
	 * empty list, discarding comments parsed earlier.
	 */
	private ArrayList<FacebookCommentModel> parseComments(String jsonList) throws JSONException
	{

		ArrayList<FacebookCommentModel> result = new ArrayList<FacebookCommentModel>();
		JSONObject response = new JSONObject(jsonList);
		JSONArray events = response.getJSONArray("data");

		for (int i = 0; i < events.length(); i++)
		{
			JSONObject item = events.getJSONObject(i);
			FacebookCommentModel comment = new FacebookCommentModel();
			comment.setId(item.getString("id"));
			if (item.has("message"))
			{
				comment.setMessage(item.getString("message"));
			}
			comment.setCreatedTime(item.getString("created_time"));
			JSONObject authorObj = item.getJSONObject("from");
			comment.setFromId(authorObj.getString("id"));
			comment.setFromName(authorObj.getString("name"));
			result.add(comment);
		}
		return result;
	}

	/**
	 * Turns an error reply into an exception: the message comes from error.message, or is empty if
	 * absent, and the code is 5 when error.type is OAuthException and 3 otherwise, even when there
	 * is no error key at all. Text that is not a JSON object, null included since it is parsed as
	 * empty text, gives the connection-error message with code 1. If the fragment is gone, that
	 * lookup throws and null is returned, which callers check before use.
	 */
	private FacebookException toFacebookError(Exception e, String jsonResponse)
	{
		FacebookException result = null;
		try
		{
			jsonResponse = jsonResponse == null ? "" : jsonResponse;
			JSONObject jsonObj = new JSONObject(jsonResponse);
			String errorResponse = "";
			int errorType = 3;
			if (jsonObj.has("error"))
			{
				JSONObject errObj = jsonObj.getJSONObject("error");
				if (errObj.has("message"))
				{
					errorResponse = errObj.getString("message");
				}
				if (errObj.has("type"))
				{
					if ("OAuthException".equals(errObj.get("type")))
					{
						errorType = 5;
					}
				}
			}
			result = new FacebookException(errorResponse, errorType);
		}
		catch (JSONException je)
		{
			try
			{
				result = new FacebookException(callbackRef.get().getString(R.string.connection_error), 1);
				je.printStackTrace();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns an empty list for a null reply or a parse failure, so the listener always gets a
	 * non-null list.
	 */
	private ArrayList<FacebookCommentModel> parseCommentsOrEmpty(String jsonList)
	{
		ArrayList<FacebookCommentModel> comments = new ArrayList<FacebookCommentModel>();

		if (jsonList != null)
		{
			try
			{
				comments = parseComments(jsonList);
			}
			catch (JSONException e)
			{
				error = toFacebookError(e, jsonList);
				if (error != null)
					error.printStackTrace();
			}
		}
		return comments;
	}

	/**
	 * Reads the new object's id from the reply, leaving it empty when the reply is the empty
	 * string, has no id or fails to parse.
	 */
	private String extractId(String response)
	{
		String mId = "";
		if (!"".equals(response))
		{
			JSONObject result = null;
			try
			{
				result = new JSONObject(response);
				if (result.has("id"))
					mId = result.getString("id");
			}
			catch (Exception e)
			{
				error = toFacebookError(e, response);
				if (error != null)
					error.printStackTrace();
			}
		}
		return mId;
	}

	/**
	 * Each callback interface extends ErrorListener, so for one task a listener receives either
	 * its result callback or onError, never both.
	 */
	public interface BooleanResultListener extends ErrorListener
	{
		void onBooleanResult(Bundle result);
	}

	public interface ErrorListener
	{
		void onError(FacebookException error);
	}

	public interface NewsListListener extends ErrorListener
	{
		void onNewsListLoaded(Bundle result);
	}

	public interface FriendListListener extends ErrorListener
	{
		void onFriendListLoaded(Bundle result);
	}

	public interface PostResultListener extends ErrorListener
	{
		void onDeleteResult(Bundle result);

		void onPostResult(Bundle result);
	}

	public interface CommentListListener extends ErrorListener
	{
		void onCommentListLoaded(Bundle result);
	}
}
