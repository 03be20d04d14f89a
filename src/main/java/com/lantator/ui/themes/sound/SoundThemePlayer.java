/*
 * Plays short UI sound effects for named app events using the sounds of a sound theme. Each public
 * play method asks the current theme for the event's file name and passes it to playSound.
 * playSound checks the user preference, then opens the asset on a new background thread and plays
 * it through a single shared MediaPlayer. The lock on that player serialises the threads, so a new
 * sound resets whatever the player was doing before.
 */
package com.lantator.ui.themes.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;

import java.io.IOException;

public class SoundThemePlayer {

    private static final String TAG = "SoundThemePlayer";
    /**
     * Set by loadTheme during construction, so every play method can dereference it.
     */
    private SoundThemeInterface soundTheme;
    private Context ctx;
    private UberSocialPreferences prefs;
    /**
     * Shared by every playback thread and used as their lock object; it is created once and reused
     * for each sound.
     */
    private MediaPlayer player;

    public SoundThemePlayer(Context ctx, UberSocialPreferences prefs) {
        this.ctx = ctx;
        this.prefs = prefs;
        loadTheme(prefs);
        player = new MediaPlayer();
    }

    /**
     * Always installs StandardSoundTheme; the preferences argument is not read here.
     */
    public void loadTheme(UberSocialPreferences prefs) {
        this.soundTheme = new StandardSoundTheme();
    }

    /**
     * Resolves a theme file name under the assets folder, e.g. "normal/standardtap.mp3" becomes
     * "sound/themes/normal/standardtap.mp3"; a missing asset throws IOException, which playSound
     * logs.
     */
    private AssetFileDescriptor getDescriptor(String name) throws IOException{
        return ctx.getAssets().openFd("sound/themes/"+name);
    }

    /**
     * Does nothing when sound effects are off or the theme has no sound for the event. Each call
     * starts its own thread, and all threads share one player, one at a time.
     */
    private void playSound(final String name) {
        if(prefs.getPlaySoundEffects() && name != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (player) {
                    AssetFileDescriptor descriptor = null;
                    try {
                        descriptor = getDescriptor(name);
                        // The offset and length locate the sound inside the packaged asset data,
                        // so both must be passed on to setDataSource rather than the whole file
                        // descriptor alone.
                        final long start = descriptor.getStartOffset();
                        final long length = descriptor.getLength();

                        // reset returns the reused player to its idle state; setDataSource would
                        // fail with IllegalStateException on a player that has already played a
                        // sound.
                        player.reset();
                        player.setLooping(false);
                        player.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                        player.setDataSource(descriptor.getFileDescriptor(), start, length);
                        // prepare blocks until the data is ready, which is acceptable here because
                        // it runs on the worker thread rather than the caller's thread.
                        player.prepare();
                        player.start();
                    } catch (IOException e) {
                        UCLogger.e(TAG, "Can't play sound", e);
                    } catch (IllegalStateException e) {
                        UCLogger.e(TAG, "Can't play sound", e);
                    } finally {
                        // The descriptor is closed once the player has its data, whether playback
                        // started or failed.
                        if (descriptor != null) {
                            try {
                                descriptor.close();
                            } catch (IOException e) {
                                UCLogger.e(TAG, "Can't close sound", e);
                            }
                        }
                    }
                    }
                }
            });
            thread.start();

        }
    }

    public void playSendTweet() {
        playSound(soundTheme.getSendTweetSound());
    }

    public void playMenuSlideIn() {
        playSound(soundTheme.getMenuSlideInSound());
    }

    public void playMenuSlideOut() {
        playSound(soundTheme.getMenuSlideOutSound());
    }

    public void playPullToRefresh() {
        playSound(soundTheme.getPullToRefreshSound());
    }

    public void playRefreshed() {
        playSound(soundTheme.getRefreshedSound());
    }

    public void playFollow() {
        playSound(soundTheme.getFollowSound());
    }

    public void playUnfollow() {
        playSound(soundTheme.getUnfollowSound());
    }

    public void playMute() {
        playSound(soundTheme.getMuteSound());
    }

    public void playDM() {
        playSound(soundTheme.getDMSound());
    }

    public void playMention() {
        playSound(soundTheme.getMentionSound());
    }

    public void playOpenSendTweet() {
        playSound(soundTheme.getOpenSendTweetSound());
    }

    public void playNewTweetClicked() {
        playSound(soundTheme.getNewTweetClickedSound());
    }

    public void playClick() {
        playSound(soundTheme.getClickSound());
    }

}
