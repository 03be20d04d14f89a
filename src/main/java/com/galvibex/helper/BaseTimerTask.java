/*
 * Timer task base that obliges subclasses to supply a runTask method.
 */
package com.galvibex.helper;

import java.util.TimerTask;

public abstract class BaseTimerTask extends TimerTask {

	public abstract void runTask();
}
