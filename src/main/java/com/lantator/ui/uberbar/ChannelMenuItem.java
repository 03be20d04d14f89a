/*
 * A menu item for a channel, holding a URI string and the UberTopic it shows.
 */
package com.lantator.ui.uberbar;

import com.lantator.uberchannels.models.UberTopic;

public class ChannelMenuItem extends FragmentMenuItem {

    /**
     * Starts empty rather than null.
     */
    private String uri = "";
    private UberTopic topic;

    public ChannelMenuItem() {
        // A fixed placeholder app tag is used until one is set.
        super("no_app_tag_assigned_to_item");
        type = TYPE_CHANNEL;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setTopic(UberTopic topic) {
        this.topic = topic;
    }

    public UberTopic getTopic() {
        return topic;
    }
}
