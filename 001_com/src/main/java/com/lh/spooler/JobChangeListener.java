/*
 * Callback interface for receiving JobChangeEvent notifications.
 */
package com.lh.spooler;

import java.util.EventListener;

public interface JobChangeListener extends EventListener {
	public void jobChanged(JobChangeEvent aEvent);
}
