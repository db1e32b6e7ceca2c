/*
 * Prevayler transaction that asks the GUIDGenerator prevalent system for the next ID in one name
 * space. It returns that ID as the query result.
 */
package com.lh.spooler.prevayler;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class GetNextID_TX implements TransactionWithQuery{

	private static final long serialVersionUID = 0L;
	
	final private String nameSpace;

	public GetNextID_TX (String nameSpace) {
				
		this.nameSpace = nameSpace;
	}

	@Override
	public Object executeAndQuery(Object prevalentSystem, Date executeTime) throws Exception {
		// The cast throws ClassCastException unless the transaction runs against a GUIDGenerator.
		GUIDGenerator system = (GUIDGenerator) prevalentSystem;
		return system.getNextID(this.nameSpace);
	}
	
}
