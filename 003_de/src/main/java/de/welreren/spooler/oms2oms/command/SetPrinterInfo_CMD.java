/*
 * Supplies information text for the printer named by a required locator, together with a timestamp
 * that the caller passes in.
 */
package de.welreren.spooler.oms2oms.command;

import de.welreren.spooler.printer.PrinterLocator;

public class SetPrinterInfo_CMD extends AbstractOMS2OMSMessage {

	private static final long serialVersionUID = 0L;
	private final PrinterLocator printerLocator;
	private final long timestamp;
	private final String info;

	public SetPrinterInfo_CMD(PrinterLocator aLocator, long aTimeStamp, String aInfo){
		if (aLocator == null){
			throw new IllegalArgumentException("printer locator can't be NULL");
		}
		printerLocator = aLocator;
		timestamp = aTimeStamp;
		// Neither the info string nor the timestamp is checked, so info may be null. toString
		// prints only the locator, which leaves both out of log output.
		info = aInfo;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getInfo() {
		return info;
	}

	public PrinterLocator getPrinterLocator() {
		return printerLocator;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("set-printer-info -> ")
			.append(" locator: ").append(printerLocator);
		return sb.toString();
	}
}
