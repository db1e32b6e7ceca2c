package de.welreren.spooler.printer.queue.command;

import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.command.AbstractPrinterCommand;

/**
 * Sets the {@link Printer}s {@link #getPrinterInfo() information}.
 */
public class SetPrinterInfo_CMD extends AbstractPrinterCommand {
	private static final long serialVersionUID = 0L;

	private final PrinterLocator printerLocator;
	private final String printerInfo;

	/**
	 * Creates a SetPrinterInfo_CMD.
	 *
	 * @param aLocator {@link PrinterLocator} to identify a {@link Printer}
	 * @param aPrinterInfo new {@link Printer} {@link Printer#getInfo() information}
	 */
	public SetPrinterInfo_CMD(PrinterLocator aLocator, String aPrinterInfo) {
		// Only the locator is required; the info text may be null.
		if (aLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}
		printerLocator = aLocator;
		// The info text is kept as given; null is allowed.
		this.printerInfo = aPrinterInfo;
	}

	/**
	 * @return {@link Printer}s new {@link #getPrinterInfo() information}
	 */
	public String getPrinterInfo() {
		// May be null, since the constructor does not check it.
		return printerInfo;
	}

	/**
	 * @return {@link Printer}s {@link PrinterLocator}
	 */
	public PrinterLocator getPrinterLocator() {
		return printerLocator;
	}

	/**
	 * Only the locator appears in the log text; the info value is not printed.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("set-printer-info ");
		sb.append(printerLocator);
		return sb.toString();
	}
}
