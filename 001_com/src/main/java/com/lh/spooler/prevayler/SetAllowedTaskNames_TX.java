/*
 * Prevayler transaction that replaces the allowed task names of a SpoolJob found by locator in the
 * InfoJob prevalent system. It returns the job's own locator.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Date;
import java.util.List;

import org.prevayler.TransactionWithQuery;

public class SetAllowedTaskNames_TX implements TransactionWithQuery {

	private static final long serialVersionUID = 0L;

	/**
	 * Kept as given and handed unchanged to setAllowedTaskNames; it is serialized with the
	 * transaction, like every other field.
	 */
	final private List taskNames;
	final private JobLocator jobLocator;

	public SetAllowedTaskNames_TX (JobLocator aJobLocator, List aNames) {
		this.taskNames = aNames;
		this.jobLocator = aJobLocator;
	}

	@Override
	public Object executeAndQuery(Object prevalentSystem, Date executeTime) throws Exception
	{
		InfoJob system = (InfoJob) prevalentSystem;
        SpoolJob job = system.find(this.jobLocator);
		if (job == null) throw new RuntimeException("can't find job via job-locator: " + this.jobLocator);

		job.setAllowedTaskNames(this.taskNames);
		return job.getJobLocator();
	}

}
