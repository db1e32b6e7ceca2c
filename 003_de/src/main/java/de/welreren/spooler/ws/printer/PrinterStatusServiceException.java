/*
 * Checked failure of a printer-status lookup, always built with a message and a cause.
 */
package de.welreren.spooler.ws.printer;

public class PrinterStatusServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PrinterStatusServiceException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}

}
