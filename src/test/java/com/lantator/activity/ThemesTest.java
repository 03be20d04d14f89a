package com.lantator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.whatshotfragments.ChannelsFragment;
import com.lantator.fragments.whatshotfragments.ThemeSelectorFragment;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.ui.themes.ApkTheme;
import com.lantator.ui.themes.UberSocialThemeFactory;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

import standin.VendorService;

/**
 * Themes. A theme package ("com.ubersocial.theme.<name>") can be installed in Robolectric's package
 * manager, but its resources can't be built from an APK here: the test gives the package Resources that answer
 * the names the app reads (every colour, flag, number and array of the theme, a bitmap for each drawable, and
 * xml/theme_config from text), as an APK built with them would.
 */
@RunWith(AppTestRunner.class)
public class ThemesTest {
    static final String AURORA = "aurora";
    static final String CONFIG = "<config><theme name=\"Aurora\"/><uberbar>"
            + "<UberbarItem type=\"channel\" name=\"Tech channel\" description=\"Tech news\" value=\"1\"/>"
            + "<UberbarItem type=\"url\" name=\"Aurora site\" description=\"News of the theme\" value=\"http://support.example/aurora\"/>"
            + "<UberbarItem type=\"list\" name=\"Tech list\" description=\"Alice's list\" value=\"alice/tech\"/>"
            + "</uberbar></config>";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs the theme package "com.ubersocial.theme.aurora", labelled "Aurora", with its resources (see above). */
    static void installTheme() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo p = new PackageInfo();
        p.packageName = ApkTheme.THEMES_BASE_PACKAGE + "." + AURORA;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        p.applicationInfo.nonLocalizedLabel = "Aurora";
        shadowOf(app.getPackageManager()).installPackage(p);
        List<String> names = new ArrayList<>();
        Resources own = app.getResources();
        ShadowPackageManager.resources.put(p.packageName, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                if (!name.startsWith(p.packageName + ":")) {
                    return 0;
                }
                if (!names.contains(name)) {
                    names.add(name);
                }
                return 0x7f7f0000 + names.indexOf(name);
            }

            private String name(int id) {
                if (id - 0x7f7f0000 < 0 || id - 0x7f7f0000 >= names.size()) {
                    throw new NotFoundException("#" + Integer.toHexString(id));
                }
                return names.get(id - 0x7f7f0000);
            }

            @Override
            public int getColor(int id, Theme theme) {
                return 0xff000000 | name(id).hashCode();
            }

            @Override
            public boolean getBoolean(int id) {
                return name(id) != null;
            }

            @Override
            public int getInteger(int id) {
                return name(id).length();
            }

            @Override
            public int[] getIntArray(int id) {
                return new int[] {getColor(id, null), 0xff, 0xff000000, 0x80};
            }

            @Override
            public Drawable getDrawable(int id, Theme theme) {
                name(id);
                return new BitmapDrawable(this, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            }

            @Override
            public XmlResourceParser getXml(int id) {
                if (!name(id).endsWith(":xml/theme_config")) {
                    throw new NotFoundException(name(id));
                }
                try {
                    XmlPullParser x = Xml.newPullParser();
                    x.setInput(new StringReader(CONFIG));
                    // attributes hold no resource references here: getAttributeResourceValue gives its default;
                    // close has nothing to release
                    return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                            new Class<?>[] {XmlResourceParser.class},
                            (proxy, m, a) -> m.getName().equals("getAttributeResourceValue") ? a[a.length - 1]
                                    : m.getName().equals("close") ? null : m.invoke(x, a));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** The titles of the main screen's action-bar items. */
    static List<String> actionBar(Activity main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    private static List<String> rows(ViewGroup holder) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < holder.getChildCount(); i++) {
            TextView name = (TextView) holder.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    @Test
    public void whatsHotShowsThePremiumThemesItemsAndAddsItsChannel() throws Exception {
        SignedIn.testUser();
        installTheme();
        UberSocialApplication.getApp(app).getPrefs().setSelectedTheme(AURORA);
        GalvibexClient main = SignedIn.mainScreen();
        String whatsHot = main.getString(R.string.title_discovery);
        assertEquals(whatsHot, actionBar(main).get(0));
        shadowOf(main).clickMenuItem(R.string.title_discovery);
        Intent discovery = shadowOf(main).getNextStartedActivity();
        DiscoveryActivity d = Robolectric.buildActivity(DiscoveryActivity.class, discovery).setup().get();
        SignedIn.settle();
        assertEquals(List.of("Tech channel"), rows((ViewGroup) d.findViewById(R.id.channels_holder)));
        assertEquals(List.of("Tech list"), rows((ViewGroup) d.findViewById(R.id.lists_holder)));
        ViewGroup web = (ViewGroup) d.findViewById(R.id.web_holder);
        assertEquals(List.of("Aurora site"), rows(web));
        web.getChildAt(web.getChildCount() - 1).performClick();
        assertEquals("http://support.example/aurora", shadowOf(d).getNextStartedActivity().getDataString());

        // turned (made again from its saved state), then "Open" on the channel adds it as a column, saved, and goes back
        d = Robolectric.buildActivity(DiscoveryActivity.class, discovery).setup().recreate().get();
        SignedIn.settle();
        ViewGroup channels = (ViewGroup) d.findViewById(R.id.channels_holder);
        channels.getChildAt(channels.getChildCount() - 1).findViewById(R.id.openItem).performClick();
        SignedIn.settle(d::isFinishing);
        assertTrue(d.isFinishing());
        Cursor c = TwitterApiPlus.getInstance().getDB().query("ubconfig", new String[] {"tabid", "caption"}, "type=5", null, null,
                null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals("Technology", c.getString(1));
        c.close();
    }

    @Test
    public void themePackageAndThemeLinksAreInstalledOnTheMainScreen() throws Throwable {
        SignedIn.testUser();
        UberSocialApplication a = UberSocialApplication.getApp(app);
        GalvibexClient main = SignedIn.mainScreen();
        String whatsHot = main.getString(R.string.title_discovery);
        assertFalse(actionBar(main).contains(whatsHot));

        // a theme package opens the main screen with its sub-package: the theme applies at once, with its What's hot
        installTheme();
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("package:" + ApkTheme.THEMES_BASE_PACKAGE + "." + AURORA))
                .putExtra("EXTRA_THEME_SUBPACKAGE", AURORA));
        SignedIn.settle();
        assertEquals(AURORA, a.getPrefs().getSelectedTheme());
        assertEquals(AURORA, ((ApkTheme) a.getUberSocialTheme()).getName());
        assertTrue(actionBar(main).contains(whatsHot));

        // theme links (the app's scheme; the theme site's download link, as the theme picker opens it): the theme's
        // colours become the colour theme "-1", and the app restarts (System.exit, and an alarm opens it again)
        for (String[] link : new String[][] {{"twidroydtheme://go.themes.example/103", "103"}, {"http://themes.example/get/101", "101"}}) {
            VendorService.Theme t = VendorService.get().themes.get(link[1]);
            assertEquals(Integer.valueOf(0), SignedIn.exitStatus(() -> {
                main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])));
                SignedIn.settle(() -> a.getPrefs().getThemeBaseColor() == Color.parseColor(t.baseColor));
            }));
            assertEquals("-1", a.getPrefs().getSelectedTheme());
            assertEquals(Color.parseColor(t.backgroundColor), a.getPrefs().getThemeBackgroundColor());
            assertEquals(Color.parseColor(t.textColor), a.getPrefs().getThemeTextColor());
        }
        assertTrue(main.isFinishing());
        ScheduledAlarm restart = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(GalvibexClient.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void premiumThemeNoticeAtStartLinksTheThemesOfficialApp() throws Exception {
        SignedIn.testUser();
        UberSocialPreferences prefs = UberSocialApplication.getApp(app).getPrefs();
        // left by an earlier version that found its premium theme unsupported (nothing in this code sets them)
        prefs.getSettings().edit().putBoolean("showThemeWarnDialog", true).putString("themeNameForWarnDialog", "uber50deluxe").commit();
        GalvibexClient main = SignedIn.mainScreen();
        assertFalse(prefs.isDoSomething("showThemeWarnDialog"));
        Intent started;
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (!PremiumThemeFoundActivity.class.getName().equals(started.getComponent().getClassName()));
        PremiumThemeFoundActivity notice = Robolectric.buildActivity(PremiumThemeFoundActivity.class, started).setup().get();
        TextView message = (TextView) notice.findViewById(R.id.message);
        assertEquals(String.format(notice.getString(R.string.message_premium_theme_not_supported), "uber50deluxe",
                " " + notice.getString(R.string.message_premium_theme_not_supported_50cent)), message.getText().toString());
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] link = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("official app", text.subSequence(text.getSpanStart(link[0]), text.getSpanEnd(link[0])).toString());
        link[0].onClick(message);
        assertEquals("https://play.google.com/store/apps/details?id=com.shoutem.n31513&hl=en",
                shadowOf(notice).getNextStartedActivity().getDataString());
        notice.findViewById(R.id.button_no_thanks).performClick();
        assertTrue(notice.isFinishing());
    }

    /**
     * The rows of the theme list by their names, each made once: a row of a site theme made again would show its
     * icon from the cached file (Robolectric's file descriptors need java.io opened to it on Java 17).
     */
    private static Map<String, View> themes(ListFragment list) {
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            View row = list.getListAdapter().getView(i, null, list.getListView());
            rows.put(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.name))).getText().toString(), row);
        }
        return rows;
    }

    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void themePickerSetsAThemeAndChannelsBecomeColumns() throws Exception {
        SignedIn.testUser();
        installTheme();
        UberSocialPreferences prefs = UberSocialApplication.getApp(app).getPrefs();
        PremiumThemeFoundActivity notice = Robolectric.buildActivity(PremiumThemeFoundActivity.class).setup().get();
        notice.findViewById(R.id.button_pick_color_theme).performClick();
        ActivityController<ThemeSelectorActivity> c = Robolectric.buildActivity(ThemeSelectorActivity.class,
                shadowOf(notice).getNextStartedActivity()).setup();
        SignedIn.settle();
        ThemeSelectorFragment list = fragment(c.get(), ThemeSelectorFragment.class);

        // built-in themes, the installed theme package, and the account's own themes from the theme site
        Map<String, View> rows = themes(list);
        String builtin = UberSocialThemeFactory.builtinThemes[2].getThemeName();
        assertTrue(rows.keySet().toString(), rows.keySet().containsAll(List.of(builtin, "Aurora", "Midnight", "Meadow")));
        assertFalse(rows.containsKey("Sunset"));

        // a built-in theme is selected at once and the app restarts; an installed one after the restart question
        rows.get(builtin).findViewById(R.id.menubutton).performClick();
        assertEquals("3", prefs.getSelectedTheme());
        rows.get("Aurora").findViewById(R.id.menubutton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AURORA, prefs.getSelectedTheme());
        int restarts = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            restarts += "EXTRA_ACTION_RESTART".equals(i.getStringExtra("Action")) ? 1 : 0;
        }
        assertEquals(2, restarts);
        // a theme of the site opens the main screen with its download link (installed there: see the test above)
        rows.get("Midnight").findViewById(R.id.menubutton).performClick();
        Intent open = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(GalvibexClient.class.getName(), open.getComponent().getClassName());
        assertEquals("http://themes.example/get/101", open.getDataString());

        // the channels page: the first channel is featured, the others are listed; adding one ends the picker, and
        // the choice is saved as a column when it stops
        ChannelsFragment channels = fragment(c.get(), ChannelsFragment.class);
        SignedIn.settle(() -> channels.getListAdapter() != null);
        View row = channels.getListAdapter().getView(0, null, channels.getListView());
        assertEquals("Food & Drink", ((TextView) row.findViewById(R.id.channel_item_title)).getText().toString());
        View add = row.findViewById(R.id.channel_item_add_to_bar);
        add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(c.get().isFinishing());
        c.pause().stop();
        Cursor cursor = TwitterApiPlus.getInstance().getDB().query("ubconfig", new String[] {"tabid", "caption"}, "type=5", null,
                null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(2, cursor.getInt(0));
        assertEquals("Food & Drink", cursor.getString(1));
        assertEquals(1, cursor.getCount());
        cursor.close();
        Intent changed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(GalvibexClient.UBERSOCIAL_BROADCAST_CONFIGCHANGED, changed.getAction());
        assertTrue(SignedIn.tabs(SignedIn.mainScreen()).contains("Food & Drink"));
    }

    /** The picker comes back after the system ended the process: both pages are made anew from the saved state. */
    @Test
    public void themePickerIsRestoredFromItsSavedState() throws Exception {
        SignedIn.testUser();
        ActivityController<ThemeSelectorActivity> c = Robolectric.buildActivity(ThemeSelectorActivity.class).setup();
        SignedIn.settle();
        Bundle saved = new Bundle();
        c.pause().saveInstanceState(saved).stop();
        ThemeSelectorActivity again = Robolectric.buildActivity(ThemeSelectorActivity.class).setup(saved).get();
        ChannelsFragment channels = fragment(again, ChannelsFragment.class);
        SignedIn.settle(() -> channels.getListAdapter() != null);
        assertTrue(fragment(again, ThemeSelectorFragment.class).getListAdapter().getCount() > 0);
    }

    /** Which theme loads for the selected theme id. */
    @Test
    public void selectedThemeIdLoadsItsTheme() throws Exception {
        UberSocialApplication a = UberSocialApplication.getApp(app);
        UberSocialPreferences prefs = a.getPrefs();
        // "-1": the colour theme made of the colour preferences (as a theme link saves them)
        prefs.getSettings().edit().putInt("theme_base_color", 0xff1a237e).putInt("theme_background_color", 0xff0d1030)
                .putInt("theme_text_color", 0xffe8eaf6).commit();
        prefs.setSelectedTheme("-1");
        a.loadUberSocialTheme();
        assertEquals(0xff0d1030, a.getUberSocialTheme().getBackgroundColor());
        assertEquals(0xffe8eaf6, a.getUberSocialTheme().getGlobalTextColor());
        // a built-in theme by its number
        prefs.setSelectedTheme("3");
        a.loadUberSocialTheme();
        assertEquals(UberSocialThemeFactory.getTheme(3).getName(), a.getUberSocialTheme().getName());
        // an installed theme package, read from its resources by name
        installTheme();
        prefs.setSelectedTheme(AURORA);
        a.loadUberSocialTheme();
        ApkTheme apk = (ApkTheme) a.getUberSocialTheme();
        assertEquals(AURORA, apk.getName());
        assertEquals(0xff000000 | (ApkTheme.THEMES_BASE_PACKAGE + "." + AURORA + ":color/tweetLinkColor").hashCode(), apk.getLinkColor());
        assertEquals(3, apk.getConfig().getUberbarItems().size());
        // the package removed: the default theme, and the selection goes back to it
        shadowOf(app.getPackageManager()).removePackage(ApkTheme.THEMES_BASE_PACKAGE + "." + AURORA);
        a.loadUberSocialTheme();
        assertEquals("1", prefs.getSelectedTheme());
        assertEquals(UberSocialThemeFactory.getTheme(UberSocialThemeFactory.UBERSOCIAL_THEME).getName(), a.getUberSocialTheme().getName());
    }
}
