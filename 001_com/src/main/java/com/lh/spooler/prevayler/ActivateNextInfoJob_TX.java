/*
 * A Prevayler transaction that asks the Core system to activate the next queued job and returns
 * the locator that Core call yields.
 */
package com.lh.spooler.prevayler;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class ActivateNextInfoJob_TX implements TransactionWithQuery {
	private static final long serialVersionUID = 0;

	public ActivateNextInfoJob_TX() {
	}

	public Object executeAndQuery(Object prevalentSystem, Date date) throws Exception {
		Core system = (Core) prevalentSystem;
		return system.activateNextInfoJob();
	}

}
