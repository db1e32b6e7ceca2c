/*
 * Prevayler transaction that removes the job with the given locator from the Core prevalent
 * system.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.JobLocator;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class RemoveInfoJobFromList_TX implements TransactionWithQuery{

	private static final long serialVersionUID = 0L; 
	
	final private JobLocator jobLocator;
	
	public RemoveInfoJobFromList_TX (JobLocator aJobLocator) {
		this.jobLocator = aJobLocator;
	}
	
	@Override
	public Object executeAndQuery(Object prevalentSystem, Date executeTime) throws Exception
	{
		Core system = (Core) prevalentSystem;
		system.remove(this.jobLocator);
		// The stored locator is returned whatever Core.remove does with it.
		return this.jobLocator;
	}

}
