/*
 * Base for serializable queue commands that carry a printer locator and a dialog ID. Both values
 * are fixed at construction and read back through getters, and neither is checked for null.
 */
package de.welreren.spooler.printer.queue.command;

import de.welreren.spooler.printer.PrinterLocator;

import java.io.Serializable;

/**
 * Commands for {@link Queue Queues}.
 */
public abstract class AbstractQueueCommand implements Serializable {
	private static final long serialVersionUID = 0L;

	private final PrinterLocator locator;
	private final String dialogID;

	public AbstractQueueCommand(PrinterLocator aLocator, String aDialogID) {
		super();
		this.locator = aLocator;
		this.dialogID = aDialogID;
	}

	public PrinterLocator getPrinterLocator() {
		return locator;
	}

	public String getDialogID() {
		return dialogID;
	}

}
