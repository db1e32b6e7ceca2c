/*
 * Command naming one printer, by a locator that must not be null, whose delivery problem timeout
 * is to be reset.
 */
package de.welreren.spooler.printer.command;

import de.welreren.spooler.printer.PrinterLocator;

public class ResetDeliveryProblemTimeout_CMD extends AbstractPrinterCommand{
	
	private static final long serialVersionUID = 0L;
	private final PrinterLocator printerLocator;

	public ResetDeliveryProblemTimeout_CMD(final PrinterLocator aLocator) {
		if (aLocator == null){
			throw new IllegalArgumentException("printer locator can't be NULL");
		}
		printerLocator = aLocator;
	}
	
	public PrinterLocator getPrinterLocator() {
		return printerLocator;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The prefix ends with a space and the next append starts with one, so the output shows
		// two spaces before "printer-locator:".
		StringBuffer sb = new StringBuffer("reset-delivery-problem-timeot ");
		sb.append(" printer-locator:").append(printerLocator);
		return sb.toString();
	}
}
