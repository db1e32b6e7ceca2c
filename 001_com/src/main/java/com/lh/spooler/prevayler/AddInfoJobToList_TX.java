/*
 * A Prevayler transaction that records a job locator together with its input-interface job ID as a
 * new item in the Core system's item store, then returns the locator.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.JobLocator;
import com.lh.spooler.input.InputInterfaceJobID;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class AddInfoJobToList_TX implements TransactionWithQuery {
	private static final long serialVersionUID = 0;

	private final JobLocator jobLocator;
	private final InputInterfaceJobID interfaceJobID;

	public AddInfoJobToList_TX(JobLocator aJobLocator,
			InputInterfaceJobID aInterfaceJobID) {
		jobLocator = aJobLocator;
		interfaceJobID = aInterfaceJobID;
	}

	/**
	 * A later AddInfoJobToQueue_TX for this locator needs the item created here, or
	 * Core.addToQueue throws.
	 */
	public Object executeAndQuery(Object prevalentSystem, Date date) throws Exception {
		Core system = (Core) prevalentSystem;
		system.add(jobLocator, interfaceJobID);
		return jobLocator;
	}
}
