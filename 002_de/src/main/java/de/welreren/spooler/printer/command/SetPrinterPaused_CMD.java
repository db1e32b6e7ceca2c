/*
 * Command that pauses or resumes one printer, chosen by the paused flag. The locator must be
 * non-null; the flag takes either value.
 */
package de.welreren.spooler.printer.command;

import de.welreren.spooler.printer.PrinterLocator;

public class SetPrinterPaused_CMD extends AbstractPrinterCommand{
	
	private static final long serialVersionUID = 0L;
	private final PrinterLocator printerLocator;
	private final boolean paused;

	public SetPrinterPaused_CMD(final PrinterLocator aLocator, 
								final boolean aPaused) {
		if (aLocator == null){
			throw new IllegalArgumentException("printer locator can't be NULL");
		}
		printerLocator = aLocator;
		paused = aPaused;
	}
	
	public PrinterLocator getPrinterLocator() {
		return printerLocator;
	}

	public boolean isPaused() {
		return paused;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("printer ");
		// With paused true the text reads "printer hold-on <locator>"; with false it reads
		// "printer resume <locator>".
		if (paused){
			sb.append("hold-on ");
		}
		else{
			sb.append("resume ");
		}
		sb.append(printerLocator);
		return sb.toString();
	}
}
