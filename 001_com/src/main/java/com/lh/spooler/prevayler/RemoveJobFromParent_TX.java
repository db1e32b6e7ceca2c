/*
 * Prevayler transaction that detaches a child SpoolJob from its parent in the InfoJob prevalent
 * system. It returns whatever the parent's removeChild call yields.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class RemoveJobFromParent_TX implements TransactionWithQuery{

	private static final long serialVersionUID = 0L;
	
	private JobLocator jobLocator;

	public RemoveJobFromParent_TX (JobLocator aJobLocator) {
		this.jobLocator = aJobLocator;
	}

	@Override
	public Object executeAndQuery(Object prevalentSystem, Date executeTime) throws Exception
	{
		InfoJob system = (InfoJob) prevalentSystem;
		SpoolJob job = system.find(this.jobLocator);
		if (job == null) throw new RuntimeException("can't find job via job-locator: " + jobLocator);
		// InfoJobs are rejected because, as the message states, they have no parent job. Only
		// other jobs reach getParentJob().removeChild, and a missing job is rejected on the line
		// before.
		if (job instanceof InfoJob) throw new RuntimeException("info-job can't be removed from parent - it has no parent job: " + jobLocator);
		return job.getParentJob().removeChild(job);
	}
	
}
