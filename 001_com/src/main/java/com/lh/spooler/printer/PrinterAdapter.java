/*
 * Supplies empty implementations of all PrinterListenerInt callbacks, so a listener can extend it
 * and override only the events it handles.
 */
package com.lh.spooler.printer;

import com.lh.spooler.JobLocator;

public class PrinterAdapter implements PrinterListenerInt {

    public PrinterAdapter() {
        super();
    }

    public void documentCanceled(JobLocator aJobLocator) {
    	// tu celowo metoda pusta
    }

	public void pagePrinted(JobLocator aJobLocator, int aPageNumber) {
		// empty;
	}

	public void documentPrinted(JobLocator aJobLocator) {
		// empty
	}

	/**
	 * AbstractPrinter fires this overload from onPrinted(job, totalPages) and the one-argument
	 * form from onPrinted(job, from, to).
	 */
	public void documentPrinted(JobLocator aJobLocator, int aPrintedPages) {
		// empty
	}

	public void documentPossiblyPrinted(JobLocator aJobLocator, int aPrintedPages, String aMessage) {
		// empty
	}

	public void deliveryProblem(String aHostName, JobLocator aJobLocator, String aMessage) {
		// empty
	}

	public void documentFailed(JobLocator aJobLocator, String aMessage) {
		// empty
	}

	public void displayMessageChanged(String aHostName, String aMessage) {
		// empty
	}

}
