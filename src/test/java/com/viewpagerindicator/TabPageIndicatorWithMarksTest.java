package com.viewpagerindicator;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.helper.UberSocialPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main screen's column tabs: each shows its column's title and unread count (none at 0), the
 * counts follow the background service's update broadcast, a tab pages to its column, and the tab
 * of the column already shown sends the column to its top.
 */
@RunWith(AppTestRunner.class)
public class TabPageIndicatorWithMarksTest {

    private static String tabs(TabPageIndicatorWithMarks indicator, int count) {
        ViewGroup strip = (ViewGroup) indicator.getChildAt(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(((TextView) strip.getChildAt(i)).getText()).append('|');
        }
        return sb.toString();
    }

    /** The counts as the background service leaves them, and its broadcast. */
    private static void counts(Application app, int tweets, int mentions, int direct, int innerCircle) {
        UberSocialPreferences.resetTweetCounters(app);
        UberSocialPreferences.resetMentionCounters(app);
        UberSocialPreferences.resetDirectMessageCount(app);
        UberSocialPreferences.resetInnerCircleCount(app);
        UberSocialPreferences.addTweetsCount(app, tweets);
        UberSocialPreferences.addMentionsCount(app, mentions);
        UberSocialPreferences.addDirectCount(app, direct);
        UberSocialPreferences.addInnerCircleCount(app, innerCircle);
        app.sendBroadcast(new Intent("galvibex.broadcast"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tabsShowUnreadMarksPageAndScrollToTop() throws Exception {
        SignedIn.testUser();
        Application app = RuntimeEnvironment.getApplication();
        GalvibexClient main = SignedIn.mainScreen();
        TabPageIndicatorWithMarks indicator = (TabPageIndicatorWithMarks) main.findViewById(R.id.indicator);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);

        counts(app, 5, 2, 0, 3);
        assertEquals("Timeline 5|Mentions 2|Messages|Videos|Inner Circle 3|", tabs(indicator, 5));
        counts(app, 0, 2, 4, 0);
        assertEquals("Timeline|Mentions 2|Messages 4|Videos|Inner Circle|", tabs(indicator, 5));

        final int[] toTop = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toTop[0]++;
            }
        }, new IntentFilter("timelines.jumptotop"));
        TextView messages = (TextView) ((ViewGroup) indicator.getChildAt(0)).getChildAt(2);
        messages.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0, toTop[0]);
        messages.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(1, toTop[0]);
    }
}
