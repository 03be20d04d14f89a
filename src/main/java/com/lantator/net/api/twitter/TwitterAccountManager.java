/*
 * Keeps the Twitter accounts loaded from the database and which one is selected. A selection of -1
 * means the merged view, and any other value is an index into the list. Every change of current
 * account goes through setSelection, which also notifies the listener; reloading, column cycling
 * and the lookups by id all call it. The constructor reads the merged-view preference before the
 * first load.
 */
package com.lantator.net.api.twitter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lantator.R;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.TwitterAccount;

import java.util.ArrayList;

public class TwitterAccountManager {

    static String TAG = "AccountSpinner";

    private static TwitterAccountManager twitterAccountManagerInstance;


    private ArrayList<TwitterAccount> accounts;

    private OnChangeListener onChangeListener;


    public static abstract class OnChangeListener {
        public abstract void onAccountChanges(int selection, TwitterAccount currentAccount, boolean isMergedView, boolean multipleAccounts);
    }

    TwitterAccount currentAccount;


    /**
     * -1 means merged view, otherwise an index into accounts; starting at -1 makes the first load
     * select the merged view.
     */
    int selectedColumn = -1;
    int defaultaccount = 0;

    Context ctx;

    public TwitterAccountManager(Context ctx) {

        this.ctx = ctx;

        UberSocialPreferences preferences = new UberSocialPreferences(ctx);
        enableMergedView = preferences.isShowMergedView();

        updateAccounts();
    }

    /**
     * Remembers the last account flagged as default, because the loop does not stop at the first.
     * It then reapplies the stored selection so the listener hears of the reload; with -1 stored,
     * that sets currentAccount to the first account. An empty result leaves the selection
     * untouched.
     */
    public synchronized void updateAccounts() {
        SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
        accounts = TwitterAccount.getAccounts(db);
        if (accounts.size() != 0) {
            for (int i = 0; i < accounts.size(); i++) {
                final TwitterAccount t = accounts.get(i);
                if (t.isDefaultAccount()) {
                    defaultaccount = i;
                    currentAccount = accounts.get(i);
                }
            }
            setSelection(selectedColumn);
        }
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Notifies the listener with the default account's index, then overwrites selectedColumn
     * without notifying: -1 with merged view enabled and two or more accounts, else 0.
     */
    public void setSelectedAll() {
        if (accounts.size() > 0) {
            setSelection(defaultaccount);
        }
        if (showMergedView && enableMergedView && accounts.size() > 1) {
            selectedColumn = -1;
        } else {
            selectedColumn = 0;
        }
    }

    @Override
    public String toString() {
        if (currentAccount == null)
            return "";
        if (selectedColumn == -1 && accounts.size() > 1)
            return ctx.getText(R.string.title_all_accounts).toString();
        return currentAccount.toString();
    }

    public TwitterAccount getSelectedAccount() {

        return currentAccount;
    }

    public boolean isMultiAccount() {
        return accounts.size() > 1;
    }

    /**
     * With three accounts and merged view enabled the order is -1, 0, 1, 2, -1; with it disabled,
     * 2 wraps to 0. Fewer than two accounts does nothing.
     */
    public void nextColumn() {
        if (accounts.size() > 1) {
            if (selectedColumn == -1)
                setSelection(0);
            else if (selectedColumn == accounts.size() - 1) {
                if (enableMergedView) {

                    setSelection(-1);
                } else {
                    setSelection(0);
                }
            } else {
                setSelection(selectedColumn + 1);
            }

        }


    }


    /**
     * -1 loads the first account but reports -1, so listeners see the merged view. An index past
     * the end throws, keeps currentAccount and reports 0. selectedColumn is written after the
     * callback, so getSelectedColumn still returns the old value inside it.
     */
    public void setSelection(int position) {
        try {
            if (accounts.size() > 0)
                currentAccount = accounts.get((position > -1 ? position : 0));


        } catch (Exception e) {
            e.printStackTrace();
            position = 0;
        }

        if (onChangeListener != null) {
            onChangeListener.onAccountChanges(position, currentAccount, position == -1, isMultiAccount());

        }
        selectedColumn = position;
    }


    public void prevColumn() {
        if (accounts.size() > 1) {
            if (selectedColumn == -1) {
                setSelection(accounts.size() - 1);
            } else if (selectedColumn == 0) {
                if (enableMergedView) {
                    setSelection(-1);
                } else {
                    setSelection(accounts.size() - 1);
                }
            } else {
                setSelection(selectedColumn - 1);
            }

        }


    }


    /**
     * No match selects the merged view; with several matches the last one wins.
     */
    public void XsetAccountByUserId(long userId) {
        int defaultaccount = -1;
        for (int i = 0; i < accounts.size(); i++) {
            TwitterAccount t = accounts.get(i);
            if (t.getUser_id() == userId) {
                defaultaccount = i;
            }
        }

        setSelection(defaultaccount);
    }

    /**
     * A miss selects the merged view and returns false.
     */
    public boolean setAccountByAccountId(long accountId) {
        int defaultaccount = -1;
        boolean succ = false;
        for (int i = 0; i < accounts.size(); i++) {
            TwitterAccount t = accounts.get(i);
            if (t.getAccountId() == accountId) {
                setSelection(i);
                succ = true;
                break;
            }
        }
        if (!succ)
            setSelection(defaultaccount);
        return succ;
    }


    public int getSelectedColumn() {
        return selectedColumn;
    }

    /**
     * Throws NullPointerException while no account is loaded.
     */
    public int getCurrentAccountId() {
        return currentAccount.getAccountId();
    }

    private boolean enableMergedView = true;

    /**
     * The listener hears -1 before the flag changes.
     */
    public void setEnableMergedView(boolean enableMergedView) {
        setSelection(-1);
        this.enableMergedView = enableMergedView;
    }


    public boolean isEnableMergedView() {
        return enableMergedView;
    }

    private boolean showMergedView = true;


    public boolean isMergedView() {
        return selectedColumn == -1;
    }

    /**
     * Returns -1 when no loaded account has this user id.
     */
    public int getAccountIdByUserId(long user_id) {
        for (int i = 0; i < accounts.size(); i++) {
            TwitterAccount t = accounts.get(i);
            if (t.getUser_id() == user_id) {
                return accounts.get(i).getAccountId();
            }
        }
        return -1;
    }
}
