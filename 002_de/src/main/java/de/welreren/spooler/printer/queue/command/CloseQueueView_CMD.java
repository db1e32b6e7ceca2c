package de.welreren.spooler.printer.queue.command;

import de.welreren.spooler.printer.PrinterLocator;

/**
 * Closes the {@link Queue} specified by the {@link #getPrinterLocator() printer-locator}.
 */
public class CloseQueueView_CMD extends AbstractQueueCommand {
	/**
	 * Request to close the queue view for one printer.
	 */
	private static final long serialVersionUID = 0L;

	public CloseQueueView_CMD(PrinterLocator aLocator, String aDialogID) {
		super(aLocator, aDialogID);
	}

	/**
	 * Used for logging; a null locator prints as "null".
	 */
	@Override
	public String toString() {
		return "close queue view "+getPrinterLocator();
	}
}
