/*
 * Prevayler transaction that applies every entry of a variable map to one SpoolJob found by
 * locator in the InfoJob prevalent system. It returns the job's locator.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.prevayler.TransactionWithQuery;

public class SetJobVariables_TX implements TransactionWithQuery{

	private static final long serialVersionUID = 0L;
	
	private Map variables;
	private JobLocator jobLocator;

	public SetJobVariables_TX (JobLocator aJobLocator, Map aVarialbes) {
		this.variables = aVarialbes;
		this.jobLocator = aJobLocator;
	}

	@Override
	public Object executeAndQuery(Object prevalentSystem, Date executeTime) throws Exception
	{
		InfoJob system = (InfoJob) prevalentSystem;
        SpoolJob job = system.find(this.jobLocator);
		if (job == null) throw new RuntimeException("can't find job via job-locator: " + this.jobLocator);
		
		// Entries are applied one at a time through setVar in the map's iteration order. An empty
		// map leaves the job untouched but still returns its locator.
		Iterator it = this.variables.entrySet().iterator();
		while (it.hasNext()){
			Map.Entry entry = (Map.Entry) it.next();
			// Keys and values must be Strings. Otherwise the cast throws ClassCastException
			// partway through the loop, after earlier entries have already been set.
			job.setVar((String)entry.getKey(),(String)entry.getValue() );
		}
		return job.getJobLocator();
	}
	
}
