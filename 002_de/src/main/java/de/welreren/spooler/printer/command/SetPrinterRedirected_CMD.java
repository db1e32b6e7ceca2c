/*
 * Command switching redirection on or off for one printer named by a non-null locator. Unlike the
 * redirect command, it names no target printer.
 */
package de.welreren.spooler.printer.command;

import de.welreren.spooler.printer.PrinterLocator;

public class SetPrinterRedirected_CMD extends AbstractPrinterCommand{
	
	private static final long serialVersionUID = 0L;
	private final PrinterLocator printerLocator;
	private final boolean redirected;

	public SetPrinterRedirected_CMD(final PrinterLocator aLocator, 
			                        final boolean aRedirected) {
		if (aLocator == null){
			throw new IllegalArgumentException("printer locator can't be NULL");
		}
		printerLocator = aLocator;
		redirected = aRedirected;
	}
	
	public PrinterLocator getPrinterLocator() {
		return printerLocator;
	}

	public boolean isRedirected() {
		return redirected;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {	
		StringBuffer sb = new StringBuffer("printer redirect ");
		// For example, redirected false with locator L gives "printer redirect OFF L".
		if (redirected){
			sb.append("ON");
		}
		else{
			sb.append("OFF");
		}
		sb.append(" ").append(printerLocator);
		return sb.toString();
	}
}
