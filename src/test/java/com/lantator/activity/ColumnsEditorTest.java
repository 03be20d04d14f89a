package com.lantator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.uberbarfragments.ListsFragment;
import com.lantator.fragments.uberbarfragments.MentionsFragment;
import com.lantator.fragments.uberbarfragments.UserTimelineFragment;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.ui.adapter.SlideMenuAdapter;
import com.lantator.ui.uberbar.ChannelMenuItem;
import com.lantator.ui.uberbar.ListMenuItem;
import com.lantator.ui.uberbar.SlideMenuSettings;
import com.lantator.ui.uberbar.UberBarItem;
import com.lantator.ui.uberbar.UserMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The columns editor opened from the slide menu, and the column rules of SlideMenuSettings (table ubconfig). */
@RunWith(AppTestRunner.class)
public class ColumnsEditorTest {
    static final List<Integer> DEFAULTS = List.of(SlideMenuSettings.ITEM_TIMELINE, SlideMenuSettings.ITEM_MENTIONS,
            SlideMenuSettings.ITEM_DIRECT_MESSAGES, SlideMenuSettings.ITEM_VIDEO_STREAM, SlideMenuSettings.ITEM_INNER_CIRCLE,
            SlideMenuSettings.ITEM_FB_TIMELINE, SlideMenuSettings.ITEM_SEARCH, SlideMenuSettings.ITEM_TRENDINGTOPICS,
            SlideMenuSettings.ITEM_SEARCH_NEARBY, SlideMenuSettings.ITEM_RETWEETS, SlideMenuSettings.ITEM_FAVORITES,
            SlideMenuSettings.ITEM_LISTMANAGER);

    private final Application app = RuntimeEnvironment.getApplication();

    private static List<Integer> ids(Iterable<UberBarItem> settings) {
        List<Integer> ids = new ArrayList<>();
        for (UberBarItem i : settings) {
            ids.add(i.getId());
        }
        return ids;
    }

    private static ListView slideMenu(View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() instanceof SlideMenuAdapter) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = slideMenu(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static UserMenuItem user(TwitterAccount account, String name) {
        UserMenuItem user = new UserMenuItem(new UserTimelineFragment(account, name), name);
        user.setTitle(name);
        user.setName(name);
        user.setId(name.hashCode());
        return user;
    }

    @Test
    public void editFromTheSlideMenuResetsTheColumnsKeptAcrossARestart() throws Exception {
        TwitterAccount account = SignedIn.testUser();
        // an earlier session's columns: Mentions moved first, and a user column
        SlideMenuSettings settings = UberSocialApplication.getApp(app).getUberbarSettings();
        settings.swap(0, 1);
        settings.addItem(user(account, "alice"));
        settings.save();
        GalvibexClient main = SignedIn.mainScreen();
        List<String> shown = SignedIn.tabs(main);
        assertEquals(main.getString(R.string.activity_title_mentions), shown.get(0));
        assertEquals("alice", shown.get(shown.size() - 1));

        // the columns header's "Edit" opens the editor; its menu resets the columns to the defaults
        ListView menu = slideMenu(main.getWindow().getDecorView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((UberBarItem) menu.getAdapter().getItem(i)).getTitle().equals(main.getString(R.string.menu_columns))) {
                menu.getAdapter().getView(i, null, menu).findViewById(R.id.button).performClick();
            }
        }
        Intent edit = shadowOf(main).getNextStartedActivity();
        ActivityController<UberBarMaintenance> editor = Robolectric.buildActivity(UberBarMaintenance.class, edit).setup();
        assertEquals(13, editor.get().getListAdapter().getCount());
        shadowOf(editor.get()).clickMenuItem(2);
        assertEquals(12, editor.get().getListAdapter().getCount());
        editor.pause().stop();

        // a new process: the main screen is built again from the saved columns
        SignedIn.newProcess();
        GalvibexClient again = SignedIn.mainScreen();
        SlideMenuSettings saved = UberSocialApplication.getApp(app).getUberbarSettings();
        assertEquals(DEFAULTS, ids(saved));
        List<String> titles = new ArrayList<>();
        for (UberBarItem i : saved) {
            if (!i.isHidden()) {
                titles.add(i.getTitle());
            }
        }
        assertEquals(titles, SignedIn.tabs(again));
    }

    @Test
    public void columnRules() throws Exception {
        TwitterAccount account = SignedIn.testUser();
        UberSocialApplication a = UberSocialApplication.getApp(app);
        // the first start writes the default columns; the lists column is there but hidden
        SlideMenuSettings s = a.getUberbarSettings();
        assertEquals(DEFAULTS, ids(s));
        assertEquals(12, DatabaseUtils.queryNumEntries(TwitterApiPlus.getInstance().getDB(), "ubconfig"));
        assertTrue(s.getItem(11).isHidden());
        assertFalse(s.hasFragment(ListsFragment.class));
        assertTrue(s.hasFragment(MentionsFragment.class));
        s.getItem(1).setHidden(true);
        assertFalse(s.hasFragment(MentionsFragment.class));

        // user, list and channel columns: one per id and type (a channel may share a built-in column's id)
        assertTrue(s.addItem(user(account, "alice")));
        assertFalse(s.addItem(user(account, "alice")));
        ListMenuItem list = new ListMenuItem();
        list.setUri("alice/tech");
        list.setTitle("alice/tech");
        list.setId("alice/tech".hashCode());
        assertTrue(s.addItem(list));
        ChannelMenuItem channel = new ChannelMenuItem();
        channel.setId(SlideMenuSettings.ITEM_DIRECT_MESSAGES);
        channel.setTitle("Food & Drink");
        channel.setIconUrl("http://api.tweetmixx.com/images/2/avatar_48x48.png");
        assertTrue(s.addItem(channel));
        s.save();

        // read back as the next start reads them: order, kinds, captions, list address, icon, hidden
        SlideMenuSettings loaded = new SlideMenuSettings(app, a);
        assertEquals(15, loaded.getItemCount());
        assertEquals("alice", ((UserMenuItem) loaded.getItem(12)).getName());
        assertEquals("alice/tech", ((ListMenuItem) loaded.getItem(13)).getUri());
        ChannelMenuItem c = (ChannelMenuItem) loaded.getItem(14);
        assertEquals("Food & Drink", c.getTitle());
        assertEquals(channel.getIconUrl(), c.getIconUrl());
        assertTrue(loaded.getItem(1).isHidden());

        // removing goes by id and type: the channel goes, the messages column with the same id stays
        assertTrue(loaded.removeItem(SlideMenuSettings.ITEM_DIRECT_MESSAGES, UberBarItem.TYPE_CHANNEL));
        assertFalse(loaded.removeItem(SlideMenuSettings.ITEM_DIRECT_MESSAGES, UberBarItem.TYPE_CHANNEL));
        assertEquals(SlideMenuSettings.ITEM_DIRECT_MESSAGES, loaded.getItem(2).getId());

        // reset: the defaults in memory, saved only by save()
        loaded.initWithDefaultConfig();
        assertEquals(DEFAULTS, ids(loaded));
        assertFalse(loaded.getItem(1).isHidden());
        assertEquals(15, new SlideMenuSettings(app, a).getItemCount());
        loaded.save();
        assertEquals(DEFAULTS, ids(new SlideMenuSettings(app, a)));
    }
}
