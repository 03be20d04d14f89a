/*
 * After the parent's theming, What's Hot lists get a black cache color hint and a one-pixel
 * divider drawn from the theme's linePairs.
 */
package com.lantator.fragments.whatshotfragments;

import android.graphics.Color;

import com.lantator.fragments.base.BaseUberSocialFragment;
import com.lantator.ui.drawable.TwoColorDividerLine;

public abstract class WhatsHotBaseFragment extends BaseUberSocialFragment {

    @Override
    protected void handleColorThemeing() {
        super.handleColorThemeing();
        getListView().setCacheColorHint(Color.BLACK);
        TwoColorDividerLine dividerLine = new TwoColorDividerLine(theme.linePairs);
        getListView().setDivider(dividerLine);
        getListView().setDividerHeight(1);
    }

}
