/*
 * A menu item tied to a fragment. It keeps its caption so it can push the caption into the
 * fragment, whether the fragment exists before or after setTitle is called.
 */
package com.lantator.ui.uberbar;

import android.text.TextUtils;

import com.lantator.fragments.base.BaseUberSocialFragment;

public class FragmentMenuItem extends UberBarItem {

    protected BaseUberSocialFragment fragment;
    /**
     * Remembered so that a fragment attached later through setFragment still receives the caption.
     */
    private String caption;

    public FragmentMenuItem(String apptag) {
        super(apptag);
        type = TYPE_NORMALTAB;
    }

    /**
     * Unlike the app-tag constructor, this one leaves type as set by UberBarItem.
     */
    public FragmentMenuItem(BaseUberSocialFragment fragment, String appTag) {
        super(appTag);
        this.fragment = fragment;
    }

    @Override
    public void setTitle(String caption) {
        super.setTitle(caption);
        this.caption = caption;
        if(fragment != null) {
            fragment.setCaption(caption);
        }
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    public void setFragment(BaseUberSocialFragment fragment) {
        this.fragment = fragment;

        // An empty or unset caption is not pushed. The fragment must be non-null once a caption
        // has been set.
        if(!TextUtils.isEmpty(caption)) {
            fragment.setCaption(caption);
        }
    }

    public BaseUberSocialFragment getFragment() {
        return fragment;
    }
}
