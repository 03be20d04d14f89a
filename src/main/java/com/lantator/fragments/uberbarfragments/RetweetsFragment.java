/*
 * Shows a retweet timeline whose source is chosen from a spinner, with one adapter and one page
 * counter per filter, so switching filters swaps lists rather than refilling a single one. A
 * spinner selection or an account change increments loadGeneration, shows the matching adapter and
 * calls onRefresh(false). onRefresh builds RetweetsParams and starts a LoadMoreRetweetsAsyncTask,
 * which fetches tweets in the background through twApiPlus. When the task finishes it compares the
 * generation it captured with the fragment's current one: a stale result is dropped and a fresh
 * refresh is started, otherwise handleResult fills the current filter's adapter and advances its
 * page. The refreshing flag blocks overlapping loads and is cleared on the completion and cancel
 * paths.
 */
package com.lantator.fragments.uberbarfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.lantator.R;
import com.lantator.async.AbsAsyncTask;
import com.lantator.async.LoadMoreResult;
import com.lantator.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.ui.adapter.RetweetAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RetweetsFragment extends BaseTweetTimelineWithAccountSelection
{

   private static final String TAG = "RetweetsAdapter";

   /**
    * Spinner positions are turned into filters through byId, so the declaration order here must
    * match the order of the spinner labels; the id field is stored but byId does not read it.
    */
   public enum RetweetFilter
   {
      RETWEETS_OF_ME(0), /* retweets_of_me */
      RETWEETS_BY_ME(1), /* retweets_by_me */
      RETWEETS_TO_ME(2), /* retweets_to_me */
      RETWEETS_OF_USER(3),/* retweeted_by_user */
;

      long id;
      RetweetFilter(long id) {this.id = id;}

      /**
       * Indexes values() by ordinal; for example, position 2 gives RETWEETS_TO_ME, and an index
       * outside 0–3 throws ArrayIndexOutOfBoundsException.
       */
      public static RetweetFilter byId(int id) {return values()[id];}
   }

   /* pages adapters */
   private RetweetAdapter ofMeAdapter;
   private RetweetAdapter byMeAdapter;
   private RetweetAdapter toMeAdapter;
   private RetweetAdapter ofUsersAdapter;
   /* pages */
   private AtomicInteger ofMePage = new AtomicInteger(1);
   /**
    * Each counter starts at 1, and 1 means the next successful result replaces the adapter's
    * contents instead of being added to them; handleResult increments the counter after every
    * result that leaves its adapter non-empty.
    */
   private AtomicInteger byMePage = new AtomicInteger(1);
   private AtomicInteger toMePage = new AtomicInteger(1);
   private AtomicInteger ofUsersPage = new AtomicInteger(1);

   private Spinner mySpinner;
   /**
    * The default matches spinner position 0.
    */
   private RetweetFilter filter = RetweetFilter.RETWEETS_OF_ME;
   /**
    * Incremented whenever the filter or the account changes; each task copies it when it is
    * constructed, so a result requested under an older selection can be recognised and discarded.
    */
   private int loadGeneration;

   public RetweetsFragment()
   {
   }

   public RetweetsFragment(TwitterAccount account)
   {
      this.account = account;
   }

   @Override
   public void onRefresh(boolean isAppending)
   {
      // A load is already running; setStatusOfRefreshing(true) below and the task's completion or
      // cancel handlers keep this to one load at a time.
      if (getStatusOfRefreshing()) return;
      // Re-reads the account selected in the spinner so the load targets it; with no account
      // nothing is loaded.
      if (mAccountSpinner != null)
         this.account = mAccountSpinner.getSelectedAccount();
      if (this.account == null) return;
      super.onRefresh(isAppending);

      LoadMoreRetweetsAsyncTask.RetweetsParams p = new LoadMoreRetweetsAsyncTask.RetweetsParams(this.filter, this.account);
      setStatusOfRefreshing(true);
      long id;
      List<? extends CommunicationEntity> items;
      switch (this.filter)
      {
         case RETWEETS_OF_ME:
            // A non-appending refresh resets the page to 1 so that handleResult clears the list
            // before adding the new tweets.
            clearIfUpdating(isAppending, this.ofMePage);
            id = 0;
            items = this.ofMeAdapter.getTweets();
            // maxId is the id of the oldest loaded tweet minus one, e.g. a last id of 500 requests
            // tweets up to 499, so that tweet is not fetched again; it is sent only when
            // appending, otherwise maxId stays 0.
            if (items != null && items.size() > 0)
               id = items.get(items.size() -1).getId() - 1;

            if (isAppending)
               p.setMaxId(id);
            new LoadMoreRetweetsAsyncTask(this, this.ofMeAdapter).execute(p);
            break;
         case RETWEETS_BY_ME:
            clearIfUpdating(isAppending, this.byMePage);
            // For the remaining filters the current page number is sent in the sinceId slot.
            new LoadMoreRetweetsAsyncTask(this, this.byMeAdapter).execute(p.setSinceId(this.byMePage.get()));
            break;
         case RETWEETS_TO_ME:
            clearIfUpdating(isAppending, this.toMePage);
            new LoadMoreRetweetsAsyncTask(this, this.toMeAdapter).execute(p.setSinceId(this.toMePage.get()));
            break;
         case RETWEETS_OF_USER:
            clearIfUpdating(isAppending, this.ofUsersPage);
            new LoadMoreRetweetsAsyncTask(this, this.ofMeAdapter).execute(p.setSinceId(this.ofUsersPage.get()));
            break;
         // No task is started on this path, so the flag must be cleared here or every later
         // refresh would return early.
         default:
            setStatusOfRefreshing(false);
            break;
      }
   }

   /**
    * Appending keeps the page; a full refresh restarts at page 1.
    */
   private void clearIfUpdating(boolean isAppending, AtomicInteger page)
   {
      if (!isAppending) page.set(1);
   }

   @Override
   protected void showContent()
   {
      // EMPTY
   }

   @Override
   public void updateContent()
   {
      UCLogger.i(TAG, "updateContent");
      onRefresh(false);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Places the base list view inside a layout that holds the filter spinner; a height of 0
      // with weight 1 makes the list fill the space left below the spinner.
      FrameLayout layout = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
      LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_retweet_fragment_layout, container, false);
      this.mySpinner = (Spinner) v.findViewById(R.id.selection_spinner);
      v.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
      return v;
   }

   @Override
   protected boolean usesTabnameView()
   {
      return false;
   }

   @Override
   protected void setUpListAdapter()
   {
      this.ofMeAdapter = new RetweetAdapter(getActivity()); /* retweets of me */
      this.byMeAdapter = new RetweetAdapter(getActivity()); /* by me */
      this.toMeAdapter = new RetweetAdapter(getActivity()); /* to me */
      this.ofUsersAdapter = new RetweetAdapter(getActivity()); /* Of users */
      this.ofMeAdapter.setmImageFetcher(mImageFetcher);
      this.byMeAdapter.setmImageFetcher(mImageFetcher);
      this.toMeAdapter.setmImageFetcher(mImageFetcher);
      this.ofUsersAdapter.setmImageFetcher(mImageFetcher);

      // Only three labels, at positions 0–2, which byId maps to RETWEETS_OF_ME, RETWEETS_BY_ME and
      // RETWEETS_TO_ME; no spinner position reaches RETWEETS_OF_USER.
      String[] sRetweetFilter = new String[] {
         getString(R.string.retweets_yours_retweeted),
         getString(R.string.retweets_by_you),
         getString(R.string.retweets_by_other)
      };
      ArrayAdapter<String> myAdaptor = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, sRetweetFilter);
      myAdaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {

         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
         {
            RetweetFilter f = RetweetFilter.byId(position);
            UCLogger.i(TAG, "Item selected: " + f + " " + position);

            RetweetsFragment.this.filter = f;
            // The generation is incremented before the adapter is swapped, so a task still running
            // for the previous filter is discarded when it finishes.
            RetweetsFragment.this.loadGeneration++;
            switch (RetweetsFragment.this.filter)
            {
               case RETWEETS_OF_ME:
                  setListAdapter(RetweetsFragment.this.ofMeAdapter);
                  break;
               case RETWEETS_BY_ME:
                  setListAdapter(RetweetsFragment.this.byMeAdapter);
                  break;
               case RETWEETS_TO_ME:
                  setListAdapter(RetweetsFragment.this.toMeAdapter);
                  break;
               case RETWEETS_OF_USER:
               default:
                  setListAdapter(RetweetsFragment.this.ofUsersAdapter);
                  break;
            }
            // If a load is still running this returns early, but the stale task calls
            // onRefresh(false) again when it completes, so the new filter still gets loaded.
            onRefresh(false);
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent)
         {
         }
      });
      this.mySpinner.setAdapter(myAdaptor);
   }

   @Override
   protected void onAccountChanged(TwitterAccount twitterAccount)
   {
      // Invalidates running tasks before the base class handles the switch; a reload starts only
      // once twApiPlus exists, because the task reads it.
      this.loadGeneration++;
      super.onAccountChanged(twitterAccount);
      if (getTweetAdapter() != null)
         getTweetAdapter().clearWithNotify();
      if (twApiPlus != null)
         onRefresh(false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);
      setEmptyText(R.string.no_retweets);
   }

   @Override
   public String getCaption()
   {
      return this.uiInteractionListener.getTxt(R.string.menu_retweets).toString();
   }

   /**
    * Loads one batch for the filter carried in RetweetsParams. owner.get() may return null, in
    * which case nothing is loaded. The adapter passed in is used only to decide whether progress
    * is shown.
    */
   private static class LoadMoreRetweetsAsyncTask extends AbsAsyncTask<RetweetsFragment, LoadMoreRetweetsAsyncTask.RetweetsParams, Void, LoadMoreResult<List<Tweet>>>
   {

      private final ListAdapter adapter;
      private final int generation;

      public LoadMoreRetweetsAsyncTask(RetweetsFragment owner, ListAdapter adapter)
      {
         super(owner);
         this.adapter = adapter;
         // Snapshot compared in onSafePostExecute and onSafeCancell.
         this.generation = owner.loadGeneration;
      }

      @Override
      protected LoadMoreResult<List<Tweet>> doInBackground(RetweetsParams... params)
      {
         RetweetsParams p = params[0];
         LoadMoreResult<List<Tweet>> result;
         final RetweetsFragment fragment = owner.get();
         if (fragment == null)
         {
            return null;
         }
         try
         {
            List<Tweet> list = new ArrayList<Tweet>();
            // The account is set on the wrapper before any request uses it.
            TwitterApiWrapper twApi = fragment.twApiPlus.getTwitterApi();
            twApi.setAccount(p.account);

            switch (p.filter)
            {
               case RETWEETS_OF_ME:
                  list.addAll(twApi.getRetweets_of_me(p.account, p.sinceId, p.maxId));
                  break;
               case RETWEETS_TO_ME:
                  list.addAll(fragment.twApiPlus.getRetweetsToMe(p.account));
                  break;
               case RETWEETS_OF_USER:
                  if (p.account != null)
                     list.addAll(twApi.getRetweeted_by_user(p.sinceId, p.getUsername()));
                  break;
               case RETWEETS_BY_ME:
                  // This filter makes no request and always yields an empty list, which
                  // onSafePostExecute turns into the unsupported-functionality empty text with no
                  // retry button.
                  list.addAll(new ArrayList<Tweet>(0));
                  break;
               default:
                  break;
            }

            result = new LoadMoreResult<List<Tweet>>(list);
         }
         catch (Exception e)
         {
            e.printStackTrace();
            // The error is reported and wrapped in the result, so post-execute handles it as an
            // unsuccessful LoadMoreResult rather than an exception.
            NetworkManager.broadcastError(fragment, e, fragment.getActivity());
            UCLogger.e(TAG, "Retweet loading more failed " + p, e);
            result = new LoadMoreResult<List<Tweet>>(e);
         }
         return result;
      }

      @Override
      protected void onSafePostExecute(RetweetsFragment owner, LoadMoreResult<List<Tweet>> result)
      {
         super.onSafePostExecute(owner, result);
         owner.getPullToRefreshListView().onRefreshComplete();
         // Stale result: the flag is cleared first because onRefresh returns at once while it is
         // set, and a new load then starts for the current selection.
         if (this.generation != owner.loadGeneration)
         {
            owner.setStatusOfRefreshing(false);
            owner.onRefresh(false);
            return;
         }
         handleResult(owner, result);
         // On failure or an empty batch, RETWEETS_BY_ME shows the unsupported text and hides
         // retry; other filters show the no-results text.
         if (!result.isSuccess() || result.result.isEmpty())
         {
            if (owner.filter == RetweetFilter.RETWEETS_BY_ME)
            {
               owner.setEmptyText(R.string.twitter_unsupported_sunctionality);
               owner.showEmptyViews();
               owner.hideRetryButton();
            }
            else
            {
               owner.setEmptyText(R.string.no_results_found);
               owner.showEmptyViews();
            }
         }
         owner.setStatusOfRefreshing(false);
      }

      @Override
      protected void onSafeCancell(RetweetsFragment owner)
      {
         super.onSafeCancell(owner);
         owner.getPullToRefreshListView().onRefreshComplete();
         owner.setStatusOfRefreshing(false);
      }

      /**
       * A cancelled task that still produced a result applies it like a normal completion, unless
       * the account or filter changed since it started.
       */
      @Override
      protected void onSafeCancell(RetweetsFragment owner, LoadMoreResult<List<Tweet>> result)
      {
         super.onSafeCancell(owner, result);
         owner.getPullToRefreshListView().onRefreshComplete();
         // The flag is cleared whether or not the result was applied.
         if (this.generation == owner.loadGeneration)
            handleResult(owner, result);
         owner.setStatusOfRefreshing(false);
      }

      /**
       * Chooses the adapter and page from the owner's current filter, not from this task's adapter
       * field; the generation checks by the callers keep the two in step.
       */
      private void handleResult(RetweetsFragment owner, LoadMoreResult<List<Tweet>> result)
      {
         if (result.isSuccess())
         {
            ListAdapter oldAdaptre;
            RetweetAdapter adapter;
            AtomicInteger page;
            switch (owner.filter)
            {
               case RETWEETS_OF_ME:
                  adapter = owner.ofMeAdapter;
                  page = owner.ofMePage;
                  break;
               case RETWEETS_BY_ME:
                  adapter = owner.byMeAdapter;
                  page = owner.byMePage;
                  break;
               case RETWEETS_TO_ME:
                  adapter = owner.toMeAdapter;
                  // This filter's page is forced back to 1 on every result, so each load replaces
                  // the list instead of adding to it.
                  owner.toMePage.set(1);
                  page = owner.toMePage;
                  break;
               case RETWEETS_OF_USER:
               default:
                  adapter = owner.ofUsersAdapter;
                  page = owner.ofUsersPage;
                  break;
            }

            if (!result.result.isEmpty())
            {
               // Page 1 marks the first batch after a refresh, so old rows are cleared first.
               if (page.get() == 1)
                  adapter.clear();
               adapter.addThreadedList(result.result);
               oldAdaptre = owner.getListAdapter();
               // The adapter is set only if another one is currently shown.
               if (oldAdaptre == null || oldAdaptre != adapter)
                  owner.setListAdapter(adapter);
            }
            // An adapter that is still empty keeps its page, so the next load clears it again.
            if (this.isAdapterEmpty(adapter))
               owner.setEmptyText(R.string.no_results_found);
            else
               page.incrementAndGet();
         }
         owner.getTweetAdapter().notifyDataSetChanged();
      }

      @Override
      protected boolean needShowProgress()
      {
         // Progress is shown only while the target adapter has no rows, i.e. on a first load
         // rather than an append.
         return owner.get() != null && isAdapterEmpty(this.adapter);
      }

      /**
       * Request values for one task; a sinceId or maxId of 0 is the unset default.
       */
      private static class RetweetsParams
      {
         TwitterAccount account;
         RetweetFilter filter;
         long sinceId;
         long maxId;

         public RetweetsParams(RetweetFilter filter, TwitterAccount account)
         {
            this.sinceId = 0;
            this.maxId = 0;
            this.account = account;
            this.filter = filter;
         }

         public RetweetsParams setSinceId(long sinceId)
         {
            this.sinceId = sinceId;
            return this;
         }

         public RetweetsParams setMaxId(long maxId)
         {
            this.maxId = maxId;
            return this;
         }

         public String getUsername()
         {
            // Relies on a non-null account; the RETWEETS_OF_USER branch checks this before
            // calling.
            return account.getUsername();
         }

      }
   }
}
