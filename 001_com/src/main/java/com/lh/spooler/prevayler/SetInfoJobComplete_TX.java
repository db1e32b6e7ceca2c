/*
 * Prevayler transaction that tells the Core prevalent system that an info job in the named queue
 * is complete. It returns the locator it was built with.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.JobLocator;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class SetInfoJobComplete_TX implements TransactionWithQuery{

	private static final long serialVersionUID = 0L; 
	
	final private JobLocator jobLocator;
	final private String queueName;
	
	public SetInfoJobComplete_TX (JobLocator aJobLocator, String aQueueName) {
		// Null checks at construction stop a transaction with a missing locator or queue name from
		// being created, so it is never executed.
		if (aJobLocator == null) throw new IllegalArgumentException ("job-locator can't be NULL");
		if (aQueueName == null) throw new IllegalArgumentException ("queue-name can't be NULL");
		
		this.jobLocator = aJobLocator;
		this.queueName = aQueueName;
	}
	
	@Override
	public Object executeAndQuery(Object prevalentSystem, Date executeTime) throws Exception
	{
		Core system = (Core) prevalentSystem;
		system.setInfoJobComplete(this.jobLocator, this.queueName);
		return this.jobLocator;
	}

}
