/*
 * Live response type for printer descriptors that adds nothing to LiveResponse but a serial
 * version ID.
 */
package de.welreren.spooler.ws.printer;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.ws.query.LiveResponse;

public class PrinterDescriptorResponse extends LiveResponse<PrinterDescriptor> {
	
	private static final long serialVersionUID = 1L;
}
