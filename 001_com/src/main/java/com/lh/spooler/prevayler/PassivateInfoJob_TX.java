/*
 * Prevayler transaction that has the Core prevalent system passivate an info job within the named
 * queue. It returns the same locator it was built with.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.JobLocator;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class PassivateInfoJob_TX implements TransactionWithQuery{

	private static final long serialVersionUID = 0L; 
	
	final private JobLocator jobLocator;
	final private String queueName;
	
	public PassivateInfoJob_TX (JobLocator aJobLocator, String aQueueName) {
		// Both arguments are checked here, so a transaction with a null locator or queue name is
		// never created and never reaches Core.
		if (aJobLocator == null) throw new IllegalArgumentException ("job-locator can't be NULL");
		if (aQueueName == null) throw new IllegalArgumentException ("queue-name can't be NULL");
		
		this.jobLocator = aJobLocator;
		this.queueName = aQueueName;
	}
	
	@Override
	public Object executeAndQuery(Object prevalentSystem, Date executeTime) throws Exception
	{
		Core system = (Core) prevalentSystem;
		system.passivateInfoJob( this.jobLocator, this.queueName );
		return this.jobLocator;
	}

}
