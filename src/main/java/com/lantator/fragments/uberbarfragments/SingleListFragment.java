/*
 * Shows the timeline of one Twitter list identified by a list URI, which is saved in the instance
 * state and restored in onCreate. A refresh asks for tweets relative to the newest loaded id and
 * an append for tweets relative to the oldest, through a LoadMoreItemsAsyncTask that hands a
 * ResponseParams back to the UI thread. A local broadcast naming the same list URI, compared
 * case-insensitively, marks the data stale, and the next onResume clears the adapter and reloads.
 * The receiver is registered in onAttach and unregistered in onDetach.
 */
package com.lantator.fragments.uberbarfragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lantator.fragments.base.BaseTweetTimelineFragment;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.TwitterList;
import com.lantator.net.NetworkManager;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.List;

public class SingleListFragment extends BaseTweetTimelineFragment
{

   private static final String TAG = "SingleListFragment";

   private TwitterList mList;

   private boolean mWillUpdateOnResume;

   private String mListUri;

   public static final String BROADCAST_LIST_USERS_MODIFIED = "BROADCAST_LIST_USERS_MODIFIED";
   public static final String EXTRA_LIST_URI = "EXTRA_LIST_URI";

   public SingleListFragment()
   {
   }

   public SingleListFragment(TwitterAccount account, String listUri)
   {
      this.account = account;
      // After recreation only mListUri is restored and mList stays null, so onRefresh rebuilds the
      // TwitterList from the URI.
      mList = new TwitterList(listUri, true);
      mListUri = listUri;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The saved state takes precedence over the original arguments.
      handleArgs(savedInstanceState != null ? savedInstanceState : getArguments());
   }

   private void handleArgs(Bundle args)
   {
      if (args != null)
      {
         mListUri = args.getString("mListUri");
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (mListUri != null)
         outState.putString("mListUri", mListUri);
   }

   /**
    * Any exception from clearing is swallowed, so the reload in onResume still runs.
    */
   private void clearData()
   {
      TweetAdapter adapter = (TweetAdapter) getListAdapter();
      if (adapter != null)
         try
         {
            adapter.clearWithNotify();
         }
         catch (Exception e)
         {
         }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // The flag set by the receiver is consumed here and reset before reloading, so a single
      // broadcast causes a single reload.
      if (mWillUpdateOnResume)
      {
         showProgressBar();
         mWillUpdateOnResume = false;
         clearData();
         showContent();
      }
   }

   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      UCLogger.d(TAG, "Register broadcast receiver for single list");
      IntentFilter filter = new IntentFilter();
      filter.addAction(BROADCAST_LIST_USERS_MODIFIED);
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
   }

   @Override
   public void onDetach()
   {
      super.onDetach();
      UCLogger.d(TAG, "Unregister broadcast receiver for single list");
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
   }

   private BroadcastReceiver receiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         if (BROADCAST_LIST_USERS_MODIFIED.equals(intent.getAction()))
         {
            UCLogger.d(TAG, "List users modified");
            String listUri = "";
            // Without the extra the URI stays empty and never matches, so the flag is not set.
            if (intent.hasExtra(EXTRA_LIST_URI))
               listUri = intent.getStringExtra(EXTRA_LIST_URI);

            if (!TextUtils.isEmpty(listUri) && !TextUtils.isEmpty(mListUri) && mListUri.equalsIgnoreCase(listUri))
            {
               mWillUpdateOnResume = true;
            }
         }
      }
   };

   @Override
   protected void showContent()
   {
      updateContent();
   }

   @Override
   public void updateContent()
   {
      onRefresh(false);
   }

   @Override
   protected void setUpListAdapter()
   {
      // Starts the first load at once, through showContent, updateContent and onRefresh(false).
      TweetAdapter listadapter = new TweetAdapter(getActivity(), this.tweetlists, true);
      listadapter.setmImageFetcher(mImageFetcher);
      setListAdapter(listadapter);
      showProgressBar();
      showContent();
   }

   @Override
   public void onRefresh(boolean isAppending)
   {
      super.onRefresh(isAppending);
      TweetAdapter adapter = (TweetAdapter) getListAdapter();
      final RequestParams params = new RequestParams();
      // Appending uses the oldest loaded id, which the task lowers by one (oldest 800 requests
      // from 799); a refresh uses the newest id; an empty adapter gives 0 in both cases.
      if (isAppending)
      {
         Long id = adapter.getOldestId();
         params.id = id != null ? id : 0;
      }
      else
      {
         Long id = adapter.getNewestId();
         params.id = id != null ? id : 0;
      }
      try
      {
         params.list = mList != null ? mList : new TwitterList(mListUri, true);
         params.isAppending = isAppending;
         new LoadMoreItemsAsyncTask().execute(params);
      }
      catch (Exception e)
      {
         String exMsg = e.getMessage();
         if (exMsg != null)
            UCLogger.e(TAG, exMsg);
      }
   }

   private class LoadMoreItemsAsyncTask extends AsyncTask<RequestParams, Void, ResponseParams>
   {
      @Override
      protected ResponseParams doInBackground(RequestParams... params)
      {
         ResponseParams response = null;
         if (params == null || params.length == 0)
         {
            return response;
         }

         try
         {

            TwitterList list = params[0].list;
            boolean isAppending = params[0].isAppending;
            long id = isAppending ? params[0].id - 1 : params[0].id;
            // If twApiPlus knows an account named as the list owner, the timeline is requested
            // with that account, otherwise without one.
            TwitterAccount requestAccount = twApiPlus.getAccountByUserName(list.getListowner());
            response = new ResponseParams();
            if (requestAccount == null)
            {
               response.tweets = twApiPlus.getTwitterApi().getListTimeline(list, id, isAppending);
            }
            else
            {
               response.tweets = twApiPlus.getTwitterApi().getListTimeline(requestAccount, list, id, isAppending);
            }

            response.isAppending = isAppending;
         }
         catch (Exception e)
         {
            if (getActivity() != null)
            {
               NetworkManager.broadcastError(SingleListFragment.this, e, getActivity());
            }
            // On failure the response is null, so onPostExecute only stops the progress indicators
            // and leaves the list unchanged.
            response = null;

            String exMsg = e.getMessage();
            if (exMsg != null)
               UCLogger.e(TAG, exMsg);
         }
         return response;
      }

      @Override
      protected void onPostExecute(ResponseParams result)
      {
         super.onPostExecute(result);
         hideProgressBar();
         getPullToRefreshListView().onRefreshComplete();
         // The updating flag is cleared even when the load failed.
         isUpdating = false;

         if (result != null)
         {

            showEmptyViews();

            TweetAdapter adapter = (TweetAdapter) getListAdapter();

            try
            {
               // An empty adapter is replaced wholesale; otherwise the batch goes to the bottom
               // for an append and to the top for a refresh.
               if (adapter.getCount() == 0)
               {
                  adapter.setTweets(result.tweets);
               }
               else
               {
                  if (result.isAppending)
                     adapter.addTweetsToBottom(result.tweets);
                  else
                     adapter.addTweetsToTop(result.tweets);
               }
               adapter.notifyDataSetChanged();
            }
            catch (Exception e)
            {
               String exMsg = e.getMessage();
               if (exMsg != null)
                  UCLogger.e(TAG, exMsg);
            }
         }
      }
   }

   /**
    * Carries the list, direction and reference id from onRefresh to the background task.
    */
   private static class RequestParams
   {
      TwitterList list;
      boolean isAppending;
      long id;
   }

   private static class ResponseParams
   {
      List<Tweet> tweets;
      boolean isAppending;
   }
}
