package de.welreren.spooler.printer.queue.command;

import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.command.AbstractPrinterCommand;

/**
 * Sets the {@link Printer}s {@link #getDisplayInfo() display-info}.
 */
public class SetPrinterDisplayInfo_CMD extends AbstractPrinterCommand {
	private static final long serialVersionUID = 0L;

	private final PrinterLocator printerLocator;
	private final String[] displayInfo;

	/**
	 * Creates a SetPrinterDisplayInfo_CMD.
	 *
	 * @param aLocator {@link PrinterLocator} to identify a {@link Printer}
	 * @param aDisplayInfo {@link Printer Printers} display-info
	 */
	public SetPrinterDisplayInfo_CMD(PrinterLocator aLocator, String[] aDisplayInfo) {
		// Only the locator is required; display info may be null.
		if (aLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}
		printerLocator = aLocator;
		// The array is stored as passed, so later changes by the caller show through this command.
		displayInfo = aDisplayInfo;
	}

	/**
	 * @return {@link Printer}s {@link #getDisplayInfo() display-info}
	 */
	public String[] getDisplayInfo() {
		// Returns the stored array itself, so callers can change the command's contents.
		return displayInfo;
	}

	/**
	 * @return {@link Printer}s {@link PrinterLocator}
	 */
	public PrinterLocator getPrinterLocator() {
		return printerLocator;
	}

	/**
	 * The display info is left out of the log text, which shows only the locator.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("set-printer-display-info ");
		sb.append(printerLocator);
		return sb.toString();
	}
}
