/*
 * Holds one parsed user stream event: its type, the target and source users, and an optional
 * attached object whose class depends on the event. Values are set only in the constructors and
 * read back through getters.
 */
package com.lantator.net.api.twitter.streaming;

import com.lantator.model.twitter.User;

public class UserStreamEvent {
	
	private UserStreamEvents eventType;
	private User target;
	private User source;
	/**
	 * UserStream stores a Tweet here for favorite events and a TwitterList for list events.
	 */
	private Object targetObject;

	public UserStreamEvent(UserStreamEvents eventType, User target, User source, Object targetObject) {
		this.eventType = eventType;
		this.target = target;
		this.source = source;
		this.targetObject = targetObject;
	}
	
	/**
	 * Used for event types that carry no attached object, so getTargetObject returns null.
	 */
	public UserStreamEvent(UserStreamEvents eventType, User target, User source) {
		this.eventType = eventType;
		this.target = target;
		this.source = source;
		this.targetObject = null;
	}
	
	public UserStreamEvents getEventType() {
		return eventType;
	}

	public User getTarget() {
		return target;
	}

	public User getSource() {
		return source;
	}

	public Object getTargetObject() {
		return targetObject;
	}
}
