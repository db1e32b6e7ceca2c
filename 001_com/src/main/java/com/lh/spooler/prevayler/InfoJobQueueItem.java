package com.lh.spooler.prevayler;

import com.lh.spooler.JobLocator;

import java.io.Serializable;

public class InfoJobQueueItem implements Serializable {

	final public JobLocator job;
	final public String queue;
	
	/**
	 * Holds a job locator together with the name of its queue; neither argument is checked for
	 * null.
	 */
	public InfoJobQueueItem(JobLocator aJob, String aQueue) {
		job = aJob;
		queue = aQueue;
	}

	/** serialVersionUID - bevor changing this class, please learn the
	 *  java object serializing API completly (this is not the Prevayler API!)
	**/
	private static final long serialVersionUID = 1;
	
}
