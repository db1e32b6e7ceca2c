/*
 * Prevayler transaction that prepares a SpoolJob, found by locator in the InfoJob prevalent
 * system, for reprinting a page range. It may set JOBPRINTER and clears OMS_DOCUMENT_IDS. It then
 * marks the job as a reprint, applies the printer-fixed flag and stores the start and end pages as
 * variables.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class SetRepeatJobData_TX implements TransactionWithQuery{

	private static final long serialVersionUID = 0L;
	
	final private long pageFrom;
	final private long pageTo;
	final private String printerID;
	final private boolean printerFixed;
	final private JobLocator jobLocator;

	public SetRepeatJobData_TX (JobLocator aJobLocator, long aPageFrom, long aPageTo, String aPrinterID, boolean isPrinterFixed ) {
		this.pageFrom = aPageFrom;
		this.pageTo = aPageTo;
		this.printerID = aPrinterID;
		this.printerFixed = isPrinterFixed;
		this.jobLocator = aJobLocator;
	}

	@Override
	public Object executeAndQuery(Object prevalentSystem, Date executeTime) throws Exception
	{
		InfoJob system = (InfoJob) prevalentSystem;
		SpoolJob job = system.find(this.jobLocator);
		if (job == null) throw new RuntimeException("can't find job via job-locator: " + this.jobLocator);

		// The fixed flag is cleared before JOBPRINTER is written and is set to the requested value
		// only afterwards.
		job.setJobPrinter_fix ( false );

		// A null or empty printer ID leaves the job's existing JOBPRINTER variable as it was.
		if ( printerID != null && printerID.length() > 0 ) {
			job.setVar("JOBPRINTER", printerID);
		}

		job.setVar("OMS_DOCUMENT_IDS", null);
		job.setReprint( true );
		job.setJobPrinter_fix ( this.printerFixed );
		// Pages are stored as decimal strings: for example, pageFrom 3 and pageTo 7 give STARTPAGE
		// "3" and ENDPAGE "7".
		job.setVar( "STARTPAGE", String.valueOf(this.pageFrom) );
		job.setVar( "ENDPAGE", String.valueOf(this.pageTo) );

		return job.getJobLocator();
	}
}
