package com.lantator.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.lantator.AppTestRunner;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.uberbarfragments.UserTimelineFragment;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.ui.uberbar.SlideMenuSettings;
import com.lantator.ui.uberbar.UserMenuItem;
import com.lantator.ui.widgets.DragableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The column editor's own rules: a row dragged by its handle lands where it is dropped, a user
 * column's remove button removes it, built-in columns have none, and the editor saves that order
 * to the table ubconfig when it stops.
 */
@RunWith(AppTestRunner.class)
public class UberBarMaintenanceTest {

    /** Drags row from by its handle to the middle of row to and releases it there. */
    private static void drag(DragableList list, int from, int to) {
        View handle = list.getChildAt(from - list.getFirstVisiblePosition()).findViewById(R.id.drag_handle);
        Rect r = new Rect();
        handle.getDrawingRect(r);
        list.offsetDescendantRectToMyCoords(handle, r);
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        float y = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, r.centerX(), (r.centerY() + y) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, r.centerX(), y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, r.centerX(), y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dragReordersAndRemoveDeletesColumnsAsSaved() throws Exception {
        TwitterAccount account = SignedIn.testUser();
        SlideMenuSettings settings = UberSocialApplication.getApp(RuntimeEnvironment.getApplication()).getUberbarSettings();
        // a user column, as GalvibexClient adds one on "ubersocial.broadcast.uberbar.adduser"
        UserMenuItem user = new UserMenuItem(new UserTimelineFragment(account, "alice"), "alice");
        user.setTitle("alice");
        user.setName("alice");
        user.setId("alice".hashCode());
        settings.addItem(user);
        settings.save();

        ActivityController<UberBarMaintenance> c = Robolectric.buildActivity(UberBarMaintenance.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        DragableList list = (DragableList) c.get().getListView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(13, adapter.getCount());

        drag(list, 3, 5); // Videos dropped on Facebook's row, downwards
        drag(list, 4, 2); // Facebook dropped on Messages' row, upwards

        // a built-in column (Timeline) has no remove button; the user column has one, and it removes it
        assertEquals(View.GONE, adapter.getView(0, null, list).findViewById(R.id.delete).getVisibility());
        View remove = adapter.getView(12, null, list).findViewById(R.id.delete);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        assertEquals(12, list.getAdapter().getCount());

        c.pause().stop();
        List<Integer> tabs = new ArrayList<Integer>();
        Cursor cursor = TwitterApiPlus.getInstance().getDB().query("ubconfig", new String[] {"tabid"}, null, null, null,
                null, "position");
        while (cursor.moveToNext()) {
            tabs.add(cursor.getInt(0));
        }
        cursor.close();
        assertEquals(Arrays.asList(SlideMenuSettings.ITEM_TIMELINE, SlideMenuSettings.ITEM_MENTIONS,
                SlideMenuSettings.ITEM_FB_TIMELINE, SlideMenuSettings.ITEM_DIRECT_MESSAGES, SlideMenuSettings.ITEM_INNER_CIRCLE,
                SlideMenuSettings.ITEM_VIDEO_STREAM, SlideMenuSettings.ITEM_SEARCH, SlideMenuSettings.ITEM_TRENDINGTOPICS,
                SlideMenuSettings.ITEM_SEARCH_NEARBY, SlideMenuSettings.ITEM_RETWEETS, SlideMenuSettings.ITEM_FAVORITES,
                SlideMenuSettings.ITEM_LISTMANAGER), tabs);
    }
}
