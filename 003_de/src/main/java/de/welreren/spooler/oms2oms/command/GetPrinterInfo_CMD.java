/*
 * Asks for information about the printer named by a required locator, stamped with the moment the
 * message was built.
 */
package de.welreren.spooler.oms2oms.command;

import de.welreren.spooler.printer.PrinterLocator;

public class GetPrinterInfo_CMD extends AbstractOMS2OMSMessage {

	private static final long serialVersionUID = 0L;
	private final PrinterLocator printerLocator;
	private final long timestamp;

	public GetPrinterInfo_CMD(PrinterLocator aLocator){
		if (aLocator == null){
			throw new IllegalArgumentException("printer locator can't be NULL");
		}
		printerLocator = aLocator;
		// Taken from the sending JVM's clock at construction and serialized with the message, so
		// receivers see the creation time rather than the arrival time.
		timestamp = System.currentTimeMillis();
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public PrinterLocator getPrinterLocator() {
		return printerLocator;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("get-printer-info -> ")
			.append(" locator: ").append(printerLocator);
		return sb.toString();
	}
}
