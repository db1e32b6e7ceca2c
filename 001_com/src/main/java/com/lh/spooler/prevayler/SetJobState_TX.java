/*
 * Prevayler transaction that looks up a SpoolJob by locator in the InfoJob prevalent system and
 * sets its state.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class SetJobState_TX implements TransactionWithQuery{

	private static final long serialVersionUID = 0L;
	
	/**
	 * Boxed value passed straight to setState without any range check at this point.
	 */
	final private Integer jobState;
	final private JobLocator jobLocator;

	public SetJobState_TX (JobLocator aJobLocator, Integer aJobState) {
		this.jobState = aJobState;
		this.jobLocator = aJobLocator;
	}

	@Override
	public Object executeAndQuery(Object prevalentSystem, Date executeTime) throws Exception {
		InfoJob system = (InfoJob) prevalentSystem;
		SpoolJob job = system.find(this.jobLocator);
		if (job == null) throw new RuntimeException("can't find job via job-locator: " + this.jobLocator);
		// Unlike the sibling setters, the result is whatever setState returns, not the job's
		// locator.
		return job.setState(this.jobState);
	}
	
}
