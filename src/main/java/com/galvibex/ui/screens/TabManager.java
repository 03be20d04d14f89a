/*
 * Keeps the ordered list of main-screen tabs and mirrors it to the ubconfig table. The constructor
 * loads the icon map and the static titles first, because rebuilding tabs reads the icon map. It
 * then restores tabs from the table, and when the table is empty it installs the default set and
 * writes it back. Built-in tabs are recreated from their id by buildTab, so apart from their order
 * only their selection, hidden and theme flags come from stored rows. User and list tabs take
 * caption and name from the row.
 */
package com.galvibex.ui.screens;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.facebook.login.LoginManager;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.AppPreferences;
import com.galvibex.ui.accounts.ThemeStyle;
import com.lantator.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *
 * Tab manager object
 */
public class TabManager implements Iterable<Tab> {

    /**
     * Static and filled only once per process by loadTitles, so every instance shares the strings
     * read from the first context.
     */
    private static Map<String, String> tabTitles;

    private UberSocialApplication app;
    private Context context;

    /**
     * The order here is both display order and storage order, because saveToDatabase writes each
     * tab's index as its position.
     */
    private CopyOnWriteArrayList<Tab> tabs = new CopyOnWriteArrayList<Tab>();
    /**
     * Keyed by the name strings that buildTab and loadFromDatabase look up. A missing key yields
     * null and leaves the tab without a drawable.
     */
    private Map<String, Drawable> tabIcons;

    public TabManager(Context context, UberSocialApplication app) {
        this.app = app;
        // The field keeps the application context, while the icon and title loading below reads
        // resources from the context passed in.
        this.context = context.getApplicationContext();

        //load the icon for each tab
        loadIcons(context);
        loadTitles(context);

        // Must follow loadIcons, because rebuilding built-in, user and list tabs reads tabIcons.
        // loadFromDatabase clears the list first and returns false on an empty table, leaving the
        // list empty.
        boolean dbFound = loadFromDatabase(); // also loads/applies the selection state

        // let's set defaults if we don't have anything in db
        if (!dbFound) {
            // Fills in the twelve default tabs and writes them at once, so the next construction
            // finds rows and skips this branch.
            resetToDefaults();
            saveToDatabase();
        }
    }

    public void resetToDefaults() {
        // Clearing first means a call on a live manager also drops user and list tabs. Nothing is
        // stored until saveToDatabase runs.
        tabs.clear();
        tabs.add(createTab(0)); // timeline
        tabs.add(createTab(4)); // mentions
        tabs.add(createTab(2)); // direct messages
        tabs.add(createTab(19)); // video stream
        tabs.add(createTab(18)); // inner circle
        tabs.add(createTab(6)); // facebook timeline
        tabs.add(createTab(1)); // search
        tabs.add(createTab(9)); // trending topics
        tabs.add(createTab(3)); // nearby search
        tabs.add(createTab(7)); // retweets
        tabs.add(createTab(8)); // favorites
        tabs.add(createTab(11)); // list manager

    }

    private Tab createTab(int type) {return buildTab(type, false);}

    /**
     * Builds a built-in tab from its id. The id doubles as the tab's id, the tab keeps type 0 from
     * SimpleTab, and the caption is replaced by resource text, so the constructor's name survives
     * only as the default name. Ids with no case, such as 5 or 10, give null.
     */
    private Tab buildTab(int type, boolean insert) {
        Tab tab = null;
        // fixme we should do it dynamically somehow, maybe storing Tab info in tab manager?
        switch (type) {
            // !!!!!!!!!!!!!!!!! ids are stored in DB for selected tabs, so once you make it public - don't modify value!!!!!!!!
            case 17:
                tab = new SimpleTab("SELECTED_CHANNEL");
                tab.setIconDrawable(tabIcons.get("TAB_TIMELINE")); // since it's the same drawable why duplicate it
                tab.setCaption("Selected Channel"); // todo localize with resources
                tab.setSelected(true);
                tab.setId(type);
                break;
            case 0:
                tab = new SimpleTab("TAB_TIMELINE");
                tab.setIconDrawable(tabIcons.get("TAB_TIMELINE"));
                // The caption is read from app string resources each time a tab is built.
                // Tab.equals compares captions, so contains and removeTab match on this text.
                tab.setCaption(app.getText(R.string.activity_title_timeline).toString());
                tab.setSelected(true);
                tab.setId(type);
                break;
            case 4:
                tab = new SimpleTab("TAB_MENTIONS");
                tab.setIconDrawable(tabIcons.get("TAB_MENTIONS"));
                tab.setCaption(app.getText(R.string.activity_title_mentions).toString());
                tab.setSelected(true);
                tab.setId(type);
                break;
            case 19:
                tab = new SimpleTab("TAB_VIDEO_STREAM");
                tab.setCaption(app.getText(R.string.menu_video_stream).toString());
                tab.setId(type);
                tab.setIconDrawable(tabIcons.get("TAB_VIDEO_STREAM"));

                break;
            case 18:
                tab = new SimpleTab("TAB_INNER_CIRCLE");
                tab.setIconDrawable(tabIcons.get("TAB_INNER_CIRCLE"));
                tab.setCaption(app.getText(R.string.inner_circle_header).toString());
                tab.setSelected(true);
                tab.setId(type);
                break;
            case 2:
                tab = new SimpleTab("TAB_DIRECT_MESSAGES");
                tab.setIconDrawable(tabIcons.get("TAB_DIRECT_MESSAGES"));
                tab.setCaption(app.getText(R.string.activity_title_dm).toString());
                tab.setId(type);
                break;
            case 8:

                tab = new SimpleTab("TAB_FAVORITES");
                tab.setIconDrawable(tabIcons.get("TAB_FAVORITES"));
                tab.setCaption(app.getText(R.string.activity_title_likes).toString());
                tab.setId(type);
                break;
            case 11:

                tab = new SimpleTab("TAB_LISTMANAGER");
                tab.setIconDrawable(tabIcons.get("TAB_LISTMANAGER"));
                tab.setCaption(app.getText(R.string.menu_manage_lists).toString());
                tab.setId(type);
                // The list manager starts hidden, as does the Facebook timeline. Both stay in the
                // list and are still written by saveToDatabase.
                tab.setHidden(true);
                break;
            case 9:
                tab = new SimpleTab("TAB_TRENDINGTOPICS");
                tab.setIconDrawable(tabIcons.get("TAB_TRENDINGTOPICS"));
                tab.setCaption(app.getText(R.string.menu_trends).toString());
                tab.setId(type);
                break;
            case 7:
                tab = new SimpleTab("TAB_RETWEETS");
                tab.setIconDrawable(tabIcons.get("TAB_RETWEETS"));
                tab.setCaption(app.getText(R.string.menu_retweets).toString());
                tab.setId(type);
                break;
            case 3:
                tab = new SimpleTab("TAB_SEARCH_NEARBY");
                tab.setIconDrawable(tabIcons.get("TAB_SEARCH_NEARBY"));
                tab.setCaption(app.getText(R.string.menu_nearby_tweets).toString());
                tab.setId(type);
                break;
            case 1:
                tab = new SimpleTab("TAB_SEARCH");
                tab.setIconDrawable(tabIcons.get("TAB_SEARCH"));
                tab.setCaption(app.getText(R.string.title_search).toString());
                tab.setId(type);
                break;
            case 6:
                tab = new SimpleTab("TAB_FB_TIMELINE");
                tab.setIconDrawable(tabIcons.get("TAB_FB_TIMELINE"));
                tab.setCaption(app.getText(R.string.facebook_newsfeed).toString());
                tab.setSelected(true);
                tab.setHidden(true);
                tab.setId(type);
                break;
        }
        return tab;
    }

    public int size() {
        return tabs.size();
    }

    /**
     * Uses Tab.equals, so any tab with the same caption, theme flag and type counts, whatever its
     * id.
     */
    public boolean contains(Tab tab) {
        return tabs.contains(tab);
    }


    /**
     * For klass, only null versus non-null matters. The answer is whether any tab with id 19
     * exists. UserTab and ListTab extend SimpleTab, so they pass the instanceof check too.
     */
    public boolean hasVideoStreamTab(Class<? extends Fragment> klass) {
        if (klass != null) {

            for (Tab ts : tabs) {
                if (ts instanceof SimpleTab && ts.getId() == 19) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rejects a tab whose id and type pair is already present, rather than an equals match. For
     * example, with the timeline (id 0, type 0) loaded, another SimpleTab with id 0 returns false,
     * but a ListTab with id 0 and type 2 is appended.
     */
    public boolean addTab(Tab tab) {
        if (indexOf(tab.getId(), tab.getType()) < 0) {
            tabs.add(tab);
            return true;
        }
        return false;
    }

    /**
     * Does no duplicate check. Position must lie between 0 and size(), or the list throws
     * IndexOutOfBoundsException.
     */
    public void insertTab(int position, Tab tab) {
        tabs.add(position, tab);
    }


    /**
     * Returns null for an out-of-range index instead of throwing, so callers must check.
     */
    public Tab getTab(int i) {
        if (i < 0 || i >= tabs.size()) {
            return null;
        }
        return tabs.get(i);
    }

    /**
     * Removes the first tab equal by caption, theme flag and type, which may be a different
     * instance than the one passed. A tab with no match leaves the list unchanged.
     */
    public void removeTab(Tab tab) {
        tabs.remove(tab);
    }


    // fixme & id if for user or list should be checked against params
    private int indexOf(int id, int type) {
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            if (tab.getId() == id && tab.getType() == type) {
                return i;
            }
        }
        return -1;
    }


    @Override
    public Iterator<Tab> iterator() {
        // The iterator walks a snapshot taken at this call. Tabs added or removed later are not
        // seen, and the iterator's remove throws UnsupportedOperationException.
        return tabs.iterator();
    }

    /**
     * Rewrites the whole table. Every row is deleted, then one row per tab is inserted with its
     * list index as position, so the stored order matches the list.
     */
    public void saveToDatabase() {

        SQLiteDatabase db = TwitterApiPlus.getInstance().getDatabase();
        // Null clauses delete every row. With an empty tab list the table ends empty, and the next
        // construction installs the defaults.
        db.delete("ubconfig", null, null);

        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);

            ContentValues values = new ContentValues();
            values.put("tabid", tab.getId());
            values.put("caption", tab.getCaption());
            values.put("type", tab.getType());
            values.put("fixed", tab.isFixed());
            values.put("hidden", tab.isHidden());
            values.put("themeitem", tab.isThemeItem());
            values.put("icon", tab.getIcon());
            values.put("iconUrl", tab.getIconUrl());
            values.put("position", i);

            // Only list tabs store a param, which is their list name. Rows for other tabs leave
            // that column unset.
            if (tab instanceof ListTab) {
                values.put("param", ((ListTab) tab).getListName());
            }
            db.insert("ubconfig", null, values);
        }
    }

    /**
     * Replaces the stored row for one tab without touching the others. Every row with this tabid,
     * of any type, is deleted before the insert, and position is the caller's value rather than
     * the list index.
     */
    public void saveTab(Tab tab, int position) {
        SQLiteDatabase db = TwitterApiPlus.getInstance().getDatabase();

        String where = "tabid=?";
        String[] params = new String[]{String.valueOf(tab.getId())};

        db.delete("ubconfig", where, params);

        ContentValues values = new ContentValues();
        values.put("tabid", tab.getId());
        values.put("caption", tab.getCaption());
        values.put("type", tab.getType());
        values.put("fixed", tab.isFixed());
        values.put("hidden", tab.isHidden());
        values.put("themeitem", tab.isThemeItem());
        values.put("icon", tab.getIcon());
        values.put("iconUrl", tab.getIconUrl());
        values.put("position", position);

        if (tab instanceof ListTab) {
            values.put("param", ((ListTab) tab).getListName());
        }
        db.insertWithOnConflict("ubconfig", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Loads the tabs from the database in their stored order
     *
     * @return true if tabs were loaded from database, false otherwise
     */
    private boolean loadFromDatabase() {
        SQLiteDatabase db = TwitterApiPlus.getInstance().getDatabase();

        // Clearing before the query means an empty table leaves no tabs. The constructor then
        // resets to defaults, but reload() does not.
        tabs.clear();
        Cursor c = db.query("ubconfig", null, null, null, null, null, "position");
        try {
        // The finally block closes the cursor even on this early return.
        if (c.getCount() <= 0) {
            return false;
        }

        // Counts rows in position order from 0, so position is the row's ordinal. saveTab uses it
        // when rewriting the Facebook row.
        int position = -1;

        while (c.moveToNext()) {
            position++;
            // Columns are read by index, so this depends on the table's column order: 1 tabid, 2
            // selected, 3 hidden, 4 param, 5 caption, 6 type, 7 theme, 8 icon, 9 icon URL. Column
            // 0 is not read.
            int tabId = c.getInt(1);
            boolean selected = c.getInt(2) != 0;
            boolean hidden = c.getInt(3) != 0;
            String param = c.getString(4);
            String caption = c.getString(5);
            int type = c.getInt(6);
            boolean theme = c.getInt(7) != 0;
            c.getInt(8); // icon, not used
            String iconUrl = c.getString(9);

            Tab tab = null;

            switch (type) {
                case 0: // simple tab
                    // Built-in tabs are rebuilt from their id, so the stored caption and icon are
                    // not used. An id that buildTab doesn't know gives null, and the row is
                    // dropped.
                    tab = createTab(tabId);
                    if (tab != null) {
                        tab.setSelected(selected);
                        // After an app version change the Facebook tab is rechecked. With a stored
                        // Facebook user id, that session is logged out and the stored id and name
                        // are cleared, while the stored hidden flag is kept. With none, the tab is
                        // forced hidden and its row is rewritten right away.
                        if (tab.getId() == 6 && UberSocialApplication.getInstance().getPreferences().hasVersionChanged()) {
                            if (!UberSocialApplication.getInstance().getPreferences().getFbUserId().equals("")) {
                                LoginManager.getInstance().logOut();
                                AppPreferences appPreferences = app.getPreferences();
                                appPreferences.setFbUserId("");
                                appPreferences.setFbUserName("");
                                tab.setHidden(hidden);
                            } else {
                                tab.setHidden(true);
                                saveTab(tab, position);
                            }
                        } else {
                            tab.setHidden(hidden);
                        }
                        tab.setThemeItem(theme);
                        tabs.add(tab);
                    }
                    break;
                case 1: // user tab
                    // The stored caption serves as both caption and screen name, and the icon is
                    // always the generic user drawable.
                    UserTab userTab = new UserTab();
                    userTab.setId(tabId);
                    userTab.setCaption(caption);

                    userTab.setScreenName(caption);
                    userTab.setSelected(selected);
                    userTab.setHidden(hidden);
                    userTab.setThemeItem(theme);
                    userTab.setIconDrawable(tabIcons.get("TAB_USER"));
                    tabs.add(userTab);
                    break;
                case 2: // list tab
                    ListTab listTab = new ListTab();
                    listTab.setId(tabId);
                    listTab.setCaption(caption);
                    listTab.setSelected(selected);
                    listTab.setHidden(hidden);

                    // For list tabs, param holds the list name written by saveToDatabase.
                    listTab.setListName(param);
                    listTab.setThemeItem(theme);
                    listTab.setIconUrl(iconUrl);
                    listTab.setIconDrawable(tabIcons.get("TAB_LIST"));
                    tabs.add(listTab);
                    break;
                // Rows of type 4 are rebuilt like built-in tabs but skip the Facebook check. Rows
                // of any other type are skipped.
                case 4:
                    tab = createTab(tabId);
                    if (tab != null) {
                        tab.setSelected(selected);
                        tab.setHidden(hidden);
                        tab.setThemeItem(theme);
                        tabs.add(tab);
                    }
                    break;
            }
        }

        } finally {
            c.close();
        }
        return true;
    }


    /**
     * Builds a new map on each call and swaps it in. Tabs built earlier keep the drawables they
     * were given.
     */
    public void loadIcons(Context context) {
        Resources r = context.getResources();
        tabIcons = new HashMap<String, Drawable>();
        tabIcons.put("TAB_TIMELINE", r.getDrawable(R.drawable.ic_menu_timeline));
        tabIcons.put("TAB_FB_TIMELINE", r.getDrawable(R.drawable.ic_menu_facebook));
        tabIcons.put("TAB_MENTIONS", r.getDrawable(R.drawable.ic_menu_mentions));
        tabIcons.put("TAB_DIRECT_MESSAGES", r.getDrawable(R.drawable.ic_menu_directmessage));
        tabIcons.put("TAB_SEARCH_NEARBY", r.getDrawable(R.drawable.ic_menu_nearby));
        tabIcons.put("TAB_SEARCH", r.getDrawable(R.drawable.ic_menu_search));
        tabIcons.put("TAB_TRENDINGTOPICS", r.getDrawable(R.drawable.ic_menu_trends));
        tabIcons.put("TAB_RETWEETS", r.getDrawable(R.drawable.ic_menu_retweets));
        tabIcons.put("TAB_INNER_CIRCLE", r.getDrawable(R.drawable.ic_menu_innercircle));
        tabIcons.put("TAB_FAVORITES", r.getDrawable(R.drawable.ic_menu_like_inactive));
        tabIcons.put("TAB_LISTMANAGER", r.getDrawable(R.drawable.ic_menu_lists));
        tabIcons.put("TAB_VIDEO_STREAM", r.getDrawable(R.drawable.ic_menu_videogallery));
        tabIcons.put("outbox", r.getDrawable(R.drawable.ic_menu_outbox));

        tabIcons.put("TAB_USER", r.getDrawable(R.drawable.ic_menu_usercolumn));
        tabIcons.put("TAB_LIST", r.getDrawable(R.drawable.ic_menu_listcolumn));


        // With a valid theme index, the timeline icon is replaced by a drawable found by name:
        // ic_menu_timeline_ followed by the lowercased theme name. getIdentifier returns 0 when no
        // such drawable exists, getDrawable(0) then throws, and the catch restores the plain icon.
        if (ThemeStyle.isValidIndex(app.getPreferences().getThemeIndex())) {
            try {
                int id = r.getIdentifier("com.galvibex:drawable/ic_menu_timeline_" + app.getCurrentTheme().themeName.toLowerCase(), null, null);
                tabIcons.put("TAB_TIMELINE", r.getDrawable(id));
            } catch (Exception e) {
                tabIcons.put("TAB_TIMELINE", r.getDrawable(R.drawable.ic_menu_timeline)); // fallback in case loading theme icon failed

            }
        }

    }

    private void loadTitles(Context context) {
        // Runs once per process, so later calls, even with another context, keep the first
        // strings.
        if (tabTitles == null) {
            tabTitles = new HashMap<String, String>();

            tabTitles.put("TAB_DIRECT_MESSAGES", context.getString(R.string.activity_title_dm));
            tabTitles.put("TAB_SEARCH_NEARBY", context.getString(R.string.menu_nearby_tweets));
            tabTitles.put("TAB_FAVORITES", context.getString(R.string.menu_likes));
            tabTitles.put("TAB_LISTMANAGER", context.getString(R.string.menu_manage_lists));
            tabTitles.put("TAB_MENTIONS", context.getString(R.string.activity_title_mentions));
            tabTitles.put("TAB_RETWEETS", context.getString(R.string.menu_retweets));
            tabTitles.put("TAB_TRENDINGTOPICS", context.getString(R.string.menu_trends));
        }
    }

    /**
     * Only the map is rebuilt. Tabs already in the list keep their old drawables until reload
     * rebuilds them.
     */
    public void reloadIcons(Context applicationContext) {
        loadIcons(applicationContext);
    }

    /**
     * Rereads tabs from the table. The result is ignored, so an empty table leaves the manager
     * with no tabs rather than the defaults.
     */
    public void reload() {
        loadFromDatabase();
    }
}
