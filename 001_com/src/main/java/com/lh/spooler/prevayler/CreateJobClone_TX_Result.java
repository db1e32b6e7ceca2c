/*
 * An immutable pair returned by CreateJobClone_TX. It holds the clone's locator and the
 * ChangeInfoJobStateOperationResult from attaching the clone to the source job's parent. Both are
 * set once and read through the getters.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.ChangeInfoJobStateOperationResult;
import com.lh.spooler.JobLocator;

public class CreateJobClone_TX_Result {
	private static final long serialVersionUID = 0;

	private final JobLocator cloneLocator;
	private final ChangeInfoJobStateOperationResult changeInfoJobStateOperationResult;

	public CreateJobClone_TX_Result(JobLocator aLocator, ChangeInfoJobStateOperationResult aOperationResult) {
		cloneLocator = aLocator;
		changeInfoJobStateOperationResult = aOperationResult;
	}

	public JobLocator getCloneLocator() {
		return cloneLocator;
	}

	public ChangeInfoJobStateOperationResult getChangeInfoJobStateOperationResult() {
		return changeInfoJobStateOperationResult;
	}
}
