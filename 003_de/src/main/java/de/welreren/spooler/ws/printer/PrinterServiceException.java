/*
 * Checked failure of a printer-service call; the two-argument form keeps the cause when another
 * exception is wrapped.
 */
package de.welreren.spooler.ws.printer;

import de.welreren.spooler.ws.SpoolerWebServiceException;

public class PrinterServiceException extends SpoolerWebServiceException {

	private static final long serialVersionUID = 1L;

	public PrinterServiceException(String aMessage) {
		super(aMessage);
	}

	public PrinterServiceException(String aMessage, Throwable aThrowable) {
		super(aMessage, aThrowable);
	}

}
