/*
 * A Prevayler transaction that marks one job as active in a named queue of the Core system. It
 * returns the same job locator it was given as its query result.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.JobLocator;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class ActivateInfoJob_TX implements TransactionWithQuery {
	private static final long serialVersionUID = 0;

	private final JobLocator jobLocator;
	private final String queueName;

	public ActivateInfoJob_TX(JobLocator aJobLocator, String aQueueName) {
		jobLocator = aJobLocator;
		queueName = aQueueName;
	}

	public Object executeAndQuery(Object prevalentSystem, Date date) throws Exception {
		Core system = (Core) prevalentSystem;
		system.activateInfoJob(jobLocator, queueName);
		return jobLocator;
	}

}
