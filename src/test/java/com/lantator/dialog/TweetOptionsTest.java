package com.lantator.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.SingleDirectMessageActivity;
import com.lantator.UberSocialProfile;
import com.lantator.activity.SendTweet;
import com.lantator.activity.TweetDetailTest;
import com.lantator.fragments.uberbarfragments.HomeTimelineFragment;
import com.lantator.model.twitter.Tweet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.TwitterData;

/** The options of a tweet long-pressed in the home column. */
@RunWith(AppTestRunner.class)
public class TweetOptionsTest {
    private GalvibexClient main;
    private HomeTimelineFragment home;
    private final TwitterData tw = StandInServer.twitter();

    private void start() throws Exception {
        SignedIn.testUser();
        main = SignedIn.mainScreen();
        home = TweetDetailTest.home(main);
    }

    private Dialog options(long id) {
        return TweetDetailTest.options(home, id);
    }

    /** Runs the click; returns the message of the alert dialog that comes up after it. */
    private static String answer(Runnable click) throws Exception {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click.run();
        SignedIn.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).trim();
    }

    /** Clicks the option of the tweet and yes in the confirmation; returns the message of the dialog that answers. */
    private String confirmed(long id, int option) throws Exception {
        options(id).findViewById(option).performClick();
        return answer(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    private boolean inColumn(long id) {
        for (int i = 0; i < home.getTweetAdapter().getCount(); i++) {
            if (((Tweet) home.getTweetAdapter().getItem(i)).id == id) {
                return true;
            }
        }
        return false;
    }

    private long retweets(long userId, long of) {
        return tw.statuses().stream().filter(s -> s.userId == userId && s.retweetOf == of).count();
    }

    private Intent started(Class<?> type) {
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    private void clickLink(long id, String title) {
        ViewGroup links = (ViewGroup) options(id).findViewById(R.id.links);
        for (int i = 0; i < links.getChildCount(); i++) {
            if (links.getChildAt(i) instanceof Button && ((Button) links.getChildAt(i)).getText().toString().equals(title)) {
                links.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no link button " + title);
    }

    @Test
    public void optionsChangeTheStandIn() throws Exception {
        start();
        TwitterData.User me = tw.user(SignedIn.SCREEN_NAME), dave = tw.user("dave");

        options(300000006).findViewById(R.id.buttonFavorite).performClick();
        SignedIn.settle(() -> me.favorites.contains(300000006L));
        assertTrue(me.favorites.contains(300000006L));
        Dialog favorited = options(300000006);
        assertEquals(View.GONE, favorited.findViewById(R.id.buttonFavorite).getVisibility());
        favorited.findViewById(R.id.buttonUnFavorite).performClick();
        SignedIn.settle(() -> !me.favorites.contains(300000006L));
        assertFalse(me.favorites.contains(300000006L));

        options(300000010).findViewById(R.id.buttonReTweet).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.settle(() -> retweets(me.id, 300000010) == 1);
        assertEquals(1, retweets(me.id, 300000010));
        assertEquals(main.getString(R.string.info_retweet_sent), ShadowToast.getTextOfLatestToast());
        // a retweet is refused by the app itself; the user's own tweet by the server
        assertEquals(main.getString(R.string.alert_retweet_already_sent), confirmed(300000008, R.id.buttonReTweet));
        assertEquals(main.getString(R.string.alert_connection_failed), confirmed(300000003, R.id.buttonReTweet));
        assertEquals(0, retweets(me.id, 300000003));

        Dialog own = options(300000009);
        assertEquals(View.GONE, own.findViewById(R.id.buttonSpam).getVisibility());
        own.findViewById(R.id.buttonDelete).performClick();
        SignedIn.settle(() -> !inColumn(300000009));
        assertEquals(null, tw.status(300000009));
        assertEquals(main.getString(R.string.info_tweet_deleted), ShadowToast.getTextOfLatestToast());
        // bob's retweet of the user's tweet offers delete too, but the server keeps it
        assertEquals(main.getString(R.string.alert_cant_delete_others_tweets),
                answer(() -> options(300000008).findViewById(R.id.buttonDelete).performClick()));
        assertNotNull(tw.status(300000008));

        // dave's protected tweet can't be retweeted; it can be reported as spam
        Dialog protectedTweet = options(300000011);
        assertEquals(View.GONE, protectedTweet.findViewById(R.id.buttonReTweet).getVisibility());
        assertEquals(View.GONE, protectedTweet.findViewById(R.id.buttonDelete).getVisibility());
        protectedTweet.findViewById(R.id.buttonSpam).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.settle(() -> !inColumn(300000011));
        assertTrue(me.spam.contains(dave.id) && me.blocking.contains(dave.id));
        assertEquals(main.getString(R.string.info_tweet_reported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyAllNamesEachUserOnce() throws Exception {
        SignedIn.testUser();
        long id = tw.tweet("alice", "@bob and @carol, then @bob again and @alice").id;
        main = SignedIn.mainScreen();
        home = TweetDetailTest.home(main);
        options(id).findViewById(R.id.buttonReplyAll).performClick();
        assertEquals("@alice @bob @carol ", started(SendTweet.class).getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void optionsOpenTheirScreens() throws Exception {
        start();
        TwitterData.Status alices = tw.status(300000006);

        options(alices.id).findViewById(R.id.buttonReply).performClick();
        Intent reply = started(SendTweet.class);
        assertEquals("@alice", reply.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals(alices.id, reply.getLongExtra("EXTRA_REPLY_STATUS_ID", 0));
        // reply-all leaves out the signed-in user
        options(alices.id).findViewById(R.id.buttonReplyAll).performClick();
        assertEquals("@alice ", started(SendTweet.class).getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        options(alices.id).findViewById(R.id.buttonReTweetwithComment).performClick();
        Intent comment = started(SendTweet.class);
        assertEquals("RT @alice " + alices.text, comment.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals(-1, comment.getLongExtra("EXTRA_REPLY_STATUS_ID", 0));
        options(alices.id).findViewById(R.id.buttonDirect).performClick();
        assertEquals("alice", started(SingleDirectMessageActivity.class).getStringExtra("EXTRA_ACTION_SCREENNAME"));

        options(alices.id).findViewById(R.id.buttonCopy).performClick();
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("@alice: " + alices.text, clip.getPrimaryClip().getItemAt(0).getText().toString());
        options(alices.id).findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND, chooser.getAction() + " " + share.getAction());
        assertEquals("@alice:\n\n" + alices.text + "\n\n" + main.getString(R.string.dialog_button_share_text1),
                share.getStringExtra(Intent.EXTRA_TEXT));
        options(alices.id).findViewById(R.id.buttonMap).performClick();
        Uri map = shadowOf(main).getNextStartedActivity().getData();
        String[] at = map.getQueryParameter("q").trim().split(",");
        assertEquals("maps.google.com", map.getHost());
        assertEquals(alices.geo[0], Double.parseDouble(at[0]), 1e-5);
        assertEquals(alices.geo[1], Double.parseDouble(at[1]), 1e-5);
        clickLink(alices.id, "@testuser");
        assertEquals("http://twitter.com/testuser", started(UberSocialProfile.class).getData().toString());

        // alice's tweet without a place: no map; a link and a hashtag
        assertEquals(View.GONE, options(300000010).findViewById(R.id.buttonMap).getVisibility());
        clickLink(300000010, "photos.example/trail");
        assertEquals("https://photos.example/trail", shadowOf(main).getNextStartedActivity().getData().toString());
        clickLink(300000010, "#photography");
        SignedIn.settle();
        assertEquals("#photography", ((TextView) main.getCurrentFragment().getView().findViewById(R.id.updateText)).getText().toString());
    }
}
