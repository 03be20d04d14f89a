package com.lantator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.SingleTweetActivity;
import com.lantator.fragments.SingleTweetFragment;
import com.lantator.fragments.uberbarfragments.HomeTimelineFragment;
import com.lantator.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.TwitterData;

/** A tweet tapped in the home column opens its detail; its options open the conversation. */
@RunWith(AppTestRunner.class)
public class TweetDetailTest {

    /** The main screen's home column, once it shows tweets. */
    public static HomeTimelineFragment home(GalvibexClient main) throws Exception {
        final HomeTimelineFragment home = SignedIn.column(main, R.string.activity_title_timeline, HomeTimelineFragment.class);
        SignedIn.settle(() -> home.getTweetAdapter().getCount() > 0);
        return home;
    }

    /** Long-presses the tweet with this id in the column; returns the dialog it opened. */
    public static Dialog options(HomeTimelineFragment home, long id) {
        ListView list = home.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(home, id), 0);
        return ShadowDialog.getLatestDialog();
    }

    /** The list position (with headers) of the tweet with this id in the column. */
    static int position(HomeTimelineFragment home, long id) {
        for (int i = 0; i < home.getTweetAdapter().getCount(); i++) {
            if (((Tweet) home.getTweetAdapter().getItem(i)).id == id) {
                return i + home.getListView().getHeaderViewsCount();
            }
        }
        throw new AssertionError("tweet " + id + " not in the column");
    }

    /** Starts the activity that activity started last and returns its SingleTweetFragment, loaded. */
    public static SingleTweetFragment opened(Activity from, Class<? extends FragmentActivity> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        FragmentActivity host = Robolectric.buildActivity(type, intent).setup().get();
        SignedIn.settle();
        return (SingleTweetFragment) host.getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
    }

    @Test
    public void tweetOpensDetailAndConversation() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        HomeTimelineFragment home = home(main);
        TwitterData tw = StandInServer.twitter();
        TwitterData.Status reply = tw.status(300000009), parent = tw.status(reply.inReplyToStatusId);

        ListView list = home.getListView();
        list.performItemClick(null, position(home, reply.id), 0);
        SingleTweetFragment detail = opened(main, SingleTweetActivity.class);
        assertEquals(List.of(reply.text), SignedIn.rows(detail));
        // above it, when and from where it was sent
        String header = ((TextView) detail.getListView().getAdapter().getView(0, null, detail.getListView())).getText().toString();
        assertTrue(header, header.endsWith(" " + main.getString(R.string.tweet_label_from) + " " + reply.source));

        options(home, reply.id).findViewById(R.id.buttonConversation).performClick();
        SingleTweetFragment conversation = opened(main, ConversationViewActivity.class);
        assertEquals(List.of(reply.text, parent.text), SignedIn.rows(conversation));
    }

    /** The rows of the detail's more-actions dialog, opened by tapping the tweet; clicks the one given (if any). */
    static List<String> actions(SingleTweetFragment detail, String click) {
        detail.getListView().performItemClick(null, detail.getListView().getHeaderViewsCount(), 0);
        ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.tweet_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            labels.add(((TextView) row.findViewById(R.id.tweet_action)).getText().toString());
            if (labels.get(i).equals(click)) {
                row.performClick();
            }
        }
        return labels;
    }

    @Test
    public void detailOffersMoreActions() throws Exception {
        SignedIn.testUser();
        HomeTimelineFragment home = home(SignedIn.mainScreen());
        TwitterData tw = StandInServer.twitter();
        TwitterData.User me = tw.user(SignedIn.SCREEN_NAME), alice = tw.user("alice");
        TwitterData.Status lunch = tw.status(300000006);
        home.getListView().performItemClick(null, position(home, lunch.id), 0);
        SingleTweetFragment detail = opened(home.getActivity(), SingleTweetActivity.class);
        Activity host = detail.getActivity();
        String replyAll = host.getString(R.string.dialog_reply_to_all), comment = host.getString(R.string.dialog_retweet_with_comment),
                block = host.getString(R.string.menu_profile_block), unblock = host.getString(R.string.menu_profile_unblock);

        assertEquals(List.of(replyAll, comment, block), actions(detail, replyAll));
        assertEquals("@alice ", shadowOf(host).getNextStartedActivity().getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        actions(detail, comment);
        assertEquals("RT @alice " + lunch.text, shadowOf(host).getNextStartedActivity().getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        actions(detail, block);
        SignedIn.settle(() -> me.blocking.contains(alice.id));
        assertTrue(me.blocking.contains(alice.id));
        assertEquals("User alice has been blocked.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(replyAll, comment, unblock), actions(detail, unblock));
        SignedIn.settle(() -> !me.blocking.contains(alice.id));
        assertEquals("User alice has been unblocked.", ShadowToast.getTextOfLatestToast());

        // the user's own tweet offers neither
        home.getListView().performItemClick(null, position(home, 300000009), 0);
        assertEquals(List.of(replyAll, comment), actions(opened(home.getActivity(), SingleTweetActivity.class), null));

        // the conversation screen, handed the column's tweet, blocks and unblocks its author too
        options(home, lunch.id).findViewById(R.id.buttonConversation).performClick();
        SingleTweetFragment conversation = opened(home.getActivity(), ConversationViewActivity.class);
        actions(conversation, block);
        SignedIn.settle(() -> me.blocking.contains(alice.id));
        assertEquals(List.of(replyAll, comment, unblock), actions(conversation, unblock));
        SignedIn.settle(() -> !me.blocking.contains(alice.id));
        assertEquals("User alice has been unblocked.", ShadowToast.getTextOfLatestToast());

        // a tweet deleted since the column loaded: its screen shows the server's error
        tw.delete(lunch);
        home.getListView().performItemClick(null, position(home, lunch.id), 0);
        TextView bar = (TextView) opened(home.getActivity(), SingleTweetActivity.class).getActivity().findViewById(R.id.error_bar);
        assertTrue(bar.isShown());
        assertEquals("404 Not found", bar.getText().toString());
    }
}
