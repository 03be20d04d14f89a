/*
 * Shows a list of extra actions for one tweet inside a SingleTweetFragment: reply to all, retweet
 * with comment, and block or unblock the author. onCreate loads the action labels into static
 * fields, drops the ones that do not apply, and hands the list to TweetActionsAdapter with the
 * dialog as the click listener. onClick reads the tapped row's label from its ViewHolder tag and
 * compares it with those static labels. It then opens the compose box or calls the fragment's
 * block or unblock method. onCreate must run before any click, because the labels used for
 * matching are only set there.
 */
package com.lantator.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.SingleTweetFragment;
import com.lantator.helper.ActivityHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.legacytasks.base.UIInteractionListener;
import com.lantator.ui.StringUrlSpan;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TweetActionsDialog extends Dialog implements View.OnClickListener{

	private static final String TAG = "TweetActionsDialog";
	private UberSocialApplication application;
    /**
     * Static, so every new dialog replaces the API instance that all existing dialogs read;
     * onClick uses it to list the signed-in accounts.
     */
    private static TwitterApiPlus twApiPlus;
	private Tweet currentStatus;
	private UIInteractionListener uiInteractionListener;
	Activity context;
	LinearLayout buttonbox;
	private TweetAdapter adapter;
	private boolean isBlocked;
	private boolean isMe;
	private TwitterAccount account;
	/**
	 * Filled in onCreate and compared by text in onClick, so a tapped row is identified only by
	 * its label; two actions with equal text could not be told apart.
	 */
	private static String REPLY_TO_ALL;
	private static String RETWEET_WITH_COMMENT;
	private static String BLOCK_USER;
	private static String UNBLOCK_USER;
	private Fragment frag;

    public TweetActionsDialog(Fragment frag,
                              Tweet currentStatus, UIInteractionListener uiInteractionListener) {
        // The dialog uses the fragment's activity as its context, so the fragment must be attached
        // when it is constructed.
        super(frag.getActivity());
        this.uiInteractionListener = uiInteractionListener;
        this.currentStatus = currentStatus;
        this.frag = frag;
        this.application = (UberSocialApplication) frag.getActivity().getApplication();
        twApiPlus = application.getCachedApi();
        this.account = twApiPlus.getAccount(); 

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tweet_actions);
        this.setTitle(frag.getActivity().getText(R.string.dialog_complete_action_using));

        REPLY_TO_ALL = frag.getString(R.string.dialog_reply_to_all);
        RETWEET_WITH_COMMENT = frag.getString(R.string.dialog_retweet_with_comment);
        BLOCK_USER = frag.getString(R.string.menu_profile_block);
        UNBLOCK_USER = frag.getString(R.string.menu_profile_unblock);
        
        String[] array_actions = {REPLY_TO_ALL, RETWEET_WITH_COMMENT, BLOCK_USER, UNBLOCK_USER};
        Collection<String> actions_collection = Arrays.asList(array_actions);
        ArrayList<String> actions = new ArrayList<String>(actions_collection);
        
        // frag must be a SingleTweetFragment; whether the author is blocked, and whether the
        // author is the current user, both come from it.
        isBlocked = ((SingleTweetFragment)frag).isUserBlocked();
        isMe = ((SingleTweetFragment)frag).isUserMe();
        // For another user's tweet, only the choice that matches the current state stays, e.g. a
        // blocked author leaves reply to all, retweet with comment and unblock. For the user's own
        // tweet, or a null status, both block and unblock are removed.
        if(!isMe && currentStatus != null){
        	if(isBlocked){
        		actions.remove(BLOCK_USER);
        	}
        	else{
        		actions.remove(UNBLOCK_USER);
        	}
        }else{
        	actions.remove(BLOCK_USER);
        	actions.remove(UNBLOCK_USER);
        }
        
        // Tweets that are not public cannot be quoted, so that action is dropped.
        if (!currentStatus.is_public) {
               actions.remove(RETWEET_WITH_COMMENT);
        }
        
        ListView listView = (ListView) findViewById(R.id.tweet_list);
        // Passing the dialog as listener routes every row's click to onClick below.
        listView.setAdapter( new TweetActionsAdapter(frag, R.layout.tweet_action_item, actions, this) );
    }
    
    @Override
    public void onClick(View v) 
   	{
    	// The tag is the ViewHolder that getView attached, so its TextView holds the label shown
    	// on the tapped row.
    	if (((TweetActionsAdapter.ViewHolder) v.getTag()).textAction.getText().equals(REPLY_TO_ALL))
    	{
    		//Check if current tweet message was from one of the accounts
        	boolean is_my_username = false;
        	// The author's name is compared bare, while mentions below are compared with a leading
        	// "@".
        	for (Iterator<TwitterAccount> accountIterator = twApiPlus.getAccounts().iterator(); accountIterator.hasNext(); ) { 
    			TwitterAccount acc = accountIterator.next();
    			if ( currentStatus.user_screenname.equals(acc.getUsername()) ) {
    				is_my_username = true;
    			}
        	}
        	
        	String tweettext = "";
        	
        	if ( is_my_username == false ) {
        		tweettext = "@" + currentStatus.user_screenname + " ";
        	}
    		
        	// Seeding with the author's "@name" stops a mention of the author from being added a
        	// second time.
        	ArrayList<String> username_found = new ArrayList<String>();
        	ArrayList<String> username_found_ignored = new ArrayList<String>();
        	username_found.add("@" + currentStatus.user_screenname);
        	Pattern p1 = TwitterApiPlus.USER_MATCHER;
        	Matcher m = p1.matcher(currentStatus.getText());
	        
	        // The loop ends at the first match whose trimmed text is one character or shorter, so
	        // any mentions after it are not collected.
	        while ( m.find() && m.group().trim().length() > 1 ) {
	        	
	        	String new_username = m.group();
	        	
	        	is_my_username = false;
	        	for (Iterator<TwitterAccount> accountIterator = twApiPlus.getAccounts().iterator(); accountIterator.hasNext(); ) { 
	    			TwitterAccount acc = accountIterator.next();
	    			if ( new_username.trim().equals( "@"+acc.getUsername() ) ) {
	    				is_my_username = true;
	    			}
	        	}
	        	
	        	if ( is_my_username == false && !username_found.contains(new_username.trim()) ) {
	        		// Example: author bob, text "@carol hi @me", where me is an account, gives
	        		// "@bob @carol". Repeated mentions are added once.
	        		tweettext = tweettext.trim() + " " + new_username.trim();
	        		username_found.add(new_username.trim());
	        	}
	        }
	        
	        // A single trailing space leaves the cursor after the last name.
	        tweettext = tweettext.trim() + " ";
	        // Passes the tweet's id so the draft is sent as a reply, from the account the tweet
	        // was loaded under.
	        ActivityHelper.showTweetBox(frag.getActivity(), tweettext, currentStatus.id, currentStatus.account_id, -1, null);
	        FlurryLogging.trackEvent("tweet", "reply_all");
	        dismiss();
    	}
    	else if (((TweetActionsAdapter.ViewHolder) v.getTag()).textAction.getText().equals(TweetActionsDialog.RETWEET_WITH_COMMENT))
        {
        	if (currentStatus != null )
        	{
        	  // -1L as the reply id makes this a new tweet rather than a reply; the text becomes
        	  // "RT @name " followed by the full tweet text.
        	  ActivityHelper.showTweetBox(frag.getActivity(), "RT @" + currentStatus.user_screenname + " " + StringUrlSpan.fullString(currentStatus.text), -1L, currentStatus.account_id, -1, null);            	  
        	  FlurryLogging.trackEvent("tweet", "retweet_with_comment");
        	  dismiss();
        	}
        }
    	else  if (((TweetActionsAdapter.ViewHolder) v.getTag()).textAction.getText().equals(TweetActionsDialog.BLOCK_USER))
    	{
    		//Multiple-User Feature - Choose current account before you can block the user
    		final ArrayList<TwitterAccount> accounts = twApiPlus.getAccounts();
			// With several accounts, the chosen account_id is converted to its position in the
			// account list and set on the API before the block runs, so the block comes from that
			// account.
			if (accounts.size() > 1)
			{
				new AccountDialog(frag.getActivity()) {
					
						@Override
						public void onSelectListener(int account_id) {
							
							TwitterAccount acc = accounts.get(twApiPlus.getAccountOrderIdFromAccountId(account_id));
							twApiPlus.getTwitterApi().setAccount(acc);
							
							if (currentStatus != null)
							{
								((SingleTweetFragment)frag).blockuser(currentStatus.user_screenname, currentStatus.user.id);
							}

							dismiss();
						}
						
				}.show();
				
			}
			else
			{
				// With one account the block runs at once; any exception is logged, not rethrown.
				try
				{
					if (currentStatus != null)
					{
						if (frag != null)
							((SingleTweetFragment)frag).blockuser(currentStatus.user_screenname, currentStatus.user.id);
					}
					
				}
				catch (Exception e)
				{
					UCLogger.e(TAG, "NPE", e);
				}
			} 
    		// This dialog closes in both branches, while the account chooser, if shown, stays
    		// open.
    		dismiss();
    	}
    	else  if (((TweetActionsAdapter.ViewHolder) v.getTag()).textAction.getText().equals(TweetActionsDialog.UNBLOCK_USER))
    	{
    		((SingleTweetFragment)frag).unblockuser(currentStatus.user_screenname, currentStatus.user.id);
    		dismiss();
    	}
   	}
   	
    
    /**
     * Renders one row per action label from the list it was given and sets the supplied listener
     * on every row.
     */
    public static class TweetActionsAdapter extends ArrayAdapter<String> {
        private LayoutInflater mInflater;
        private ArrayList<String> mActions = new ArrayList<String>();
        private Fragment frag;
        private View.OnClickListener listener;
    
        public TweetActionsAdapter(Fragment frag, int textViewResourceId, ArrayList<String> actions, View.OnClickListener listener ) {
            super(frag.getActivity(), textViewResourceId, actions);
            this.frag = frag;
            this.listener = listener;
            mInflater = LayoutInflater.from(frag.getActivity());
            mActions = actions;
        }
    
 
        @Override
        public int getCount() {
            return mActions.size();
        }
    
    
        /**
         * An overload that takes a String; it does not replace ArrayAdapter's getItem(int).
         */
        public String getItem(String item) {
            return item;
        }
    
        @Override
        public long getItemId(int position) {
            return position;
        }
    
   
        /**
         * Cached as the row's tag, so recycled rows skip findViewById and onClick can read the
         * label.
         */
        static class ViewHolder { 
        	TextView textAction;
        }
    
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
            View v = convertView;
            String action = mActions.get(position);
        
            if (v == null) {
            	v = mInflater.inflate(R.layout.tweet_action_item, null);
	           	holder = new ViewHolder();
	           	holder.textAction = (TextView)v.findViewById(R.id.tweet_action);
	           	v.setTag(holder);

            } else {
               	// A recycled row already carries its holder, so only the text is replaced.
               	holder = (ViewHolder)v.getTag();       
               
            }
    
            holder.textAction.setText(action);
            
            // Set on every pass, so recycled rows keep routing clicks to the same listener.
            v.setOnClickListener(listener);

            return v;
         }
    }
    
    /**
     * Declares a pair of callbacks, one for success and one for cancel.
     */
    public interface AccountDialogCallbackListener
    {
    	void onSuccess();
    	
    	void onCancel();
    }
}
