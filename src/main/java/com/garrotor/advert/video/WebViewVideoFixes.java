/*
 * Reflection helpers that cut listener references out of framework objects: the audio focus
 * listeners of a named HTML5 video class from an AudioManager, and all of a view's listeners.
 * Every failure is swallowed, so on builds without these private fields the helpers do nothing.
 */
package com.garrotor.advert.video;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebViewVideoFixes {
	@SuppressWarnings("unchecked")
	public static void fixHtml5VideoInline(Context context) {
		removeFocusListeners(context, "android.webkit.HTML5VideoInline");
	}

	public static void fixHtml5VideoFullScreen(Context context) {
		removeFocusListeners(context, "android.webkit.HTML5VideoFullScreen");
	}

	// Removes the audio focus listeners of the given class from the AudioManager
	public static void removeFocusListeners(Context context, String type) {
		try {
			// Private AudioManager field. Its values are compared by exact runtime class name, so
			// subclasses of the named type are kept.
			Field field = AudioManager.class.getDeclaredField("mAudioFocusIdListenerMap");
			field.setAccessible(true);
			AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			@SuppressWarnings("unchecked")
			HashMap<String, Object> mAudioFocusIdListenerMap = (HashMap<String, Object>) field.get(manager);

			if (mAudioFocusIdListenerMap != null) {
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the map.
				for (Iterator<Map.Entry<String, Object>> iter = mAudioFocusIdListenerMap.entrySet().iterator(); iter.hasNext();) {
					Map.Entry<String, Object> entry = iter.next();
					Object info = entry.getValue();
					if (info != null && ((info.getClass().getName().equals(type)))) {
						iter.remove();
					}
				}
			}

		} catch (Exception e) {
		}
	}

	// Replaces the view's listener info with a fresh instance, dropping its listeners
	public static void clearListenerInfo(View view) {
		Class<?> ListenerInfo = null;
		Field mListenerInfo = null;
		Constructor<?> constructor = null;
		try {
			mListenerInfo = View.class.getDeclaredField("mListenerInfo");
			mListenerInfo.setAccessible(true);
			ListenerInfo = Class.forName("android.view.View$ListenerInfo");
			constructor = ListenerInfo.getDeclaredConstructor();
			constructor.setAccessible(true);
			if (ListenerInfo != null) {
				// A fresh ListenerInfo drops every listener held in the old one.
				mListenerInfo.set(view, constructor.newInstance());
			}
		} catch (Exception e) {

		} finally {
			// Accessibility is reset even after a failure, undoing the earlier setAccessible(true)
			// calls.
			if (mListenerInfo != null) {
				mListenerInfo.setAccessible(false);
			}
			if (constructor != null) {
				constructor.setAccessible(false);
			}
		}
	}

}
