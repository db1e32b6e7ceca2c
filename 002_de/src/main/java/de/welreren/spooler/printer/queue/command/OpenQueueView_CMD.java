package de.welreren.spooler.printer.queue.command;

import de.welreren.spooler.printer.PrinterLocator;

/**
 * Opens the {@link Queue} specified by the {@link #getPrinterLocator() printer-locator}.
 *
 */
public class OpenQueueView_CMD extends AbstractQueueCommand {
	/**
	 * Request to open the queue view for one printer.
	 */
	private static final long serialVersionUID = 0L;

	public OpenQueueView_CMD(PrinterLocator aLocator, String aDialogID) {
		super(aLocator, aDialogID);
	}
	
	/**
	 * Log text; a null locator prints as "null".
	 */
	@Override
	public String toString() {
		return "open queue view "+getPrinterLocator();
	}
}
