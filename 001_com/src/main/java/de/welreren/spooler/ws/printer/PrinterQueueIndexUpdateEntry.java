/*
 * Serializable, immutable record of one job's move in a printer queue: the printer, the job and
 * the job's index before and after. Every field is final and is set only by the constructor, which
 * accepts any values, including nulls and negative indexes.
 */
package de.welreren.spooler.ws.printer;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.printer.PrinterLocator;

import java.io.Serializable;

public class PrinterQueueIndexUpdateEntry implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final PrinterLocator printerLocator;
	private final JobLocator jobLocator;
	private final int oldIndex;
	private final int newIndex;
	
	public PrinterQueueIndexUpdateEntry(PrinterLocator aPrinterLocator,
			JobLocator aJobLocator, int aOldIndex, int aNewIndex) {
		this.printerLocator = aPrinterLocator;
		this.jobLocator = aJobLocator;
		this.oldIndex = aOldIndex;
		this.newIndex = aNewIndex;
	}
	
	public PrinterLocator getPrinterLocator() {
		return this.printerLocator;
	}
	public JobLocator getJobLocator() {
		return this.jobLocator;
	}
	
	public int getOldIndex() {
		return oldIndex;
	}

	public int getNewIndex() {
		return newIndex;
	}
	
}
