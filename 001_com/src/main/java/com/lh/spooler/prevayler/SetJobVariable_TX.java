/*
 * Prevayler transaction that sets one named string variable on a SpoolJob found by locator in the
 * InfoJob prevalent system. It returns the job's locator.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class SetJobVariable_TX implements TransactionWithQuery{

	private static final long serialVersionUID = 0L;
	
	final private String name;
	final private String value;
	final private JobLocator jobLocator;

	public SetJobVariable_TX (JobLocator aJobLocator, String aName, String aValue) {
		this.name = aName;
		this.value = aValue;
		this.jobLocator = aJobLocator;
	}

	@Override
	public Object executeAndQuery(Object prevalentSystem, Date executeTime) throws Exception
	{
		InfoJob system = (InfoJob) prevalentSystem;
        SpoolJob job = system.find(this.jobLocator);
		// A missing job aborts the transaction with a RuntimeException that names the locator.
		if (job == null) throw new RuntimeException("can't find job via job-locator: " + this.jobLocator);

		// Name and value go to setVar unchecked, so null values reach the job as they are.
		job.setVar(this.name, this.value);
		return job.getJobLocator();
	}
	
}
