/*
 * Plays short theme sounds for app events from bundled assets. Each play method asks the current
 * SoundTheme for a relative path and passes it to playSound. playSound returns at once when sound
 * is disabled in preferences or the path is null; otherwise it starts a thread that feeds the
 * asset into one shared MediaPlayer. Playback threads lock on that player, so sounds load one at a
 * time, and a new sound resets the player, cutting off one still playing.
 */
package com.galvibex.ui.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.galvibex.helper.AppPreferences;
import com.solronex.helper.LogHelper;

import java.io.IOException;

/**
 * Class to play sounds associated with theme
 *
 */
public class SoundThemePlayer {

    private Context context;

    private SoundTheme theme;
    private AppPreferences settings;
    private MediaPlayer mediaPlayer;

    public SoundThemePlayer(Context context, AppPreferences settings) {
        this.context = context;
        this.settings = settings;
        // Sets the theme before any play call can run, because the play methods dereference theme
        // without a null check.
        loadTheme(settings);

        // prepare mediaplayer
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Loads the sound theme
     */
    public void loadTheme(AppPreferences settings) {
        // TODO load theme
        theme = new DefaultSoundTheme();
    }

    /**
     * Opens sound as asset
     */
    private AssetFileDescriptor openSoundAsset(String soundName) throws IOException {
        // Paths are relative to sound/themes: normal/tweetsent.mp3 opens
        // sound/themes/normal/tweetsent.mp3. openFd works only for assets stored uncompressed;
        // otherwise it throws an IOException, which playSound logs.
        return context.getAssets().openFd("sound/themes/" + soundName);
    }

    private void playSound(final String s) {
        // Both checks run on the caller's thread, so a disabled or null sound starts no thread.
        // The blocking prepare call runs on the new thread.
        if (settings.isPlaySoundEnabled() && s != null)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mediaPlayer) {
                    AssetFileDescriptor fd = null;
                    try {
                        fd = openSoundAsset(s);

                        // The descriptor covers the whole package file, so offset and length
                        // select just this asset's bytes.
                        long offset = fd.getStartOffset();
                        long length = fd.getLength();

                        // reset returns the player to the idle state from whatever state the
                        // previous sound left, and setDataSource requires that state.
                        mediaPlayer.reset();
                        mediaPlayer.setLooping(false);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                        mediaPlayer.setDataSource(fd.getFileDescriptor(), offset, length);

                        mediaPlayer.prepare();
                        mediaPlayer.start();

                    } catch (IOException e) {
                        // Failures are only logged. The thread ends and the caller is never told.
                        LogHelper.logErrorWithThrowable("SoundThemePlayer", "Can't play sound", e);
                    } catch (IllegalStateException e) {
                        LogHelper.logErrorWithThrowable("SoundThemePlayer", "Can't play sound", e);
                    } catch (SecurityException e) {
                        LogHelper.logErrorWithThrowable("SoundThemePlayer", "Can't play sound", e);
                    } finally {
                        // Closes the descriptor on every path once it was opened, including
                        // failures in prepare or start.
                        if (fd != null) {
                            try {
                                fd.close();
                            } catch (IOException e) {
                                LogHelper.logErrorWithThrowable("SoundThemePlayer", "Can't close sound", e);
                            }
                        }
                    }
                    }
                }
            }).start();
    }

    /**
     * Plays recorded sound
     */
    public void playTweetSound() {
        playSound(theme.getTweetSound());
    }

    /**
     * Plays recorded sound
     */
    public void playReplySound() {
        // With DefaultSoundTheme this path is null, so nothing plays. The same holds for retweet,
        // favorite and follow.
        playSound(theme.getReplySound());
    }

    /**
     * Plays recorded sound
     */
    public void playRetweetSound() {
        playSound(theme.getRetweetSound());
    }

    /**
     * Plays recorded sound
     */
    public void playMuteSound() {
        playSound(theme.getMuteSound());
    }

    /**
     * Plays recorded sound
     */
    public void playDmSound() {
        playSound(theme.getDmSound());
    }

    /**
     * Plays recorded sound
     */
    public void playFavoriteSound() {
        playSound(theme.getFavoriteSound());
    }

    /**
     * Plays recorded sound
     */
    public void playFollowSound() {
        playSound(theme.getFollowSound());
    }

    /**
     * Plays recorded sound
     */
    public void playAttachSound() {
        playSound(theme.getAttachSound());
    }

    /**
     * Plays recorded sound
     */
    public void playTapSound() {
        playSound(theme.getTapSound());
    }

}
