/*
 * Reaches into the hidden android.webkit HTML5 video classes by reflection to sit between their
 * MediaPlayer and the video view. hookMediaPlayer reads the current video view and player from
 * static fields and installs itself as the player's prepared and seek listener. onPrepared passes
 * the event on to the view, and each finished seek captures the view's static timer so
 * releaseTimer can cancel it later. The singleton keeps only weak references, so it never keeps
 * the view or the timer alive.
 */
package com.garrotor.advert.video;

import android.media.MediaPlayer;

import com.garrotor.advert.DebugLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

public class HtmlVideoReflector implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
	private WeakReference<Object> videoViewRef = new WeakReference<Object>(null);
	private WeakReference<Timer> timerRef = new WeakReference<Timer>(null);
	/**
	 * Stays null when HTML5VideoView or its mTimer field cannot be found. The catch in syncTimer
	 * then absorbs the resulting NullPointerException.
	 */
	private Field timerField;

	private Class<?> videoViewClass;

	private HtmlVideoReflector() {
		initReflection();
	}

	private void initReflection() {
		try {
			videoViewClass = Class.forName("android.webkit.HTML5VideoView");
			timerField = videoViewClass.getDeclaredField("mTimer");
			timerField.setAccessible(true);
		} catch (Exception noe) {

		}

	}

	private static HtmlVideoReflector instance;

	public static HtmlVideoReflector getInstance() {
		if (instance == null) {
			instance = new HtmlVideoReflector();
		}
		return instance;
	}

	public void hookMediaPlayer() {
		try {
			if (!findVideoView()) {
				return;
			}
			MediaPlayer player = findMediaPlayer();
			if (player != null) {
				// These calls replace the listeners the player had, so the view no longer gets
				// these callbacks directly; that is why onPrepared forwards them.
				player.setOnPreparedListener(this);
				player.setOnSeekCompleteListener(this);
			}

		} catch (Exception e) {
			DebugLog.debug("prepared: " + e.getMessage());
		}
	}

	// Forwards to the video view's own onPrepared
	@Override
	public void onPrepared(MediaPlayer player) {
		Object videoView = videoViewRef.get();
		if (videoView != null) {
			try {
				Method real = videoViewClass.getDeclaredMethod("onPrepared", MediaPlayer.class);
				real.invoke(videoView, player);
			} catch (Exception e) {
				DebugLog.debug("prepend: " + e.getMessage());
			}
		}
	}

	public void releaseTimer() {
		Timer timer = timerRef.get();
		if (timer != null) {
			timer.cancel();
			timer.purge();
			// Reset so that a second call does nothing until a later seek captures a timer again.
			timerRef = new WeakReference<Timer>(null);
		}
	}

	private void syncTimer() {
		try {
			Timer timer = (Timer) timerField.get(null);
			if (timer != null) {
				timerRef = new WeakReference<Timer>(timer);
			}
		} catch (Exception e) {
			DebugLog.debug("getTime: " + e.getMessage());
		}
	}

	private boolean findVideoView() throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
		Class<?> clazz = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");
		Field field = clazz.getDeclaredField("mHTML5VideoView");
		field.setAccessible(true);
		// Passing null reads a static field. A null value means there is no video view yet, and
		// nothing is hooked.
		Object videoView = field.get(null);
		if (videoView != null) {
			videoViewRef = new WeakReference<Object>(videoView);
		} else {
			return false;
		}
		return true;
	}

	private MediaPlayer findMediaPlayer() throws ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		Field field = videoViewClass.getDeclaredField("mPlayer");
		field.setAccessible(true);
		Object mediaPlayer = field.get(null);
		if (mediaPlayer instanceof MediaPlayer) {
			return (MediaPlayer) mediaPlayer;
		} else {
			return null;
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		syncTimer();
	}
}
