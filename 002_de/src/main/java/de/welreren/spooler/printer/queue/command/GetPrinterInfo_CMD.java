/*
 * Carries only a printer locator and a dialog ID; toString renders it as "get-printer-info "
 * followed by the locator, with no further state.
 */
package de.welreren.spooler.printer.queue.command;

import de.welreren.spooler.printer.PrinterLocator;

public class GetPrinterInfo_CMD extends AbstractQueueCommand {
	private static final long serialVersionUID = 0L;

	public GetPrinterInfo_CMD(PrinterLocator aLocator, String aDialogID) {
		super(aLocator, aDialogID);
	}
	
	@Override
	public String toString() {
		return "get-printer-info "+getPrinterLocator();
	}
}
