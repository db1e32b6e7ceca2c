/*
 * A Prevayler transaction run against an InfoJob that creates a new SpoolJob as a child of an
 * existing job, with the transaction date as its create time. The child takes the parent's
 * interface ID, sort variable, queue, base name, reprint and printer-fix flags. It also takes the
 * parent's variables, except a fixed set of per-run keys and all EOMS keys. The result pairs the
 * child's locator with the state result from attaching it to the parent.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.ChangeInfoJobStateOperationResult;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.prevayler.TransactionWithQuery;

public class AddJobChild_TX implements TransactionWithQuery {
	private static final long serialVersionUID = 0;

	private JobLocator parentLocator;
	private Long childID;
	private List allowedTaskNames;
	private String standartTaskName;

	public AddJobChild_TX(JobLocator aParentLocator, Long aJobID, List aAllowedTaskNames, String aStandartTaskName) {
		parentLocator = aParentLocator;
		childID = aJobID;
		allowedTaskNames = aAllowedTaskNames;
		standartTaskName = aStandartTaskName;
	}

	public Object executeAndQuery(Object prevalentSystem, Date date) throws Exception {
		InfoJob system = (InfoJob) prevalentSystem;
		// The parent must already exist in this InfoJob; an unknown locator aborts the transaction
		// with a RuntimeException.
		final SpoolJob parent = system.find(parentLocator);
		if (parent == null) {
			throw new RuntimeException("can't find job via job-locator: " + parentLocator);
		}
		SpoolJob child = new SpoolJob();
		// The time comes from the transaction date rather than the clock, so replaying the journal
		// yields the same create time.
		child.setCreateTime(date.getTime());
		child.setJobID(childID);
		if (allowedTaskNames != null) {
			child.setAllowedTaskNames(allowedTaskNames);
		}
		if (standartTaskName != null) {
			child.setStandartTaskName(standartTaskName);
		}
		// The child is attached before its remaining fields are set, so the values below are
		// filled in after it is already part of the parent.
		ChangeInfoJobStateOperationResult operationResult = parent.addChild(child);
		child.setInterfaceJobID(parent.getInterfaceJobID());
		child.setJobPrinter_fix(false);
		child.setSortVar(parent.getSortVar());
		child.setQueueName(parent.getQueueName());
		child.setBaseName(parent.getBaseName());
		child.setReprint(parent.isReprint());
		Map vars = parent.getVars();
		vars.remove("SOURCENAME");
		vars.remove("INCOMINGSIZE");
		vars.remove("TASKNAME");
		vars.remove("TASKITEMNAME");
		vars.remove("LOCALQUEUE");
		vars.remove("PRINTER_LOCATOR");
		vars.remove("DATATYPE");
		vars.remove("OMS_START");
		vars.remove("OMS_STOP");
		vars.remove("O2O_DESTINATION_HOST");
		vars.remove("O2O_DESTINATION_DELETED");
		vars.remove("O2O_DESTINATION_PORT");
		vars.remove("O2O_SOURCE_DELETED");
		vars.remove("O2O_TRANSFERED");
		// EOMS
		for (Object key : new HashSet<>(vars.keySet())) {
			if (key.toString().startsWith("EOMS:")) {
				vars.remove(key);
			}
		}
		// Keys and values are cast to String, so a non-String entry left in the map throws
		// ClassCastException and aborts the transaction.
		for (Iterator it = vars.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			child.setVar((String) entry.getKey(), (String) entry.getValue());
		}
		// The key was stripped above, so every child starts with O2O_TRANSFERED set to false
		// whatever the parent held.
		child.setVar("O2O_TRANSFERED", "false");
		child.setJobPrinter_fix(parent.isJobPrinter_fix());
		return new AddJobChild_TX_Result(child.getJobLocator(), operationResult);
	}

}
