/*
 * Prevayler transaction that sets a task name on a SpoolJob, found by locator in the InfoJob
 * prevalent system, through setStandartTaskName. It returns the job's locator.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class SetStandartTaskName_TX implements TransactionWithQuery {

	private static final long serialVersionUID = 0L;

	final private String taskName;
	final private JobLocator jobLocator;

	public SetStandartTaskName_TX (JobLocator aJobLocator, String aTaskName) {
		this.taskName = aTaskName;
		this.jobLocator = aJobLocator;
	}

	@Override
	public Object executeAndQuery(Object prevalentSystem, Date executeTime) throws Exception
	{
		InfoJob system = (InfoJob) prevalentSystem;
      SpoolJob job = system.find(this.jobLocator);
		if (job == null) throw new RuntimeException("can't find job via job-locator: " + this.jobLocator);

		// The task name is not checked here, so a null value is passed to setStandartTaskName as
		// it is.
		job.setStandartTaskName (this.taskName);
		return job.getJobLocator();
	}
}
