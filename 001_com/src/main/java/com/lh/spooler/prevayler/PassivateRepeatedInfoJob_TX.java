/*
 * Prevayler transaction that has the Core prevalent system passivate a repeated info job by its
 * locator. Unlike PassivateInfoJob_TX, it takes no queue name.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.JobLocator;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class PassivateRepeatedInfoJob_TX implements TransactionWithQuery{

	private static final long serialVersionUID = 0L; 
	
	final private JobLocator jobLocator;
	
	public PassivateRepeatedInfoJob_TX (JobLocator aJobLocator) {
		if (aJobLocator == null) throw new IllegalArgumentException ("job-locator can't be NULL");
		
		this.jobLocator = aJobLocator;
	}
	
	@Override
	public Object executeAndQuery(Object prevalentSystem, Date executeTime) throws Exception
	{
		Core system = (Core) prevalentSystem;
		system.passivateRepeatedInfoJob( this.jobLocator );
		// The result is the locator given to the constructor, not a value from Core.
		return this.jobLocator;
	}

}
