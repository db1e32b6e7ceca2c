/*
 * Stands in for a printer of unknown type and never prints. Either print call records a history
 * message and marks the job failed through two protected hooks, which are empty here. Listener and
 * cancel methods do nothing.
 */
package com.lh.spooler.printer;

import com.lh.spooler.JobLocator;

import org.apache.log4j.Logger;

/**
 * Unknown printer type. Jobs sent to it cannot be processed.
 */
public class UnknownPrinter implements PrinterInt {

	private static Logger log = Logger.getLogger("spooler.printer.unknown-printer");

	protected void addJobHistoryMessage(JobLocator aJobLocator, String aMessage) throws Exception {}

	protected void setJobFailed(JobLocator aJobLocator) throws Exception {}

	public void addPrinterListener(PrinterListenerInt listener) {}

	public void cancel() {}

	public void cancel(JobLocator aJobLoactor) {}
	
	public void print(JobLocator aJobLocator) {
		try {
		    addJobHistoryMessage(aJobLocator, "UnknownPrinter created for job " + aJobLocator.toString() +" -> unable to process job.");
		    setJobFailed(aJobLocator);
		}catch(Exception e) {
			// Failures are logged and not rethrown, so print never signals an error to its caller.
			log.error("Unable to process job " + aJobLocator.toString(), e);
		}
	}

	public void print(JobLocator aJobLocator, int aFromPage, int aToPage) {
	    print(aJobLocator);
	}

	public void removePrinterListener(PrinterListenerInt listener) {}
}
