package com.lantator.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.activity.SendTweet;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.service.BackgroundService;
import com.lantator.service.Poll;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The three home-screen widgets, placed through Robolectric's AppWidgetManager. */
@RunWith(AppTestRunner.class)
@Config(shadows = WidgetsTest.ProviderUpdates.class)
public class WidgetsTest {

    /** The widgets push their views by provider; the framework hands them to every placed widget of it. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void freshProcess() {
        MediumWidget.tweets.clear();
        MediumWidget.page = 0;
        FullScreenWidget.MODE = FullScreenWidget.MODE_TWEETS;
        FullScreenWidget.page = 0;
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Clicks a view of the widget and runs what its PendingIntent started. */
    private static void click(View widget, int id) {
        widget.findViewById(id).performClick();
        Poll.idle();
    }

    private Intent clicked(View widget, int id) {
        click(widget, id);
        return shadowOf(app).getNextStartedActivity();
    }

    /** SmallWidget: enables its own component and opens compose, the timeline and search. */
    @Test
    public void smallWidgetShortcuts() {
        View small = widgets.getViewFor(widgets.createWidget(SmallWidget.class, R.layout.widget_4x1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, SmallWidget.class)));
        assertEquals(SendTweet.class.getName(), clicked(small, R.id.statusmessage).getComponent().getClassName());
        Intent timeline = clicked(small, R.id.robot);
        assertEquals(GalvibexClient.class.getName(), timeline.getComponent().getClassName());
        assertEquals("TAB_TIMELINE", timeline.getStringExtra("TabName"));
        assertEquals("TAB_SEARCH", clicked(small, R.id.search_button).getStringExtra("TabName"));
    }

    /** Removing the last widget of a kind (the system then sends APPWIDGET_DISABLED) leaves its
     *  provider enabled, so it can be placed again. */
    @Test
    public void removedWidgetsCanBePlacedAgain() {
        for (AppWidgetProvider widget : new AppWidgetProvider[] {new SmallWidget(), new MediumWidget(), new FullScreenWidget()}) {
            widget.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
            assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, widget.getClass())));
        }
    }

    /** MediumWidget shows the latest home tweets and the unread counts, FullScreenWidget the cached
     *  tweets; both refresh on the background check's galvibex.broadcast, page with their arrows and
     *  FullScreenWidget switches to mentions and direct messages. */
    @Test
    public void timelineWidgetsRefreshPageAndSwitch() throws Exception {
        Poll.signIn();
        new UberSocialPreferences(app).setSetupComplete();
        int mediumId = widgets.createWidget(MediumWidget.class, R.layout.widget_4x3);
        int fullId = widgets.createWidget(FullScreenWidget.class, R.layout.widget_4x4);
        Poll.idle();
        View medium = widgets.getViewFor(mediumId);
        View full = widgets.getViewFor(fullId);
        assertEquals("Dave Private Another protected tweet", text(medium, R.id.tweet1_text));
        assertEquals("Alice Example Weekend plans: hiking and #photography photos.example/trail", text(medium, R.id.tweet2_text));
        assertEquals("0 mentions", text(medium, R.id.mentions));
        assertEquals("Loading…", text(full, R.id.tweet2_text));

        Poll.run(new Intent(app, BackgroundService.class));
        medium = widgets.getViewFor(mediumId);
        full = widgets.getViewFor(fullId);
        assertEquals("3 mentions", text(medium, R.id.mentions));
        assertEquals("2 messages", text(medium, R.id.directs));
        assertEquals("alice Weekend plans: hiking and #photography photos.example/trail", text(full, R.id.tweet1_text));
        assertEquals("1 Jun from web", text(full, R.id.tweet1_source));
        assertEquals("testuser @alice sure, see you at noon!", text(full, R.id.tweet2_text));

        click(full, R.id.scroll_down);
        assertEquals("Test User @alice sure, see you at noon!", text(medium, R.id.tweet1_text));
        assertEquals("eve @testuser check out offers.example/deal", text(full, R.id.tweet1_text));
        click(full, R.id.mentions);
        assertEquals("alice @testuser lunch tomorrow? Meet at the usual place", text(full, R.id.tweet1_text));
        click(full, R.id.directs);
        assertEquals("dave Thanks for following", text(full, R.id.tweet1_text));
        assertEquals("alice Hi! Are you coming to the meetup?", text(full, R.id.tweet2_text));
        assertEquals("", text(full, R.id.tweet3_text));
    }

    /** Scrolling MediumWidget down past the oldest home tweet keeps its last page on show and stops loading. */
    @Test
    public void mediumWidgetStopsAtTheOldestTweet() throws Exception {
        Poll.signIn();
        new UberSocialPreferences(app).setSetupComplete();
        int mediumId = widgets.createWidget(MediumWidget.class, R.layout.widget_4x3);
        Poll.idle();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 1; i <= 6; i++) { // nine home tweets, two a page: click 4 shows the last, 5 and 6 go past it
            widgets.getViewFor(mediumId).findViewById(R.id.scroll_down).performClick();
            for (int task = 0; task < 100 && !main.isIdle(); task++) { // bounded, where Poll.idle() would spin for ever
                main.runOneTask();
            }
            assertTrue("still loading after click " + i, main.isIdle());
        }
        assertEquals("Alice Example Good morning! Reading example.com/news/android-u… about #android today",
                text(widgets.getViewFor(mediumId), R.id.tweet1_text));
    }
}
