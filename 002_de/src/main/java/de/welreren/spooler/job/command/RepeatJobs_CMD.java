/*
 * Carries a request to repeat a set of jobs on the printer with the given ID, over a page range,
 * with a flag that fixes that printer. It also holds an optional map of named string variables.
 * Locators, printer and pages are set in the constructor, while the variables can be replaced
 * later and are created on first read. toString renders the main fields.
 */
package de.welreren.spooler.job.command;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class RepeatJobs_CMD - command to repeat jobs.
 * 
 */

public class RepeatJobs_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;

	private String printerID;

	private boolean printerFixed;

	private long pageFrom;

	private long pageTo;

	private Collection locators;

	/**
	 * Stays null until getVariables or setVariables is called.
	 */
	private Map<String, String> variables;

	public RepeatJobs_CMD(Collection aLocators, String aPrinterID, boolean aPrinterFixed, long aPageFrom, long aPageTo) {

		// Only the locators must be non-null. The printer ID may be null, and the page bounds are
		// stored without any check.
		if (aLocators == null) {

			throw new IllegalArgumentException("job-locators can't be NULL");
		}
		
		this.locators = aLocators;
		this.printerID = aPrinterID;
		this.printerFixed = aPrinterFixed;
		this.pageFrom = aPageFrom;
		this.pageTo = aPageTo;
	}

	public Map<String, String> getVariables() {
		
		// Because the map is created on demand, callers can put entries straight into the returned
		// map. After setVariables(null), the next call here creates a new empty map.
		if (variables == null) {

			variables = new HashMap<String, String>();
		}
		
		return this.variables;
	}

	public void setVariables(Map<String, String> aVariables) {
		
		this.variables = aVariables;
	}

	public Collection getLocators() {
		
		return this.locators;
	}

	public String getPrinterID() {
		
		return this.printerID;
	}

	public boolean isPrinterFixed() {
		
		return this.printerFixed;
	}

	public long getPageFrom() {
		
		return this.pageFrom;
	}

	public long getPageTo() {

		return this.pageTo;
	}

	public String toString() {

		StringBuffer sb = new StringBuffer("repeat-job");

		sb.append(" printer: ").append(printerID);
		sb.append(" printer-fixed: ").append(printerFixed);
		sb.append(" page-from: ").append(pageFrom);
		sb.append(" page-to: ").append(pageTo);

		sb.append(" jobs{");
		// Uses the same comma-joined format as the redirect command, e.g. "jobs{a,b}". The
		// variables are not part of the text.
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
