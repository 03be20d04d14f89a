/*
 * Autocomplete adapter for hashtags stored in a local SQLite table. getFilter returns one
 * HashtagsFilter: its performFiltering runs a prefix LIKE query on the worker thread used by
 * Filter, and its publishResults stores the matches in its hashtags list and notifies the adapter.
 * getCount, getItem and getView all read that shared list, so the dropdown shows nothing until the
 * first filtering pass has published.
 */
package com.lantator.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AutoCompleteHashTagsAdapter extends BaseAdapter implements ListAdapter, Filterable {

    private Context mContext;

    HashtagsFilter filter;

    SQLiteDatabase db;

    public AutoCompleteHashTagsAdapter(Context c, SQLiteDatabase db) {
        mContext = c;
        filter = new HashtagsFilter();
        this.db = db;
    }

    public int getCount() {
        // Before the first publish, hashtags is null, so the count is 0.
        return filter != null && filter.hashtags != null ? filter.hashtags.size() : 0;
    }

    public Object getItem(int position) {
        Object o = null;
        try {
            // An out-of-range position or a null list returns null instead of throwing.
            o = filter.hashtags.get(position);
        } catch (Exception e) {
        }
        return o;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Builds a new TextView on each call without reusing convertView.
        TextView textView = new TextView(mContext);
        textView.setPadding(5, 15, 5, 10);
        textView.setHeight(60);
        textView.setTextSize(16);
        try {
            textView.setText((String)getItem(position));
        } catch (Exception e) {}
        return textView;
    }

    public Filter getFilter() {
        return filter;
    }

    public class HashtagsFilter extends Filter {

        ArrayList<String> hashtags;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<String> newhashtags = new ArrayList<String>();
            FilterResults results = null;
            if (constraint != null) {
                // Single quotes become spaces because the term is placed inside a quoted SQL
                // literal.
                String search = constraint.toString().replaceAll("'", " ");
                newhashtags.clear();

                // Prefix match: the constraint "and" gives hashtag LIKE 'and%', sorted ascending.
                Cursor c = db.query("hashtags", new String[] {
                        "id", "hashtag"
                }, "hashtag LIKE '" + search +"%'", null, null, null, "hashtag asc");

                int numRows = c.getCount();
                c.moveToFirst();
                Log.i("AutoCompleteHashTags", "Found: " + numRows);
                for (int i = 0; i < numRows; ++i) {
                    // Column 1 is hashtag, from the projection {id, hashtag}.
                    newhashtags.add(c.getString(1));
                    c.moveToNext();
                }
                c.close();

                results = new FilterResults();
                results.values = newhashtags;
                results.count = newhashtags.size();

            } else {
                // A null constraint gives results with null values, so hashtags becomes null and
                // getCount returns 0.
                results = new FilterResults();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null) {
                hashtags = (ArrayList<String>)results.values;
            } else {
                hashtags = new ArrayList<String>();
            }
            try {
                AutoCompleteHashTagsAdapter.this.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
