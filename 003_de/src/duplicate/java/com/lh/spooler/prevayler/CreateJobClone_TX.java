/*
 * Prevayler transaction that clones an existing job as a new sibling: the clone is added through
 * the original's parent, then takes over the original's task, queue, data-type and other settings
 * plus its cleaned variables. Marker variables and optional caller-supplied variables are written
 * after the copy. The result carries the clone's locator and the add result.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.ChangeInfoJobStateOperationResult;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.util.JobUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.prevayler.TransactionWithQuery;

public class CreateJobClone_TX implements TransactionWithQuery {
	
	private static final long serialVersionUID = 0l;
	private final Long cloneID;
	private final Map varMap;
	private final JobLocator jobLocator;
		
	/**
	 * ctor
	 * @param aJobLocator - job, which will clone
	 * @param aCloneID - job id of the new created job
	 * @param aVars - might be NULL
	 */
	public CreateJobClone_TX(JobLocator aJobLocator, Long aCloneID, Map aVars)  {
		this.cloneID = aCloneID;
		this.jobLocator = aJobLocator;
		this.varMap = aVars;
	}

	public Object executeAndQuery(Object prevalentSystem, Date executionTime) throws Exception {
		InfoJob system = (InfoJob)prevalentSystem;
		SpoolJob job = system.find(jobLocator);
		if (job == null) {
			throw new RuntimeException("can't find job via job-locator: "+jobLocator);
		}		
		SpoolJob clone = new SpoolJob();
		clone.setJobID(cloneID);
		// Creation time is the transaction's execution time, which keeps replays deterministic.
		clone.setCreateTime(executionTime.getTime());
		//add the new job to the job by using addChild-method
		ChangeInfoJobStateOperationResult result =
			job.getParentJob().addChild(clone);
		
		//clean up the new clone 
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
		
		//-- vars
		Map vars = JobUtil.cleanVariables(job.getVars(), job);
		for (Iterator it=vars.entrySet().iterator();it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			clone.setVar((String)entry.getKey(), (String)entry.getValue());
		}
		clone.setVar("O2O_TRANSFERED", "false");
		// Records the source job's ID; for example, cloning job 42 sets CLONED_BY to "42".
		clone.setVar("CLONED_BY", jobLocator.getJobID().toString());
		// Caller variables are written last, after the copied ones and both markers, so they can
		// replace any of them; a null map skips this step.
		if (varMap != null) {
			for (Iterator it=varMap.entrySet().iterator();it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				clone.setVar((String)entry.getKey(), (String)entry.getValue());
			}
		}

	    // Printer-fix, forced false during the copy, receives the original's value only now.
	    clone.setJobPrinter_fix(job.isJobPrinter_fix());
		return new CreateJobClone_TX_Result(clone.getJobLocator(), result);
	}
}
