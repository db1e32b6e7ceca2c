/*
 * A Prevayler transaction that copies an existing SpoolJob into a new sibling under the same
 * parent, using a given clone ID and the transaction date. The clone takes the source's interface
 * ID, task names, data type, sort variable, queue, base name, reprint and printer-fix flags. It
 * also takes its variables, minus per-run keys, plus CLONED_BY and the caller's overrides. The
 * result pairs the clone's locator with the state result from attaching it.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.ChangeInfoJobStateOperationResult;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.prevayler.TransactionWithQuery;

public class CreateJobClone_TX implements TransactionWithQuery {
	private static final long serialVersionUID = 0;

	private final Long cloneID;
	private final JobLocator jobLocator;
	private final Map varMap;

	public CreateJobClone_TX(JobLocator aJobLocator, Long aCloneID, Map aVars) {
		cloneID = aCloneID;
		jobLocator = aJobLocator;
		varMap = aVars;
	}

	public Object executeAndQuery(Object prevalentSystem, Date date) throws Exception {
		InfoJob system = (InfoJob) prevalentSystem;
		SpoolJob job = system.find(jobLocator);
		if (job == null) {
			throw new RuntimeException("can't find job via job-locator: " + jobLocator);
		}
		SpoolJob clone = new SpoolJob();
		clone.setJobID(cloneID);
		clone.setCreateTime(date.getTime());
		// The clone is attached to the source job's parent, not to the source, so it becomes a
		// sibling. This happens before its other fields are set.
		ChangeInfoJobStateOperationResult operationResult = job.getParentJob().addChild(clone);
		clone.setJobPrinter_fix(false);
		clone.setInterfaceJobID(job.getInterfaceJobID());
		clone.setStandartTaskName(job.getStandartTaskName());
		clone.setDataType(job.getDataType());
		clone.setSortVar(job.getSortVar());
		clone.setQueueName(job.getQueueName());
		clone.setReprint(job.isReprint());
		clone.setTaskName(job.getTaskName());
		clone.setBaseName(job.getBaseName());
		clone.setTaskItemName(job.getTaskItemName());
		// The removals act on the map that the source job's getVars returns.
		Map vars = job.getVars();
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
		for (Iterator it = vars.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			clone.setVar((String) entry.getKey(), (String) entry.getValue());
		}
		// Every clone starts untransferred. CLONED_BY records the source job's ID, for example
		// "42" for job 42.
		clone.setVar("O2O_TRANSFERED", "false");
		clone.setVar("CLONED_BY", jobLocator.getJobID().toString());
		// The caller's variables are applied last, so they override both the copied variables and
		// the two set just above. Passing CLONED_BY, for example, replaces the source ID. A null
		// map throws here.
		for (Iterator it = varMap.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			clone.setVar((String) entry.getKey(), (String) entry.getValue());
		}
		clone.setJobPrinter_fix(job.isJobPrinter_fix());
		return new CreateJobClone_TX_Result(clone.getJobLocator(), operationResult);
	}

}
