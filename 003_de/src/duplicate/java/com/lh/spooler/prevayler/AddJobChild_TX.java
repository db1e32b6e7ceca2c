/*
 * Prevayler transaction that creates a new child job under an existing parent and returns the
 * child's locator together with the add result. The child gets its ID and optional task settings
 * and is attached via addChild. It then inherits the parent's interface ID, sort, queue, base
 * name, reprint flag, cleaned variables and printer-fix flag.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.ChangeInfoJobStateOperationResult;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.util.JobUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.prevayler.TransactionWithQuery;

public class AddJobChild_TX implements TransactionWithQuery {
	
	private static final long serialVersionUID = 0l;
	
	private JobLocator parentLocator;
	private Long childID;
	private List allowedTaskNames;
	private String standartTaskName;
	
	public AddJobChild_TX(JobLocator aParentLocator, Long aJobID,
			          List aAllowedTaskNames, String aStandartTaskName) {
		this.parentLocator = aParentLocator;
		this.childID = aJobID;
		this.allowedTaskNames = aAllowedTaskNames;
		this.standartTaskName = aStandartTaskName;				
	}

	public Object executeAndQuery(Object prevalentSystem, Date executionTime) throws Exception {
		InfoJob system = (InfoJob)prevalentSystem;
		// A missing parent aborts the transaction with a RuntimeException before any child is
		// created.
		SpoolJob parent = system.find(parentLocator);
		if (parent == null) {
			throw new RuntimeException("can't find job via job-locator: " + parentLocator);			
		}
		SpoolJob child = new SpoolJob();
		// Creation time comes from Prevayler's execution time rather than the clock, so replaying
		// the transaction gives the same value.
		child.setCreateTime(executionTime.getTime());
		child.setJobID(childID);
		//allowed task names
		if (allowedTaskNames != null) {
			child.setAllowedTaskNames(allowedTaskNames);
		}
		//standart task name
		if (standartTaskName != null) {
			child.setStandartTaskName(standartTaskName);
		}
		//append to parent job
		ChangeInfoJobStateOperationResult operationResult = parent.addChild(child);
		//clean up child
		child.setInterfaceJobID(parent.getInterfaceJobID());
		// Printer-fix is held false while fields and variables are copied, and it is set to the
		// parent's value only as the final step.
		child.setJobPrinter_fix(false);
		child.setSortVar(parent.getSortVar());
		child.setQueueName(parent.getQueueName());
		child.setBaseName(parent.getBaseName());
		child.setReprint(parent.isReprint());
		//-- vars
		Map vars = JobUtil.cleanVariables(parent.getVars(), parent);
		for (Iterator it=vars.entrySet().iterator();it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			child.setVar((String)entry.getKey(), (String)entry.getValue());
		}
		// Written after the copy loop, so a value copied from the parent is not the last one set.
		child.setVar("O2O_TRANSFERED", "false");
		
		//-- printer fix	
		child.setJobPrinter_fix(parent.isJobPrinter_fix());
		//result
		return new AddJobChild_TX_Result(child.getJobLocator(), operationResult);
	}
}
