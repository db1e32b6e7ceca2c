package de.welreren.spooler.printer.command;

public class ExportPrinters_CMD extends AbstractPrinterCommand{
	
	private static final long serialVersionUID = 0L;	
	private final String format;
	
	/**
	 * Creates a new export printers command. The <i>aFormat</i> parameter 
	 * determines the representation format of the printers export.  
	 * 
	 * @param aFormat export format
	 */
	public ExportPrinters_CMD(final String aFormat){
		super();
		// Only null is rejected; any other string, including an empty one, is accepted as the
		// format.
		if (aFormat == null){
			throw new IllegalArgumentException("export format can't be null");
		}
		format = aFormat;		
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Example: format "xml" gives "export-printers [xml]".
		StringBuffer sb = new StringBuffer("export-printers");
		sb.append(" [").append(format).append("]");
		return sb.toString(); 
	}

}
