package com.lantator.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.SingleDirectMessageActivity;
import com.lantator.UberSocialProfile;
import com.lantator.activity.SendTweet;
import com.lantator.fragments.SingleDirectMessageFragment;
import com.lantator.fragments.uberbarfragments.DirectMessageFragment;
import com.lantator.fragments.uberbarfragments.SearchFragment;
import com.lantator.fragments.uberbarfragments.SingleListFragment;
import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.model.twitter.User;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.TwitterData;

/** The options of a user found by search; the options of a direct message in its conversation. */
@RunWith(AppTestRunner.class)
public class UserAndMessageOptionsTest {

    private static Intent started(Activity from, Class<?> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Taps (or long-presses) the row of the list whose item satisfies the test. */
    private static void tap(ListView list, boolean longPress, Predicate<Object> which) {
        ListAdapter a = (ListAdapter) list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) != null && which.test(a.getItem(i))) {
                if (longPress) {
                    list.getOnItemLongClickListener().onItemLongClick(list, null, i, 0);
                } else {
                    list.performItemClick(null, i, 0);
                }
                return;
            }
        }
        throw new AssertionError("no such row");
    }

    @Test
    public void userOptionsFromSearch() throws Exception {
        SignedIn.testUser();
        GalvibexClient main = SignedIn.mainScreen();
        shadowOf(main).clickMenuItem(R.string.menu_search);
        SignedIn.settle();
        final SearchFragment search = (SearchFragment) main.getCurrentFragment();
        View v = search.getView();
        ((RadioGroup) v.findViewById(R.id.option_users).getParent()).check(R.id.option_users);
        SignedIn.settle();
        ((TextView) v.findViewById(R.id.updateText)).setText("alice");
        v.findViewById(R.id.update).performClick();
        SignedIn.settle(() -> search.getListAdapter().getCount() > 0 && search.getListAdapter().getItem(0) instanceof User);
        assertEquals(StandInServer.twitter().user("alice").name, ((User) search.getListAdapter().getItem(0)).name);

        Runnable options = () -> tap(search.getListView(), true, o -> o instanceof User && ((User) o).screenName.equals("alice"));
        options.run();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonProfile).performClick();
        assertEquals("http://twitter.com/alice", started(main, UberSocialProfile.class).getData().toString());
        options.run();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDirect).performClick();
        assertEquals("alice", started(main, SingleDirectMessageActivity.class).getStringExtra("EXTRA_ACTION_SCREENNAME"));
        options.run();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonReply).performClick();
        Intent reply = started(main, SendTweet.class);
        assertEquals("@alice", reply.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals(-1, reply.getLongExtra("EXTRA_REPLY_STATUS_ID", 0));
    }

    @Test
    public void messageOptionsInTheConversation() throws Exception {
        SignedIn.testUser();
        TwitterData tw = StandInServer.twitter();
        final TwitterData.DirectMessage dm = tw.sendMessage(tw.user("alice"), tw.user(SignedIn.SCREEN_NAME),
                "Slides at http://meetup.example/slides and the list @alice/tech #android");
        GalvibexClient main = SignedIn.mainScreen();
        final DirectMessageFragment inbox = SignedIn.column(main, R.string.activity_title_dm, DirectMessageFragment.class);
        SignedIn.settle(() -> inbox.getListAdapter().getCount() > 0);
        tap(inbox.getListView(), false, o -> "alice".equals(((CommunicationEntity) o).user_screenname));
        Activity conversation = Robolectric.buildActivity(SingleDirectMessageActivity.class,
                started(main, SingleDirectMessageActivity.class)).setup().get();
        SignedIn.settle();
        final SingleDirectMessageFragment thread = (SingleDirectMessageFragment) ((SingleDirectMessageActivity) conversation)
                .getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
        Supplier<Dialog> options = () -> {
            tap(thread.getListView(), false, o -> ((CommunicationEntity) o).id == dm.id);
            return ShadowDialog.getLatestDialog();
        };

        options.get().findViewById(R.id.buttonProfile).performClick();
        assertEquals("alice", started(conversation, UberSocialProfile.class).getData().getLastPathSegment());
        options.get().findViewById(R.id.buttonDirect).performClick();
        assertEquals("alice", started(conversation, SingleDirectMessageActivity.class).getStringExtra("EXTRA_ACTION_SCREENNAME"));
        options.get().findViewById(R.id.buttonShare).performClick();
        Intent share = shadowOf(conversation).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("@alice:\n\n" + dm.text + "\n\n" + main.getString(R.string.dialog_button_share_text1),
                share.getStringExtra(Intent.EXTRA_TEXT));

        link(options.get(), "http://meetup.example/slides");
        assertEquals("http://meetup.example/slides", shadowOf(conversation).getNextStartedActivity().getData().toString());
        // the list opens as a column of the main screen
        link(options.get(), "@alice/tech");
        Supplier<List<String>> listColumn = () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof SingleListFragment) {
                    return SignedIn.rows((SingleListFragment) f);
                }
            }
            return List.of();
        };
        SignedIn.settle(() -> !listColumn.get().isEmpty());
        List<String> list = listColumn.get();
        assertTrue(list.toString(), list.contains(tw.status(300000009).text) && list.contains(tw.status(300000002).text));

        // the user's own message offers no profile
        tap(thread.getListView(), false, o -> ((CommunicationEntity) o).id == 400000002L);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.buttonProfile).getVisibility());

        options.get().findViewById(R.id.buttonDelete).performClick();
        SignedIn.settle(() -> tw.directMessages().stream().noneMatch(d -> d.id == dm.id));
        assertFalse(tw.directMessages().stream().anyMatch(d -> d.id == dm.id));
        assertEquals(main.getString(R.string.info_message_deleted), ShadowToast.getTextOfLatestToast());
    }

    private static void link(Dialog d, String title) {
        ViewGroup links = (ViewGroup) d.findViewById(R.id.links);
        for (int i = 0; i < links.getChildCount(); i++) {
            if (links.getChildAt(i) instanceof Button && ((Button) links.getChildAt(i)).getText().toString().equals(title)) {
                links.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no link button " + title);
    }
}
