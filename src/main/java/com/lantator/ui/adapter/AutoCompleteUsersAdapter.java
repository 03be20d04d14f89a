/*
 * Backs a user-name autocomplete list from the local followers table. The filter takes the word at
 * the cursor, strips a leading '@', and queries a page of 20 matching rows; publishResults puts
 * these into mItems, which getView renders with avatars. Subclasses choose followers, following or
 * all users through getUsersFilter, and the account restriction and the refresh item depend on
 * flags in AutoCompleteBaseAdapter. Paging state lives in the single cached filter:
 * performFiltering resets it, publishResults marks one page as shown, and loadNextPage fetches the
 * next offset off the UI thread and appends it using the last query term.
 */
package com.lantator.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.AutoCompleteHelper;
import com.lantator.helper.AvatarLoadingHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.image.ImageFetcher;

import java.util.ArrayList;

public abstract class AutoCompleteUsersAdapter extends AutoCompleteBaseAdapter {

    /**
     * getPage maps FOLLOWING to isfollower=0 and FOLLOWERS to isfollower=1, while ALL adds no
     * follower condition.
     */
    protected enum Users {
        FOLLOWING(), FOLLOWERS(), ALL();
    }

    /**
     * Created once by getFilter and then reused, because its fields hold the paging state for the
     * current query.
     */
    private Filter mFilter;

    /**
     * Rows currently shown; publishResults replaces them and loadNextPage appends to them.
     */
    private final ArrayList<User> mItems = new ArrayList<User>();

    private boolean mShowRealName = false;

    /**
     * Page size used for both LIMIT and the OFFSET step.
     */
    private static final int ITEMS_PER_PAGE = 20;

    /**
     * Column order matters: getPage reads columns 0 to 5 by index and is_in_circle by name.
     */
    private static final String PROJECTION =
            "_id, name, screenname, location, profileimageurl, url, lastupdate, dirty, is_in_circle";

    private static final String TAG = "AutoCompleteUsersAdapter";

    protected ImageFetcher mImageFetcher;

    protected int mAvatarImageSize = 10;

    /**
     * Constructor
     * 
     * @param context The Context this is associated with.
     */
    public AutoCompleteUsersAdapter(Context context) {
        super(context);
        // Overwrites the default of 10 with a resource dimension, so this constructor needs a
        // non-null context, unlike the base constructor.
        mAvatarImageSize = context.getResources().getDimensionPixelSize(R.dimen.autocomplete_item_height);

    }

    /**
     * Sets whether to show real name of user in drop down list.
     * 
     * @param showRealName true if real name should be shown, false otherwise.
     */
    public void setShowRealName(boolean showRealName) {
        mShowRealName = showRealName;
    }

    /**
     * Gets whether real name of user should be shown in drop down list.
     * 
     * @return true if real name should be shown, false otherwise.
     */
    public boolean isRealNameEnabled() {
        return mShowRealName;
    }

    /**
     * Gets user id by position in adapter.
     * 
     * @param position Position of user in adapter.
     * @return user id
     */
    public long getItemId(int position) {
        // Uses the user id rather than the position; for the refresh item this is the fixed id
        // that addDefaultItem assigns.
        return ((User)getItem(position)).getId();
    }

    /**
     * Gets count of items
     * 
     * @return count
     */
    public int getCount() {
        return mItems.size();
    }

    /**
     * Gets user by position in adapter.
     * 
     * @param position Position of user in adapter.
     * @return user
     */
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Gets view to display user data.
     * 
     * @param position The position of the item for which a view is wanted.
     * @param convertView The view object to write into.
     * @return the view for item
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no view is recycled; each recycled view is rebound completely below.
        if (convertView == null) {
            convertView =
                    LayoutInflater.from(this.getContext()).inflate(R.layout.list_item_follower, parent, false);
        }

        // Bind the data to views
        final ImageView userImageView = (ImageView)convertView.findViewById(R.id.user_image);
        TextView userNameView = (TextView)convertView.findViewById(R.id.user_name);
        // UI to show real name
        userNameView.setVisibility(isRealNameEnabled() ? View.VISIBLE : View.GONE);
        final TextView userScreenNameView = (TextView)convertView.findViewById(R.id.user_screenname);

        final User follower = (User)getItem(position);
        // 2131100327L is the id that addDefaultItem gives the refresh item; that row shows a
        // loading avatar and no screen name.
        if (follower.id != 2131100327L) {
            if (mImageFetcher != null) {
                // Uses the ImageFetcher when one was set through setmImageFetcher, and
                // AvatarLoadingHelper otherwise.
                mImageFetcher.loadImage(follower.profileImageUrl, userImageView);
            } else {
                AvatarLoadingHelper.loadProfileImage(this, userImageView, follower.getAvatarHash(),
                        follower.profileImageUrl);
            }
            userScreenNameView.setText("@" + follower.screenName);

        } else {
            userImageView.setImageResource(R.drawable.ic_avatar_loading);
            userScreenNameView.setText("");
        }
        userNameView.setText(follower.name);
        // The tag holds the screen name, so callers can read it from the view.
        convertView.setTag(follower.screenName);

        // Hides the refresh row's content only while a refresh is running; every other row is
        // shown.
        if (follower.id == 2131100327L && isRefreshing()) {
            AutoCompleteHelper.hideItemContent(convertView);
        } else {
            AutoCompleteHelper.showItemContent(convertView);
        }
        return convertView;
    }

    /**
     * Gets a filter that can be used to constrain data with a filtering pattern.
     * 
     * @return a filter used to constrain data
     */
    public Filter getFilter() {
        // Lazily creates the filter on the first call and returns the same instance afterwards.
        Filter filter;
        if (mFilter == null) {
            filter = new AutoCompleteUsersFilter();
            mFilter = filter;
        } else {
            filter = mFilter;
        }
        return filter;
    }

    /**
     * Returns users type to show. 
     * @return Users type to show
     */
    protected abstract Users getUsersFilter();

    /**
     * Implementation of {@link android.widget.Filter} that loads a search result page.
     */
    protected class AutoCompleteUsersFilter extends Filter {

        /**
         * Number of pages already in mItems; getPage multiplies it by ITEMS_PER_PAGE to get the
         * OFFSET, so after 2 pages the next query starts at row 40.
         */
        private int mPagesLoaded = 0;

        /**
         * Set by performFiltering; it stays null until the first filtering pass, and getPage(null)
         * then returns empty results, so loadNextPage only invalidates the data.
         */
        private String mLastQueryTerm = null;

        /**
         * Loads next page for last search request.
         */
        public void loadNextPage() {
            // Runs asynchronously; onComplete is called from onPostExecute on the UI thread, where
            // mItems is changed.
            loadPage(mLastQueryTerm, new LoadPageListener<FilterResults>() {

                public void onComplete(FilterResults result) {
                    // An empty page, including the empty result of an exact screen-name match,
                    // invalidates the data instead of appending.
                    if (result.count > 0) {
                        ArrayList<User> items = (ArrayList<User>)result.values;
                        mItems.addAll(items);
                        ++mPagesLoaded;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            });
        }

        /**
         * Adds a row titled with the update_followers string and the fixed refresh id to the given
         * list.
         */
        private void addDefaultItem(ArrayList<User> items) {
            // Append the UPDATE_FOLLOWERS refresh item
            String refreshItemTitle =
                    (String)getContext().getResources().getText(R.string.update_followers);
            final User user =
                    new User(2131100327L, refreshItemTitle, refreshItemTitle, null, null, null, null,
                            false, false);
            ArrayList<User> users = items == null ? new ArrayList<User>() : items;
            users.add(user);
        }

        private FilterResults loadPage(String query) {
            return loadPage(query, null);
        }

        /**
         * With a listener, the query runs in a LoadPageAsyncTask and null is returned at once;
         * without one, the page is queried on the calling thread and returned.
         */
        private FilterResults loadPage(String query, LoadPageListener listener) {
            final FilterResults result;
            if (listener != null) {
                new LoadPageAsyncTask(listener).execute(query);
                result = null;
            } else {
                result = getPage(query);
            }
            return result;
        }

        private FilterResults getPage(String query) {
            FilterResults result;
            if (query != null) {
                final ArrayList<User> userList = new ArrayList<User>();
                result = new FilterResults();
                boolean clearItems = false;

                // Stays -1 when the account filter is on but no cached API or account is
                // available, and the query then filters by account=-1.
                int account = -1;
                if (isAccountFilterEnabled()) {
                    UberSocialApplication app = UberSocialApplication.getApp();
                    TwitterApiPlus twApi = (app != null ? app.getCachedApi() : null);
                    if (twApi != null && twApi.getTwitterApi() != null) {
                        TwitterAccount acc = twApi.getTwitterApi().getAccount();
                        if (acc != null) {
                            account = acc.getAccountId();
                        }
                    }
                }

                // %1$s is filled twice with the LIKE term, and %2$s with the follower and account
                // conditions; the OFFSET is fixed here from mPagesLoaded.
                String sql =
                        "SELECT " + PROJECTION + " "
                                + "FROM followers "
                                + "WHERE (screenname LIKE '%1$s' OR name LIKE '%1$s') " + "%2$s "
                                + "ORDER BY name COLLATE NOCASE ASC "
                                + "LIMIT " + String.valueOf(ITEMS_PER_PAGE) + " "
                                + "OFFSET " + String.valueOf(mPagesLoaded * ITEMS_PER_PAGE);

                // Prefix match: the query "bo" gives LIKE 'bo%' on both screenname and name.
                String likeSearchTerm = query + "%";

                // The leading space matters: the FOLLOWING and FOLLOWERS cases concatenate this
                // directly after "isfollower=0" or "isfollower=1".
                String accountCondition = isAccountFilterEnabled() ? ( " AND account=" + account ) : "";

                switch (getUsersFilter()) {
                    case FOLLOWING:
                        sql =
                                String.format(sql, likeSearchTerm, "AND isfollower=0"
                                        + accountCondition);
                        break;
                    case FOLLOWERS:
                        sql =
                                String.format(sql, likeSearchTerm, "AND isfollower=1"
                                        + accountCondition);
                        break;
                    case ALL:
                        // With no follower condition, trim removes the leading space, for example
                        // "AND account=5"; the format already puts a space before it.
                        sql = String.format(sql, likeSearchTerm, accountCondition.trim());
                        break;
                    default:
                        return new FilterResults();
                }

                Cursor c = getDb().rawQuery(sql, null);
                while (c.moveToNext()) {
                    final String exactScreenname = c.getString(2);
                    // When a row's screen name equals the query, ignoring case, the list is
                    // emptied and reading stops, so the result is empty; "bob" matching "Bob"
                    // gives no suggestions.
                    if (exactScreenname.equalsIgnoreCase(query)) {
                        userList.clear();
                        clearItems = true;
                        break;
                    }
                    final User user =
                            new User(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), null,
                                    c.getString(4), c.getString(5), false, false);
                    int idxcol = c.getColumnIndex("is_in_circle");
                    // is_in_circle is read by name and stored as a boolean, where non-zero means
                    // true.
                    user.setInCircle(c.getInt(idxcol) != 0);
                    userList.add(user);
                }
                UCLogger.i(TAG, "Results: " + c.getCount());
                c.close();

                // An exact match leaves the result empty with no refresh item; otherwise the
                // refresh item is appended at the end of each page result when the flag is on.
                if (!clearItems && hasRefreshItem()) {
                    addDefaultItem(userList);
                }

                result.values = userList;
                result.count = userList.size();

            } else {
                result = new FilterResults();
            }
            return result;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result;
            if (constraint != null) {
                // Parse input
                AutoCompleteHelper.Word word =
                        AutoCompleteHelper.extractWord(constraint, getCursorPosition());
                CharSequence p = word.text;
                // A leading '@' is dropped, so "@bo" searches for "bo".
                if (p.length() > 0 && p.charAt(0) == '@') {
                    p = p.subSequence(1, p.length());
                }
                // Single quotes become spaces because the term is placed inside quoted SQL
                // literals.
                String query = p.toString().replaceAll("'", " ");
                // An empty term returns empty results unless the subclass allowed empty searches.
                if (!isEmptySearchAllowed() && query.equals("")) {
                    result = new FilterResults();
                } else {
                    // A new query restarts paging at OFFSET 0 and is remembered for loadNextPage.
                    mLastQueryTerm = query;
                    mPagesLoaded = 0;
                    // Runs synchronously, which is safe here because performFiltering already runs
                    // on the worker thread used by Filter.
                    result = loadPage(query);
                }
            } else {
                result = new FilterResults();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Non-empty results replace the list; empty results keep the old items and only
            // invalidate the data.
            if (results.count > 0) {
                // The first page is now shown, so the next loadNextPage queries OFFSET 20.
                mPagesLoaded = 1;
                AutoCompleteUsersAdapter.this.mItems.clear();
                ArrayList<User> items = (ArrayList<User>)results.values;
                AutoCompleteUsersAdapter.this.mItems.addAll(items);
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        private class LoadPageAsyncTask extends AsyncTask<String, Void, FilterResults> {

            private final LoadPageListener mListener;

            public LoadPageAsyncTask(LoadPageListener listener) {
                mListener = listener;
            }

            @Override
            protected FilterResults doInBackground(String... params) {
                // Missing parameters give empty results instead of a query.
                return (params != null && params.length != 0) ? getPage(params[0])
                        : new FilterResults();
            }

            @Override
            protected void onPostExecute(FilterResults result) {
                super.onPostExecute(result);
                // A null listener drops the result without changing any adapter state.
                if (mListener != null) {
                    mListener.onComplete(result);
                }
            }
        }
    }

    public void setmImageFetcher(ImageFetcher imageFetcher) {
        this.mImageFetcher = imageFetcher;
    }
}
