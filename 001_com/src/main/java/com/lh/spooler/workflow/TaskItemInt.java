package com.lh.spooler.workflow;

import com.lh.spooler.SpoolJob;

/**
 * All implementation of task items have to support this interface in order to be used
 * by the spooler
 */
public interface TaskItemInt
{
	/**
	 * Start executing the job item
	 * @param aJobLocator job
	 */
	public void startTaskItem (SpoolJob aJobLocator);
	
	/**
	 * Stop job item execution
	 */
	public void stopTaskItem();
}
