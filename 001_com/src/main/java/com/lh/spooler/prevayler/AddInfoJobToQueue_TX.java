/*
 * A Prevayler transaction that assigns a registered job to a named queue in the Core system and
 * returns the job's locator to the caller.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.JobLocator;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class AddInfoJobToQueue_TX implements TransactionWithQuery {
	private static final long serialVersionUID = 0;

	private final JobLocator jobLocator;
	private final String queueName;

	public AddInfoJobToQueue_TX(JobLocator aJobLocator, String aQueueName) {
		// Null arguments are rejected while the transaction object is built, so they fail before
		// it is submitted rather than inside the prevalent system.
		if (aJobLocator == null) {
			throw new IllegalArgumentException("job-locator can't be NULL");
		}
		if (aQueueName == null) {
			throw new IllegalArgumentException("queue-name can't be NULL");
		}
		jobLocator = aJobLocator;
		queueName = aQueueName;
	}

	public Object executeAndQuery(Object prevalentSystem, Date date) throws Exception {
		Core system = (Core) prevalentSystem;
		system.addToQueue(jobLocator, queueName);
		return jobLocator;
	}
}
