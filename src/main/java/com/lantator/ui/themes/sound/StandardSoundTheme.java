/*
 * Supplies the default sound set, mapping each event to an mp3 under the "normal" folder. Follow,
 * unfollow, mention and opening the send-tweet screen return null, so SoundThemePlayer plays
 * nothing for them.
 */
package com.lantator.ui.themes.sound;

public class StandardSoundTheme implements SoundThemeInterface{
    @Override
    public String getSendTweetSound() {
        return "normal/tweetsent.mp3";
    }

    @Override
    public String getMenuSlideInSound() {
        return "normal/slide.mp3";
    }

    @Override
    public String getMenuSlideOutSound() {
        return "normal/slideout.mp3";
    }

    @Override
    public String getPullToRefreshSound() {
        return "normal/pulltorefresh.mp3";
    }

    @Override
    public String getRefreshedSound() {
        return "normal/refreshed.mp3";
    }

    /**
     * Returning null silences this event, because playSound checks for a null name before starting
     * a thread.
     */
    @Override
    public String getFollowSound() {
        return null;
    }

    @Override
    public String getUnfollowSound() {
        return null;
    }

    @Override
    public String getMuteSound() {
        return "normal/mute.mp3";
    }

    @Override
    public String getDMSound() {
        return "normal/dmfbmessage.mp3";
    }

    @Override
    public String getMentionSound() {
        return null;
    }

    @Override
    public String getOpenSendTweetSound() {
        return null;
    }

    @Override
    public String getNewTweetClickedSound() {
        return "normal/attachfile.mp3";
    }

    @Override
    public String getClickSound() {
        return "normal/standardtap.mp3";
    }
}
