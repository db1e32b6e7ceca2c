package com.lh.spooler.printer2.lpr;

import com.lh.spooler.JobLocator;

/**
 * Receives the job outcome and counters read over SNMP for one watched job.
 */
public interface MIBFeedbackHandlerInt {
	
	/** 
	 * 
	 * Job reached end-of-job state without any errors.
	 *
	 */
	void setJobCompleted();

	/** 
	 * 
	 * Job reached end-of-job state with errors.
	 *
	 */
	void setJobAborted();

	/** 
	 * 
	 * Job reached end-of-job state by canceling it from printer.
	 *
	 */
	void setJobCanceled();
	
	/**
	 * Called only when the count is larger than the last one read.
	 */
	void setNumberOfPrintedPages(JobLocator aJobLocator, int aNumberOfPrintedPages);
	
	void setNumberOfPrintedSheets(JobLocator aJobLocator, int aNumberOfPrintedSheets);
	
	/**
	 * timeout after transfer complete reached:
	 * no more feedback received via SNMP
	 *
	 */
	void setFeedbackTimeout();
}
