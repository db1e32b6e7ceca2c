/*
 * Command naming a source printer and a target printer for redirection. Only the source locator is
 * required at construction; the target is stored as given.
 */
package de.welreren.spooler.printer.command;

import de.welreren.spooler.printer.PrinterLocator;

public class RedirectPrinter_CMD extends AbstractPrinterCommand{
	
	private static final long serialVersionUID = 0L;	
	private final PrinterLocator redirectFrom;
	private final PrinterLocator redirectTo;

	public RedirectPrinter_CMD(final PrinterLocator aFromLocator, 
			                   final PrinterLocator aToLocator) {
		if (aFromLocator == null){
			throw new IllegalArgumentException("from-locator can't be NULL");
		}
		redirectFrom = aFromLocator;
		// A null target is accepted; toString then yields "redirect printer X to printer null".
		redirectTo = aToLocator;
	}
	
	public PrinterLocator getRedirectFrom(){
		return redirectFrom;
	}

	public PrinterLocator getRedirectTo(){
		return redirectTo;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {	
		StringBuffer sb = new StringBuffer("redirect printer ");
		sb.append(redirectFrom);
		sb.append(" to printer ").append(redirectTo);
		return sb.toString();
	}
}
