/*
 * Fullscreen host screen for a web view's video, given its VideoWebChromeClient through a
 * VideoHolder in the intent data. It registers as fullscreen listener, completion listener and
 * video callback, gets a PlayerLifecycle from VideoComponentFactory and forwards resume and pause
 * to it. release tears everything down once, either when the screen pauses while finishing or when
 * its content is hidden while paused. Completion or the end of the video finishes the activity.
 */
package com.garrotor.advert.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garrotor.advert.mraid.AdFragment;

public class VideoActivity extends AdFragment implements MediaPlayer.OnCompletionListener, VideoCallback {

	public static class VideoHolder {
		private final VideoWebChromeClient video;

		public VideoHolder(VideoWebChromeClient video) {
			this.video = video;
		}

		public VideoWebChromeClient getVideo() {
			return video;
		}
	}

	private class VisibilityLayout extends FrameLayout {
		public VisibilityLayout(Context context) {
			super(context);
		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);
			// once hidden while paused, release the video and close
			if (visibility != VISIBLE && paused) {
				release();
				Activity containerActivity = getActivity();
				if (!containerActivity.isFinishing()) {
					containerActivity.finish();
				}
			}
		}
	}

	/**
	 * Null when no video was given or the fullscreen listener was refused, and again after
	 * release. Every use checks for null.
	 */
	private PlayerLifecycle controller;
	/**
	 * Read by VisibilityLayout to tell a hidden paused screen from a visible one.
	 */
	private boolean paused = false;
	private VideoWebChromeClient video;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity activity = getActivity();
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		activity.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The intent data must be a VideoHolder, or this cast throws.
		this.video = ((VideoHolder) getIntentData()).getVideo();
		if (video == null) {
			activity.finish();
		} else if (!video.addFullscreenListener(this)) {
			video = null;
			activity.finish();
		} else {
			controller = VideoComponentFactory.createPlayerHandler(activity, video);
			video.setCompletionListener(this);
			video.setVideoCallback(this);
		}

		// These window flags are set even when the activity is already finishing.
		final Window w = activity.getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// The window manager comes from this context, other services from the web view's original context
	@Override
	public Object getSystemService(String service) {
		if (service.equals(Context.WINDOW_SERVICE)) {
			return super.getSystemService(service);
		}

		if (video != null) {
			VideoWebView session = video.getActiveWebView();
			if (session != null) {
				return session.getOriginalContext().getSystemService(service);
			}
		}
		return super.getSystemService(service);
	}

	@Override
	protected void onFragmentResume() {
		paused = false;
		super.onResume();
		if (controller != null) {
			controller.onResume();
		}
	}

	@Override
	protected void onFragmentPause() {
		paused = true;
		super.onPause();
		Activity activity = getActivity();
		boolean finishing = activity.isFinishing();
		if (controller != null) {
			controller.onPause(false, finishing, activity.getChangingConfigurations());
		}

		// A pause that is not finishing keeps the video. Teardown then waits for the visibility
		// change or a later finishing pause.
		if (finishing) {
			release();
		}
	}

	/**
	 * Nulls both fields, so a second call does nothing. The controller is destroyed before the
	 * custom view is hidden.
	 */
	private void release() {
		if (controller != null) {
			controller.onDestroy();
			controller = null;
		}
		if (video != null) {
			if (video.isFullscreen()) {
				video.onHideCustomView();
			}
			video.removeFullscreenListener(this);
			video = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Activity containerActivity = getActivity();
		containerActivity.finish();
	}

	public void showContent(View view) {
		Activity containerActivity = getActivity();
		// Wrapping the view in VisibilityLayout is what lets a hidden, paused screen release the
		// video.
		final FrameLayout contentView = new VisibilityLayout(containerActivity);
		contentView.setBackgroundResource(android.R.color.black);
		contentView.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		containerActivity.setContentView(contentView);
	}

	@Override
	public void onVideoStarted() {
	}

	@Override
	public void onVideoFinished() {
		final Activity containerActivity = getActivity();
		if (!containerActivity.isFinishing()) {
			containerActivity.finish();
		}

	}
}
