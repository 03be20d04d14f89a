/*
 * Builds a new fragment for a screen tab and an account, and sets the fragment's tag. A UserTab
 * becomes a UserTimelineFragment, a ListTab becomes a HashtagFragment, and a SimpleTab is chosen
 * by a switch on its id. The method also changes the passed tab by setting its caption in the
 * first two cases. It returns null for any other tab type and for any SimpleTab id without a case.
 */
package com.galvibex.fragments.base;

import android.content.Context;

import com.galvibex.fragments.uberbarfragments.AboutFragment;
import com.galvibex.fragments.uberbarfragments.FacebookNewsfeedFragment;
import com.galvibex.fragments.uberbarfragments.FavoriteFragment;
import com.galvibex.fragments.uberbarfragments.HashtagFragment;
import com.galvibex.fragments.uberbarfragments.HomeTimelineFragment;
import com.galvibex.fragments.uberbarfragments.InnerCircleFragment;
import com.galvibex.fragments.uberbarfragments.ListTimelineFragment;
import com.galvibex.fragments.uberbarfragments.ListsFragment;
import com.galvibex.fragments.uberbarfragments.MentionsFragment;
import com.galvibex.fragments.uberbarfragments.ProfileFragment;
import com.galvibex.fragments.uberbarfragments.RetweetsFragment;
import com.galvibex.fragments.uberbarfragments.SearchFragment;
import com.galvibex.fragments.uberbarfragments.UserTimelineFragment;
import com.galvibex.fragments.uberbarfragments.VideoStreamFragment;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.ui.screens.ListTab;
import com.galvibex.ui.screens.SimpleTab;
import com.galvibex.ui.screens.Tab;
import com.galvibex.ui.screens.UserTab;
import com.solronex.helper.LogHelper;

public class FragmentFactory {

    private static String TAG = "UberFragmentsFactory";

    public static BaseUberSocialFragment create(Tab tab, TwitterAccount account, Context context) {
        BaseUberSocialFragment f = null;
        if (tab instanceof UserTab) {
            UserTab userTab = (UserTab) tab;
            // screenName is used only in the log line. The constructor below receives clearIcon()
            // directly, so it can get null where the log shows "".
            String screenName = userTab != null && userTab.clearIcon() != null ? userTab.clearIcon() : "";
            LogHelper.logInfo(TAG, "SCREEN_NAME4: " + screenName);
            f = new UserTimelineFragment(account, userTab.clearIcon());
            // The caption and the fragment tag both take the clearIcon value, so the tab label
            // matches the "tag" extra that the spinner broadcast is compared against.
            userTab.setCaption(userTab.clearIcon());

            f.setFragmentTag(userTab.clearIcon());
        } else if (tab instanceof ListTab) {
            ListTab listTab = (ListTab) tab;
            // List tabs are built with a null account and take only the clearIcon value.
            f = new HashtagFragment(null, listTab.clearIcon());
            listTab.setCaption(listTab.clearIcon());

            f.setFragmentTag(listTab.clearIcon());
        } else if (tab instanceof SimpleTab) {
            SimpleTab simpleTab = (SimpleTab) tab;
            // Ids 0 and 17 both produce a HomeTimelineFragment. Ids with no case (such as 5, 10 or
            // 12 to 16) leave f null.
            switch (tab.getId()) {
            case 0:
                f = new HomeTimelineFragment(account);
                break;
            case 1:
                f = new SearchFragment(account);
                break;
            case 2:
                f = new AboutFragment();
                break;
            case 3:
                f = new MentionsFragment(account);
                break;
            case 4:
                f = new ListsFragment(account);
                break;
            case 6:
                f = new FacebookNewsfeedFragment();
                break;
            case 7:
                f = new RetweetsFragment(account);
                break;
            case 8:
                f = new FavoriteFragment(account);
                break;
            case 9:
                f = new ProfileFragment(account);
                break;
            case 11:
                f = new ListTimelineFragment(account);
                break;
            case 17:
                f = new HomeTimelineFragment(account);
                break;
            case 18:
                f = new InnerCircleFragment();
                break;
            case 19:
                f = new VideoStreamFragment();
                break;
            }
            // The tag is set only when a case matched; otherwise the caller receives null.
            if (f != null) {
                f.setFragmentTag(simpleTab.getDefaultName());
            }
        }
        return f;
    }
}
