/*
 * A Prevayler transaction that initialises an InfoJob with its ID, interface ID and create time.
 * It then adds one first SpoolJob child with its own job ID, the same interface ID and the same
 * time, and returns that child's locator.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.InfoJob;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.input.InputInterfaceJobID;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class CreateNewJob_TX implements TransactionWithQuery {
	private static final long serialVersionUID = 0;

	private final Long infoJobID;
	private final Long jobID;
	private final InputInterfaceJobID interfaceJobID;

	public CreateNewJob_TX(Long aInfoJobID, Long aJobID, InputInterfaceJobID aInterfaceJobID) {
		infoJobID = aInfoJobID;
		jobID = aJobID;
		interfaceJobID = aInterfaceJobID;
	}

	public Object executeAndQuery(Object prevalentSystem, Date date) throws Exception {
		InfoJob system = (InfoJob) prevalentSystem;
		// The InfoJob's fields are set before the child is added, and both use the transaction
		// date so that a replay gives identical times.
		system.setJobID(infoJobID);
		system.setInterfaceJobID(interfaceJobID);
		system.setCreateTime(date.getTime());
		SpoolJob sj = new SpoolJob();
		sj.setJobID(jobID);
		sj.setInterfaceJobID(interfaceJobID);
		sj.setCreateTime(date.getTime());
		system.addChild(sj);
		// The returned locator is the new child's, not the InfoJob's.
		return sj.getJobLocator();
	}
}
