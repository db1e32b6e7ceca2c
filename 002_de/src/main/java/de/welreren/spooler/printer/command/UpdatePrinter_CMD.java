/*
 * Command carrying the new descriptor of an existing printer, with the same checks as the create
 * command: the descriptor and its driver descriptor must both be non-null.
 */
package de.welreren.spooler.printer.command;

import de.welreren.spooler.printer.PrinterDescriptor;

public class UpdatePrinter_CMD extends AbstractPrinterCommand{
	
	private static final long serialVersionUID = 0L;
	private final PrinterDescriptor printerDescriptor;
	
	public UpdatePrinter_CMD(final PrinterDescriptor aDescriptor){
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
		// Unlike the create command, this prefix ends with a space, giving "update-printer
		// <descriptor>".
		StringBuffer sb = new StringBuffer("update-printer ");
		sb.append(printerDescriptor);
		return sb.toString();
	}
}
