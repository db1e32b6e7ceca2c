/*
 * Provides one shared driver instance whose print always throws a RuntimeException, so it can
 * stand where a driver object is required but is not meant to print.
 */
package com.lh.spooler.printer2.management;

import com.lh.spooler.printer2.AbstractPrinterDriver;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

public class ManagementPrinterDriver extends AbstractPrinterDriver {

	private static final ManagementPrinterDriver singelton = new ManagementPrinterDriver();
	
	public static ManagementPrinterDriver getInstance() {
		return singelton;
	}
	
	@Override
	public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
		throw new RuntimeException("management printer driver does not have printing logic - print method for this driver should be never called!");
	}

}
