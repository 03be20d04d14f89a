package com.lantator.net.api.image;

import com.lantator.model.twitter.TwitterAccount;

/**
 * Photo upload to twitgoo.com, which takes the same upload call and reply as TwitPic.
 */
public class Twitgoo extends TwitPic {

    public Twitgoo(TwitterAccount account, int imageQuality) {
        super(account, imageQuality);
    }

    @Override
    public String getServiceDomainName() {
        return "twitgoo.com";
    }

    @Override
    public String getServiceName() {
        return "Twitgoo";
    }
}
