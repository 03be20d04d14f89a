/*
 * Holds the ordered list of slide-menu entries and persists it in the ubconfig table, rebuilding
 * built-in entries from their numeric ids. The constructor builds the icon map first, because
 * createIntentItem reads it. Then load() fills the list from the table, ordered by position, and
 * when the table is empty the constructor falls back to the default set and saves it. Callers
 * change the list through the add, remove, update and swap methods, and those changes reach the
 * table only when save() rewrites every row. purgeThemeItems deletes the theme rows and reloads
 * what is left.
 */
package com.lantator.ui.uberbar;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.uberbarfragments.DirectMessageFragment;
import com.lantator.fragments.uberbarfragments.FacebookNewsfeedFragment;
import com.lantator.fragments.uberbarfragments.FavoriteFragment;
import com.lantator.fragments.uberbarfragments.HomeTimelineFragment;
import com.lantator.fragments.uberbarfragments.InnerCircleTimelineFragment;
import com.lantator.fragments.uberbarfragments.ListsFragment;
import com.lantator.fragments.uberbarfragments.MentionsFragment;
import com.lantator.fragments.uberbarfragments.NearbyFragment;
import com.lantator.fragments.uberbarfragments.RetweetsFragment;
import com.lantator.fragments.uberbarfragments.SearchFragment;
import com.lantator.fragments.uberbarfragments.TrendingTopicsFragment;
import com.lantator.fragments.uberbarfragments.VideoStreamFragment;
import com.lantator.ui.themes.UberSocialTheme;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SlideMenuSettings implements Iterable<UberBarItem>{

	private static final String TAG = "SlideMenuSettings";
    private static final boolean DEBUG = false;

	/**
	 * Numeric ids stored in the tabid column and mapped back to built-in entries by
	 * createIntentItem on load; changing a value makes saved rows resolve to a different entry or
	 * to none. Values 13, 12 and 15 have no case there.
	 */
	public static final int ITEM_TIMELINE = 0;
	public static final int ITEM_SEARCH = 1;
	public static final int ITEM_DIRECT_MESSAGES = 2;
	public static final int ITEM_SEARCH_NEARBY = 3;
	public static final int ITEM_MENTIONS = 4;
	public static final int ITEM_FB_TIMELINE = 6;
	public static final int ITEM_RETWEETS = 7;
	public static final int ITEM_FAVORITES = 8;
	public static final int ITEM_TRENDINGTOPICS = 9;
	public static final int ITEM_DEALBOX = 13;
	public static final int ITEM_LISTMANAGER = 11;
	public static final int ITEM_PUBLICTIMELINE = 12;
	public static final int ITEM_OUTBOX = 15;
	public static final int ITEM_INNER_CIRCLE = 18;
	public static final int ITEM_SELECTED_CHANNEL = 17;
	public static final int ITEM_VIDEO_STREAM = 19;
	
	/**
	 * Keys into the icon map and the names handed to each FragmentMenuItem alongside its fragment;
	 * TAB_SELECTED_CHANNEL has no icon entry of its own and borrows the timeline icon.
	 */
	public static final String TAB_TIMELINE = "TAB_TIMELINE";
	public static final String TAB_SEARCH = "TAB_SEARCH";
	public static final String TAB_DIRECT_MESSAGES = "TAB_DIRECT_MESSAGES";
	public static final String TAB_SEARCH_NEARBY = "TAB_SEARCH_NEARBY";
	public static final String TAB_MENTIONS = "TAB_MENTIONS";
	public static final String TAB_FB_TIMELINE = "TAB_FB_TIMELINE";
	public static final String TAB_RETWEETS = "TAB_RETWEETS";
	public static final String TAB_INNER_CIRCLE = "TAB_INNER_CIRCLE";
	public static final String TAB_FAVORITES = "TAB_FAVORITES";
	public static final String TAB_TRENDINGTOPICS = "TAB_TRENDINGTOPICS";
	public static final String TAB_LISTMANAGER = "TAB_LISTMANAGER";
	public static final String TAB_PUBLICTIMELINE = "TAB_PUBLICTIMELINE";
	public static final String TAB_OUTBOX = "outbox";
	public static final String TAB_SELECTED_CHANNEL  = "SELECTED_CHANNEL";
    public static final String TAB_VIDEO_STREAM = "TAB_VIDEO_STREAM";
	

	/**
	 * Copy-on-write list, so iterators from iterator() walk a snapshot and never throw when the
	 * list changes during iteration; each mutation copies the whole array.
	 */
	private CopyOnWriteArrayList<UberBarItem> items = new CopyOnWriteArrayList<>();

	/**
	 * Read by createIntentItem, so it must be filled before any item is built.
	 */
	private Map<String,Drawable> uberbarIcons;
	/**
	 * Static and filled only by the first instance, so the titles stay in the language of that
	 * first context for the life of the process.
	 */
	private static Map<String,String> tabNames;
	
	private UberSocialApplication application;
	private Context ctx;
	
	/**
	 * Order matters: application must be set before initUberbarIcons reads its preferences and
	 * theme, and the icons must exist before load() calls createIntentItem. Saving the defaults
	 * right away means the next load finds rows instead of rebuilding them.
	 */
	public SlideMenuSettings(final Context ctx, UberSocialApplication application) {
		this.application = application;
		this.ctx = ctx.getApplicationContext();
		initUberbarIcons(ctx);
		initTabTitles(ctx);
		if (!load()) {
			initWithDefaultConfig();
			save();
		}
	}
	
	/**
	 * Replaces the list with twelve built-in entries; list order becomes menu order and, through
	 * save(), the stored position column, so the timeline lands at position 0 and the list manager
	 * at 11.
	 */
	public void initWithDefaultConfig() {
		items.clear();
		
		items.add(createIntentItem(ITEM_TIMELINE));
		items.add(createIntentItem(ITEM_MENTIONS));
		items.add(createIntentItem(ITEM_DIRECT_MESSAGES));

        items.add(createIntentItem(ITEM_VIDEO_STREAM));
        items.add(createIntentItem(ITEM_INNER_CIRCLE));
		items.add(createIntentItem(ITEM_FB_TIMELINE));
		items.add(createIntentItem(ITEM_SEARCH));
		items.add(createIntentItem(ITEM_TRENDINGTOPICS));
		items.add(createIntentItem(ITEM_SEARCH_NEARBY));
        items.add(createIntentItem(ITEM_RETWEETS));

		items.add(createIntentItem(ITEM_FAVORITES));
        items.add(createIntentItem(ITEM_LISTMANAGER));
	}	
	
	/**
	 * Builds a fresh built-in entry for a numeric id, each time with a new fragment instance, its
	 * icon from the icon map and its title from string resources. Timeline, inner circle,
	 * mentions, Facebook and selected channel are marked fixed and the list manager hidden; load()
	 * then overwrites these flags with the stored ones.
	 */
	private UberBarItem createIntentItem(final int tabid) {
		UberBarItem itm = null;
		switch (tabid) {
		case ITEM_TIMELINE: {
			itm = new FragmentMenuItem(new HomeTimelineFragment(application.getCachedApi().getAccount()),
					TAB_TIMELINE);
			itm.setIcon(uberbarIcons.get(TAB_TIMELINE));
			itm.setTitle(application.getText(R.string.activity_title_timeline).toString());
			itm.setFixed(true);
			break;
		}
        case ITEM_VIDEO_STREAM: {
            itm = new FragmentMenuItem(new VideoStreamFragment(),
                    TAB_VIDEO_STREAM);
            itm.setTitle(application.getText(R.string.menu_video_stream).toString());
            itm.setIcon(uberbarIcons.get(TAB_VIDEO_STREAM));
            break;
        }
        case ITEM_INNER_CIRCLE: {
            itm = new FragmentMenuItem(new InnerCircleTimelineFragment(),
                    TAB_INNER_CIRCLE);
            itm.setIcon(uberbarIcons.get(TAB_INNER_CIRCLE));
            itm.setTitle(application.getText(R.string.inner_circle_header).toString());
            itm.setFixed(true);
            break;
        }
		case ITEM_DIRECT_MESSAGES: {
			itm = new FragmentMenuItem(new DirectMessageFragment(),
					TAB_DIRECT_MESSAGES);
			itm.setIcon(uberbarIcons.get(TAB_DIRECT_MESSAGES));
			itm.setTitle(application.getText(R.string.activity_title_dm).toString());
			break;
		}
		case ITEM_MENTIONS: {
			itm = new FragmentMenuItem(new MentionsFragment(application.getCachedApi().getAccount()),
					TAB_MENTIONS);
			itm.setIcon(uberbarIcons.get(TAB_MENTIONS));
			itm.setTitle(application.getText(R.string.activity_title_mentions).toString());
			itm.setFixed(true);
			break;
		}
		case ITEM_SEARCH: {
			itm = new FragmentMenuItem(new SearchFragment(application.getCachedApi().getAccount()),
					TAB_SEARCH);
			itm.setIcon(uberbarIcons.get(TAB_SEARCH));
			itm.setTitle(application.getText(R.string.title_search).toString());
			break;
		}
		case ITEM_SEARCH_NEARBY: {
			itm = new FragmentMenuItem(new NearbyFragment(application.getCachedApi().getAccount()),
					TAB_SEARCH_NEARBY);
			itm.setIcon(uberbarIcons.get(TAB_SEARCH_NEARBY));
			itm.setTitle(application.getText(R.string.menu_nearby_tweets).toString());
			break;
		}
		case ITEM_FB_TIMELINE: {
			itm = new FragmentMenuItem(new FacebookNewsfeedFragment(),
					TAB_FB_TIMELINE);
			itm.setIcon(uberbarIcons.get(TAB_FB_TIMELINE));
			itm.setTitle(application.getText(R.string.facebook_newsfeed).toString());
			itm.setFixed(true);
			break;
		}
		case ITEM_TRENDINGTOPICS: {
			itm = new FragmentMenuItem(new TrendingTopicsFragment(application.getCachedApi().getAccount()),
					TAB_TRENDINGTOPICS);
			itm.setIcon(uberbarIcons.get(TAB_TRENDINGTOPICS));
			itm.setTitle(application.getText(R.string.menu_trends).toString());
			break;
		}
		case ITEM_RETWEETS: {
			itm = new FragmentMenuItem(new RetweetsFragment(application.getCachedApi().getAccount()),
					TAB_RETWEETS);
			itm.setIcon(uberbarIcons.get(TAB_RETWEETS));
			itm.setTitle(application.getText(R.string.menu_retweets).toString());
			break;
		}
		case ITEM_FAVORITES: {
			itm = new FragmentMenuItem(new FavoriteFragment(application.getCachedApi().getAccount()),
					TAB_FAVORITES);
			itm.setIcon(uberbarIcons.get(TAB_FAVORITES));
			itm.setTitle(application.getText(R.string.activity_title_favorites).toString());
			break;
		}
		case ITEM_LISTMANAGER : {
			itm = new FragmentMenuItem(new ListsFragment(application.getCachedApi().getAccount()),
					TAB_LISTMANAGER);
			itm.setIcon(uberbarIcons.get(TAB_LISTMANAGER));
			itm.setTitle(application.getText(R.string.menu_manage_lists).toString());
			itm.setHidden(true);
			break;
		}
		case ITEM_SELECTED_CHANNEL : {
			itm = new FragmentMenuItem(new HomeTimelineFragment(application.getCachedApi().getAccount()),
					TAB_SELECTED_CHANNEL);
			itm.setIcon(uberbarIcons.get(TAB_TIMELINE)); //TAB_TIMELINE == default icon
			itm.setTitle("Selected Channel");
			itm.setFixed(true);
			break;
		} 
		}
		// unknown tab ids yield null
		if (itm != null) {
			// The id is set last so every built entry carries the value it was looked up by, which
			// getItemPosition and save() rely on.
			itm.setId(tabid);
		}
		return itm;
	}

	public int getItemCount() {
		return items.size();
	}

	public boolean contains(final UberBarItem item) {
		return items.contains(item);
	}

    /**
     * Returns true only for a non-hidden FragmentMenuItem whose fragment class isAssignableFrom
     * clazz; a null clazz, or a list whose only matches are hidden, gives false.
     */
    public boolean hasFragment(Class<? extends Fragment> clazz){
        if (clazz == null) return false;

        Iterator<UberBarItem> iter = items.iterator();
        while (iter.hasNext()) {
            final UberBarItem item = iter.next();
            if(item instanceof  FragmentMenuItem && ((FragmentMenuItem) item).getFragment().getClass().isAssignableFrom(clazz) && !item.isHidden() ){
                //we found a fragment that is assignable from clazz (this includes subclasses). item isn't marked as hidden;
                return true;
            }
        }
        return false;
    }

	/**
	 * Duplicates are judged by id and type, not by equals: adding a second item with id 4 and
	 * TYPE_NORMALTAB returns false and leaves the list unchanged, even if its title differs.
	 */
	public boolean addItem(final UberBarItem item) {
		final int i = getItemPosition(item.getId(), item.getType());
		if (i < 0) {
			items.add(item);
			return true;
		} else {
			// already added
			return false;
		}
	}
	
	/**
	 * No duplicate check; i must be between 0 and getItemCount() inclusive, or the list throws
	 * IndexOutOfBoundsException.
	 */
	public void addItemAtPosition(final int i, final UberBarItem item) {
		items.add(i, item);
	}

	/**
	 * Out-of-range positions, negatives included, give null instead of throwing.
	 */
	public UberBarItem getItem(final int pos) {
		return pos >= 0 && pos < items.size() ? items.get(pos)
				: null;
	}

	/**
	 * Matches by equals, that is by title, theme flag and type, and removes the first match; id
	 * plays no part.
	 */
	public void removeItem(final UberBarItem item) {
		items.remove(item);
	}

	/**
	 * Linear scan for the first entry whose id and type are both equal; -1 when none, which
	 * addItem and removeItem(int, int) treat as absent.
	 */
	private int getItemPosition(final int id, int type) {
		int i;
		for (i = 0; i < items.size(); i++) {
			final UberBarItem item = items.get(i);
			if (item.getId() == id && item.getType() == type) {
				return i; 
			}
		}
		return -1;
	}
	
	
	
	public boolean removeItem(final int id, int type) {
		final int i = getItemPosition(id, type);
		if (i >= 0) { //was found
			items.remove(i);
			return true;
		} else { 
			//was not found
			return false;
		}
	}

	/**
	 * Finds the slot by equals (title, theme flag and type) and puts the given instance there, so
	 * its id, icon and flags replace the old entry's at the same position; with no match the list
	 * is unchanged.
	 */
	public void updateItem(final UberBarItem item) {
		if (items.contains(item)) {
			final int index = items.indexOf(item);
			items.remove(index);
			items.add(index, item);
		}
	}

	@Override
	public Iterator<UberBarItem> iterator() {
		return items.iterator();
	}

	/**
	 * Changes the order in memory only; the new order is stored once save() writes the positions.
	 * If either position is out of range, get throws before anything is set.
	 */
	public void swap(final int pos1, final int pos2) {
		final UberBarItem itm1 = items.get(pos1);
		final UberBarItem itm2 = items.get(pos2);
		items.set(pos1, itm2);
		items.set(pos2, itm1);
	}

	/**
	 * Rewrites the table from scratch: every row is deleted, then each item is inserted with
	 * position equal to its list index, so load(), which orders by position, gets back the same
	 * order. Only ListMenuItem rows get a param value.
	 */
	public void save() {
		final SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
		db.delete("ubconfig", null, null);

		for (int pos=0;pos<items.size();pos++) {
            UberBarItem itm = items.get(pos);
            final ContentValues vals = new ContentValues();
            vals.put("tabid", itm.getId());
            vals.put("caption", itm.getTitle());
            vals.put("type", itm.getType());
            // Booleans are bound as 1 or 0, which load() reads back with getInt != 0 and
            // purgeThemeItems matches with themeitem = 1.
            vals.put("fixed", itm.isFixed());
            vals.put("hidden", itm.isHidden());
            vals.put("themeitem", itm.isThemeItem());
            vals.put("icon", itm.getIconResourceId());
            vals.put("iconUrl", itm.getIconUrl());
            vals.put("position", pos);
            if (itm instanceof ListMenuItem) {
                vals.put("param", ((ListMenuItem)itm).getUri());
            }
            db.insert("ubconfig", null, vals);
		}
	}

	/**
	 * Clears the list, deletes only the theme rows and reloads the rest in stored order. If no
	 * rows remain, load() returns false and the list stays empty, because no defaults are restored
	 * here; a failing delete is ignored and the reload still runs.
	 */
	public void purgeThemeItems() {
		final SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
        items.clear();

		try {
			db.delete("ubconfig", "themeitem = 1", null);
		}  catch (final Exception e) {}
		load();
	}
	
	/**
	 * Fills the list from the table and returns false only when the table has no rows, which
	 * leaves the list empty. Rows that yield no item still count, so true can come with an empty
	 * list.
	 */
	private boolean load() {
		final SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
		Cursor cursor;

        items.clear();

		// Columns are read by index from a full-row query, so the table's column order must be
		// tabid at 1 through themeitem at 7; icon and iconUrl are read by name; column 0 is not read.
		cursor = db.query("ubconfig", null, null, null, null, null, "position");
		try {
		if (cursor.getCount()<=0) {
			return false;
		}
		while (cursor.moveToNext()) {
			final int tabid = cursor.getInt(1);
			final boolean fixed = cursor.getInt(2)!= 0;
			final boolean hidden = cursor.getInt(3)!=0;
			final String param = cursor.getString(4);
			final String caption = cursor.getString(5);
			final int type = cursor.getInt(6);
			final boolean isThemeItem = cursor.getInt(7)!=0;
			final int icon = cursor.getInt(cursor.getColumnIndex("icon"));
			final String iconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
			// Normal and broadcast rows are rebuilt from tabid by createIntentItem, so their
			// stored caption is not used and only the three flags are restored. User, list and
			// channel rows are built from caption and param. A type with no case here, such as
			// TYPE_URI, is skipped.
			switch (type){
			case UberBarItem.TYPE_NORMALTAB: {
				UberBarItem itm = createIntentItem(tabid);
				if(itm != null){
					itm.setFixed(fixed);
					itm.setHidden(hidden);
					itm.setThemeItem(isThemeItem);
					items.add(itm);
				}
				break;
			}
			// The caption serves as both title and screen name, since save() stores only the
			// title.
			case UberBarItem.TYPE_USER: {
				UserMenuItem itm = new UserMenuItem();
				itm.setId(tabid);
				itm.setTitle(caption);
				itm.setName(caption);
				itm.setFixed(fixed);
				itm.setHidden(hidden);
				itm.setThemeItem(isThemeItem);
				items.add(itm);
				break;
			}
			case UberBarItem.TYPE_LIST: {
				ListMenuItem itm = new ListMenuItem();
				itm.setId(tabid);
				itm.setTitle(caption);
				itm.setFixed(fixed);
				itm.setHidden(hidden);
				itm.setUri(param);
				itm.setThemeItem(isThemeItem);
				itm.setIconUrl(iconUrl);
				items.add(itm);
				break;
			}
			case UberBarItem.TYPE_BROADCAST: {
				UberBarItem itm = createIntentItem(tabid);
				if(itm != null){
					itm.setFixed(fixed);
					itm.setHidden(hidden);
					itm.setThemeItem(isThemeItem);
					items.add(itm);
				}
				break;
			}
			case UberBarItem.TYPE_CHANNEL: {
				ChannelMenuItem itm = new ChannelMenuItem();
				itm.setId(tabid);
				itm.setIconUrl(iconUrl);
				itm.setFixed(fixed);
				itm.setHidden(hidden);
				itm.setTitle(caption);
				itm.setUri(param);
				itm.setThemeItem(isThemeItem);
				items.add(itm);
			}
			}

		}
		} finally {
			cursor.close();
		}
		return true;
	}

	/**
	 * Creates a new map on every call rather than updating the old one, so createIntentItem sees
	 * only the icons from the latest call.
	 */
	public void initUberbarIcons(final Context ctx) {
		final Resources res = ctx.getResources();
		uberbarIcons = new HashMap<String, Drawable>();
		uberbarIcons.put(TAB_TIMELINE,res.getDrawable(R.drawable.ic_menu_timeline));
		uberbarIcons.put(TAB_FB_TIMELINE, res.getDrawable(R.drawable.ic_menu_facebook));
		uberbarIcons.put(TAB_MENTIONS, res.getDrawable(R.drawable.ic_menu_mentions));
		uberbarIcons.put(TAB_DIRECT_MESSAGES, res.getDrawable(R.drawable.ic_menu_directmessages));
		uberbarIcons.put(TAB_SEARCH_NEARBY, res.getDrawable(R.drawable.ic_menu_nearby));
		uberbarIcons.put(TAB_SEARCH, res.getDrawable(R.drawable.ic_menu_search));
		uberbarIcons.put(TAB_TRENDINGTOPICS,res.getDrawable(R.drawable.ic_menu_trends));
		uberbarIcons.put(TAB_RETWEETS,res.getDrawable(R.drawable.ic_menu_retweets));
		uberbarIcons.put(TAB_INNER_CIRCLE, res.getDrawable(R.drawable.ic_menu_innercircle));
		uberbarIcons.put(TAB_FAVORITES,res.getDrawable(R.drawable.ic_menu_favorites));
		uberbarIcons.put(TAB_LISTMANAGER, res.getDrawable(R.drawable.ic_menu_lists));
        uberbarIcons.put(TAB_VIDEO_STREAM, res.getDrawable(R.drawable.ic_menu_videogallery));
		uberbarIcons.put(SlideMenuSettings.TAB_OUTBOX, res.getDrawable(R.drawable.bar_white_outbox));

		// A built-in theme swaps the home icon for a themed one, e.g. moduleName "Dark" gives
		// "com.lantator:drawable/ic_menu_timeline_dark". A missing resource yields id 0,
		// getDrawable() then throws, and the plain icon is put back.
		if (UberSocialTheme.isBuiltinTheme(application.getPrefs().getSelectedTheme())) {
			// override tab home icon
			try { 
				final String iconName = "com.lantator:drawable/ic_menu_timeline_" + application.getUberSocialTheme().moduleName.toLowerCase();
				final int iconTimelineId = res.getIdentifier(iconName, null, null);
				uberbarIcons.put(TAB_TIMELINE, res.getDrawable(iconTimelineId));
			} catch (final Exception e) {
				uberbarIcons.put(TAB_TIMELINE, res.getDrawable(R.drawable.ic_menu_timeline));
			}
		}
	}
	
	private void initTabTitles(final Context ctx) {
		if (tabNames == null) {
			tabNames = new HashMap<String, String>();
			tabNames.put(TAB_DIRECT_MESSAGES,ctx.getString(R.string.activity_title_dm));
			tabNames.put(TAB_SEARCH_NEARBY, ctx.getString(R.string.menu_nearby_tweets));
			tabNames.put(TAB_FAVORITES,ctx.getString(R.string.menu_favorites));
			tabNames.put(TAB_LISTMANAGER,ctx.getString(R.string.menu_manage_lists));
			tabNames.put(TAB_MENTIONS,ctx.getString(R.string.activity_title_mentions));
			tabNames.put(TAB_RETWEETS,ctx.getString(R.string.menu_retweets));
			tabNames.put(TAB_TRENDINGTOPICS,ctx.getString(R.string.menu_trends));
		}
	}
		
	
	/**
	 * Only the map is rebuilt; entries already in the list keep their old drawables until they are
	 * recreated, for example by load() or initWithDefaultConfig().
	 */
	public void reloadUberBarIcons(Context ctx) {
		initUberbarIcons(ctx);
	}

}
