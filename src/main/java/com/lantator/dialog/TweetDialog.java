/*
 * Builds the options dialog for a tweet: retweet, quote, view conversation, direct message, reply,
 * reply to all, favourite or unfavourite, and delete or report spam. The layout comes from
 * assignLayout, and onStart wires every button and sets its visibility from the tweet's fields.
 * context, currentStatus and uiInteractionListener come from TweetDialogAnonymous. Deleting,
 * reporting spam, favouriting and unfavouriting record a code in performedAction, which callers
 * can read after the dialog closes. The adapter given through setTweetAdapter is passed on to
 * deletion, spam reports and unfavouriting, and it decides whether a finished favourite request
 * closes the dialog.
 */
package com.lantator.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.ActivityHelper;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.legacytasks.TwitterHandler;
import com.lantator.net.legacytasks.base.UIInteractionListener;
import com.lantator.ui.StringUrlSpan;
import com.lantator.ui.adapter.TweetAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TweetDialog extends TweetDialogAnonymous{

	private static final String TAG = "TweetDialog";
    /**
     * Result codes for performedAction, which starts at PERFORMED_NONE; deletion and spam reports
     * both record PERFORMED_ITEM_DELETION.
     */
    public static final int PERFORMED_FAVOURITE = 12289;
    public static final int PERFORMED_UNFAVOURITE = 12290;
    public static final int PERFORMED_ITEM_DELETION = 12291;
	public static final int PERFORMED_NONE = 12288;
	public int performedAction = PERFORMED_NONE;
	private UberSocialApplication application;
    private TwitterApiPlus twApiPlus;

	private TweetAdapter adapter;



    public TweetDialog(Activity context,
                       Tweet currentStatus, UIInteractionListener uiInteractionListener) {
		super(context, currentStatus, uiInteractionListener);
		this.application = (UberSocialApplication) context.getApplication();
        this.twApiPlus = application.getCachedApi();

    }
	
	/**
	 * Optional; it stays null unless called, and FavListener.onDone only dismisses when it is set.
	 */
	public void setTweetAdapter(TweetAdapter adapter)
	{
		this.adapter = adapter;
	}
	
    @Override
    protected void assignLayout()
    {
    	setContentView(R.layout.dialog_tweet);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(context.getText(R.string.dialogtitle_tweet_options));
    }
    
	@Override
	public void onStart(){
		super.onStart();
		
		Button buttonReTweet = (Button) findViewById(R.id.buttonReTweet);
        buttonReTweet.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
            	TwitterHandler.tweetRetweet(application, context, currentStatus, uiInteractionListener);
            	dismiss();
            }
        });
        
     // View Conversation Button
        Button buttonViewConversation = (Button) findViewById(R.id.buttonConversation);
		buttonViewConversation.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				if (currentStatus != null )
				{
					ActivityHelper.showConversation(context, currentStatus);
					FlurryLogging.trackEvent("tweet", "view_conversation");
					dismiss();
				}			
			}
		});

		
		// Hide button if no conversation
		if (currentStatus.in_reply_to_status_id > 0)
		{
			// The conversation button and its divider show only when the tweet replies to another
			// status (id greater than 0).
			buttonViewConversation.setVisibility(View.VISIBLE);
			findViewById(R.id.referenceDividerConversation).setVisibility(View.VISIBLE);
		}
		else
		{
			buttonViewConversation.setVisibility(View.GONE);	
			findViewById(R.id.referenceDividerConversation).setVisibility(View.GONE);
		}
		
		
		Button buttonReTweetWithComment = (Button) findViewById(R.id.buttonReTweetwithComment);
        buttonReTweetWithComment.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
            	if (currentStatus != null )
            	{
            	  // -1L as the reply id makes this a new tweet; the text is "RT @name " followed
            	  // by the full text.
            	  ActivityHelper.showTweetBox(context, "RT @" + currentStatus.user_screenname + " " + StringUrlSpan.fullString(currentStatus.text), -1L, currentStatus.account_id, -1, null);            	  
            	  FlurryLogging.trackEvent("tweet", "retweet_with_comment");
            	  dismiss();
            	}
            	
            }
        });
		 // Sending a direct message
        Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
        buttonDirect.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
            	ActivityHelper.sendDirectMessage(context, currentStatus.user_screenname, uiInteractionListener);
            	dismiss();
            }
        });
        
        // Tweet Deletion
        Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(new View.OnClickListener()
        {
    		@Override
            public void onClick(View v)
            {
            	// The dialog closes before the deletion task starts, and the result code is
            	// recorded afterwards.
            	dismiss();
            	TwitterHandler.deleteTweet(application, context, currentStatus, uiInteractionListener, adapter);
            	performedAction = PERFORMED_ITEM_DELETION; 
            }
        });
        
        // Tweet Report
        Button buttonSpam = (Button) findViewById(R.id.buttonSpam);
        buttonSpam.setOnClickListener(new View.OnClickListener()
        {
			
	    	    		
    		@Override
            public void onClick(View v)
            {
				// A spam report is recorded as a deletion, since the report dialog also receives
				// the adapter.
				DialogFactory.createReportSpamDialog(context, currentStatus, uiInteractionListener, adapter).show();
				FlurryLogging.trackEvent("tweet", "report_spam");
				performedAction = PERFORMED_ITEM_DELETION; 
				dismiss();
            }
        });


        Button buttonReply = (Button) findViewById(R.id.buttonReply);
		buttonReply.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				if (currentStatus != null )
				{
					FlurryLogging.trackEvent("tweet", "reply");
					// For a retweet the reply goes to the original author (retweeted_screenname);
					// otherwise it goes to the poster. No trailing space is added here.
					if (currentStatus.retweeted_status_id > 0)
						ActivityHelper.showTweetBox(context, "@" + currentStatus.retweeted_screenname, currentStatus.id, currentStatus.account_id, -1, null);
					else
						ActivityHelper.showTweetBox(context, "@" + currentStatus.user_screenname, currentStatus.id, currentStatus.account_id, -1, null);
					dismiss();
				}			
			}
		});

		
		Button buttonReplyAll = (Button) findViewById(R.id.buttonReplyAll);
		buttonReplyAll.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				
				//Check if current tweet message was from one of the accounts
	        	boolean is_my_username = false;
	        	// Example: author alice, who is not a signed-in account, writes "@bob @alice hi";
	        	// the draft becomes "@alice @bob " because alice was seeded into username_found.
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
        		
	        	ArrayList<String> username_found = new ArrayList<String>();
	        	ArrayList<String> username_found_ignored = new ArrayList<String>();
	        	username_found.add("@" + currentStatus.user_screenname);
	        	Pattern p1 = TwitterApiPlus.USER_MATCHER;
	        	Matcher m = p1.matcher(currentStatus.getText());
		        
		        // Stops at the first match whose trimmed text is one character or shorter,
		        // dropping any later mentions.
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
		        		tweettext = tweettext.trim() + " " + new_username.trim();
		        		username_found.add(new_username.trim());
		        	}
		        }
		        
		        tweettext = tweettext.trim() + " ";
		        ActivityHelper.showTweetBox(context, tweettext, currentStatus.id, currentStatus.account_id, -1, null);
		        FlurryLogging.trackEvent("tweet", "reply_all");
		        dismiss();
			}});

		// One listener serves both favourite buttons, telling them apart by view id, and receives
		// onDone from TwitterHandler when the request finishes.
		class FavListener implements View.OnClickListener, TwitterHandler.ActionListener
		{

			public void onClick(View v)
			{
				// Back cannot cancel the dialog while the favourite request is running.
				setCancelable(false);
				if (R.id.buttonFavorite == v.getId())
				{
					// The favourite request gets a null adapter, while the unfavourite request
					// gets the dialog's adapter.
					TwitterHandler.makeFavorite(application, context, currentStatus, uiInteractionListener, null, this);
					performedAction = PERFORMED_FAVOURITE; 


				}
				else if(R.id.buttonUnFavorite == v.getId())
				{
					TwitterHandler.destroyFavorite(application, context, currentStatus, uiInteractionListener, adapter, this);
							performedAction = PERFORMED_UNFAVOURITE; 
						
				}
			}

			public void onDone()
			{
 
				// Closes only when an adapter was set; an exception from dismiss is printed, not
				// rethrown.
				try
				{
					if(adapter!=null){
						dismiss();
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}				
			}
			
		}
		FavListener favListener = new FavListener();

        Button buttonFavorite = (Button) findViewById(R.id.buttonFavorite);
        buttonFavorite.setOnClickListener(favListener);

        Button buttonUnFavorite = (Button) findViewById(R.id.buttonUnFavorite);
        buttonUnFavorite.setOnClickListener(favListener);
		
		// Only the button that changes the current favourite state is shown.
		if (currentStatus.favorite)
		{
			buttonFavorite.setVisibility(View.GONE);
			buttonUnFavorite.setVisibility(View.VISIBLE);
		}
		else
		{
			buttonFavorite.setVisibility(View.VISIBLE);
			buttonUnFavorite.setVisibility(View.GONE);
		}
		
		// If sender_id belongs to a signed-in account, the tweet can be deleted; otherwise it can
		// be reported as spam.
		if(twApiPlus!=null && twApiPlus.getAccountByUserId(currentStatus.sender_id) !=null)
		{
			buttonDelete.setVisibility(View.VISIBLE);
			buttonSpam.setVisibility(View.GONE);
		}
		else
		{
			buttonDelete.setVisibility(View.GONE);
			buttonSpam.setVisibility(View.VISIBLE);	
		}

		View buttonReplyAllDivider = findViewById(R.id.referenceDividerReplyAll);
		// Example: "hi @bob" splits into ["hi ", "bob"], length 2, so reply to all is shown; text
		// with no "@" gives length 1 and hides it with its divider.
		String[] username_check = currentStatus.getText().split("@");
		if (username_check.length > 1) {
			buttonReplyAll.setVisibility(View.VISIBLE);
			buttonReplyAllDivider.setVisibility(View.VISIBLE);
		}
		else
		{
			buttonReplyAll.setVisibility(View.GONE);
			buttonReplyAllDivider.setVisibility(View.GONE);
		}
		
			buttonReTweet.setVisibility(View.VISIBLE);
        
        // This overrides the line above: non-public tweets hide both retweet buttons.
        if (currentStatus.is_public)
        {
     	   buttonReTweet.setVisibility(View.VISIBLE);
     	   buttonReTweetWithComment.setVisibility(View.VISIBLE);
        }
        else
        {
     	   buttonReTweet.setVisibility(View.GONE);
     	   buttonReTweetWithComment.setVisibility(View.GONE);
        }
       
        // isCanDM is fixed at true here, so the direct-message button is shown.
        boolean isCanDM = true;
        if (isCanDM)
        {
            buttonDirect.setVisibility(View.VISIBLE);
     	  
        }
        else
        {
            buttonDirect.setVisibility(View.GONE);

        }
        
	   	buttonReply.setVisibility(View.VISIBLE);
        
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Resets the scroll so the options start at the top each time the dialog starts.
        scrollView.scrollTo(0, 0);
        
	}
}
