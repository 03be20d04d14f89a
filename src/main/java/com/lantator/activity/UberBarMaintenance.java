/*
 * Lets the user reorder the items of the app's slide-menu bar by dragging rows in a list. The
 * settings object comes from the application and is shared with the list adapter. Each drop
 * changes the settings in place and then refreshes the list. A menu option resets the settings to
 * their defaults and saves them at once. On stop, the settings are saved and a "configchanged"
 * broadcast is sent so that listeners can reload them.
 */
package com.lantator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.BaseAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.helper.ThemeHelper;
import com.lantator.helper.UCLogger;
import com.lantator.net.api.FlurryLogging;
import com.lantator.ui.adapter.CustomizationAdapter;
import com.lantator.ui.uberbar.SlideMenuSettings;
import com.lantator.ui.uberbar.UberBarItem;
import com.lantator.ui.widgets.DragableList;

public class UberBarMaintenance extends SherlockListActivity {

    private static final String TAG = "UberBarConfiguration";

    private SlideMenuSettings uberbarSettings;

    private static final int M_RESET_UBERBAR = 2;

    private static final int FIXED_ITEMS_COUNT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_uberbar_customization);

        ThemeHelper.ActionBarStyling((UberSocialApplication) getApplication(), this, R.string.title_uberbarmaintenance, getSupportActionBar(), true);

        uberbarSettings = ((UberSocialApplication) getApplication()).getUberbarSettings();

        setListAdapter(new CustomizationAdapter(this, uberbarSettings));

        DragableList list = (DragableList) getListView();
        
        // With zero fixed items, every row can be dragged.
        list.setFixedItemsCount(0);
        
        list.setDropListener(new DragableList.DropListener() {
            @Override
            public void drop(int from, int to) {
                UCLogger.d(TAG, "drop from " + from + " to " + to);

                // The item is fetched before it is removed, because removing it shifts the indices
                // after it. The to index is then applied to the list without that item.
                UberBarItem oldItem = uberbarSettings.getItem(from);
                uberbarSettings.removeItem(oldItem);
                uberbarSettings.addItemAtPosition(to, oldItem);

                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            }
        });

        list.setRemoveListener(new DragableList.RemoveListener() {
            @Override
            public void remove(int which) {
                UCLogger.d(TAG, "remove " + which);
            }
        });

        list.setDragListener(new DragableList.DragListener() {
            @Override
            public void drag(int from, int to) {
                UCLogger.d(TAG, "drag from " + from + " to " + to);
            }
        });
        
        this.setTitle(R.string.customize_twidroyd_bar);
        
        FlurryLogging.trackEvent("menu", "customization");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The settings are saved on every stop, even when nothing changed. The broadcast is sent
        // after the save, so receivers that read the stored configuration see the new order.
        uberbarSettings.save();

        Intent msgIntent = new Intent("ubersocial.broadcast.uberbar.configchanged");
        sendBroadcast(msgIntent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, M_RESET_UBERBAR, 1, R.string.uberbarmaintainance_reset_to_defaults).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        // An item id of 0 closes the screen as well as the home button does.
        if (item.getItemId() == android.R.id.home || item.getItemId() == 0) {
            finish();
        } else {

            switch (item.getItemId()) {

            case M_RESET_UBERBAR:
                uberbarSettings.initWithDefaultConfig();
                uberbarSettings.save();
                // A new adapter is set instead of notifying the old one, so the list is rebuilt
                // from the default configuration.
                setListAdapter(new CustomizationAdapter(this, uberbarSettings));
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }
}
