/*
 * A Prevayler transaction that appends a message to one SpoolJob's history, stamped with the
 * transaction date, and returns that job's locator.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class AddJobHistoryMessage_TX implements TransactionWithQuery {
	private static final long serialVersionUID = 0;

	private final String message;
	private final JobLocator jobLocator;

	public AddJobHistoryMessage_TX(JobLocator aJobLocator, String aMessage) {
		// Messages over 1000 characters are cut to their first 999 here, before the transaction is
		// submitted. A 1001-character message keeps 999 characters, while one of 1000 is kept
		// whole.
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
		// Unlike the error transaction, this call adds an entry to the history. It uses the
		// transaction date, so a replay gives the same time.
		job.addHistory(message, date.getTime());
		return job.getJobLocator();
	}

}
