/*
 * Fetches a user's Twitter lists for query, then copies them into the adapter, refreshes it and
 * notifies its listener; adapter and query must be set before the task runs.
 */
package com.galvibex.ui.adapter;

import android.util.Log;

import com.galvibex.model.twitter.TwitterList;
import com.solronex.async.AsyncTask;

import java.util.List;

class ListsLoadTask extends AsyncTask<Void, Void, List<TwitterList>> {

    TwitterListAdapter adapter;

    String query;

    @Override
    protected List<TwitterList> doInBackground(Void... params) {
	java.util.List<TwitterList> result = null;
	try {

	    // Any exception is logged and becomes a null result, so a failed fetch leaves the
	    // adapter's current lists untouched.
	    result = adapter.api.getTwitter().getUserLists(query);
	} catch (Exception e) {
	    Log.e(TwitterListAdapter.LOG_TAG, String.valueOf(e.getMessage()));
	    e.printStackTrace();

	    result = null;
	}

	return result;
    }

    @Override
    protected void onPostExecute(List<TwitterList> result) {
	if (result != null) {
	    adapter.lists.clear();
	    for (TwitterList list : result) {
		adapter.lists.add(list);
	    }
	    adapter.notifyDataSetChanged();
	    if (adapter.listener != null) {
		adapter.listener.onListsLoaded(adapter.lists);
	    }
	}
    }
}
