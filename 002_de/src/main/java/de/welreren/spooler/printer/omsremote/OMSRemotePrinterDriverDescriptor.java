/*
 * Adds nothing of its own; all state and behaviour come from OMSRemoteFTPPrinterDriverDescriptor.
 */
package de.welreren.spooler.printer.omsremote;

public class OMSRemotePrinterDriverDescriptor extends OMSRemoteFTPPrinterDriverDescriptor {
	private static final long serialVersionUID = 0L;
}
