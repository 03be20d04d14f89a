/*
 * Shows a list of extra actions for one tweet in a dialog opened from a SingleTweetFragment, and
 * runs the chosen action through that fragment or the tweet composer. The constructor captures the
 * fragment, tweet, callback, the app's API object and its current account. onCreate builds every
 * label from string resources, removes the ones that don't fit this tweet and author, and hands
 * the rest to ActionAdapter. Each row uses this dialog as its click listener, and onClick picks
 * the action by comparing the row's text against the stored labels. resolvePreview decides whether
 * the picture-download entry stays.
 */
package com.galvibex.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.fragments.SingleTweetFragment;
import com.galvibex.helper.MediaUtils;
import com.galvibex.helper.Navigator;
import com.galvibex.helper.TweetMetadata;
import com.galvibex.helper.ViewUtils;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.AnalyticsTracker;
import com.galvibex.net.interaction.TaskListener;
import com.solronex.helper.LogHelper;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.ui.LinkifyHelper;
import com.solronex.ui.StringSpanInfo;
import com.lantator.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

/**
 * The constructor hands the fragment's activity to the superclass; the fragment must be a
 * SingleTweetFragment, since onCreate and onClick cast it without a check.
 */
public class TweetActionsDialog extends android.support.v7.app.l implements View.OnClickListener {

    private Fragment fragment;

    private UberSocialApplication app;
    /**
     * Static, so all instances share it; each constructor call overwrites it with the current
     * application's API object, and the account picker in onClick reaches it through the class
     * name.
     */
    private static TwitterApiPlus twitterApi;
    private TwitterAccount account;
    private boolean initialized = false;
    /**
     * Static and filled in onCreate; onClick identifies the tapped action by equality with these
     * strings, so they hold whatever the most recent onCreate of any instance wrote.
     */
    private static String replyAllLabel, quoteLabel, blockLabel, unblockLabel, downloadPictureLabel, unfollowLabel, muteLabel, unmuteLabel;
    private TaskListener callback;
    /**
     * Both flags are copied from the fragment in onCreate and used only there: isBlocked picks
     * block or unblock, and isSelf drops every author-directed action.
     */
    private boolean isBlocked;
    private boolean isSelf;

    private Tweet tweet;


    public TweetActionsDialog(Fragment fragment, Tweet tweet, TaskListener callback) {
        super(fragment.getActivity());
        this.callback = callback;
        this.tweet = tweet;
        this.fragment = fragment;
        // The fragment must be attached, because getActivity() is dereferenced here and in the
        // super call; the application object must also be an UberSocialApplication.
        app = (UberSocialApplication) fragment.getActivity().getApplication();
        twitterApi = app.getTwitterApi();
        // Read once here; its id is what onCreate passes to the mute check.
        account = twitterApi.getCurrentAccount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tweet_actions);
        setTitle(fragment.getActivity().getText(R.string.dialog_more));


        // The block, unfollow, mute and unmute labels embed the author's handle, so a screen name
        // of bob gives labels formatted with "@bob", and that full string is what onClick later
        // matches.
        replyAllLabel = fragment.getString(R.string.dialog_reply_to_all);
        quoteLabel = fragment.getString(R.string.dialog_quote);
        blockLabel = fragment.getString(R.string.menu_profile_block, "@" + this.tweet.getUser_screenname());
        unblockLabel = fragment.getString(R.string.menu_profile_unblock);
        downloadPictureLabel = fragment.getString(R.string.menu_download_picture);
        unfollowLabel = fragment.getString(R.string.menu_unfollow_user, "@" + this.tweet.getUser_screenname());
        muteLabel = fragment.getString(R.string.menu_mute_username, "@" + this.tweet.getUser_screenname());
        unmuteLabel = fragment.getString(R.string.menu_unmute_username, "@" + this.tweet.getUser_screenname());

        //hide block and unfollow based on if self or not
        String[] options = {replyAllLabel, quoteLabel, unfollowLabel, muteLabel, unmuteLabel, blockLabel, unblockLabel, downloadPictureLabel};
        List<String> actions = Arrays.asList(options);
        // The copy is needed because the list from Arrays.asList is fixed-size, and calling remove
        // on it would throw UnsupportedOperationException.
        ArrayList<String> alist = new ArrayList<String>(actions);

        // Both casts throw ClassCastException if the dialog was opened from any other fragment
        // type.
        this.isBlocked = ((SingleTweetFragment) fragment).isUserBlocked();
        this.isSelf = ((SingleTweetFragment) fragment).isSelf();

        //disable if self
        if (!isSelf && this.tweet != null) {
            if (isBlocked) {
                alist.remove(blockLabel);
            } else {
                alist.remove(unblockLabel);
            }

            if ((((SingleTweetFragment) fragment).getFollowState() == 0)){
                alist.remove(unfollowLabel);
            }
            // Uses the shared API instance rather than the twitterApi field, keyed by the author's
            // screen name and the current account id; a muted author keeps only unmute.
            if(TwitterApiPlus.getInstance().isMuted(this.tweet.getUser_screenname(), account.getAccountId())){
                alist.remove(muteLabel);
            }else{
                alist.remove(unmuteLabel);
            }
        } else {
            // The user's own tweet loses all five author-directed actions, leaving at most
            // reply-all, quote and download.
            alist.remove(blockLabel);
            alist.remove(unblockLabel);
            alist.remove(unfollowLabel);
            alist.remove(muteLabel);
            alist.remove(unmuteLabel);
        }

        // Quote is offered only for a public tweet that does not itself quote another, meaning
        // getQuotedId() is 0 or below.
        if(!this.tweet.is_public || this.tweet.getQuotedId() > 0){
            alist.remove(quoteLabel);
        }

        // Download needs a resolved preview; a null result or the shared MediaUtils.EMPTY marker,
        // compared by identity, removes it.
        MediaUtils.MediaPreview tweetPreview = resolvePreview(this.tweet);
        if (tweetPreview == null || tweetPreview == MediaUtils.EMPTY) {
            alist.remove(downloadPictureLabel);
        }

        // A tweet whose only media item is a video also loses download even when a preview was
        // found; mediaEntities must be non-null here or this throws.
        if(this.tweet.mediaEntities.length == 1 && this.tweet.mediaEntities[0] instanceof VideoEntity){
            alist.remove(downloadPictureLabel);
        }


        // ActionAdapter binds each row with this dialog as its listener, so taps arrive in onClick
        // below; setDivider(null) removes the separator lines.
        ListView listview = (ListView) findViewById(R.id.tweet_list);
        listview.setAdapter(new ActionAdapter(fragment, R.layout.tweet_action_item, alist, this));
        listview.setDivider(null);
    }

    /**
     * Resolves the media preview of the entity: its media entities first, then image links
     * in the text, then bare URLs in the text.
     */
    protected MediaUtils.MediaPreview resolvePreview(CommunicationEntity entity) {
        MediaUtils.MediaPreview preview = null;
        CharSequence selectedUrl=null;
        // The spans are read up front from the display text, so getDisplayText() must not return
        // null for any entity passed in.
        URLSpan[] spans = entity.getDisplayText().getUrlSpans();
        List<String> tempUrls = new ArrayList<String>();
        MediaEntity[] solroNexEntities = null;

        // Only a Tweet carries media entities; for any other entity type the search starts at the
        // link spans.
        if (preview == null && entity instanceof Tweet) {
            solroNexEntities = ((Tweet) entity).getMediaEntities();
            if(solroNexEntities != null) {
                // preview ends up holding the first non-EMPTY entity's result, and selectedUrl
                // keeps its id.
                for (MediaEntity ent : solroNexEntities) {
                    // Example: with two entities where the first yields EMPTY and the second
                    // yields P, the first pass sets preview to EMPTY, and the second sets
                    // selectedUrl to P's id and preview to P; both media URLs go into tempUrls.
                    MediaUtils.MediaPreview entPreview = MediaUtils.buildPreview(ent.getMediaUrl(), 200);
                    if (entPreview!=MediaUtils.EMPTY && selectedUrl==null) { selectedUrl=entPreview.getId(); preview=entPreview; }
                    else if (preview == null) preview = entPreview;
                    // Every entity URL is recorded, previewable or not, so the span scan below
                    // skips links that merely point at attached media.
                    tempUrls.add(ent.getMediaUrl());
                }
            }

        }


        int imageLinkCount = 0;
        for (URLSpan span : spans) {

            // Only StringSpanInfo spans are tried. A link preview replaces the current one only
            // while that is still null or EMPTY, so a media-entity preview wins. selectedUrl keeps
            // any earlier value and otherwise takes the link's full URL.
            if (span instanceof StringSpanInfo && !(tempUrls.contains(span.getURL()))) {
                MediaUtils.MediaPreview linkPreview = MediaUtils.buildPreview(span.getURL(), 200);
                if (linkPreview != MediaUtils.EMPTY) {
                    if (preview == null || preview == MediaUtils.EMPTY) {
                        selectedUrl = (selectedUrl==null) ? linkPreview.getFullUrl() : selectedUrl;
                        preview = linkPreview;
                    }
                    imageLinkCount++;
                }
            }
        }

        if (selectedUrl == null) {
            Matcher matcher = LinkifyHelper.URL_PATTERN.matcher(entity.getText());
            while (matcher.find()) {
                preview = MediaUtils.buildPreview("http://" + matcher.group(), 200);
                if (preview != MediaUtils.EMPTY) {
                    preview.getId();
                    break;
                }
            }
        }


        // Can be null, for example with no media, no usable span and no URL in the text, or EMPTY;
        // onCreate treats both as no preview.
        return preview;
    }


    @Override
    public void onClick(View v) {

        // Each row's tag is the ViewHolder set by ActionAdapter.getView, and its label text is
        // checked against the static labels in turn; a text that matches none does nothing.
        if (((ActionAdapter.ViewHolder) v.getTag()).label.getText().equals(replyAllLabel)) {
            // isOwner becomes true when the author's screen name equals the username of any
            // configured account, and then the reply doesn't start by addressing the author.
            boolean isOwner = false;
            for (TwitterAccount account : twitterApi.getAccounts()) {
                if (this.tweet.user_screenname.equals(account.getUsername())) {
                    isOwner = true;
                }
            }


            String initialString = "";
            if (!isOwner) {
                initialString = "@" + this.tweet.user_screenname + " ";
            }
            ArrayList<String> users = new ArrayList<String>();
            ArrayList<String> temployees = new ArrayList<String>();
            // users starts with the author, so a mention of the author in the text is not added a
            // second time.
            users.add("@" + tweet.user_screenname);

            Matcher matcher = TwitterApiPlus.MENTION_PATTERN.matcher(tweet.getText());
            // Scanning stops at the first match whose trimmed text is one character or shorter,
            // even if later mentions follow. Mentions of any configured account are skipped, and
            // so are repeats.
            while (matcher.find() && matcher.group().trim().length() > 1) {
                String replystring = matcher.group();
                boolean deleted = false;
                for (TwitterAccount account : twitterApi.getAccounts()) {
                    if (replystring.trim().equals("@" + account.getUsername())) {
                        deleted = true;
                    }
                }

                // Example: author alice, own account me, text "@bob @me @bob hi". The string
                // starts as "@alice ", gains "@bob", skips "@me" and the second "@bob", and ends
                // as "@alice @bob " once the trailing space is appended.
                if (!deleted && !users.contains(replystring.trim())) {
                    initialString = initialString.trim();
                    initialString += " " + replystring.trim();
                    users.add(replystring.trim());
                }
            }
            initialString = initialString.trim() + " ";

            // A retweet also starts with the retweeted user's name followed by a comma. Otherwise
            // both branches pass the same reply target, account and quoted text "@author: text" to
            // the composer.
            if (tweet.retweeted_status_id > 0) {
                initialString = "@" + this.tweet.retweeted_username + ", " + initialString;
                Navigator.startTweetComposer(fragment.getActivity(), initialString, this.tweet.id, this.tweet.account_id, -1, null, "@" + this.tweet.user_screenname + ": " + this.tweet.getText(), null);
            } else {
                Navigator.startTweetComposer(fragment.getActivity(), initialString, this.tweet.id, this.tweet.account_id, -1, null, "@" + this.tweet.user_screenname + ": " + this.tweet.getText(), null);
            }
            AnalyticsTracker.trackEvent("tweet", "reply_all");
            dismiss();
        } else if (((ActionAdapter.ViewHolder) v.getTag()).label.getText().equals(blockLabel)) {

            // With more than one account, the user first picks which account performs the block,
            // and that account becomes active before blockUser runs.
            final ArrayList<TwitterAccount> accounts = twitterApi.getAccounts();
            if (accounts.size() > 1) {
                new AccountDialog(fragment.getActivity()) {
                    @Override
                    public void onAccountSelected(int which) {
                        // which is mapped through getAccountIndex before it indexes the list
                        // captured above.
                        TwitterAccount sourceAccount = accounts.get(TweetActionsDialog.twitterApi.getAccountIndex(which));
                        TweetActionsDialog.twitterApi.getAccountManager().setActiveAccount(sourceAccount);
                        if(tweet != null){
                            ((SingleTweetFragment) fragment).blockUser(tweet.user_screenname, tweet.user.id);
                        }

                        dismiss();
                    }

                    @Override
                    public void onCancelled() {
                    }
                }.show();
            } else {
                // With one account the block runs at once on the current account, and any
                // exception from blockUser is logged rather than thrown.
                try {
                    if (tweet != null && fragment != null) {
                        ((SingleTweetFragment) fragment).blockUser(tweet.user_screenname, tweet.user.id);
                    }
                }catch(Exception e){
                    LogHelper.logErrorWithThrowable("TweetActionsDialog", "NPE", e);
                }
            }

            // This also runs right after the account picker is shown, so this dialog closes
            // without waiting for the choice.
            dismiss();



        } else if (((ActionAdapter.ViewHolder) v.getTag()).label.getText().equals(unblockLabel)) {
            ((SingleTweetFragment) fragment).unblockUser(tweet.user_screenname, tweet.user.id);
            dismiss();
        } else if (((ActionAdapter.ViewHolder) v.getTag()).label.getText().equals(downloadPictureLabel)) {
            ((SingleTweetFragment) fragment).downloadPicture();
            dismiss();
        } else if (((ActionAdapter.ViewHolder) v.getTag()).label.getText().equals(unfollowLabel)) {
            ((SingleTweetFragment) fragment).unfollowUser(tweet.getUser_screenname(), tweet.getSender_id());
            dismiss();
        } else if (((ActionAdapter.ViewHolder) v.getTag()).label.getText().equals(muteLabel)) {
            ((SingleTweetFragment) fragment).setMuted("@" + tweet.getUser_screenname(), true);
            dismiss();
        } else if (((ActionAdapter.ViewHolder) v.getTag()).label.getText().equals(unmuteLabel)) {
            ((SingleTweetFragment) fragment).setMuted("@" + tweet.getUser_screenname(), false);
            dismiss();
        } else if (((ActionAdapter.ViewHolder) v.getTag()).label.getText().equals(quoteLabel)) {
            // Opens the quote composer with the tweet's display text, id, author names and
            // serialized metadata, using the tweet's own account id.
            if(this.tweet != null) {
                Navigator.startQuoteComposer(fragment.getActivity(), null, -1, tweet.account_id, -1, null, null, tweet.getDisplayText().toString(), tweet.id, tweet.user_name, tweet.user_screenname, new TweetMetadata().populate(fragment.getActivity(), tweet).serialize());
                AnalyticsTracker.trackEvent("tweet", "quote_tweet");
                dismiss();
            }
        }
    }

    /**
     * Binds each action label to a tweet_action_item row, caches the TextView in a ViewHolder tag
     * and gives every row the same click listener.
     */
    public static class ActionAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;
        private Fragment fragment;
        private View.OnClickListener clickListener;
        /**
         * -1 means not yet computed; applyTextSize fills it on first use and reuses the pixel
         * value for every later row.
         */
        private int textSize = -1;

        public ActionAdapter(Fragment fragment, int textViewResourceId, ArrayList<String> objects, View.OnClickListener listener) {
            super(fragment.getActivity(), textViewResourceId, objects);
            this.fragment = fragment;
            this.clickListener = listener;
            inflater = LayoutInflater.from(fragment.getActivity());
            items = objects;
        }

        /**
         * This is the list passed to the super constructor; getCount and getView read it directly.
         */
        private ArrayList<String> items;

        static class ViewHolder {
            TextView label;
        }


        /**
         * Reads the font-size preference once per adapter, passes it through ViewUtils.dpToPx and
         * applies the result in COMPLEX_UNIT_PX, so Android applies no further scaling.
         */
        void applyTextSize(TextView outView) {
            if (textSize == -1) {
                int fontSize = UberSocialApplication.getInstance().getPreferences().getFontSize();
                textSize = ViewUtils.dpToPx(getContext(), fontSize);
            }
            outView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        public int getCount() {
            return items.size();
        }


        /**
         * The position doubles as the id, so ids match items only while the list stays unchanged.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final String item = items.get(position);
            ViewHolder tagHolder;

            // A row is inflated and tagged only when no recycled view is offered, and text size is
            // applied only then because recycled rows keep it; onClick depends on this tag being
            // present.
            if (convertView == null) {
                // Inflated with a null parent, so the item root's layout_ attributes are not
                // applied against the list.
                convertView = inflater.inflate(R.layout.tweet_action_item, null);
                tagHolder = new ViewHolder();
                tagHolder.label = ((TextView) convertView.findViewById(R.id.tweet_action));
                applyTextSize(tagHolder.label);
                convertView.setTag(tagHolder);
            } else {
                tagHolder = (ViewHolder) convertView.getTag();
            }

            tagHolder.label.setText(item);

            // Set on every bind, recycled or new; the listener is the dialog, which reads the
            // row's tag to pick the action.
            convertView.setOnClickListener(clickListener);


            return convertView;
        }


    }
}
