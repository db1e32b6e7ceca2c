/*
 * Parameterless command requesting the printer list; it carries no data and prints as
 * "get-printers-list".
 */
package de.welreren.spooler.printer.command;

public class GetPrintersList_CMD extends AbstractPrinterCommand{
	
	private static final long serialVersionUID = 0L;
	
	public GetPrintersList_CMD(){			
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return "get-printers-list";
	}
}
