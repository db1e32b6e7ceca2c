/*
 * Serializable command that carries only a printer locator and a dialog ID; it prints as
 * "get-printer-display-info " followed by the locator.
 */
package de.welreren.spooler.printer.queue.command;

import de.welreren.spooler.printer.PrinterLocator;

public class GetPrinterDisplayInfo_CMD extends AbstractQueueCommand {
	private static final long serialVersionUID = 0L;

	public GetPrinterDisplayInfo_CMD(PrinterLocator aLocator, String aDialogID) {
		super(aLocator, aDialogID);
	}

	@Override
	public String toString() {
		return "get-printer-display-info "+getPrinterLocator();
	}
}
