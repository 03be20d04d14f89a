/*
 * Built-in sound theme that maps each event to an asset path relative to the player's sound/themes
 * folder, or to null for events that get no sound.
 */
package com.galvibex.ui.sound;

public class DefaultSoundTheme implements SoundTheme {
    @Override
    public String getTweetSound() {
        return "normal/tweetsent.mp3";
    }

    @Override
    public String getReplySound() {
        // Null makes SoundThemePlayer skip the event without starting a thread.
        return null;
    }

    @Override
    public String getRetweetSound() {
        return null;
    }

    @Override
    public String getMuteSound() {
        return "normal/mute.mp3";
    }

    @Override
    public String getDmSound() {
        return "normal/dmfbmessage.mp3";
    }

    @Override
    public String getFavoriteSound() {
        return null;
    }

    @Override
    public String getFollowSound() {
        return null;
    }

    @Override
    public String getAttachSound() {
        return "normal/attachfile.mp3";
    }

    @Override
    public String getTapSound() {
        return "normal/standardtap.mp3";
    }
}
