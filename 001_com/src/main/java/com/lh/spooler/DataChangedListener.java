package com.lh.spooler;

import java.util.EventListener;

/**
 * Receives DataChangedEvent notifications; the event carries only its source object, so listeners
 * must read new data from it.
 */
public interface DataChangedListener extends EventListener
{

	/**
     * Invoked when a data change occurs.
     */
	public void dataChanged (DataChangedEvent event);

}
