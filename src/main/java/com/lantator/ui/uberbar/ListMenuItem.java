/*
 * A menu item for a list, whose URI doubles as its app tag.
 */
package com.lantator.ui.uberbar;

import com.lantator.fragments.base.BaseUberSocialFragment;

public class ListMenuItem extends FragmentMenuItem {

    private String uri = "";

    public ListMenuItem() {
        super("no_app_tag_assigned_to_item");
        type = TYPE_LIST;
    }

    public ListMenuItem(BaseUberSocialFragment fragment, String appTag) {
        super(fragment, appTag);
        type = TYPE_LIST;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * uri starts as "", so this returns uri, even when it is empty. Only after setUri(null) does
     * it fall back to the constructor's app tag.
     */
    @Override
    public String getAppTag() {
        return uri != null ? uri : super.getAppTag();
    }
}
