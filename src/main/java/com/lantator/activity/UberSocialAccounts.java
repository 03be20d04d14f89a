/*
 * Lists the stored Twitter accounts read from the shared SQLite database. When a saved Facebook
 * session can be restored, it also appends a footer row with a logout button. The accounts field
 * is re-read on create, start and resume, and the private adapter reads that field directly, so
 * every refresh goes through updateAccountListing to notify the list. Tapping a row or the
 * add-account menu item opens UberSocialAccount with the account id, or -1 for a new account,
 * carried as the intent action. Destroying the activity broadcasts that the account list may have
 * changed.
 */
package com.lantator.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.async.LoadAvatarImageTask;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.ThemeHelper;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.api.facebook.FacebookSession;
import com.lantator.ui.widgets.CachedImageView;

import java.util.ArrayList;

public class UberSocialAccounts extends UberSocialBaseListActivity implements AdapterView.OnItemClickListener {
    static final String TAG = "TwidroydAccounts";
    /**
     * Menu item id shared by onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected;
     * all three must use the same constant.
     */
    private static final int ADD_ACCOUNT_MENU_ID = 2;
    
    /**
     * Replaced rather than mutated by updateAccountListing; the adapter counts and indexes this
     * list, so it must stay in step with what the ListView was last notified about.
     */
    ArrayList<TwitterAccount> accounts = new ArrayList<TwitterAccount> ();
    FacebookSession facebookSession;
    private SQLiteDatabase db;
    AccountListAdapter listAdapter;

    /**
     * The database handle is fetched from the TwitterApiPlus singleton when the activity object is
     * constructed, before onCreate runs.
     */
    public UberSocialAccounts(){
    	db = TwitterApiPlus.getInstance().getDB();
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.main_accounts);
        ThemeHelper.ActionBarStyling(application, this, R.string.menu_accounts, getSupportActionBar(), true);
        
		// The adapter must exist before updateAccountListing runs, because that method calls
		// notifyDataSetChanged on it; swapping these two lines would throw a NullPointerException.
		listAdapter = new AccountListAdapter(this);
		updateAccountListing();
		
		
		// A null result means no Facebook footer row is added at all.
		facebookSession = FacebookSession.restore(this);
		if (facebookSession != null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			final View facebookLoginView = inflater.inflate(R.layout.list_item_facebook_account, null, false);
			TextView fbNameView = (TextView)facebookLoginView.findViewById(R.id.text2);
			fbNameView.setText(facebookSession.getName());
			facebookLoginView.findViewById(R.id.facebook_logout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Logout runs off the UI thread; a non-null result string tells onPostExecute
					// it succeeded, and null tells it something failed.
					new AsyncTask<Void, Void, String>() {
						protected String doInBackground(Void... params) {
							try {										
								// An IllegalArgumentException from the logout call is swallowed,
								// so the saved session and the cached Facebook data are still
								// cleared.
								try {
									facebookSession.getFb().logout(UberSocialAccounts.this);
								} catch (IllegalArgumentException e) {
									// Ignore
								}
								FacebookSession.clearSavedSession(UberSocialAccounts.this);
								TwitterApiPlus.getInstance().clearFacebookCache();
								return "OK";
							} catch (Exception e) {
								e.printStackTrace();
								return null;
							}
						}
						
						@Override
						protected void onPostExecute(String result) {
							if (result == null) {
								Toast.makeText(UberSocialAccounts.this, "Facebook logout failed.", Toast.LENGTH_LONG).show();
							} else {
								// The footer is removed only on success, so after a failed logout
								// the row stays and can be tapped again.
								getListView().removeFooterView(facebookLoginView);
								Toast.makeText(UberSocialAccounts.this, R.string.facebook_logged_out, Toast.LENGTH_LONG).show();
							}
						}
						
					}.execute();
				}
			});
			// The footer is added before setListAdapter below; on older Android versions
			// addFooterView has to precede setAdapter on a ListView.
			getListView().addFooterView(facebookLoginView);
        }
		
		
        getListView().setOnItemClickListener(this);
        
    	setListAdapter(listAdapter);
    }

	/**
	 * Reloads the whole list from the database and tells the adapter to redraw. Because onCreate,
	 * onStart and onResume each call it, a fresh launch reloads the list three times.
	 */
	public void updateAccountListing() {
		this.accounts = TwitterAccount.getAccounts(this.db);
		this.listAdapter.notifyDataSetChanged();
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	updateAccountListing();
    }
    
    @Override
    public void onStart(){
    	super.onStart();
		updateAccountListing();
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy(); 	
        // Sent on every destroy, whether or not any account was changed here.
        sendBroadcast(new Intent("ubersocial.broadcast.uberbar.accountslistmodified"));
    }
    

	@Override
    public void updateTweets() {
		// No-op
	}

	/**
	 * Only DIALOG_ERROR is built, and any other id returns null; pressing OK on that dialog closes
	 * this activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        switch(id) {
        case DIALOG_ERROR:
            dialog = new AlertDialog.Builder(UberSocialAccounts.this)
                .setIcon(R.drawable.appicon_ut)
                .setMessage("Connection failed")
                .setTitle("Twidroyd")
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	UberSocialAccounts.this.finish();
                    }
                })
                .create();
            return dialog;
        }
        return null;	
	}
    
    public void toggleTweetbox() {
        setReply();
        finish();
    }

    /**
     * The activity finishes after starting GalvibexClient. toggleTweetbox calls finish a second
     * time.
     */
    public void setReply() {
        Intent intent = new Intent(this, GalvibexClient.class);
        startActivity(intent);
        finish();
    }
   
    /**
     * Adapter over the outer accounts field. getItem and getItemId both return the position, so
     * callers look the account up with accounts.get(pos), as onItemClick does.
     */
    private class AccountListAdapter extends BaseAdapter {
    	private Context mContext;
    	
    	public AccountListAdapter(Context context) {
    		mContext = context;
    	}
    	
		public int getCount() {
			return accounts.size();
		}

		public Object getItem(int pos) {
			return pos;
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			final TwitterAccount account = accounts.get(pos);
			AccountView sv;
            // A recycled row is relabelled instead of inflating a new layout; the cast holds
            // because this adapter only ever returns AccountView instances.
            if (convertView == null) {
                sv = new AccountView(mContext
                		, account.getUsername()
                        , ""
                        , account.getAccountId()
                        , account.getUsername()
                		);
            } else {
                sv = (AccountView) convertView;
                // The argument order differs from the constructor: setTitle takes the icon
                // username before the account id.
                sv.setTitle(account.getUsername(), ""
                		, account.getUsername()
                		, account.getAccountId()
                        );
                sv.setAccountId(account.getAccountId());               
            }
            return sv;
		}    	
    }

    /**
     * Vertical wrapper around the inflated list_item_2line layout. The adapter always passes an
     * empty string as the second line.
     */
    private class AccountView extends LinearLayout {

    	private TextView mTitle;
    	private TextView mTitle2;
    	private long account_id;
    	private CachedImageView mAvatar;
    	
        public AccountView(Context context, String title, String secondline, long account_id, String icon_username) { 	
            super(context);
            
            this.setOrientation(VERTICAL);
            
            LayoutInflater i = LayoutInflater.from(context);
            View listView = i.inflate(R.layout.list_item_2line,null);
            
            mTitle = (TextView) listView.findViewById(R.id.text1);
            mAvatar = (CachedImageView)listView.findViewById(R.id.icon);
            mTitle2 = (TextView) listView.findViewById(R.id.text2);
    		
            this.addView(listView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            
            this.account_id = account_id;
            
            // Set up the initial view
            setTitle(title, secondline, icon_username, account_id);
        }
        
        public void setTitle(String title, String secondline, String icon_username, long accountId) {
            mTitle.setText(title);
            mTitle2.setText(secondline);

    		// Clearing the drawable first keeps a recycled row from showing the previous account's
    		// avatar while the new one loads.
    		mAvatar.setImageDrawable(null);
    			
            // A new avatar task starts on every bind, including rebinds of recycled rows; the long
            // id is cast to int for the account lookup.
            new LoadAvatarImageTask(mAvatar, TwitterApiPlus.getInstance().getAccountsByAccountId((int) accountId), null).execute();
         }
        
        public void setAccountId(long account_id) {
            this.account_id = account_id;
         }
        
    }



	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
    	// The account id travels as the intent's action string, so account 42 becomes action "42";
    	// the add menu item passes "-1" the same way.
    	Intent intent = new Intent(this, UberSocialAccount.class).setAction(String.valueOf(accounts.get(pos).getAccountId()));
    	startActivity(intent);
	}

	
	
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
  		super.onCreateOptionsMenu(menu);    		
    	
    	MenuItem mAdd = menu.add(0, ADD_ACCOUNT_MENU_ID, 1, R.string.menu_add_account);
    	// Always shown as an action bar button rather than in the overflow menu.
    	mAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
       	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	menu.findItem(ADD_ACCOUNT_MENU_ID).setVisible(true);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        switch (item.getItemId()) {
       	case ADD_ACCOUNT_MENU_ID:
    		intent = new Intent(this, UberSocialAccount.class).setAction("-1");
    		startActivity(intent);
			result = true;
   			break;
        default:
        		result = super.onOptionsItemSelected(item);
        		break;
        }
        return result;
    }
    
    
}
