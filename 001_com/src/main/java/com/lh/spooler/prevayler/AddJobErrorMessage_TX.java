/*
 * A Prevayler transaction that stores an error message on one SpoolJob, stamped with the
 * transaction date, and returns that job's locator.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class AddJobErrorMessage_TX implements TransactionWithQuery {
	private static final long serialVersionUID = 0;

	private final String message;
	private final JobLocator jobLocator;

	public AddJobErrorMessage_TX(JobLocator aJobLocator, String aMessage) {
		// Messages over 1000 characters are cut to their first 999 in the constructor, so the
		// transaction already holds the short text. A 1500-character message keeps 999 characters,
		// and one of exactly 1000 keeps all 1000.
		message = (aMessage != null && aMessage.length() > 1000) ? aMessage
				.substring(0, 999) : aMessage;
		jobLocator = aJobLocator;
	}

	public Object executeAndQuery(Object prevalentSystem, Date date) throws Exception {
		InfoJob system = (InfoJob) prevalentSystem;
		final SpoolJob job = system.find(jobLocator);
		if (job == null) {
			throw new RuntimeException("can't find job via job-locator: " + jobLocator);
		}
		// The transaction date rather than the clock is used as the error time, so a replay gives
		// the same value.
		job.setLastError(message, date.getTime());
		return job.getJobLocator();
	}

}
