/*
 * Parameterless command for importing printers; unlike the export command it carries no format and
 * prints as "import-printers".
 */
package de.welreren.spooler.printer.command;

public class ImportPrinters_CMD extends AbstractPrinterCommand{
	
	private static final long serialVersionUID = 0L;	
	
	public ImportPrinters_CMD(){
		super();		
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "import-printers";
	}

}
