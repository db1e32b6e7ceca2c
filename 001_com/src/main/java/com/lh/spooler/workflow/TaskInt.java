package com.lh.spooler.workflow;

import com.lh.spooler.SpoolJob;

/**
 * All implementation of tasks have to support this interface in order to be used
 * by the spooler
 */
public interface TaskInt
{
	/**
	 * Start executing the job 
	 */
	public void startTask (SpoolJob aJobLocator);
	/**
	 * Stop job execution
	 */
	public void stopTask();
}
