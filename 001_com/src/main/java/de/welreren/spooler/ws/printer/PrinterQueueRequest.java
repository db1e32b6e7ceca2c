/*
 * Live request limited to one printer: match accepts a descriptor only when its printer locator
 * equals the one given at construction. The constructor rejects a null locator, so match never
 * calls equals on null.
 */
package de.welreren.spooler.ws.printer;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.ws.query.LiveRequest;

public class PrinterQueueRequest extends LiveRequest<PrinterDescriptor> {
	
	private static final long serialVersionUID = 1L;
	
	/* immutable */
	private final PrinterLocator printerLocator;
	
	public PrinterQueueRequest(PrinterLocator aPrinterLocator) {
		if (aPrinterLocator == null) {
			throw new IllegalArgumentException("printer-locator can't be NULL");
		}
		this.printerLocator = aPrinterLocator;
	}
	
	public PrinterLocator getPrinterLocator() {
		return printerLocator;
	}
	
	@Override
	public boolean match(PrinterDescriptor aPrinter) {
		return printerLocator.equals(aPrinter.getPrinterLocator());
	}
	
}
