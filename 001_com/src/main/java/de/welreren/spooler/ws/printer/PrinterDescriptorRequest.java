/*
 * Live request over printer descriptors whose match accepts every printer, so its query covers all
 * of them.
 */
package de.welreren.spooler.ws.printer;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.ws.query.LiveRequest;

public class PrinterDescriptorRequest extends LiveRequest<PrinterDescriptor> {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public boolean match(PrinterDescriptor aPrinter) {
		return true;
	}
	
}
