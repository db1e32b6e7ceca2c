/*
 * An immutable pair returned by AddJobChild_TX. It holds the new child's locator and the
 * ChangeInfoJobStateOperationResult from attaching that child to its parent. Both are set once in
 * the constructor and read through the two getters.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.ChangeInfoJobStateOperationResult;
import com.lh.spooler.JobLocator;

public class AddJobChild_TX_Result {
	private static final long serialVersionUID = 0;

	private final JobLocator childLocator;
	private final ChangeInfoJobStateOperationResult changeInfoJobStateOperationResult;

	public AddJobChild_TX_Result(JobLocator aLocator, ChangeInfoJobStateOperationResult aOperationResult) {
		childLocator = aLocator;
		changeInfoJobStateOperationResult = aOperationResult;
	}

	public JobLocator getChildLocator() {
		return childLocator;
	}

	public ChangeInfoJobStateOperationResult getChangeInfoJobStateOperationResult() {
		return changeInfoJobStateOperationResult;
	}
}
