/*
 * Parameterless command asking to remove all printers; it carries no data and prints as
 * "delete-all-printers".
 */
package de.welreren.spooler.printer.command;

public class DeleteAllPrinters_CMD extends AbstractPrinterCommand{
	
	private static final long serialVersionUID = 0L;
	
	public DeleteAllPrinters_CMD(){			
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return "delete-all-printers";
	}
}
