/*
 * Lists the sound events a sound theme can supply, each as an asset file name relative to the
 * sound theme folder, where a null return means that event stays silent.
 */
package com.lantator.ui.themes.sound;

public interface SoundThemeInterface {
    public String getSendTweetSound();
    public String getMenuSlideInSound();
    public String getMenuSlideOutSound();
    public String getPullToRefreshSound();
    public String getRefreshedSound();
    public String getFollowSound();
    public String getUnfollowSound();
    public String getMuteSound();
    public String getDMSound();
    public String getMentionSound();
    public String getOpenSendTweetSound();
    public String getNewTweetClickedSound();
    public String getClickSound();
}
