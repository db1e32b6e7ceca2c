/*
 * Command carrying the descriptor of a printer to create. The constructor refuses a null
 * descriptor or one without a driver descriptor, so receivers can rely on both being present.
 */
package de.welreren.spooler.printer.command;

import de.welreren.spooler.printer.PrinterDescriptor;

public class CreatePrinter_CMD extends AbstractPrinterCommand{
	
	private static final long serialVersionUID = 0L;
	private final PrinterDescriptor printerDescriptor;
	
	public CreatePrinter_CMD(final PrinterDescriptor aDescriptor){
		if (aDescriptor == null){
			throw new IllegalArgumentException("printer descriptor can't be NULL");
		}
		if (aDescriptor.getDriverDescriptor() == null){
			throw new IllegalArgumentException("driver descriptor can't be NULL");
		}
		printerDescriptor = aDescriptor;
	}
	
	public PrinterDescriptor getPrinterDescriptor(){
		return printerDescriptor;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		// No separator follows "create-printer", so the descriptor's text is appended directly
		// after the name.
		StringBuffer sb = new StringBuffer("create-printer");
		sb.append(printerDescriptor);
		return sb.toString();
	}
}
