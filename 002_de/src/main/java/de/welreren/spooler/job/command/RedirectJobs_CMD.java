/*
 * Carries a request to move a set of jobs, with a page range, from one printer to another. The
 * constructor sets all values once and the getters read them back. toString renders every field on
 * one line.
 */
package de.welreren.spooler.job.command;

import de.welreren.spooler.printer.PrinterLocator;

import java.util.Collection;
import java.util.Iterator;

/**
 * Class RedirectJobs_CMD - command to redirect jobs.
 * 
 */

public class RedirectJobs_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;

	/**
	 * This is a raw collection of job locators and its element type is never checked. toString
	 * prints each element with the element's own toString.
	 */
	private Collection locators;

	private int firstPage;

	private int lastPage;

	private PrinterLocator printerFrom;

	private PrinterLocator printerTo;

	public RedirectJobs_CMD(Collection aJobLocators, int aFirstPage, int aLastPage,
			PrinterLocator aPrinterFrom, PrinterLocator aPrinterTo) {

		// Only the locator collection is checked for null. The printers and page numbers are
		// stored as given, with no check that firstPage is not greater than lastPage.
		if (aJobLocators == null) {

			throw new IllegalArgumentException("job-locators can't be NULL");
		}

		this.firstPage = aFirstPage;
		this.lastPage = aLastPage;
		this.printerFrom = aPrinterFrom;
		this.printerTo = aPrinterTo;
		this.locators = aJobLocators;
	}

	public Collection getLocators() {

		return this.locators;
	}

	public int getFirstPage() {

		return this.firstPage;
	}

	public int getLastPage() {

		return this.lastPage;
	}

	public PrinterLocator getPrinterFrom() {

		return this.printerFrom;
	}

	public PrinterLocator getPrinterTo() {

		return this.printerTo;
	}

	public String toString() {

		StringBuffer sb = new StringBuffer("redirect-job");

		sb.append(" printer-from: ").append(printerFrom);
		sb.append(" printer-to: ").append(printerTo);
		sb.append(" page-from: ").append(firstPage);
		sb.append(" page-to: ").append(lastPage);

		sb.append(" jobs{");
		// Elements are joined by commas with no spaces, so two locators print as "jobs{a,b}" and
		// an empty collection prints as "jobs{}".
		for (Iterator it = locators.iterator(); it.hasNext();) {

			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(",");
			}
		}
		sb.append("}");

		return sb.toString();
	}

}
