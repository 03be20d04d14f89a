/*
 * Shows a panel of buttons acting on one tweet: retweet, quote, conversation, direct message,
 * delete or report spam, reply, reply to all, and favorite or unfavorite. onStart looks up each
 * button in the layout chosen by inflateLayout and attaches a listener. Each listener passes the
 * tweet to TweetActionHandler, Navigator or DialogFactory and closes the dialog. onStart also
 * shows or hides buttons based on the tweet's state and on whether its sender is a configured
 * account. Favorite sets resultCode to 12289, unfavorite to 12290, and delete and spam to 12291.
 * An optional TweetAdapter from setAdapter goes to delete, spam and unfavorite.
 */
package com.galvibex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.Navigator;
import com.galvibex.helper.TweetMetadata;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.AnalyticsTracker;
import com.galvibex.net.service.TweetActionHandler;
import com.galvibex.net.interaction.TaskListener;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.model.twitter.MentionEntity;
import com.lantator.R;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Options dialog for one tweet, using the activity, tweet, listener and resultCode inherited from
 * TweetOptionsDialog.
 */
public class TweetDialog extends TweetOptionsDialog {

    private UberSocialApplication app;
    /**
     * Null until setAdapter is called; while null, favorite's completion callback does not
     * dismiss, and delete, spam and unfavorite receive null.
     */
    private TweetAdapter adapter;

    /**
     * Taken from the application in the constructor; onStart uses it to detect own tweets and own
     * accounts, and only the delete/spam check guards it against null.
     */
    private TwitterApiPlus twitterApi;

    /**
     * Constructs tweet options dialog
     *
     * @param activity
     * @param tweet
     * @param callback
     */

    public TweetDialog(Activity activity, Tweet tweet, TaskListener callback) {
        super(activity, tweet, callback);
        this.app = (UberSocialApplication) activity.getApplication();
        twitterApi = app.getTwitterApi();
    }

    /**
     * Listeners read the field at click time, so this must be called before a button is tapped for
     * the adapter to reach the action handlers.
     */
    public void setAdapter(TweetAdapter value) {
        this.adapter = value;
    }

    @Override
    protected void inflateLayout() {
        // Every button id that onStart looks up must exist in this layout, or findViewById returns
        // null and setting its listener throws.
        setContentView(R.layout.dialog_tweet);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title text comes from the inherited activity field.
        setTitle(activity.getText(R.string.dialogtitle_tweet_options));
    }

    @Override
    public void onStart() {
        // Listeners and visibilities are applied again each time the dialog starts.
        super.onStart();


        Button reTweetButton = (Button) findViewById(R.id.buttonReTweet);
        reTweetButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the retweet with the inherited listener as callback, then closes.
                TweetActionHandler.retweet(app,activity, tweet, listener);
                dismiss();
            }
        });

        Button buttonQuote = (Button) findViewById(R.id.buttonQuote);
        buttonQuote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Takes the same arguments as the quote action in TweetActionsDialog: the tweet's
                // account, display text, id, author names and serialized metadata.
                Navigator.startQuoteComposer(activity, null, -1, tweet.account_id, -1, null,null, tweet.getDisplayText().toString(), tweet.id, tweet.user_name, tweet.user_screenname, new TweetMetadata().populate(activity, tweet).serialize());
                AnalyticsTracker.trackEvent("tweet", "quote_tweet");
                dismiss();
            }
        });

        Button buttonConversation = (Button) findViewById(R.id.buttonConversation);
        buttonConversation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (tweet != null) {
                    Navigator.openConversation(activity, tweet);
                    AnalyticsTracker.trackEvent("tweet", "view_conversation");
                    dismiss();
                }
            }
        });

        // Conversation appears only for tweets that reply to another one, meaning
        // in_reply_to_status_id is positive.
        if (tweet.in_reply_to_status_id > 0) {
            buttonConversation.setVisibility(View.VISIBLE);
        } else {
            buttonConversation.setVisibility(View.GONE);
        }

        Button directButton = (Button) findViewById(R.id.buttonDirect);
        directButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The direct message goes to the author's screen name and sender id.
                Navigator.openDirectMessage(activity, tweet.user_screenname, tweet.getSender_id(), listener);
                dismiss();
            }
        });

        Button deleteButton = (Button) findViewById(R.id.buttonDelete);
        deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the delete starts, then records 12291 as the result code.
                dismiss();
                TweetActionHandler.deleteTweet(app,activity, tweet, listener, TweetDialog.this.adapter);
                resultCode = 12291;
            }
        });

        Button spamButton = (Button) findViewById(R.id.buttonSpam);
        spamButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spam report runs in a separate dialog built by DialogFactory, shown before
                // this one closes.
                Dialog dialog = DialogFactory.reportSpamDialog(activity, tweet, listener, TweetDialog.this.adapter);
                dialog.show();
                AnalyticsTracker.trackEvent("tweet", "report_spam");
                resultCode = 12291;
                dismiss();
            }
        });

        Button replyButton = (Button) findViewById(R.id.buttonReply);
        replyButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (tweet != null) {

                    // Collects mention ids into a comma-separated string, so ids 11, 22 and 33
                    // give "11,22,33"; with no mentions allUserIds stays null.
                    MentionEntity [] ment = tweet.getMentions();
                    String allUserIds = null;
                    if(ment != null && ment.length > 0){
                        allUserIds = "";
                        for(MentionEntity e : ment){
                            if(allUserIds.length() > 0){
                                allUserIds +=",";
                            }
                            allUserIds +=e.getId();
                        }
                    }

                    AnalyticsTracker.trackEvent("tweet", "reply");

                    // A retweet addresses both the retweeted user and the author, as in "@carol,
                    // @bob"; otherwise only "@bob". Both calls pass the quoted text "@author:
                    // text", the mention ids and the mention entities.
                    if (tweet.retweeted_status_id > 0) {
                        Navigator.startTweetComposer(activity, "@" + tweet.retweeted_screenname + ", @" + tweet.user_screenname, tweet.id, tweet.account_id, -1, null,"@" + tweet.user_screenname + ": " + tweet.getText(), allUserIds, tweet.getMentions());
                    } else {
                        Navigator.startTweetComposer(activity, "@" + tweet.user_screenname, tweet.id, tweet.account_id, -1, null,"@" + tweet.user_screenname + ": " + tweet.getText(), allUserIds, tweet.getMentions());
                    }
                    dismiss();
                }
            }
        });

        Button replyAllButton = (Button) findViewById(R.id.buttonReplyAll);
        replyAllButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the same owner check and mention scan as reply-all in TweetActionsDialog:
                // the author is addressed unless it is a configured account, configured accounts
                // and repeats are skipped, and scanning stops at a match of one character or less.
                boolean isOwner = false;
                for (TwitterAccount account : twitterApi.getAccounts()) {
                    if (tweet.user_screenname.equals(account.getUsername())) {
                        isOwner = true;
                    }
                }

                String initialString = "";
                if (!isOwner) {
                    initialString = "@" + tweet.user_screenname + " ";
                }
                ArrayList<String> users = new ArrayList<String>();
                ArrayList<String> temployees = new ArrayList<String>();
                users.add("@" + tweet.user_screenname);

                Matcher matcher = TwitterApiPlus.MENTION_PATTERN.matcher(tweet.getText());
                while (matcher.find() && matcher.group().trim().length() > 1) {
                    String replystring = matcher.group();
                    boolean deleted = false;
                    for (TwitterAccount account : twitterApi.getAccounts()) {
                        if (replystring.trim().equals("@" + account.getUsername())) {
                            deleted = true;
                        }
                    }

                    if (!deleted && !users.contains(replystring.trim())) {
                        initialString = initialString.trim();
                        initialString += " " + replystring.trim();
                        users.add(replystring.trim());
                    }
                }
                // Unlike that version, the result is trimmed with no trailing space, no retweet
                // prefix is added, and the mention entities are passed as an extra argument.
                initialString = initialString.trim();
                Navigator.startTweetComposer(activity, initialString, tweet.id, tweet.account_id, -1, null,"@" + tweet.user_screenname + ": " + tweet.getText(), null, tweet.getMentions());
                AnalyticsTracker.trackEvent("tweet", "reply_all");
                dismiss();
            }
        });


        // One instance serves both favorite buttons, telling them apart by view id, and it also
        // receives the handler's completion callback.
        class FavoriteListener implements View.OnClickListener, TweetActionHandler.Callback {

            @Override
            public void onComplete() {
                try {
                    // Completion closes the dialog only when an adapter was set; an exception from
                    // dismiss is printed instead of propagated.
                    if (adapter != null) dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClick(View v) {
                // The dialog is made non-cancelable, the matching request starts, and the dialog
                // is dismissed right after without waiting for onComplete.
                setCancelable(false);

                if (R.id.buttonFavorite == v.getId()) {
                    // Favorite passes null where unfavorite passes the adapter.
                    TweetActionHandler.favoriteTweet(app,activity, tweet, listener, null, this);
                    resultCode = 12289;
                } else if (R.id.buttonUnFavorite == v.getId()) {
                    TweetActionHandler.unfavoriteTweet(app,  activity, tweet, listener, adapter,this);
                    resultCode = 12290;
                }

                dismiss();
            }
        }

        FavoriteListener favListener = new FavoriteListener();
        Button favoriteButton = (Button) findViewById(R.id.buttonFavorite);
        favoriteButton.setOnClickListener(favListener);

        Button unfavoriteButton = (Button) findViewById(R.id.buttonUnFavorite);
        unfavoriteButton.setOnClickListener(favListener);

        // Exactly one of favorite and unfavorite is visible, chosen by the tweet's favorite flag.
        if (this.tweet.favorite) {
            favoriteButton.setVisibility(View.GONE);
            unfavoriteButton.setVisibility(View.VISIBLE);
        } else {
            favoriteButton.setVisibility(View.VISIBLE);
            unfavoriteButton.setVisibility(View.GONE);
        }

        // Delete shows only when the sender id matches a configured account; in every other case,
        // including a null twitterApi, spam shows instead.
        if (twitterApi != null && twitterApi.findAccount(tweet.sender_id) != null) {
            deleteButton.setVisibility(View.VISIBLE);
            spamButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.GONE);
            spamButton.setVisibility(View.VISIBLE);
        }

        /**
         * prepare to enable/disable reply all button
         */

        String[] usernames = tweet.getText().split("@");
        // Example: "hi @bob" splits into two parts and shows reply-all. "hello@" splits into one
        // part, because split drops trailing empty strings, so reply-all is hidden.
        if (usernames.length > 1) {
            replyAllButton.setVisibility(View.VISIBLE);
        } else {
            replyAllButton.setVisibility(View.GONE);
        }


        // Retweet is made visible here and may be hidden again just below for non-public tweets,
        // so this order matters.
        replyButton.setVisibility(View.VISIBLE);
        reTweetButton.setVisibility(View.VISIBLE);

        // Public tweets keep retweet and show quote only when not already quoting (getQuotedId()
        // of 0 or less); non-public tweets hide both.
        if (tweet.is_public) {
            reTweetButton.setVisibility(View.VISIBLE);
            if(tweet.getQuotedId() <= 0){
                buttonQuote.setVisibility(View.VISIBLE);
            }else{
                buttonQuote.setVisibility(View.GONE);
            }

        } else {
            reTweetButton.setVisibility(View.GONE);
            buttonQuote.setVisibility(View.GONE);
        }

        directButton.setVisibility(View.VISIBLE);

        // Scrolls the button list back to the top each time the dialog starts.
        ScrollView tweetScroll = (ScrollView) this.findViewById(com.elnotec.R.id.scrollView);
        tweetScroll.scrollTo(0, 0);


    }

}
