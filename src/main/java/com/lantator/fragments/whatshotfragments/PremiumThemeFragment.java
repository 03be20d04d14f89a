/*
 * Shows the entries from the current APK theme's configuration in three sections (channels,
 * websites and Twitter lists) and lets the user open them. The constructor captures the theme, and
 * onViewCreated binds the section containers and the logo view. onResume and updateContent then
 * rebuild the rows through showContent. Each row carries its configured value as its view tag, and
 * the click handlers read that tag back. Website rows open a browser. Channel and list buttons
 * start background tasks that either add a new slide-menu entry and broadcast a config change, or
 * broadcast a request to view an entry already in the menu. Either way, the hosting activity is
 * then finished.
 */
package com.lantator.fragments.whatshotfragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.async.AbsAsyncTask;
import com.lantator.helper.ThemeHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.helper.util.StringUtils;
import com.lantator.uberchannels.api.UberChannelsAPI;
import com.lantator.uberchannels.models.UberTopic;
import com.lantator.ui.drawable.RoundedCornerRectDrawable;
import com.lantator.ui.drawable.TwoColorDividerLine;
import com.lantator.ui.themes.ApkTheme;
import com.lantator.ui.uberbar.ChannelMenuItem;
import com.lantator.ui.uberbar.ListMenuItem;
import com.lantator.ui.uberbar.SlideMenuSettings;
import com.lantator.ui.uberbar.UberBarItem;
import com.lantator.ui.widgets.CachedImageView;

import java.util.List;

/**
 * A What's Hot page whose content is built entirely from the theme config. It supplies the page
 * caption and refreshes the same way on resume and on updateContent.
 */
public class PremiumThemeFragment extends WhatsHotBaseFragment {

    /**
     * The application is used for the theme lookup, the background drawable and the uberbar
     * settings that isInMenu scans.
     */
    private UberSocialApplication application;

    /**
     * The three section containers are bound in onViewCreated and made visible by showContent when
     * the first item of their type is added.
     */
    LinearLayout webholder;
    LinearLayout listsholder;
    LinearLayout channelsholder;
    /**
     * The logo view is filled asynchronously by LoadUberTopicsLogoTask once a matching topic has
     * been fetched.
     */
    CachedImageView logo_holder;

    /**
     * Stays null when the application theme is not an ApkTheme; getCaption checks for that before
     * using it.
     */
    private ApkTheme theme;


    /**
     * The no-argument form delegates with the global application instance, so both constructors
     * resolve the theme the same way.
     */
    public PremiumThemeFragment() {
        this(UberSocialApplication.getApp());
    }

    public PremiumThemeFragment(UberSocialApplication application) {
        this.application = application;
        if (this.application.getUberSocialTheme() instanceof ApkTheme)
            this.theme = (ApkTheme) this.application.getUberSocialTheme();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_premium_theme, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The background image view is optional in the layout; when present it shows the theme's
        // tweet background, cropped to fill.
        ImageView background_holder = (ImageView) view.findViewById(R.id.background_image);
        if (background_holder != null) {
            background_holder.setImageDrawable(application.getUberSocialTheme().getTweetBackgroundDrawable());
            background_holder.setScaleType(ImageView.ScaleType.CENTER_CROP);
            background_holder.setVisibility(View.VISIBLE);
        }


        webholder = (LinearLayout) view.findViewById(R.id.web_holder);
        channelsholder = (LinearLayout) view.findViewById(R.id.channels_holder);
        listsholder = (LinearLayout) view.findViewById(R.id.lists_holder);

        // Each container gets its own RoundedCornerRectDrawable instance, built from the same
        // corner radius and the same two colour values.
        webholder.setBackgroundDrawable(new RoundedCornerRectDrawable(getResources().getDimensionPixelSize(R.dimen.viewpagerindicator_corner_radius), 0x33000000, 0x66000000));
        channelsholder.setBackgroundDrawable(new RoundedCornerRectDrawable(getResources().getDimensionPixelSize(R.dimen.viewpagerindicator_corner_radius), 0x33000000, 0x66000000));
        listsholder.setBackgroundDrawable(new RoundedCornerRectDrawable(getResources().getDimensionPixelSize(R.dimen.viewpagerindicator_corner_radius), 0x33000000, 0x66000000));

        logo_holder = (CachedImageView) view.findViewById(R.id.channel_logo);
    }


    /**
     * Inflates one row and tags it with itm.value (a channel id, URL or list URI), which the click
     * handlers later read back with getTag. ThemeHelper runs before itm.description is read, so
     * any description it sets is the one shown.
     */
    private View fillAssetsContent(ApkTheme.ThemeConfigItem itm, LayoutInflater inflater) {
        View item_premium = inflater.inflate(R.layout.item_premiumtheme, null);
        item_premium.setTag(itm.value);

        ThemeHelper.setDescriptionForOldPremiumTheme(theme, itm);

        ImageView mIcon = (ImageView) item_premium.findViewById(R.id.icon);
        TextView mName = (TextView) item_premium.findViewById(R.id.name);
        TextView mDescription = (TextView) item_premium.findViewById(R.id.description);

        mName.setText(itm.name);
        mDescription.setText(itm.description);
        mIcon.setImageDrawable(theme.getThemeDrawableById(itm.icon));

        return item_premium;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Content is rebuilt every time the page resumes, not only on first creation.
        showContent();
    }

    @Override
    protected void showContent() {
        // Each flag starts true so that the first item of a type writes the section title and
        // makes its container visible. Every later item of that type only adds a divider before
        // its row, so rows end up separated by lines.
        boolean isFirstChannel = true;
        boolean isFirstList = true;
        boolean isFirstWebsite = true;

        ApkTheme.ThemeConfig config = theme.getConfig();
        if (config != null) {
            // An empty uberbar item list leaves all three sections untouched.
            if (config.getUberbarItems().size() != 0) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                List<ApkTheme.ThemeConfigItem> confItems = config.getUberbarItems();

                for (ApkTheme.ThemeConfigItem itm : confItems) {
                    final View item_premium = fillAssetsContent(itm, inflater);

                    final Button mAddToMenu = (Button) item_premium.findViewById(R.id.openItem);
                    // Only the types "channel", "url" and "list" are handled; a row for any other
                    // type is inflated but never added to a container.
                    if (itm.type.equals("channel")) {
                        // For themes whose name lacks "uncleuber", only the first channel's id is
                        // used to fetch the logo.
                        if (isFirstChannel) {
                            //get logo
                            if (!theme.getName().contains("uncleuber")) {
                                new LoadUberTopicsLogoTask(this, itm.value).execute();
                            }

                            addTitle(channelsholder, "Channels");
                            channelsholder.setVisibility(View.VISIBLE);
                            isFirstChannel = false;
                        } else {
                            addDividerLine(channelsholder);
                        }

                        //get logo
                        if (theme.getName().contains("uncleuber")) {
                            if (itm.name.contains("Talk")) {
                                new LoadUberTopicsLogoTask(this, itm.value).execute();
                            }
                        }
                        // Channel rows expose the open button and handle clicks on it; the row
                        // itself gets no click listener.
                        mAddToMenu.setVisibility(View.VISIBLE);

                        if (isInMenu(item_premium.getTag().toString())) {
                            mAddToMenu.setText(R.string.channel_open);
                        } else {
                            mAddToMenu.setText(R.string.channel_open);
                        }
                        channelsholder.addView(item_premium);

                        mAddToMenu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UCLogger.d("PremiumThemeFragment", "Channel selected");
                                // The tag is read from the button's parent. This relies on the
                                // button being a direct child of the row root that
                                // fillAssetsContent tagged.
                                new LoadUberTopicTask(PremiumThemeFragment.this, ((View)view.getParent()).getTag().toString()).execute();
                            }
                        });

                    } else if (itm.type.equals("url")) {
                        // Website rows hide the button and handle clicks on the whole row instead.
                        mAddToMenu.setVisibility(View.GONE);
                        if (isFirstWebsite) {
                            addTitle(webholder, "Websites");
                            webholder.setVisibility(View.VISIBLE);
                            isFirstWebsite = false;
                        } else {
                            addDividerLine(webholder);
                        }

                        webholder.addView(item_premium);

                        item_premium.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Context ctx = getActivity();
                                if (ctx != null) {
                                    // The row tag holds the URL, which is opened with ACTION_VIEW.
                                    // NEW_TASK lets the activity start even when ctx is not an
                                    // activity context.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(view.getTag().toString()));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Browser.EXTRA_APPLICATION_ID with this package name asks the
                                    // browser to reuse one window for links coming from this app.
                                    intent.putExtra("com.android.browser.application_id", ctx.getPackageName());
                                    ctx.startActivity(intent);
                                }
                            }
                        });
                    } else if (itm.type.equals("list")) {
                        if (isFirstList) {
                            addTitle(listsholder, "Twitter Lists");

                            listsholder.setVisibility(View.VISIBLE);
                            isFirstList = false;
                        } else {
                            addDividerLine(listsholder);
                        }

                        mAddToMenu.setVisibility(View.VISIBLE);

                        if (isInMenu(item_premium.getTag().toString())) {
                            mAddToMenu.setText(R.string.lists_show);
                        } else {
                            mAddToMenu.setText(R.string.lists_show);
                        }
                        listsholder.addView(item_premium);

                        mAddToMenu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UCLogger.d("PremiumThemeFragment", "Channel selected");
                                // The list path mirrors the channel path, but LoadListTask needs
                                // no network lookup.
                                new LoadListTask(PremiumThemeFragment.this, ((View)view.getParent()).getTag().toString()).execute();
                            }
                        });
                    }
                }
            }
        }
    }
    
    /**
     * Appends a full-width divider two pixels tall, drawn by TwoColorDividerLine from the given
     * colour and value array.
     */
    private void addDividerLine(LinearLayout view_holder) {
        View mDividerLinie = new View(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
         mDividerLinie.setBackgroundDrawable(new TwoColorDividerLine(new int[]{0xFFFFFFFF,75, 0xFFFFFFFF,40, 0xFFFFFFFF,10}));
        view_holder.addView(mDividerLinie, params);
    }

    /**
     * Adds a bold, white, 16-size title followed by a divider, so the section's first row sits
     * under a line just as later rows do.
     */
    private void addTitle(LinearLayout view_holder, String title) {
        TextView titletext = new TextView(getActivity());
        titletext.setTextSize(16.0f);
        titletext.setTextColor(Color.WHITE);
        titletext.setTypeface(Typeface.DEFAULT_BOLD);
        titletext.setText(title);
        view_holder.addView(titletext);
        addDividerLine(view_holder);
    }

    /**
     * Fetches all topics and channels in the background, finds the one whose id matches channelId,
     * and downloads its theme logo into logo_holder. It is static, so it reaches the fragment only
     * through the owner held by AbsAsyncTask.
     */
    private static class LoadUberTopicsLogoTask extends AbsAsyncTask<PremiumThemeFragment, Void, Void, UberTopic>
    {
        final String channelId;

        public LoadUberTopicsLogoTask(PremiumThemeFragment fragment, String channelId)
        {
            super(fragment);
            this.channelId = channelId;
        }

        @Override
        protected void onSafePreExecute(PremiumThemeFragment owner)
        {
            super.onSafePreExecute(owner);
            // The progress bar shown here is hidden in onSafePostExecute whether or not a topic
            // was found.
            owner.showProgressBar();
        }

        @Override
        protected void onSafePostExecute(PremiumThemeFragment owner, UberTopic topic)
        {
            super.onSafePostExecute(owner, topic);
            // A missing topic or a detached fragment skips the logo download.
            if (topic != null && owner.getActivity() != null) {
                owner.logo_holder.downloadFromUrl(topic.theme.getLogo(), new CachedImageView.ImageDownloadListener() {
                    @Override
                    public void imageDownloaded(CachedImageView view) {
                        view.invalidate();
                    }
                });
            }
            owner.hideProgressBar();
        }

        @Override
        protected UberTopic doInBackground(Void... params) {
            // If the fragment is gone, the task returns null and the post-execute step only hides
            // the progress bar.
            final PremiumThemeFragment fragment = owner.get();
            if (fragment == null) {
                return null;
            }
            UberSocialApplication application = (UberSocialApplication) fragment.getActivity().getApplication();
            List<UberTopic> topics = UberChannelsAPI.getAllTopicsAndChannels(fragment.getActivity(), UberSocialPreferences.getImageCachePath(), application.getPrefs().getChannelUrl(), -1);

            for (UberTopic uberTopic : topics) {
                // Ids are compared as strings, so channelId "42" matches a topic whose getId() is
                // 42.
                if (channelId.equals(String.valueOf(uberTopic.getId()))) {
                    return uberTopic;
                }
            }

            return null;
        }
    }

    /**
     * Looks up the tapped channel in the background, then either adds it to the slide menu or asks
     * for it to be shown. This is an inner class, so it can use PremiumThemeFragment.this as well
     * as the owner.
     */
    private class LoadUberTopicTask extends AbsAsyncTask<PremiumThemeFragment, Void, Void, UberTopic>
    {
        final String channelId;
        /**
         * Set in doInBackground and read in onSafePostExecute. It stays false when no topic is
         * found, though that case skips both branches.
         */
        boolean alreadyInMenu;

        public LoadUberTopicTask(PremiumThemeFragment fragment, String channelId)
        {
            super(fragment);
            this.channelId = channelId;
        }

        @Override
        protected void onSafePreExecute(PremiumThemeFragment owner)
        {
            super.onSafePreExecute(owner);
            owner.showProgressBar();
        }

        @Override
        protected UberTopic doInBackground(Void... params) {
            // getTopic performs the full topic fetch on this background thread; the menu check
            // runs only once a topic exists.
            UberTopic topic = owner.get().getTopic(channelId);
            if (topic != null) alreadyInMenu = owner.get().isInMenu(channelId);
            return topic;
        }

        @Override
        protected void onSafePostExecute(PremiumThemeFragment owner, UberTopic topic)
        {
            super.onSafePostExecute(owner, topic);
            if (topic != null) {
                // A new channel is built into a ChannelMenuItem, added, and saved before the
                // config-changed broadcast, so receivers see the saved settings. An existing
                // channel instead gets a viewchannel broadcast carrying its id. Both paths finish
                // the activity.
                if (!alreadyInMenu) {
                    UberSocialApplication application = (UberSocialApplication) owner.getActivity().getApplication();
                    UberBarItem item = owner.createBarItem(topic);
                    final SlideMenuSettings uberbarSettings = application.getUberbarSettings();
                    uberbarSettings.addItem(item);
                    uberbarSettings.save();
                    final Intent i = new Intent("ubersocial.broadcast.uberbar.configchanged");
                    owner.getActivity().sendBroadcast(i);
                    owner.getActivity().finish();
                } else {
                    Intent intent = new Intent();
                    intent.setAction("ubersocial.broadcast.uberbar.viewchannel");
                    intent.putExtra("ubersocial.broadcast.uberbar.viewchannel", channelId);
                    PremiumThemeFragment.this.getActivity().sendBroadcast(intent);
                    PremiumThemeFragment.this.getActivity().finish();

                }
            }
            owner.hideProgressBar();
        }
    }

    @Override
    public void updateContent() {
        showContent();
    }

    /**
     * Scans every slide-menu item of the channel types. A match occurs when channelId equals
     * either the item's numeric id as text or its app tag; for example "17" matches an item with
     * id 17.
     */
    private boolean isInMenu(String channelId) {
        final SlideMenuSettings uberbarSettings = application.getUberbarSettings();
        for (int i = 0; i < uberbarSettings.getItemCount(); i++) {
            UberBarItem barItem = uberbarSettings.getItem(i);

            // only channel item types (5 and 2) are compared
            if ((5 == barItem.getType()) ||
                    (2 == barItem.getType())) {
                final Integer selectedTopicId = barItem.getId();
                if (channelId.equals(selectedTopicId.toString()) ||
                        channelId.equals(barItem.getAppTag())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same lookup as LoadUberTopicsLogoTask but run on the caller's thread, so it is only called
     * from doInBackground. It returns null when no topic id matches.
     */
    private UberTopic getTopic(String channelId) {
        UberSocialApplication application = (UberSocialApplication) getActivity().getApplication();
        List<UberTopic> topics = UberChannelsAPI.getAllTopicsAndChannels(getActivity(), UberSocialPreferences.getImageCachePath(), application.getPrefs().getChannelUrl(), -1);

        for (UberTopic uberTopic : topics) {
            if (channelId.equals(String.valueOf(uberTopic.getId()))) {
                return uberTopic;
            }
        }

        return null;
    }

    /**
     * "snow" is shown as "Snow White", and other theme names pass through
     * StringUtils.UppercaseFirstLetters. "PremiumTheme" is the fallback when there is no activity
     * or theme.
     */
    @Override
    public String getCaption() {
        if (getActivity() != null && theme != null) {
            if (theme.getName().equals("snow")) {
                return "Snow White";
            } else {
                return (StringUtils.UppercaseFirstLetters(theme.getName()));
            }
        } else {
            return "PremiumTheme";
        }
    }

    /**
     * Copies the topic's image URI, title and id onto a ChannelMenuItem and attaches the topic
     * itself.
     */
    private UberBarItem createBarItem(UberTopic topic) {
        final ChannelMenuItem item = new ChannelMenuItem();
        item.setIconUrl(topic.getImageUri());
        item.setTitle(topic.title);
        item.setId(topic.id);
        item.setTopic(topic);
        return item;
    }

    /**
     * The list URI serves as both title and URI, and its hashCode becomes the id, so the same URI
     * always produces the same id.
     */
    private UberBarItem createListBarItem(String listUri) {
        final ListMenuItem item = new ListMenuItem();
        item.setTitle(listUri);
        item.setUri(listUri);
        item.setId(listUri.hashCode());
        return item;
    }

    /**
     * Adds a Twitter list to the slide menu or asks for it to be shown. Unlike the channel task,
     * no network call is made; the background step only checks menu membership.
     */
    private class LoadListTask extends AbsAsyncTask<PremiumThemeFragment, Void, Void, String>
    {
        final String listUrl;
        boolean alreadyInMenu;

        public LoadListTask(PremiumThemeFragment fragment, String listUrl)
        {
            super(fragment);
            this.listUrl = listUrl;
        }

        @Override
        protected void onSafePreExecute(PremiumThemeFragment owner)
        {
            super.onSafePreExecute(owner);
            owner.showProgressBar();
        }

        @Override
        protected String doInBackground(Void... params) {
            // The URL is returned unchanged, so the null check in onSafePostExecute fails only if
            // the row tag produced a null string.
            alreadyInMenu = owner.get().isInMenu(listUrl);
            return listUrl;
        }

        @Override
        protected void onSafePostExecute(PremiumThemeFragment owner, final String listUrl)
        {
            super.onSafePostExecute(owner, listUrl);
            if (listUrl != null) {
                // A new list is added and saved before the config-changed broadcast. An existing
                // one gets a viewlist broadcast with its URL. Both paths finish the activity, and
                // the progress bar is hidden afterwards in either case.
                if (!alreadyInMenu) {
                    final UberSocialApplication application = (UberSocialApplication) owner.getActivity().getApplication();
                    UberBarItem item = owner.createListBarItem(listUrl);
                    final SlideMenuSettings uberbarSettings = application.getUberbarSettings();
                    uberbarSettings.addItem(item);
                    uberbarSettings.save();
                    final Intent i = new Intent("ubersocial.broadcast.uberbar.configchanged");
                    owner.getActivity().sendBroadcast(i);
                    owner.getActivity().finish();
                } else {
                    Intent intent = new Intent();
                    intent.setAction("ubersocial.broadcast.uberbar.viewlist");
                    intent.putExtra("ubersocial.broadcast.uberbar.viewlist", listUrl);
                    PremiumThemeFragment.this.getActivity().sendBroadcast(intent);
                    PremiumThemeFragment.this.getActivity().finish();
                }

            }
            owner.hideProgressBar();
        }
    }
}
