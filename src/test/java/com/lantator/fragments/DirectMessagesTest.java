package com.lantator.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.SingleDirectMessageActivity;
import com.lantator.fragments.uberbarfragments.DirectMessageFragment;
import com.lantator.net.oauth.RequestTokenActivity;
import com.lantator.net.oauth.SignInTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.TwitterData;

/** The direct-message column lists the threads; a thread opens its conversation, where DMs are sent and deleted. */
@RunWith(AppTestRunner.class)
public class DirectMessagesTest {

    static void tap(ListView list, int row) {
        list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
    }

    static String text(long dm) {
        for (TwitterData.DirectMessage d : StandInServer.twitter().directMessages()) {
            if (d.id == dm) {
                return d.text;
            }
        }
        return null;
    }

    @Test
    public void inboxListsThreadsAndWithTheTwoPaneLayoutATapShowsTheConversationInThePane() throws Exception {
        SignedIn.testUser();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_link_explorer", true).commit();
        GalvibexClient main = SignedIn.mainScreen();
        DirectMessageFragment inbox = SignedIn.column(main, R.string.activity_title_dm, DirectMessageFragment.class);
        // the newest message of each thread: dave's, then the reply to alice
        assertEquals(List.of(text(400000003), text(400000002)), SignedIn.rows(inbox));

        tap(inbox.getListView(), 1);
        SignedIn.settle();
        SingleDirectMessageFragment pane = (SingleDirectMessageFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.single_tweet_fragment);
        assertEquals(List.of(text(400000002), text(400000001)), SignedIn.rows(pane));
    }

    @Test
    public void conversationOpenedFromTheInboxSendsADmAndDeletesOne() throws Exception {
        SignedIn.testUser();
        TwitterData tw = StandInServer.twitter();
        GalvibexClient main = SignedIn.mainScreen();
        DirectMessageFragment inbox = SignedIn.column(main, R.string.activity_title_dm, DirectMessageFragment.class);
        tap(inbox.getListView(), 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleDirectMessageActivity.class.getName(), started.getComponent().getClassName());
        SingleDirectMessageActivity screen = Robolectric.buildActivity(SingleDirectMessageActivity.class, started).setup().get();
        SignedIn.settle();
        SingleDirectMessageFragment conversation = (SingleDirectMessageFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.single_tweet_fragment);
        assertEquals(List.of(text(400000003)), SignedIn.rows(conversation));

        View v = conversation.getView();
        assertEquals("dave", ((EditText) v.findViewById(R.id.recipient)).getText().toString());
        ((EditText) v.findViewById(R.id.updateText)).setText("See you at eight");
        v.findViewById(R.id.update).performClick();
        SignedIn.settle(() -> SignedIn.rows(conversation).size() == 2);
        TwitterData.DirectMessage sent = tw.directMessages().get(tw.directMessages().size() - 1);
        assertEquals("See you at eight dave", sent.text + " " + tw.user(sent.recipientId).screenName);
        assertEquals(List.of(sent.text, text(400000003)), SignedIn.rows(conversation));

        // a tap opens the message's dialog, whose delete removes it on the server and from the conversation
        tap(conversation.getListView(), 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDelete).performClick();
        SignedIn.settle(() -> SignedIn.rows(conversation).size() == 1);
        assertEquals(List.of(sent.text), SignedIn.rows(conversation));
        assertEquals(null, text(400000003));
    }

    /** Signed in as alice: her own message takes the row with the avatar on the right, the test user's the one on the left. */
    @Test
    public void ownMessagesOnTheRightReceivedOnesOnTheLeft() throws Exception {
        SignInTest.freshInstall();
        SignInTest.browse(Robolectric.buildActivity(RequestTokenActivity.class).setup().get(), "alice", "alicepass", true);
        RuntimeEnvironment.getApplication().onCreate();
        GalvibexClient main = SignedIn.mainScreen();
        tap(SignedIn.column(main, R.string.activity_title_dm, DirectMessageFragment.class).getListView(), 0);
        SingleDirectMessageActivity screen = Robolectric.buildActivity(SingleDirectMessageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        SignedIn.settle();
        SingleDirectMessageFragment conversation = (SingleDirectMessageFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.single_tweet_fragment);
        assertEquals(List.of(text(400000002), text(400000001)), SignedIn.rows(conversation));
        List<String> sides = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ViewGroup row = (ViewGroup) conversation.getListAdapter().getView(i, null, conversation.getListView());
            sides.add(row.getChildAt(0).getId() == R.id.tweet_content ? "right" : "left");
        }
        assertEquals(List.of("left", "right"), sides);
    }

    /** A DM to bob, who doesn't follow the test user, shows the can't-send dialog; one to a name nobody has doesn't. */
    @Test
    public void dmToANonFollowerShowsTheCantSendDialogButADmToAnUnknownNameDoesNot() throws Exception {
        SignedIn.testUser();
        SingleDirectMessageActivity screen = Robolectric.buildActivity(SingleDirectMessageActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), SingleDirectMessageActivity.class).putExtra("EXTRA_ACTION_SCREENNAME", "bob")).setup().get();
        SignedIn.settle();
        View v = screen.getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment).getView();
        ((EditText) v.findViewById(R.id.updateText)).setText("Lunch on Friday?");
        v.findViewById(R.id.update).performClick();
        SignedIn.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String cantSend = screen.getString(R.string.dm_message_cantsend1) + " %s " + screen.getString(R.string.dm_message_cantsend2);
        assertEquals(String.format(cantSend, "bob"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) v.findViewById(R.id.recipient)).setText("bobb");
        v.findViewById(R.id.update).performClick();
        SignedIn.settle();
        assertNotEquals(String.format(cantSend, "bobb"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
