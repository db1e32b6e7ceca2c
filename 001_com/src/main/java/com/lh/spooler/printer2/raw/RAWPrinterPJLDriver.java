/*
 * Sends a job over the raw socket wrapped in PJL, with a job start command that names the job and
 * its page range before the data, and a job end command plus a UEL end command after it. It adds a
 * delivered state to the result and reports outcomes so that a delivery problem takes precedence
 * over abort and print.
 */
package com.lh.spooler.printer2.raw;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer.command.PJLUtil;
import com.lh.spooler.printer2.DoPrintResult;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Priority;

public class RAWPrinterPJLDriver extends RAWPrinterDriver {
	
	public RAWPrinterPJLDriver(String aHostName) {
		super(aHostName);
	}
	
	public RAWPrinterPJLDriver(String aHostName, int aPortNumber) {
		super(aHostName, aPortNumber);
	}

	protected DoPrintResult doPrint(InputStream aSource, OutputStream aDestination,
									PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) {
		String commandString;
		DoPrintResult res = new DoPrintResult();
		try {
			// PJL command request
			commandString = PJLUtil.getJobStartCommand(PJLUtil.getJobName(aCommand.getJobLocator()), aCommand.getPageFrom(), aCommand.getPageTo());
			// The PJL strings are turned into bytes with the platform default charset and written
			// through the same copy method as the job data.
			copy(commandString.getBytes(), aDestination, aCommand);
			copy(aSource, aDestination, aCommand);
			// Marked as delivered as soon as the data itself has been sent, before the PJL
			// trailer; an error after this still sets deliveryProblem, which is checked first,
			// unless the job was cancelled.
			res.setDelivered(true);
			// The end command identifies the job by the locator's string form, while the start
			// command uses PJLUtil.getJobName.
			commandString = PJLUtil.getJobEndCommand(String.valueOf(aCommand.getJobLocator())) + PJLUtil.getUELEndCommand();
			copy(commandString.getBytes(), aDestination, aCommand);
		} catch (Exception e) {
			if (!aCommand.isStopped()) {
				res.setDeliveryProblem(true);
				res.setMessage("unable to transfer data: " + e.getMessage());
				if (log.isEnabledFor(Priority.WARN))
					log.warn("unable to transfer data: ", e);
			}
		}
		// A delivery problem from any of the three writes wins; otherwise the stop state picks
		// aborted or printed, so this method never returns a result with only delivered set.
		if (!res.isDeliveryProblem()) {
			if (aCommand.isStopped())
				res.setAborted(true);
			else
				res.setPrinted(true);
		}
		return res;
	}
	
	/**
	 * Unlike the parent, this checks for a delivery problem first, so a result with both delivered
	 * and deliveryProblem set is reported as a delivery problem.
	 */
	protected void onDoPrintResult(DoPrintResult aResult, JobLocator aJobLocator, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
		if (aResult == null)
			throw new IllegalArgumentException("DoPrintResult object can't be NULL");

		if (aResult.isDeliveryProblem())
			onJobDeliveryProblem(aDriverFeedback, aJobLocator, aResult.getMessage());
		else if (aResult.isAborted())
			onJobAborted(aDriverFeedback, aJobLocator, "job aborted");
		else if (aResult.isPrinted())
			onJobPrinted(aDriverFeedback, aJobLocator, "job printed");
		else if (aResult.isDelivered())
			onJobDelivered(aDriverFeedback, aJobLocator, "job delivered");
		else
			throw new RuntimeException("unknow do-print result: " + aResult);
	}

	/**
	 * Adds the message to the job history and marks the job as delivered.
	 */
	protected void onJobDelivered(PrinterDriverFeedbackHandlerInt aDriverFeedback, JobLocator aJobLocator, String aMessage) throws Exception {
		aDriverFeedback.addJobHistoryMessage(aJobLocator, aMessage);
		aDriverFeedback.setJobDelivered(aJobLocator);
	}
}
