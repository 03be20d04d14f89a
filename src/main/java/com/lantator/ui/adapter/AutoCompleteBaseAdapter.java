package com.lantator.ui.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.ListAdapter;

import com.lantator.dao.sqlite.TwitterApiPlus;

/**
 * Shared state for autocomplete adapters: context, inflater, cursor position, refresh-item flags
 * and the database.
 */
public abstract class AutoCompleteBaseAdapter extends BaseAdapter implements ListAdapter, Filterable {

    private final Context mContext;

    private final LayoutInflater mLayoutInflater;

    /**
     * Cursor position in the text view, used to pick the word being completed.
     */
    private int mCursorPosition;

    private boolean mHasRefreshItem;

    /**
     * When false, an empty query returns empty results without touching the database.
     */
    private boolean mIsEmptySearchAllowed;

    /**
     * While true, the refresh item's content is hidden.
     */
    private boolean mRefreshInProgress;

    /**
     * Taken from the TwitterApiPlus instance when the adapter is created.
     */
    private SQLiteDatabase mDb = TwitterApiPlus.getInstance().getDB();

    /**
     * When true, user queries are limited to the current account.
     */
    private boolean mAccountFilterEnabled = true;

    /**
     * Constructor
     * 
     * @param context The Context this is associated with.
     */
    public AutoCompleteBaseAdapter(Context context) {
        mContext = context;
        // A null context gives a null inflater, so getLayoutInflater may return null.
        mLayoutInflater = context != null ? LayoutInflater.from(context) : null;
    }

    /**
     * Gets whether adapter filters data for account. By default it is true. 
     * @return true if adapter filters data for account.
     */
    public boolean isAccountFilterEnabled() {
        return mAccountFilterEnabled;
    }
    
    /**
     * Enables or disables account filter. 
     * @param enable  Should be <code>true</code> to enable and <code>false</code> to disable.
     */
    public void setAccountFilterEnabled(boolean enable) {
        mAccountFilterEnabled = enable;
    }
    
    /**
     * Returns the context associated with this adapter.
     * 
     * @return The context associated with this adapter.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Gets inflater to be used to inflate views.
     * 
     * @return The inflater.
     */
    public LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    /**
     * Set whether empty search is allowed.
     * 
     * @param isAllowed  True if empty search is allowed, false otherwise.
     */
    protected void setEmptySearchAllowed(boolean isAllowed) {
        mIsEmptySearchAllowed = isAllowed;
    }

    /**
     * Gets whether empty search should be allowed.
     * 
     * @return true if empty search is allowed, false otherwise.
     */
    protected boolean isEmptySearchAllowed() {
        return mIsEmptySearchAllowed;
    }

    /**
     * Gets whether refresh item is visible.
     * 
     * @return true if refresh item is visible, false otherwise
     */
    protected boolean hasRefreshItem() {
        return mHasRefreshItem;
    }

    /**
     * Sets refresh item visibility.
     * 
     * @param hasRefreshItem  refresh item visibility
     */
    public void setRefreshItemVisibility(boolean hasRefreshItem) {
        mHasRefreshItem = hasRefreshItem;
    }
    
    /**
     * Gets whether update is in progress.
     * 
     * @return true if update is in progress, false otherwise
     */
    protected boolean isRefreshing() {
        return mRefreshInProgress;
    }

    /**
     * Sets refresh progress.
     * 
     * @param isRefreshing  refresh progress
     */
    public void setRefreshInProgress(boolean isRefreshing) {
        mRefreshInProgress = isRefreshing;
    }

    /**
     * Gets the cursor position.
     * 
     * @return The cursor position.
     */
    protected int getCursorPosition() {
        return mCursorPosition;
    }

    /**
     * Sets the cursor position of AutoCompleteTextView.
     * 
     * @param position  The cursor position.
     */
    public void setAutoCompleteTextViewCursorPosition(int position) {
        mCursorPosition = position;
    }

    /**
     * Gets the database
     * 
     * @return The database
     */
    protected SQLiteDatabase getDb() {
        return mDb;
    }
    
    /**
     * Listener for 'Load Page' operation. Receives notification when page is loaded.
     * @param <T> The type of the expected result for 'Load Page' operation.
     */
    public interface LoadPageListener<T> {
        
        /**
         * Invoked when 'Load Page' completes.
         * @param result The result of the operation.
         */
        void onComplete(T result);
    }
}
