/*
 * Command reporting the queue size of one printer named by a non-null locator.
 */
package de.welreren.spooler.printer.command;

import de.welreren.spooler.printer.PrinterLocator;

public class UpdatePrinterQueueState_CMD extends AbstractPrinterCommand{
	
	private static final long serialVersionUID = 0L;
	private final PrinterLocator printerLocator;
	private final int queueSize; 

	public UpdatePrinterQueueState_CMD(final PrinterLocator aLocator, 
								 	   final int aQueueSize){
		if (aLocator == null){
			throw new IllegalArgumentException("printer locator can't be NULL");
		}
		printerLocator = aLocator;
		// The size is stored unchecked, so zero or negative values pass through as given.
		queueSize = aQueueSize;
	}
	
	public int getQueueSize(){
		return queueSize;
	}
	
	public PrinterLocator getPrinterLocator(){
		return printerLocator;
	}
}
