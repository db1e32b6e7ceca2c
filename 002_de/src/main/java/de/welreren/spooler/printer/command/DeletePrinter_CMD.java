package de.welreren.spooler.printer.command;

import de.welreren.spooler.printer.PrinterLocator;

public class DeletePrinter_CMD extends AbstractPrinterCommand {
	
	private static final long serialVersionUID = 0L;
	private final PrinterLocator printerLocator;

	/**
	 * Creates the command instance. Identifies the printer which 
	 * should be removed. 
	 *  
	 * @param aLocator
	 */
	public DeletePrinter_CMD(final PrinterLocator aLocator){
		// A locator is required to identify which printer to delete.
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
	public String toString(){
		// Together with the leading space of the next append, this yields two spaces before
		// "printer-locator:".
		StringBuffer sb = new StringBuffer("delete-printer ");
		sb.append(" printer-locator:").append(printerLocator);
		return sb.toString();
	}
}
