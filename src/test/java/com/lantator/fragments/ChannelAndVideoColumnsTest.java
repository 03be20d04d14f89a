package com.lantator.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.activity.ThemeSelectorActivity;
import com.lantator.fragments.uberbarfragments.UberChannelFragment;
import com.lantator.fragments.uberbarfragments.VideoStreamFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;
import standin.TwitterData;
import standin.VendorService;

/** The video gallery column; a channel as a column. */
@RunWith(AppTestRunner.class)
public class ChannelAndVideoColumnsTest {

    @Test
    public void videoGalleryShowsTweetsLinkingToVideosWithTheirThumbnails() throws Exception {
        SignedIn.testUser();
        TwitterData tw = StandInServer.twitter();
        tw.tweet("alice", "A youtube clip https://www.youtube.com/watch?v=first1");
        tw.tweet("carol", "My youtube video https://www.youtube.com/watch?v=carol2");
        tw.tweet("bob", "Read about youtube https://example.com/youtube-news");
        tw.tweet("eve", "Short youtube link https://youtu.be/eve3");
        GalvibexClient main = SignedIn.mainScreen();
        VideoStreamFragment column = SignedIn.column(main, R.string.menu_video_stream, VideoStreamFragment.class);
        GridView grid = (GridView) ((PullToRefreshBase<?>) column.getView().findViewById(R.id.grid)).getRefreshableView();
        SignedIn.settle(() -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.video_grid_thumbnail)).getDrawable() instanceof BitmapDrawable);

        // search "youtube filter:links", newest first, tweets linking to videos only; the result's last tweet is left out
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            cells.add(((TextView) grid.getChildAt(i).findViewById(R.id.video_grid_username)).getText().toString());
        }
        assertEquals(List.of("@eve " + tw.user("eve").name, "@carol " + tw.user("carol").name), cells);
        // the thumbnail is the video's picture from img.youtube.com
        Drawable thumb = ((ImageView) grid.getChildAt(0).findViewById(R.id.video_grid_thumbnail)).getDrawable();
        Bitmap b = ((BitmapDrawable) thumb).getBitmap();
        assertEquals(480 + "x" + 360, b.getWidth() + "x" + b.getHeight());
    }

    /** The channels page of the theme selector: its featured channel is the first topic; "add" closes the screen. */
    static JsonObject addFeaturedChannel() throws Exception {
        ActivityController<ThemeSelectorActivity> selector = Robolectric.buildActivity(ThemeSelectorActivity.class).setup();
        ((ViewPager) selector.get().findViewById(R.id.pager)).setCurrentItem(0, false);
        ToggleButton add = (ToggleButton) selector.get().findViewById(R.id.select_channel_featured_add_to_bar);
        SignedIn.settle(add::isEnabled);
        add.performClick();
        assertTrue(selector.get().isFinishing());
        selector.pause().stop().destroy();
        return VendorService.get().topics.get(0).getAsJsonObject();
    }

    /** The channel's tweets; brought back by the system after its process ended, the column shows the same channel. */
    @Test
    public void channelChosenInTheThemeSelectorBecomesAColumnOfItsTweets() throws Exception {
        SignedIn.testUser();
        JsonObject topic = addFeaturedChannel();
        ActivityController<? extends GalvibexClient> screen = SignedIn.launch();
        SignedIn.settle();
        UberChannelFragment column = ListsAndUserColumnsTest.tab(screen.get(), topic.get("title").getAsString(), UberChannelFragment.class);
        SignedIn.settle(() -> !SignedIn.rows(column).isEmpty());
        TwitterData tw = StandInServer.twitter();
        String query = topic.get("query").getAsString();
        List<TwitterData.Status> matching = new ArrayList<>();
        for (TwitterData.Status s : tw.statuses()) {
            if (s.retweetOf < 0 && s.text.contains(query) && !tw.user(s.userId).isProtected) {
                matching.add(s);
            }
        }
        assertEquals(TimelineColumnsTest.texts(matching), SignedIn.rows(column));

        screen.recreate();
        SignedIn.settle();
        UberChannelFragment again = ListsAndUserColumnsTest.tab(screen.get(), topic.get("title").getAsString(), UberChannelFragment.class);
        SignedIn.settle(() -> !SignedIn.rows(again).isEmpty());
        assertEquals(TimelineColumnsTest.texts(matching), SignedIn.rows(again));
    }

    /** A channel of more than a page: after two refreshes and the screen stopped and started, a pull from the bottom shows page 2. */
    @Test
    public void channelPullFromTheBottomAfterRefreshesShowsThePageAfterTheFirst() throws Exception {
        SignedIn.testUser();
        JsonObject topic = addFeaturedChannel();
        TwitterData tw = StandInServer.twitter();
        String query = topic.get("query").getAsString();
        List<String> all = new ArrayList<>(List.of("@alice thanks for the link! #android",
                "Good morning! Reading example.com/news/android-u\u2026 about #android today"));
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 25; i++) {
            // the first page's tweets are from now, the second page's from an hour ago
            tw.tweet("bob", query + " note " + i).createdAt = i > 5 ? now : now - 3600000;
            all.add(0, query + " note " + i);
        }
        ActivityController<? extends GalvibexClient> screen = SignedIn.launch();
        SignedIn.settle();
        UberChannelFragment column = ListsAndUserColumnsTest.tab(screen.get(), topic.get("title").getAsString(), UberChannelFragment.class);
        column.onPullDownToRefresh(column.getPullToRefreshListView());
        SignedIn.settle();
        column.onPullDownToRefresh(column.getPullToRefreshListView());
        SignedIn.settle();
        screen.pause().stop();
        SignedIn.settle();
        screen.start().resume();
        SignedIn.settle();
        assertEquals(all.subList(0, 20), SignedIn.rows(column));
        column.onPullUpToRefresh(column.getPullToRefreshListView());
        SignedIn.settle();
        assertEquals(all, SignedIn.rows(column));
    }
}
