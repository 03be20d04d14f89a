/*
 * A session attached with setSession decides where services and activity starts go. The session is
 * asked for a service first, the window service then comes from its activity context, and anything
 * else falls back to the base context. Activity starts likewise go to the session's activity
 * context when there is one, otherwise to the base context, with NEW_TASK added when the base is
 * not an Activity.
 */
package com.garrotor.advert.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

/**
 * Redirects system services and activity starts to the contexts of the attached video web view.
 */
public class SessionContextWrapper extends ContextWrapper {
	/**
	 * Null until setSession is called. While it is null, every call behaves like a plain
	 * ContextWrapper, except that activity starts may add NEW_TASK.
	 */
	private VideoWebView session;

	public SessionContextWrapper(Context base) {
		super(base);
	}

	public void setSession(VideoWebView session) {
		this.session = session;
	}

	@Override
	public Object getSystemService(String name) {
		if (session == null) {
			return super.getSystemService(name);
		} else {
			// A non-null answer from the session wins over every other source, including for the
			// window service.
			Object service = session.getSystemServiceForAd(name);
			if (service == null) {
				if (name.equals(Context.WINDOW_SERVICE)) { // Redirect WindowMgr to an attached activity
					Context activityContext = resolveActivityContext();
					if (activityContext != null) {
						return activityContext.getSystemService(name);
					}
				}
				// Reached when the session returns null for any other name, or for the window
				// service when no activity context is attached.
				service = super.getSystemService(name);

			}

			return service;
		}
	}

	private Context resolveActivityContext() {
		if (session != null) {
			Context activityContext = session.getActivityContext();
			if (activityContext != null) {
				return activityContext;
			}
		}
		return null;
	}

	@Override
	public void startActivity(Intent intent) {
		Context activityContext = resolveActivityContext();
		if (activityContext != null) {
			activityContext.startActivity(intent);
		} else {
			// Starting from a non-activity context needs NEW_TASK; it is added to any flags the
			// caller set.
			if (!(getBaseContext() instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			super.startActivity(intent);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void startActivity(Intent intent, Bundle options) {
		Context activityContext = resolveActivityContext();
		if (activityContext != null) {
			activityContext.startActivity(intent, options);
		} else {
			// Follows the same rule as the one-argument form, and the options bundle is passed
			// through as given.
			if (!(getBaseContext() instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			super.startActivity(intent, options);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void startActivities(Intent[] intents) {
		Context activityContext = resolveActivityContext();
		if (activityContext != null) {
			activityContext.startActivities(intents);
		} else {
			if (!(getBaseContext() instanceof Activity)) {
				// Every intent gets NEW_TASK added to its other flags.
				for (Intent intent : intents) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			}
			super.startActivities(intents);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void startActivities(Intent[] intents, Bundle options) {
		Context activityContext = resolveActivityContext();
		if (activityContext != null) {
			activityContext.startActivities(intents, options);
		} else {
			// The caller's intent objects are modified in place, so the flag stays on them after
			// the call.
			if (!(getBaseContext() instanceof Activity)) {
				for (Intent intent : intents) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			}
			super.startActivities(intents, options);
		}
	}

}
