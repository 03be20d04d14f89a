/*
 * A Spinner that lists the stored Twitter accounts, optionally followed by one extra "all
 * accounts" entry, and reports selection changes to a listener. updateAccounts reads the accounts
 * from the database and, when any exist, rebuilds the inner adapter through setAdapter. setAdapter
 * reloads the accounts when the list is empty, and getAdapter, currentAccount and isMultiAccount
 * build the adapter lazily when it is missing. The extra entry sits at position accounts.size()
 * and is a FakeAllUsers item whose account id is -1. Both setSelection overloads notify the
 * listener, including the calls made while rebuilding, and the selected position can be saved to
 * and restored from default shared preferences.
 */
package com.lantator.ui.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.async.LoadAvatarImageTask;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.TwitterAccount;

import java.util.ArrayList;
import java.util.List;

public class AccountSpinner extends Spinner {

    /**
     * Besides tagging log lines, this string is the SharedPreferences key under which the selected
     * position is saved and restored.
     */
    static String TAG = "AccountSpinnerSelection";
    /**
     * <code>-1</code>
     */
    private static final long ALL_USERS_ID = -1;
    /**
     * Null until the first load; updateAccounts assigns a freshly queried list each time it runs.
     */
    private ArrayList<TwitterAccount> accounts;
    /**
     * Set in setAdapter to accounts.size() - 1, the fallback selection. With three accounts it is
     * 2, so the last account is picked when no earlier position fits.
     */
    private int defaultaccount = 0;
    /**
     * Honoured only when more than one account is loaded, because setShowAllOption forces it to
     * false otherwise.
     */
    private boolean showAllOption;
    private OnAccountChangeListener mAccountChangeListener;
    private static final int SELECTED_LAYOUT = R.layout.account_spinner_dropdown_item;
    private static final int ITEM_LAYOUT = R.layout.account_spinner_item;
    private Context context;

    public AccountSpinner(Context context) {
        super(context);
        this.context = context;
    }

    public AccountSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AccountSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public OnAccountChangeListener getAccountChangeListener() {
        return mAccountChangeListener;
    }

    public void setAccountChangeListener(OnAccountChangeListener accountChangeListener) {
        this.mAccountChangeListener = accountChangeListener;
    }

    /**
     * Notifies only when a listener is set. currentAccount may load the accounts or build the
     * adapter before it answers.
     */
    private void accountChanged() {
        if (getAccountChangeListener() != null)
            getAccountChangeListener().onAccountChanged(currentAccount());
    }

    /**
     * Both overloads notify the listener, so programmatic selections, including those made inside
     * setAdapter and restoreSelectionFromPersistenceStorage, reach it as well.
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        accountChanged();
    }

    @Override
    public void setSelection(int position, boolean animate) {
        super.setSelection(position, animate);
        accountChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Skipped in the layout editor preview because setAdapter queries the account database.
        if (!isInEditMode()) {
            setAdapter();
        }
    }

    public void setShowAllOption(boolean showAllOption) {
        // Requires the accounts to be loaded already. With zero or one account the request is
        // ignored and the option stays off.
        this.showAllOption = (accounts.size() > 1) ? showAllOption : false;

        if (accountsAdapter != null) {
            // The old position is reapplied only if it still exists after the row count changes.
            // For example, with 2 accounts and the all entry selected at position 2, turning the
            // option off leaves a count of 2, so position 2 is not reapplied.
            int old_account_id_position = getSelectedItemPosition();
            accountsAdapter.setShowAllOption(this.showAllOption);
            accountsAdapter.notifyDataSetChanged();

            if (accountsAdapter.getCount() > old_account_id_position)
                setSelection(old_account_id_position);
        }
    }

    private InnerAccountAdapter accountsAdapter;

    /**
     * Builds the adapter on first use, so callers get this class's InnerAccountAdapter, which
     * carries the extra entry.
     */
    @Override
    public InnerAccountAdapter getAdapter() {
        if (accountsAdapter == null) {
            setAdapter();
        }
        return accountsAdapter;
    }

    @Override
    public void setVisibility(int visibility) {

        // Hide requests pass through unchanged. Any show request becomes GONE unless more than one
        // account is loaded, so a single account hides the selector.
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            super.setVisibility(visibility);
        } else {
            super.setVisibility((accounts == null || accounts.size() <= 1) ? View.GONE : View.VISIBLE);
        }
    }

    public void updateAccounts() {
        UCLogger.i(TAG, "UpdateAcounts");
        accounts = TwitterAccount.getAccounts(TwitterApiPlus.getInstance().getDB());

        // When no accounts are found, the adapter and the visibility are left as they were.
        if (accounts.size() > 0) {
            setAdapter();
            // The override still turns View.VISIBLE into GONE for a single account.
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the accounts first when the list is empty, then replaces the adapter and reselects a
     * position, which notifies the listener.
     */
    private void setAdapter() {
        if (accounts == null || accounts.size() == 0) {
            updateAccounts();
        }
        // Read before the new adapter replaces the old one, so that the same position can be
        // reapplied afterwards.
        int saveselection = getSelectedItemPosition();
        accountsAdapter = new InnerAccountAdapter(getContext(), accounts);
        accountsAdapter.setShowAllOption(showAllOption);
        setAdapter(accountsAdapter);
        defaultaccount = accounts.size() - 1;

        // The saved position is kept only if it names a real account; otherwise the last account
        // is selected. With 3 accounts and the all entry saved at position 3, the check 3 < 3
        // fails, so position 2 is chosen. With an empty list, Math.max keeps the index at 0.
        if (saveselection != INVALID_POSITION && saveselection < accounts.size())
            setSelection(saveselection, false);
        else
            setSelection(Math.max(0, defaultaccount), false);
    }

    /**
     * Returns an empty TwitterAccount when none are stored, and the first account when the all
     * entry or an out-of-range position is selected. Otherwise it returns the account at the
     * selected position.
     */
    private TwitterAccount currentAccount() {
        if (accounts == null) {
            setAdapter();
        }
        if (accounts.size() == 0) {
            updateAccounts();
        }
        TwitterAccount account;

        if (accounts.size() == 0) {
            account = new TwitterAccount();
        } else if (isAllAccountsSelected()) {
            account = accounts.get(0);
        } else {
            int selectedItem = getSelectedItemPosition();
            if (selectedItem != INVALID_POSITION && selectedItem < accounts.size()) {
                account = accounts.get(selectedItem);
            } else {
                account = accounts.get(0);
            }
        }

        return account;
    }

    public TwitterAccount getSelectedAccount() {
        return currentAccount();
    }

    public TwitterAccount getSelectedAccountWithAllAccount() {
        // Unlike getSelectedAccount, this returns the FakeAllUsers item with account id -1 when
        // the all entry is selected, since getItem(accounts.size()) is that entry's position.
        return accounts == null ? currentAccount() : isAllAccountsSelected() ? getAdapter().getItem(accounts.size()) : currentAccount();
    }

    public int getCurrentAccountId() {
        return currentAccount().getAccountId();
    }

    /**
     * Scans every account and keeps the last match. When no account matches, position -1 is passed
     * to setSelection.
     */
    public void setAccountByUserId(long userId) {
        int defaultaccount = -1;

        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getUser_id() == userId) {
                defaultaccount = i;
            }
        }

        setSelection(defaultaccount, false);
    }

    /**
     * Selects the first matching account and returns. When none matches, the local is still -1,
     * which equals ALL_USERS_ID, so the last row is chosen if the all option is on and the first
     * account otherwise.
     */
    public void setAccountByAccountId(long accountId) {
        int defaultaccount = -1;

        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getAccountId() == accountId) {
                defaultaccount = i;
                setSelection(defaultaccount, false);
                return;
            }
        }

        if (defaultaccount == ALL_USERS_ID && showAllOption) {
            setSelection(getCount() - 1);
        } else {
            setSelection(0);
        }
    }

    @Override
    public String toString() {
        int selectedPosition = getSelectedItemPosition();
        // Uses the adapter's item, so the all entry prints its localized label. Returns "--" when
        // nothing is selected.
        return selectedPosition != INVALID_POSITION ? getAdapter().getItem(selectedPosition).toString() : "--";
    }

    public boolean isAllAccount(TwitterAccount account) {
        return account.getAccountId() == ALL_USERS_ID;
    }

    /**
     * The all entry always sits right after the real accounts, so its position equals the account
     * count. The accounts must already be loaded.
     */
    public boolean isAllAccountsSelected() {
        return getSelectedItemPosition() == accounts.size();
    }

    /**
     * Builds the adapter, and with it the account list, if that has not happened yet.
     */
    public boolean isMultiAccount() {
        if (accounts == null) {
            setAdapter();
        }
        return !(accounts.size() <= 1);
    }

    /**
     * Adapter over the account list that appends one synthetic all-accounts row when showAllOption
     * is on. It binds each row's name and avatar into whichever view type the layout inflates.
     */
    private static class InnerAccountAdapter extends ArrayAdapter<TwitterAccount> {

        private int itemTextColor = Color.WHITE;
        private boolean showAllOption;
        private final String allUsersItem;

        public InnerAccountAdapter(Context context, List<TwitterAccount> source) {
            // The resource id -1 is never used for inflation, because both getView and
            // getDropDownView inflate explicit layouts in getAccountView.
            super(context, -1, source);
            allUsersItem = context.getString(R.string.topbar_acounts_all);
            setDropDownViewResource(SELECTED_LAYOUT);
            itemTextColor = Color.WHITE;

            UberSocialApplication app = UberSocialApplication.getApp();

            if (app != null) {
                UberSocialPreferences prefs = app.getPrefs();
                if (prefs != null) {
                    "bright".equals(prefs.getThemeButtonset());
                    // the light theme text colour is currently not applied
                    boolean isLightTheme = false;
                    itemTextColor = isLightTheme ? Color.BLACK : Color.WHITE;
                }
            }
        }

        void setShowAllOption(boolean showAllOption) {
            this.showAllOption = showAllOption;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                try {
                    super.unregisterDataSetObserver(observer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getCount() {
            // Adds one row when the all option is on; for example, 2 accounts give a count of 3.
            return super.getCount() + (showAllOption ? 1 : 0);
        }

        @Override
        public TwitterAccount getItem(int position) {
            TwitterAccount account;

            // The position equal to the real count is the all entry, and a new FakeAllUsers is
            // built on each call. Other out-of-range positions fall back to the first account, or
            // to null when the list is empty.
            if (position == super.getCount()) {
                account = new FakeAllUsers(allUsersItem);
            } else {
                try {
                    account = super.getItem(position);
                } catch (Exception ex) {
                    if (super.getCount() >= 1) {
                        account = super.getItem(0);
                    } else {
                        ex.printStackTrace();
                        account = null;
                    }
                }
            }

            return account;
        }

        @Override
        public long getItemId(int position) {
            // The all entry reports id -1, the value isAllAccount tests for.
            return getItem(position).getAccountId();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View tv = getAccountView(position, convertView, parent, SELECTED_LAYOUT);

            if (tv instanceof CheckedContentView) {
                ((CheckedContentView) tv).getNameHolder().setTextColor(Color.BLACK);
            }

            return tv;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View tv = getAccountView(position, convertView, parent, ITEM_LAYOUT);

            if (tv instanceof TextView) {
                ((TextView) tv).setTextColor(itemTextColor);
            }

            return tv;
        }

        /**
         * A null account stands for the all entry and shows the app icon. A real account's avatar
         * is loaded asynchronously by LoadAvatarImageTask.
         */
        private void reloadSpinnerAvatar(CachedImageView destImageView, TwitterAccount account) {
            if (destImageView != null) {
                if (account == null) {
                    destImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.appicon_ut));
                } else {
                    new LoadAvatarImageTask(destImageView, account, null).execute();
                }
            }
        }

        private View getAccountView(int position, View convertView, ViewGroup parent, int layoutId) {

            View itemLayout;
            // A recycled view keeps whatever layout it was first inflated from, because layoutId
            // matters only when inflating.
            if (convertView == null) {
                itemLayout = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            } else {
                itemLayout = convertView;
            }

            TwitterAccount account = getItem(position);

            // Binding depends on the root view type: a TextView gets the label, a CachedImageView
            // the avatar, and a CheckedContentView both. Any other type is returned unbound.
            if (account instanceof FakeAllUsers) {
                if (itemLayout instanceof TextView) {
                    ((TextView) itemLayout).setText(account.toString());
                } else if (itemLayout instanceof CachedImageView) {
                    reloadSpinnerAvatar(((CachedImageView) itemLayout), null);
                } else if (itemLayout instanceof CheckedContentView) {
                    CheckedContentView content = (CheckedContentView) itemLayout;
                    reloadSpinnerAvatar(content.getAvatarHolder(), null);
                    content.getNameHolder().setText(account.toString());
                }
            } else {
                if (itemLayout instanceof TextView) {
                    ((TextView) itemLayout).setText(account.toString());
                } else if (itemLayout instanceof CachedImageView) {
                    reloadSpinnerAvatar(((CachedImageView) itemLayout), account);
                } else if (itemLayout instanceof CheckedContentView) {
                    CheckedContentView content = (CheckedContentView) itemLayout;
                    reloadSpinnerAvatar(content.getAvatarHolder(), account);
                    content.getNameHolder().setText(account.toString());
                }
            }

            return itemLayout;
        }

        /**
         * Placeholder account for the all entry. Its id of -1 is what isAllAccount checks, and its
         * toString supplies the row label.
         */
        private static class FakeAllUsers extends TwitterAccount {

            private String label;

            public FakeAllUsers(String lblNs) {
                this.label = lblNs;
                setAccount_id(ALL_USERS_ID);
            }

            @Override
            public String toString() {
                return label;
            }
        }
    }

    /**
     * The stored value is a list position written by saveSelectionToPersistenceStorage, defaulting
     * to 0 when nothing was saved. Restoring it goes through setSelection, so the listener fires.
     */
    public void restoreSelectionFromPersistenceStorage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int selected_account_id = prefs.getInt(TAG, 0);
        UCLogger.i(TAG, "restoreSelectionFromPersistenceStorage: " + selected_account_id);
        setSelection(selected_account_id);
    }

    /**
     * Stores the position rather than an account id; commit writes synchronously and blocks until
     * the write finishes.
     */
    public void saveSelectionToPersistenceStorage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit_settings = prefs.edit();
        edit_settings.putInt(TAG, getSelectedItemPosition());
        UCLogger.i(TAG, "saveSelectionToPersistenceStorage: " + getSelectedItemPosition());
        edit_settings.commit();
    }

    /**
     * Called after every setSelection with the resolved account. When the all entry is selected,
     * the first real account is passed.
     */
    public interface OnAccountChangeListener {

        void onAccountChanged(TwitterAccount account);
    }
}
